/*
 * Holds a Sprite together with a screen position and a place in one of its animations.
 * setAnimation starts playback at frame 0, each update moves one frame on, and paint draws the
 * current frame at x, y. create and load build the sprite from a data pak entry, with the image
 * either passed in or loaded from a second pak.
 */
package engine.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** A Sprite playing one animation at x, y; one frame per update. */
public final class Entity {
    public Sprite sprite;
    public short  x;
    public short  y;
    private int     anim;
    private int     frame;
    private boolean playing;

    public Entity(Sprite sprite) {
        this.sprite = sprite;
    }

    public static Entity create(MIDlet midlet, Image image, String dataPak, int entry) {
        Sprite s = new Sprite();
        s.loadData(midlet, dataPak, entry);
        s.setImage(image);
        return new Entity(s);
    }

    public static Entity load(MIDlet midlet, String imagePak, int imageEntry, String dataPak, int dataEntry) {
        return create(midlet, PakLoader.loadImage(imagePak, imageEntry, midlet), dataPak, dataEntry);
    }

    /**
     * With playing false, update does nothing, while paint still draws the first frame of
     * animation 0.
     */
    public void reset() {
        anim    = 0;
        frame   = 0;
        playing = false;
    }

    public void setAnimation(int a) {
        anim    = a;
        frame   = 0;
        playing = true;
    }

    /** The last frame stays shown once the animation has played. */
    public void update() {
        // For a 3-frame sequence, updates move frame from 0 to 1 and then to 2, where 2 >= 3 - 1
        // holds, so frame is clamped and playing cleared.
        if (playing && ++frame >= sprite.sequenceLength(anim) - 1) {
            frame   = sprite.sequenceLength(anim) - 1;
            playing = false;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void paint(Graphics g, int anchor) {
        // frame counts within the animation, and getFrame turns it into the sprite's frame id,
        // which is drawn with that frame's own flags.
        sprite.drawFrame(g, sprite.getFrame(anim, frame), x, y, anchor);
    }
}
