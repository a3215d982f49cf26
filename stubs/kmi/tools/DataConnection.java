package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A two-way byte line to a peer: a socket or a serial port. */
public interface DataConnection {
    void connect() throws IOException;

    void disconnect();

    boolean isConnected();

    /** @return true when the line can take data to send */
    boolean isTxReady();

    InputStream getInputStream();

    OutputStream getOutputStream();
}
