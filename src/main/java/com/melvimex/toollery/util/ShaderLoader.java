/*
 * Reads a text stream holding Base64 ciphertext and returns its decrypted text. The AES key is
 * built once from four strings returned by native methods of the loaded library, then cached in a
 * static field shared by all instances. Each read joins the stream's lines and passes them to
 * AesDecryptor.
 */
package com.melvimex.toollery.util;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShaderLoader {

  private static String key = null;
  private native String getGFromJNI();
  private native String getJFromJNI();
  private native String getHFromJNI();
  private native String getIFromJNI();
  static {
    System.loadLibrary("ids");
  }

  /**
   * Returns null when the stream is null or when reading or decryption fails; a non-null stream is
   * closed in every case by the finally block.
   */
  public String readShader(InputStream inputStream) {
    String line, result = null;
    StringBuffer encryptedText = new StringBuffer();
    // The key is assembled from four Base64 parts supplied by the native library
    if (key == null) {
      key = new String(Base64.decode(getGFromJNI().getBytes(), 0)) + new String(Base64.decode(getJFromJNI().getBytes(), 0)) + new String(Base64.decode(getHFromJNI().getBytes(), 0)) + new String(Base64.decode(getIFromJNI().getBytes(), 0));
    }
    try {
      if (inputStream != null) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
        while ((line = bufferedReader.readLine()) != null) {
          encryptedText.append(line);
          encryptedText.append("\n");
        }
        AesDecryptor aesDecryptor = new AesDecryptor(key);
        result = aesDecryptor.decrypt(encryptedText.toString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return result;
  }
}
