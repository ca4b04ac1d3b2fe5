package app.game;

import java.io.InputStream;

import engine.core.Config;
import engine.core.DataReader;
import engine.core.Fixed;

/**
 * The level's start and its zones. In the stream, in tiles: short start column and row, byte zone
 * count, then per zone byte id (-1 the exit, else the message Input shows), short x, y, w, h.
 */
public final class Camera {
    public static int startX;
    public static int startY;
    private static int tileW;
    private static int tileH;
    private static int zoneCount;
    // Per zone: id, x, y, w, h in pixels, and 1 while it is armed
    private static int[] zones = new int[6 * 8];
    // Centre of the box of the last check
    private static int lastX;
    private static int lastY;

    public static void setTileSize(int w, int h) {
        tileW = w;
        tileH = h;
    }

    public static void load(InputStream stream, int[] header) {
        startX    = DataReader.readShort(stream) * tileW;
        startY    = DataReader.readShort(stream) * tileH;
        zoneCount = DataReader.readByte(stream);
        for (int i = 0; i < zoneCount * 6; i += 6) {
            zones[i]     = DataReader.readByte(stream);
            zones[i + 1] = DataReader.readShort(stream) * tileW;
            zones[i + 2] = DataReader.readShort(stream) * tileH;
            zones[i + 3] = DataReader.readShort(stream) * tileW;
            zones[i + 4] = DataReader.readShort(stream) * tileH;
            zones[i + 5] = 1;
        }
    }

    /** The view that centres the start; LevelMap clamps it to the map. */
    public static void getPosition(Fixed x, Fixed y) {
        x.setInt(startX - (Config.screenWidth >> 1));
        y.setInt(startY - (Config.screenHeight >> 1));
    }

    /** For a restart: the message zones are armed again, and the start moves to the checkpoint once one was reached. */
    public static void reset() {
        for (int i = 0; i < zoneCount * 6; i += 6) {
            zones[i + 5] = 1;
        }
        if (Player.spawnX >= 0) {
            startX = Player.spawnX;
            startY = Player.spawnY;
        }
    }

    /** The zone the box (map pixels) meets: -1 the exit, -2 none, else the message id. A message zone fires once. */
    public static int check(int x, int y, int w, int h) {
        lastX = x + (w >> 1);
        lastY = y + (h >> 1);
        for (int i = 0; i < zoneCount * 6; i += 6) {
            if (zones[i + 5] == 1 && LevelMap.overlaps(x, y, w, h, zones[i + 1], zones[i + 2], zones[i + 3], zones[i + 4])) {
                if (zones[i] < 0) {
                    return -1;
                }
                zones[i + 5] = 0;
                return zones[i];
            }
        }
        return -2;
    }

    /** Where the exit lies from the last checked box: 0 right, 1 left, 2 down, 3 up. */
    public static int direction() {
        for (int i = 0; i < zoneCount * 6; i += 6) {
            if (zones[i] < 0) {
                int dx = zones[i + 1] + (zones[i + 3] >> 1) - lastX;
                int dy = zones[i + 2] + (zones[i + 4] >> 1) - lastY;
                if (Math.abs(dx) >= Math.abs(dy)) {
                    return dx >= 0 ? 0 : 1;
                }
                return dy >= 0 ? 2 : 3;
            }
        }
        return 0;
    }
}
