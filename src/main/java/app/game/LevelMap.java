/*
 * Loads one level from its pak stream and then runs that level's per-frame logic, drawing and
 * collision queries. The data is read in a fixed order: header int, map and tile sizes, camera,
 * triggers with their dialog text, tile sheet, sprite tables, cursor, tile layers, entity tables.
 * loadSprites, allocLayers and initEntities must run before loadLevel, because loading writes into
 * the arrays they create. All state is static: scrollX/scrollY, sizes, the layers and the entity
 * tables are shared by update, paint and the hit tests. update runs a small state machine (0 play,
 * 1 trigger dialog, 2 message box), and a new state set through pendingState only takes effect at
 * the start of the next update.
 */
package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import engine.core.Config;
import engine.core.DataReader;
import engine.core.Entity;
import engine.core.Fixed;
import engine.core.Keys;
import engine.core.Palette;
import engine.core.PakLoader;
import engine.core.Screen;
import engine.core.Sprite;
import engine.core.TextBox;

/**
 * Tile-based level map: loads the level paks, holds the tile layers, entity tables and
 * trigger dialogs, and handles drawing and collision checks.
 */
public final class LevelMap {
    /**
     * Index of the '~'-separated variant taken from each trigger dialog
     */
    private static int variant;
    /**
     * Current world (set during load)
     */
    public static byte world;
    /**
     * Current stage within world
     */
    public static byte stage;
    /**
     * Pak entry index of the loaded level
     */
    public static byte loadedPak = -1;

    //
    // Tile data
    //

    /**
     * Pak entry index for each world and stage
     */
    public static final byte[][] stages = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    /**
     * Indexed [world][stage] like stages; these short values are not read anywhere in this class.
     */
    public static final short[][] levelNames = {{91, 92, 93}, {95, 96, 97}, {99, 100, 101}};

    //
    // Level data
    //

    /**
     * Current state
     */
    public static byte state;
    /**
     * One-element array set to 0 before each pak read and passed to Camera.load, loadSpriteTables
     * and loadEntities, so a callee can write through element 0.
     */
    private static int[] pakHeader = new int[1];
    /**
     * Slots: [0] map width in tiles, [1] map height in tiles, [2] tile layers to read, [3] entity
     * passes paint makes, [4] and [5] visible columns and rows.
     */
    private static short[] sizes = new short[8];
    /**
     * Fixed-point camera position that Camera.getPosition fills and moveCamera sets; clampCamera
     * rewrites it whenever it clamps, so it stays in step with scrollX.
     */
    private static Fixed posX = new Fixed(0L);
    /**
     * Vertical twin of posX, rewritten by clampCamera when scrollY is clamped.
     */
    private static Fixed posY = new Fixed(0L);
    /**
     * Camera
     */
    public static short scrollX;
    /**
     * scrollX and scrollY are the map pixel at the screen's top-left; everything is drawn at its
     * map position minus these.
     */
    public static short scrollY;

    /**
     * Sheet holding every tile of the level; tileOffsets says where each tile lies in it.
     */
    private static Image tileImage;
    /**
     * Pak index of the sheet in tileImage, or -1; loadTileImage reloads only when the sheet is
     * gone or this differs.
     */
    private static byte tileImageId = -1;
    /**
     * For tile id n, the sheet x is at 2n-1 and the sheet y at 2n; slot 0 is unused, so 129
     * entries cover ids 1 to 64.
     */
    private static short[] tileOffsets = new short[129];

    /**
     * Tile width in pixels, read per level and used as the stride in pixelX/cellX.
     */
    private static byte tileW;
    /**
     * log2 of tileW, or -1 when tileW is not a power of two up to 128; with tileW 16 it is 4, and
     * x 40 maps to column 40 >> 4 = 2.
     */
    private static byte shiftX;
    /**
     * Tile height in pixels, used the same way as tileW for rows.
     */
    private static byte tileH;
    /**
     * log2 of tileH, or -1, chosen by toShift as for shiftX.
     */
    private static byte shiftY;

    // Tile layers are stored simply as [layer][id]
    private static byte[][] layers;

    /**
     * Sprites for entity tables 0, 1 and 4, indexed by the first short of each entry; filled by
     * loadSpriteTable.
     */
    private static Sprite[] mapSprites = new Sprite[6];
    // Levels entities are stored simply as [type][entity info]
    private static short[][] entities;
    /**
     * Per-table length in shorts, not entities: 3 entities store 12, so every loop over a table
     * steps by 4.
     */
    private static short[] entityCounts;
    /**
     * Maximum entities per table; slot 3 is ignored because table 3 belongs to Actors.
     */
    private static short[] entityCapacity = {146, 124, 8, 40, 98};

    /**
     * Sprites for table 2, indexed by the entry's kind; update treats kind 0 as a pickup and kind
     * 1 as an item target.
     */
    private static Sprite[] objSprites = new Sprite[2];
    /**
     * One Entity per table-2 entry, at index i / 4 of that entry; dead runs in parallel.
     */
    private static Entity[] objects;
    /**
     * A true slot hides table-2 object j and skips its updates and interactions until
     * resetEntities or setEntityPos clears it.
     */
    public static boolean[] dead;
    /**
     * Map position and slot of the last kind-0 or other non-1 object with animation 4 or 5 that
     * was activated, stored just before GameLoop.setState(7).
     */
    public static short targetX, targetY;
    public static byte targetIndex;

    /**
     * Eight shorts per trigger, at most 19: [0] active flag, [1] type, [2] extra byte passed to
     * TextBox.draw, [3..6] box x, y, w, h, [7] subtype read for type 2.
     */
    private static short[] triggers = new short[ 19 << 3];
    /**
     * Per-trigger text with the chosen '~' variant already cut out, escapes decoded and lines
     * wrapped.
     */
    private static char[][] dialogs = new char[19][];
    /**
     * triggerCount entries of triggers are live; dialogIndex picks the trigger whose text state 1
     * shows and paint draws.
     */
    private static byte triggerCount, dialogIndex;
    /**
     * Text of the message box shown in state 2.
     */
    private static char[] dialogText;

    /**
     * Maps a pak index read from level data to its file name; indices 0 to 8 name the same stage
     * paks loadLevel opens, and unknown indices give null.
     */
    private static String pakName(byte pakIndex) {
        switch(pakIndex) {
            case 0:
                return "Lvl11.pak";
            case 1:
                return "Lvl13.pak";
            case 2:
                return "Lvl14.pak";
            case 3:
                return "Lvl21.pak";
            case 4:
                return "Lvl23.pak";
            case 5:
                return "Lvl24.pak";
            case 6:
                return "Lvl41.pak";
            case 7:
                return "Lvl43.pak";
            case 8:
                return "Lvl44.pak";
            case 9:
                return "LvlPreload.pak";
            case 10:
                return "Lvl1_3Res.pak";
            case 11:
                return "Lvl2Res.pak";
            case 12:
                return "Lvl4Res.pak";
            case 13:
                return "LvlTiles.pak";
            case 14:
                return "LvlBin.pak";
        }

        return null;
    }

    /**
     * Set sprite within level array
     */
    public static void setSprite(int id, Image image) {
        // Calls made before loadSprites are ignored.
        if(sprites == null) {
            return;
        }

        if(id >= sprites.length || id < 0) {
            return;
        }

        // The first image set on a slot wins; later calls do nothing until unload releases it.
        if(sprites[id].isLoaded()) {
            return;
        }

        sprites[id].setImage(image);

        // Marked slots keep their image through unload, and so does every slot sharing the Sprite.
        for(int i = 0; i < sprites.length; i++) {
            if(sprites[i] == sprites[id]) {
                spriteLoaded[i] = true;
            }
        }
    }

    //

    private static Sprite[] sprites;
    /**
     * True for slots whose image came through setSprite; unload keeps those images and releases
     * the rest.
     */
    private static boolean[] spriteLoaded;

    /**
     * Load sprites
     */
    public static void loadSprites() {
        // Only the first call builds the table, so images already set survive later calls.
        if(sprites != null) {
            return;
        }

        // Animation data for all slots comes from one pak, and slot i loads entry i of it.
        byte[] anims = PakLoader.loadBytes("LvlBin.pak", Config.context);

        sprites = new Sprite[25];
        spriteLoaded = new boolean[sprites.length];

        for(int i = 0; i < sprites.length; i++) {

            if(i != 16) {
                sprites[i] = new Sprite();
                sprites[i].load(anims, i);
            } else {
                // Slot 16 shares the Sprite object of slot 3, so loading an image into one loads
                // both, and setSprite marks both.
                sprites[i] = sprites[3];
            }

            spriteLoaded[i] = false;
        }
    }

    /**
     * load map
     */

    public static void loadLevel(byte levelWorld, byte levelStage, MIDlet app, int startX, int startY, boolean gameLoaded) {
        // Cleared per level; paint switches type-9 animation 34 to 38 while flag is true.
        flag = false;

        // Every entry of stages is 0, so each stage reads entry 0 of its own pak file.
        byte pakId = LevelMap.stages[levelWorld][levelStage];

        world = levelWorld;
        stage = levelStage;

        // A restored game skips the pak entirely: camera, actors and object visibility are reset
        // from data already in memory.
        if(gameLoaded) {

            Camera.reset();
            Camera.getPosition(posX, posY);
            scrollX = (short)posX.toInt();
            scrollY = (short)posY.toInt();

            Actors.restore();

            // False keeps the dead state of kind-0 objects with animation 4 or 5, and revives
            // every other object.
            resetEntities(false);
            // startX and startY are passed as the view width and height, which is how clampCamera
            // reads them.
            clampCamera(startX, startY);

            return;
        }

        pakHeader[0] = 0;

        InputStream data = null;

        // A world or stage outside 0..2 leaves data null, so the method returns after setting only
        // world, stage and flag.
        switch(world) {
            case 0:
                switch(stage) {
                    case 0:
                        data = PakLoader.openStream("Lvl11.pak", pakId, app);
                        break;
                    case 1:
                        data = PakLoader.openStream("Lvl13.pak", pakId, app);
                        break;
                    case 2:
                        data = PakLoader.openStream("Lvl14.pak", pakId, app);
                        break;
                }
                break;
            case 1:
                switch(stage) {
                    case 0:
                        data = PakLoader.openStream("Lvl21.pak", pakId, app);
                        break;
                    case 1:
                        data = PakLoader.openStream("Lvl23.pak", pakId, app);
                        break;
                    case 2:
                        data = PakLoader.openStream("Lvl24.pak", pakId, app);
                        break;
                }
                break;
            case 2:
                switch(stage) {
                    case 0:
                        data = PakLoader.openStream("Lvl41.pak", pakId, app);
                        break;
                    case 1:
                        data = PakLoader.openStream("Lvl43.pak", pakId, app);
                        break;
                    case 2:
                        data = PakLoader.openStream("Lvl44.pak", pakId, app);
                        break;
                }
                break;
        }

        if(data == null) {
            return;
        }

        // The leading int of the stream is read and discarded.
        DataReader.readInt(data);

        try {
            // Set before parsing so Player.addGoals, called from loadEntities, receives this pak.
            loadedPak = pakId;

            //
            // load tile data
            //

            sizes[0] = DataReader.readShort(data);
            sizes[1] = DataReader.readShort(data);

            // Width must be read before toShift and Camera.setTileSize, and before clampCamera,
            // which needs pixelX.
            tileW = DataReader.readByte(data);
            shiftX = toShift(tileW);

            tileH = DataReader.readByte(data);
            shiftY = toShift(tileH);

            Camera.setTileSize(tileW, tileH);

            // sizes[2] tells readLayers how many tile layers follow; sizes[3] tells paint how many
            // entity passes to run.
            sizes[2] = DataReader.readByte(data);
            sizes[3] = DataReader.readByte(data);

            //

            Camera.load(data, pakHeader);

            //

            Camera.getPosition(posX, posY);

            // Camera position truncated to whole pixels for scrolling.
            scrollX = (short) posX.toInt();
            scrollY = (short) posY.toInt();

            // The map size is already known here, so the camera can be clamped before the visible
            // grid is sized.
            clampCamera(startX, startY);

            // A view that is not a whole number of tiles wide can show partial tiles at both
            // edges, so it needs one more column: with 16-pixel tiles, 176 gives 11 + 1 = 12
            // columns and 180 gives 11 + 2 = 13.
            if(startX % tileW == 0) {
                sizes[4] = (short)(cellX(startX) + 1);
            } else {
                sizes[4] = (short)(cellX(startX) + 2);
            }

            // Same rule for rows, using tileH.
            if(startY % tileH == 0) {
                sizes[5] = (short)(cellY(startY) + 1);
            } else {
                sizes[5] = (short)(cellY(startY) + 2);
            }

            clampCamera(startX, startY);

            //
            // read triggers
            //

            try {
                // Any exception in this block is swallowed and loading goes on with the following
                // reads.
                if((triggerCount = DataReader.readByte(data)) != 0) {

                    int i = 0;
                    int count = 0;

                    while(i < triggerCount) {
                        // count is the first short of trigger i's 8-short record.
                        count = i << 3;
                        // Every trigger starts active; firing a trigger sets this slot to 0.
                        triggers[count++] = 1;
                        // Type and extra are single bytes cast to byte, so raw values above 127
                        // become negative.
                        triggers[count++] = (byte) (data.read());
                        triggers[count++] = (byte) (data.read());
                        triggers[count++] = DataReader.readShort(data);
                        triggers[count++] = DataReader.readShort(data);
                        triggers[count++] = DataReader.readShort(data);
                        triggers[count++] = DataReader.readShort(data);
                        triggers[count++] = DataReader.readShort(data);

                        short dialogLength;

                        // Text length is a short; each following byte becomes one char.
                        if((dialogLength = DataReader.readShort(data)) != 0) {

                            dialogs[i] = new char[dialogLength];

                            for(int j = 0; j < dialogLength; j++) {
                                // Text is 8-bit; wider characters arrive as backslash-u escapes
                                // that decodeUnicode turns back into chars.
                                dialogs[i][j] = (char) data.read();
                            }

                            // Keep only the selected variant
                            int start = 0;

                            // Skips past `variant` '~' separators. For "A~B~C", variant 1 keeps "B".
                            // If the text has fewer variants, start passes the end and the
                            // result is empty.
                            for(int j = 0; j < variant; j++) {
                                while(start < dialogs[i].length && dialogs[i][start] != '~') {
                                    start++;
                                }
                                start++;
                            }

                            // end stops at the next '~' or at the end of the text, so the last
                            // variant needs no trailing separator.
                            int end = start;

                            while(end < dialogs[i].length && dialogs[i][end] != '~') {
                                end++;
                            }

                            char[] part = new char[end - start];

                            for(int j = 0; j < part.length; j++) {
                                part[j] = dialogs[i][start + j];
                            }

                            // A malformed escape makes Integer.parseInt throw, which ends the
                            // trigger read through the catch below.
                            dialogs[i] = decodeUnicode(new String(part)).toCharArray();

                            // Same wrap width as the message text in update: screen width minus
                            // padding on both sides minus the left margin.
                            Dialog.smallFont.wrap(dialogs[i], Config.screenWidth - (TextBox.padding << 1) - TextBox.marginX);
                        } else {
                            // A trigger without text shows an empty box, not the last level's.
                            dialogs[i] = new char[0];
                        }

                        i++;
                    }
                }

            } catch(Exception e) {
            }

            // Java evaluates arguments left to right, so the first byte is the pak index and the
            // second is the image entry.
            loadTileImage(DataReader.readByte(data), DataReader.readByte(data), app);
            loadSpriteTables(app, data, pakHeader);

            //

            Cursor.load(data);

            // Tile layers follow the cursor data, so the cursor must be read first.
            readLayers(data);

            // Entity tables come last, and table 2 needs objSprites from loadSpriteTables.
            loadEntities(data, pakHeader);

            //

            resetEntities(true);

            // Both are 0, so the first update sees no transition and runs no entry action.
            state = 0;
            pendingState = 0;

            data.close();

            // Asks for a collection after the temporary dialog and image buffers, then lets other
            // threads run.
            System.gc();
            Thread.yield();
        } catch(Exception e) {
            return;
        }
    }

    /**
     * Releases the image of every slot not marked by setSprite, frees palette 9 and drops the tile
     * sheet; tileImageId stays, but loadTileImage reloads because the sheet is null.
     */
    public static void unload(boolean flag) {
        if(sprites != null) {
            for(int i = 0; i < sprites.length; i++) {
                if(!spriteLoaded[i] && sprites[i].isLoaded()) {
                    sprites[i].releaseImage();
                }
            }
        }

        Palette.release(9);

        tileImage = null;

        System.gc();

        try {
            // Pauses 200 ms after the collection request; an interrupt is ignored.
            Thread.sleep(200L);
        } catch(Exception e) {
        }
    }

    /**
     * Requested state; triggers, a failed item use and a closed dialog set it, and update applies
     * it on its next call.
     */
    private static byte pendingState;

    public static void update() {

        // Entry actions run once per change: state 0 sets its soft keys, state 1 resets the
        // player, and state 2 has no entry action here.
        if(pendingState != state) {
            switch(state = pendingState) {
                case 0:
                    Dialog.setSoftKeys((byte) -1, (byte) 0);
                    break;
                case 1:
                    Player.reset();
                    Dialog.setSoftKeys((byte) 2, (byte) 0);
                    break;
            }
        }

        switch(state) {
            case 0:

                // The input box in map coordinates, compared against object and trigger positions.
                int x = scrollX + Input.screenX();
                int y = scrollY + Input.screenY();

                int w = Input.width();
                int h = Input.height();

                // i walks table 2 in steps of 4 shorts while j counts objects, so j matches the
                // dead and objects slots.
                for(int i = 0, j = 0; i < entityCounts[2]; i += 4, j++) {

                    if(dead[j]) {
                        continue;
                    }

                    short kind = entities[2][i];

                    Sprite object = objSprites[kind];
                    short anim = entities[2][i + 1];
                    int frame = object.getFrame(anim, 0);

                    // Kind 0 objects are picked up on plain contact with part 0 of their current
                    // frame.
                    if(kind == 0) {
                        if(overlaps(x, y, w, h,
                            entities[2][i + 2] + object.partX(frame, 0),
                            entities[2][i + 3] + object.partY(frame, 0),
                            object.partWidth(frame, 0), object.partHeight(frame, 0))) {

                            switch(anim) {
                                case 0:
                                case 1:
                                    // Only animations 0 and 1 can be picked up; Input.pickUp
                                    // decides whether the object disappears.
                                    dead[j] = Input.pickUp(anim);
                                    break;
                            }

                            // Stops the scan, so at most one object is picked up per frame.
                            if(dead[j]) {
                                break;
                            }
                        }
                    }

                    // Interaction needs Keys.isPressed(65568); the test box is the object's part 0
                    // grown by 20 pixels on every side, so part x - 20 with width + 40.
                    if(Keys.isPressed(65568)) {

                        if(overlaps(x, y, w, h,
                            entities[2][i + 2] + object.partX(frame, 0) - 20,
                            entities[2][i + 3] + object.partY(frame, 0) - 20,
                            object.partWidth(frame, 0) + 40, object.partHeight(frame, 0) + 40)
                        ) {
                            // Kind 1 is an item target: success hides it and sets player frame 3,
                            // failure opens message text 18 fully shown in state 2.
                            if(kind == 1) {
                                dead[j] = Input.useItem(j, entities[2][i + 2], entities[2][i + 3]);

                                if(dead[j]) {
                                    Player.setFrame(3);
                                } else {
                                    pendingState = 2;
                                    dialogText = Dialog.texts.get(18);
                                    TextBox.visibleChars = (short)dialogText.length;
                                    Dialog.smallFont.wrap(dialogText, Config.screenWidth - (TextBox.padding << 1) - TextBox.marginX);
                                }

                                // Keys are cleared so the press is not handled again, and the
                                // break limits each press to one object.
                                Keys.clearAll();
                                break;
                            } else {
                                // Any other overlapping kind ends the scan; only animations 4 and
                                // 5 start the move, and resetEntities(false) keeps those kind-0
                                // entries dead.
                                switch(anim) {
                                    case 4:
                                    case 5: {
                                        Keys.clearAll();

                                        targetX = entities[2][i + 2];
                                        targetY = entities[2][i + 3];

                                        // Input.moveTo receives the target in screen pixels, that
                                        // is, map position minus scroll.
                                        Input.moveTo(Fixed.fromInt(targetX - scrollX),
                                            Fixed.fromInt(targetY - scrollY));

                                        targetIndex = (byte) j;

                                        GameLoop.setState((byte) 7);
                                    }
                                    break;
                                }

                                break;
                            }
                        }
                    }
                }


                // Input updates after the object checks, so it sees any pickup or move started
                // this frame.
                Input.update();

                for(int i = 0, j = 0; i < entityCounts[2]; i += 4, j++) {

                    if(dead[j]) {
                        continue;
                    }

                    objects[j].update();
                    // An object whose animation ended restarts the animation stored in its table
                    // entry, so animations loop.
                    if(!objects[j].isPlaying()) {
                        objects[j].setAnimation(entities[2][i + 1]);
                    }
                }

                Actors.update();

                if(dialogs != null) {
                    for(int i = 0, count = 0; i < triggerCount; i++) {
                        count = i << 3;

                        if(triggers[count] == 1) {
                            // The input box in map pixels is tested against trigger box [3..6];
                            // only active triggers are checked.
                            if(overlaps(Input.screenX() + scrollX, Input.screenY() + scrollY, Input.width(), Input.height(),
                                                triggers[count + 3], triggers[count + 4], triggers[count + 5], triggers[count + 6])) {

                                // Types 0 and 1 fire once: the trigger is switched off even when
                                // Player.trigger returns 0 and no dialog opens.
                                switch(triggers[count + 1]) {
                                    case 0:
                                    case 1:

                                        triggers[count] = 0;

                                        if(Player.trigger((byte) 1) != 0) {
                                            dialogIndex = (byte) i;
                                            pendingState = 1;
                                            // Type 1 starts with no visible characters so the text
                                            // types out; type 0 shows the whole text at once.
                                            TextBox.visibleChars = (short) (triggers[count + 1] == 1 ? 0 : dialogs[dialogIndex].length);
                                        }

                                        break;
                                    case 2:
                                        // Type 2 with subtype 0 fires only while Player.has(0) is
                                        // false; it sets the player's spawn from the trigger box,
                                        // then opens its dialog.
                                        switch(triggers[count + 7]) {
                                            case 0:
                                                if(!Player.has(0)) {
                                                    Player.spawnX = triggers[count + 3];
                                                    Player.spawnY = triggers[count + 4];
                                                    Player.spawnWidth = triggers[count + 5];

                                                    triggers[count] = 0;

                                                    dialogIndex = (byte) i;
                                                    pendingState = 1;
                                                    TextBox.visibleChars = (short) dialogs[dialogIndex].length;
                                                }
                                                break;
                                        }
                                        break;
                                }

                                // Stops after the first overlapping active trigger, so at most one
                                // trigger is handled per frame.
                                break;
                            }
                        }
                    }

                }

                //

                Effects.update();

                return;
            case 1:
                Dialog.setSoftKeys((byte) 2, (byte) 0);
                // The pressed state of mask 196640 is passed as the reset argument, then cleared
                // so one press advances the box once.
                showDialog(dialogs[dialogIndex], Keys.isPressed(196640));
                Keys.clear(196640);
                return;
            case 2:
                Dialog.setSoftKeys((byte) 2, (byte) 0);
                // Same handling as state 1, but for the message text set by a failed item use.
                showDialog(dialogText, Keys.isPressed(196640));
                Keys.clear(196640);
                return;
        }
    }

    /**
     * Draws the visible tile window, then the entity passes from table 0 upward, each over the
     * last, then any open text box on top.
     */
    public static void paint(Graphics g, int w, int h) {
        int col = cellX(scrollX);
        int row = cellY(scrollY);

        // Start cell plus the visible count from sizes[4] and sizes[5]; rows and columns past the
        // map edge are skipped.
        int endCol = sizes[4] + col;
        int endRow = sizes[5] + row;

        int index, clipX, clipY;

        for(int y = row; y < endRow; ++y) {
            if(y < sizes[1]) {
                // Screen y of the row: its map pixel minus the scroll.
                clipY = pixelY(y) - scrollY;

                for(int x = col; x < endCol; ++x) {

                    if(x < sizes[0]) {
                        clipX = pixelX(x) - scrollX;

                        //

                        if((index = y * sizes[0] + x) < layers[0].length && index >= 0) {
                            // Layers 0, 1 and 2 are drawn back to front in every cell regardless
                            // of sizes[2]; tile id 0 draws nothing.
                            drawTile(g, layers[0][index], clipX, clipY);
                        }

                        if(index < layers[1].length && index >= 0) {
                            drawTile(g, layers[1][index], clipX, clipY);
                        }

                        if(index < layers[2].length && index >= 0) {
                            drawTile(g, layers[2][index], clipX, clipY);
                        }
                    }
                }
            }
        }

        Sprite spr;
        int animFrame, frameWidth, frameHeight;

        // Tables 0, 1 and 4 share one drawing path, table 2 holds the objects and table 3 is drawn
        // by Actors.
        for(int layer = 0; layer < sizes[3]; layer++) {

            switch(layer) {
                case 0:

                case 1:

                case 4:

                    for(int i = 0; i < entityCounts[layer]; i += 4) {

                        spr = mapSprites[entities[layer][i]];

                        clipX = entities[layer][i + 2] - scrollX;
                        clipY = entities[layer][i + 3] - scrollY;

                        // Writes 38 into the entity table, so the change lasts until the level is
                        // reloaded.
                        if(spr.type == 9 && entities[layer][i + 1] == 34) {
                            if(flag) {
                                entities[layer][i + 1] = 38;
                            }
                        }

                        animFrame = spr.getFrame(entities[layer][i + 1], 0);

                        frameWidth = spr.frameWidth(animFrame);
                        frameHeight = spr.frameHeight(animFrame);

                        if(overlaps(0, 0,
                            w, h,
                            spr.frameX(animFrame), spr.frameY(animFrame), frameWidth, frameHeight)) {

                            index = 0;

                            // In table 4, wall kinds are skipped here and other entries draw only
                            // parts 1 and up; the rest is drawn after the actors.
                            if(4 == layer) {
                                if(isWallKind(spr, entities[layer][i + 1])) {
                                    continue;
                                }

                                index = 1;
                            }

                            // Each part is drawn with the frame's flags at the entity's screen
                            // position.
                            for(int j = index, end = spr.partCount(animFrame); j < end; j++) {

                                spr.drawPart(g,
                                    animFrame,
                                    j,
                                    clipX,
                                    clipY,
                                    Graphics.TOP | Graphics.LEFT,
                                    mapSprites[entities[layer][i]].frameFlags(animFrame));
                            }
                        }
                    }

                    // After table 4's first pass come the actors, input and, outside GameLoop
                    // state 1, the effects, so the second pass covers them.
                    if(4 == layer) {

                        Actors.paint(g);
                        Input.paint(g);

                        if(GameLoop.state != 1) {
                            Effects.paint(g);
                        }

                        for(int i = 0; i < entityCounts[layer]; i += 4) {
                            spr = mapSprites[entities[layer][i]];

                            clipX = entities[layer][i + 2] - scrollX;
                            clipY = entities[layer][i + 3] - scrollY;

                            animFrame = spr.getFrame(entities[layer][i + 1], 0);
                            frameWidth = spr.frameWidth(animFrame);
                            frameHeight = spr.frameHeight(animFrame);

                            if(overlaps(0, 0,
                                w, h,
                                clipX, clipY,
                                frameWidth, frameHeight)) {

                                // Wall kinds draw all their parts above the actors; other entries
                                // draw only part 0, which the first pass left out.
                                if(isWallKind(spr, entities[layer][i + 1])) {
                                    for(int j = 0, end = spr.partCount(animFrame); j < end; j++) {

                                        spr.drawPart(g,
                                            animFrame,
                                            j,
                                            clipX,
                                            clipY,
                                            Graphics.TOP | Graphics.LEFT,
                                            spr.frameFlags(animFrame));
                                    }
                                } else {
                                    spr.drawPart(g,
                                        animFrame,
                                        0,
                                        clipX,
                                        clipY,
                                        Graphics.TOP | Graphics.LEFT,
                                        spr.frameFlags(animFrame));
                                }
                            }
                        }
                    }

                    // Runs at the end of the pass for tables 0, 1 and 4, not only after table 4.
                    if(Input.mode == 5) {
                        Input.paintOverlay(g);
                    }
                    break;
                case 2:
                    // Hidden objects are skipped; the visibility test uses map coordinates, with
                    // the view at the scroll position.
                    for(int i = 0, j = 0; i < entityCounts[layer]; i += 4, j++) {

                        if(dead[j]) {
                            continue;
                        }

                        animFrame = objects[j].sprite.getFrame(entities[layer][i + 1], 0);

                        if(overlaps(scrollX, scrollY,
                            w, h,
                            entities[layer][i + 2] + objects[j].sprite.frameX(animFrame),
                            entities[layer][i + 3] + objects[j].sprite.frameY(animFrame),
                            objects[j].sprite.frameWidth(animFrame),
                            objects[j].sprite.frameHeight(animFrame))) {

                            // The object's position is rewritten as screen pixels before each
                            // paint.
                            objects[j].x = (short) (entities[layer][i + 2] - scrollX);
                            objects[j].y = (short) (entities[layer][i + 3] - scrollY);

                            objects[j].paint(g, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    break;
                case 3:
                    Actors.paintLayer(g, w, h);
                    break;
            }
        }

        switch(state) {
            case 1:
                index = dialogIndex << 3;
                // The trigger's type and extra shorts are passed to TextBox.draw along with the
                // text.
                TextBox.draw(g, dialogs[dialogIndex], triggers[index + 1], triggers[index + 2], TextBox.marginX, TextBox.marginY, w, TextBox.lineSpacing, TextBox.padding);
                break;
            case 2:
                // The message box passes 0 and -1 in the places where a trigger box passes its
                // type and extra.
                TextBox.draw(g, dialogText, 0, -1, TextBox.marginX, TextBox.marginY, w, TextBox.lineSpacing, TextBox.padding);
                break;
        }
    }

    /**
     * Sets the camera from fixed-point coordinates and clamps it to a w by h view; returns false
     * only when it hit an edge and the scroll did not change, so at scrollX 0 a move to -5 returns
     * false.
     */
    public static boolean moveCamera(Fixed x, Fixed y, int w, int h) {
        short tempX = scrollX, tempY = scrollY;

        posX.set(x);
        posY.set(y);

        scrollX = (short) posX.toInt();
        scrollY = (short) posY.toInt();

        //
        
        if(clampCamera(w, h) == 0) {
            return true;
        } else if(tempX == scrollX && tempY == scrollY) {
            return false;
        }

        return true;
    }


    /**
     * Clamps the camera to the map bounds and returns the edges reached as bit flags
     */
    public static int clampCamera(int w, int h) {
        // Edge bits: 8 left, 2 right, 1 top, 4 bottom; several can be set at once.
        int edges = 0;

        if(scrollX <= 0) {
            scrollX = 0;
            posX.setRaw(0L);
            edges = 0x8;
        }

        int mapWidth;

        // With 16-pixel tiles and a 100-tile map the limit is 1600, so with a 176-pixel view
        // scrollX is capped at 1424; a map narrower than the view makes scrollX negative.
        if(scrollX + w >= (mapWidth = pixelX(sizes[0]))) {
            scrollX = (short) (mapWidth - w);
            // Keeps the fixed-point position equal to the clamped pixel value.
            posX.setInt(scrollX);
            edges |= 0x2;
        }

        if(scrollY <= 0) {
            scrollY = 0;
            posY.setRaw(0L);
            edges |= 0x1;
        }

        int mapHeight;

        if(scrollY + h >= (mapHeight = pixelY(sizes[1]))) {
            scrollY = (short) (mapHeight - h);
            posY.setInt(scrollY);
            edges |= 0x4;
        }

        return edges;
    }

    /**
     * Converts a screen x to a map x by adding the scroll.
     */
    public static int mapX(int x) {
        return scrollX + x;
    }

    public static int mapY(int y) {
        return scrollY + y;
    }

    //

    public static boolean withinRadius(int aX, int aY, int bX, int bY, int radius) {
        // Compares squared distances to avoid a square root; the test is strict, so offsets 3 and
        // 4 are inside radius 6 (25 < 36) but not inside radius 5.
        int diffX = bX - aX;
        int diffY = bY - aY;

        if(diffX * diffX + diffY * diffY < radius * radius) {
            return true;
        }

        return false;
    }

    //

    private static void loadTileImage(byte pakIndex, byte index, MIDlet app) {

        // The sheet is cached per pak index only; count is tiles across times tiles down, doubled,
        // plus one.
        if(tileImage == null || tileImageId != pakIndex) {
            int count = (((tileImage = PakLoader.loadImage(pakName(pakIndex), index, app)).getWidth() / tileW) * (tileImage.getHeight() / tileH)) << 1;
            count++;

            short x = 0, y = 0;

            // A 128 by 64 sheet of 16-pixel tiles holds 32 tiles, so count is 65 and i runs 1, 3,
            // ..., 63, filling ids 1 to 32 left to right and row by row.
            for(int i = 1; i < count; i += 2) {
                tileOffsets[i] = x;
                tileOffsets[i + 1] = y;

                x += tileW;

                // Wraps to the next row when less than one tile width remains on the current row.
                if(tileImage.getWidth() - x < tileW) {
                    x = 0;
                    y += tileH;
                }
            }

            tileImageId = pakIndex;
        }
    }

    /**
     * Allocated once: three layers of 4125 bytes, so width times height must not pass 4125, for
     * example 75 by 55.
     */
    public static void allocLayers() {
        if(layers == null) {
            layers = new byte[3][];

            for(int i = 0; i < 3; i++) {
                layers[i] = new byte[4125];
            }
        }
    }

    private static void readLayers(InputStream stream) {
        // Read tile layer data

        try {
            // One byte per tile, row-major; bytes above 127 become negative ids, and read errors
            // are swallowed.
            int tileCount = sizes[0] * sizes[1];

            for(int i = 0; i < sizes[2]; i++) {
                for(int j = 0; j < tileCount; j++) {
                    layers[i][j] = (byte) stream.read();
                }
            }
        } catch(Exception e) {
        }
    }

    /**
     * Draws tile using Image references
     */
    private static void drawTile(Graphics g, int index, int x, int y) {
        // Id 0 is an empty cell.
        if(index == 0) {
            return;
        }

        // Id n reads tileOffsets[2n - 1] and [2n]; for id 3 that is slots 5 and 6.
        index = (index << 1) - 1;

        Sprite.blit(g, tileImage,
            x, y,
            tileOffsets[index],
            tileOffsets[++index],
            tileW, tileH, Graphics.TOP | Graphics.LEFT, 0);
    }

    //

    private static byte toShift(int value) {
        // Powers of two from 1 to 128 give their exponent; any other size gives -1, which makes
        // the converters divide and multiply.
        switch(value) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            case 16:
                return 4;
            case 32:
                return 5;
            case 64:
                return 6;
            case 128:
                return 7;
        }

        return -1;
    }

    //

    private static int cellX(int x) {
        // Pixel to column, by shift when possible; negative x shifts toward minus infinity but
        // divides toward zero.
        return shiftX >= 0 ? x >> shiftX : x / tileW;
    }

    private static int pixelX(int x) {
        // Column to its left pixel edge.
        return shiftX >= 0 ? x << shiftX : x * tileW;
    }

    private static int cellY(int y) {
        return shiftY >= 0 ? y >> shiftY : y / tileH;
    }

    private static int pixelY(int y) {
        return shiftY >= 0 ? y << shiftY : y * tileH;
    }

    private static int tileAt(int layer, int x, int y) {
        int id;

        // Only the flattened index is bounds-checked, so a column past the right edge reads from
        // the start of the next row; out-of-range indices give 0.
        if((id = cellY(y) * sizes[0] + cellX(x)) >= 0 && id < layers[layer].length) {
            return layers[layer][id];
        }

        return 0;
    }

    /**
     * Level-specific blocking tiles (only used in the first world)
     */
    public static boolean blockedAt(int x, int y) {
        int id;

        switch(world) {
            case 0:
                // Tile ids 31 and 32 of layer 0 block movement in world 0; other worlds report
                // nothing blocked.
                if((id = tileAt(0, x, y)) == 31 || id == 32) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Returns the first non-empty tile of layer 2 found at the corners of the box
     */
    public static int tileCode(int x, int y, int w, int h) {
        int id;

        id = 0;

        // Corners are tested top-left, top-right, bottom-left, bottom-right, with x + w and y + h
        // included.
        if((id = tileAt(2, x, y)) != 0) {
            return id;
        }

        if((id = tileAt(2, x + w, y)) != 0) {
            return id;
        }

        if((id = tileAt(2, x, y + h)) != 0) {
            return id;
        }

        if((id = tileAt(2, x + w, y + h)) != 0) {
            return id;
        }

        return 0;
    }

    /**
     * Steps tile by tile in the given direction until the limit is passed;
     * returns true when a non-empty tile of layer 2 is met
     */
    public static boolean pathHitsTile(int x, int y, int w, int h, int direction) {
        // w and h are the target x and y, not sizes; the loop stops once any stepped coordinate
        // reaches or passes its limit.
        int passed = 0, xx = x, yy = y;

        do {
            // The tile is checked before each step, so moving up from y 100 toward 60 with
            // 16-pixel tiles checks 100, 84 and 68, then stops at 52.
            if(tileAt(2, xx, yy) != 0) {
                return true;
            }

            if(Direction.isUp(direction)) {
                yy -= tileH;

                passed |= yy <= h ? 1 : 0;
            } else if(Direction.isDown(direction)) {
                yy += tileH;

                passed |= yy >= h ? 1 : 0;
            }

            if(Direction.isRight(direction)) {
                xx += tileW;

                passed |= xx >= w ? 1 : 0;
            } else if(Direction.isLeft(direction)) {
                xx -= tileW;

                passed |= xx <= w ? 1 : 0;
            }
        } while(passed == 0);

        return false;
    }

    private static void loadSpriteTables(MIDlet app, InputStream stream, int[] pakHeader) {

        // All three tables are cleared before reading, so entries from the previous level do not
        // survive.
        for(int i = 0; i < Actors.list.length; i++) {
            Actors.list[i] = null;
        }

        for(int i = 0; i < objSprites.length; i++) {
            objSprites[i] = null;
        }

        for(int i = 0; i < mapSprites.length; i++) {
            mapSprites[i] = null;
        }

        try {
            // Each table starts with a one-byte record count; each record is four bytes: skipped,
            // sprite slot, pak index, image entry.
            byte mapSetsCount = (byte) stream.read();

            loadSpriteTable(mapSprites, app, stream, mapSetsCount);

            byte objSetsCount = (byte) stream.read();

            loadSpriteTable(objSprites, app, stream, objSetsCount);

            // load actors

            byte spriteCount = (byte) stream.read();

            // Actor records use the same four-byte layout as the sprite tables.
            byte spriteId, pakIndex, paletteId;

            for(byte i = 0; i < spriteCount; i++) {
                stream.read(); // skipped

                spriteId = (byte) stream.read(); // Sprite index
                pakIndex = (byte) stream.read(); // Pak index
                paletteId = (byte) stream.read();

                // A slot that already has an image keeps it; otherwise a palette is found or
                // created for that pak and entry.
                if(!sprites[spriteId].isLoaded()) {
                    Palette pal;

                    if((pal = Palette.find(pakIndex, paletteId)) == null) {
                        pal = Palette.create(PakLoader.loadImage(pakName(pakIndex), paletteId, app), pakIndex, paletteId);
                    }

                    sprites[spriteId].setImage(pal.getImage());
                }

                // Slots that share a Sprite, such as 3 and 16, give the actor list the same
                // object.
                Actors.list[i] = sprites[spriteId];
            }
        } catch(Exception e) {
        }

        System.gc();
    }

    /**
     * Fills table from count records; any exception ends the read at that point.
     */
    private static void loadSpriteTable(Sprite[] table, MIDlet app, InputStream stream, int count) {

        try {
            byte spriteId, pakIndex, paletteId;

            for(int i = 0; i < count; i++) {
                stream.read(); // skipped

                spriteId = (byte) stream.read(); // Sprite index
                pakIndex = (byte) stream.read(); // Pak index
                paletteId = (byte) stream.read();

                // Images are loaded only for slots without one, so a sprite used by several tables
                // loads once.
                if(!sprites[spriteId].isLoaded()) {
                    Palette pal;

                    if((pal = Palette.find(pakIndex, paletteId)) == null) {
                        pal = Palette.create(PakLoader.loadImage(pakName(pakIndex), paletteId, app), pakIndex, paletteId);
                    }

                    sprites[spriteId].setImage(pal.getImage());
                }

                table[i] = sprites[spriteId];
            }
        } catch(Exception e) {
        }
    }

    /**
     * Allocates the entity tables; table 3 belongs to the actors
     */
    public static void initEntities() {

        // Allocated once; table 3 gets a one-short placeholder and Actors.init, and table 2 also
        // gets its dead flags and Entity objects.
        if(entities == null) {
            entities = new short[5][];

            Entity[] instance = null;

            for(int i = 0; i < entities.length; i++) {
                instance = null;

                if(3 == i) {
                    entities[i] = new short[1];
                    Actors.init();
                } else {
                    // Capacity is entityCapacity[i] entities of 4 shorts each. For example, 146
                    // entities give 584 shorts.
                    entities[i] = new short[entityCapacity[i] << 2];

                    switch(i) {
                        case 2:
                            dead = new boolean[entityCapacity[i]];
                            instance = objects = new Entity[entityCapacity[i]];
                            break;
                    }

                    if(instance != null) {
                        for(int j = 0; j < instance.length; j++) {
                            instance[j] = new Entity(null);
                        }
                    }
                }
            }
        }

        //

        if(entityCounts == null) {
            // Counts are allocated separately, so they exist even when the tables did.
            entityCounts = new short[5];
        }
    }

    /**
     * Reads the map entity tables
     */
    private static void loadEntities(InputStream stream, int[] pakHeader) {

        // Each table except 3 holds an int count, then entries of byte kind, byte animation, short
        // x, short y; table 3 is read by Actors.load.
        try {
            int num, count;
            byte spawns;

            for(int i = 0; i < entities.length; i++) {
                if(i == 3) {
                    Actors.load(stream);
                } else {

                    count = DataReader.readInt(stream);

                    // Stored in shorts: 146 entries give 584.
                    entityCounts[i] = (short) (count << 2);
                    spawns = 0;

                    num = 0;

                    // j advances by 1 in the header and 3 at the end, so it steps one 4-short
                    // entry per pass while num counts objects.
                    for(int j = 0; j < entityCounts[i]; j++) {
                        entities[i][j] =  DataReader.readByte(stream);
                        entities[i][j + 1] =  DataReader.readByte(stream);
                        entities[i][j + 2] =  DataReader.readShort(stream);
                        entities[i][j + 3] =  DataReader.readShort(stream);

                        switch(i) {
                            case 2:
                                // Each table-2 entry resets its Entity and binds the object sprite
                                // chosen by its kind.
                                objects[num].reset();
                                objects[num].sprite = objSprites[entities[i][j]];

                                // Objects whose sprite type is 15 count toward the goals added for
                                // this pak.
                                if(objSprites[entities[i][j]].type == 15) {
                                  spawns++;
                                }
                                break;
                        }

                        j += 3;
                        num++;
                    }

                    // Called for tables 0, 1, 2 and 4; spawns is reset per table, so only table 2
                    // can pass a nonzero count.
                    Player.addGoals(loadedPak, spawns);
                }

            }
        } catch(Exception e) {
        }

    }

    public static boolean overlaps(int aX, int aY, int aW, int aH,
        int bX, int bY, int bW, int bH) {
        // Edges are inclusive, so boxes that only touch still overlap: a box at 0 with width 10
        // meets one at 10.
        return
            aX <= bX + bW && aX + aW >= bX
                && aY <= bY + bH && aY + aH >= bY;
    }

    /**
     * Generic entity detection (collidable part of the entity)
     */
    public static boolean hitsEntity(int x, int y, int w, int h) {
        // A hit needs box overlap and the box centre inside a radius around the part centre.
        int targetX = x + (w >> 1);
        int targetY = y + (h >> 1);

        // Check entities

        for(int i = 0, width, height, frame; i < entityCounts[1]; i += 4) {

            Sprite spr = mapSprites[entities[1][i]];

            frame = spr.getFrame(entities[1][i + 1], 0);

            width = spr.frameWidth(frame);
            height = spr.frameHeight(frame);

            // Table-1 entries count only while their frame lies on screen.
            if(overlaps(0, 0,
                Config.screenWidth, Config.screenHeight,
                entities[1][i + 2] - scrollX, entities[1][i + 3] - scrollY,
                width, height)
                ) {

                for(int j = 0, end = mapSprites[entities[1][i]].partCount(frame); j < end; j++) {
                    int partX = entities[1][i + 2] + spr.partX(frame, j);
                    int partY = entities[1][i + 3] + spr.partY(frame, j);
                    int partW = spr.partWidth(frame, j);
                    int partH = spr.partHeight(frame, j);

                    // Radius is half the part width when the part is at least as wide as it is
                    // tall, or else half its height plus half the box width; an 8 by 20 part
                    // against a 10-wide box gives 10 + 5 = 15.
                    if(overlaps(x, y,
                        w, h,
                        partX, partY,
                        partW, partH) &&
                        withinRadius(targetX, targetY,
                            partX + (partW >> 1),
                            partY + (partH >> 1),
                            partW >= partH ? partW >> 1 : (partH >> 1) + (w >> 1))
                        ) {
                        return true;
                    }
                }
            }
        }

        //

        for(int i = 0, frame, width, height; i < entityCounts[4]; i += 4) {

            Sprite spr = mapSprites[entities[4][i]];

            frame = spr.getFrame(entities[4][i + 1], 0);

            width = spr.frameWidth(frame);
            height = spr.frameHeight(frame);

            // Wall kinds and entries whose part 0 is 1 by 1 are never tested; the coarse overlap
            // uses the whole frame size at the entry's position.
            if((spr.partWidth(frame, 0) != 1 || spr.partHeight(frame, 0) != 1 || width >= 16 && height >= 16)
                && !isWallKind(spr, entities[4][i + 1])
                && overlaps(x, y,
                    w, h,
                    entities[4][i + 2], entities[4][i + 3],
                    width, height)
                && (spr.partWidth(frame, 0) != 1 || spr.partHeight(frame, 0) != 1)) {

                // Starts at part 1, leaving part 0 out as paint does in its first table-4 pass.
                for(int j = 1; j < spr.partCount(frame); j++) {
                    int partX = entities[4][i + 2] + spr.partX(frame, j);
                    int partY = entities[4][i + 3] + spr.partY(frame, j);
                    int partW = spr.partWidth(frame, j);
                    int partH = spr.partHeight(frame, j);

                    if(overlaps(x, y, w, h,
                        partX, partY,
                        partW, partH)) {
                        if(withinRadius(targetX, targetY,
                            partX + (partW >> 1),
                            partY + (partH >> 1),
                            partW >= partH ? partW >> 1 : (partH >> 1) + (w >> 1))
                            ) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns true when the path from (x, y) to (w, h) in the given direction hits an obstacle
     */
    public static boolean pathHitsEntity(int x, int y, int w, int h, int direction) {
        // (w, h) is the path's end point; codes 1 and 4 sweep a 1-pixel-wide box between the two y
        // values, codes 2 and 8 a 1-pixel-tall box between the two x values.
        switch(direction) {
            case 1:

            case 4:
                // For x 50, y 100 and end y 60, the tested box is at (50, 60) and is 1 by 40.
                return hitsEntity(x,
                    y < h ? y : h,
                    1,
                    Math.abs(y - h));
            case 2:

            case 8:
                return hitsEntity(x < w ? x : w,
                    y,
                    Math.abs(x - w),
                    1);

            case 3:

            case 12:

                // Codes 3 and 12 take the point with the larger y first; codes 6 and 9 take the
                // point with the smaller y first.
                if(y >= h) {
                    return hitsLine(x, y, w, h, direction);
                } else {
                    return hitsLine(w, h, x, y, direction);
                }
            case 6:

            case 9:

                if(y < h) {
                    return hitsLine(x, y, w, h, direction);
                } else {
                    return hitsLine(w, h, x, y, direction);
                }
        }

        return false;
    }

    /**
     * Tests a 45-degree line against table-1 part 0 and table-4 parts from 1; entries whose frame
     * is under 16 pixels in either direction are skipped.
     */
    private static boolean hitsLine(int right, int top, int left, int bottom, int direction) {
        int frame;
        boolean hit = false;

        for(int i = 0; i < entityCounts[1]; i += 4) {

            Sprite spr = mapSprites[entities[1][i]];

            frame = spr.getFrame(entities[1][i + 1], 0);

            if(spr.frameWidth(frame) < 16 || spr.frameHeight(frame) < 16) {
                continue;
            }

            if(hit = hitsLineOn(right, top, left, bottom,
                entities[1][i + 2] + spr.partX(frame, 0),
                entities[1][i + 3] + spr.partY(frame, 0),
                spr.partWidth(frame, 0),
                spr.partHeight(frame, 0),
                direction)
                ) {
                return true;
            }
        }

        for(int i = 0, j; i < entityCounts[4]; i += 4) {

            Sprite spr = mapSprites[entities[4][i]];

            frame = spr.getFrame(entities[4][i + 1], 0);

            if(spr.frameWidth(frame) < 16 || spr.frameHeight(frame) < 16) {
                continue;
            }

            for(j = 1; j < spr.partCount(frame); j++) {
                if(hit = hitsLineOn(right, top, left, bottom,
                    entities[4][i + 2] + spr.partX(frame, j),
                    entities[4][i + 3] + spr.partY(frame, j),
                    spr.partWidth(frame, j),
                    spr.partHeight(frame, j),
                    direction)
                    ) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean hitsLineOn(int right, int top, int left, int bottom, int boxX, int boxY, int boxW, int boxH, int direction) {
        switch(direction) {
            case 3:

            case 12: {

                // A bounding-box test first, then the line through (right, top) with slope -1 is
                // met with the box's four edges.
                if(!overlaps(right, bottom,
                    left - right,
                    top - bottom,
                    boxX, boxY,
                    boxW, boxH)) {
                    return false;
                }

                int out;

                // On this line x = right - (Y - top); through (100, 50) at box top y 60 this gives
                // x 90, a hit for a box spanning x 80 to 100.
                out = right - (boxY - top);

                if(out >= boxX && out <= boxX + boxW) {
                    return true;
                }

                out = right - (boxY + boxH - top);

                if(out >= boxX && out <= boxX + boxW) {
                    return true;
                }

                out = top - (boxX - right);

                if(out >= boxY && out <= boxY + boxH) {
                    return true;
                }

                out = top - (boxX + boxW - right);

                if(out >= boxY && out <= boxY + boxH) {
                    return true;
                }

                return false;
            }

            case 6:

            case 9: {

                // Same edge tests for the line with slope +1, where x = right + (Y - top).
                if(!overlaps(right, top,
                    left - right, bottom - top,
                    boxX, boxY,
                    boxW, boxH)) {
                    return false;
                }

                int out;

                // Top and bottom edges

                out = boxY;

                // x where the line meets the box's top edge.
                if((out = out - top + right) >= boxX
                    && out <= boxX + boxW) {
                    return true;
                }

                out = boxY + boxH;

                if((out = out - top + right) >= boxX
                    && out <= boxX + boxW) {
                    return true;
                }

                // Sides

                out = boxX;

                // y where the line meets the box's left side.
                if((out = out - right + top) >= boxY
                    && out <= boxY + boxH) {
                    return true;
                }

                out = boxX + boxW;

                if((out = out - right + top) >= boxY
                    && out <= boxY + boxH) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isWallKind(Sprite spr, int anim) {
        // Listed animations of sprite types 7 and 6 are wall kinds: paint draws them above the
        // actors, and table-4 hit tests ignore them.
        switch(spr.type) {
            case 7:
                if(
                    anim == 2 || anim == 3 || anim == 7 || anim == 8 || anim == 12) {
                    return true;
                }
                break;
            case 6:
                if(anim == 6
                    || anim == 8 || anim == 10
                    || anim == 11 || anim == 18
                    || anim == 19 || anim == 23
                    || anim == 26 || anim == 29
                    || anim == 30) {
                    return true;
                }

                break;
        }

        return false;
    }

    public static void setEntityPos(int index, int x, int y) {
        // Revives object index and moves it; index << 2 is the start of its 4-short entry.
        dead[index] = false;

        entities[2][(index << 2) + 2] = (short) x;
        entities[2][(index << 2) + 3] = (short) y;
    }

    //

    private static void resetEntities(boolean check) {
        for(int i = 0, index = 0; i < entityCounts[2]; i += 4) {

            // With check false, kind-0 entries with animation 4 or 5 keep their dead state; every
            // other object is revived.
            if(!check && entities[2][i] == 0 && (entities[2][i + 1] == 4
                || entities[2][i + 1] == 5)) {
                index++;
            } else {
                dead[index++] = false;
            }
        }
    }

    public static void setVariant(int id) {
        // Negative ids become 0; the variant applies only to dialogs read by the next loadLevel.
        variant = id >= 0 ? id : 0;
    }

    private static String decodeUnicode(String str) {
        char ch;
        int len = str.length();
        StringBuffer buf = new StringBuffer();

        for(int i = 0; i < len; ) {
            // A backslash-u escape with four hex digits becomes one char; anything shorter is
            // copied unchanged.
            if((ch = str.charAt(i)) == '\\'
                && i + 6 <= len
                && str.charAt(i + 1) == 'u') {
                buf.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                buf.append(ch);
                i++;
            }
        }
        return buf.toString();
    }

    //

    public static void showDialog(char[] str, boolean reset) {
        // When TextBox.show reports the box finished, the screen is cleared and play resumes on
        // the next update.
        if(TextBox.show(str, reset)) {
            Screen.clear();
            pendingState = 0;
        }
    }

    /**
     * Read by paint for type-9 animation 34 and cleared by loadLevel.
     */
    public static boolean flag = false;

}
