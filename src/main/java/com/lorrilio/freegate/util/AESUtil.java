package com.lorrilio.freegate.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the account server's answers: Base64 text of AES cipher text made with the app's key.
 */
public class AESUtil {
    public static final String KEY = "k3Y5erv3rL1st#16";
    public static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    // Answers null when the text is not cipher text made with the key.
    public static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }
}
