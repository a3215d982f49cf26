package kmi.tools;

import java.io.IOException;

/** Storage of a fixed size read and written at a position, like a random-access file. */
public abstract class RandomAccessStorageBase {
    public abstract void seek(long pos) throws IOException;

    public abstract void write(byte[] b, int off, int len) throws IOException;

    /** Reads len bytes; reading past the end throws. */
    public abstract void read(byte[] b, int off, int len) throws IOException;
}
