package kmi.smarts.lib;

/**
 * Child class of StatusPkt with methods specific to StatusPkt of
 * type 0.
 */
public class StatusPkt_0 extends StatusPkt {
    /** byte val of type */
    static private final int _TYPE = 0;

    /**
     * The run-log tail uses bytes 80..600 of _buf and the error-log tail uses bytes 601..1279.
     * Each field holds at most End-Start characters, e.g. 600-80 = 520.
     */
    private static final int _runLogTailStart = DATA_OFFSET;
    private static final int _runLogTailEnd = 600;
    private static final int _errorLogTailStart = 601;
    private static final int _errorLogTailEnd = 1279;


    public StatusPkt_0() {
	super();
	setType(_TYPE);
    }

    /**
     * Creates a StatusPkt_0 from a StatusPkt.
     */
    public StatusPkt_0(StatusPkt p) {
	super(p);
    }

    /**
     * Clears data buffer and sets the type to 0.
     */
    public void clear() {
	super.clear();
	setType(_TYPE);
    }

    // string attributes and their accessor methods
    /**
     * Returns run-log-tail as string.
     */
    public String getRunLogTail() {
	// Reads up to the first zero byte. If no zero is found, it returns the full End-Start bytes,
	// e.g. 520 bytes starting at offset 80.
	int l = _runLogTailEnd-_runLogTailStart;
	for (int i=_runLogTailStart; i<=_runLogTailEnd; i++) {
	    if (_buf[i] == 0) {
		l = i-_runLogTailStart;
		break;
	    }
	}
        return new String(_buf, _runLogTailStart, l);
    }

    /**
     * Sets run-log-tail as string.
     */
    public void setRunLogTail(String rlt) {
	int i, l, n;

	l = rlt.length();
	n = _runLogTailEnd-_runLogTailStart;
	// A string of 520 characters or more keeps only its last 520 characters, because i skips the
	// head. A shorter string gets a zero terminator right after it.
	if (l < n) {
	    i = 0;
	    _buf[_runLogTailStart+l] = 0; 
	} else {
	    i = l-n;
	    l = n;
	}

	// Each char is narrowed to its low 8 bits.
	for (int k=0; k<l; k++)
	    _buf[k+_runLogTailStart] = (byte)rlt.charAt(k+i);
    }

    /**
     * Returns error-log-tail as string.
     */
    public String getErrorLogTail() {
	int l = _errorLogTailEnd-_errorLogTailStart;
	for (int i=_errorLogTailStart; i<=_errorLogTailEnd; i++) {
	    if (_buf[i] == 0) {
		l = i-_errorLogTailStart;
		break;
	    }
	}
        return new String(_buf, _errorLogTailStart, l);
    }

    /**
     * Sets error-log-tail as string.
     */
    public void setErrorLogTail(String elt) {
	int i, l, n;

	l = elt.length();
	// The error-log field holds 1279-601 = 678 characters. Longer strings keep only their last 678
	// characters.
	n = _errorLogTailEnd-_errorLogTailStart;
	if (l < n) {
	    i = 0;
	    _buf[_errorLogTailStart+l] = 0; 
	} else {
	    i = l-n;
	    l = n;
	}

	for (int k=0; k<l; k++)
	    _buf[k+_errorLogTailStart] = (byte)elt.charAt(k+i);
    }
}
