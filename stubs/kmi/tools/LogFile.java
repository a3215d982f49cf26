package kmi.tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A text log that is appended to. Past its size limit, the file is moved to name.old and a new
 * one started.
 */
public class LogFile {
    private final File _file;
    private BufferedWriter _out;
    private long _maxBytes = Long.MAX_VALUE;
    private int _checkEvery = 1;
    private int _nAppends = 0;

    public LogFile(String fileName) throws IOException {
        _file = new File(fileName);
        _out = new BufferedWriter(new FileWriter(_file, true));
    }

    /** Sets the size limit, which is checked once every checkEvery appends. */
    public void setMaxSize(long maxBytes, int checkEvery) {
        _maxBytes = maxBytes;
        _checkEvery = Math.max(1, checkEvery);
    }

    /** The message with a time stamp in front: the time given, or now when null. */
    public String getFormattedStr(Date time, String msg) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(time == null ? new Date() : time) + " " + msg;
    }

    /** @return false if the line could not be written */
    public synchronized boolean appendPreFormatted(String line) {
        try {
            if (++_nAppends % _checkEvery == 0 && _file.length() > _maxBytes) {
                _out.close();
                File old = new File(_file.getPath() + ".old");
                old.delete();
                _file.renameTo(old);
                _out = new BufferedWriter(new FileWriter(_file, true));
            }
            _out.write(line);
            _out.newLine();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    public synchronized void flush() {
        try {
            _out.flush();
        }
        catch (IOException e) {
            // reported by the next append
        }
    }
}
