/*
 * Thin wrappers over hutool file operations that take plain java.io.File objects, so paths resolve
 * against the working directory.
 */
package com.telvirel.license.common.util;

import java.io.File;

/**
 * 文件工具类，路径按原样使用（hutool的FileUtil会将相对路径解析到classpath下）
 */
public class FileUtil {

    /**
     * 删除目录及其内容
     * @return 目录是否已不存在
     */
    public static boolean deleteDirectory(String path) {
        return cn.hutool.core.io.FileUtil.del(new File(path));
    }

    /**
     * 复制文件，目标存在时覆盖
     */
    public static void transferTo(File source, File target) {
        // The true flag makes the copy overwrite an existing target.
        cn.hutool.core.io.FileUtil.copy(source, target, true);
    }
}
