/*
 * Round-trip checks for three ciphers, each working on files in a JUnit temporary folder.
 * RSAFileUtil encrypts with the private key and decrypts with the public key, for strings, raw
 * bytes and whole files. DesFileUtil encrypts and decrypts a file. EncryptionUtils turns each
 * character into its own 12-character block.
 */
package com.telvirel.license.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherTest {
    @TempDir
    File dir;

    @Test
    void rsaPairRoundTripsStringBytesAndFile() throws Exception {
        // Writes a fresh key pair into two files. The keys are then loaded both from streams and
        // by path, so both ways of loading a key are exercised.
        RSAFileUtil.generateKey(dir + "/pub.key", dir + "/pri.key");
        PrivateKey privateKey;
        PublicKey publicKey;
        try (FileInputStream in = new FileInputStream(dir + "/pri.key")) {
            privateKey = RSAFileUtil.getPrivateKey(in);
        }
        try (FileInputStream in = new FileInputStream(dir + "/pub.key")) {
            publicKey = RSAFileUtil.getPublicKey(in);
        }
        // Mixed Chinese and ASCII text checks that the string form keeps multi-byte UTF-8
        // characters through the round trip.
        assertEquals("许可 license", RSAFileUtil.decryptRSA(RSAFileUtil.getPublicKey(dir + "/pub.key"),
                RSAFileUtil.encryptRSA(RSAFileUtil.getPrivateKey(dir + "/pri.key"), "许可 license")));
        // Includes 0, 127 and -128, so a leading zero byte and both signed extremes must come back
        // unchanged.
        byte[] bytes = {0, 1, 2, 127, -128};
        assertArrayEquals(bytes, RSAFileUtil.decryptRSA(publicKey, RSAFileUtil.encryptRSA(privateKey, bytes)));

        File plain = FileUtil.writeString("small file", new File(dir, "plain.txt"), StandardCharsets.UTF_8);
        // The file pair writes the ciphertext and plaintext to separate paths, so dec.txt is
        // compared against the text originally written.
        RSAFileUtil.encryptFile(privateKey, plain.getPath(), dir + "/enc.bin");
        RSAFileUtil.decryptFile(publicKey, dir + "/enc.bin", dir + "/dec.txt");
        assertEquals("small file", FileUtil.readUtf8String(new File(dir, "dec.txt")));
    }

    @Test
    void desFileRoundTrips() throws Exception {
        File plain = FileUtil.writeString("文件内容 content", new File(dir, "plain.txt"), StandardCharsets.UTF_8);
        try (FileInputStream in = new FileInputStream(plain)) {
            new DesFileUtil().encrypt(in, dir + "/enc.bin");
        }
        // Decrypts from a File into a path, so the two calls take their input in different forms.
        new DesFileUtil().decryptFile(new File(dir, "enc.bin"), dir + "/dec.txt");
        assertEquals("文件内容 content", FileUtil.readUtf8String(new File(dir, "dec.txt")));
    }

    @Test
    void encryptionUtilsRoundTripsTwelveCharactersACharacter() throws Exception {
        String text = "许可证 License-1";
        String encrypted = EncryptionUtils.encrypt(text);
        // Each character is encrypted alone into one 8-byte block, which is 12 Base64 characters;
        // "许可证 License-1" has 13 characters, so the expected length is 156.
        assertEquals(12 * text.length(), encrypted.length());
        assertEquals(text, EncryptionUtils.decrypt(encrypted));
    }
}
