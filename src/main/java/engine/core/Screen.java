package engine.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.game.Dialog;
import app.game.GameLoop;

/** The game's canvas: its thread runs the frames, and its keys go to Keys. */
public final class Screen extends Canvas implements Runnable {
    private static final int FRAME_MS = 50;
    private static boolean cleared;

    public Screen() {
        setFullScreenMode(true);
    }

    /** The next frame starts from a black screen, so nothing of a closed box stays. */
    public static void clear() {
        cleared = true;
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            // While a page of Dialog shows (start page, stage title) the game does not run
            if (Dialog.mode == 0) {
                GameLoop.update();
            } else {
                Dialog.update();
            }
            repaint();
            serviceRepaints();
            long left = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 0 ? left : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (cleared || Dialog.mode != 0) {
            cleared = false;
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (Dialog.mode == 0) {
            GameLoop.render(g, getWidth(), getHeight());
        }
        Dialog.paint(g);
    }

    protected void keyPressed(int keyCode) {
        Keys.press(keyCode);
    }

    protected void keyReleased(int keyCode) {
        Keys.release(keyCode);
    }
}
