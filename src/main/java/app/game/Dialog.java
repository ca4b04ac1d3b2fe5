package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import engine.core.Config;
import engine.core.Keys;
import engine.core.PakLoader;
import engine.core.Sprite;
import engine.core.TextBox;

/**
 * The text table, the soft key labels and the pages around the game: the start page, the stage
 * title, the pause menu and the ending.
 */
public final class Dialog {
    /** The texts of texts.txt, one line per id. */
    public static final Dialog texts = new Dialog();
    /** The sprites of the menus and notices. */
    public static final Dialog ui    = new Dialog();
    public static final TextBox smallFont = new TextBox(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    public static final TextBox largeFont = new TextBox(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    public static final String gameTrack   = "/game.mid";
    public static final String clearTrack  = "/clear.mid";
    public static final String endingTrack = "/ending.mid";
    public static boolean needsRepaint;
    public static boolean introShown;
    // The highlighted pause menu item: 0 resume, 1 help, 2 exit; -1 while the menu is closed
    public static byte activeItem = -1;
    // 0 while the game runs, 1 the stage title, 4 the start page
    public static byte mode;

    public Sprite arrows;
    private char[][] lines;

    private static byte   leftKey  = -1;
    private static byte   rightKey = -1;
    private static char[] title;
    private static int    endingOffset;

    static void load(MIDlet midlet) {
        String[] l = PakLoader.loadLines("texts.txt", midlet);
        texts.lines = new char[l.length][];
        for (int i = 0; i < l.length; i++) {
            texts.lines[i] = l[i].toCharArray();
        }
    }

    public char[] get(int id) {
        return lines[id];
    }

    /** Text ids of the soft key labels, -1 for none. */
    public static void setSoftKeys(byte left, byte right) {
        leftKey  = left;
        rightKey = right;
    }

    /** Shows the stage title until GameThread has loaded the stage. */
    public static void showTitle(char[] chars) {
        title = chars;
        mode  = 1;
    }

    public static void setMode(byte m) {
        mode = m;
    }

    /** Runs the page while the game does not: Fire on the start page starts the stage. */
    public static void update() {
        if (mode == 4 && Keys.isPressed(196640)) {
            Keys.clear(196640);
            GameLoop.startLevel();
        }
    }

    public static void paint(Graphics g) {
        int w = Config.screenWidth, h = Config.screenHeight;
        if (mode == 4) {
            largeFont.drawChars(g, texts.get(1), w >> 1, h / 3, Graphics.TOP | Graphics.HCENTER);
            smallFont.drawChars(g, texts.get(3), w >> 1, (h << 1) / 3, Graphics.TOP | Graphics.HCENTER);
        } else if (mode != 0) {
            largeFont.drawChars(g, title, w >> 1, h >> 1, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            if (leftKey >= 0) {
                smallFont.drawChars(g, texts.get(leftKey), 2, h - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (rightKey >= 0) {
                smallFont.drawChars(g, texts.get(rightKey), w - 2, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    public static void openPause() {
        activeItem = 0;
        setSoftKeys((byte) 2, (byte) 0);
    }

    /** Up and down move through the menu; confirm resumes, shows the help text or exits. */
    public static void updatePause() {
        if (Keys.isPressed(4100)) {
            Keys.clear(4100);
            activeItem = (byte) ((activeItem + 2) % 3);
        } else if (Keys.isPressed(8448)) {
            Keys.clear(8448);
            activeItem = (byte) ((activeItem + 1) % 3);
        } else if (Keys.isPressed(196640)) {
            Keys.clear(196640);
            byte item  = activeItem;
            activeItem = -1;
            if (item == 0) {
                GameLoop.setState((byte) 0);
            } else if (item == 1) {
                Player.scrollText = texts.get(9);
                smallFont.wrap(Player.scrollText, Config.screenWidth - TextBox.marginX - (TextBox.padding << 1));
                GameLoop.setState((byte) 10);
            } else {
                Config.context.notifyDestroyed();
            }
        }
    }

    public static void paintPause(Graphics g, int cx, int cy) {
        int step = TextBox.lineHeight << 1;
        int top  = (cy >> 1) - (step * 3 >> 1);
        g.setColor(TextBox.fillColor);
        g.fillRect(cx >> 2, top - TextBox.padding, cx >> 1, step * 3 + (TextBox.padding << 1));
        for (int i = 0; i < 3; i++) {
            // Texts 4, 6 and 7: resume, help, exit; the highlighted one in the large font
            (i == activeItem ? largeFont : smallFont).drawChars(g, texts.get(i == 0 ? 4 : 5 + i), cx >> 1,
                    top + step * i, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void initEnding() {
        smallFont.wrap(texts.get(13), Config.screenWidth - TextBox.marginX - (TextBox.padding << 1));
        endingOffset = -Config.screenHeight;
    }

    /** The ending text rises through the screen, then starts again from the bottom. */
    public static void updateEnding() {
        if (++endingOffset > Config.screenHeight) {
            endingOffset = -Config.screenHeight;
        }
    }

    public static void paintEnding(Graphics g) {
        TextBox.drawBox(g, texts.get(13), endingOffset, Config.screenHeight / TextBox.lineHeight, 0, 0,
                Config.screenWidth, 0, TextBox.textColor);
    }
}
