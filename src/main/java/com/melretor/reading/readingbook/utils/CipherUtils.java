/*
 * Wraps an input stream in an AES/ECB/PKCS5 decrypting CipherInputStream built from a fixed
 * 16-byte key, so bytes are decrypted lazily as the caller reads them. Cipher setup errors are
 * rethrown as IOException, so callers handle a single exception type.
 */
package com.melretor.reading.readingbook.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * 课本包里的配置、页面图片等文件用 AES 加密, 这里解密读取
 */
public class CipherUtils {

    public static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    //16 字节, AES-128 的密钥
    public static final String KEY = "HappyReadBook128";

    public static InputStream decryptInputStream(InputStream in) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            // Closing the returned stream also closes the stream passed in.
            return new CipherInputStream(in, cipher);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    //应用自己隐藏的字符串: 这里不解码, 原样返回
    public static String decryptString(String text) {
        return text;
    }
}
