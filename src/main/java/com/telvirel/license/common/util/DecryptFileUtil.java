/*
 * Decrypts a file laid out as a 4-byte length plus an RSA-wrapped DES key, then a 4-byte length
 * plus an IV, then DES/CBC ciphertext, and writes the plaintext to outputFile. The DES key is
 * unwrapped with the public key bundled at /secretkey/public.key through RSAFileUtil, so the file
 * must have been produced with the matching private key.
 */
package com.telvirel.license.common.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DecryptFileUtil {


    public static void decryptFile(File file, String outputFile) throws Exception {
        try (InputStream fis = new FileInputStream(file);
             DataInputStream dis = new DataInputStream(fis);) {

            // 读取并解密密钥
            int keyLength = dis.readInt();
            byte[] encryptKeyBytes = new byte[keyLength];
            dis.readFully(encryptKeyBytes);
            // Loaded from the classpath on every call; if the resource is absent,
            // getResourceAsStream yields null.
            PublicKey publicKey  = RSAFileUtil.getPublicKey(RSAFileUtil.class.getResourceAsStream("/secretkey/public.key"));
            byte[] decryptKeyBytes = RSAFileUtil.decryptRSA(publicKey, encryptKeyBytes);
            // DESKeySpec uses the first 8 bytes of the unwrapped key and throws
            // InvalidKeyException if fewer than 8 are present.
            DESKeySpec desKeySpec = new DESKeySpec(decryptKeyBytes);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

            // 读取IV向量
            int ivLength = dis.readInt();
            byte[] iv = new byte[ivLength];
            dis.readFully(iv);

            // 解密并写入文件数据
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            // Wraps dis, so decryption starts right after the IV; PKCS5 padding is stripped when
            // the stream reaches end of input.
            try (CipherInputStream cis = new CipherInputStream(dis, cipher);
                 FileOutputStream fos = new FileOutputStream(outputFile);) {

                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = cis.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
        }
    }
}
