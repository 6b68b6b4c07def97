/*
 * Encrypts and decrypts strings with Triple DES, keyed by the UTF-8 bytes of a key the caller
 * supplies, and passes the ciphertext as Base64 text. Both methods return null for null or empty
 * input, for a key under 24 characters and for any failure during keying or ciphering, so callers
 * see null rather than an exception.
 */
package me.zallefen.go.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDesCipher {
    /**
     * 3DES加密
     *
     * @param plainText 普通文本
     */
    public static String encrypt(String plainText, String key) {
        if (plainText == null || plainText.length() == 0)
            return null;
        if (key == null || key.length() < 24)
            return null;
        try {
            byte[] secretKey = key.getBytes("utf-8");
            // DESedeKeySpec uses the first 24 bytes of the key; any further characters are
            // ignored.
            DESedeKeySpec desKey = new DESedeKeySpec(secretKey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
            SecretKey securekey = keyFactory.generateSecret(desKey);
            // Only the algorithm is named, so mode and padding are the provider's defaults;
            // decrypt builds its cipher the same way so that the two match.
            Cipher cipher = Cipher.getInstance("desede");
            cipher.init(Cipher.ENCRYPT_MODE, securekey);
            byte[] encypBytes = cipher.doFinal(plainText.getBytes("utf-8"));
            // DEFAULT flags insert line breaks into long output; decrypt decodes with the same
            // flags.
            return Base64.encodeToString(encypBytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 3Des解密
     *
     * @param text 需要解密的文本
     */
    public static String decrypt(String text, String key) {
        if (text == null || text.length() == 0)
            return null;
        if (key == null || key.length() < 24)
            return null;
        try {
            byte[] secretKey = key.getBytes("utf-8");
            DESedeKeySpec desKey = new DESedeKeySpec(secretKey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
            SecretKey securekey = keyFactory.generateSecret(desKey);
            Cipher cipher = Cipher.getInstance("desede");
            cipher.init(Cipher.DECRYPT_MODE, securekey);
            byte[] descypBytes = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
            // Bytes are decoded with the platform default charset, which is UTF-8 on Android and
            // matches the encoding used by encrypt.
            return new String(descypBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
