/*
 * Holds one client's organisation name, hardware identifiers, licence switch, SN, timestamps and
 * software item list, with every scalar value kept as a String. Lombok generates the accessors,
 * equals, hashCode and toString.
 */
package com.telvirel.license.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-arguments constructor takes the thirteen fields in declaration order, so reordering the
 * fields changes its parameter order.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AizzbLicenseClientDto {
    /**
     *单位名称
     */
    private String deptName;
    /**
     *CPU序列号
     */
    private String cpuSerial;
    /**
     *IP地址
     */
    private String ipAddress;
    /**
     *MAC地址
     */
    private String macAddress;
    /**
     *主板序列号
     */
    private String mainBoardSerial;
    /**
     *硬盘序列号
     */
    private String hardDiskSerial;
    /**
     * License开关
     */
    private String licenseFlag;
    /**
     * 软件项列表
     */
    private List<AizzbLicenseServerSoftwareDto> softwareDtoList;
    /**
     * 许可SN码
     */
    private String sn;
    /**
     * 生成时间
     */
    private String generationTime;
    /**
     * 创建时间
     */
    private String createTime;
    /**
     * 更新时间
     */
    private String updateTime;
    /**
     * 新版注册信息校验标识
     * */
    private String newEditionFlag;
}
