package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A TCP connection: a client to a host and port, or a server that accepts its one peer by
 * itself. A server frees its port on disconnect and listens again on the next connect; with
 * useServerDisconnect it keeps listening and only drops the peer.
 */
public class SimpleSocket implements DataConnection {
    private String _host;
    private int _port;
    private ServerSocket _server;
    private Socket _sock;
    private boolean _serverDisconnect = false;

    public SimpleSocket(String host, int port) {
        _host = host;
        _port = port;
    }

    public SimpleSocket(ServerSocket server) {
        _server = server;
        _port = server.getLocalPort();
        acceptInBackground();
    }

    /** An accepted connection, as a server hands it on. */
    SimpleSocket(Socket sock) {
        _sock = sock;
    }

    public void useServerDisconnect() {
        _serverDisconnect = true;
    }

    private void acceptInBackground() {
        final ServerSocket server = _server;
        Thread t = new Thread("SimpleSocket.accept:" + _port) {
            public void run() {
                try {
                    Socket s = server.accept();
                    synchronized (SimpleSocket.this) {
                        _sock = s;
                        SimpleSocket.this.notifyAll();
                    }
                }
                catch (IOException e) {
                    // the server was closed
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** A client connects; a server waits for its peer. */
    public synchronized void connect() throws IOException {
        if (isConnected()) return;
        if (_host != null) {
            _sock = new Socket(_host, _port);
            return;
        }
        if (_server == null || _server.isClosed()) {
            _server = new ServerSocket(_port);
            acceptInBackground();
        }
        else if (_sock != null) {
            acceptInBackground();
        }
        _sock = null;
        waitForPeer();
    }

    private synchronized Socket waitForPeer() {
        while (_sock == null && _server != null && !_server.isClosed()) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                break;
            }
        }
        return _sock;
    }

    public synchronized void disconnect() {
        try {
            if (_sock != null) _sock.close();
            if (_server != null && !_serverDisconnect) _server.close();
        }
        catch (IOException e) {
            // already closed
        }
        notifyAll();
    }

    public synchronized boolean isConnected() {
        return _sock != null && !_sock.isClosed();
    }

    public boolean isTxReady() {
        return isConnected();
    }

    /** The peer's stream; a server waits for its peer first. */
    public InputStream getInputStream() {
        try {
            return waitForPeer().getInputStream();
        }
        catch (Exception e) {
            return InputStream.nullInputStream();
        }
    }

    public OutputStream getOutputStream() {
        try {
            return waitForPeer().getOutputStream();
        }
        catch (Exception e) {
            return OutputStream.nullOutputStream();
        }
    }
}
