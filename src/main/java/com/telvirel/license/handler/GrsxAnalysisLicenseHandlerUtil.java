/*
 * Validates a license file against this machine's hardware identifiers and clock, and keeps an
 * encrypted stamp file that records the last successful check. analysisLicense is the entry point:
 * it finds license.dat, possibly recovering it from a whitelist archive, and decrypts it into a
 * per-run temp folder. It then checks the module code, and either compares against the stamp file
 * or, when no stamp exists, checks hardware directly through handleComputerInfo. On success it
 * rewrites the stamp with fresh times and returns the client data as JSON. Results travel as maps
 * whose "code" and "message" entries hold LicenseStatus values.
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
import com.telvirel.license.domain.LicenseWhiteListDto;
import com.telvirel.license.enums.LicenseStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc: License解析工具类
 */
public class GrsxAnalysisLicenseHandlerUtil {

    private static final Logger log = LoggerFactory.getLogger(GrsxAnalysisLicenseHandlerUtil.class);

    /**
     * @desc: 根据当前操作系统类型获取aizzb.hide文件
     */
    private static File getHideFile(String path){
        // Builds the stamp path by plain concatenation, so path must already end with a separator:
        // "/x/y/" gives "/x/y/.hide" off Windows, while "/x/y" gives "/x/y.hide" beside the
        // directory. These names must match the ones licenseInfoFile writes, or the stamp saved
        // after a success is never found.
        File hideFile = null;
        if(ToolsUtil.isWinOs()) {
            // windows操作系统路径
            hideFile = new File(path + "aizzb.hide");
        }else{
            hideFile = new File(path + ".hide");
        }
        return hideFile;
    }

    /**
     * @desc: 获取license.dat文件地址
     */
    private static File getLicenseFile(String licensePath){
        // A blank path falls back to the third ancestor of the directory hutool resolves for the
        // empty path, so /a/b/c/d becomes /a.
        if (StrUtil.isBlank(licensePath)) {
            //获取当前路径往上三级的目录
            licensePath = new File(FileUtil.getAbsolutePath("")).getParentFile().getParentFile().getParentFile().getPath();
        }
        // Appending the separator lets the file name be joined directly, so "/opt" and "/opt/"
        // both yield "/opt/license.dat".
        if(!licensePath.endsWith(File.separator)) {
            licensePath = licensePath + File.separator;
        }
        log.info("license\u6587\u4ef6\u4e0a\u4f20\u7684\u5730\u5740\u662f\uff1a{}\u76ee\u5f55\u4e0b",licensePath);
        String licenseDat = licensePath + "license.dat";
        File licenseFile = new File(licenseDat);
        return licenseFile;
    }

    /**
     * 设置返回结果
     * @param code 结果码
     * @param message 结果信息
     * @return 结果map
     */
    private static Map<String, String> handleResult(String code, String message){
        // Callers branch only on "code", comparing it to LicenseStatus values, while "message" is
        // for display; analysisLicense adds a third key, "clientData", to its success map.
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("code", code);
        resultMap.put("message", message);
        return resultMap;
    }

    /**
     * @param result 校验代码
     * @return 校验失败的返回信息
     */
    private static String failInfo(int result){
        String writeInfo = "";
        // Maps check results 0 to 6 to fixed messages; any other value, negatives included, gets
        // the same text as case 0.
        switch (result){
            case 0:
                writeInfo = "license\u4e0d\u53ef\u7528";
                break;
            case 1:
                writeInfo = "\u5f53\u524dlicense\u4fe1\u606f\u4e0e\u5f53\u524d\u7535\u8111\u5bf9\u5e94\u7684\u786c\u4ef6\u4fe1\u606f\u4e0d\u5339\u914d,license\u4e0d\u5339\u914d";
                break;
            case 2:
                writeInfo = "license\u6709\u6548\u671f\u5728\u4e0a\u6b21\u6253\u70b9\u65f6\u95f4\u4e4b\u524d\uff0c\u7cfb\u7edf\u65f6\u95f4\u4e0d\u51c6\u786e\uff0clicense\u4e0d\u53ef\u7528";
                break;
            case 3:
                writeInfo = "\u5f53\u524d\u65f6\u95f4\u5728\u4e0a\u6b21\u6253\u70b9\u65f6\u95f4\u4e4b\u524d\uff0c\u7cfb\u7edf\u65f6\u95f4\u4e0d\u51c6\u786e\uff0clicense\u4e0d\u53ef\u7528";
                break;
            case 4:
                writeInfo = "\u5f53\u524dlicense\u6709\u6548\u671f\u5728\u7cfb\u7edf\u5f53\u524d\u65f6\u95f4\u4e4b\u524d\uff0clicense\u5df2\u8fc7\u671f";
                break;
            case 5:
                writeInfo = "\u6570\u636e\u6267\u884c\u547d\u4ee4\u7684\u5730\u5740\u914d\u7f6e\u9519\u8bef\uff0c\u8bf7\u6838\u5bf9\u6570\u636e\u5e93\u547d\u4ee4\u7684\u5730\u5740\u662f\u5426\u6b63\u786e";
                break;
            case 6:
                writeInfo = "license\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8bf7\u5c06license\u62f7\u8d1d\u5230\u6b63\u786e\u7684\u76ee\u5f55\u4e0b";
                break;
            default:
                writeInfo = "license\u4e0d\u53ef\u7528";
                break;
        }
        return writeInfo;
    }

    /**
     * @desc: 将客户机信息加密保存到硬盘
     */
    private static void licenseInfoFile(LicenseClient newClient, String destFile, String path) throws Exception {

        //生成文件路径
        JSONObject jsonObject = JSONUtil.parseObj(newClient, false, true);
        // Writes the stamp with two layers: EncryptionUtils turns the JSON into text saved as
        // aizzb.txt under destFile, then DesFileUtil encrypts that file into the stamp under path.
        // licenseCompareHideFile undoes the same two steps in reverse order, so a change to either
        // side must be mirrored on the other.
        String licenseData = jsonObject.toString();
        String licenseSrcFile = destFile + File.separator + "aizzb.txt";
        licenseSrcFile = new File(licenseSrcFile).getAbsolutePath();
        FileWriter fileWriter = new FileWriter(licenseSrcFile);
        fileWriter.write(EncryptionUtils.encrypt(licenseData));

        //加密文件地址
        String licenseDestFile = "";
        File pathDir = new File(path);
        // On a first run path may not exist yet, and the stamp goes directly inside it.
        if(!pathDir.exists()){
            pathDir.mkdirs();
        }
        if(ToolsUtil.isWinOs()){
            licenseDestFile = path + "aizzb.hide";
        }else {
            licenseDestFile = path + ".hide";
        }

        //将加密文件删除后重新生成
        File fileHide = new File(licenseDestFile);
        // Deleting the old stamp makes the encrypted output a new file; on Windows the old one
        // carries the hidden attribute set below, and the system can refuse to open a hidden file
        // for overwriting.
        if(fileHide.exists()){
            FileUtil.del(fileHide);
        }

        DesFileUtil desFileUtil = new DesFileUtil();
        desFileUtil.encrypt(new FileInputStream(licenseSrcFile), licenseDestFile);

        if(ToolsUtil.isWinOs()) {
            //隐藏文件
            Path pathFile = Paths.get(licenseDestFile);
            // The hidden attribute is applied only on Windows; elsewhere the leading dot in
            // ".hide" is what hides the file by Unix convention.
            Files.setAttribute(pathFile, "dos:hidden", Boolean.TRUE, LinkOption.NOFOLLOW_LINKS);
        }

        log.info("\u66f4\u65b0\u751f\u6210\u6587\u4ef6\u6210\u529f\u3002");
    }

    /**
     * @desc: 获取license.dat硬件信息
     */
    private static LicenseServer analysisLicenseServerInfo(String destFile, File licenseFile) throws Exception{
        //文件存放路径
        String destTxtFile = destFile + File.separator + "license.txt";
        // Decrypts license.dat in the same two stages as the stamp: DesFileUtil writes license.txt
        // into destFile, whose text EncryptionUtils then decrypts into JSON mapped onto
        // LicenseServer. destFile is created here because this is the first step of a run that
        // writes into it.
        File file = new File(destFile);
        if (!file.exists()) {
            //创建目标文件夹
            file.mkdirs();
        }
        //License解密
        DesFileUtil desFileUtil = new DesFileUtil();
        desFileUtil.decryptFile(licenseFile, destTxtFile);

        //解析License文件
        FileReader fileReader = new FileReader(new File(destTxtFile).getAbsolutePath());
        String dataStr = EncryptionUtils.decrypt(fileReader.readString());
        LicenseServer licenseServer = JSONUtil.toBean(dataStr, LicenseServer.class);
        return licenseServer;
    }

    /**
     * @desc: aizzb.hide文件比对
     */
    private static Map<String, String> licenseCompareHideFile(String destFile, File hideFile, LicenseServer licenseServer) throws Exception{
        //文件存放路径
        String hideTxtFile = destFile + File.separator + "aizzb.txt";
        // This aizzb.txt shares its name and folder with the intermediate that licenseInfoFile
        // writes later in the same run, which overwrites it before the folder is deleted.
        hideTxtFile = new File(hideTxtFile).getAbsolutePath();

        //hide文件解密
        new DesFileUtil().decryptFile(hideFile, hideTxtFile);

        //解析hide文件
        FileReader hideReader = new FileReader(hideTxtFile);
        String hideStr = EncryptionUtils.decrypt(hideReader.readString());
        // The decrypted LicenseClient holds the values saved at the last success, including
        // generationTime.
        LicenseClient licenseClient = JSONUtil.toBean(hideStr, LicenseClient.class);

        // Hardware and validity checks run first, so a stamp never bypasses them, and only
        // LICENSE_CHECK_SUCCESS continues to the clock checks. This licenseClient gets its SN and
        // disk serial overwritten with this machine's readings, but it is discarded afterwards.
        Map<String, String> resultMap = handleComputerInfo(licenseServer, licenseClient);
        if(!LicenseStatus.LICENSE_CHECK_SUCCESS.value().equals(resultMap.get("code"))){
            return resultMap;
        }
        //当前license.dat有效期小于上次打点时间，说明系统时间不准确
        if (StrUtil.isNotBlank(licenseServer.getValidTime()) && TimeUtil.compareTime(licenseClient.getGenerationTime(), licenseServer.getValidTime(), "yyyy-MM-dd HH:mm:ss")) {
            log.info("\u5f53\u524dlicense.dat\u6709\u6548\u671f\u5728\u4e0a\u6b21\u6253\u70b9\u65f6\u95f4\u4e4b\u524d\uff0clicense.dat\u4e0d\u53ef\u7528");
            log.info("\u5f53\u524dlicense.dat\u6709\u6548\u671f\u4e3a\uff1a{}\uff1b\u4e0a\u6b21\u6253\u70b9\u751f\u6548\u65f6\u95f4\u4e3a\uff1a{}", licenseServer.getValidTime(), licenseClient.getGenerationTime());
            return handleResult(LicenseStatus.LICENSE_VALID_TIME_BEFORE_HIDE.value(), LicenseStatus.LICENSE_VALID_TIME_BEFORE_HIDE.getDesc());
        }
        //时间在上次打点时间之前，系统时间不准确
        if (TimeUtil.compareTime(licenseClient.getGenerationTime(), TimeUtil.getTime(), "yyyy-MM-dd HH:mm:ss")) {
            log.info("\u5f53\u524d\u5ba2\u6237\u673a\u7cfb\u7edf\u65f6\u95f4\u5728\u4e0a\u6b21\u6253\u70b9\u65f6\u95f4\u4e4b\u524d\uff0c\u7cfb\u7edf\u65f6\u95f4\u4e0d\u51c6\u786e");
            log.info("\u5f53\u524d\u5ba2\u6237\u673a\u7cfb\u7edf\u65f6\u95f4\u4e3a\uff1a{}\uff1b\u4e0a\u6b21\u6253\u70b9\u751f\u6548\u65f6\u95f4\u4e3a\uff1a{}",
                    DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss"), licenseClient.getGenerationTime());
            return handleResult(LicenseStatus.LICENSE_SYSTEM_TIME_BEFORE.value(), LicenseStatus.LICENSE_SYSTEM_TIME_BEFORE.getDesc());
        }
        // This success code differs from handleComputerInfo's LICENSE_CHECK_SUCCESS, and
        // analysisLicense checks for this one on the stamp path.
        return handleResult(LicenseStatus.LICENSE_HIDE_COMPARE_SUCCESS.value(), LicenseStatus.LICENSE_HIDE_COMPARE_SUCCESS.getDesc());
    }

    /**
     * @desc: 获取服务器硬件信息并进行加密
     */
    public static String getServerInfo(String softCode) throws Exception {
        // Collects this machine's SN, CPU identifier and disk serial into a LicenseServer and
        // returns it as encrypted JSON. It uses only the EncryptionUtils layer, the same one that
        // wraps license.dat's inner text; DesFileUtil is not applied.
        LicenseServer licenseServer = new LicenseServer();
        licenseServer.setSn(ComputerUniqueIdentificationUtil.getLinuxSN());
        System.out.println("\u5f53\u524d\u7cfb\u7edfSN\u4fe1\u606f\u662f\uff1a" + licenseServer.getSn());
        licenseServer.setCpuSerial(ComputerUniqueIdentificationUtil.getLinuxProcessorIdentification());
        System.out.println("\u5f53\u524d\u7cfb\u7edfCPU\u786c\u4ef6\u4fe1\u606f\u662f\uff1a" + licenseServer.getCpuSerial());
        String hardDisk = getHardDisk();
        licenseServer.setHardDiskSerial(hardDisk);
        System.out.println("\u5f53\u524d\u7cfb\u7edf\u786c\u76d8\u5e8f\u5217\u53f7\u662f\uff1a" + licenseServer.getHardDiskSerial());
        // The empty result comes only when both SN and disk serial are empty; a CPU identifier
        // alone is not enough, since handleComputerInfo matches on SN or disk and never on CPU.
        if(StrUtil.isEmpty(licenseServer.getSn()) && StrUtil.isEmpty(licenseServer.getHardDiskSerial())){
            return "";
        }

        //设置软件代码
        if(StrUtil.isNotEmpty(softCode)){
            licenseServer.setModuleId(softCode);
            System.out.println("\u5f53\u524d\u8f6f\u4ef6\u4ee3\u7801\u662f\uff1a" + licenseServer.getModuleId());
        }

        JSONObject jsonObject = JSONUtil.parseObj(licenseServer, false, true);
        String licenseData = jsonObject.toString();
        // 加密
        return EncryptionUtils.encrypt(licenseData);
    }

    /**
     * @desc: 硬件信息比对和许可信息判断(aizzb.hide文件存在或者不存在都可用)
     */
    private static Map<String, String> handleComputerInfo(LicenseServer licenseServer, LicenseClient licenseClient) throws IOException {

        // Accepts only licenseType "1"; any other value, null included, ends in LICENSE_DATA_ERROR
        // once the all-blank check passes. For type "1" the order is: a non-blank SN or disk
        // serial in the license, then a match on one identifier chosen by OS release, then the
        // expiry check. As a side effect, licenseClient's SN and disk serial are replaced with
        // readings from this machine.
        System.out.println("\u672a\u751f\u6210\u9690\u85cf\u6253\u70b9\u6587\u4ef6\u5f00\u59cb\u6821\u9a8c\uff0clicense.dat\u662f\u5426\u53ef\u7528");
        // This fires only when SN, disk serial and validTime are all blank; a license with only
        // validTime set passes here and is caught by the type "1" hardware check below.
        if (StrUtil.isAllBlank(licenseServer.getSn(), licenseServer.getHardDiskSerial(), licenseServer.getValidTime())){
            System.out.println("\u5f53\u524dlicense.dat\u786c\u4ef6\u4fe1\u606f\u4e3a\u7a7a,\u6709\u6548\u671f\u4e3a\u7a7a\uff0clicense.dat\u4e0d\u53ef\u7528");
            return handleResult(LicenseStatus.LICENSE_ALL_EMPTY.value(), LicenseStatus.LICENSE_ALL_EMPTY.getDesc());
        }
        //“1”代表永久版：检查校验
        if("1".equals(licenseServer.getLicenseType())){
            //license.dat中硬件要么是SN,要么是硬盘序列号，SN和硬盘序列号为空
            if(StrUtil.isBlank(licenseServer.getSn()) && StrUtil.isBlank(licenseServer.getHardDiskSerial())){
                System.out.println("\u5f53\u524d\u6c38\u4e45\u7248license.dat\u786c\u4ef6\u4fe1\u606f\u4e3a\u7a7a\uff0clicense.dat\u4e0d\u53ef\u7528");
                return handleResult(LicenseStatus.LONG_LICENSE_HARD_EMPTY.value(), LicenseStatus.LONG_LICENSE_HARD_EMPTY.getDesc());
            }
            // The match uses identifiers read now, so neither the stamp nor the values copied into
            // newClient can satisfy it. On a first run these readings are what get saved into the
            // stamp.
            licenseClient.setSn(ComputerUniqueIdentificationUtil.getLinuxSN());
            String hardDiskSerial = getHardDisk();
            licenseClient.setHardDiskSerial(hardDiskSerial);
            System.out.println("\u5f53\u524d\u5ba2\u6237\u673a\u5bf9\u5e94\u7684\u786c\u4ef6\u4fe1\u606f\uff1aSN\uff1a" + licenseClient.getSn() + ", \u786c\u76d8\u5e8f\u5217\u53f7\uff1a" + licenseClient.getHardDiskSerial());
            String systemRelease = ComputerUniqueIdentificationUtil.getSystemRelease();
            System.out.println("\u5f53\u524d\u5ba2\u6237\u673a\u7cfb\u7edf\u7248\u672c\u4e3a\uff1a" + systemRelease);
            // The release string decides which identifier counts: on "uos" only the SN is
            // compared, elsewhere only the disk serial. A license carrying just the other
            // identifier therefore fails with LONG_LICENSE_HARD_NOT_MATCH, and an empty reading on
            // this machine fails even when the license field is empty too.
            if("uos".equals(systemRelease)){
                if(StringUtils.isEmpty(licenseClient.getSn()) || !licenseClient.getSn().equals(licenseServer.getSn())){
                    System.out.println("uos\u5f53\u524d\u6c38\u4e45\u7248license,dat\u786c\u4ef6\u4fe1\u606f\u4e0e\u5ba2\u6237\u673a\u4fe1\u606f\u4e0d\u5339\u914d\uff0clicense.dat\u4e0d\u53ef\u7528");
                    System.out.println("\u5f53\u524d\u6c38\u4e45\u7248license.dat\u5bf9\u5e94\u7684\u786c\u4ef6\u4fe1\u606f\uff1aSN\uff1a" + licenseServer.getSn());
                    return handleResult(LicenseStatus.LONG_LICENSE_HARD_NOT_MATCH.value(), LicenseStatus.LONG_LICENSE_HARD_NOT_MATCH.getDesc());
                }
            }else {
                if(StringUtils.isEmpty(licenseClient.getHardDiskSerial()) || !licenseClient.getHardDiskSerial().equals(licenseServer.getHardDiskSerial())){
                    System.out.println("\u5f53\u524d\u6c38\u4e45\u7248license,dat\u786c\u4ef6\u4fe1\u606f\u4e0e\u5ba2\u6237\u673a\u4fe1\u606f\u4e0d\u5339\u914d\uff0clicense.dat\u4e0d\u53ef\u7528");
                    System.out.println("\u5f53\u524d\u6c38\u4e45\u7248license.dat\u5bf9\u5e94\u7684\u786c\u4ef6\u4fe1\u606f\uff1a\u786c\u76d8\u5e8f\u5217\u53f7\uff1a" + licenseServer.getHardDiskSerial());
                    return handleResult(LicenseStatus.LONG_LICENSE_HARD_NOT_MATCH.value(), LicenseStatus.LONG_LICENSE_HARD_NOT_MATCH.getDesc());
                }
            }
            // compareTime(now, validTime) returning true ends in LONG_LICENSE_BEFORE_SYS_TIME;
            // this is where the current time meets validTime.
            if (TimeUtil.compareTime(TimeUtil.getTime(), licenseServer.getValidTime(), "yyyy-MM-dd HH:mm:ss")) {
                System.out.println("\u5f53\u524d\u6c38\u4e45\u7248license.dat\u6709\u6548\u671f\u5728\u7cfb\u7edf\u65f6\u95f4\u4e4b\u524d\uff0clicense.dat\u5df2\u8fc7\u671f");
                return handleResult(LicenseStatus.LONG_LICENSE_BEFORE_SYS_TIME.value(), LicenseStatus.LONG_LICENSE_BEFORE_SYS_TIME.getDesc());
            }
            System.out.println("license.dat\u6821\u9a8c\u901a\u8fc7:::" + licenseServer.getContactSupplier());
            return handleResult(LicenseStatus.LICENSE_CHECK_SUCCESS.value(), LicenseStatus.LICENSE_CHECK_SUCCESS.getDesc());
        } else {
            //License类型错误
            System.out.println("\u5f53\u524dlicense.dat\u4e2dLicenseType\u4e3a\u3010" + licenseServer.getLicenseType() + "\u3011\uff0c\u6821\u9a8c\u5931\u8d25");
            return handleResult(LicenseStatus.LICENSE_DATA_ERROR.value(), LicenseStatus.LICENSE_DATA_ERROR.getDesc());
        }
    }

    /**
     * @desc: 校验数据解析
     */
    public static Map<String, String> analysisLicense(String licensePath, String softCode) throws Exception{
        // The steps run in a fixed order: find, decrypt, module check, hardware or stamp check,
        // and only then restamp. Writing the stamp before a failed check would move generationTime
        // forward for a license that did not pass.
        File licenseFile = getLicenseFile(licensePath);
        // When license.dat is missing, whiteList may copy a per-machine license.dat into
        // licensePath. The einzbern working folder is removed whether or not that worked, and the
        // file is looked up again.
        if(!licenseFile.exists()) {
            // 处理白名单
            whiteList(licensePath, softCode);
            // 处理后删除文件夹
            clearIllyasvielVonEinzbern(licensePath);
            licenseFile = getLicenseFile(licensePath);
            if (!licenseFile.exists()) {
                System.out.println("license\u4e0d\u5b58\u5728\uff0c\u8bf7\u5c06license\u6587\u4ef6\u62f7\u8d1d\u5230\uff1a"+ licenseFile.getParentFile().getPath() +"\u76ee\u5f55\u4e0b");
                //License不存在
                return handleResult(LicenseStatus.LICENSE_FILE_NOT_EXIST.value(), "license.dat\u4e0d\u5b58\u5728\uff0c\u8bf7\u5c06license.dat\u6587\u4ef6\u62f7\u8d1d\u5230\uff1a" + licenseFile.getParentFile().getPath() + "\u76ee\u5f55\u4e0b");
            }
        }

        //文件解密 存放地址
        String path = ToolsUtil.initHideBasePath();
        // Each run decrypts into its own folder under TEMP, named by TimeUtil.getTime3;
        // FileUtil.del removes it after the stamp is written.
        String destFile = path + File.separator + "TEMP" + File.separator + TimeUtil.getTime3();
        System.out.println("\u89e3\u6790license\u540e\u6587\u4ef6(license.txt)\u5b58\u653e\u76ee\u5f55\u4e3a\uff1a" + destFile);

        //解析License
        LicenseServer licenseServer = analysisLicenseServerInfo(destFile, licenseFile);
        System.out.println("\u5f53\u524dlicense.dat\u7684\u786c\u4ef6\u4fe1\u606f\uff1aSN\u4fe1\u606f\u4e3a\uff1a" + licenseServer.getSn() + "\uff0c\u786c\u76d8\u5e8f\u5217\u53f7\u4fe1\u606f\u4e3a\uff1a" + licenseServer.getHardDiskSerial());
        //校验软件代码
        if(StrUtil.isNotEmpty(softCode) && !softCode.equals(licenseServer.getModuleId())){
            System.out.println("\u5f53\u524dlicense.dat\u7684\u8f6f\u4ef6\u4ee3\u7801\u4fe1\u606f\uff1a" + licenseServer.getModuleId() + "\uff0c\u672c\u8f6f\u4ef6\u4ee3\u7801\u4e3a\uff1a" + softCode);
            return handleResult(LicenseStatus.SOFT_CODE_ERROR.value(), LicenseStatus.SOFT_CODE_ERROR.getDesc());
        }
        //license对象转换
        LicenseClient newClient = new LicenseClient();
        // newClient starts as a copy of the license's same-named properties. On the stamp path its
        // SN and disk serial stay the license's; on the first-run path handleComputerInfo replaces
        // them with this machine's readings.
        BeanUtil.copyProperties(licenseServer, newClient);
        //文件校验
        File hideFile = getHideFile(path);

        // When a stamp exists, handleComputerInfo runs inside licenseCompareHideFile on the
        // decrypted stamp rather than on newClient, and success comes back under a different code.
        if(hideFile.exists()){//aizzb.hide存在
            Map<String, String> resultMap = licenseCompareHideFile(destFile, hideFile, licenseServer);
            if(!LicenseStatus.LICENSE_HIDE_COMPARE_SUCCESS.value().equals(resultMap.get("code"))){
                return resultMap;
            }
        }else{//aizzb.hide不存在
            Map<String, String> resultMap = handleComputerInfo(licenseServer, newClient);
            if(!LicenseStatus.LICENSE_CHECK_SUCCESS.value().equals(resultMap.get("code"))){
                return resultMap;
            }
        }
        // All three times are set to now; generationTime is what the next run compares the clock
        // against.
        newClient.setCreateTime(TimeUtil.getTime());
        newClient.setUpdateTime(TimeUtil.getTime());
        newClient.setGenerationTime(TimeUtil.getTime());
        //更新客户机打点信息
        licenseInfoFile(newClient, destFile, path);
        //删除过程文件
        FileUtil.del(destFile);
        Map<String, String> resultMap = handleResult(LicenseStatus.SUCCESS.value(), LicenseStatus.SUCCESS.getDesc());
        // clientData holds the same JSON that was just encrypted into the stamp.
        resultMap.put("clientData", JSONUtil.parseObj(newClient, false, true).toString());
        return resultMap;
    }


    /**
     * 清理白名单文件
     * @param licensePath license文件目录
     */
    private static void clearIllyasvielVonEinzbern(String licensePath) {
        // Builds the same einzbern path as whiteList and deletes it recursively with the project's
        // FileUtil, not hutool's. Any recovered license.dat already sits in licensePath, so only
        // intermediates are lost; a missing folder is left alone without a message.
        String whiteListBasePath = licensePath + File.separator + "einzbern" + File.separator;
        File temp = new File(whiteListBasePath);
        if (temp.exists()){
            if(!com.telvirel.license.common.util.FileUtil.deleteDirectory(whiteListBasePath)){
                System.out.println("\u6e05\u7406einzbern\u6587\u4ef6\u5939\u5931\u8d25");
            }else System.out.println("\u6e05\u7406einzbern\u6587\u4ef6\u5939\u6210\u529f");
        }

    }

    /**
     * 白名单处理
     * @param licensePath license文件目录
     * @param softCode 软件代码
     */
    private static void whiteList(String licensePath, String softCode) {
        // Recovers a per-machine license from a whitelist archive. IllyasvielVonEinzbern.zzb in
        // licensePath is copied into einzbern, renamed to .zip and extracted with a fixed
        // password, and its von/von.dat is decrypted in the same two layers as license.dat into a
        // LicenseWhiteListDto. Each failure prints a message and returns without throwing, so
        // analysisLicense then reports the missing license file.
        File baseZzbFile = new File(licensePath+File.separator+"IllyasvielVonEinzbern.zzb");
        if(!baseZzbFile.exists()){
            System.out.println("\u6ca1\u6709IllyasvielVonEinzbern.zzb\u6587\u4ef6");
            return;
        }
        String whiteListBasePath = licensePath + File.separator + "einzbern" + File.separator;
        File whiteListBaseFile = new File(whiteListBasePath);
        if(!whiteListBaseFile.exists()){
            if (!whiteListBaseFile.mkdirs()){
                System.out.println("\u521b\u5efaeinzbern\u6587\u4ef6\u5939\u5931\u8d25");
                return;
            }
        }

        // The archive is copied and then renamed inside einzbern, leaving the original .zzb in
        // licensePath untouched.
        File zzbFile = new File(whiteListBasePath + "IllyasvielVonEinzbern.zzb");
        // 复制文件到指定路径
        com.telvirel.license.common.util.FileUtil.transferTo(baseZzbFile, zzbFile);

        File zip = new File(whiteListBasePath + "IllyasvielVonEinzbern.zip");
        if(!zzbFile.renameTo(zip)) {
            System.out.println("\u4fee\u6539IllyasvielVonEinzbern\u6587\u4ef6\u5931\u8d25");
            return;
        }

        List<File> illyasviel = unzip(whiteListBasePath + "IllyasvielVonEinzbern.zip", whiteListBasePath, "zzb12380");
        // The returned list is only checked for being non-empty; the files read below are found by
        // fixed paths, so an archive lacking von/von.dat fails at decryption instead.
        if (illyasviel.size() == 0) {
            System.out.println("\u89e3\u538bIllyasvielVonEinzbern\u6587\u4ef6\u51fa\u73b0\u95ee\u9898\uff0c\u6ca1\u6709\u6587\u4ef6");
            return;
        }

        String vonBasePath = licensePath + File.separator + "einzbern" + File.separator + "von" + File.separator;

        // 解压文件路径
        File illyasvielDatFile = new File(vonBasePath + "von.dat");
        String illyasvielTxtPath = vonBasePath + "von.txt";

        try {
            new DesFileUtil().decryptFile(illyasvielDatFile, illyasvielTxtPath);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("\u89e3\u6790von.dat\u51fa\u73b0\u95ee\u9898");
            return;
        }

        String dataStr;
        try {
            FileReader illyasvielFileReader = new FileReader(illyasvielTxtPath);
            dataStr = EncryptionUtils.decrypt(illyasvielFileReader.readString());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("\u89e3\u6790von.txt\u51fa\u73b0\u95ee\u9898");
            return;
        }

        LicenseWhiteListDto whiteListDto = JSONUtil.toBean(dataStr, LicenseWhiteListDto.class);
        // The list applies to one module; a mismatch returns before any hardware is read, leaving
        // no license.dat.
        if (!softCode.equals(whiteListDto.getModuleId())) {
            System.out.println("von\u6587\u4ef6\u4e0d\u9002\u7528\u672c\u7cfb\u7edf\uff0c" + whiteListDto.getModuleId());
            return;
        }
        String systemRelease = ComputerUniqueIdentificationUtil.getSystemRelease();
        System.out.println("\u5f53\u524d\u5ba2\u6237\u673a\u7cfb\u7edf\u7248\u672c\u4e3a\uff1a" + systemRelease);
        String illyasvielPath = "";
        // As in handleComputerInfo, "uos" selects SN matching and anything else selects disk
        // matching, so the chosen entry uses the identifier the later hardware check compares.
        if ("uos".equals(systemRelease)) {
            String sn = ComputerUniqueIdentificationUtil.getLinuxSN();

            for (String n : whiteListDto.getSnWhiteList()) {
                // Each entry has the form "prefix_identifier", and the whole entry names its
                // folder. With SN "ABC123", entry "k_ABC123" selects
                // von/a/k_ABC123/illyasviel.dat; entries that split into other than two parts,
                // such as "k_A_B", are skipped, and the first match wins.
                String[] arr = n.split("_");
                if (arr.length != 2) {
                    continue;
                }
                if (sn.equals(arr[1])) {
                    illyasvielPath = vonBasePath + "a" + File.separator + n + File.separator + "illyasviel.dat";
                    break;
                }
            }
        } else {
            String disk = getHardDisk();
            // Disk entries use the same form under von/b. An empty reading from getHardDisk never
            // matches, because an entry like "k_" splits into a single part and is skipped.
            for (String n : whiteListDto.getDiskWhiteList()) {
                String[] arr = n.split("_");
                if (arr.length != 2) {
                    continue;
                }
                if (disk.equals(arr[1])) {
                    illyasvielPath = vonBasePath + "b" + File.separator + n + File.separator + "illyasviel.dat";
                    break;
                }
            }
        }

        // Two separate outcomes are reported: no entry matched, or an entry matched but its file
        // is absent from the archive.
        if (StringUtils.isEmpty(illyasvielPath)){
            System.out.println("von\u6587\u4ef6\u4e2d\u6ca1\u6709\u672c\u673a1");
            return;
        }

        File illyasvielFile = new File(illyasvielPath);
        if (!illyasvielFile.exists()) {
            System.out.println("von\u6587\u4ef6\u4e2d\u6ca1\u6709\u672c\u673a2");
            return;
        }

        // The matched file becomes licensePath/license.dat, which analysisLicense looks up again
        // after this returns.
        com.telvirel.license.common.util.FileUtil.transferTo(illyasvielFile, new File(licensePath + File.separator + "license.dat"));
    }


    /**
     * Opens the archive with GBK name decoding and sets the password only when the archive is
     * encrypted and a password was given. Every entry is checked before anything is extracted, so
     * one bad entry stops the whole extraction. Returns a File under dstPath for each
     * non-directory entry, or an empty list on any ZipException, including the one thrown by the
     * check.
     */
    public static List<File> unzip(String zipFileName, String dstPath, String password) {
        try {
            File zipFile = new File(zipFileName);
            ZipFile zFile = new ZipFile(zipFile);
            zFile.setFileNameCharset("GBK");
            File destDir = new File(dstPath);
            if(!destDir.exists()){
                destDir.mkdirs();
            }
            if(zFile.isEncrypted() && password != null) {
                zFile.setPassword(password.toCharArray());
            }
            List headerList = zFile.getFileHeaders();
            for(Object fileHeaderObj: headerList) {
                FileHeader fileHeader = (FileHeader) fileHeaderObj;
                // An entry such as "../x" resolves outside destDir and aborts here, before
                // extractAll runs.
                if(!isInsideDir(destDir, fileHeader.getFileName())) {
                    throw new ZipException("zip entry is outside of the target dir: " + fileHeader.getFileName());
                }
            }
            zFile.extractAll(dstPath);
            List<File> extractedFileList = new ArrayList<>();
            for(Object fileHeaderObj: headerList) {
                FileHeader fileHeader = (FileHeader) fileHeaderObj;
                if(!fileHeader.isDirectory()) {
                    extractedFileList.add(new File(destDir, fileHeader.getFileName()));
                }
            }
            return extractedFileList;
        } catch (ZipException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator appended to
     * base keeps a sibling such as /d/einzbern2 from passing as inside /d/einzbern, and a path
     * that cannot be resolved counts as outside.
     */
    private static boolean isInsideDir(File dir, String entryName) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            String target = new File(dir, entryName).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tries /dev/nvme0n1, then /dev/sdb, then /dev/sda, returning the first reading checkHardDisk
     * accepts, or "" if all three fail. The order matters because the result must equal the
     * license's disk serial exactly: where several devices respond, the earlier one is always
     * reported.
     */
    public static String getHardDisk() {
        String disk = ComputerUniqueIdentificationUtil.getLinuxHardDiskIdentification("/dev/nvme0n1");
        if (checkHardDisk(disk)) {
            System.out.println("\u786c\u76d8nvme0n1\u5e8f\u5217\u53f7\u8bfb\u53d6\u6210\u529f===" + disk);
        } else {
            System.out.println("\u786c\u76d8nvme0n1\u5e8f\u5217\u53f7\u8bfb\u53d6\u5931\u8d25===" + disk);
            disk = ComputerUniqueIdentificationUtil.getLinuxHardDiskIdentification("/dev/sdb");
            if (checkHardDisk(disk)){
                System.out.println("\u786c\u76d8sdb\u5e8f\u5217\u53f7\u8bfb\u53d6\u6210\u529f===" + disk);
            } else {
                System.out.println("\u786c\u76d8sdb\u5e8f\u5217\u53f7\u8bfb\u53d6\u5931\u8d25===" + disk);
                disk = ComputerUniqueIdentificationUtil.getLinuxHardDiskIdentification("/dev/sda");
                if (checkHardDisk(disk)) {
                    System.out.println("\u786c\u76d8sda\u5e8f\u5217\u53f7\u8bfb\u53d6\u6210\u529f===" + disk);
                    return disk;
                } else {
                    System.out.println("\u786c\u76d8sda\u5e8f\u5217\u53f7\u8bfb\u53d6\u5931\u8d25===" + disk);
                    return "";
                }
            }
        }
        return disk;
    }

    /**
     * Matches the error text lsblk prints for a path that is no block device, such as "lsblk:
     * /dev/sdb: not a block device", meaning the reading is command output rather than a serial.
     */
    public static final String LSBLK_CHECK_REGEX = "lsblk.*not\\s+a\\s+block\\s+device";

    public static boolean checkHardDisk(String disk) {
        // Empty or null readings fail, as does text containing the lsblk error anywhere, since
        // find searches the whole string case-sensitively.
        if (StringUtils.isEmpty(disk)) {
            return false;
        }

        Pattern pattern = Pattern.compile(LSBLK_CHECK_REGEX);
        Matcher matcher = pattern.matcher(disk);
        return !matcher.find();
    }

}
