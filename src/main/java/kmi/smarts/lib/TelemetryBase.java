package kmi.smarts.lib;

import java.io.IOException;
import java.util.Vector;

import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/**
 * Establishes a client-server between a digitizer and
 * this module.  When the connection is established,
 * two worker threads (one for transmit and one for receive)
 * are spawned.
 * <p>
 * Derived module writers should provide an implementation
 * for the abstract methods.  The available data connection
 * is provided to the implementation via the read() method.
 * A copy of the data is stored in the _chDataBuf.  Outgoing
 * data should be converted to the native format of the
 * digitizer.
 * <p>
 * A new incoming connection forces the existing data
 * connection to be disconnected.
 */
public abstract class TelemetryBase extends SMARTSModule {
    /**
     * Handles each incoming connection accepted by _tcpServer.
     */
    private TCPServiceProvider _serviceProvider = new ServiceStarter();
    private TCPServer _tcpServer = null;

    // Data buffer size constants
    /** Number of seconds of CHDATA buffered (if available). */
    private final int _secondsBuffered = 300;
    private SMARTSData[] _chData = null;
    
    // Input/Output worker threads
    private RxWorker _rxWorker = null;
    private TxWorker _txWorker = null;
    private JVector _chDataBuf = null;

    /**
     * List of threads holding active client tcp connection(s).
     */
    protected Vector _clientList = null;

    /**
     * TCPport module listens on.
     */
    protected int _tcpPort = 0;

    /**
     * Chained data buffer size (Channel Data Message Buffer).
     */
    private int _bufSize = 0;

    private int _nChannels = 0;

    private int _pushBack = -1;

    private boolean _doingHouskeeping = false;

    protected void onCreate() throws SMARTSException {
	_tcpPort = getConfig().getInt("TCPPort", 9999);

	_clientList = new Vector();
	_tcpServer = new TCPServer(_serviceProvider, _tcpPort);

	new Thread(_tcpServer).start();
    }

    protected void onInit() {
	_nChannels = getHardwareConfig().getInt("NChannels", 1);
	// Sized for one message per channel per second over 300 seconds, plus one. For example, 3
	// channels gives 901 messages.
	_bufSize = 1 + _nChannels * _secondsBuffered;
	_chDataBuf = new JVector(this, _bufSize);
	_chDataBuf.removeAllElements();
    }

    protected void onArrival(String strmId, SMARTSData sd) {
	// Messages arriving while the module is disabled or shutting down are dropped.
	if (isEnabled() && !isShutdownPending()) {
	    synchronized (_chDataBuf) {
		// If tx thread not active then data is just pushed
		// on the stack without any processing.
		if (isDebugMask(8)) System.out.println("RX: "+sd.getUniqId());
		_chDataBuf.addElement(sd);

		// When full and no TxWorker exists, the oldest _bufSize/2 messages are dropped, e.g. 450
		// of 901. While a TxWorker exists, nothing is trimmed here.
		if (_chDataBuf.size() >= _bufSize) {
		    // Tells TxWorker to skip onTxDataAvailable while this trim runs.
		    _doingHouskeeping = true;
		    if (_txWorker == null) {
			// Reduce buffer size by half.
			_chDataBuf.doRemoveRange(0,_bufSize/2);
		    }
		    _doingHouskeeping = false;
		}

		// Wakes a TxWorker waiting up to 2 s on the buffer.
		_chDataBuf.notifyAll();
	    }
	}
    }
    
    protected void onShutdownPending() {
	chDataBufferClear();
    }

    protected abstract void onTxDataAvailable() throws java.io.IOException;
    protected abstract void onRxDataAvailable() throws java.io.IOException;
    protected abstract void onConnect() throws java.io.IOException;
    protected abstract void onDisconnect();

    /**
     * Counts a byte held in _pushBack as one extra available byte. Returns 0 when there is no
     * connection.
     */
    protected int nAvailable() throws java.io.IOException {
	int n = 0;
	if (_rxWorker != null) {
	    DataConnection dc = _rxWorker.connection();
	    if (dc != null) {
		dc.getInputStream();
		n = dc.getInputStream().available();
		if (_pushBack != -1) n++;
	    }
	}
	return n;
    }

    protected DataConnection dataCon() {
	if (_rxWorker != null) {
	    DataConnection dc = _rxWorker.connection();
	    if (dc != null) return dc;
	}
	return null;
    }

    /**
     * Returns the byte RxWorker read to detect incoming data before reading the stream, so
     * implementations never lose it. Returns -1 with no connection.
     */
    protected int read() throws java.io.IOException {
	if (_pushBack != -1) {
	    int t = _pushBack;
	    _pushBack = -1;
	    return t;
	}
	if (_rxWorker != null) {
	    DataConnection dc = _rxWorker.connection();
	    if (dc != null) {
		dc.getInputStream();
		return dc.getInputStream().read();
	    }
	}
	return -1;
    }

    /**
     * Returns "Telemetry".
     */
    public String getCategory() { return "Telemetry"; }

    /**
     * Returns number of channel data messages available.
     */
    public int chDataBufferNAvailable() {
	return _chDataBuf.size();
    }

    /**
     * Returns the nth (zero-referenced) data message.  If
     * there are not that many data messages available,
     * null is returned.  Module must clean-up by popping or
     * removing the contents of the buffer (unless the overfull
     * condition will automatically do it).
     */
    public SMARTSData chDataBufferGet(int n) {
	SMARTSData sd = null;
	synchronized (_chDataBuf) {
	    // Returns null when n is at or beyond the size.
	    if (_chDataBuf.size() > n) 
		sd = (SMARTSData)_chDataBuf.elementAt(n);
	}
	return sd;
    }

    /**
     * Pops oldest data message off stack, or null if empty.
     */
    public SMARTSData chDataBufferPop() {
	SMARTSData sd = null;
	synchronized (_chDataBuf) {
	    if (_chDataBuf.size() > 0) {
		sd = (SMARTSData)_chDataBuf.elementAt(0);
		_chDataBuf.removeElementAt(0);
	    }
	}
	return sd;
    }

    /**
     * Removes all data messages from stack.
     */
    public void chDataBufferClear() {
	_chDataBuf.removeAllElements();
    }

    /**
     * Removes the oldest N data messages from stack.
     */
    public void chDataBufferRemoveOldest(int n) {
	synchronized (_chDataBuf) {
	    // Clamps n, so asking for more than are present empties the buffer.
	    if (n > _chDataBuf.size()) 
		n = _chDataBuf.size();
	    _chDataBuf.doRemoveRange(0,n);
	}
    }
    
    /**
     * Allows one client at a time. A new connection disconnects the first listed client and waits
     * 2 s before starting its own RxWorker.
     */
    class ServiceStarter implements TCPServiceProvider {
	public void provideService(SimpleSocket ss) {
	    if (_clientList.size() > 0) {
		UserMsg.log(getName()+" Logoff forced by new telemetry connection");
		try {
		    // Kill it
		    ((RxWorker)_clientList.get(0)).disconnect();
		    Misc.sleep(2000);
		} catch (Exception ex) {}
	    }

	    _rxWorker = new RxWorker(TelemetryBase.this, getName(), ss);
	    _clientList.add(_rxWorker);
	    _rxWorker.start();
	}
    }

   private static class TxWorker extends Thread {
        private boolean _quit;
	private final TelemetryBase owner;

        public TxWorker(TelemetryBase owner, String name){
	    super(name);
	    this.owner = owner;
            _quit = false;
        }

        public void run() {
            setPriority(getPriority() - 1); 

            while (!_quit) {
		try {
		    // Waits at most 2 s per pass, so quit() is noticed even when no data arrives.
		    if (owner._chDataBuf.size() <= 0) {
			synchronized (owner._chDataBuf) {
			    owner._chDataBuf.wait(2000);
			}
		    }

		    // if still no data then skip (either it wasn't a
		    // data trigger or it was and the data was popped
		    // by someone else)
		    if (!_quit && owner._chDataBuf.size() > 0) {
			if (owner.isDebugMask(2)) 
			    UserMsg.debug(getName()+" Tx available.");

			// Skipped while onArrival is trimming the buffer. The data stays for a later pass.
			if (!owner._doingHouskeeping) owner.onTxDataAvailable();

			// Spaces out calls to onTxDataAvailable by at least 200 ms.
			Misc.sleep(200);
		    }
		} catch (Exception ex) { UserMsg.error(ex); Misc.sleep(200); }
	    }
	}
        
        public void quit() {
            _quit = true;
        }
    }
    
    private static class RxWorker extends Thread {
	protected DataConnection _dataCon;
	private final TelemetryBase owner;

	public RxWorker(TelemetryBase owner, String name, DataConnection dataCon){
	    super(name);
	    this.owner = owner;

	    _dataCon = null;
	    _dataCon = dataCon;
	}

	public void run() {
	    // Stops the TxWorker of any previous connection before starting a new one.
	    if (owner._txWorker != null) owner._txWorker.quit();

	    if (_dataCon.isConnected()) {
		// The Rx worker thread already has connection
		// data access works directly with thread (doesn't
		// use the formal adapter mechanism).
		owner._txWorker = new TxWorker(owner, getName());
		owner._txWorker.start();

		try {
		    owner.onConnect();
		} catch (Exception ex) {
		    disconnect();
		}

		UserMsg.log(getName()+" Connected: "+_dataCon.toString());
	    }

	    while (!owner.isQuit() && _dataCon.isConnected()) {
		try {
		    // Blocks for one byte only when none is pending. If onRxDataAvailable leaves _pushBack
		    // set, the next pass calls it again without reading.
		    if (owner._pushBack == -1) {
			int t = _dataCon.getInputStream().read();
			// End of stream or any exception ends the loop and tears down the connection.
			if (t == -1) throw new java.io.IOException("EOS");
			owner._pushBack = t;
		    }
		    if (owner.isDebugMask(1))
			UserMsg.debug(getName()+" Rx available.");

		    owner.onRxDataAvailable();
		} catch (Exception ex) {
		    break;
		}
	    }

	    // Teardown order: close the socket, notify the subclass, then stop the TxWorker. With no
	    // TxWorker left, onArrival trims the full buffer again.
	    disconnect();
	    UserMsg.log(getName()+" Disconnected");
	    owner.onDisconnect();
	    if (owner._txWorker != null) owner._txWorker.quit();
	    owner._txWorker = null;
	}

	public DataConnection connection() {
	    return _dataCon;
	}

	public void disconnect() {
	    interrupt();
	    if (_dataCon != null) _dataCon.disconnect();
	    // Removing itself keeps _clientList limited to live connections for ServiceStarter.
	    owner._clientList.remove(this);
	}
    }

    /**
     * Exposes Vector's protected removeRange. doRemoveRange(a,b) removes indices a to b-1.
     */
    static class JVector extends Vector {
	private final TelemetryBase owner;

	public JVector(TelemetryBase owner, int size) {
	    super(size);
	    this.owner = owner;
	}

	public synchronized void doRemoveRange(int a, int b) {
	    removeRange(a,b);
	}
    }
}
