package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.fazecast.jSerialComm.SerialPort;

/**
 * A serial port through jSerialComm. Settings are data bits, parity (N, E, O, M, S), stop bits
 * (1, 2) and flow control (H for RTS/CTS, X for XON/XOFF, anything else none), e.g. "8N1N".
 * Reads block until at least one byte has come.
 */
public class SimpleSerialPort implements DataConnection {
    private final String _name;
    private final int _baud;
    private final String _settings;
    private SerialPort _port;

    public SimpleSerialPort(String name, int baud, String settings) {
        _name = name;
        _baud = baud;
        _settings = settings.toUpperCase();
    }

    public void connect() throws IOException {
        if (isConnected()) return;
        SerialPort port;
        try {
            port = SerialPort.getCommPort(_name);
        }
        catch (RuntimeException e) {
            throw new IOException("No serial port " + _name, e);
        }
        int dataBits = _settings.length() > 0 ? Character.digit(_settings.charAt(0), 10) : 8;
        int parity = _settings.length() > 1 ? "NOEMS".indexOf(_settings.charAt(1)) : 0;
        int stopBits = _settings.length() > 2 && _settings.charAt(2) == '2' ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
        char flow = _settings.length() > 3 ? _settings.charAt(3) : 'N';
        port.setComPortParameters(_baud, dataBits > 0 ? dataBits : 8, stopBits, Math.max(parity, 0));
        port.setFlowControl(flow == 'H' ? SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED
                            : flow == 'X' ? SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED
                            : SerialPort.FLOW_CONTROL_DISABLED);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        if (!port.openPort()) throw new IOException("Cannot open serial port " + _name);
        _port = port;
    }

    public void disconnect() {
        if (_port != null) _port.closePort();
    }

    public boolean isConnected() {
        return _port != null && _port.isOpen();
    }

    public boolean isTxReady() {
        return isConnected();
    }

    public InputStream getInputStream() {
        return _port == null ? InputStream.nullInputStream() : _port.getInputStream();
    }

    public OutputStream getOutputStream() {
        return _port == null ? OutputStream.nullOutputStream() : _port.getOutputStream();
    }

    public String toString() {
        return _name + " " + _baud + " " + _settings;
    }
}
