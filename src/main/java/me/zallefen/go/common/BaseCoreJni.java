/*
 * Java entry points into the native library "bc", which is loaded when the class is first used.
 * The helpers ending in j turn a native byte result into a String, giving an empty string when the
 * native call returns null.
 */
package me.zallefen.go.common;

public class BaseCoreJni {
    public static native byte[] gkyd(int index);

    public static native byte[] ged2(int index, byte[] data, byte[] key);

    public static native byte[] gdd2(int index, byte[] data, byte[] key);

    public static native byte[] gnd2(int index, byte[] data, byte[] key);

    static {
        System.loadLibrary("bc");
    }

    public BaseCoreJni() {
        super();
    }

    public static String gdd2j(int index, byte[] data, byte[] key) {
        byte[] result = gdd2(index, data, key);

        if (result == null) {
            return "";
        }

        // Decodes the bytes with the platform default charset.
        return new String(result);
    }

    public static String gkyd2j(int index) {
        byte[] result = gkyd(index);
        if (result == null) {
            return "";
        }

        return new String(result);
    }
}
