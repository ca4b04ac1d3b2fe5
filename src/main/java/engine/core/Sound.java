package engine.core;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Music and timed sound effects; a track is the name of a MIDI resource. */
public final class Sound implements Runnable {
    private static Player music;
    private static Player effect;
    private static String track;

    private final Player timed;
    private final int    ms;

    private Sound(Player timed, int ms) {
        this.timed = timed;
        this.ms    = ms;
    }

    /** Loops the track; a track already playing goes on. null stops the music and forgets it. */
    public static void play(String name) {
        if (name == null) {
            stop();
            track = null;
            return;
        }
        if (music != null && name.equals(track)) {
            return;
        }
        stop();
        track = name;
        music = start(name, -1, Config.soundVolume);
    }

    public static void stop() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    /** Plays the track once over the music, cut after ms milliseconds. */
    public static void playTimed(int ms, int volume, String name) {
        if (effect != null) {
            effect.close();
        }
        effect = start(name, 1, volume);
        if (effect != null) {
            new Thread(new Sound(effect, ms)).start();
        }
    }

    private static Player start(String name, int loops, int volume) {
        try {
            Player p = Manager.createPlayer(Sound.class.getResourceAsStream(name), "audio/midi");
            p.realize();
            VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
            if (v != null) {
                v.setLevel(volume);
            }
            p.setLoopCount(loops);
            p.start();
            return p;
        } catch (Exception e) {
            // A track the phone cannot play is skipped
            return null;
        }
    }

    public void run() {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
        timed.close();
    }
}
