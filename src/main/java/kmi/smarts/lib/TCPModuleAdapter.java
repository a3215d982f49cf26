package kmi.smarts.lib;

import java.net.ServerSocket;

import kmi.tools.DataConnection;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;

/**
 * Adapts a module for TCP socket connection(s) to a remote device
 * or from a remote client.
 * <p>
 * Uses the port number specified in configuration parameters if
 * "host" address for client connection not specified (i.e. "host"==null).
 * <p>
 * If specified host address is not null, then the module's adapter
 * will try to initiate the connection using the host address.
 */
public class TCPModuleAdapter implements ModuleConnectionAdapter {
    private DataConnection[] _dataCon = null;
    private Parameters _cfg = null;
    private String _host = null;
    private int _defaultPort = 0;
    private boolean _useServerDisconnect = false;

    /**
     * Constructor.  Host address = null.
     * 
     * @param cfg	Module's configuration.
     * @param defaultPort	Fall back value if port can't be found in configuration.
     */
    public TCPModuleAdapter(Parameters cfg, int defaultPort) {
	_cfg = cfg;
	_host = null;
	_defaultPort = defaultPort;
    }

    /**
     * Constructor.
     * 
     * @param cfg	Module's configuration.
     * @param defaultPort	Fall back value if port can't be found in configuration.
     * @param host	Host address.
     */
    public TCPModuleAdapter(Parameters cfg, String host, int defaultPort) {
	_cfg = cfg;
	_host = host;
	_defaultPort = defaultPort;
    }

    /**
     * Use the server disconnect method.
     */
    public void useServerDisconnect() {
        _useServerDisconnect = true;
    }

    /**
     * Makes a connection to the specified port in the module's configuration.
     */
    public DataConnection[] connect() throws Exception {
        // Closes any earlier connection first, so calling connect again does not leave the
        // previous socket open.
        disconnect();

	// DigitizerId is used only in client mode, as the prefix of the hardware-config keys
	// "<id>.TCPPort" and "<id>.Host".
	String digName = _cfg.getValue("DigitizerId", "");
        _dataCon = new DataConnection[1];

	// Server mode listens on TCPPort from the module config and falls back to defaultPort.
	if (_host == null) {
	    int port = _cfg.getInt("TCPPort", _defaultPort);
                 
            SimpleSocket ss = new SimpleSocket(new ServerSocket(port));
	    if (_useServerDisconnect) ss.useServerDisconnect();
	    _dataCon[0] = ss;
	} else {
	    // The hardware config may name the address and port; otherwise the given host and port are used.
	    int port = SMARTSModule.getHardwareConfig().getInt(digName+".TCPPort", _defaultPort);
	    String host = SMARTSModule.getHardwareConfig().getValue(digName+".Host", _host);
	    _dataCon[0] = new SimpleSocket(host, port);
	    _dataCon[0].connect();
	}

	return _dataCon;
    }

    /**
     * If connection exists then disconnects.
     */
    public void disconnect() {
        // The array always has length 1. This does nothing before the first connect.
        if (_dataCon != null && _dataCon[0] != null)
            _dataCon[0].disconnect();
    }

    /**
     * Returns the data connection.
     */
    public DataConnection[] getDataConnection() {
        return _dataCon;
    }
}
