/*
 * A static list of images, each tagged with a pak and an id. find scans the list and returns the
 * first match, or null when there is none. create adds an entry without checking for an existing
 * one. release empties the list except for the entries of a single pak.
 */
package engine.core;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Images loaded for the level's sprites, kept by pak and id so each loads once. */
public final class Palette {
    private static final Vector cache = new Vector();

    private final Image image;
    private final int   pak;
    private final int   id;

    private Palette(Image image, int pak, int id) {
        this.image = image;
        this.pak   = pak;
        this.id    = id;
    }

    public static Palette find(int pak, int id) {
        for (int i = 0; i < cache.size(); i++) {
            Palette p = (Palette) cache.elementAt(i);
            if (p.pak == pak && p.id == id) {
                return p;
            }
        }
        return null;
    }

    public static Palette create(Image image, int pak, int id) {
        Palette p = new Palette(image, pak, id);
        cache.addElement(p);
        return p;
    }

    public Image getImage() {
        return image;
    }

    /** Drops every cached image except those of keptPak. */
    public static void release(int keptPak) {
        // The walk goes from the end so that removeElementAt only shifts entries already visited.
        // Walking forward would skip the entry that follows each removed one.
        for (int i = cache.size() - 1; i >= 0; i--) {
            if (((Palette) cache.elementAt(i)).pak != keptPak) {
                cache.removeElementAt(i);
            }
        }
    }
}
