/*
 * Drives the game running in MicroEmulator's headless mode. The game is started once, and every
 * test then shares that MIDlet and its static state. Each test begins with play, which resets to a
 * chosen stage. Input goes in through Keys.press and Keys.release, or by writing the game's static
 * fields directly, and results are read back from those fields, polling with waitFor.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import engine.core.Fixed;
import engine.core.Keys;
import engine.core.TextBox;

/**
 * What a player does, played on the real MIDlet in MicroEmulator's headless mode: keys go in through Keys as
 * the Screen hands them on, and the avatar is set on a spot of the shipped level with Input.moveTo.
 */
public class GameTest {
    /**
     * These are the key codes Keys.bit maps to bits 12 to 18; FIRE, -5, becomes 1 << 16.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void startMidlet() {
        // Headless is started only while no avatar exists yet, so a MIDlet already running in this
        // JVM is reused.
        if (Input.avatar == null) {
            // The records live in memory, and the MIDlet's classes are loaded by the system class
            // loader, so the test reads the same static fields the game writes.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "app.game.Game"});
        }
        waitFor(() -> Input.avatar != null);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 8 seconds; on timeout the failure reports the game, map and
        // page states.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out in state " + GameLoop.state + ", map state " + LevelMap.state + ", page " + Dialog.mode);
            }
            pause(20);
        }
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds a key over several frames, as a thumb does. */
    static void hold(int keyCode, int ms) {
        Keys.press(keyCode);
        pause(ms);
        Keys.release(keyCode);
        // At about 50 ms a frame, this 120 ms gives the game loop at least two frames to see the
        // released bit before the next step.
        pause(120);
    }

    static void tap(int keyCode) {
        hold(keyCode, 150);
    }

    /** From the start page, Fire plays the stage. */
    static void play(int world, int stage) {
        // Waits until page 1 has closed, then clears key bits left over from earlier tests.
        waitFor(() -> Dialog.mode != 1);
        Keys.clearAll();
        Dialog.introShown = true;
        Player.world = (byte) world;
        Player.stage = (byte) stage;
        Player.resetStage();
        Input.items = 0;
        // The fields above choose the stage and skip the intro; page 4 is the start page, from
        // which FIRE starts the stage.
        Dialog.setMode((byte) 4);
        pause(120);
        tap(FIRE);
        // Screen runs GameLoop only in mode 0, so this waits until the stage is actually playing.
        waitFor(() -> Dialog.mode == 0 && GameLoop.state == 0);
        // A few frames where the player stands on the start, as the exit check expects
        pause(150);
    }

    /** Sets the avatar on the map spot (x, y). */
    static void standAt(int x, int y) {
        // moveTo takes screen coordinates, so the scroll is subtracted first. With scrollX 100,
        // map x 150 becomes screen x 50.
        Input.moveTo(Fixed.fromInt(x - LevelMap.scrollX), Fixed.fromInt(y - LevelMap.scrollY));
        pause(150);
    }

    static int avatarX() {
        // This reverses standAt: screen position plus scroll gives the map position.
        return LevelMap.scrollX + Input.screenX();
    }

    static int avatarY() {
        return LevelMap.scrollY + Input.screenY();
    }

    @Test
    public void startPageOpensStageOne() {
        play(0, 0);
        assertEquals(0, LevelMap.world);
        assertEquals(0, LevelMap.stage);
        assertEquals(48, avatarX());
        assertEquals(48, avatarY());
    }

    @Test
    public void everyStageLoadsToItsLastTable() {
        for (int w = 0; w < 3; w++) {
            for (int s = 0; s < 3; s++) {
                play(w, s);
                // Across the nine passes this checks that world * 3 + stage matches the requested
                // pair.
                assertEquals(w * 3 + s, LevelMap.world * 3 + LevelMap.stage);
                // The tree's trunk, from the last table of the stream
                assertTrue(LevelMap.hitsEntity(216, 240, 8, 8));
                // After loading, each stage leaves Cursor.x at 440.
                assertEquals(440, Cursor.x);
            }
        }
    }

    @Test
    public void wallsStopTheAvatarAndTheCameraFollows() {
        play(0, 0);
        hold(LEFT, 800);
        // Walking left stops within 3 pixels of x 16.
        assertTrue("the wall tiles of layer 2", avatarX() >= 16 && avatarX() < 16 + 3);
        standAt(150, 60);
        hold(RIGHT, 1200);
        assertTrue("tile 31 of world 0", avatarX() > 150 && avatarX() + Input.width() <= 192);
        standAt(150, 34);
        hold(RIGHT, 800);
        assertTrue("the rock of table 1", avatarX() > 150 && avatarX() < 176);
        standAt(300, 200);
        hold(DOWN, 200);
        // The camera keeps the avatar at a fixed offset: with a width of 16, avatarX 300 gives
        // scrollX 300 - 80 = 220.
        assertEquals(avatarX() - (176 - Input.width()) / 2, LevelMap.scrollX);
        // The path right and down from (160, 16) crosses the rock at (176, 32)
        assertTrue(LevelMap.pathHitsEntity(160, 16, 200, 56, 6));
        // A view wider and taller than the 480 x 320 map, paused so the camera stays put
        tap(RIGHT_SOFT);
        // The first RIGHT_SOFT pauses the game, so the loop does not move the camera back while
        // this oversized view is moved and painted. The call passes as long as it does not throw.
        LevelMap.moveCamera(Fixed.fromInt(0), Fixed.fromInt(0), 600, 400);
        LevelMap.paint(Image.createImage(600, 400).getGraphics(), 600, 400);
        tap(RIGHT_SOFT);
    }

    @Test
    public void pickUpThenUse() {
        play(0, 0);
        standAt(144, 100);
        tap(FIRE);
        // A failed use opens text 18 already shown in full, with no typing.
        assertEquals("a failed use shows text 18", 2, LevelMap.state);
        assertEquals(Dialog.texts.get(18).length, TextBox.visibleChars);
        tap(FIRE);
        waitFor(() -> LevelMap.state == 0);
        standAt(48, 176);
        // Walking onto the item kills entity 0 and adds one to items.
        waitFor(() -> LevelMap.dead[0]);
        assertEquals(1, Input.items);
        standAt(144, 100);
        tap(FIRE);
        // At the spot where the use failed before, it now succeeds: entity 2 dies and the item is
        // spent.
        waitFor(() -> LevelMap.dead[2]);
        assertEquals(0, Input.items);
        assertEquals(0, LevelMap.state);
    }

    @Test
    public void dialogTriggersAndCheckpoint() {
        play(0, 0);
        standAt(98, 40);
        waitFor(() -> LevelMap.state == 1);
        pause(100);
        int length = "Hello, traveller! Walk on to find the exit.".length();
        // Text is typed out one char per frame, so after 100 ms it is only partly shown.
        assertTrue("typed out", TextBox.visibleChars > 0 && TextBox.visibleChars < length);
        tap(FIRE);
        // Following TextBox.show, the first FIRE shows the text whole and the next one closes it.
        assertEquals(length, TextBox.visibleChars);
        tap(FIRE);
        waitFor(() -> LevelMap.state == 0);
        standAt(40, 106);
        waitFor(() -> LevelMap.state == 1);
        pause(100);
        assertEquals("kind 0 shows whole", 39, TextBox.visibleChars);
        tap(FIRE);
        waitFor(() -> LevelMap.state == 0);
        standAt(160, 176);
        waitFor(() -> LevelMap.state == 1);
        // The box at (160, 176) also sets the spawn point.
        assertEquals(160, Player.spawnX);
        tap(FIRE);
        waitFor(() -> LevelMap.state == 0);
    }

    @Test
    public void eventSequenceRemovesItsTarget() {
        play(0, 0);
        standAt(222, 50);
        tap(FIRE);
        assertEquals(7, GameLoop.state);
        assertEquals(240, avatarX());
        // State 7 puts the avatar at x 240 and plays Input.sequence; FIRE is tapped once that
        // sequence ends.
        waitFor(() -> !Input.sequence.isPlaying());
        tap(FIRE);
        waitFor(() -> GameLoop.state == 0);
        assertTrue(LevelMap.dead[3]);
    }

    @Test
    public void messageZoneAndActorRestartFromCheckpoint() {
        play(0, 0);
        standAt(100, 150);
        waitFor(() -> GameLoop.state == 1);
        // assertEquals compares char arrays by identity, so this passes only when messageText is
        // the same array as text 14.
        assertEquals(Dialog.texts.get(14), Input.messageText);
        pause(400);
        tap(FIRE);
        waitFor(() -> GameLoop.state == 0);
        // This sets the checkpoint at (160, 176) that the restart later returns to.
        standAt(160, 176);
        waitFor(() -> LevelMap.state == 1);
        tap(FIRE);
        waitFor(() -> LevelMap.state == 0);
        standAt(370, 112);
        waitFor(() -> GameLoop.state == 5);
        waitFor(() -> GameLoop.state == 0);
        assertEquals(160, avatarX());
        assertEquals(176, avatarY());
        // After state 5 the avatar is back at the checkpoint and no actor is still busy.
        assertFalse(Actors.isBusy());
    }

    @Test
    public void exitClearsTheStageAndTheLastEndsTheGame() {
        play(0, 0);
        standAt(440, 264);
        waitFor(() -> GameLoop.state == 4);
        tap(FIRE);
        waitFor(() -> Dialog.mode == 0 && GameLoop.state == 0 && LevelMap.stage == 1);
        play(2, 2);
        standAt(440, 264);
        // On the last stage the exit leads to states 8 and 9 instead of 4, and then back to the
        // start page.
        waitFor(() -> GameLoop.state == 8);
        tap(FIRE);
        waitFor(() -> GameLoop.state == 9);
        tap(FIRE);
        waitFor(() -> Dialog.mode == 4);
    }

    @Test
    public void stageKeysHintAndAlternateMode() {
        play(0, 0);
        // '*' goes to the next stage and '#' to the previous one; '0' flips the hint and '1' flips
        // altMode.
        tap('*');
        waitFor(() -> Dialog.mode == 0 && LevelMap.stage == 1);
        tap('#');
        waitFor(() -> Dialog.mode == 0 && LevelMap.stage == 0);
        int hint = Player.hintVisible;
        tap('0');
        assertEquals(hint ^ 1, Player.hintVisible);
        int mode = Input.altMode;
        tap('1');
        assertEquals(mode ^ 1, Input.altMode);
    }

    @Test
    public void slotScreenBrowsesAndChanges() {
        play(0, 0);
        Input.selectSlot(0);
        GameLoop.selectedSlot = 0;
        tap(LEFT_SOFT);
        assertEquals(3, GameLoop.state);
        tap(LEFT);
        // LEFT from slot 0 wraps to 9. One RIGHT then wraps back to 0, and five more reach 5.
        assertEquals("wraps to 9", 9, GameLoop.selectedSlot);
        tap(RIGHT);
        for (int i = 0; i < 5; i++) {
            tap(RIGHT);
        }
        assertEquals(5, GameLoop.selectedSlot);
        tap(FIRE);
        pause(1000);
        // FIRE on slot 5 leaves the slot screen open; four LEFT taps then reach slot 1, which does
        // play.
        assertEquals("slot 5 is not playable", 3, GameLoop.state);
        for (int i = 0; i < 4; i++) {
            tap(LEFT);
        }
        tap(FIRE);
        waitFor(() -> GameLoop.state == 0);
        assertEquals(1, Input.selectedSlot);
    }

    @Test
    public void pauseMenuResumesAndShowsHelp() {
        play(0, 0);
        tap(RIGHT_SOFT);
        assertEquals(2, GameLoop.state);
        tap(RIGHT_SOFT);
        assertEquals(0, GameLoop.state);
        tap(RIGHT_SOFT);
        // RIGHT_SOFT opens the menu in state 2. FIRE on the first item resumes, and DOWN followed
        // by FIRE opens help in state 10, whose text scrolls until FIRE.
        tap(FIRE);
        assertEquals("resume", 0, GameLoop.state);
        tap(RIGHT_SOFT);
        tap(DOWN);
        tap(FIRE);
        assertEquals(10, GameLoop.state);
        pause(300);
        assertTrue("the help text scrolls", Player.scrollOffset > 0);
        tap(FIRE);
        assertEquals(0, GameLoop.state);
    }
}
