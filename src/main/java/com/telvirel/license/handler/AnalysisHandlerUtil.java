/*
 * Validates an uploaded license file for one named module and keeps an encrypted local registry of
 * accepted licenses, one entry per module, which later checks read. checkLicenseFile decrypts the
 * upload into a LicenseServer, runs the module, field, hardware and expiry checks, then merges it
 * into the registry and rewrites it through writeIntoHideFile. checkLicense reads the same
 * registry, finds the module's entry and reports a status code and message in a JSONObject. Both
 * directions use a two-layer format: JSON text encrypted by EncryptionUtils, then the file
 * encrypted by DesFileUtil. decryptFile reverses this through a temporary text file.
 */
package com.telvirel.license.handler;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileReader;
import cn.hutool.core.io.file.FileWriter;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telvirel.license.common.util.ComputerUniqueIdentificationUtil;
import com.telvirel.license.common.util.DesFileUtil;
import com.telvirel.license.common.util.EncryptionUtils;
import com.telvirel.license.common.util.TimeUtil;
import com.telvirel.license.common.util.ToolsUtil;
import com.telvirel.license.domain.LicenseClient;
import com.telvirel.license.domain.LicenseServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：处理LICENSE工具类
 *
 */
public class AnalysisHandlerUtil {

    private static final Logger log = LoggerFactory.getLogger(AnalysisHandlerUtil.class);

    /**
     * Days before expiry at or below which a passing check reports code 2001 instead of 2000.
     */
    private static final int DAY_LIMIT = 15;

    /**
     * 校验
     * @param biz 业务
     * @param licensePath 文件路径
     * @return 处理结果
     * @throws Exception 异常
     */
    public static JSONObject checkLicenseFile(String biz, String licensePath) throws Exception {

        // Returned with no keys; success is signalled only by the absence of an exception.
        JSONObject jsonObject = new JSONObject();

        File uploadFile = new File(licensePath);

        LicenseServer server = analysisUploadFile(uploadFile);

        if(ObjectUtil.isNotNull(server)){

            // The module and field checks run before the type-specific hardware and expiry checks,
            // so a wrong module is reported first.
            checkBaseInfo(biz, server);

            checkHardWare(server);

            String path = ToolsUtil.initHideBasePath();

            File hideFile = getHideFile(path);

            List<LicenseClient> list = new ArrayList<>(16);

            if(hideFile.exists()){

                list = analysisClientFile(hideFile,uploadFile);

                // checkBaseInfo has already forced the upload's module id to equal biz, so
                // matching biz here is the same as matching the upload's module. An existing entry
                // is updated in place; otherwise the upload is appended and the other modules'
                // entries are kept.
                if (CollectionUtil.isNotEmpty(list) && containsModule(biz, list)) {

                    handlerExistsFile(path, list, server);

                }else{

                    writeIntoFile(server, path, list);
                }
            }else {

                // With no registry yet, the list starts empty and the written registry holds only
                // this upload.
                writeIntoFile(server, path, list);
            }
        }else{

            throw new IllegalStateException("上传证书格式或版本不匹配!");
        }

        return jsonObject;
    }

    /**
     * 校验对应模块的授权信息
     * @param biz 模块信息
     * @return 返回处理结果
     */
    public static JSONObject checkLicense(String biz) {

        if(StringUtils.isBlank(biz)){

            throw  new IllegalStateException("参数缺失");
        }

        JSONObject jsonObject = new JSONObject();
        // These defaults remain when there is no registry or no entry for biz.
        jsonObject.putOpt("code","1001");
        jsonObject.putOpt("msg","对应系统证书不存在，请上传!");

        String tempPath = "";

        try {
            File hideFile = getHideFile( ToolsUtil.initHideBasePath());

            if(hideFile.exists()){

                // 隐藏文件解密产生新文件
                tempPath = hideFile.getParent() +
                        File.separator + System.currentTimeMillis()+
                        ".txt";

                // The temporary file is named by the current millisecond in the registry's own
                // directory.
                String dataStr = decryptFile(hideFile, tempPath);

                List<LicenseClient> list = JSONUtil.toList(JSONUtil.parseArray(dataStr), LicenseClient.class);

                if(CollectionUtil.isNotEmpty(list)){

                    handlerHideData(biz, jsonObject, list);
                }

            }

        }catch (Exception e) {

            jsonObject.putOpt("msg",e.getMessage());
            throw new RuntimeException(e);

        }finally {

            // tempPath stays empty when no registry exists, so nothing is deleted then; otherwise
            // the decrypted copy is removed whether or not parsing succeeded.
            if(StringUtils.isNotBlank(tempPath)){

                FileUtil.del(tempPath);
            }

            // 异常时同样返回结果，错误信息记录在msg中
            return jsonObject;
        }
    }

    private static void handlerHideData(String biz, JSONObject jsonObject, List<LicenseClient> list) throws Exception {

        // Only the first entry whose module id equals biz, ignoring case, is used; with none, the
        // caller's 1001 result is left unchanged.
        Optional<LicenseClient> clientOptional = list.stream().filter(m -> m.getModuleId().equalsIgnoreCase(biz))
                .findFirst();

        if(clientOptional.isPresent()){

            LicenseClient client = clientOptional.get();

            // Failures surface as exceptions, not false, so they reach checkLicense's catch with
            // their message.
            boolean checkResult = checkCurrentHardware(client);

            if(checkResult){

                jsonObject.putOpt("code","2000");
                jsonObject.putOpt("msg","校验通过!");
                // 距到期天数不超过DAY_LIMIT时给予提示
                long dayDiff = DateUtil.between(DateUtil.parseDate(client.getValidTime()),DateUtil.date(), DateUnit.DAY);
                // DateUtil.between gives the absolute day distance, and parseDate keeps only the
                // date part. Example: a valid time ten days ahead gives 10, which is at most 15,
                // so the result becomes 2001 with 10 in the message.
                if (dayDiff <= DAY_LIMIT){

                    jsonObject.putOpt("code","2001");
                    jsonObject.putOpt("msg",String.format("该系统授权使用时间，已不足%d天，请联系服务提供商!",dayDiff));
                }
            }
        }
    }

    private static boolean checkCurrentHardware(LicenseClient client) throws Exception {

        // Both identifiers are read once. The entry passes when either one matches, so a machine
        // with a replaced disk but the original CPU still passes.
        String cpuInfo = ComputerUniqueIdentificationUtil.getCpuIdentification();

        String diskInfo =ComputerUniqueIdentificationUtil.getHardDiskSn();

        log.info("当前客户机对应的硬件信息：CPU序列号：{}, 硬盘序列号：{}",cpuInfo,diskInfo);

        // CPU与硬盘序列号均不匹配时不可用
        if (!StrUtil.equalsIgnoreCase(client.getCpuSerial(), cpuInfo)
                && !StrUtil.equalsIgnoreCase(client.getHardDiskSerial(), diskInfo)) {

            log.info("当前永久版license,dat硬件信息与客户机信息不匹配，license.dat不可用");
            throw new IllegalStateException("授权证书与绑定硬件信息不匹配，请联系服务提供商!");

        }

        // 判断是否过期
        if (TimeUtil.compareTime(TimeUtil.getTime(), client.getValidTime(), "yyyy-MM-dd HH:mm:ss")) {

            log.info("当前永久版license.dat有效期在系统时间之前，license.dat已过期");
            throw new IllegalStateException("授权证书已过期，请联系服务提供商!");

        }

        // Reached only when the stored entry matches the hardware and is unexpired; unlike
        // checkHardWare, these checks apply whatever the entry's license type.
        return true;

    }


    /**
     * 包含
     * @param biz 业务
     * @param list 列表
     * @return 包含结果
     */
    private static boolean containsModule(String biz, List<LicenseClient> list) {

        // Module ids are compared ignoring case, so "ABC" and "abc" are the same module.
        Optional<LicenseClient> first = list.stream().filter(m -> m.getModuleId().equalsIgnoreCase(biz)).findFirst();

        if(first.isPresent()){

            return true;
        }

        return false;
    }

    /**
     * 处理存在的证书文件
     * @param path 路径
     * @param list 列表
     * @param server 服务器信息
     */
    private static void handlerExistsFile(String path, List<LicenseClient> list, LicenseServer server) throws Exception {

        // One fresh copy of the upload is built and shared by every matching entry.
        LicenseClient client = getLicenseClient(server);

        list.stream().forEach(m -> {

            if(m.getModuleId().equalsIgnoreCase(server.getModuleId())){

                if (judgeCondition(server, m)) {

                    // Copies every same-named property, including createTime, so the stored entry
                    // is fully replaced by the upload.
                    BeanUtil.copyProperties(client,m);

                }else{

                    // When the stored license is kept, only its update and generation times are
                    // refreshed.
                    m.setUpdateTime(TimeUtil.getTime());

                    m.setGenerationTime(TimeUtil.getTime());
                }
            }
        });

        writeIntoHideFile(list, path);
    }

    private static boolean judgeCondition(LicenseServer server, LicenseClient m) {

        // A trial upload ("0") always replaces the stored entry. Otherwise it replaces it only
        // when TimeUtil.compareTime returns true for the upload's valid time against the stored
        // one.
        if(server.getLicenseType().equals("0") || TimeUtil.compareTime(server.getValidTime(), m.getValidTime(), "yyyy-MM-dd HH:mm:ss")){

            return true;
        }
        return false;
    }

    /**
     * 写入隐藏文件
     * @param server 服务
     * @param path 路径
     * @param list 列表
     * @throws Exception 异常
     */
    private static void writeIntoFile(LicenseServer server, String path, List<LicenseClient> list) throws Exception {

        // Mutates the caller's list, which may already hold entries for other modules, before
        // writing all of it.
        packageClientList(server, list);

        writeIntoHideFile(list, path);
    }

    /**
     * 封装客户端列表信息
     * @param server 服务器信息
     * @param list 列表
     */
    private static void packageClientList(LicenseServer server, List<LicenseClient> list) {

        LicenseClient client = getLicenseClient(server);
        list.add(client);
    }

    private static LicenseClient getLicenseClient(LicenseServer server) {

        LicenseClient client = new LicenseClient();

        // Copies every same-named property from the upload; the three timestamps below are then
        // set to the current time.
        BeanUtil.copyProperties(server,client);

        client.setCreateTime(TimeUtil.getTime());

        client.setUpdateTime(TimeUtil.getTime());

        client.setGenerationTime(TimeUtil.getTime());
        return client;
    }

    /**
     * 写入隐藏文件
     * @param list 列表对象
     * @param path 路径
     * @throws Exception 异常
     */
    private static void writeIntoHideFile(List<LicenseClient> list, String path) throws Exception {

        // false keeps null-valued properties in the JSON, so absent fields are written out
        // explicitly.
        JSONArray jsonArray = JSONUtil.parseArray(list,false);

        String licenseData = jsonArray.toString();

        String destFile = path +
                File.separator+"TEMP"+
                File.separator+
                TimeUtil.getTime3();

        // Staging file under path/TEMP/<getTime3 value>/; the whole staging directory is removed
        // once the encrypted registry exists.
        String licenseSrcFile = destFile+File.separator+"aizzb.txt";

        FileWriter fileWriter =new FileWriter(licenseSrcFile);

        // The first encryption layer, which decryptFile undoes last.
        fileWriter.write(EncryptionUtils.encrypt(licenseData));

        File file1 = new File(path);
        if(!file1.exists()) {

            file1.mkdirs();
        }


        String licenseDestFile ;

        // The name must match getHideFile's choice exactly, or checkLicense and later uploads will
        // not find the registry.
        if (ToolsUtil.isWinOs()){

            licenseDestFile = path + "aizzb.hide";
        }
        else {


            licenseDestFile = path  + ".hide";
        }


        File fileHide = new File(licenseDestFile);

        // The old registry is deleted so the new file fully replaces it.
        if (fileHide.exists()) {

            FileUtil.del(fileHide);
        }

        // 加密
        DesFileUtil desFileUtil = new DesFileUtil();
        // The second layer: the staged text is DES-encrypted into the registry file.
        desFileUtil.encrypt(new FileInputStream(licenseSrcFile), licenseDestFile);


        // 隐藏文件
        if (ToolsUtil.isWinOs()){

            // Windows marks the file with the DOS hidden attribute; elsewhere the leading dot of
            // ".hide" hides it from normal listings.
            Path pathFile = Paths.get(licenseDestFile);
            Files.setAttribute(pathFile, "dos:hidden", Boolean.TRUE,
                    LinkOption.NOFOLLOW_LINKS);
        }

        FileUtil.del(destFile);
        log.info("更新生成文件成功。");

    }


    /**
     * 校验基本信息
     * @param biz 业务
     * @param server 服务器信息
     */
    private static void checkBaseInfo(String biz,LicenseServer server) {

        // Comparison ignores case; a blank module id is rejected before it is compared.
        if(StringUtils.isBlank(server.getModuleId())
                || !server.getModuleId().equalsIgnoreCase(biz)){

            throw new IllegalStateException("上传证书与对应模块不匹配!");

        }


        // Rejects only when all three fields are blank; a partially filled license passes here and
        // is then checked per type.
        if (StrUtil.isAllBlank(server.getCpuSerial(), server.getHardDiskSerial(), server.getValidTime())) {

            log.info("当前license.dat硬件信息为空,有效期为空，license.dat不可用");
            throw new IllegalStateException("上传证书必要信息为空!");
        }
    }

    /**
     * 校验硬件信息
     * @param server 服务器信息
     */
    private static void checkHardWare(LicenseServer server) throws Exception {

        // 试用版验证
        if ("0".equals(server.getLicenseType())) {

            // 判断是否有效
            if (StrUtil.isBlank(server.getValidTime())) {

                // Trial licenses are bound to no hardware; only their expiry is checked.
                log.info("当前试用版license.dat有效期为空，license.dat不可用");
                throw new IllegalStateException("授权证书信息不完整，请联系服务提供商!");
            }

            // 判断是否过期
            if (TimeUtil.compareTime(TimeUtil.getTime(), server.getValidTime(), "yyyy-MM-dd HH:mm:ss")) {

                // compareTime gets the current time first and the valid time second; a true result
                // is treated as expired.
                log.info("当前试用版license.dat有效期在系统时间之前，license.dat已过期");
                throw new IllegalStateException("当前授权证书已过期，请联系服务提供商!");

            }
        }

        // 永久版验证
        if ("1".equals(server.getLicenseType())) {

            // 获取永久版的硬件信息(判断为空)
            if (StrUtil.isBlank(server.getCpuSerial()) && StrUtil.isBlank(server.getHardDiskSerial())) {

                // Rejected only when both serials are blank; one identifier is enough, matching
                // the either-or test below.
                log.info("当前永久版license.dat硬件信息为空，license.dat不可用");
                throw new IllegalStateException("授权证书信息不完整，请联系服务提供商!");
            }

            // CPU与硬盘序列号均不匹配时不可用
            if (!StrUtil.equalsIgnoreCase(server.getCpuSerial(), ComputerUniqueIdentificationUtil.getCpuIdentification())
                    && !StrUtil.equalsIgnoreCase(server.getHardDiskSerial(), ComputerUniqueIdentificationUtil.getHardDiskSn())) {

                // The disk serial is read only when the CPU does not match, because &&
                // short-circuits.
                log.info("当前永久版license,dat硬件信息与客户机信息不匹配，license.dat不可用");
                throw new IllegalStateException("授权证书与绑定硬件信息不匹配，请联系服务提供商!");

            }

            // 判断是否过期
            if (TimeUtil.compareTime(TimeUtil.getTime(), server.getValidTime(), "yyyy-MM-dd HH:mm:ss")) {

                log.info("当前永久版license.dat有效期在系统时间之前，license.dat已过期");
                throw new IllegalStateException("当前授权证书已过期，请联系服务提供商!");

            }
        }
    }

    /**
     * 分析上传文件
     * @param licenseFile 文件
     * @return 获取上传的证书
     * @throws Exception 异常
     */
    private static LicenseServer analysisUploadFile(File licenseFile) throws Exception {

        // The decrypted text is written beside the upload, e.g. "/up/license.dat" becomes
        // "/up/license.txt".
        String filePath = licenseFile.getAbsolutePath().replace(".dat",".txt");

        String dataStr = decryptFile(licenseFile, filePath);

        return JSONUtil.toBean(dataStr, LicenseServer.class);
    }

    /**
     * 分析客户端文件
     * @param licenseFile 文件
     * @param uploadFile 上传文件，其所在目录用于存放临时文件
     * @return 列表
     * @throws Exception 异常
     */
    private static List<LicenseClient>  analysisClientFile(File licenseFile,File uploadFile) throws Exception {

        // This is string concatenation, so "1" is appended after the digits. For example,
        // 1700000000000 gives "17000000000001.txt" in the upload's directory.
        String tempPath = uploadFile.getParent() +
                File.separator + System.currentTimeMillis()+
                1+
                ".txt";

        String dataStr = decryptFile(licenseFile, tempPath);

        return JSONUtil.toList(JSONUtil.parseArray(dataStr), LicenseClient.class);
    }

    /**
     * Reverses the registry format. The file is DES-decrypted into tempPath, then read back and
     * passed through EncryptionUtils.decrypt to give the JSON text.
     */
    private static String decryptFile(File licenseFile, String tempPath) throws Exception {
        File file = new File(tempPath);
        if(!file.exists()){

            // The target is created first so the decryptor writes into an existing file.
            file.createNewFile();
        }
        new DesFileUtil().decryptFile(licenseFile,file.getAbsolutePath());

        FileReader fileReader = new FileReader(file.getAbsolutePath());

        return  EncryptionUtils.decrypt(fileReader.readString());
    }


    private static File getHideFile(String path) {


        File hideFile;
        // Must agree with the name chosen in writeIntoHideFile; path is concatenated directly, so
        // it must already end with a separator.
        if (ToolsUtil.isWinOs()){

            hideFile = new File(path + "aizzb.hide");
        }
        else {

            hideFile = new File(path  + ".hide");
        }

        return hideFile;
    }


    public static void main(String[] args) throws Exception {

        // Prints the parsed contents of a license at a fixed path and this machine's CPU and disk
        // identifiers, the values a permanent license is matched against.
        System.out.println(analysisUploadFile(new File("D:/license.dat")));

        String cpuInfo = ComputerUniqueIdentificationUtil.getCpuIdentification();
        String diskInfo = ComputerUniqueIdentificationUtil.getHardDiskSn();

        System.out.println("cpu:{}" + cpuInfo);
        System.out.println("disk:{}" + diskInfo);
    }

}
