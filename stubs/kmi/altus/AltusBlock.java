package kmi.altus;

import kmi.tools.ByteUtil;

/** A fixed-layout data area of a packet, with big-endian field access for the packet classes. */
class AltusBlock {
    protected byte[] _buf;

    AltusBlock(int size) {
        _buf = new byte[size];
    }

    /** A copy of a received data area, at least size bytes long. */
    AltusBlock(byte[] data, int size) {
        _buf = new byte[Math.max(size, data.length)];
        System.arraycopy(data, 0, _buf, 0, data.length);
    }

    int u1(int off) {
        return ByteUtil.toInt1(_buf, off);
    }

    int s1(int off) {
        return _buf[off];
    }

    int u2(int off) {
        return ByteUtil.toInt2(_buf, off);
    }

    int s2(int off) {
        return (short)ByteUtil.toInt2(_buf, off);
    }

    int s4(int off) {
        return ByteUtil.toInt4(_buf, off);
    }

    long u4(int off) {
        return ByteUtil.toLong(_buf, off, 4);
    }

    long s8(int off) {
        return ByteUtil.toLong(_buf, off, 8);
    }

    float f4(int off) {
        return ByteUtil.toFloat4(_buf, off);
    }

    double f8(int off) {
        return Double.longBitsToDouble(s8(off));
    }

    /** The text in a field, up to its first NUL. */
    String str(int off, int len) {
        int n = 0;
        while (n < len && _buf[off + n] != 0) n++;
        return new String(_buf, off, n);
    }

    void set1(int off, int v) {
        ByteUtil.stuff1ByteInt(v, _buf, off);
    }

    void set2(int off, int v) {
        ByteUtil.stuff2ByteInt(v, _buf, off);
    }

    void set4(int off, long v) {
        ByteUtil.stuffInt((int)v, _buf, off);
    }

    void set8(int off, long v) {
        ByteUtil.stuffLong(v, _buf, off);
    }

    void setF4(int off, double v) {
        ByteUtil.stuffFloat((float)v, _buf, off);
    }

    void setF8(int off, double v) {
        set8(off, Double.doubleToLongBits(v));
    }

    /** Text cut to the field and padded with NULs. */
    void setStr(int off, int len, String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes();
        for (int i = 0; i < len; i++) _buf[off + i] = i < b.length ? b[i] : 0;
    }

    /** Milliseconds since 1970 as seconds since 1980, never below 0. */
    static long toSec1980(long ms1970) {
        return Math.max(0, (ms1970 - AltusPacket.get1970To1980MS()) / 1000);
    }

    static long toMs1970(long sec1980) {
        return sec1980 * 1000 + AltusPacket.get1970To1980MS();
    }

    public byte[] getData() {
        return _buf;
    }

    public int getDataLen() {
        return _buf.length;
    }
}
