package kmi.altus;

import java.io.IOException;
import java.io.InputStream;

import kmi.tools.ByteUtil;
import kmi.tools.CRC16;

/**
 * A packet of the recorder's block protocol, as both ends write and read it on the line:
 * <pre>
 * [0]    SYNC (0x16)
 * [1]    type code          [2]    sequence number
 * [3..4] destination id     [5..6] source id
 * [7..8] data length n      [9..]  n data bytes
 * then the CRC16 of bytes 1 .. 8+n, high byte first.
 * </pre>
 * Numbers are big-endian. Times inside packets count from 1980-01-01 00:00 GMT.
 */
public class AltusPacket {
    public static final int SYNC = 0x16;
    public static final int HEADER_LEN = 9;
    /** Waiting for the start of a packet gives up after this long. */
    public static final long PACKET_TIMEOUT_MS = 30000;
    /** Inside a packet, each byte must follow within this time. */
    public static final long BYTE_TIMEOUT_MS = 5000;
    /** The most data a packet carries (a 4096-byte file block); a longer header is no packet's. */
    public static final int MAX_DATA_LEN = 4096;
    private static final long MS_1970_TO_1980 = 315532800000L;

    /** The whole frame, checksum included. */
    protected byte[] _buf;

    /** A packet to send; len bytes of data are taken (none when data is null). */
    public AltusPacket(byte type, int seq, int destination, int source, int len, byte[] data) {
        if (data == null || len < 0) len = 0;
        len = Math.min(len, data == null ? 0 : data.length);
        _buf = new byte[HEADER_LEN + len + 2];
        _buf[0] = (byte)SYNC;
        _buf[1] = type;
        _buf[2] = (byte)seq;
        ByteUtil.stuff2ByteInt(destination, _buf, 3);
        ByteUtil.stuff2ByteInt(source, _buf, 5);
        ByteUtil.stuff2ByteInt(len, _buf, 7);
        if (len > 0) System.arraycopy(data, 0, _buf, HEADER_LEN, len);
        ByteUtil.stuff2ByteInt(checksum(_buf, len), _buf, HEADER_LEN + len);
    }

    /**
     * Reads the next packet from the line, skipping anything before its SYNC.
     * @throws AltusPacketException "Packet timeout." when none starts in time, "Bad checksum.", or
     *         "Bad length." for a header longer than any packet (the reader then looks for the
     *         next SYNC, as after a start in the middle of a packet)
     * @throws IOException when the line is closed
     */
    public AltusPacket(InputStream in) throws IOException, AltusPacketException {
        this(in, false);
    }

    /** With commandEscape, a backslash outside a packet throws "Command mode.". */
    protected AltusPacket(InputStream in, boolean commandEscape) throws IOException, AltusPacketException {
        long end = System.currentTimeMillis() + PACKET_TIMEOUT_MS;
        int b;
        while ((b = next(in, end)) != SYNC) {
            if (commandEscape && b == '\\') throw new AltusPacketException("Command mode.");
        }
        byte[] head = new byte[HEADER_LEN];
        head[0] = (byte)SYNC;
        for (int i = 1; i < HEADER_LEN; i++) head[i] = (byte)next(in, System.currentTimeMillis() + BYTE_TIMEOUT_MS);
        int len = ByteUtil.toInt2(head, 7);
        if (len > MAX_DATA_LEN) throw new AltusPacketException("Bad length.");
        _buf = new byte[HEADER_LEN + len + 2];
        System.arraycopy(head, 0, _buf, 0, HEADER_LEN);
        for (int i = HEADER_LEN; i < _buf.length; i++) {
            _buf[i] = (byte)next(in, System.currentTimeMillis() + BYTE_TIMEOUT_MS);
        }
        if (checksum(_buf, len) != ByteUtil.toInt2(_buf, HEADER_LEN + len)) {
            throw new AltusPacketException("Bad checksum.");
        }
    }

    private static int next(InputStream in, long end) throws IOException, AltusPacketException {
        while (in.available() <= 0) {
            if (System.currentTimeMillis() > end) throw new AltusPacketException("Packet timeout.");
            try {
                Thread.sleep(5);
            }
            catch (InterruptedException e) {
                throw new AltusPacketException("Packet timeout.");
            }
        }
        int b = in.read();
        if (b < 0) throw new IOException("Connection closed");
        return b;
    }

    private static int checksum(byte[] frame, int len) {
        CRC16 crc = new CRC16();
        crc.update(frame, 1, HEADER_LEN - 1 + len);
        return crc.value;
    }

    /** Milliseconds from 1970-01-01 to 1980-01-01 GMT, where packet times start. */
    public static long get1970To1980MS() {
        return MS_1970_TO_1980;
    }

    public int getTypeCode() {
        return ByteUtil.toInt1(_buf, 1);
    }

    public int getSeqNo() {
        return ByteUtil.toInt1(_buf, 2);
    }

    public int getSourceId() {
        return ByteUtil.toInt2(_buf, 5);
    }

    public int getDataLen() {
        return ByteUtil.toInt2(_buf, 7);
    }

    /** A copy of the data bytes. */
    public byte[] getData() {
        byte[] d = new byte[getDataLen()];
        System.arraycopy(_buf, HEADER_LEN, d, 0, d.length);
        return d;
    }

    /** The whole frame. */
    public byte[] getBuf() {
        return _buf;
    }

    /** The bytes to write on the line. */
    public byte[] prepForTx() {
        return _buf;
    }
}
