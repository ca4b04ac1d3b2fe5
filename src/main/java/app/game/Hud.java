package app.game;

import javax.microedition.lcdui.Graphics;

import engine.core.Config;
import engine.core.TextBox;

public final class Hud {
    /** The notice icon beside the bar is held back while a box of the map covers the screen's foot. */
    public static boolean isHidden() {
        return LevelMap.state != 0;
    }

    /** The slot screen's background. */
    public static void paintBackground(Graphics g) {
        g.setColor(TextBox.fillColor);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        g.setColor(TextBox.frameColor);
        g.drawRect(1, 1, Config.screenWidth - 3, Config.screenHeight - 3);
    }
}
