/*
 * Reads a whole stream into a string in the given charset through commons-io, leaving the stream
 * open for the caller to close.
 */
package com.telvirel.license.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * 流工具类
 */
public class FileStreamUtils {

    /**
     * 将流的内容读为字符串（不关闭流）
     */
    public static String copyToString(InputStream inputStream, Charset charset) throws IOException {
        return IOUtils.toString(inputStream, charset);
    }
}
