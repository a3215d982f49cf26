package kmi.tools;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Random-access storage in a file of a fixed size, kept open. */
public class RandomAccessStorageFile extends RandomAccessStorageBase {
    private final RandomAccessFile _file;

    /** Opens the file, creating it, and sets its length to size bytes. */
    public RandomAccessStorageFile(String fileName, long size) throws IOException {
        _file = new RandomAccessFile(fileName, "rw");
        if (_file.length() != size) _file.setLength(size);
    }

    public synchronized void seek(long pos) throws IOException {
        _file.seek(pos);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (_file.getFilePointer() + len > _file.length()) throw new EOFException("Write past the end of the storage");
        _file.write(b, off, len);
    }

    public synchronized void read(byte[] b, int off, int len) throws IOException {
        _file.readFully(b, off, len);
    }
}
