package kmi.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * XModem file transfer over a DataConnection. The receiver asks for CRC-16 with 'C' and falls
 * back to the 8-bit checksum with NAK; it takes 128- and 1024-byte blocks and drops the SUB
 * padding of the last block. The sender follows whichever mode the receiver asks for and sends
 * 128-byte blocks, or 1024-byte ones after set1024().
 */
public class XModem {
    private static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18;
    private static final int SUB = 0x1A, CRC_ASK = 'C';
    private static final int MAX_TRIES = 10;
    private static final long START_WAIT_MS = 60000, ANSWER_WAIT_MS = 10000, ASK_WAIT_MS = 2000;

    private final DataConnection _con;
    private boolean _use1K = false;
    private String _error = "";

    public XModem(DataConnection con) {
        _con = con;
    }

    /** The sender uses 1024-byte blocks. */
    public void set1024() {
        _use1K = true;
    }

    /** Why the last transfer failed. */
    public String error() {
        return _error;
    }

    private boolean fail(String why) {
        _error = why;
        return false;
    }

    /** @return the next byte, or -1 when none arrives in time */
    private int read(long waitMs) throws IOException {
        InputStream in = _con.getInputStream();
        long end = System.currentTimeMillis() + waitMs;
        while (in.available() <= 0) {
            if (System.currentTimeMillis() > end || !_con.isConnected()) return -1;
            Misc.sleep(5);
        }
        return in.read();
    }

    /** Discards what arrives until the line is quiet. */
    private void purge() throws IOException {
        while (read(200) >= 0) {
            // drop it
        }
    }

    private void write(int b) throws IOException {
        OutputStream out = _con.getOutputStream();
        out.write(b);
        out.flush();
    }

    public boolean send(String fileName) {
        byte[] file;
        try {
            file = Files.readAllBytes(new File(fileName).toPath());
        }
        catch (IOException e) {
            return fail("File not found: " + fileName);
        }
        try {
            int c;
            long end = System.currentTimeMillis() + START_WAIT_MS;
            do {
                c = read(end - System.currentTimeMillis());
                if (c < 0) return fail("Timeout waiting for the receiver");
                if (c == CAN) return fail("Transfer cancelled by the receiver");
            } while (c != CRC_ASK && c != NAK);
            boolean crc = c == CRC_ASK;
            int block = 1;
            for (int pos = 0; pos < file.length; block++) {
                int size = _use1K && file.length - pos > 128 ? 1024 : 128;
                if (!sendBlock(block, file, pos, size, crc)) return false;
                pos += size;
            }
            for (int tries = 0; tries < MAX_TRIES; tries++) {
                write(EOT);
                if ((c = awaitAnswer()) == ACK) return true;
                if (c == CAN) return fail("Transfer cancelled by the receiver");
            }
            return fail("End of transfer not acknowledged");
        }
        catch (IOException e) {
            return fail("Connection lost: " + e.getMessage());
        }
    }

    /** @return ACK, NAK, CAN, or -1 on timeout; other bytes are skipped */
    private int awaitAnswer() throws IOException {
        long end = System.currentTimeMillis() + ANSWER_WAIT_MS;
        int c;
        do {
            c = read(end - System.currentTimeMillis());
        } while (c >= 0 && c != ACK && c != NAK && c != CAN);
        return c;
    }

    private boolean sendBlock(int block, byte[] file, int pos, int size, boolean crc) throws IOException {
        byte[] pkt = new byte[3 + size + (crc ? 2 : 1)];
        pkt[0] = (byte)(size == 1024 ? STX : SOH);
        pkt[1] = (byte)block;
        pkt[2] = (byte)~block;
        for (int i = 0; i < size; i++) pkt[3 + i] = pos + i < file.length ? file[pos + i] : (byte)SUB;
        if (crc) {
            CRC16 c = new CRC16();
            c.update(pkt, 3, size);
            ByteUtil.stuff2ByteInt(c.value, pkt, 3 + size);
        }
        else {
            pkt[3 + size] = (byte)checksum(pkt, 3, size);
        }
        for (int tries = 0; tries < MAX_TRIES; tries++) {
            OutputStream out = _con.getOutputStream();
            out.write(pkt);
            out.flush();
            int c = awaitAnswer();
            if (c == ACK) return true;
            if (c == CAN) return fail("Transfer cancelled by the receiver");
        }
        return fail("Too many errors sending block " + block);
    }

    private static int checksum(byte[] b, int off, int len) {
        int sum = 0;
        for (int i = off; i < off + len; i++) sum += b[i] & 0xff;
        return sum & 0xff;
    }

    public boolean receive(String fileName) {
        FileOutputStream out;
        try {
            out = new FileOutputStream(fileName);
        }
        catch (IOException e) {
            return fail("Cannot create " + fileName);
        }
        try (FileOutputStream file = out) {
            return receiveInto(file);
        }
        catch (IOException e) {
            return fail("Connection lost: " + e.getMessage());
        }
    }

    private boolean receiveInto(FileOutputStream file) throws IOException {
        boolean crc = true;
        int c = -1;
        for (int tries = 0; c != SOH && c != STX; tries++) {
            if (tries == MAX_TRIES) return fail("No sender");
            if (tries == 3) crc = false;
            write(crc ? CRC_ASK : NAK);
            c = read(ASK_WAIT_MS);
            if (c == CAN) return fail("Transfer cancelled by the sender");
        }
        ByteArrayOutputStream last = null;
        int expected = 1, errors = 0;
        while (true) {
            if (c == EOT) {
                write(ACK);
                if (last != null) file.write(trimPadding(last.toByteArray()));
                return true;
            }
            if (c == CAN) return fail("Transfer cancelled by the sender");
            byte[] block = c == SOH || c == STX ? readBlock(c == STX ? 1024 : 128, crc) : null;
            if (block == null) {
                if (++errors >= MAX_TRIES) {
                    write(CAN);
                    write(CAN);
                    return fail("Too many errors");
                }
                purge();
                write(NAK);
            }
            else if ((block[0] & 0xff) == (expected & 0xff)) {
                if (last != null) file.write(last.toByteArray());
                last = new ByteArrayOutputStream();
                last.write(block, 1, block.length - 1);
                expected++;
                errors = 0;
                write(ACK);
            }
            else if ((block[0] & 0xff) == ((expected - 1) & 0xff)) {
                write(ACK);
            }
            else {
                write(CAN);
                write(CAN);
                return fail("Block out of sequence");
            }
            c = read(ANSWER_WAIT_MS);
            if (c < 0) return fail("Timeout waiting for the sender");
        }
    }

    /** @return the block number then the data, or null if it did not arrive whole and correct */
    private byte[] readBlock(int size, boolean crc) throws IOException {
        byte[] b = new byte[2 + size + (crc ? 2 : 1)];
        for (int i = 0; i < b.length; i++) {
            int c = read(ANSWER_WAIT_MS);
            if (c < 0) return null;
            b[i] = (byte)c;
        }
        if ((b[0] & 0xff) != (~b[1] & 0xff)) return null;
        if (crc) {
            CRC16 c = new CRC16();
            c.update(b, 2, size);
            if (c.value != ByteUtil.toInt2(b, 2 + size)) return null;
        }
        else if (checksum(b, 2, size) != (b[2 + size] & 0xff)) {
            return null;
        }
        byte[] block = new byte[1 + size];
        block[0] = b[0];
        System.arraycopy(b, 2, block, 1, size);
        return block;
    }

    private static byte[] trimPadding(byte[] b) {
        int n = b.length;
        while (n > 0 && b[n - 1] == SUB) n--;
        byte[] t = new byte[n];
        System.arraycopy(b, 0, t, 0, n);
        return t;
    }
}
