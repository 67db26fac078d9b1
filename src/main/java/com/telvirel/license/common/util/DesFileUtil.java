/*
 * Encrypts and decrypts files with a DES key that is derived from a fixed string when the object
 * is built; getKey can be called again to replace it. The "DES" transformation is ECB with PKCS5
 * padding in SunJCE, so a file only decrypts under an instance keyed from the same string.
 */
package com.telvirel.license.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;

/**
 * 说明：DES加密解密
 */
public class DesFileUtil {
  // 密钥
  Key key;
  /**
   *  构造函数
   *
   */
  public DesFileUtil() {
    // SECRETE_KEY is a compile-time constant, so it is available here even though it is declared
    // after the constructor.
    getKey(SECRETE_KEY);
  }
  private static final String SECRETE_KEY = "CHANGE_ME_DES_KEY";
  /**
   *  根据参数生成KEY
   *
   * @param strKey
   */
  public void getKey(String strKey) {
    try {
      KeyGenerator _generator = KeyGenerator.getInstance("DES");
      SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
      // With the SUN provider, seeding SHA1PRNG before it produces any output makes the key depend
      // only on the seed bytes, so one string gives one key on every run.
      secureRandom.setSeed(strKey.getBytes());
      _generator.init(56, secureRandom);
      this.key = _generator.generateKey();
    } catch (Exception e) {
      throw new RuntimeException(
              "Error initializing SqlMap class. Cause: " + e);
    }
  }
  /**
   *  加密文件,针对字节内容进行加密，直接读字节进行DES加密，然后存放到目的文件
   *
   * @param is
   *            ：输入流，读取的文件内容
   * @param destFile
   *            ：目的文件（全） 包含路径与文件名称
   */
  public void encrypt(InputStream is, String destFile) throws Exception {
    Cipher _cipher = Cipher.getInstance("DES");
    _cipher.init(Cipher.ENCRYPT_MODE, key);
    try (OutputStream _out = new FileOutputStream(destFile)){
     // Closing this stream also closes the caller's is; errors while opening or streaming are
     // printed and swallowed, so only getInstance and init failures reach the caller.
     try (CipherInputStream _cin = new CipherInputStream(is, _cipher)){
       byte[] _cache = new byte[1024];
       int nRead = 0;
       while ((nRead = _cin.read(_cache)) > 0) {
         _out.write(_cache, 0, nRead);
       }
      }
    }
    catch(Exception e)
    {
      System.out.println("备份文件加密失败。"+e);
    }
  }
  /**
   * 解密文件
   *
   * @param inf
   *            ：输入文件
   * @param outf
   *            ：输出文件
   */
  public void decryptFile (File inf, String outf) throws Exception {
    Cipher _cipher = Cipher.getInstance("DES");
    _cipher.init(Cipher.DECRYPT_MODE, key);
    try(InputStream _in = new FileInputStream(inf))
    {
      try(OutputStream _out = new FileOutputStream(outf))
      {
        // Closing _cout runs doFinal, which writes the last block with its padding stripped,
        // before _out is closed.
        try(CipherOutputStream _cout = new CipherOutputStream(_out, _cipher))
        {
          byte[] _cache = new byte[1024];
          int nRead = 0;
          while ((nRead = _in.read(_cache)) >= 0) {
            _cout.write(_cache, 0, nRead);
          }
        }
      }
    } catch (Exception e) {
      System.out.println("备份文件解密失败。" + e);
    }
  }
}
