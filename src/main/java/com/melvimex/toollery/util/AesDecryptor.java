/*
 * Decrypts Base64 text with AES in CBC mode with PKCS5 padding, using one string both as key
 * material and as the source of the initialization vector. The constructor derives both once, and
 * decrypt can then be called any number of times, each call building its own Cipher.
 */
package com.melvimex.toollery.util;

import org.apache.commons.codec.binary.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    private Key key;
    private String iv;


    /**
     * The key string needs at least 16 characters, or substring throws. Its UTF-8 bytes are cut to
     * the first 16 to form a 128-bit AES key.
     */
    public AesDecryptor(String key) throws UnsupportedEncodingException {
        this.iv = key.substring(0, 16); // 16byte

        byte[] keyBytes = new byte[16];
        byte[] keyStringBytes = key.getBytes("UTF-8");

        int len = keyStringBytes.length;
        if (len > keyBytes.length) {
            len = keyBytes.length;
        }
        System.arraycopy(keyStringBytes, 0, keyBytes, 0, len);
        this.key = new SecretKeySpec(keyBytes, "AES");
    }

    public String decrypt(String encrypted) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV string's UTF-8 form must be exactly 16 bytes, so its 16 characters have to be
        // single-byte ones.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv.getBytes("UTF-8")));
        byte[] encryptedBytes = Base64.decodeBase64(encrypted.getBytes());
        return new String(cipher.doFinal(encryptedBytes), "UTF-8");
    }

}
