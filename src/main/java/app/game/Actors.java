package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Config;
import engine.core.DataReader;
import engine.core.Sprite;

/**
 * The level's characters, entity table 3: int count, then per actor byte sprite (index into
 * list), byte animation, short x, short y. One that sees the avatar walks to it, and when it
 * reaches it the stage starts again from the checkpoint.
 */
public final class Actors {
    public static final Sprite[] list = new Sprite[4];

    private static final int MAX   = 8;
    private static final int SIGHT = 48;
    private static final int SPEED = 1;
    // Per actor: sprite, animation, x, y, home x, home y
    private static short[] table;
    private static int[]   frame;
    private static int     count;
    // The actor walking to the avatar, -1 for none
    private static int     chaser = -1;
    private static Image   mark;

    public static void init() {
        table = new short[MAX * 6];
        frame = new int[MAX];
    }

    /** The image the alert mark is cut from. */
    public static void init(Image image) {
        mark = image;
    }

    public static void load(InputStream stream) {
        count = DataReader.readInt(stream);
        for (int i = 0; i < count * 6; i += 6) {
            table[i]     = DataReader.readByte(stream);
            table[i + 1] = DataReader.readByte(stream);
            table[i + 4] = DataReader.readShort(stream);
            table[i + 5] = DataReader.readShort(stream);
        }
        restore();
    }

    /** Every actor back home, none walking. */
    public static void restore() {
        chaser = -1;
        for (int i = 0; i < count * 6; i += 6) {
            table[i + 2] = table[i + 4];
            table[i + 3] = table[i + 5];
        }
    }

    public static boolean isBusy() {
        return chaser >= 0;
    }

    public static void update() {
        animate();
        int x = LevelMap.scrollX + Input.screenX(), y = LevelMap.scrollY + Input.screenY();
        int w = Input.width(), h = Input.height();
        if (chaser < 0) {
            for (int i = 0; i < count * 6; i += 6) {
                if (LevelMap.withinRadius(table[i + 2], table[i + 3], x, y, SIGHT)) {
                    chaser = i;
                    GameLoop.setState((byte) 5);
                    return;
                }
            }
            return;
        }
        table[chaser + 2] += x > table[chaser + 2] ? SPEED : x < table[chaser + 2] ? -SPEED : 0;
        table[chaser + 3] += y > table[chaser + 3] ? SPEED : y < table[chaser + 3] ? -SPEED : 0;
        Sprite s = list[table[chaser]];
        int f = s.getFrame(table[chaser + 1], 0);
        if (LevelMap.overlaps(x, y, w, h, table[chaser + 2], table[chaser + 3], s.frameWidth(f), s.frameHeight(f))) {
            LevelMap.loadLevel(Player.world, Player.stage, Config.context, Config.screenWidth, Config.screenHeight, true);
            Input.place();
            GameLoop.setState((byte) 0);
        }
    }

    /** Steps the actors' animations where they stand. */
    public static void animate() {
        for (int i = 0; i < count; i++) {
            frame[i] = (frame[i] + 1) % list[table[i * 6]].sequenceLength(table[i * 6 + 1]);
        }
    }

    /** State 5: the alert mark over the actor that walks to the avatar. */
    public static void paint(Graphics g) {
        if (chaser >= 0) {
            Sprite.blit(g, mark, table[chaser + 2] - LevelMap.scrollX, table[chaser + 3] - LevelMap.scrollY - 2,
                    0, 0, 6, 6, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
    }

    /** The actors within the view w by h. */
    public static void paintLayer(Graphics g, int w, int h) {
        for (int i = 0; i < count; i++) {
            Sprite s = list[table[i * 6]];
            int f = s.getFrame(table[i * 6 + 1], frame[i]);
            int x = table[i * 6 + 2], y = table[i * 6 + 3];
            if (LevelMap.overlaps(LevelMap.scrollX, LevelMap.scrollY, w, h, x, y, s.frameWidth(f), s.frameHeight(f))) {
                s.drawFrame(g, f, x - LevelMap.scrollX, y - LevelMap.scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
