package kmi.tools;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a TCP port from its construction; run() accepts connections for ever and hands
 * each one to the service provider.
 */
public class TCPServer implements Runnable {
    private final TCPServiceProvider _provider;
    private final int _port;
    private ServerSocket _server;

    public TCPServer(TCPServiceProvider provider, int port) {
        _provider = provider;
        _port = port;
        try {
            _server = new ServerSocket(port);
        }
        catch (IOException e) {
            UserMsg.error("TCPServer: cannot listen on port " + port + ": " + e.getMessage());
        }
    }

    public void run() {
        if (_server == null) return;
        while (!_server.isClosed()) {
            try {
                Socket s = _server.accept();
                _provider.provideService(new SimpleSocket(s));
            }
            catch (IOException e) {
                UserMsg.error("TCPServer " + _port + ": " + e.getMessage());
            }
        }
    }
}
