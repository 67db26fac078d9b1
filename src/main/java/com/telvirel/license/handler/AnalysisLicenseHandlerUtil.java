/*
 * Checks a license.dat file against the current machine and a hidden checkpoint file, and returns
 * a map with "code" and "message" entries. analysisLicense finds license.dat and removes its two
 * encryption layers: DesFileUtil works on whole files and EncryptionUtils on strings. The
 * decrypted text goes into a temporary directory and is parsed into a LicenseServer. If the hidden
 * file exists, licenseCompareHideFile decodes it the same way and checks hardware, the license
 * time and the clock against its last generation time. Otherwise handleComputerInfo checks the
 * license alone. On success, licenseInfoFile writes a fresh hidden file stamped with the current
 * time.
 */
package com.telvirel.license.handler;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileReader;
import cn.hutool.core.io.file.FileWriter;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telvirel.license.common.util.ComputerUniqueIdentificationUtil;
import com.telvirel.license.common.util.DesFileUtil;
import com.telvirel.license.common.util.EncryptionUtils;
import com.telvirel.license.common.util.TimeUtil;
import com.telvirel.license.common.util.ToolsUtil;
import com.telvirel.license.domain.LicenseClient;
import com.telvirel.license.domain.LicenseServer;
import com.telvirel.license.enums.LicenseStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 校验license类
 */
public class AnalysisLicenseHandlerUtil {

    private static final  Logger  log = LoggerFactory.getLogger(AnalysisLicenseHandlerUtil.class);
    /**
     * Returns a code/message map from handleResult; callers compare "code" with LicenseStatus
     * values, and only the success result also carries a "clientData" JSON string of the new
     * checkpoint record.
     */
    public static Map<String, String> analysisLicense (String licensePath) throws Exception {


        File licenseFile = getLicenseFile(licensePath);
        if (!licenseFile.exists()) {
            // getLicenseFile always builds the file name under a directory path ending in a
            // separator, so getParentFile has a parent to return here.
            log.info("license不存在，请将license文件拷贝到：{}目录下", licenseFile.getParentFile().getPath());
            return handleResult(LicenseStatus.LICENSE_FILE_NOT_EXIST.value(), "license.dat不存在，请将license.dat文件拷贝到：" + licenseFile.getParentFile().getPath() + "目录下");
        }
        // getHideFile and licenseInfoFile append file names to this string with no separator in
        // between, so it must end with one for the hidden file to land inside that directory.
        String path = ToolsUtil.initHideBasePath();
        // The decrypted plain text goes under TEMP in a subdirectory named by TimeUtil.getTime3();
        // only the success path reaches the delete below, so the early returns leave this
        // directory on disk.
        String destFile = path + File.separator + "TEMP" + File.separator + TimeUtil.getTime3();
        log.info("解析license后文件(license.txt)存放目录为：{}", destFile);
        LicenseServer licenseServer = analysisLicenseServerInfo(destFile, licenseFile);
        log.info("当前license.dat的硬件信息：[CPU序列号信息为：{}，硬盘序列号信息为：{}]", licenseServer.getCpuSerial(), licenseServer.getHardDiskSerial());
        /** 对比客户机文件信息 */
        LicenseClient newClient = new LicenseClient();
        // BeanUtil copies the properties whose names match, so the new checkpoint record starts
        // with the license's own values before the hardware and time fields are overwritten.
        BeanUtil.copyProperties(licenseServer, newClient);

        // Whether the hidden file exists decides between checking against the last checkpoint and
        // a first check of the license alone.
        File hideFile = getHideFile(path);
        if (hideFile.exists()) {
            // This branch succeeds with LICENSE_HIDE_COMPARE_SUCCESS, not the
            // LICENSE_CHECK_SUCCESS code the other branch expects.
            Map<String, String> resultMap = licenseCompareHideFile(destFile, hideFile, licenseServer);
            if (!LicenseStatus.LICENSE_HIDE_COMPARE_SUCCESS.value().equals(resultMap.get("code"))) {
                return resultMap;
            }
        } else {
            // For license type "1", handleComputerInfo also writes the live CPU and disk serials
            // into newClient, so the checkpoint stores this machine's hardware.
            Map<String, String> resultMap = handleComputerInfo(licenseServer, newClient);
            if (!LicenseStatus.LICENSE_CHECK_SUCCESS.value().equals(resultMap.get("code"))) {
                return resultMap;
            }
        }

        /** 对比成功之后，创建隐藏文件 */
        newClient.setCreateTime(TimeUtil.getTime());
        newClient.setUpdateTime(TimeUtil.getTime());
        // generationTime is the value later runs compare against, both the license valid time and
        // the system clock.
        newClient.setGenerationTime(TimeUtil.getTime());

        // Must run before the delete below, because it writes its intermediate aizzb.txt inside
        // destFile.
        licenseInfoFile(newClient, destFile, path);

        /** 删除临时文件 */
        FileUtil.del(destFile);
        Map<String, String> resultMap = handleResult(LicenseStatus.SUCCESS.value(), LicenseStatus.SUCCESS.getDesc());
        // The flags follow Hutool's parseObj(bean, ignoreNullValue, isOrder), so null fields stay
        // in the JSON and field order is kept.
        resultMap.put("clientData", JSONUtil.parseObj(newClient, false, true).toString());
        return resultMap;
    }

    /**
    * @Description 获取隐藏文件
    * @param path
    * @return java.io.File
    */
    private static File getHideFile(String path) {
        File hideFile = null;
        // On Windows the name is made hidden by the dos:hidden attribute set in licenseInfoFile;
        // on other systems the leading dot hides it. The names must match the ones in
        // licenseInfoFile.
        if (ToolsUtil.isWinOs()) {
            hideFile = new File(path + "aizzb.hide");
        } else {
            hideFile = new File(path + ".hide");
        }
        return hideFile;
    }

    private static File getLicenseFile(String licensePath) {
        // A blank path falls back to three directories above the absolute classpath root, e.g.
        // /app/lib/x/classes gives /app; that root needs at least three ancestors.
        if (StrUtil.isBlank(licensePath)) {
            licensePath = new File(FileUtil.getAbsolutePath("")).getParentFile().getParentFile().getParentFile().getPath();
        }
        // Without this, "/opt/lic" would become "/opt/liclicense.dat" instead of
        // "/opt/lic/license.dat".
        if (!licensePath.endsWith(File.separator)) {
            licensePath = licensePath + File.separator;
        }
        log.info("license文件上传的地址是：{}目录下", licensePath);
        String licenseDat = licensePath + "license.dat";
        File licenseFile = new File(licenseDat);
        return licenseFile;
    }

    /**
     * Every result in this class has this shape, so callers can always read "code" and "message".
     */
    private static Map<String, String> handleResult(String code, String message) {
        HashMap<String, String> resultMap = new HashMap<>();
        resultMap.put("code", code);
        resultMap.put("message", message);
        return resultMap;
    }

    /**
     * @Description 获取硬件序列号信息
     * @throws Exception
     * @return java.lang.String
    */
    public static String getServerInfo () throws Exception {
        LicenseServer licenseServer = new LicenseServer();
        licenseServer.setCpuSerial(ComputerUniqueIdentificationUtil.getCpuIdentification());
        System.out.println("当前系统CPU硬件信息是：" + licenseServer.getCpuSerial());
        licenseServer.setHardDiskSerial(ComputerUniqueIdentificationUtil.getHardDiskSn());
        System.out.println("当前系统硬盘序列号是：" + licenseServer.getHardDiskSerial());
        JSONObject jsonObject = JSONUtil.parseObj(licenseServer, false, true);
        String licenseData = jsonObject.toString();
        String hardInfo = EncryptionUtils.encrypt(licenseData);
        return hardInfo;
    }

    /**
     * 对比失败原因
     * @param result
     */
    private static String failInfo (int result) {
        // Maps codes 1 to 6 to fixed Chinese messages; any other value, including 0 or negatives,
        // gets the generic "license unusable" text.
        switch (result) {
            case 1:
                return "当前license信息与当前电脑对应的硬件信息不匹配,license不匹配";
            case 2:
                return "license有效期在上次打点时间之前，系统时间不准确，license不可用";
            case 3:
                return "当前时间在上次打点时间之前，系统时间不准确，license不可用";
            case 4:
                return "当前license有效期在系统当前时间之前，license已过期";
            case 5:
                return "数据执行命令的地址配置错误，请核对数据库命令的地址是否正确";
            case 6:
                return "license文件不存在，请将license拷贝到正确的目录下";
            default:
                return "license不可用";
        }
    }

    /**
     * Builds the hidden file as the reverse of licenseCompareHideFile. The JSON goes through
     * EncryptionUtils into aizzb.txt in the temp directory, then DesFileUtil encrypts that file
     * into the hidden path.
     */
    private static void licenseInfoFile (LicenseClient newClient, String destFile, String path) throws Exception {
        JSONObject jsonObject = JSONUtil.parseObj(newClient, false, true);
        String licenseData = jsonObject.toString();
        String licenseSrcFile = destFile + File.separator + "aizzb.txt";
        licenseSrcFile = new File(licenseSrcFile).getAbsolutePath();
        FileWriter fileWriter = new FileWriter(licenseSrcFile);
        fileWriter.write(EncryptionUtils.encrypt(licenseData));
        String licenseDestFile = "";
        File file1 = new File(path);
        // The hidden file sits directly in path, so the directory must exist before the encrypted
        // stream is written there.
        if (!file1.exists()) {
            /** 生成指定文件路径（可以批量生成） */
            file1.mkdirs();
        }
        if (ToolsUtil.isWinOs()) {
            licenseDestFile = path + "aizzb.hide";
        } else {
            licenseDestFile = path + ".hide";
        }
        File fileHide = new File(licenseDestFile);
        // Deleting an old checkpoint first means the encrypted output is always written as a new
        // file.
        if (fileHide.exists()) {
            FileUtil.del(fileHide);
        }
        new DesFileUtil().encrypt(new FileInputStream(licenseSrcFile), licenseDestFile);
        // The attribute is set after writing, so the new file is hidden again; NOFOLLOW_LINKS
        // applies it to the path itself and not to a link target.
        if (ToolsUtil.isWinOs()) {
            Path pathFile = Paths.get(licenseDestFile);
            Files.setAttribute(pathFile, "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
        }
        log.info("更新生成文件成功。");
    }

    /**
     * 解析license.dat文件
     * @param destFile
     * @param licenseFile
     * @return
     * @throws Exception
     */
    private static LicenseServer analysisLicenseServerInfo (String destFile, File licenseFile) throws Exception {
        // destFile must exist as a directory before decryptFile writes license.txt into it, hence
        // the mkdirs. After the file layer is removed, the string layer is decrypted and the JSON
        // is mapped onto LicenseServer.
        String destTxtFile = destFile + File.separator + "license.txt";
        File file = new File(destFile);
        if (!file.exists()) {
            file.mkdirs();
        }
        new DesFileUtil().decryptFile(licenseFile, destTxtFile); //解密
        FileReader fileReader = new FileReader(new File(destTxtFile).getAbsolutePath());
        String dataStr = EncryptionUtils.decrypt(fileReader.readString());
        return JSONUtil.toBean(dataStr, LicenseServer.class);
    }

    /**
     * 校验隐藏文件
     * @param destFile
     * @param hideFile
     * @param licenseServer
     * @return
     * @throws Exception
     */
    private static Map<String, String> licenseCompareHideFile (String destFile, File hideFile, LicenseServer licenseServer) throws Exception {
        // Reuses the aizzb.txt name in the temp directory; licenseInfoFile later writes the new
        // checkpoint text to the same path.
        String hideTxtFile = destFile + File.separator + "aizzb.txt";
        hideTxtFile = new File(hideTxtFile).getAbsolutePath();
        new DesFileUtil().decryptFile(hideFile, hideTxtFile);
        FileReader hideReader = new FileReader(hideTxtFile);
        String hideStr = EncryptionUtils.decrypt(hideReader.readString());
        LicenseClient licenseClient = JSONUtil.toBean(hideStr, LicenseClient.class);
        // For type "1" this overwrites the decoded client's serials with the live machine values,
        // so the match is always against current hardware, not the serials stored in the
        // checkpoint.
        Map<String, String> resultMap = handleComputerInfo(licenseServer, licenseClient);
        if (!LicenseStatus.LICENSE_CHECK_SUCCESS.value().equals(resultMap.get("code"))) {
            return resultMap;
        }

        // A blank valid time skips this check. Otherwise, if the license time falls before the
        // last checkpoint, an older license.dat is being reused and is rejected.
        if (StrUtil.isNotBlank(licenseServer.getValidTime()) && TimeUtil.compareTime(licenseClient.getGenerationTime(), licenseServer.getValidTime(), "yyyy-MM-dd HH:mm:ss")) {
            log.info("当前license.dat有效期在上次打点时间之前，license.dat不可用");
            log.info("当前license.dat有效期为：{}；上次打点生效时间为：{}", licenseServer.getValidTime(), licenseClient.getGenerationTime());
            return handleResult(LicenseStatus.LICENSE_VALID_TIME_BEFORE_HIDE.value(), LicenseStatus.LICENSE_VALID_TIME_BEFORE_HIDE.getDesc());
        }

        // If the last checkpoint is later than the current time, the system clock was set back, so
        // the run is rejected.
        if (TimeUtil.compareTime(licenseClient.getGenerationTime(), TimeUtil.getTime(), "yyyy-MM-dd HH:mm:ss")) {
            log.info("当前客户机系统时间在上次打点时间之前，系统时间不准确");
            log.info("当前客户机系统时间为：{}；上次打点生效时间为：{}", DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss"), licenseClient.getGenerationTime());
            return handleResult(LicenseStatus.LICENSE_SYSTEM_TIME_BEFORE.value(), LicenseStatus.LICENSE_SYSTEM_TIME_BEFORE.getDesc());
        }
        return handleResult(LicenseStatus.LICENSE_HIDE_COMPARE_SUCCESS.value(), LicenseStatus.LICENSE_HIDE_COMPARE_SUCCESS.getDesc());
    }

    /**
     * 校验客户机硬件信息和license.dat计算机信息
     * @param licenseServer
     * @param licenseClient
     * @return
     * @throws IOException
     */
    private static Map<String, String> handleComputerInfo (LicenseServer licenseServer, LicenseClient licenseClient) throws IOException {
        log.info("未生成隐藏打点文件开始校验，license.dat是否可用");
        // Rejects only when all three fields are blank. License types other than "0" and "1" then
        // pass with no hardware or time check.
        if (StrUtil.isAllBlank(licenseServer.getCpuSerial(), licenseServer.getHardDiskSerial(), licenseServer.getValidTime())) {
            log.info("当前license.dat硬件信息为空,有效期为空，license.dat不可用");
            return handleResult(LicenseStatus.LICENSE_ALL_EMPTY.value(), LicenseStatus.LICENSE_ALL_EMPTY.getDesc());
        }
        //  0 = 试用版，1 = 永久版
        if ("0".equals(licenseServer.getLicenseType())) {
            if (StrUtil.isBlank(licenseServer.getValidTime())) {
                log.info("当前试用版license.dat有效期为空，license.dat不可用");
                return handleResult(LicenseStatus.TEMP_LICENSE_VALID_TIME_EMPTY.value(), LicenseStatus.TEMP_LICENSE_VALID_TIME_EMPTY.getDesc());
            } else {
                // compareTime(now, validTime) returning true means the trial has expired.
                if (TimeUtil.compareTime(TimeUtil.getTime(), licenseServer.getValidTime(), "yyyy-MM-dd HH:mm:ss")) {
                    log.info("当前试用版license.dat有效期在系统时间之前，license.dat已过期");
                    return handleResult(LicenseStatus.TEMP_LICENSE_BEFORE_SYS_TIME.value(), LicenseStatus.TEMP_LICENSE_BEFORE_SYS_TIME.getDesc());
                }
            }
        }

        if ("1".equals(licenseServer.getLicenseType())) {
            // Fails only when both serials are blank. With one serial given, a match on that one
            // is enough, e.g. CPU "A" on both sides with a blank disk serial passes.
            if (StrUtil.isBlank(licenseServer.getCpuSerial()) && StrUtil.isBlank(licenseServer.getHardDiskSerial())) {
                log.info("当前永久版license.dat硬件信息为空，license.dat不可用");
                return handleResult(LicenseStatus.LONG_LICENSE_HARD_EMPTY.value(), LicenseStatus.LONG_LICENSE_HARD_EMPTY.getDesc());
            }
            licenseClient.setCpuSerial(ComputerUniqueIdentificationUtil.getCpuIdentification());
            licenseClient.setHardDiskSerial(ComputerUniqueIdentificationUtil.getHardDiskSn());
            log.info("当前客户机对应的硬件信息：CPU序列号：{}, 硬盘序列号：{}", licenseClient.getCpuSerial(), licenseClient.getHardDiskSerial());
            // 只提供了其中一项硬件信息时，缺失的一项视为不匹配
            boolean cpuMatch = StrUtil.isNotBlank(licenseServer.getCpuSerial()) && licenseServer.getCpuSerial().equals(licenseClient.getCpuSerial());
            boolean hardDiskMatch = StrUtil.isNotBlank(licenseServer.getHardDiskSerial()) && licenseServer.getHardDiskSerial().equals(licenseClient.getHardDiskSerial());
            if (!cpuMatch && !hardDiskMatch) {
                log.info("当前永久版license,dat硬件信息与客户机信息不匹配，license.dat不可用");
                log.info("当前客户机对应的硬件信息：[CPU序列号：{}, 硬盘序列号：{}]", licenseClient.getCpuSerial(), licenseClient.getHardDiskSerial());
                log.info("当前永久版license.dat对应的硬件信息：[CPU序列号：{}, 硬盘序列号：{}]", licenseServer.getCpuSerial(), licenseServer.getHardDiskSerial());
                return handleResult(LicenseStatus.LONG_LICENSE_HARD_NOT_MATCH.value(), LicenseStatus.LONG_LICENSE_HARD_NOT_MATCH.getDesc());
            }
            // After the hardware match, a permanent license is also rejected when compareTime(now,
            // validTime) returns true.
            if (TimeUtil.compareTime(TimeUtil.getTime(), licenseServer.getValidTime(), "yyyy-MM-dd HH:mm:ss")) {
                log.info("当前永久版license.dat有效期在系统时间之前，license.dat已过期");
                return handleResult(LicenseStatus.LONG_LICENSE_BEFORE_SYS_TIME.value(), LicenseStatus.LONG_LICENSE_BEFORE_SYS_TIME.getDesc());
            }
        }
        log.info("未生成隐藏打点文件结束校验，license.dat是否可用");
        return handleResult(LicenseStatus.LICENSE_CHECK_SUCCESS.value(), LicenseStatus.LICENSE_CHECK_SUCCESS.getDesc());
    }
}
