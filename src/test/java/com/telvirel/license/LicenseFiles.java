package com.telvirel.license;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONUtil;

import com.telvirel.license.common.util.DesFileUtil;
import com.telvirel.license.common.util.EncryptionUtils;
import com.telvirel.license.common.util.ToolsUtil;
import com.telvirel.license.domain.LicenseServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: writes files in the DES format that the handlers read (EncryptionUtils text, then
 * DesFileUtil), and the values that the stand-ins in stubs/bin report. Every licence the tests write is
 * expired, for another machine, or broken: none is accepted.
 */
public class LicenseFiles {
    public static final String CPU = "EA 06 09 00 FF FB EB BF";
    public static final String DISK = "STUB-NVME-SERIAL-0001";
    public static final String SN = "STUB-SYSTEM-SN-0001";
    public static final String EXPIRED = "2020-01-01 00:00:00";

    public static File write(File target, Object value) throws Exception {
        File plain = new File(target.getPath() + ".plain");
        FileUtil.writeString(EncryptionUtils.encrypt(JSONUtil.toJsonStr(value)), plain, StandardCharsets.UTF_8);
        try (FileInputStream in = new FileInputStream(plain)) {
            new DesFileUtil().encrypt(in, target.getPath());
        }
        FileUtil.del(plain);
        return target;
    }

    public static LicenseServer server(String moduleId, String type, String cpu, String disk, String validTime) {
        return new LicenseServer(cpu, disk, null, moduleId, type, validTime, null);
    }

    public static File clearHideFile() {
        File hide = ToolsUtil.getHideFile(ToolsUtil.initHideBasePath());
        FileUtil.del(hide);
        return hide;
    }
}
