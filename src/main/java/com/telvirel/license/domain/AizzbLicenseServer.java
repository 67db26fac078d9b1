package com.telvirel.license.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 按模块筛选后的 license 信息（硬件信息与该模块的有效期）
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class AizzbLicenseServer {
    //license是否注册，2代表不校验硬件信息
    private String licenseFlag;
    //CPU编号
    private String cpuSerial;
    //硬盘序列号
    private String hardDiskSerial;
    //注册类型
    private String licenseType;
    //有效期
    private String validTime;
    //有效期结束时间
    private String expiryTime;
    //模块值
    private String moduleId;
}
