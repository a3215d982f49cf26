package kmi.tools;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Messages to the user at five levels. Each level goes to its handler; a level with no handler
 * prints to the console.
 */
public class UserMsg {
    private static StringCallback _log, _debug, _info, _warning, _error, _critical;

    public static void setAllHandlers(StringCallback h) {
        _log = _debug = _info = _warning = _error = _critical = h;
    }

    public static void setDebugHandler(StringCallback h) {
        _debug = h;
    }

    public static void setInfoHandler(StringCallback h) {
        _info = h;
    }

    public static void setWarningHandler(StringCallback h) {
        _warning = h;
    }

    public static void setErrorHandler(StringCallback h) {
        _error = h;
    }

    public static void setCriticalErrorHandler(StringCallback h) {
        _critical = h;
    }

    public static void log(String msg) {
        send(_log, msg, false);
    }

    public static void debug(String msg) {
        send(_debug, msg, false);
    }

    public static void info(String msg) {
        send(_info, msg, false);
    }

    public static void warning(String msg) {
        send(_warning, msg, false);
    }

    public static void error(String msg) {
        send(_error, msg, true);
    }

    /** Reports an exception with its stack trace. */
    public static void error(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        error(sw.toString());
    }

    private static void send(StringCallback h, String msg, boolean isError) {
        if (h != null) h.handle(msg);
        else if (isError) System.err.println(msg);
        else System.out.println(msg);
    }
}
