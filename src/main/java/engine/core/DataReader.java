package engine.core;

import java.io.IOException;
import java.io.InputStream;

/** Big-endian reads that never throw: a failed read gives 0 bits, so loaders need no try. */
public final class DataReader {
    public static int readInt(InputStream in) {
        return (readShort(in) << 16) | (readShort(in) & 0xFFFF);
    }

    public static short readShort(InputStream in) {
        return (short) ((read(in) << 8) | read(in));
    }

    public static byte readByte(InputStream in) {
        return (byte) read(in);
    }

    private static int read(InputStream in) {
        try {
            return in.read() & 0xFF;
        } catch (IOException e) {
            return 0;
        }
    }
}
