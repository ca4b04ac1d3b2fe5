package engine.core;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font drawn with the phone's system font, and the text boxes drawn with the font given to
 * init(). Texts are broken into lines at '\n' by wrap(); a '\0' ends a text early.
 */
public final class TextBox {
    public static short lineCount;
    public static short visibleChars;
    public static int   lineHeight;
    public static int   padding     = 4;
    public static int   marginX     = 8;
    public static int   marginY     = 4;
    public static int   lineSpacing = 2;
    public static int   defaultY    = 24;
    public static int   frameColor  = 0xFFFFFF;
    public static int   fillColor   = 0x102060;
    public static int   textColor   = 0xFFFFFF;
    private static Sprite  border;
    private static TextBox font;
    // Where the seven border frames of drawWrapped go: in halves of the box, and their anchors
    private static final int[] BORDER_X = {0, 1, 2, 0, 2, 0, 2};
    private static final int[] BORDER_Y = {0, 0, 0, 1, 1, 2, 2};
    private static final int[] BORDER_ANCHOR = {Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER,
            Graphics.TOP | Graphics.RIGHT, Graphics.VCENTER | Graphics.LEFT, Graphics.VCENTER | Graphics.RIGHT,
            Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.RIGHT};

    private final Font face;
    private int spacing;

    public TextBox(Font face) {
        this.face = face;
    }

    public static void init(Sprite sprite, TextBox boxFont) {
        border     = sprite;
        font       = boxFont;
        lineHeight = boxFont.face.getHeight();
    }

    public int getSpacing() {
        return spacing;
    }

    /** Extra pixels between two characters. */
    public void setSpacing(int n) {
        spacing = n;
    }

    public void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
        int end = 0;
        while (end < chars.length && chars[end] != 0) {
            end++;
        }
        g.setColor(textColor);
        drawLine(g, chars, 0, end, x, y, anchor);
    }

    /** Draws chars[from..to) as one line; VCENTER works too, unlike Graphics.drawChars. */
    private void drawLine(Graphics g, char[] chars, int from, int to, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(chars, from, to) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(chars, from, to);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= face.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= face.getHeight();
        }
        g.setFont(face);
        for (int i = from; i < to; i++) {
            g.drawChar(chars[i], x, y, Graphics.TOP | Graphics.LEFT);
            x += face.charWidth(chars[i]) + spacing;
        }
    }

    private void drawLines(Graphics g, char[] chars, int from, int to, int x, int y, int step, int anchor) {
        int start = from;
        for (int i = from; i <= to; i++) {
            if (i == to || chars[i] == '\n') {
                drawLine(g, chars, start, i, x, y, anchor);
                y += step;
                start = i + 1;
            }
        }
    }

    private int width(char[] chars, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += face.charWidth(chars[i]) + spacing;
        }
        return w;
    }

    /** Breaks the text into lines no wider than width by turning spaces into '\n', in place. */
    public void wrap(char[] chars, int width) {
        int start = 0, space = -1;
        for (int i = 0; i < chars.length; i++) {
            // A break of an earlier wrap is undone first, so a text can be wrapped again
            if (chars[i] == '\n' || chars[i] == ' ') {
                chars[i] = ' ';
                space    = i;
            }
            if (space > start && width(chars, start, i + 1) > width) {
                chars[space] = '\n';
                start = space + 1;
            }
        }
    }

    private static int lines(char[] chars) {
        int n = 1;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                n++;
            }
        }
        return n;
    }

    private static void frame(Graphics g, int x, int y, int w, int h, int frame, int fill) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(frame);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * The dialog box along the foot of a screen w wide, showing visibleChars chars; kind2 is a
     * frame of the box sprite drawn on its top corner, -1 for none.
     */
    public static void draw(Graphics g, char[] chars, int kind, int kind2, int marginX, int marginY, int w, int lineSpacing, int padding) {
        int step = lineHeight + lineSpacing;
        int h = lines(chars) * step + (padding << 1);
        int x = marginX >> 1, y = Config.screenHeight - marginY - h;
        frame(g, x, y, w - marginX, h, frameColor, fillColor);
        if (kind2 >= 0) {
            border.drawFrame(g, kind2, x, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setColor(textColor);
        font.drawLines(g, chars, 0, Math.min(visibleChars, chars.length), x + padding, y + padding, step,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Steps a shown text: types one more char, or shows it whole on confirm. Returns true on the
     * confirm that comes once it is whole.
     */
    public static boolean show(char[] chars, boolean confirm) {
        if (visibleChars < chars.length) {
            visibleChars = confirm ? (short) chars.length : (short) (visibleChars + 1);
            return false;
        }
        return confirm;
    }

    /** A box rows lines high across a screen cx wide, its text scrolled up by offset pixels. */
    public static void drawBox(Graphics g, char[] chars, int offset, int rows, int frameColor, int fillColor, int cx, int y, int textColor) {
        int x = marginX >> 1, w = cx - marginX, h = rows * lineHeight + (padding << 1);
        frame(g, x, y, w, h, frameColor, fillColor);
        g.setClip(x, y + padding, w, h - (padding << 1));
        g.setColor(textColor);
        font.drawLines(g, chars, 0, chars.length, x + padding, y + padding - offset, lineHeight,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    }

    /**
     * chars[from..to) in the box (x, y, w, h), its lines placed by the horizontal part of anchor,
     * with sprite frames on the box's border: top-left, top, top-right, left, right, bottom-left
     * and bottom-right, -1 for none.
     */
    public static void drawWrapped(Graphics g, char[] chars, int from, int to, int x, int y, int w, int h, int anchor,
            int topLeft, int top, int topRight, int left, int right, int bottomLeft, int bottomRight,
            int textColor, Sprite sprite, TextBox font) {
        int[] frames = {topLeft, top, topRight, left, right, bottomLeft, bottomRight};
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] >= 0) {
                sprite.drawFrame(g, frames[i], x + ((w * BORDER_X[i]) >> 1), y + ((h * BORDER_Y[i]) >> 1),
                        BORDER_ANCHOR[i]);
            }
        }
        int lineX = x + padding;
        if ((anchor & Graphics.HCENTER) != 0) {
            lineX = x + (w >> 1);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + w - padding;
        }
        g.setColor(textColor);
        font.drawLines(g, chars, from, to, lineX, y + padding, font.face.getHeight(),
                Graphics.TOP | (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)));
    }
}
