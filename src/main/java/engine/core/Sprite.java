package engine.core;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * An image cut into parts: a frame is a group of parts, an animation a sequence of frames.
 * Sprite data: byte type, byte frame count, then per frame byte flags, byte part count and six
 * shorts per part (x, y, w, h, srcX, srcY); then byte animation count and per animation a byte
 * length and its frame ids.
 * Flags: 1 mirror left-right, 2 mirror top-bottom, 3 both, 4 rotate 90 clockwise, 16 rotate 90
 * anticlockwise.
 */
public final class Sprite {
    public byte type;
    public int  resourceId;
    private Image image;
    private byte[] flags;
    private short[][] parts;
    // x, y, w and h of the box around each frame's parts
    private short[] bounds;
    private byte[][] anims;

    /** Reads entry i of a pak already in memory. */
    public void load(byte[] pak, int i) {
        resourceId = i;
        read(PakLoader.entry(pak, i));
    }

    public void loadData(MIDlet midlet, String pak, int entry) {
        resourceId = entry;
        read(PakLoader.openStream(pak, entry, midlet));
    }

    public void loadImages(MIDlet midlet, String pak, int entry) {
        image = PakLoader.loadImage(pak, entry, midlet);
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public boolean isLoaded() {
        return image != null;
    }

    public void releaseImage() {
        image = null;
    }

    private void read(InputStream in) {
        type = DataReader.readByte(in);
        int count = DataReader.readByte(in) & 0xFF;
        flags  = new byte[count];
        parts  = new short[count][];
        bounds = new short[count << 2];
        for (int f = 0; f < count; f++) {
            flags[f] = DataReader.readByte(in);
            short[] p = parts[f] = new short[(DataReader.readByte(in) & 0xFF) * 6];
            int left = Short.MAX_VALUE, top = Short.MAX_VALUE, right = Short.MIN_VALUE, bottom = Short.MIN_VALUE;
            for (int i = 0; i < p.length; i++) {
                p[i] = DataReader.readShort(in);
            }
            for (int i = 0; i < p.length; i += 6) {
                left   = Math.min(left, p[i]);
                top    = Math.min(top, p[i + 1]);
                right  = Math.max(right, p[i] + p[i + 2]);
                bottom = Math.max(bottom, p[i + 1] + p[i + 3]);
            }
            if (p.length > 0) {
                bounds[f << 2]       = (short) left;
                bounds[(f << 2) + 1] = (short) top;
                bounds[(f << 2) + 2] = (short) (right - left);
                bounds[(f << 2) + 3] = (short) (bottom - top);
            }
        }
        anims = new byte[DataReader.readByte(in) & 0xFF][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new byte[DataReader.readByte(in) & 0xFF];
            for (int i = 0; i < anims[a].length; i++) {
                anims[a][i] = DataReader.readByte(in);
            }
        }
    }

    public int getFrame(int anim, int i) {
        return anims[anim][i];
    }

    public int sequenceLength(int anim) {
        return anims[anim].length;
    }

    public int frameX(int f) {
        return bounds[f << 2];
    }

    public int frameY(int f) {
        return bounds[(f << 2) + 1];
    }

    public int frameWidth(int f) {
        return bounds[(f << 2) + 2];
    }

    public int frameHeight(int f) {
        return bounds[(f << 2) + 3];
    }

    public int frameFlags(int f) {
        return flags[f];
    }

    public int partCount(int f) {
        return parts[f].length / 6;
    }

    public int partX(int f, int p) {
        return parts[f][p * 6];
    }

    public int partY(int f, int p) {
        return parts[f][p * 6 + 1];
    }

    public int partWidth(int f, int p) {
        return parts[f][p * 6 + 2];
    }

    public int partHeight(int f, int p) {
        return parts[f][p * 6 + 3];
    }

    public void drawFrame(Graphics g, int f, int x, int y, int anchor) {
        drawTransformed(g, f, x, y, anchor, flags[f]);
    }

    public void drawTransformed(Graphics g, int f, int x, int y, int anchor, int flags) {
        for (int p = 0; p < partCount(f); p++) {
            drawPart(g, f, p, x, y, anchor, flags);
        }
    }

    /**
     * Draws one part where it lies in its frame once the frame is turned by flags; the anchor
     * places the frame's box at (x, y).
     */
    public void drawPart(Graphics g, int f, int p, int x, int y, int anchor, int flags) {
        int w = frameWidth(f), h = frameHeight(f);
        int i = p * 6;
        short[] q = parts[f];
        int px = q[i] - frameX(f), py = q[i + 1] - frameY(f);
        if ((flags & 1) != 0) {
            px = w - px - q[i + 2];
        }
        if ((flags & 2) != 0) {
            py = h - py - q[i + 3];
        }
        if ((flags & 20) != 0) {
            // A quarter turn swaps the sides of the box and of the part
            int t = px;
            if ((flags & 4) != 0) {
                px = h - py - q[i + 3];
                py = t;
            } else {
                px = py;
                py = w - t - q[i + 2];
            }
            t = w;
            w = h;
            h = t;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        blit(g, image, x + px, y + py, q[i + 4], q[i + 5], q[i + 2], q[i + 3], Graphics.TOP | Graphics.LEFT, flags);
    }

    public static void blit(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor, int flags) {
        if (image == null) {
            return;
        }
        // The MIDP transforms: TRANS_MIRROR 2, TRANS_MIRROR_ROT180 1, TRANS_ROT180 3,
        // TRANS_ROT90 5, TRANS_ROT270 6
        int transform;
        switch (flags) {
        case 1:
            transform = 2;
            break;
        case 2:
            transform = 1;
            break;
        case 3:
            transform = 3;
            break;
        case 4:
            transform = 5;
            break;
        case 16:
            transform = 6;
            break;
        default:
            transform = 0;
            break;
        }
        g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
    }
}
