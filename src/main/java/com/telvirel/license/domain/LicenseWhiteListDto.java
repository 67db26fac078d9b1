package com.telvirel.license.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 白名单
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class LicenseWhiteListDto {
    //模块ID
    private String moduleId;
    //SN号
    private List<String> snWhiteList;
    //硬盘号
    private List<String> diskWhiteList;
}
