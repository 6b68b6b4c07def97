/*
 * Scrambles bytes by XOR with a repeating key from BaseCoreJni.gkyd2j(1). Because XOR is its own
 * inverse, xorDecode undoes xorEncode when both get the same key, and both return null on any
 * exception.
 */
package me.zallefen.go.util;

import me.zallefen.go.common.BaseCoreJni;

public class XorCipher {

    /** XOR operate. */
    public static void xorInPlace(byte[] data, byte[] keyData) {
        if (null == keyData || null == data) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            // Key bytes repeat cyclically: with a 3-byte key, data[4] uses keyData[1]. The
            // caller's array is changed in place.
            data[i] = (byte) (data[i] ^ (keyData[i % keyData.length]));
        }
    }

    public static byte[] xorEncode(String value) {
        byte[] data = null;
        try {
            data = value.getBytes();
            final byte[] key = BaseCoreJni.gkyd2j(1).getBytes();
            xorInPlace(data, key);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return data;
    }

    public static String xorDecode(byte[] data) {
        try {
            final byte[] key = BaseCoreJni.gkyd2j(1).getBytes();
            // The passed array is overwritten with the decoded bytes.
            xorInPlace(data, key);
            return new String(data, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
