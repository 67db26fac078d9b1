/*
 * Tests the soft-code handler GrsxAnalysisLicenseHandlerUtil. It returns a code for each refused
 * license.dat. It installs a licence for this machine from an encrypted whitelist bundle, and
 * installs nothing when the bundle lists another module. Its server info carries the soft code and
 * this machine's serials. unzip refuses an entry that would land outside its target folder.
 * checkHardDisk refuses lsblk error text and empty serials.
 */
package com.telvirel.license.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telvirel.license.LicenseFiles;
import com.telvirel.license.common.util.EncryptionUtils;
import com.telvirel.license.domain.LicenseWhiteListDto;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class GrsxAnalysisLicenseHandlerUtilTest {
    @TempDir
    File dir;

    @BeforeEach
    void noHideFile() {
        LicenseFiles.clearHideFile();
    }

    /**
     * The rows cover a module mismatch (1104), a trial type (1105), another disk (1201), and this
     * machine's disk with an expired time (1202).
     */
    @ParameterizedTest(name = "module {0}, type {1}, disk {2}: {3}")
    @CsvSource({
            "OTHER, 1, STUB-NVME-SERIAL-0001, 1104",
            "SOFT, 0, STUB-NVME-SERIAL-0001, 1105",
            "SOFT, 1, OTHER-DISK, 1201",
            "SOFT, 1, STUB-NVME-SERIAL-0001, 1202",
    })
    void refusesLicence(String moduleId, String type, String disk, String code) throws Exception {
        // The CPU is left null and every licence has the same expired time, so only the module,
        // type and disk decide the code.
        LicenseFiles.write(new File(dir, "license.dat"), LicenseFiles.server(moduleId, type, null, disk, LicenseFiles.EXPIRED));
        assertEquals(code, GrsxAnalysisLicenseHandlerUtil.analysisLicense(dir.getAbsolutePath(), "SOFT").get("code"));
    }

    /** A bundle whose von/von.dat lists this machine's disk, with an expired licence for it. */
    private void bundle(String moduleId) throws Exception {
        // Builds the folder tree that gets zipped: von.dat as the whitelist, plus one subfolder
        // per listed entry holding that entry's licence.
        File von = new File(dir, "bundle/von");
        // The entry name ends with the disk serial this machine reports, and it is both listed in
        // von.dat and used as the subfolder name.
        String entry = "x_" + LicenseFiles.DISK;
        assertTrue(new File(von, "b/" + entry).mkdirs());
        LicenseFiles.write(new File(von, "von.dat"),
                new LicenseWhiteListDto(moduleId, Collections.emptyList(), Collections.singletonList(entry)));
        LicenseFiles.write(new File(von, "b/" + entry + "/illyasviel.dat"),
                LicenseFiles.server("SOFT", "1", null, LicenseFiles.DISK, LicenseFiles.EXPIRED));
        // zip4j standard encryption with a fixed password, which the handler has to supply to read
        // the archive.
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword("zzb12380");
        assertTrue(new File(dir, "lic").mkdirs());
        // addFolder stores the von folder itself as the top-level entry of the archive in the lic
        // folder.
        new ZipFile(new File(dir, "lic/IllyasvielVonEinzbern.zzb")).addFolder(von, parameters);
    }

    @Test
    void whitelistInstallsThisMachinesLicence() throws Exception {
        bundle("SOFT");
        String lic = new File(dir, "lic").getAbsolutePath();
        // The installed licence matches this disk but has expired, so the code equals the expired
        // row above rather than 1100 for a missing licence.
        assertEquals("1202", GrsxAnalysisLicenseHandlerUtil.analysisLicense(lic, "SOFT").get("code"));
        assertTrue(new File(lic, "license.dat").exists());
        // The einzbern folder is absent after the run, so nothing unpacked is left beside
        // license.dat.
        assertFalse(new File(lic, "einzbern").exists());
    }

    @Test
    void whitelistOfAnotherModuleInstallsNothing() throws Exception {
        bundle("OTHER");
        String lic = new File(dir, "lic").getAbsolutePath();
        // The whitelist names another module, so nothing is installed and the result is the same
        // as with no licence at all.
        assertEquals("1100", GrsxAnalysisLicenseHandlerUtil.analysisLicense(lic, "SOFT").get("code"));
        assertFalse(new File(lic, "license.dat").exists());
    }

    @Test
    void serverInfoCarriesSoftCodeAndThisMachine() throws Exception {
        JSONObject json = JSONUtil.parseObj(EncryptionUtils.decrypt(GrsxAnalysisLicenseHandlerUtil.getServerInfo("SOFT")));
        assertEquals("SOFT", json.getStr("moduleId"));
        // sn is filled from the system serial that the hardware commands report.
        assertEquals(LicenseFiles.SN, json.getStr("sn"));
        assertEquals(LicenseFiles.DISK, json.getStr("hardDiskSerial"));
    }

    @Test
    void unzipRefusesEntryOutsideTarget() throws Exception {
        File zip = new File(dir, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs one level above the extraction folder.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
        }
        // The entry is skipped, so unzip returns an empty list and no file appears outside out.
        assertTrue(GrsxAnalysisLicenseHandlerUtil.unzip(zip.getPath(), dir + "/out", null).isEmpty());
        assertFalse(new File(dir, "evil.txt").exists());
    }

    @Test
    void checkHardDiskRefusesLsblkErrorAndEmpty() {
        // This is the kind of text getLinuxHardDiskIdentification returns when lsblk fails,
        // because it merges standard error into the result.
        assertFalse(GrsxAnalysisLicenseHandlerUtil.checkHardDisk("lsblk: /dev/sdb: not a block device"));
        assertTrue(GrsxAnalysisLicenseHandlerUtil.checkHardDisk(LicenseFiles.DISK));
        assertFalse(GrsxAnalysisLicenseHandlerUtil.checkHardDisk(""));
    }
}
