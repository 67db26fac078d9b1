/*
 * Encrypts and decrypts strings with DES in ECB mode with PKCS5 padding, using one hutool DES
 * instance that is built from the constant key's UTF-8 bytes and shared by both methods.
 * Ciphertext travels as Base64 text, and the text is UTF-8 on both sides.
 */
package com.telvirel.license.common.util;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.DES;

import java.nio.charset.StandardCharsets;

/**
 * 说明：DES字符串加密解密（ECB，PKCS5填充，Base64）
 * 不超过7个字节的字符串加密后为一个8字节块，Base64后恰为12个字符，EncryptionUtils按此分块
 */
public class DesUtils {
    // 密钥（取前8个字节）
    private static final String SECRETE_KEY = "CHANGE_ME_DES_UTILS_KEY";

    private static final DES DES = new DES(Mode.ECB, Padding.PKCS5Padding, SECRETE_KEY.getBytes(StandardCharsets.UTF_8));

    /**
     * 加密
     * @param value 明文
     * @return Base64密文
     */
    public static String encrypt(String value) {
        return DES.encryptBase64(value, StandardCharsets.UTF_8);
    }

    /**
     * 解密
     * @param value Base64密文
     * @return 明文
     */
    public static String decrypt(String value) throws Exception {
        // Throws when the input is not Base64 or does not decrypt to correctly padded blocks under
        // this key.
        return DES.decryptStr(value, StandardCharsets.UTF_8);
    }
}
