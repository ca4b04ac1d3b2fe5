package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Config;
import engine.core.Sprite;

/** Specks drifting down over the map, cut from the shared image. */
public final class Effects {
    private static final int COUNT = 6;
    private static final int[] x = new int[COUNT];
    private static final int[] y = new int[COUNT];
    private static Image image;

    public static void init(Image img) {
        image = img;
        for (int i = 0; i < COUNT; i++) {
            x[i] = Config.screenWidth * i / COUNT + 7;
            y[i] = Config.screenHeight * ((i * 3) % COUNT) / COUNT;
        }
    }

    public static void update() {
        for (int i = 0; i < COUNT; i++) {
            // Odd specks fall twice as fast, and each comes back at the top
            y[i] = (y[i] + 1 + (i & 1)) % Config.screenHeight;
        }
    }

    public static void paint(Graphics g) {
        for (int i = 0; i < COUNT; i++) {
            Sprite.blit(g, image, x[i], y[i], 0, 0, 2, 2, Graphics.TOP | Graphics.LEFT, 0);
        }
    }
}
