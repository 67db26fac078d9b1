/*
 * Encodes a string one character at a time: each char code is raised by 23, written as decimal
 * text and passed to DesUtils.encrypt, and the results are concatenated. decrypt reverses this in
 * fixed 12-character slices.
 */
package com.telvirel.license.common.util;

public class EncryptionUtils {


    public static String encrypt(String encryptValue) {

        StringBuffer resultSb = new StringBuffer();
        char[] chars = encryptValue.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            resultSb.append(DesUtils.encrypt(forwardFun(Integer.valueOf(chars[i])) + ""));
        }

        return resultSb.toString();
    }

    /**
     * @param decryptValue 解密值
     * @return 返回解密值
     */
    public static String decrypt(String decryptValue) throws Exception {

        StringBuffer resultSb = new StringBuffer();

        // 每12个字符为一个加密字符块
        for (int i = 0; i < decryptValue.length(); i += 12) {

            // This only inverts encrypt if every DesUtils.encrypt result is exactly 12 characters
            // long; e.g. 'A' (65) was stored as "88", so a slice that decrypts to "88" gives 88 -
            // 23 = 65, which is 'A'.
            String childStr = decryptValue.substring(i,
                    decryptValue.length() > i + 12 ? i + 12 : decryptValue.length());

            resultSb.append((char) (
                    reverseFun(Integer.valueOf(Integer.parseInt(DesUtils.decrypt(childStr))))));
        }

        return resultSb.toString();
    }

    private static int forwardFun(Integer number) {
        number +=  23;
        return number;
    }


    private static int reverseFun(Integer number) {
        number -=  23;
        return number;
    }
}
