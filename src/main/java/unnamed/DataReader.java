package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads level records: single bytes and signed big-endian shorts.
 */
public final class DataReader
{
    private final DataInputStream in;

    public DataReader(final InputStream in) {
        this.in = new DataInputStream(in);
    }

    /** The next byte, 0..255. */
    public int read() throws IOException {
        return this.in.readUnsignedByte();
    }

    /** The next two bytes as a signed big-endian short. */
    public int readShort() throws IOException {
        return this.in.readShort();
    }
}
