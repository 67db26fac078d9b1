/*
 * Maps refused licences from AnalysisLicenseHandlerUtil.analysisLicense to result codes, one CSV
 * row for each. The rows vary the type, the hardware serials and the validity time. With only the
 * disk matching this machine and the same expired time, the code is 1202, rather than the 1200
 * given when both serials are empty.
 */
package com.telvirel.license.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvirel.license.LicenseFiles;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.io.TempDir;

class AnalysisLicenseHandlerUtilTest {
    @TempDir
    File dir;

    @BeforeEach
    void noHideFile() {
        LicenseFiles.clearHideFile();
    }

    @ParameterizedTest(name = "type {0}, cpu {1}, disk {2}, valid {3}: {4}")
    @CsvSource({
            "0, '', '', 2020-01-01 00:00:00, 1301",
            "1, OTHER-CPU, OTHER-DISK, 2020-01-01 00:00:00, 1201",
            "1, '', '', 2020-01-01 00:00:00, 1200",
            "1, '', '', '', 1101",
            "1, '', STUB-NVME-SERIAL-0001, 2020-01-01 00:00:00, 1202",
    })
    void refusesLicence(String type, String cpu, String disk, String validTime, String code) throws Exception {
        // Module id is null because this handler's analysisLicense takes only the folder.
        LicenseFiles.write(new File(dir, "license.dat"), LicenseFiles.server(null, type, cpu, disk, validTime));
        assertEquals(code, AnalysisLicenseHandlerUtil.analysisLicense(dir.getAbsolutePath()).get("code"));
    }
}
