/*
 * Picks operating-system-dependent locations for licence files and wraps a check's code and
 * message in a map. initHideBasePath builds a directory from the parent of the working directory
 * and creates it if missing. getHideFile names the hidden file inside such a path, and isWinOs
 * decides the layout for both. getLicenseFile points at license.dat inside a given directory, or
 * inside one derived from the classpath root.
 */
package com.telvirel.license.common.util;

import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工具类
 **/
public class ToolsUtil {

    private static final Logger log = LoggerFactory.getLogger(ToolsUtil.class);

    /**
     * 判断是否是window服务器
     */
    public static boolean isWinOs(){
        String os = System.getProperties().getProperty("os.name");
        // The lowercased os.name is checked for a "win" prefix, so "Windows 10" gives true.
        if (os.toLowerCase().startsWith("win")){
            return true;
        }
        return false;
    }

    /**
     * 获取隐藏文件路径
     * */
    public static String initHideBasePath(){
        String hidePath = "";
        try {
            File directory = new File("..");
            String basePath = directory.getCanonicalPath();
            if (isWinOs()){
                // The first three characters keep the drive root, so a parent of C:\apps gives
                // C:\Program Files/Windows/license/.
                hidePath = basePath.substring(0,3) + "Program Files/Windows/license/";
            }else {
                // A working directory of /opt/app resolves to /opt, which gives /opt/etc/license/.
                hidePath = basePath + "/etc/license/";
            }
            File hideFile = new File(hidePath);
            if (!hideFile.exists()) {
                hideFile.mkdirs();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If getCanonicalPath throws, hidePath is still empty and the empty string is returned.
        return hidePath;
    }

    /**
     * 获取隐藏文件.hide
     * */
    public static File getHideFile(String path){
        File hideFile = null;
        if (isWinOs()){
            // The path is joined without a separator, so it must already end with one, as
            // initHideBasePath's result does.
            hideFile = new File(path + "aizzb.hide");
        } else {
            hideFile = new File(path + ".hide");
        }
        return hideFile;
    }

    /**
     * 校验路径
     * */
    public static File getLicenseFile(String licensePath){
        // 未指定路径时，取classpath根目录往上三级的目录
        if (StrUtil.isBlank(licensePath)){
            licensePath = new File(cn.hutool.core.io.FileUtil.getAbsolutePath("")).getParentFile().getParentFile().getParentFile().getPath();
        }
        // Adding the separator makes license.dat a child of the directory, so /opt/lic becomes
        // /opt/lic/license.dat.
        if (!licensePath.endsWith(File.separator)) {
            licensePath = licensePath + File.separator;
        }
        log.info("license文件上传的地址是：{}目录下",licensePath);
        String licenseDat = licensePath + "license.dat";
        File licenseFile = new File(licenseDat);
        return licenseFile;
    }
    /**
     *  处理检测结果
     */
    public static Map<String,String> handleResult(String code,String message){
        HashMap<String,String> resultMap = new HashMap<>();
        resultMap.put("code",code);
        resultMap.put("message",message);
        return resultMap;
    }
}
