package kmi.altus;

import java.io.IOException;
import java.io.InputStream;

/**
 * A block-protocol packet on the recorder's side of the line. Reading one also watches for a
 * user at a terminal: a backslash outside a packet throws AltusPacketException("Command mode.").
 */
public class AltusEmulationPacket extends AltusPacket {
    public AltusEmulationPacket(byte type, int seq, int destination, int source, int len, byte[] data) {
        super(type, seq, destination, source, len, data);
    }

    public AltusEmulationPacket(InputStream in) throws IOException, AltusPacketException {
        super(in, true);
    }
}
