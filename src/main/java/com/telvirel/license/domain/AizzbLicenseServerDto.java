package com.telvirel.license.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * license 客户端传过来的参数信息
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class AizzbLicenseServerDto {

    //部门
    private String deptName;
    //CPU编号
    private String cpuSerial;
    //客户端IP
    private String ipAddress;
    //  MAC地址
    private String macAddress;
    //主板编号
    private String  mainBoardSerial;
    //硬盘序列号
    private String hardDiskSerial;
    //license是否注册
    private String licenseFlag;
    //license软件的有效期
    private List<AizzbLicenseServerSoftwareDto> softwareDtoList;
    //SN
    private String sn;
    //新版本标识
    private String newEditionFlag;
}
