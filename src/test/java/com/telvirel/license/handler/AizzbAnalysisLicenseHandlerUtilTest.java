/*
 * Tests the module-code licence handler. A folder without license.dat gives code 1100 naming that
 * folder. A licence whose DES key is wrapped with another RSA pair makes analysisLicense throw
 * instead of returning a code. The hide file reads back through both of its readers. The encrypted
 * server info carries this machine's hardware. The hide file's location comes from ToolsUtil
 * rather than from the temporary folder, so it is cleared before each test.
 */
package com.telvirel.license.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telvirel.license.LicenseFiles;
import com.telvirel.license.common.util.EncryptionUtils;
import com.telvirel.license.common.util.RSAFileUtil;
import com.telvirel.license.common.util.ToolsUtil;
import com.telvirel.license.domain.AizzbLicenseClientDto;
import com.telvirel.license.domain.AizzbLicenseServerSoftwareDto;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AizzbAnalysisLicenseHandlerUtilTest {
    @TempDir
    File dir;

    @BeforeEach
    void noHideFile() {
        // Without this, a hide file written by one test would still be at the same fixed location
        // when the next test runs.
        LicenseFiles.clearHideFile();
    }

    @Test
    void missingLicenceGives1100NamingTheFolder() throws Exception {
        // The temporary folder is empty, so no license.dat is present.
        Map<String, String> result = AizzbAnalysisLicenseHandlerUtil.analysisLicense(dir.getAbsolutePath(), "500073");
        assertEquals("1100", result.get("code"));
        assertTrue(result.get("message").contains(dir.getAbsolutePath()));
    }

    @Test
    void licenceWrappedWithAnotherKeyPairThrows() throws Exception {
        // DecryptFileUtil's layout: RSA-wrapped DES key, IV, body; wrapped with a pair that is not the shipped one
        RSAFileUtil.generateKey(dir + "/other.pub", dir + "/other.key");
        // Wraps an 8-byte DES key with a private key that does not belong to the pair the handler
        // uses to unwrap it.
        byte[] wrapped = RSAFileUtil.encryptRSA(RSAFileUtil.getPrivateKey(dir + "/other.key"), "12345678".getBytes());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "license.dat")))) {
            // Writes a length-prefixed wrapped key, an IV length of 8, then 24 zero bytes for the
            // IV and body.
            out.writeInt(wrapped.length);
            out.write(wrapped);
            out.writeInt(8);
            out.write(new byte[24]);
        }
        // The failure to unwrap shows up as an exception, not as a result code.
        assertThrows(Exception.class, () -> AizzbAnalysisLicenseHandlerUtil.analysisLicense(dir.getAbsolutePath(), "500073"));
    }

    @Test
    void hideFileReadsBackWhatWasWritten() throws Exception {
        AizzbLicenseClientDto client = new AizzbLicenseClientDto();
        client.setCpuSerial("CPU-1");
        client.setGenerationTime(LicenseFiles.EXPIRED);
        client.setSoftwareDtoList(Collections.singletonList(new AizzbLicenseServerSoftwareDto(LicenseFiles.EXPIRED, null, "1", "500073")));
        // The base path ends with a separator; TEMP under it is passed to both the writer and the
        // first reader.
        String path = dir.getAbsolutePath() + File.separator;
        AizzbAnalysisLicenseHandlerUtil.writeIntoHideFile(client, path + "TEMP", path);
        File hide = ToolsUtil.getHideFile(path);

        // The whole object read back must equal the one written, including its software list.
        assertEquals(client, AizzbAnalysisLicenseHandlerUtil.analysisHideFile(path + "TEMP", hide));
        JSONObject json = AizzbAnalysisLicenseHandlerUtil.platformAnalysisHideFile(path, hide);
        assertEquals("CPU-1", json.getStr("cpuSerial"));
        assertEquals(LicenseFiles.EXPIRED, json.getStr("generationTime"));
        // In the platform reader's JSON, the software entries carry the module under the key
        // moudleId.
        assertEquals("500073", json.getJSONArray("softwareDtoList").getJSONObject(0).getStr("moudleId"));
    }

    @Test
    void serverInfoCarriesThisMachinesHardware() throws Exception {
        // getServerInfo returns EncryptionUtils ciphertext; decrypted, it is JSON whose serials
        // equal the values LicenseFiles holds for this machine.
        JSONObject json = JSONUtil.parseObj(EncryptionUtils.decrypt(AizzbAnalysisLicenseHandlerUtil.getServerInfo()));
        assertEquals(LicenseFiles.CPU, json.getStr("cpuSerial"));
        assertEquals(LicenseFiles.DISK, json.getStr("hardDiskSerial"));
    }
}
