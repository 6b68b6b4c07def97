/*
 * Tests whether all bits of a mask are set in flags.
 */
package me.zallefen.go.util;

public class BitFlags {
    public final static boolean hasFlag(int currentFlags, int flag) {
        return (currentFlags & flag) == flag;
    }
}
