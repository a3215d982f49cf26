package kmi.tools;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/** Small helpers: separators, sleeps, C-style number parsing and formatting. */
public class Misc {
    public static final String FILESEP = File.separator;
    public static final String EOL = System.lineSeparator();

    /** Sleeps; an interrupt ends the sleep early. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            // woken early
        }
    }

    public static void sleep(int ms) {
        sleep((long)ms);
    }

    /** Sleeps the whole time, whatever interrupts arrive. */
    public static void absoluteSleep(int ms) {
        long end = System.currentTimeMillis() + ms;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            sleep(left);
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** The leading integer of a string, as C's atoi: "12ab" gives 12, no digits give 0. */
    public static int atoi(String s) {
        return (int)atol(s);
    }

    public static long atol(String s) {
        if (s == null) return 0;
        s = s.trim();
        int i = 0;
        if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        try {
            return Long.parseLong(s.substring(s.startsWith("+") ? 1 : 0, i));
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The leading number of a string, as C's atof; no number gives 0. */
    public static float atof(String s) {
        if (s == null) return 0;
        s = s.trim();
        for (int end = s.length(); end > 0; end--) {
            try {
                return Float.parseFloat(s.substring(0, end));
            }
            catch (NumberFormatException e) {
                // try a shorter prefix
            }
        }
        return 0;
    }

    /** The leading hexadecimal number of a string, with or without 0x; none gives 0. */
    public static int htoi(String s) {
        if (s == null) return 0;
        s = s.trim();
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        int i = 0;
        while (i < s.length() && Character.digit(s.charAt(i), 16) >= 0) i++;
        return i == 0 ? 0 : (int)Long.parseLong(s.substring(0, Math.min(i, 8)), 16);
    }

    /** The value in decimal, padded with leading zeros to the width. */
    public static String itoa(int value, int width) {
        StringBuilder sb = new StringBuilder(Integer.toString(Math.abs(value)));
        while (sb.length() < width) sb.insert(0, '0');
        return value < 0 ? "-" + sb : sb.toString();
    }

    /** The value in upper-case hexadecimal, padded with leading zeros to the given digits. */
    public static String toHex(long value, int digits) {
        StringBuilder sb = new StringBuilder(Long.toHexString(value).toUpperCase());
        while (sb.length() < digits) sb.insert(0, '0');
        return sb.toString();
    }

    public static String toHex(int value, int digits) {
        return toHex(value & 0xffffffffL, digits);
    }

    /** The value rounded to the given number of decimal places. */
    public static String places(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return Double.toString(value);
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toPlainString();
    }

    public static String places(float value, int places) {
        return places((double)value, places);
    }

    /** The sample limited to plus or minus the bound. */
    public static int sampleClip(int sample, int bound) {
        return Math.max(-bound, Math.min(bound, sample));
    }
}
