package kmi.q330;

/** The 32-bit CRC of the Q330 protocol family: polynomial 0x56070368, MSB first, start 0, no final XOR. */
public class Q330CRC {
    private static final int POLY = 0x56070368;
    private static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ POLY : crc << 1;
            }
            TABLE[i] = crc;
        }
    }

    /** @return the CRC of len bytes of b from off */
    public static int calc(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc = (crc << 8) ^ TABLE[((crc >>> 24) ^ b[i]) & 0xff];
        }
        return crc;
    }
}
