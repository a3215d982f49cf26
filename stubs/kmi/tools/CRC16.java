package kmi.tools;

/** CRC-16 with polynomial 0x1021 and start value 0 (the XModem CRC), fed a byte at a time. */
public class CRC16 {
    /** The CRC of the bytes fed so far. */
    public int value = 0;

    public void update(byte b) {
        value ^= (b & 0xff) << 8;
        for (int i = 0; i < 8; i++) {
            value = (value & 0x8000) != 0 ? (value << 1) ^ 0x1021 : value << 1;
        }
        value &= 0xffff;
    }

    public void update(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) update(b[i]);
    }
}
