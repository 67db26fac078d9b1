package com.telvirel.license.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * license.dat 中的服务端证书信息
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class LicenseServer {
    //CPU编号
    private String cpuSerial;
    //硬盘序列号
    private String hardDiskSerial;
    //SN
    private String sn;
    //模块ID（软件代码）
    private String moduleId;
    //注册类型，0代表试用，1代表永久
    private String licenseType;
    //有效期
    private String validTime;
    //供应商联系方式
    private String contactSupplier;
}
