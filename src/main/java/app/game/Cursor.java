package app.game;

import java.io.InputStream;

import engine.core.DataReader;

/** The spot of the level that the hint points at, in map pixels. */
public final class Cursor {
    public static short x;
    public static short y;

    public static void load(InputStream stream) {
        x = DataReader.readShort(stream);
        y = DataReader.readShort(stream);
    }
}
