package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import engine.core.Config;
import engine.core.DataTable;
import engine.core.Fixed;
import engine.core.Screen;

/** The MIDlet: sets up the game and opens the start page. */
public final class Game extends MIDlet {
    private Screen screen;

    protected void startApp() {
        // A phone resumes a paused MIDlet through startApp too; the game is set up once
        if (screen != null) {
            return;
        }
        Config.context = this;
        screen = new Screen();
        Display.getDisplay(this).setCurrent(screen);
        Config.screenWidth  = screen.getWidth();
        Config.screenHeight = screen.getHeight();
        Config.fixedHeight  = Fixed.fromInt(Config.screenHeight);
        // Key '1' switches the alternate mode
        GameLoop.selectKeyMask = 2;
        Dialog.load(this);
        DataTable.load(this);
        GameLoop.initLayout();
        GameLoop.loadResources();
        Dialog.ui.arrows = GameLoop.effectSprites;
        LevelMap.loadSprites();
        LevelMap.allocLayers();
        LevelMap.initEntities();
        Dialog.setMode((byte) 4);
        new Thread(screen).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
