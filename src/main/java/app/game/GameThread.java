package app.game;

import engine.core.Config;

/** Loads the stage in Player.world and Player.stage while its title shows. */
public final class GameThread extends Thread {
    // A new stage's title stays at least this long, however fast it loads
    private static final long TITLE_MS = 1000;

    public void run() {
        long start = System.currentTimeMillis();
        LevelMap.loadLevel(Player.world, Player.stage, Config.context, Config.screenWidth, Config.screenHeight, false);
        Input.place();
        if (!Dialog.introShown) {
            long left = TITLE_MS - (System.currentTimeMillis() - start);
            if (left > 0) {
                try {
                    sleep(left);
                } catch (InterruptedException e) {
                }
            }
            Dialog.introShown = true;
        }
        // The state is set before the title ends, so the frame thread finds the new stage's state
        GameLoop.setState((byte) 0);
        Dialog.setMode((byte) 0);
    }
}
