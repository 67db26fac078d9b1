/*
 * Runs operating-system commands to read this machine's CPU id, disk serial, system serial and
 * distribution name, using wmic on Windows and dmidecode, lsblk or lsb_release elsewhere. Every
 * public method goes through the private execute helper, which turns a missing command, a failed
 * start or a nonzero exit into an empty string. Some methods then pass the raw output to firstLine
 * or a line scan to pick one value out of multi-line command text.
 */
package com.telvirel.license.common.util;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import com.telvirel.license.common.AizzbLicenseConst;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 读取本机硬件唯一标识（CPU、硬盘、系统序列号）及系统发行版
 * 命令不存在或执行失败时返回""，不抛出异常
 */
public class ComputerUniqueIdentificationUtil {

    /**
     * CPU序列号：windows下取wmic的ProcessorId，其它系统取dmidecode中的处理器ID
     */
    public static String getCpuIdentification() {
        if (ToolsUtil.isWinOs()) {
            // wmic prints the column name as a heading line before the values, so firstLine is
            // given that heading to skip; with several processors only the first id is kept.
            return firstLine(execute(false, "wmic", "cpu", "get", "ProcessorId"), "ProcessorId");
        }
        return getLinuxProcessorIdentification();
    }

    /**
     * 硬盘序列号：windows下取wmic列出的第一个SerialNumber，其它系统取lsblk列出的第一个序列号
     */
    public static String getHardDiskSn() {
        if (ToolsUtil.isWinOs()) {
            return firstLine(execute(false, "wmic", "diskdrive", "get", "SerialNumber"), "SerialNumber");
        }
        // lsblk's -n drops the heading, so no header is passed and firstLine only skips blank
        // lines, returning the first disk's serial.
        return firstLine(execute(false, "lsblk", "--nodeps", "-no", "serial"), null);
    }

    /**
     * 指定硬盘的序列号，包含lsblk的错误输出（如 not a block device）
     */
    public static String getLinuxHardDiskIdentification(String device) {
        // Standard error is merged and a nonzero exit still returns the text, so callers can get a
        // message such as "lsblk: ...: not a block device" instead of a serial and must check for
        // it.
        return execute(true, "lsblk", "--nodeps", "-no", "serial", device);
    }

    /**
     * 系统序列号
     */
    public static String getLinuxSN() {
        // The whole trimmed output is returned unparsed; it is "" when dmidecode is missing or
        // fails.
        return execute(false, "dmidecode", "-s", "system-serial-number");
    }

    /**
     * dmidecode中第一个处理器的ID
     */
    public static String getLinuxProcessorIdentification() {
        // Splits on any line break, trims each line and takes the text after the first "ID:"
        // prefix, so "ID: EA 06" becomes "EA 06"; with no such line the result is "".
        return Arrays.stream(execute(false, "dmidecode", "-t", "processor").split("\\R"))
                .map(String::trim).filter(line -> line.startsWith("ID:"))
                .map(line -> line.substring(3).trim()).findFirst().orElse("");
    }

    /**
     * 系统发行版标识（小写），如uos
     */
    public static String getSystemRelease() {
        // The output is lowercased before the search, so the flag is matched against lowercase
        // text; hutool's subAfter yields "" when the flag is absent.
        String release = execute(false, "lsb_release", "-i").toLowerCase();
        return StrUtil.subAfter(release, AizzbLicenseConst.LSB_RELEASE_ID_FLAG, false).trim();
    }

    /**
     * 输出中第一个非空且不是表头的行
     */
    private static String firstLine(String output, String header) {
        // With a null header, line.equals(null) is always false, so only empty lines are filtered
        // out.
        return Arrays.stream(output.split("\\R")).map(String::trim)
                .filter(line -> !line.isEmpty() && !line.equals(header)).findFirst().orElse("");
    }

    /**
     * 执行命令并返回去除首尾空白的输出
     * @param withError 为true时输出包含错误输出，且执行失败也返回输出；否则执行失败返回""
     */
    private static String execute(boolean withError, String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(withError).start();
            // Standard output is read to the end before waitFor, so a process with a lot of output
            // does not block on a full pipe.
            String output = IoUtil.read(process.getInputStream(), Charset.defaultCharset());
            // Without withError, any nonzero exit discards the output, even if part of it was
            // printed.
            return process.waitFor() == 0 || withError ? output.trim() : "";
        } catch (Exception e) {
            // This covers a command that is not installed, which makes start throw an IOException.
            return "";
        }
    }
}
