/*
 * Helpers for 2048-bit RSA: generating a key pair into Base64 text files, loading keys back from a
 * path or a stream, and encrypting or decrypting strings, byte arrays and files. Public keys are
 * stored as X.509 encodings and private keys as PKCS#8, which is what the matching loaders expect.
 * Either key type can be passed to the encrypt and decrypt methods; DecryptFileUtil decrypts with
 * the public key, which works for data encrypted with the private key.
 */
package com.telvirel.license.common.util;

import cn.hutool.core.codec.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.apache.commons.io.FileUtils;

public class RSAFileUtil {
    /**
     * 指定加密算法为RSA
     */
    public static final String ALGORITHM = "RSA";


    public static void generateKey(String publicKeyFilePath, String privateKeyFilePath) throws Exception {
        //密钥对生成器
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM);
        //密钥长度
        keyPairGenerator.initialize(2048);
        //公私匙对
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        //获取公钥
        PublicKey publicKey = keyPair.getPublic();
        //获取公钥编码
        byte[] publicKeyEncoded = publicKey.getEncoded();
        //获取公钥编码base64
        String publicKeyStr = Base64.encode(publicKeyEncoded);
        //获取私匙
        PrivateKey privateKey = keyPair.getPrivate();
        //获取私钥编码
        byte[] privateKeyEncoded = privateKey.getEncoded();
        //获取私匙base64
        String privateKeyStr = Base64.encode(privateKeyEncoded);

        //存储到文件
        FileUtils.writeStringToFile(new File(publicKeyFilePath), publicKeyStr, Charset.defaultCharset());
        // Both files are written in the platform default charset, which the path-based loaders
        // also use to read them.
        FileUtils.writeStringToFile(new File(privateKeyFilePath), privateKeyStr, Charset.defaultCharset());
    }

    /**
     * 从文件读取公钥
     * @param publicKeyFilePath 公钥文件所在路径
     * @throws Exception e
     */
    public static PublicKey getPublicKey(String publicKeyFilePath) throws Exception {
        //读取参数中的公钥
        String publicKeyStr = FileUtils.readFileToString(new File(publicKeyFilePath), Charset.defaultCharset());
        // Base64.decode yields the DER bytes that getEncoded produced in generateKey.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decode(publicKeyStr));
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
        return publicKey;
    }

    /**
     * 从流读取公钥
     * @param inputStream 公钥文件的流
     * @throws Exception e
     */
    public static PublicKey getPublicKey(InputStream inputStream) throws Exception {
        //读取参数中的公钥
        String publicKeyStr = FileStreamUtils.copyToString(inputStream,StandardCharsets.UTF_8);
        // Decodes the same way as the path overload, but reads the stream as UTF-8 rather than the
        // default charset.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decode(publicKeyStr));
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
        return publicKey;
    }

    /**
     * 获取私钥
     */
    public static PrivateKey getPrivateKey(String privateKeyFilePath) throws Exception {
        //读取参数中的私钥
        String privateKeyStr = FileUtils.readFileToString(new File(privateKeyFilePath), Charset.defaultCharset());
        // Expects the PKCS#8 encoding written by generateKey; passing a public key file here fails
        // in generatePrivate with InvalidKeySpecException.
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKeyStr));
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
        return privateKey;
    }
    /**
     * 获取私钥
     */
    public static PrivateKey getPrivateKey(InputStream inputStream) throws Exception {
        //读取参数中的私钥
        String privateKeyStr = FileStreamUtils.copyToString(inputStream,StandardCharsets.UTF_8);
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKeyStr));
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
        return privateKey;
    }

    /**
     * RSA的基础加密
     * @param key 私匙或公钥
     * @param original 原始数据
     * @return 加密后的数据
     * @throws Exception
     */
    public static String encryptRSA(Key key, String original) throws Exception {
        /* Cipher负责完成加密或解密工作，基于RSA算法 */
        Cipher cipher = Cipher.getInstance("RSA"); // 如果要用给定的密钥初始化此Cipher，则必须先调用 getInstance，然后再调用 init 方法
        // Plain "RSA" resolves to RSA/ECB/PKCS1Padding in SunJCE, which takes a single block: at
        // most 245 bytes of input for a 2048-bit key (256 minus 11 bytes of padding).
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // getBytes uses the platform charset, so decryptRSA(Key, String) restores the text only
        // under the same default charset.
        byte[] bytes = cipher.doFinal(original.getBytes());
        return Base64.encode(bytes);
    }
    /**
     * RSA的基础加密
     * @param key 私匙或公钥
     * @param original 原始数据
     * @return 加密后的数据
     * @throws Exception
     */
    public static byte[] encryptRSA(Key key, byte[] original) throws Exception {
        /* Cipher负责完成加密或解密工作，基于RSA算法 */
        Cipher cipher = Cipher.getInstance("RSA"); // 如果要用给定的密钥初始化此Cipher，则必须先调用 getInstance，然后再调用 init 方法
        // The output is always the modulus length, 256 bytes for a 2048-bit key, for any input
        // length up to 245.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] bytes = cipher.doFinal(original);
        return bytes;
    }

    /**
     * RSA的基础解密
     * @param key 私匙或公钥
     * @param cipherText 密文
     * @return 解密后的数据
     * @throws Exception
     */
    public static String decryptRSA(Key key, String cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA"); // 基于RSA算法，初始化Cipher对象
        cipher.init(Cipher.DECRYPT_MODE, key);
        // cipherText must be the Base64 form produced by encryptRSA(Key, String); the decrypted
        // bytes are turned back into text with the default charset.
        byte[] decode = Base64.decode(cipherText);
        byte[] bytes = cipher.doFinal(decode);//doFinal整段执行解密
        return new String(bytes);
    }
    /**
     * RSA的基础解密
     * @param key 私匙或公钥
     * @param cipherByte 密文字节数组
     * @return 解密后的数据
     * @throws Exception
     */
    public static byte[] decryptRSA(Key key, byte[] cipherByte) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA"); // 基于RSA算法，初始化Cipher对象
        // DecryptFileUtil calls this to unwrap its DES key; the input must be one block of modulus
        // length, 256 bytes for a 2048-bit key.
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] bytes = cipher.doFinal(cipherByte);//doFinal整段执行解密
        return bytes;
    }

    /**
     * 加密文件
     * @param inputFile
     * @param outputFile
     * @param key
     * @throws Exception
     */
    public static void encryptFile(Key key, String inputFile, String outputFile) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        try (FileInputStream fis = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(outputFile);
             CipherOutputStream cos = new CipherOutputStream(fos, cipher);) {
            // 245 is the PKCS#1 limit for a 2048-bit key. The RSA cipher only buffers on write and
            // encrypts at close, so the whole input file, not each single read, must fit in those
            // 245 bytes.
            byte[] buffer = new byte[245];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) > 0) {
                cos.write(buffer, 0, bytesRead);
            }
            // flush does not finish the encryption; the 256-byte block is written only when
            // try-with-resources closes cos.
            cos.flush();
        }

    }

    /**
     * 解密文件
     * @param inputFile
     * @param outputFile
     * @param key
     * @throws Exception
     */
    public static void decryptFile(Key key, String inputFile, String outputFile) throws Exception {

        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, key);
        try (FileInputStream fis = new FileInputStream(inputFile);
             CipherInputStream cis = new CipherInputStream(fis, cipher);
             FileOutputStream fos = new FileOutputStream(outputFile);) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            // The RSA cipher returns nothing until cis reaches end of input and calls doFinal, so
            // the plaintext arrives in one piece; the ciphertext must be exactly one key-length
            // block.
            while ((bytesRead = cis.read(buffer)) >= 0) {
                fos.write(buffer, 0, bytesRead);
            }
            fos.flush();
        }
    }
}
