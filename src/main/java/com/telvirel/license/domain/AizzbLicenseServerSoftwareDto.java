package com.telvirel.license.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * license 软件的有效期
 */

@NoArgsConstructor
@AllArgsConstructor
@Data
public class AizzbLicenseServerSoftwareDto {
    //  有效期开始时间
    private String validTime;
    //  有效期结束时间
    private String expiryTime;
    //  注册类型
    private String licenseType;
    // 模块值
    private String moudleId;
}
