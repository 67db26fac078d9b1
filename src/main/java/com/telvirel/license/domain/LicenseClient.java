package com.telvirel.license.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 隐藏打点文件中的客户端证书信息
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class LicenseClient {
    //CPU编号
    private String cpuSerial;
    //硬盘序列号
    private String hardDiskSerial;
    //SN
    private String sn;
    //模块ID（软件代码）
    private String moduleId;
    //有效期
    private String validTime;
    //创建时间
    private String createTime;
    //更新时间
    private String updateTime;
    //打点生效时间
    private String generationTime;
}
