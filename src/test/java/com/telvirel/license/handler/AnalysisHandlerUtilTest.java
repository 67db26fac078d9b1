/*
 * Covers the module checks in AnalysisHandlerUtil. checkLicenseFile refuses an uploaded
 * license.dat with an IllegalStateException whose message names the rule it broke. checkLicense
 * throws for a blank module, and reports code 1001 both when no hide file exists and when the hide
 * file's entry has expired.
 */
package com.telvirel.license.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.hutool.json.JSONObject;

import com.telvirel.license.LicenseFiles;
import com.telvirel.license.domain.LicenseClient;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AnalysisHandlerUtilTest {
    @TempDir
    File dir;

    @BeforeEach
    void noHideFile() {
        LicenseFiles.clearHideFile();
    }

    /**
     * In CsvSource, '' gives an empty string and an empty unquoted field gives null, so the third
     * row has a null CPU but an empty disk in the fourth.
     */
    @ParameterizedTest(name = "module {0}, type {1}, cpu {2}, disk {3}, valid {4}")
    @CsvSource({
            "OTHER, 1, OTHER-CPU, OTHER-DISK, 2020-01-01 00:00:00, 上传证书与对应模块不匹配!",
            "BIZ, 0, '', '', 2020-01-01 00:00:00, 当前授权证书已过期，请联系服务提供商!",
            "BIZ, 1, , OTHER-DISK, 2020-01-01 00:00:00, 授权证书与绑定硬件信息不匹配，请联系服务提供商!",
            "BIZ, 1, '', '', '', 上传证书必要信息为空!",
    })
    void uploadRefused(String moduleId, String type, String cpu, String disk, String validTime, String message) throws Exception {
        // Each licence is written in the same encrypted format the handler reads, then checked
        // against module BIZ.
        File upload = LicenseFiles.write(new File(dir, "license.dat"), LicenseFiles.server(moduleId, type, cpu, disk, validTime));
        assertEquals(message, assertThrows(IllegalStateException.class,
                () -> AnalysisHandlerUtil.checkLicenseFile("BIZ", upload.getAbsolutePath())).getMessage());
    }

    @Test
    void checkLicenseRefusesBlankMissingAndExpired() throws Exception {
        // A module code of only a space is refused by throwing, before any file is read.
        assertThrows(IllegalStateException.class, () -> AnalysisHandlerUtil.checkLicense(" "));
        // No hide file exists after the cleanup, which already yields 1001.
        assertEquals("1001", AnalysisHandlerUtil.checkLicense("BIZ").getStr("code"));

        LicenseClient client = new LicenseClient(LicenseFiles.CPU, LicenseFiles.DISK, null, "BIZ", LicenseFiles.EXPIRED,
                LicenseFiles.EXPIRED, LicenseFiles.EXPIRED, LicenseFiles.EXPIRED);
        // Writes a one-element list of client records as the hide file, for this machine's
        // hardware but with every time set in 2020.
        LicenseFiles.write(LicenseFiles.clearHideFile(), Collections.singletonList(client));
        JSONObject result = AnalysisHandlerUtil.checkLicense("BIZ");
        assertEquals("1001", result.getStr("code"));
        // The expired hide entry gives the same code as a missing file, and only the message tells
        // the two apart.
        assertEquals("授权证书已过期，请联系服务提供商!", result.getStr("msg"));
    }
}
