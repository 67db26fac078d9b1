/*
 * Validates an encrypted license file for one module against this machine's hardware and clock,
 * and on success writes an encrypted marker file recording when validation last passed.
 * analysisLicense drives the flow: it decrypts the license into a time-stamped TEMP directory and
 * narrows it to the module's software entry. With no marker it checks the license alone, otherwise
 * it also compares it against the previous marker, and it then rewrites the marker. The marker is
 * encrypted in two layers, EncryptionUtils text then DesFileUtil file, and the hide-file readers
 * undo them in reverse order. Each check returns a map whose code entry holds a LicenseStatus
 * value, and callers branch on that code.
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
import com.telvirel.license.common.util.DecryptFileUtil;
import com.telvirel.license.common.util.DesFileUtil;
import com.telvirel.license.common.util.EncryptionUtils;
import com.telvirel.license.common.util.TimeUtil;
import com.telvirel.license.common.util.ToolsUtil;
import com.telvirel.license.domain.AizzbLicenseClientDto;
import com.telvirel.license.domain.AizzbLicenseServer;
import com.telvirel.license.domain.AizzbLicenseServerDto;
import com.telvirel.license.domain.AizzbLicenseServerSoftwareDto;
import com.telvirel.license.enums.LicenseStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 解析授权license文件并生成隐藏打点文件的处理类
 * 该类用于解析license.dat
 * 1、生成隐藏打点文件，作为后续校验license的依据
 * 2、检验license是否可用，包括解析license，
 * 若license与当前客户端对应的硬件信息不一致，返回license与客户端不匹配；
 * 若license不可用，返回具体错误信息；
 * </p>
 */
public class AizzbAnalysisLicenseHandlerUtil {
    private final static Logger log = LoggerFactory.getLogger(AizzbAnalysisLicenseHandlerUtil.class);

    /**
     * 测试解析license的demo
     */
    public static void main(String[] args) throws Exception {
        // Demo entry point that runs the full analysis against a local directory for one module id
        // and discards the result.
        analysisLicense("D:\\chromeDownload", "500073");
    }

    /**
     * 解析license.dat文件的方法
     *
     * @param licensePath Store license.dat and the final license calculated
     */
    public static Map<String, String> analysisLicense(String licensePath, String moudleId) throws Exception {
        //根据设置的路径获取license.dat
        File licenseFile = ToolsUtil.getLicenseFile(licensePath);
        //当前license.dat不存在,提示后返回license.dat异常信息结果
        if (!licenseFile.exists()) {
            log.info("license不存在，请将license文件拷贝到：{}目录下", licenseFile.getParentFile().getPath());
            // Returns before any decryption, so no temporary directory is created when the license
            // is missing.
            return ToolsUtil.handleResult(LicenseStatus.LICENSE_FILE_NOT_EXIST.value(), "license.dat不存在，请将license.dat文件拷贝到：" + licenseFile.getParentFile().getPath() + "目录下");
        }
        //隐藏文件路径使用默认隐藏路径
        String path = ToolsUtil.initHideBasePath();
        //为了区别每次的不同，新增一个路径事件目录
        String destFile = path + File.separator + "TEMP" + File.separator + TimeUtil.getTime3();
        log.info("解析license后文件(license.txt)存放目录为：{}", destFile);
        //解析license.dat文件获取服务器端证书信息
        AizzbLicenseServerDto licenseServerDto = analysisLicenseDatFile(destFile, licenseFile);
        // Takes the validity data for moudleId from the matching software entry, while the
        // hardware serials come from the license as a whole.
        AizzbLicenseServer licenseServer = getLicenseServer(moudleId, licenseServerDto);
        //获取到隐藏文件
        File hideFile = ToolsUtil.getHideFile(path);
        if (hideFile.exists()) {
            //隐藏打点文件存在,根据license.dat信息和隐藏打点文件对license比对校验，返回校验后的结果
            Map<String, String> resultMap = licenseCompareHideFile(destFile, hideFile, licenseServer);
            // With a marker present, only 1401 counts as success; any other code is a failure from
            // the license checks or the marker time checks, and the temporary directory is removed
            // before returning so a failed run leaves no decrypted copy.
            if (!LicenseStatus.LICENSE_HIDE_COMPARE_SUCCESS.value().equals(resultMap.get("code"))) {
                FileUtil.del(destFile);
                return resultMap;
            }
        } else {
            //根据license.dat中证书信息进行校验
            Map<String, String> resultMap = checkLicenseDatInfo(licenseServer);
            // Without a marker only the license checks run, so a first activation cannot fail on
            // clock rollback; success here is 1400.
            if (!LicenseStatus.LICENSE_CHECK_SUCCESS.value().equals(resultMap.get("code"))) {
                //无隐藏打点文件时，license.dat信息不可用，返回校验失败后的结果信息
                FileUtil.del(destFile);
                return resultMap;
            }
        }
        //license.dat中证书信息可用时,根据服务端证书信息获取客户端证书信息写入隐藏打点文件
        AizzbLicenseClientDto licenseClientDto = new AizzbLicenseClientDto();
        //复制license中的硬件信息到客户端证书信息
        BeanUtil.copyProperties(licenseServerDto, licenseClientDto);
        log.info("当前license.dat的硬件信息：[CPU序列号信息为：{}，硬盘序列号信息为：{}]", licenseClientDto.getCpuSerial(), licenseClientDto.getHardDiskSerial());
        //打点生效时间为当前客户端系统时间
        String generationTime = TimeUtil.getTime();
        // One timestamp fills all three fields; generationTime becomes the mark that the next run
        // compares with the license valid time and the clock, e.g. a mark of 10:00 and a clock
        // later reading 09:00 yields 1103.
        licenseClientDto.setCreateTime(generationTime);
        licenseClientDto.setUpdateTime(generationTime);
        licenseClientDto.setGenerationTime(generationTime);
        //将客户端证书信息使用特殊加密方式加密后写入隐藏打点文件
        writeIntoHideFile(licenseClientDto, destFile, path);
        //删除已经生成的中间文件
        FileUtil.del(destFile);
        Map<String, String> resultMap = ToolsUtil.handleResult(LicenseStatus.SUCCESS.value(), LicenseStatus.SUCCESS.getDesc());
        // clientData is built with the same parseObj call that writeIntoHideFile encrypts, so
        // callers see exactly what the marker recorded.
        resultMap.put("clientData", JSONUtil.parseObj(licenseClientDto, false, true).toString());
        return resultMap;
    }

    /**
     * 解析当前使用的license.dat文件
     *
     * @param destFile    中间文件的存放目录
     * @param licenseFile 当前使用的license.dat
     * @return 返回当前解析的服务端证书信息
     * @throws Exception 解析过程中的异常
     */
    private static AizzbLicenseServerDto analysisLicenseDatFile(String destFile, File licenseFile) throws Exception {
        String destTxtFile = destFile + File.separator + "license.txt";
        File file = new File(destFile);
        // The directory is created before decryption writes license.txt into it, and
        // analysisLicense later also places the marker's intermediate text here.
        if (!file.exists()) {
            file.mkdirs();
        }
        // Two decryption layers: DecryptFileUtil turns the license file into text, then
        // EncryptionUtils decrypts that text into the JSON bound to AizzbLicenseServerDto.
        DecryptFileUtil.decryptFile(licenseFile, destTxtFile);
        FileReader fileReader = new FileReader(new File(destTxtFile).getAbsolutePath());
        //解密存储在license.dat中的文件信息
        String dataStr = EncryptionUtils.decrypt(fileReader.readString());
        AizzbLicenseServerDto licenseServerDto = JSONUtil.toBean(dataStr, AizzbLicenseServerDto.class);
        return licenseServerDto;
    }

    /**
     * 解析当前使用的隐藏打点文件
     *
     * @param destFilePath 中间文件的存放目录
     * @param hideFile     当前使用的隐藏打点文件
     * @return 返回当前解析的客户端证书信息
     * @throws Exception 解析过程中的异常
     */
    public static AizzbLicenseClientDto analysisHideFile(String destFilePath, File hideFile) throws Exception {
        String hideTxtFile = destFilePath + File.separator + "aizzb.txt";
        hideTxtFile = new File(hideTxtFile).getAbsolutePath();
        File destFile = new File(destFilePath);
        if (!destFile.exists()) {
            destFile.mkdirs();
        }
        // Reverses writeIntoHideFile: DesFileUtil restores the encrypted text to aizzb.txt, then
        // EncryptionUtils yields the JSON of the client record.
        new DesFileUtil().decryptFile(hideFile, hideTxtFile);
        FileReader hideReader = new FileReader(hideTxtFile);
        //解密存储在隐藏打点文件中的信息
        String hideStr = EncryptionUtils.decrypt(hideReader.readString());
        AizzbLicenseClientDto licenseClientDto = JSONUtil.toBean(hideStr, AizzbLicenseClientDto.class);
        return licenseClientDto;
    }

    /**
     * 平台解析当前使用的隐藏打点文件
     *
     * @param hideFilePath 隐藏文件所在目录的路径
     * @param hideFile     当前使用的隐藏打点文件
     * @return 返回当前解析的客户端证书信息
     * @throws Exception 解析过程中的异常
     */
    public static JSONObject platformAnalysisHideFile(String hideFilePath, File hideFile) throws Exception {
        // Unlike analysisHideFile, it builds its own time-stamped TEMP directory under the hide
        // directory and returns the raw JSONObject, so keys that AizzbLicenseClientDto does not
        // map are kept.
        String destDirPath = hideFilePath + File.separator + "TEMP" + File.separator + TimeUtil.getTime3();
        File destDir = new File(destDirPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        String hideTxtFile = destDirPath + File.separator + "aizzb.txt";
        hideTxtFile = new File(hideTxtFile).getAbsolutePath();
        new DesFileUtil().decryptFile(hideFile, hideTxtFile);
        FileReader hideReader = new FileReader(hideTxtFile);
        //解密存储在隐藏打点文件中的信息
        String hideStr = EncryptionUtils.decrypt(hideReader.readString());
        JSONObject jsonObject = JSONUtil.parseObj(hideStr);
        return jsonObject;
    }

    /**
     * 根据当前应用服务端证书列表筛选出符合要求的license对象
     *
     * @param moudleId         插件moudleId
     * @param licenseServerDto license.dat的对象信息
     * @return 解析的license信息转对象
     */
    private static AizzbLicenseServer getLicenseServer(String moudleId, AizzbLicenseServerDto licenseServerDto) {
        // Copies the license-wide fields such as the hardware serials, then overrides type,
        // expiry, valid time and module id from the software entries.
        AizzbLicenseServer licenseServer = new AizzbLicenseServer();
        BeanUtil.copyProperties(licenseServerDto, licenseServer);
        List<AizzbLicenseServerSoftwareDto> softwareDtoList = licenseServerDto.getSoftwareDtoList();
        // Module ids match case-insensitively; if several entries match, the loop leaves the last
        // one's values, and if none match those fields keep whatever copyProperties took from the
        // DTO.
        List<AizzbLicenseServerSoftwareDto> bizServerSoftwareDto = softwareDtoList.stream().filter(serverSoftwareDto ->
                moudleId.equalsIgnoreCase(serverSoftwareDto.getMoudleId())).collect(Collectors.toList());
        for (AizzbLicenseServerSoftwareDto softwareDto : bizServerSoftwareDto) {
            licenseServer.setLicenseType(softwareDto.getLicenseType());
            licenseServer.setExpiryTime(softwareDto.getExpiryTime());
            licenseServer.setValidTime(softwareDto.getValidTime());
            licenseServer.setModuleId(softwareDto.getMoudleId());
        }

        return licenseServer;
    }

    /**
     * 当前存在隐藏打点文件,license.dat和隐藏文件进行比对
     *
     * @param destFile      解压路径
     * @param hideFile      隐藏打点文件
     * @param licenseServer 当前的license.dat的硬件信息、有效期信息
     * @return 根据license.dat校验和比对隐藏文件是否均成功，均成功则认为当前license.dat可用，否则为不可用
     * @throws Exception 解析license时异常信息
     */
    private static Map<String, String> licenseCompareHideFile(String destFile, File hideFile, AizzbLicenseServer licenseServer) throws Exception {
        //license.dat校验
        Map<String, String> resultMap = checkLicenseDatInfo(licenseServer);
        //校验不通过的结果返回
        if (!LicenseStatus.LICENSE_CHECK_SUCCESS.value().equals(resultMap.get("code"))) {
            return resultMap;
        }
        // The marker is decrypted only after the license checks pass, so a bad license is reported
        // without reading the marker.
        AizzbLicenseClientDto licenseClientDto = analysisHideFile(destFile, hideFile);
        //license.dat有效期在上一次打点之前，license不可用
        if (StrUtil.isNotBlank(licenseServer.getValidTime()) && TimeUtil.compareTime(licenseClientDto.getGenerationTime(), licenseServer.getValidTime(), "yyyy-MM-dd HH:mm:ss")) {
            log.info("当前license.dat有效期在上次打点时间之前，license.dat不可用");
            log.info("当前license.dat有效期为：{}；上次打点生效时间为：{}", licenseServer.getValidTime(), licenseClientDto.getGenerationTime());
            return ToolsUtil.handleResult(LicenseStatus.LICENSE_VALID_TIME_BEFORE_HIDE.value(), LicenseStatus.LICENSE_VALID_TIME_BEFORE_HIDE.getDesc());
        }
        //系统时间在最后一次打点时间之前，系统时间不准确
        if (TimeUtil.compareTime(licenseClientDto.getGenerationTime(), TimeUtil.getTime(), "yyyy-MM-dd HH:mm:ss")) {
            log.info("当前客户机系统时间在上次打点时间之前，系统时间不准确；当前客户机系统时间为：{}；上次打点生效时间为：{}", DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss"), licenseClientDto.getGenerationTime());
            return ToolsUtil.handleResult(LicenseStatus.LICENSE_SYSTEM_TIME_BEFORE.value(), LicenseStatus.LICENSE_SYSTEM_TIME_BEFORE.getDesc());
        }
        //license.dat与打点文件匹配成功
        return ToolsUtil.handleResult(LicenseStatus.LICENSE_HIDE_COMPARE_SUCCESS.value(), LicenseStatus.LICENSE_HIDE_COMPARE_SUCCESS.getDesc());

    }

    /**
     * license.dat校验
     *
     * @param licenseServer 当前的license.dat的硬件信息、有效期信息
     * @return 根据license.dat校验该license是否可用，可用返回信息
     * @throws IOException 获取硬件信息时的异常
     */
    private static Map<String, String> checkLicenseDatInfo(AizzbLicenseServer licenseServer) throws IOException {
        //licenseFlag为2时不校验硬件信息
        if (!"2".equals(licenseServer.getLicenseFlag())) {
            //license硬件信息不能全为空
            if (StrUtil.isBlank(licenseServer.getCpuSerial()) && StrUtil.isBlank(licenseServer.getHardDiskSerial())) {
                // With any licenseFlag other than 2, both serials blank leaves nothing to bind to,
                // so 1500 is returned before any hardware lookup.
                log.info("当前license.dat硬件信息为空，license.dat不可用");
                return ToolsUtil.handleResult(LicenseStatus.LICENSE_HARD_EMPTY.value(), LicenseStatus.LICENSE_HARD_EMPTY.getDesc());
            }
            //CPU信息和硬盘信息都不匹配时license信息不可用
            if (!StrUtil.equals(licenseServer.getCpuSerial(), ComputerUniqueIdentificationUtil.getCpuIdentification()) && !StrUtil.equals(licenseServer.getHardDiskSerial(), ComputerUniqueIdentificationUtil.getHardDiskSn())) {
                log.info("当前license,dat硬件信息与客户机信息不匹配，license.dat不可用");
                log.info("当前客户机对应的硬件信息：[CPU序列号：{}, 硬盘序列号：{}]", ComputerUniqueIdentificationUtil.getCpuIdentification(), ComputerUniqueIdentificationUtil.getHardDiskSn());
                log.info("当前license.dat对应的硬件信息：[CPU序列号：{}, 硬盘序列号：{}]", licenseServer.getCpuSerial(), licenseServer.getHardDiskSerial());
                return ToolsUtil.handleResult(LicenseStatus.LICENSE_HARD_NOT_MATCH.value(), LicenseStatus.LICENSE_HARD_NOT_MATCH.getDesc());
            }
        }
        //有效期为空时license不可用
        if (StrUtil.isBlank(licenseServer.getValidTime())) {
            // The valid-time checks run for every licenseFlag, including 2, so a license that
            // skips hardware binding still needs a valid time.
            log.info("当前license.dat有效期为空，license.dat不可用");
            return ToolsUtil.handleResult(LicenseStatus.LICENSE_VALID_TIME_EMPTY.value(), LicenseStatus.LICENSE_VALID_TIME_EMPTY.getDesc());
        }
        //有效期在系统时间之前，license已过期
        if (TimeUtil.compareTime(TimeUtil.getTime(), licenseServer.getValidTime(), "yyyy-MM-dd HH:mm:ss")) {
            log.info("当前license.dat有效期在系统时间之前，license.dat已过期");
            return ToolsUtil.handleResult(LicenseStatus.LICENSE_BEFORE_SYS_TIME.value(), LicenseStatus.LICENSE_BEFORE_SYS_TIME.getDesc());
        }

        // 1400 means only the license itself passed, and callers with a marker still run the time
        // comparisons.
        return ToolsUtil.handleResult(LicenseStatus.LICENSE_CHECK_SUCCESS.value(), LicenseStatus.LICENSE_CHECK_SUCCESS.getDesc());
    }

    /**
     * 将客户端证书信息使用特殊加密方式加密后写入隐藏打点文件
     *
     * @param licenseClientDto 隐藏打点文件中的客户端证书信息
     * @param destFile         中间文件的存放路径
     * @param path             隐藏打点文件所在目录的路径
     * @throws Exception 加密或写入文件时的异常
     */
    public static void writeIntoHideFile(AizzbLicenseClientDto licenseClientDto, String destFile, String path) throws Exception {
        // The record is turned into JSON and encrypted with EncryptionUtils before the DES file
        // layer is applied, and analysisHideFile undoes both layers in reverse order.
        String licenseData = JSONUtil.parseObj(licenseClientDto, false, true).toString();
        String licenseTxtFile = destFile + File.separator + "aizzb.txt";
        licenseTxtFile = new File(licenseTxtFile).getAbsolutePath();
        // The text file lands in destFile, which analysisLicense already created through
        // analysisLicenseDatFile and deletes afterwards.
        FileWriter fileWriter = new FileWriter(licenseTxtFile);
        fileWriter.write(EncryptionUtils.encrypt(licenseData));
        File file1 = new File(path);
        if (!file1.exists()) {
            file1.mkdirs();
        }
        File hideFile = ToolsUtil.getHideFile(path);
        if (hideFile.exists()) {
            FileUtil.del(hideFile);
        }
        new DesFileUtil().encrypt(new FileInputStream(licenseTxtFile), hideFile.getAbsolutePath());
        //windows环境下处理隐藏打点文件为隐藏文件
        if (ToolsUtil.isWinOs()) {
            Path pathFile = Paths.get(hideFile.getAbsolutePath());
            // The DOS hidden attribute is set only on Windows, and NOFOLLOW_LINKS applies it to
            // the marker path itself rather than to a link target.
            Files.setAttribute(pathFile, "dos:hidden", Boolean.TRUE, LinkOption.NOFOLLOW_LINKS);
        }
        log.info("更新生成文件成功。");
    }

    /**
     * 获取本服务器的信息
     *
     * @return 加密后的当前服务器Cpu序列号信息和硬盘序列信息
     * @throws Exception 获取硬件信息过程中的异常
     */
    public static String getServerInfo() throws Exception {
        // Builds an AizzbLicenseServer holding only the two serials and encrypts its JSON with the
        // same EncryptionUtils used for license data, giving the machine fingerprint as one
        // string.
        AizzbLicenseServer licenseServer = new AizzbLicenseServer();
        licenseServer.setCpuSerial(ComputerUniqueIdentificationUtil.getCpuIdentification());
        log.info("当前系统CPU硬件信息是：{}", licenseServer.getCpuSerial());
        licenseServer.setHardDiskSerial(ComputerUniqueIdentificationUtil.getHardDiskSn());
        log.info("当前系统硬盘序列号是：{}", licenseServer.getHardDiskSerial());
        JSONObject jsonObject = JSONUtil.parseObj(licenseServer, false, true);
        String licenseData = jsonObject.toString();
        String hardInfo = EncryptionUtils.encrypt(licenseData);
        return hardInfo;
    }
}
