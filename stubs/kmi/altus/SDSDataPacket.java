package kmi.altus;

import kmi.tools.ByteUtil;
import kmi.tools.CRC16;

/**
 * The data area of an SDS (streamed data) packet, types 0x8A live and 0x8B resent:
 * <pre>
 * 0 serial number (2)   2 stream (channel index) (1)   3 format: 0 = 24-bit samples, 1 = compressed
 * 4 data sequence number (4)   8 time tag, s since 1980 (4)   12 time tag ms (2)   14 samples (2)
 * 16 samples, then 2 zero bytes and the CRC16 of everything before those 4 bytes.
 * </pre>
 * Compressed samples are the first sample and then the differences, each in 1 byte (-64..63,
 * top bit 0), 2 bytes (-8192..8191, top bits 10) or 4 bytes (top bits 11). A block that would
 * not come out shorter is sent as 24-bit samples, so a packet never exceeds 20 + 3n bytes.
 * A NAK (type 0x89) carries instead: 0 command code (1)   1 NAK code (1)   2 sequence number (4)
 * 6 stream (1)   7 unused (1)   8 time tag of the block, s since 1980 (4), 0 if not known
 * 12 its ms (2).
 */
public class SDSDataPacket {
    private static final int NAK_TYPE = 0x89;
    private byte[] _buf;
    private int _len;
    private final int _type;
    private boolean _compress = false;

    /** An empty packet of at most maxSize bytes plus the 2 a buffer slot keeps for its length. */
    public SDSDataPacket(int maxSize) {
        _buf = new byte[Math.max(20, maxSize - 2)];
        _len = 20;
        _type = 0x8A;
    }

    /** A received data area of the given packet type. */
    public SDSDataPacket(byte[] data, int type) {
        _buf = data;
        _len = data.length;
        _type = type;
    }

    public void setSerialNo(int serialNo) {
        ByteUtil.stuff2ByteInt(serialNo, _buf, 0);
    }

    public void setStreamAndSeq(int stream, int seq) {
        ByteUtil.stuff1ByteInt(stream, _buf, 2);
        ByteUtil.stuffInt(seq, _buf, 4);
    }

    public void setCompression(boolean compress) {
        _compress = compress;
    }

    /** Stores the samples that fit, with the time of the first in ms since 1970. */
    public void setDataAndTime(long startTime, int[] samples, int nSamples) {
        long t = startTime - AltusPacket.get1970To1980MS();
        ByteUtil.stuffInt((int)(t / 1000), _buf, 8);
        ByteUtil.stuff2ByteInt((int)(t % 1000), _buf, 12);
        int n = Math.min(nSamples, (_buf.length - 20) / 3);
        ByteUtil.stuff2ByteInt(n, _buf, 14);
        int pos = _compress ? compress(samples, n) : -1;
        _buf[3] = (byte)(pos < 0 ? 0 : 1);
        if (pos < 0) {
            pos = 16;
            for (int i = 0; i < n; i++, pos += 3) {
                int s = Math.max(-0x800000, Math.min(0x7fffff, samples[i]));
                _buf[pos] = (byte)(s >> 16);
                ByteUtil.stuff2ByteInt(s, _buf, pos + 1);
            }
        }
        _len = pos + 4;
    }

    /** @return the end of the compressed samples, or -1 if they take no less room than 3n */
    private int compress(int[] samples, int n) {
        int pos = 16, last = 0;
        for (int i = 0; i < n; i++) {
            if (pos + 4 > 16 + 3 * n) return -1;
            int d = samples[i] - last;
            last = samples[i];
            if (d >= -64 && d < 64) {
                _buf[pos++] = (byte)(d & 0x7f);
            }
            else if (d >= -8192 && d < 8192) {
                ByteUtil.stuff2ByteInt(0x8000 | (d & 0x3fff), _buf, pos);
                pos += 2;
            }
            else {
                ByteUtil.stuffInt(0xc0000000 | (d & 0x3fffffff), _buf, pos);
                pos += 4;
            }
        }
        return pos;
    }

    /** Clears the 2 bytes before the CRC and writes the CRC16 of all before them. */
    public void setCRC() {
        CRC16 crc = new CRC16();
        crc.update(_buf, 0, _len - 4);
        ByteUtil.stuff2ByteInt(0, _buf, _len - 4);
        ByteUtil.stuff2ByteInt(crc.value, _buf, _len - 2);
    }

    public int getDataLen() {
        return _len;
    }

    public byte[] getBuf() {
        return _buf;
    }

    public int getStreamNo() {
        return ByteUtil.toInt1(_buf, _type == NAK_TYPE ? 6 : 2);
    }

    public int getDataSeqNo() {
        return ByteUtil.toInt4(_buf, _type == NAK_TYPE ? 2 : 4);
    }

    public int getNakCode() {
        return ByteUtil.toInt1(_buf, 1);
    }

    /** @return the time of the first sample in ms since 1980 */
    public long getTimetag() {
        return ByteUtil.toLong(_buf, 8, 4) * 1000 + ByteUtil.toInt2(_buf, 12);
    }

    /** @return n samples; those the packet does not hold are 0 */
    public int[] getScans(int n) {
        int[] out = new int[n];
        int count = Math.min(n, ByteUtil.toInt2(_buf, 14));
        int pos = 16, last = 0;
        for (int i = 0; i < count; i++) {
            if (_buf[3] == 0) {
                out[i] = (_buf[pos] << 16) | ByteUtil.toInt2(_buf, pos + 1);
                pos += 3;
                continue;
            }
            int b = ByteUtil.toInt1(_buf, pos);
            if ((b & 0x80) == 0) {
                last += (b << 25) >> 25;
                pos += 1;
            }
            else if ((b & 0x40) == 0) {
                last += (ByteUtil.toInt2(_buf, pos) << 18) >> 18;
                pos += 2;
            }
            else {
                last += (ByteUtil.toInt4(_buf, pos) << 2) >> 2;
                pos += 4;
            }
            out[i] = last;
        }
        return out;
    }
}
