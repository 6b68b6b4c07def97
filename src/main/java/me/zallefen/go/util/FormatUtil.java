/*
 * String helpers: an email shape check and two formatters that scale a number by powers of 1024
 * into byte units or, after multiplying by eight, into bit-rate units.
 */
package me.zallefen.go.util;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtil {

    public static boolean isValidEmail(String email) {
        boolean isValidEmail = false;
        if (null != email && email.length() > 2) {
            String expression = "[\\w.+-]+@[\\w-]+((\\.[\\w-]+)+)$";
            CharSequence inputStr = email;
            Pattern pattern = Pattern.compile(expression);
            Matcher matcher = pattern.matcher(inputStr);
            if (matcher.matches()) {
                isValidEmail = true;
            } else {
                isValidEmail = false;
            }
        }
        return isValidEmail;
    }
    public static String formatBytes(double bytes) {
        final double KB = 1.0 * 1024;
        final double MB = KB * 1024;
        final double GB = MB * 1024;

        // Example: 1536 gives base 1.5, which is not below 1; after dividing by 1024 it is below
        // 1, so 1536/1024 prints "1.50 KB".
        double base = bytes / KB;
        if (base < 1) {
            return new DecimalFormat("0").format(bytes) + " Byte";
        }
        base /= 1024;
        if (base < 1) {//MB
            return new DecimalFormat("0.00").format(KB / MB * bytes) + " KB";
        }
        base /= 1024;
        if (base < 1) {//GB
            return new DecimalFormat("0.00").format(bytes / MB) + " MB";
        }
        return new DecimalFormat("0.00").format(bytes / GB) + " GB";
    }
    public static String formatBitrate(double bytes) {
        final double KB = 1.0 * 1024;
        final double MB = KB * 1024;
        final double GB = MB * 1024;
        // Counts in bits: under 128 bytes the raw byte count is printed. 1,000,000 bytes gives
        // 8,000,000 bits, which reaches the Mb/s branch and prints "7.63 Mb/s".
        double base = 8 * bytes / KB;
        if (base < 1) {
            return new DecimalFormat("0").format(bytes) + " Byte/s";
        }
        base /= 1024;
        if (base < 1) {//MB
            return new DecimalFormat("0.00").format(8 * bytes / KB) + " Kb/s";
        }
        base /= 1024;
        if (base < 1) {//GB
            return new DecimalFormat("0.00").format(8 * bytes / MB) + " Mb/s";
        }
        return new DecimalFormat("0.00").format(8 * bytes / GB) + " Gb/s";
    }

}
