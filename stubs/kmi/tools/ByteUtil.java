package kmi.tools;

/** Big-endian packing of numbers into byte arrays and back. */
public class ByteUtil {
    public static void stuff1ByteInt(int value, byte[] b, int off) {
        b[off] = (byte)value;
    }

    public static void stuff2ByteInt(int value, byte[] b, int off) {
        b[off] = (byte)(value >> 8);
        b[off + 1] = (byte)value;
    }

    public static void stuffInt(int value, byte[] b, int off) {
        stuff2ByteInt(value >> 16, b, off);
        stuff2ByteInt(value, b, off + 2);
    }

    public static void stuffLong(long value, byte[] b, int off) {
        stuffInt((int)(value >> 32), b, off);
        stuffInt((int)value, b, off + 4);
    }

    public static void stuffFloat(float value, byte[] b, int off) {
        stuffInt(Float.floatToIntBits(value), b, off);
    }

    /** @return the byte, unsigned */
    public static int toInt1(byte[] b, int off) {
        return b[off] & 0xff;
    }

    /** @return the two bytes, unsigned */
    public static int toInt2(byte[] b, int off) {
        return (toInt1(b, off) << 8) | toInt1(b, off + 1);
    }

    public static int toInt4(byte[] b, int off) {
        return (toInt2(b, off) << 16) | toInt2(b, off + 2);
    }

    /** @return the len bytes at off as one unsigned number */
    public static long toLong(byte[] b, int off, int len) {
        long v = 0;
        for (int i = 0; i < len; i++) v = (v << 8) | toInt1(b, off + i);
        return v;
    }

    public static float toFloat4(byte[] b, int off) {
        return Float.intBitsToFloat(toInt4(b, off));
    }

    /** @return the bytes as hex pairs separated by spaces */
    public static String toHexString(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len && i < b.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Misc.toHex(toInt1(b, i), 2));
        }
        return sb.toString();
    }
}
