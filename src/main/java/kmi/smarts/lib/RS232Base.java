package kmi.smarts.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;
import kmi.tools.UserMsg;

/**
 * Abstract class intended for modules that send/receive data via an RS-232 (serial)
 * port.    This class consolidates the common methods needed for doing this and provides
 * an easier way to implement the communications.
 * <br>
 * Call <b>beginRS232Session</b> to establish Tx/Rx RS232 data flow and <b>endRS232Session</b>
 * to disconnect the port.
 * <br>
 * Note if you use this class and forget to call <b>endRS232Session</b> it will be called
 * on your behalf when the class gets a <b>onQuit</b> event from the framework.
 *
 */
public abstract class RS232Base extends SMARTSModule
	{
	/**
	* Serial port sync table, used to interlock between modules sharing a port.
	*/
	private static Hashtable _syncTable = new Hashtable();
	/**
	* Serial port for our operations.
	*/
	private SimpleSerialPort _serialPort = null;
	/**
	* Worker used to monitor data arrivals.
	*/
	private DataArrivalWorker _dataArrivalWorker = null;
	/**
	* The category.
	*/
	public String getCategory() { return "Telemetry"; }

	/**
	* Open the serial (com) port.  The following Parameters in the Config are used to
	* determine the actual port configuration:
	* <ul>
	* <li><b>PortName</b>=&lt;com1, com2, ...&gt;  name of the port; no default
	* <li><b>BaudRate</b>=&lt;9600, 19200, 38400, 57600, etc&gt; speed of the port; default is 9600
	* <li><b>PortParams</b>=&lt;8n1u&gt; port settings; default is 8n1u
	* </ul>
	*/
	protected final boolean beginRS232Session()
		{
		// Config keys are PortName, BaudRate and PortParams. A missing PortName returns false
		// without touching the lock table.
		String name = getConfig().getValue("PortName");
		int baud = getConfig().getInt("BaudRate", 9600);
		String params = getConfig().getValue("PortParams", "8n1u");
		if (name == null) return false;
		// Let only one user at a time (synchronized usage for thread safety).
		synchronized(_syncTable)
			{
			// _syncTable is static, so the lock is shared by every RS232Base in this JVM. The key
			// is the exact name string, so "com1" and "COM1" are separate entries.
			String x = (String)_syncTable.get(name);
			// The port is already held, possibly by this same module, so false is returned and the
			// caller decides whether to retry.
			if (x != null) return false;
			// Lock out further requests for this port.
			_syncTable.put(name, "USED");
			}
		// Create the port from the given params.
		_serialPort = new SimpleSerialPort(name, baud, params);
		// The lock is taken before the port is created, so two modules cannot open the same port
		// at once. Any failure below must release it again.
		try {
			// Connect to the port (no exception or error means we're good).
			_serialPort.connect();
			// Look for arriving data at a regular rate.
			_dataArrivalWorker = new DataArrivalWorker(this);
			_dataArrivalWorker.start();
			return true;
			}
		catch (Exception ex)
			{
			// Cleared so that isRS232SessionActive reports false after a failed open.
			_serialPort = null;
			// Release the lock so a later attempt can open the port.
			synchronized(_syncTable)
				{
				_syncTable.remove(name);
				}
			}
		return false;
		}
	/**
	* This method is called when the data arrival worker detects that there is data
	* waiting in the serial port for us to process.   This event is detected regularly by this class
	* so we just expect this code to be called for each arriving data set.
	*/
	protected abstract void onRS232Arrival();
	/**
	* Send a byte array to the RS232 port for processing.  This just sends the characters to the
	* port.
	* @throws IOException If the characters could not be sent.
	*/
	protected final void writeRS232(byte [] data, int len) throws IOException
		{
		// Writes without a flush, unlike writeRS232wNL.
		_serialPort.getOutputStream().write(data, 0, len);
		}
	/**
	* Send a byte array to the RS232 port for processing, which will be followed by ASCII 13 (carriage return).
	* @throws IOException If the characters could not be sent.
	*/
	protected final void writeRS232wNL(byte [] data, int len) throws IOException
		{
		OutputStream out = _serialPort.getOutputStream();
		out.write(data, 0, len);
		out.write('\r');
		out.flush();
		}
	/**
	* Send a byte array to a modem as a command line which will be followed by ASCII 13 (carriage return).
	* @throws IOException If the characters could not be sent.
	*/
	protected final void writeModemCommand(byte [] data, int len) throws IOException
		{
		OutputStream out = _serialPort.getOutputStream();
		// Sends one byte at a time with a flush and a 100 ms pause, so a 10-byte command takes
		// about 1 s before the CR goes out.
		for(int i = 0; i < len; i ++)
			{
			out.write(data[i]);
			out.flush();
			// We seem to need this sleep otherwise we lose part of the command.  Wierd
			// but it is what it is.
			Misc.sleep(100);
			}
		out.write('\r');
		}
	/**
	* Send a byte array to a modem as a command line without a terminator.
	* @throws IOException If the characters could not be sent.
	*/
	protected final void writeModemCommandNoNL(byte [] data, int len) throws IOException
		{
		OutputStream out = _serialPort.getOutputStream();
		for(int i = 0; i < len; i ++)
			{
			out.write(data[i]);
			out.flush();
			// We seem to need this sleep otherwise we lose part of the command.  Wierd
			// but it is what it is.
			Misc.sleep(100);
			}
		}
	/**
	* Get any pending bytes from the RS232.
	* @param data A byte array to accept the data, should be large enough to accept all the data.
	* @returns The number of bytes actually read to <b>data</b>.
	* @throws IOException If the characters could not be read.
	*/
	protected final int readRS232(byte [] data) throws IOException
		{
		int x = 0;
		if (_serialPort.getInputStream().available() > 0)
			{
			// Reads at most data.length bytes, and the rest waits for the next call. Returns 0
			// without blocking when nothing is waiting.
			x = _serialPort.getInputStream().read(data);
			if (isDebugMask(0x800000))
				UserMsg.debug(getName()+"Rx: "+new String(data, 0, x));
			}
		return x;
		}
	/**
	* Get the number of bytes available to be read from the RS232.
	*/
	protected final int bytesAvailable()
		{
		int x = 0;
		// Errors are logged and reported as 0 bytes available.
		try { x = _serialPort.getInputStream().available(); }
		catch (Exception ex) { UserMsg.error(ex); }
		return x;
		}
	/**
	* Call to shutdown the RS232 port and disconnect from it.
	*/
	protected final void endRS232Session()
		{
		// Stop data arrival monitoring
		if (_dataArrivalWorker != null)
			{
			// The worker is interrupted before the port is closed. Once interrupted, an exception
			// from the closing stream is not logged.
			_dataArrivalWorker.interrupt();
			_dataArrivalWorker = null;
			}
		// Only a module whose session began holds the lock; another module may hold the port.
		boolean held = _serialPort != null;
		if (_serialPort != null)
			{
			_serialPort.disconnect();
			_serialPort = null;
			}
		// Unlock the port.
		if (held) synchronized(_syncTable)
			{
			// The lock is released by the configured PortName, or "" when unset. Repeated calls
			// are harmless because both fields are null-checked first.
			_syncTable.remove(getConfig().getValue("PortName", ""));
			}
		}
	/**
	* Reports if the RS232 port is in use.
	*/
	protected final boolean isRS232SessionActive()
		{
		if (_serialPort == null) return false;
		return true;
		}
	/**
	* Event called by framework to handle shutdown, we'll override to kill our interlock with the
	* serial port.
	*/
	protected void onQuit()
		{
		endRS232Session();
		}

	// ************************************************************************************************
	// Inner classes.
	// ************************************************************************************************

	/**
	* Data arrival checker.  This class just loops on available() because we really don't
	* have a simple event mechanism to work off and that's what we want for now.
	*/
	private static class DataArrivalWorker extends Thread
		{
		/**
		* Linked RS232 object.
		*/
		private final RS232Base base;

		// ************************************************************************************************
		// Instantaneous methods
		// ************************************************************************************************

		/**
		* Create a new worker.
		* @param owner The parent whose methods and properties we'll manipulate.
		*/
		private DataArrivalWorker(RS232Base owner)
			{
			base = owner;
			}
		/**
		* Thread entry function, dispatches out to an instantaneous method to
		* avoid scope problems.
		*/
		public void run() { arrivalCheck(); }
		/**
		* The logic loop for processing arriving data packets.
		*/
		private void arrivalCheck()
			{
			try {
				InputStream in = base._serialPort.getInputStream();
				int count;
				// Throttle returns to eliminate busy wait.
				final int interval = 10;
				// With interval 10 and delta 5, idle sleeps run 10, 15, 20 ... 80 ms, then stay at
				// 80. Any arriving data resets the sleep to 10.
				final int maxInterval = 8 * interval;
				final int delta = interval >> 1;
				int intervalCounter = interval;
				while ( !isInterrupted() )
					{
					// Check whether any inbound data is waiting
					if ((count = in.available()) < 1)
						{
						// Throttle to keep CPU load to a minimum.  We'll increase the wait time if we see no data,
						// then knock it back down to the original wait time if we do detect some.
						try { sleep(intervalCounter); } catch (InterruptedException ie) { break; }
						if (intervalCounter < maxInterval) intervalCounter += delta;
						continue;
						}
					if (base.isDebugMask(0x400000))
						UserMsg.debug(getName()+"Rx available: "+count);
					intervalCounter = interval;
					// The handler runs on this thread and must consume the bytes. Otherwise
					// available() stays above 0 and the handler is called again at once.
					base.onRS232Arrival();
					Thread.yield();
					}
				}
			catch (Exception ex) { if (!isInterrupted()) UserMsg.error(ex); }
			}
		}
	}
