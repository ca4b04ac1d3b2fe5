package engine.core;

import javax.microedition.midlet.MIDlet;

/** Values the start sets once for every part of the game. */
public final class Config {
    public static MIDlet context;
    public static int    screenWidth;
    public static int    screenHeight;
    // The screen height as a fixed-point number, for scaled positions
    public static Fixed  fixedHeight;
    // 0..100, as VolumeControl takes it
    public static int    soundVolume = 80;
}
