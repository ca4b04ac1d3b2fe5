/*
 * Runs the game's screen-state machine from static fields shared with Input, Player, LevelMap,
 * Dialog and Actors. loadResources() builds the shared sprites and entities once and reuses them
 * on later calls, and initLayout() turns layout ratios into pixel positions; both must run before
 * render(), which indexes columnX, rowY and sprites. Each frame, update() reads keys for the
 * current state byte and changes screens through setState(), which runs entry actions such as soft
 * keys and music. render() then draws the level view, a state-specific overlay and the player
 * overlay.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Config;
import engine.core.DataTable;
import engine.core.Entity;
import engine.core.Fixed;
import engine.core.Keys;
import engine.core.PakLoader;
import engine.core.Sound;
import engine.core.Sprite;
import engine.core.TextBox;

/**
 * Holds only static members, so the whole game state lives in one shared set of fields that
 * update() and render() both read and write.
 */
public final class GameLoop {
    /**
     * Main sprite set, created on the first loadResources() call; drawTileRow() returns early
     * while it is still null.
     */
    public static Sprite sprites;
    /**
     * Secondary sprite set used for the short flash; the length of its first sequence, doubled,
     * becomes Input.cycleLength.
     */
    public static Sprite effectSprites;
    /**
     * Written by setState() before the switch, so the pause screen can return to the screen it
     * interrupted via setState(previousState).
     */
    private static byte   previousState;
    // State to return to when the slot screen closes
    private static byte   savedState;
    /**
     * The switches handle the values 0 to 5 and 7 to 10; any other value runs no entry action, no
     * update branch and no state overlay.
     */
    public static byte    state;
    /**
     * Bit mask passed to Keys.isPressed and Keys.isReleased to detect the select press and, later,
     * its release.
     */
    public static int     selectKeyMask;
    // Time at which the last notice was shown
    private static long   noticeTime;
    /**
     * Set by a press and consumed by the matching release, so altMode toggles at most once per
     * press-and-release pair.
     */
    private static boolean pendingSelect = false;
    // Set when the trigger check reports the level exit
    private static boolean exitReached = false;
    // Screen positions computed in initLayout()
    public static short[] columnX;
    public static short[] rowY;
    private static short  titleY;
    // Frames since a slot change was confirmed; -1 while idle
    private static byte   moveTimer  = -1;
    /**
     * Slot highlighted on the slot screen, kept in 0..9 by the modulo steps in update();
     * Input.selectedSlot only takes it after the confirm countdown ends.
     */
    public static byte    selectedSlot;
    public static boolean paused       = false;
    /**
     * Cached Input.statusOf(selectedSlot), refreshed on entering state 3 and on every slot move;
     * only 0 and 3 allow a confirm, and 3 also restarts effects once the countdown ends.
     */
    private static byte   slotStatus;
    /**
     * Fixed-point factor applied to Config.fixedHeight to get titleY; for example a height of 320
     * gives a titleY of 96.
     */
    private static Fixed  scale        = Fixed.parse("0.300");
    /**
     * Reset to -1 at the start of each slot-screen frame, then set to 0 (previous slot) or 1 (next
     * slot) only on the frame a move happens, so the arrow highlight in render() follows that
     * move.
     */
    private static byte   moveDirection = -1;
    /**
     * Selects a group of four effect frames: render() draws frames flashFrame*4 through
     * flashFrame*4+3.
     */
    private static byte   flashFrame;
    private static long   flashTime;

    /**
     * Accepts only 0..2 and silently ignores other values, which leaves any earlier flash
     * unchanged. The stored time makes render() show the flash for 160 ms; frame 2, for example,
     * draws effect frames 8 to 11.
     */
    public static void startFlash(byte frame) {
        if (frame < 0 || frame >= 3) return;
        flashFrame = frame;
        flashTime  = System.currentTimeMillis();
    }

    /**
     * Recomputed on every slot-screen render; it is true only for slot 5 and then decides the soft
     * keys.
     */
    private static boolean notPlayable = false;

    /**
     * Image 10 of R2.pak is shared by Effects, Actors and both entities. The null checks keep
     * existing objects on repeated calls, but Effects.init, Actors.init and titleY run again every
     * time. The byte cast of the doubled sequence length wraps once the length reaches 64.
     */
    public static void loadResources() {
        Image img0 = PakLoader.loadImage("R2.pak", 10, Config.context);
        Effects.init(img0);
        if (Input.avatar == null) {
            Input.avatar = Entity.create(Config.context, img0, "Bin2.pak", 1);
        }
        if (Input.effect == null) {
            Input.effect = Entity.create(Config.context, img0, "Bin2.pak", 10);
        }
        Actors.init(img0);
        if (sprites == null) {
            sprites = new Sprite();
            sprites.loadData(Config.context, "Bin2.pak", 5);
            sprites.loadImages(Config.context, "R2.pak", 5);
            // Placed inside the sprites null check, so the text box is bound to the sprite set
            // only once.
            TextBox.init(sprites, Dialog.smallFont);
        }
        if (Input.sequence == null) {
            Input.sequence = Entity.load(Config.context, "R2.pak", 1, "Bin2.pak", 0);
        }
        titleY = (short) Fixed.mul(Config.fixedHeight, scale).toInt();
        if (effectSprites == null) {
            effectSprites = new Sprite();
            effectSprites.loadData(Config.context, "Bin2.pak", 6);
            effectSprites.loadImages(Config.context, "R2.pak", 6);
            Input.cycleLength = (byte) (effectSprites.sequenceLength(0) << 1);
        }
    }

    /**
     * Shows the name of the current world and stage, unloads the map and starts a new GameThread;
     * start() returns at once, so this method does not wait for that thread.
     */
    public static void startLevel() {
        Dialog.showTitle( Dialog.texts.get( LevelMap.levelNames[Player.world][Player.stage] ) );
        LevelMap.unload(true);
        GameThread gt = new GameThread();
        gt.start();
    }

    /** Switches to the given state and runs its entry actions. */
    public static void setState(byte newState) {
        // Recorded before the state changes so that the state 3 entry below can tell whether it
        // was reached from the pause screen.
        previousState = state;
        state         = newState;
        switch (state) {
        case 0:
        case 5:
            // The soft keys depend on LevelMap.state: 1 gives (2, 0), and any other value hides
            // the left key with -1.
            if (LevelMap.state == 1) {
                Dialog.setSoftKeys((byte) 2, (byte) 0);
            } else {
                Dialog.setSoftKeys((byte) -1, (byte) 0);
            }
            Sound.play(Dialog.gameTrack);
            return;
        case 1:
            Input.startEffect(-1, -1);
            return;
        case 2:
            Sound.stop();
            return;
        case 3:
            // The return target is not overwritten when coming back from pause (state 2);
            // otherwise closing the slot screen after a pause would return to pause instead of the
            // screen that opened it.
            Sound.stop();
            slotStatus = Input.statusOf(selectedSlot);
            if (previousState != 2) {
                savedState = previousState;
            }
            return;
        case 4:
            Sound.stop();
            Sound.play(null);
            Sound.play(Dialog.clearTrack);
            Dialog.setSoftKeys((byte) 2, (byte) 0);
            // update() assigns exitReached only after setState(4) returns, so this test sees the
            // value from the previous frame.
            if (!exitReached) {
                Player.sound(DataTable.entry(10));
                Player.finishStage();
            }
            return;
        case 7:
            Input.startSequence();
            return;
        case 8:
            Sound.stop();
            Sound.play(null);
            Sound.play(Dialog.clearTrack);
            Player.onClear();
            Dialog.setSoftKeys((byte) 2, (byte) -1);
            return;
        case 9:
            Dialog.initEnding();
            Dialog.setSoftKeys((byte) 5, (byte) 5);
            return;
        case 10:
            Dialog.setSoftKeys((byte) 2, (byte) 0);
            break;
        default:
            break;
        }
    }

    /**
     * Clears progress and the current stage, unloads the map and goes back to state 0; the ending
     * screen and moving past the last stage of the last world both end up here.
     */
    private static void resetGame() {
        Player.resetProgress();
        Player.resetStage();
        LevelMap.unload(true);
        Dialog.setMode((byte) 4);
        setState((byte) 0);
    }

    public static void update() {
        // Cleared at the start of every frame, before any branch can request a repaint.
        Dialog.needsRepaint = false;
        switch (state) {
        case 0:
        case 5:
            // While Input reports blocking, none of the gameplay input, collision or actor updates
            // below run for that frame.
            if (!Input.isBlocking()) {
                // Only one of the three keys is handled per frame because of the else-if chain,
                // and each handled key is cleared so the same press is not handled again on the
                // next frame.
                if (Player.canSkip()) {
                    if (Keys.isPressed(1024)) {
                        Keys.clear(1024);
                        moveSelection(false);
                    } else if (Keys.isPressed(2048)) {
                        Keys.clear(2048);
                        moveSelection(true);
                    } else if (Keys.isPressed(1)) {
                        Keys.clear(1);
                        Player.hintVisible ^= 1;
                    }
                }
                LevelMap.update();
                // In state 5 a select press is only counted while Actors is not busy.
                if (Keys.isPressed(selectKeyMask) && (state != 5 || !Actors.isBusy())) {
                    pendingSelect = true;
                }
                // The toggle fires on release, and only when the slot is not 11 and Input is not
                // animating. A release without a counted press is cleared with no toggle. XOR
                // flips altMode: going 0 to 1 sets music 1, and going 1 to 0 sets music 2.
                if (Input.selectedSlot != 11 && !Input.isAnimating() && Keys.isReleased(selectKeyMask)) {
                    if (pendingSelect) {
                        if ((Input.altMode ^= 1) == 1) {
                            Player.setMusic(1);
                        } else {
                            Player.setMusic(2);
                        }
                    }
                    Keys.clearReleased(selectKeyMask);
                    pendingSelect = false;
                }
                // -1 means the exit was reached, -2 means no trigger
                int colliding = Camera.check(LevelMap.mapX(Input.screenX()), LevelMap.mapY(Input.screenY()), Input.width(), Input.height());
                // Reaching the exit switches to the stage-clear screen before exitReached is set.
                if (colliding == -1) {
                    setState((byte) 4);
                    exitReached = true;
                } else if (colliding == -2) {
                    exitReached = false;
                } else {
                    exitReached = false;
                    Input.showMessage(colliding);
                    showNotice(false, (byte) 0);
                }
                Actors.update();
                // The slot screen cannot be opened while LevelMap.state is 1 or the current slot
                // is 11; the key is cleared so the new screen does not read it again.
                if (Keys.isPressed(131072) && LevelMap.state != 1 && Input.selectedSlot != 11) {
                    setState((byte) 3);
                    Keys.clear(131072);
                }
                // Exact equality test, so music 0 is set only on the frame where cycleFrame equals
                // cycleLength.
                if (Input.cycleLength == Input.cycleFrame) {
                    Player.setMusic(0);
                }
            }
            break;
        case 1:
            Input.updateMessage();
            Actors.animate();
            break;
        case 2:
            // clearAll is needed so the pause-key check at the end of update() does not reopen
            // pause on the same frame. Setting activeItem to -1 makes render() draw the live input
            // bar again.
            if (Keys.isPressed(262144)) {
                Keys.clearAll();
                Dialog.activeItem = -1;
                setState(previousState);
                break;
            }
            Dialog.updatePause();
            break;
        case 3:
            // After a confirm, moveTimer counts frames while input is ignored and render() shows
            // the black confirm screen. At 15 frames the slot is applied and the saved screen
            // restored, and -1 returns to idle.
            if (moveTimer >= 0) {
                moveTimer++;
                if (moveTimer >= 15) {
                    Input.selectSlot(selectedSlot);
                    setState(savedState);
                    if (slotStatus == 3) {
                        Input.resetEffects();
                        Input.startEffect(112, 1);
                    }
                    moveTimer = -1;
                }
                break;
            }
            moveDirection = -1;
            if (Keys.isPressed(16400)) {
                // Adding 10 keeps the left operand non-negative, because Java's % keeps the sign
                // of its operand: slot 0 goes to (0-1+10)%10 = 9, and slot 9 going forward gives
                // (9+1+10)%10 = 0.
                selectedSlot   = (byte) (((selectedSlot - 1) + 10) % 10);
                slotStatus = Input.statusOf(selectedSlot);
                moveDirection = 0;
                Keys.clear(16400);
            } else if (Keys.isPressed(32832)) {
                selectedSlot   = (byte) (((selectedSlot + 1) + 10) % 10);
                slotStatus = Input.statusOf(selectedSlot);
                moveDirection = 1;
                Keys.clear(32832);
            }
            // Confirming the current slot just closes the screen. Slot 5, and statuses other than
            // 0 and 3, do nothing, though the key is still cleared. Otherwise the countdown starts
            // with a 500 ms sound and the soft keys are hidden.
            if (Keys.isPressed(196640)) {
                if (selectedSlot == Input.selectedSlot) {
                    setState(savedState);
                } else if (5 != selectedSlot && (slotStatus == 0 || slotStatus == 3)) {
                    moveTimer = 0;
                    Sound.playTimed(500, Config.soundVolume, Player.sound((byte) 0));
                    Dialog.setSoftKeys((byte) -1, (byte) -1);
                }
                Keys.clear(196640);
            }
            break;
        case 4:
            // On the stage-clear screen the confirm key advances to the next stage through
            // moveSelection(false).
            if (Keys.isPressed(196640)) {
                Keys.clear(196640);
                moveSelection(false);
            }
            break;
        case 7:
            // Once the sequence stops playing, the soft keys are set on every frame and the
            // confirm key completes the event, marks the map's target entry dead and returns to
            // state 0.
            Input.sequence.update();
            if (!Input.sequence.isPlaying()) {
                Dialog.setSoftKeys( (byte) 2, (byte) 0 );
                if (Keys.isPressed(196640)) {
                    Player.completeEvent();
                    LevelMap.dead[LevelMap.targetIndex] = true;
                    setState((byte) 0);
                    Keys.clear(196640);
                }
            }
            break;
        case 8:
            // This state returns early, skipping the shared tail below, so it calls Player.tick
            // here to keep one tick per frame.
            Player.tick();
            if (Keys.isPressed(196640)) {
                Keys.clear(196640);
                setState((byte) 9);
            }
            return;
        case 9:
            // Either key mask resets the whole game; otherwise the ending animation advances and
            // its track is requested on every frame.
            if ( Keys.isPressed(196640)
                    || Keys.isPressed(1310720)) {
                Keys.clear(196640);
                Keys.clear(1310720);
                resetGame();
                break;
            }
            Dialog.updateEnding();
            Sound.play(Dialog.endingTrack);
            break;
        case 10:
            // Refreshed on every frame from the current scroll text so the box drawn by render()
            // knows how many lines it holds.
            TextBox.lineCount = (short) (Player.scrollText.length);
            if (Keys.isPressed(196640)) {
                Player.scrollPos = 0;
                setState((byte) 0);
                Keys.clear(196640);
            }
            break;
        default:
            break;
        }
        // Common tail for every state except 8: one player tick per frame. The ending screen
        // cannot be paused, and in any other state the pause key opens the pause menu.
        Player.tick();
        if (state == 9) return;
        if (Keys.isPressed(262144)) {
            setState((byte) 2);
            Dialog.openPause();
            Keys.clear(262144);
            return;
        }
    }

    /**
     * The level view is skipped on the ending screen and during the slot confirm countdown. The
     * state overlay is drawn over it, and Player.paintOverlay is drawn last in every state.
     */
    public static void render(Graphics g, int cx, int cy) {
        if ((state != 9) && (moveTimer < 0)) {
            LevelMap.paint(g, cx, cy);
            Player.paint(g);
            // The bar's y position, cy minus the height of frame 5 minus rowY[2], is the shared
            // anchor for the bar, its overlay frames and the flash below.
            drawTileRow(g, sprites, columnX[1], (cy - sprites.frameHeight(5) - rowY[2]), 4, 4);
            // With no active dialog item the live input bar is drawn; otherwise frames 37 and 38
            // are drawn in its place.
            if (Dialog.activeItem == -1) {
                Input.paintAt(g, columnX[1], (cy - sprites.frameHeight(5) - rowY[2]));
                Input.paintBar(g, cy);
            } else {
                sprites.drawFrame(g, 37, columnX[1], (cy - sprites.frameHeight(5) - rowY[2]),
                        Graphics.TOP | Graphics.LEFT);
                sprites.drawFrame(g, 38, columnX[1], (cy - sprites.frameHeight(5) - rowY[2]),
                        Graphics.TOP | Graphics.LEFT);
            }
            // A notice stays visible for 2000 ms after showNotice(). A true flag centres text 156
            // and the icon on the screen; a false flag puts the icon beside the bar at the bottom
            // edge.
            if (System.currentTimeMillis() - noticeTime < 2000) {
                if (noticeFlag) {
                    Dialog.largeFont.drawChars(g, Dialog.texts.get(156), Config.screenWidth >> 1,
                            (Config.screenHeight
                            >> 1),
                            Graphics.VCENTER | Graphics.HCENTER);
                }
                if (!Hud.isHidden()) {
                    if (noticeFlag) {
                        drawStatusIcon(g, (Config.screenWidth
                                >> 1), (Config.screenHeight
                                >> 1));
                    } else {
                        drawStatusIcon(g, (sprites.frameWidth(6) + columnX[1]),
                                Config.screenHeight);
                    }
                }
            }
            if (System.currentTimeMillis() - flashTime < 160) {
                drawTileRow(g, effectSprites, columnX[1], (cy - sprites.frameHeight(5) - rowY[2]),
                        flashFrame << 2, 4);
            }
            // Label drawn right-aligned 2 pixels left of cx and one text line above cy.
            if (1 == Input.altMode) {
                Dialog.smallFont.drawChars( g, Dialog.texts.get( 108 ), cx - 2, cy - TextBox.lineHeight, Graphics.TOP | Graphics.RIGHT );
            } else if ( 3000
                    >= System.currentTimeMillis() ) {
                Dialog.smallFont.drawChars( g, Dialog.texts.get( 109 ), cx - 2,
                        cy - TextBox.lineHeight, Graphics.TOP | Graphics.RIGHT );
            }
            // hintVisible is toggled by XOR in update(), and the hint is centred 20 pixels above
            // the bottom of the screen.
            if ( 1
                    == Player.hintVisible ) {
                Dialog.smallFont.drawChars( g, Dialog.texts.get( 8 ), Config.screenWidth >> 1,
                        (Config.screenHeight
                        - 20), Graphics.TOP | Graphics.HCENTER );
            }
        }
        switch (state) {
        case 1:
            // The message box is drawn only after both the avatar and the effect entity have
            // stopped playing.
            if (!Input.avatar.isPlaying() && !Input.effect.isPlaying()) {
                TextBox.drawBox(g, Input.messageText, 1,
                        (Input.messageStyles[Input.messageIndex]),
                        TextBox.frameColor, TextBox.fillColor, cx,
                        Input.messageTop, TextBox.textColor);
            }
            break;
        case 2:
            Dialog.paintPause(g, cx, cy);
            break;
        case 3:
            // Confirm countdown screen: a black fill, then text 67+slot, portrait frame 13+slot
            // and text 10; slot 9, for example, uses text 76 and frame 22.
            if (moveTimer >= 0) {
                g.setColor(0);
                g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                Dialog.largeFont.drawChars( g, Dialog.texts.get( 67
                        + selectedSlot ),
                        cx >> 1, rowY[3],
                        Graphics.TOP | Graphics.HCENTER );
                sprites.drawFrame(g, 13 + selectedSlot, cx >> 1, rowY[0],
                        Graphics.TOP | Graphics.HCENTER);
                Dialog.smallFont.drawChars( g, Dialog.texts.get( 10 ),
                        Config.screenWidth >> 1, cy - 50,
                        Graphics.TOP | Graphics.HCENTER );
                break;
            }
            // Selection screen: part indices of frame 35 preview the previous and next slots,
            // wrapped the same way as in update().
            Hud.paintBackground(g);
            drawTileRow(g, sprites, (cx >> 1) - sprites.frameWidth(0), rowY[9], 0,
                    4);
            drawTileRow( g, sprites, columnX[4],
                    rowY[8], 4, 4 );
            drawTileRow(g, sprites, cx - (columnX[4]
                    + sprites.frameWidth(6)),
                    rowY[8], 4, 4);
            sprites.drawPart(g, 35,
                    ((selectedSlot - 1) + 10) % 10,
                    columnX[4], rowY[8],
                    Graphics.TOP | Graphics.LEFT, 0);
            sprites.drawPart(g, 35,
                    ((selectedSlot + 1) + 10) % 10,
                    cx - (columnX[4] + sprites.frameWidth(6)),
                    rowY[8],
                    Graphics.TOP | Graphics.LEFT, 0);
            // Left and right selection arrows, highlighted in the direction just moved
            Dialog.ui.arrows.drawTransformed(g, 0, columnX[0], (rowY[1]), Graphics.TOP | Graphics.LEFT, 0);
            if (moveDirection == 0) {
                Dialog.ui.arrows.drawTransformed(g, 1, columnX[0], (rowY[1]), Graphics.TOP | Graphics.LEFT, 0);
            }
            Dialog.ui.arrows.drawTransformed(g, 0, (cx - columnX[0]), (rowY[1]), Graphics.TOP | Graphics.RIGHT, 2);
            if (moveDirection == 1) {
                Dialog.ui.arrows.drawTransformed(g, 1, (cx - columnX[0]), (rowY[1]), Graphics.TOP | Graphics.RIGHT, 2);
            }
            Dialog.largeFont.drawChars( g, Dialog.texts.get(67+selectedSlot), cx >> 1, rowY[3], Graphics.TOP | Graphics.HCENTER );

            // Slot 5 is labelled as not playable, which matches update() refusing to confirm it.
            // Slots 0, 3, 7, 8 and 9 show text 65, and 1, 2, 4 and 6 show text 66.
            notPlayable = false;
            if (5 == selectedSlot) {
                notPlayable = true;
                System.out.println("Check player "+notPlayable);
                Dialog.smallFont.drawChars( g, "Not Playable\0".toCharArray(), cx >> 1, rowY[4], Graphics.TOP | Graphics.HCENTER );
            } else if (0 == selectedSlot || 3 == selectedSlot || 5 == selectedSlot || 7 == selectedSlot || 8 == selectedSlot || 9 == selectedSlot) { 
                Dialog.smallFont.drawChars( g, Dialog.texts.get(65), cx >> 1, rowY[4], Graphics.TOP | Graphics.HCENTER );
            } else {
                Dialog.smallFont.drawChars( g, Dialog.texts.get(66), cx >> 1, rowY[4], Graphics.TOP | Graphics.HCENTER );
            }
    
            char[] statusMessage;
            // Status 0 shows the slot's own text 77+slot, status 3 shows text 88, and any other
            // status shows text 87.
            if (slotStatus == 0) {
                statusMessage = Dialog.texts.get(77+selectedSlot);
            } else if (slotStatus ==3) { 
                statusMessage = Dialog.texts.get(88);
            } else { 
                statusMessage = Dialog.texts.get(87); 
            } 
            // The message is wrapped to width cx before drawWrapped lays it out.
            Dialog.largeFont.wrap(statusMessage, cx);

            
            // Spacing is reduced by one only around drawWrapped and restored afterwards, so other
            // smallFont text keeps its spacing.
            int spacing = Dialog.smallFont.getSpacing();
            Dialog.smallFont.setSpacing(spacing-1);
            TextBox.drawWrapped(g, statusMessage, 0, statusMessage.length,
                    columnX[2], rowY[5], (cx - (columnX[2] << 1)),
                    rowY[6], Graphics.TOP | Graphics.RIGHT,
                    -1, -1,
                    29,
                    32,
                    -1,
                    33, -1, TextBox.textColor, sprites, 
                    Dialog.smallFont);
                    Dialog.smallFont.setSpacing(spacing);

            // The portrait is drawn after the text so it sits on top of it.
            sprites.drawFrame(g, 13 + selectedSlot, cx >> 1,
                    rowY[0], Graphics.TOP | Graphics.HCENTER);
            // The soft keys are set during render so they follow whichever slot is highlighted on
            // each frame.
            if (notPlayable) {
                Dialog.setSoftKeys((byte) -1, (byte) 0);
            } else {
                Dialog.setSoftKeys((byte) 2, (byte) 0);
            }
            break;
        case 4:
            // Stage-clear title drawn at titleY, which loadResources() sets.
            Dialog.largeFont.drawChars( g, Dialog.texts.get( 107 ),
                    cx >> 1, titleY, Graphics.TOP | Graphics.HCENTER );
            break;
        case 5:
            Actors.paint(g);
            break;
        case 7:
            Input.paintSequence(g, cx, cy);
            break;
        case 8:
            // Title at titleY and subtitle at twice that height.
            Dialog.largeFont.drawChars( g, Dialog.texts.get( 11 ),
                    cx >> 1, titleY, Graphics.TOP | Graphics.HCENTER );
            Dialog.smallFont.drawChars( g, Dialog.texts.get( 12 ),
                    cx >> 1, (titleY << 1), Graphics.TOP | Graphics.HCENTER );
            break;
        case 9:
            g.setColor(0);
            g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            Dialog.paintEnding(g);
            break;
        case 10:
            TextBox.drawBox( g, Player.scrollText, Player.scrollOffset, 8, TextBox.frameColor,
                    TextBox.fillColor, cx, TextBox.defaultY, TextBox.textColor );
            break;
        default:
            break;
        }
        Player.paintOverlay(g, cx);
    }

    /** Draws four consecutive frames of spr, starting at frame, at (x, y). */
    public static void drawTileRow(Graphics g, Sprite spr, int x, int y,
            int frame, int frame2) {
        if (sprites== null) {
            return;
        }
        for (int i = frame; i < frame + 4; i++) {
            spr.drawFrame(g, i, x, y, Graphics.TOP
                    | Graphics.LEFT);
        }
        // Only for the set with resourceId 5 starting at frame 4: frames 8 and 9 are added, plus a
        // part of frame 35 for the current slot, with slot 11 shown as part 9. That part is drawn
        // from columnX[1] and the screen height, not from the given x and y.
        if (spr.resourceId == 5) {
            if (frame == 4) {
                sprites.drawFrame(g, 8, x, y,
                        Graphics.TOP | Graphics.LEFT);
                sprites.drawFrame(g, 9, x, y, Graphics.TOP | Graphics.LEFT);
                byte idx = Input.selectedSlot;
                if (idx == 11) {
                    idx = 9;
                }
                sprites.drawPart(g, 35, idx, columnX[1], (Config.screenHeight
                        - sprites.frameHeight(5) - rowY[2]), Graphics.TOP | Graphics.LEFT, 0);
            }
        }
    }

    /**
     * true steps back and false steps forward, crossing world boundaries with the LevelMap.stages
     * lengths. Going back from world 1 stage 0 lands on world 0 at stages[0].length-1. The first
     * stage of world 0 does not move, and going past the last stage of the last world resets the
     * game.
     */
    private static void moveSelection(boolean down) {
        if (down) {
            if (0 == Player.stage) {
                if (0 == Player.world) return;
                Player.world--;
                Player.stage = (byte) (LevelMap.stages[Player.world].length - 1);
            } else {
                Player.stage--;
            }
        } else {
            if ((LevelMap.stages[Player.world].length - 1) == Player.stage) {
                if (LevelMap.stages.length - 1 == Player.world) {
                    resetGame();
                    return;
                } else {
                    Player.world++;
                    Player.stage = 0;
                }
            } else {
                Player.stage++;
            }
        }
        // Every stage change clears the items, copies the selected slot into the character and lets
        // the intro show again before the level starts.
        Input.items = 0;
        Player.character  = Input.selectedSlot;
        Dialog.introShown = false;
        Player.resetStage();
        startLevel();
    }

    /**
     * Column count comes from table row 3 and row count from row 2. Each position is a screen
     * dimension times a table ratio: a width of 240 with a ratio of 0.25 gives 60. The single
     * Fixed is reset with set() each pass so the earlier product does not carry over.
     */
    public static void initLayout() {
        // Screen positions are scaled from the layout tables
        int columnCount = DataTable.row(3).length;
        int rowCount = DataTable.row(2).length;
        columnX = new short[columnCount];
        rowY = new short[rowCount];

        Fixed height = Fixed.fromInt(Config.screenHeight);
        Fixed width = Fixed.fromInt(Config.screenWidth);
        Fixed result = new Fixed();

        for (int i = 0; i < columnX.length; i++) {
            result.set(width);
            result.multiply(DataTable.ratioAt(3, i));
            columnX[i] = (short) result.toInt();
        }
        for (int i = 0; i < rowY.length; i++) {
            result.set(height);
            result.multiply(DataTable.ratioAt(2, i));
            rowY[i] = (short) result.toInt();
        }
    }

    /**
     * Restarts the 2000 ms notice window. The flag picks centred or bar placement, and the kind
     * picks the arrow drawn by drawStatusIcon().
     */
    public static void showNotice(boolean positive, byte kind) {
        noticeTime = System.currentTimeMillis();
        GameLoop.noticeFlag = positive;
        GameLoop.noticeKind = kind;
    }

    private static boolean noticeFlag;
    private static byte noticeKind;

    /**
     * Directions 0 and 1 respond to kinds 1 and 2, and directions 2 and 3 respond to kinds 3 and
     * 4, each with frame 20 and its own transform. Any other kind draws frame 0. The icon sits
     * above y by the frame height plus 2, though the fallback for directions 2 and 3 uses the
     * frame width. Any other direction draws nothing.
     */
    private static void drawStatusIcon(Graphics g, int x, int y) {
        switch (Camera.direction()) {
        case 0:
            if (noticeKind == 1) {
                Dialog.ui.arrows.drawTransformed(g, 20, x, y - (Dialog.ui.arrows.frameHeight(0) + 2),
                        Graphics.TOP | Graphics.LEFT, 0);
            } else if (noticeKind == 2) {
                Dialog.ui.arrows.drawTransformed(g, 20, x, y - (Dialog.ui.arrows.frameHeight(0) + 2),
                        Graphics.TOP | Graphics.LEFT, 2);
            } else {
                Dialog.ui.arrows.drawTransformed(g, 0, x, y - (Dialog.ui.arrows.frameHeight(0) + 2),
                        Graphics.TOP | Graphics.LEFT, 4);
            }
            break;
        case 1:
            if (noticeKind == 1) {
                Dialog.ui.arrows.drawTransformed(g, 20, x, y - (Dialog.ui.arrows.frameHeight(0) + 2),
                        Graphics.TOP | Graphics.LEFT, 1);
            } else if (noticeKind == 2) {
                Dialog.ui.arrows.drawTransformed(g, 20, x, y - (Dialog.ui.arrows.frameHeight(0) + 2),
                        Graphics.TOP | Graphics.LEFT, 3);
            } else {
                Dialog.ui.arrows.drawTransformed(g, 0, x, y - (Dialog.ui.arrows.frameHeight(0) + 2),
                        Graphics.TOP | Graphics.LEFT, 16);
            }
            break;
        case 2:
            if (noticeKind == 3) {
                Dialog.ui.arrows.drawTransformed(g, 20, x, y - (Dialog.ui.arrows.frameHeight(0) + 2),
                        Graphics.TOP | Graphics.LEFT, 3);
            } else if (noticeKind == 4) {
                Dialog.ui.arrows.drawTransformed(g, 20, x, y - (Dialog.ui.arrows.frameHeight(0) + 2),
                        Graphics.TOP | Graphics.LEFT, 2);
            } else {
                Dialog.ui.arrows.drawTransformed(g, 0, x, y - (Dialog.ui.arrows.frameWidth(0) + 2),
                        Graphics.TOP | Graphics.LEFT, 2);
            }
            break;
        case 3:
            if (noticeKind == 3) {
                Dialog.ui.arrows.drawTransformed(g, 20, x, y - (Dialog.ui.arrows.frameHeight(0) + 2),
                        Graphics.TOP | Graphics.LEFT, 1);
            } else if (noticeKind == 4) {
                Dialog.ui.arrows.drawTransformed(g, 20, x, y - (Dialog.ui.arrows.frameHeight(0) + 2),
                        Graphics.TOP | Graphics.LEFT, 0);
            } else {
                Dialog.ui.arrows.drawTransformed(g, 0, x, y - (Dialog.ui.arrows.frameWidth(0) + 2),
                        Graphics.TOP | Graphics.LEFT, 0);
            }
            break;
        default:
            break;
        }
    }
}
