package app.game;

import javax.microedition.lcdui.Graphics;

import engine.core.Config;
import engine.core.Sound;
import engine.core.TextBox;

/** The player's progress: world and stage, checkpoint, events, hint, music and sounds. */
public final class Player {
    public static byte   world;
    public static byte   stage;
    public static byte   character;
    public static int    hintVisible;
    // The checkpoint, -1 while none was reached, and the width of its trigger
    public static short  spawnX = -1;
    public static short  spawnY = -1;
    public static short  spawnWidth;
    // The help text of state 10, scrolled up by scrollOffset pixels
    public static char[] scrollText;
    public static int    scrollPos;
    public static int    scrollOffset;

    private static final String altTrack = "/alt.mid";
    // How long a frame set by setFrame stays, in ticks
    private static final int FRAME_TICKS = 20;
    private static int frame;
    private static int frameTicks;
    private static int events;
    // Type-15 objects of the stage, the events to complete
    private static int goal;
    private static final byte[] fired = new byte[3];

    /** Plays sound effect id and gives its track. */
    public static String sound(byte id) {
        String track = "/sfx" + id + ".mid";
        Sound.playTimed(300, Config.soundVolume, track);
        return track;
    }

    /** 1 the alternate mode's music; 0 and 2 the game's. */
    public static void setMusic(int n) {
        Sound.play(n == 1 ? altTrack : Dialog.gameTrack);
    }

    public static void tick() {
        if (frameTicks > 0) {
            frameTicks--;
        }
        if (GameLoop.state == 10) {
            // The help text rises a pixel every other tick and starts over after lineCount pixels
            if ((++scrollPos >> 1) > TextBox.lineCount) {
                scrollPos = 0;
            }
            scrollOffset = scrollPos >> 1;
        }
    }

    /** The frame set by setFrame at the top, and the hint's marker on its spot. */
    public static void paint(Graphics g) {
        if (frameTicks > 0) {
            GameLoop.sprites.drawFrame(g, frame, Config.screenWidth >> 1, TextBox.marginY,
                    Graphics.TOP | Graphics.HCENTER);
        }
        if (hintVisible == 1) {
            Dialog.ui.arrows.drawFrame(g, 20, Cursor.x - LevelMap.scrollX, Cursor.y - LevelMap.scrollY,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** The stage and the events done of its goal, top right. */
    public static void paintOverlay(Graphics g, int cx) {
        Dialog.smallFont.drawChars(g, ((world + 1) + "-" + (stage + 1) + "  " + events + "/" + goal).toCharArray(),
                cx - 2, 2, Graphics.TOP | Graphics.RIGHT);
    }

    /** The stage keys work only in plain play, not while an actor comes for the avatar. */
    public static boolean canSkip() {
        return GameLoop.state == 0;
    }

    /** A box of the map opens: the hint and the frame give way. */
    public static void reset() {
        hintVisible = 0;
        frameTicks  = 0;
    }

    public static void resetStage() {
        spawnX = -1;
        spawnY = -1;
        events = 0;
        goal   = 0;
        for (int i = 0; i < fired.length; i++) {
            fired[i] = 0;
        }
    }

    public static void resetProgress() {
        world     = 0;
        stage     = 0;
        character = 0;
        Input.items = 0;
        Input.altMode  = 0;
    }

    /** The last stage of the last world clears the game. */
    public static void finishStage() {
        if (world == LevelMap.stages.length - 1 && stage == LevelMap.stages[world].length - 1) {
            GameLoop.setState((byte) 8);
        }
    }

    public static void onClear() {
        hintVisible = 0;
        frameTicks  = 0;
    }

    public static void completeEvent() {
        events++;
        setFrame(4);
    }

    /** Counts the triggers of a kind met in this stage; a dialog shows from the first on. */
    public static int trigger(byte kind) {
        return ++fired[kind];
    }

    /** Whether event n of the stage is done. */
    public static boolean has(int n) {
        return events > n;
    }

    public static void setFrame(int f) {
        frame      = f;
        frameTicks = FRAME_TICKS;
    }

    /** Called per entity table as the stage loads, with its count of type-15 objects. */
    public static void addGoals(int pak, byte count) {
        goal += count;
    }
}
