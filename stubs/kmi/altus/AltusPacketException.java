package kmi.altus;

/** A packet that could not be read from the line: timeout, bad checksum or a switch of mode. */
public class AltusPacketException extends Exception {
    private static final long serialVersionUID = 1L;

    public AltusPacketException(String msg) {
        super(msg);
    }
}
