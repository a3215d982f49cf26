package kmi.tools;

import java.io.EOFException;
import java.io.IOException;

/** Random-access storage of a fixed size in memory. */
public class RandomAccessStorageRAM extends RandomAccessStorageBase {
    private final byte[] _buf;
    private int _pos = 0;

    public RandomAccessStorageRAM(long size) {
        _buf = new byte[(int)size];
    }

    public synchronized void seek(long pos) throws IOException {
        if (pos < 0 || pos > _buf.length) throw new EOFException("Seek outside the storage: " + pos);
        _pos = (int)pos;
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (_pos + len > _buf.length) throw new EOFException("Write past the end of the storage");
        System.arraycopy(b, off, _buf, _pos, len);
        _pos += len;
    }

    public synchronized void read(byte[] b, int off, int len) throws IOException {
        if (_pos + len > _buf.length) throw new EOFException("Read past the end of the storage");
        System.arraycopy(_buf, _pos, b, off, len);
        _pos += len;
    }
}
