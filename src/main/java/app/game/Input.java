package app.game;

import javax.microedition.lcdui.Graphics;

import engine.core.Config;
import engine.core.Entity;
import engine.core.Fixed;
import engine.core.Keys;
import engine.core.TextBox;

/** The avatar that the keys move, its items, its character slot and its effects. */
public final class Input {
    // The avatar, the effect over it and the event sequence
    public static Entity avatar;
    public static Entity effect;
    public static Entity sequence;
    // 5 while the avatar stands at an event; it is drawn over the foreground then
    public static byte   mode;
    public static byte   altMode;
    public static byte   selectedSlot;
    // Frames since the last effect started, counted up to cycleLength
    public static byte   cycleLength;
    public static byte   cycleFrame;
    // Items picked up and not yet used
    public static int    items;
    public static char[] messageText;
    // Lines of the box of each message a zone shows
    public static final int[] messageStyles = {3, 3};
    public static byte   messageIndex;
    public static int    messageTop;

    // Text id of each message a zone shows
    private static final short[] messages = {14, 15};
    private static final int SPEED = 3;
    // Most items the avatar carries
    private static final int MAX_ITEMS = 9;
    private static int    mapX;
    private static int    mapY;
    private static int    effectX;
    private static int    effectY;
    private static char[] effectText;

    public static int screenX() {
        return mapX - LevelMap.scrollX;
    }

    public static int screenY() {
        return mapY - LevelMap.scrollY;
    }

    public static int width() {
        return avatar.sprite.frameWidth(0);
    }

    public static int height() {
        return avatar.sprite.frameHeight(0);
    }

    /** Puts the avatar on the level's start, or on the checkpoint after a restart. */
    public static void place() {
        mapX = Camera.startX;
        mapY = Camera.startY;
        mode = 0;
        follow();
    }

    /** The camera keeps the avatar in the middle until it meets the map's edge. */
    private static void follow() {
        LevelMap.moveCamera(Fixed.fromInt(mapX - ((Config.screenWidth - width()) >> 1)),
                Fixed.fromInt(mapY - ((Config.screenHeight - height()) >> 1)), Config.screenWidth, Config.screenHeight);
    }

    public static void update() {
        mode = 0;
        int dx = 0, dy = 0;
        if (Keys.isPressed(16400)) {
            dx = -SPEED;
        } else if (Keys.isPressed(32832)) {
            dx = SPEED;
        }
        if (Keys.isPressed(4100)) {
            dy = -SPEED;
        } else if (Keys.isPressed(8448)) {
            dy = SPEED;
        }
        // Each axis is tried alone, so the avatar slides along a wall
        if (dx != 0 && !blocked(mapX + dx, mapY)) {
            mapX += dx;
        }
        if (dy != 0 && !blocked(mapX, mapY + dy)) {
            mapY += dy;
        }
        if ((dx | dy) != 0 && !avatar.isPlaying()) {
            avatar.setAnimation(1);
        }
        follow();
        avatar.update();
        if (cycleFrame <= cycleLength) {
            cycleFrame++;
        }
    }

    /** Walls: the world's blocking tiles, the tiles of layer 2 and the solid entities. */
    private static boolean blocked(int x, int y) {
        int w = width() - 1, h = height() - 1;
        return LevelMap.blockedAt(x, y) || LevelMap.blockedAt(x + w, y) || LevelMap.blockedAt(x, y + h)
                || LevelMap.blockedAt(x + w, y + h) || LevelMap.tileCode(x, y, w, h) != 0
                || LevelMap.hitsEntity(x, y, w + 1, h + 1);
    }

    public static void paint(Graphics g) {
        avatar.x = (short) screenX();
        avatar.y = (short) screenY();
        avatar.paint(g, Graphics.TOP | Graphics.LEFT);
        if (effect.isPlaying()) {
            effect.x = (short) (effectX - LevelMap.scrollX);
            effect.y = (short) (effectY - LevelMap.scrollY);
            effect.paint(g, Graphics.TOP | Graphics.LEFT);
            if (effectText != null) {
                Dialog.smallFont.drawChars(g, effectText, avatar.x + (width() >> 1), avatar.y - 2,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /** The avatar once more, over the foreground. */
    public static void paintOverlay(Graphics g) {
        avatar.paint(g, Graphics.TOP | Graphics.LEFT);
    }

    /** The items carried, beside the HUD at (x, y). */
    public static void paintAt(Graphics g, int x, int y) {
        Dialog.smallFont.drawChars(g, String.valueOf(items).toCharArray(),
                x + GameLoop.sprites.frameWidth(5) + 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A bar along the foot that fills while an effect's cycle runs. */
    public static void paintBar(Graphics g, int cy) {
        g.setColor(TextBox.frameColor);
        g.fillRect(0, cy - 2, Config.screenWidth * Math.min(cycleFrame, cycleLength) / Math.max(1, cycleLength), 2);
    }

    /** The avatar steps onto an event's target, given in screen pixels. */
    public static void moveTo(Fixed x, Fixed y) {
        mapX = x.toInt() + LevelMap.scrollX;
        mapY = y.toInt() + LevelMap.scrollY;
        mode = 5;
    }

    /** Picks up an item: anim 0 counts one, anim 1 two. False when the avatar carries all it can. */
    public static boolean pickUp(int anim) {
        if (items + anim + 1 > MAX_ITEMS) {
            return false;
        }
        items += anim + 1;
        GameLoop.startFlash((byte) anim);
        avatar.setAnimation(2);
        return true;
    }

    /** Uses an item on object j at (x, y); false when the avatar has none. */
    public static boolean useItem(int j, int x, int y) {
        if (items == 0) {
            return false;
        }
        items--;
        startEffect(-1, 0);
        effectX = x;
        effectY = y;
        GameLoop.showNotice(true, (byte) 0);
        return true;
    }

    /**
     * A message zone: its text shows in state 1, in the half of the screen the avatar is not in;
     * a box in the lower half stays above the HUD, so the notice beside it shows.
     */
    public static void showMessage(int i) {
        messageIndex = (byte) i;
        messageText  = Dialog.texts.get(messages[i]);
        Dialog.smallFont.wrap(messageText, Config.screenWidth - TextBox.marginX - (TextBox.padding << 1));
        int h = messageStyles[i] * TextBox.lineHeight + (TextBox.padding << 1);
        int hudTop = Config.screenHeight - GameLoop.sprites.frameHeight(5) - GameLoop.rowY[2];
        messageTop = screenY() < Config.screenHeight >> 1 ? hudTop - h - 2 : TextBox.marginY;
        GameLoop.setState((byte) 1);
    }

    /** State 1: the animations finish, then confirm closes the message. */
    public static void updateMessage() {
        avatar.update();
        effect.update();
        if (!avatar.isPlaying() && !effect.isPlaying() && Keys.isPressed(196640)) {
            Keys.clear(196640);
            GameLoop.setState((byte) 0);
        }
    }

    /** True while an effect plays; the game waits for it, so it is stepped here. */
    public static boolean isBlocking() {
        if (!effect.isPlaying()) {
            return false;
        }
        effect.update();
        return true;
    }

    public static boolean isAnimating() {
        return avatar.isPlaying();
    }

    /**
     * 0 free, 1 locked, 3 free with a change of form. Each world opens three more slots; slot 3
     * changes form.
     */
    public static byte statusOf(int slot) {
        if (slot == 3) {
            return 3;
        }
        return (byte) (slot < Player.world * 3 + 3 ? 0 : 1);
    }

    public static void selectSlot(int slot) {
        selectedSlot     = (byte) slot;
        Player.character = (byte) slot;
    }

    /** Plays effect animation anim over the avatar with text id text above it; -1 stops it, or shows no text. */
    public static void startEffect(int text, int anim) {
        effectText = text < 0 ? null : Dialog.texts.get(text);
        if (anim < 0) {
            effect.reset();
        } else {
            effect.setAnimation(anim);
        }
        effectX    = mapX;
        effectY    = mapY;
        cycleFrame = 0;
    }

    public static void resetEffects() {
        avatar.reset();
        effect.reset();
        effectText = null;
    }

    /** State 7: the event's sequence plays at its target. */
    public static void startSequence() {
        sequence.setAnimation(0);
    }

    public static void paintSequence(Graphics g, int cx, int cy) {
        // Placed when drawn: the camera may still move in the frame the sequence starts
        sequence.x = (short) (LevelMap.targetX - LevelMap.scrollX);
        sequence.y = (short) (LevelMap.targetY - LevelMap.scrollY);
        sequence.paint(g, Graphics.TOP | Graphics.LEFT);
        if (!sequence.isPlaying()) {
            Dialog.smallFont.drawChars(g, Dialog.texts.get(3), cx >> 1, cy - (TextBox.lineHeight << 1),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }
}
