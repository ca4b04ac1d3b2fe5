/*
 * Checks, on the device the game's MIDlet starts once before any test, the engine behaviour the
 * game depends on: fixed-point scaling, sprite loading and drawing, key bit masks, palette release
 * and text wrapping. spritePak builds one byte array that both sprite tests load. draw and red
 * read pixels back so that the flip and rotation tests check what was actually drawn. Keys keeps
 * static state, so its test clears that state on entry and on exit.
 */
package engine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GameLoop;
import app.game.GameTest;

/** The engine's rules that the game rests on, on the device that the running MIDlet set up. */
public class EngineTest {
    @BeforeClass
    public static void device() {
        // Runs once for the class, before any engine call, because the tests below draw images and
        // read fonts on this device.
        GameTest.startMidlet();
    }

    @Test
    public void fixedPointScales() {
        // 320 times 0.300 gives 96 exactly, so no rounding is involved.
        assertEquals(96, Fixed.mul(Fixed.fromInt(320), Fixed.parse("0.300")).toInt());
        Fixed f = Fixed.fromInt(-7);
        f.multiply(Fixed.parse("0.5"));
        // -7 times 0.5 is -3.5, and toInt rounds it down to -4 rather than towards zero.
        assertEquals("floors below zero", -4, f.toInt());
        // Row 3 column 3 of table.txt is 0.25
        assertEquals(Config.screenWidth / 4, GameLoop.columnX[3]);
    }

    /** A pak of two entries whose second is a sprite: frame 0 of two parts, frame 1 of one. */
    static byte[] spritePak() throws IOException {
        ByteArrayOutputStream sprite = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(sprite);
        // type 15, two frames; frame 0 flag 1 with two parts, frame 1 with one part
        s.write(new byte[] {15, 2, 1, 2});
        // Frame 0's parts start with x, y, width: the first at 1,0 with width 4 and height 2, the
        // second at 0,2 with width 8 and height 3, so their box is 8 by 5 at 0,0.
        shorts(s, new short[] {1, 0, 4, 2, 0, 0, 0, 2, 8, 3, 0, 0});
        s.write(new byte[] {0, 1});
        // Frame 1's single part sits at -3,-1, which gives frameX(1) its -3.
        shorts(s, new short[] {-3, -1, 5, 5, 0, 0});
        // one animation of frames 1, 0, 1
        s.write(new byte[] {1, 3, 1, 0, 1});
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pak);
        // Two entries: three filler bytes at 20, the sprite at 23
        int[] header = {2, 20, 3, 23, sprite.size()};
        for (int i = 0; i < header.length; i++) {
            p.writeInt(header[i]);
        }
        p.write(new byte[] {9, 9, 9});
        p.write(sprite.toByteArray());
        return pak.toByteArray();
    }

    static void shorts(DataOutputStream out, short[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    @Test
    public void spriteReadsItsFramesPartsAndAnimations() throws IOException {
        Sprite sprite = new Sprite();
        sprite.load(spritePak(), 1);
        assertEquals(15, sprite.type);
        assertEquals(2, sprite.partCount(0));
        assertEquals(8, sprite.partWidth(0, 1));
        assertEquals(2, sprite.partY(0, 1));
        assertEquals("box of both parts", 0, sprite.frameX(0));
        assertEquals(1, sprite.partX(0, 0));
        assertEquals(8, sprite.frameWidth(0));
        assertEquals(5, sprite.frameHeight(0));
        assertEquals(-3, sprite.frameX(1));
        assertEquals(1, sprite.frameFlags(0));
        assertEquals(3, sprite.sequenceLength(0));
        // Step 2 of the sequence 1, 0, 1 is frame 1.
        assertEquals(1, sprite.getFrame(0, 2));
    }

    @Test
    public void flagsTurnPartsWithinTheirFrame() throws IOException {
        Sprite sprite = new Sprite();
        sprite.load(spritePak(), 1);
        int[] red = new int[64];
        java.util.Arrays.fill(red, 0xFFFF0000);
        sprite.setImage(Image.createRGBImage(red, 8, 8, false));
        // Only row 0 is read back, which the top part covers.
        int[] mirrored = draw(sprite, 0);
        // Mirrored left-right by the frame's own flag 1: the top part moves from columns 1..4 to
        // columns 3..6 of the 8-wide frame
        assertFalse(red(mirrored[1]));
        assertTrue(red(mirrored[6]));
        int[] turned = new int[100];
        Image target = Image.createImage(10, 10);
        sprite.drawTransformed(target.getGraphics(), 0, 0, 0, Graphics.TOP | Graphics.LEFT, 4);
        target.getRGB(turned, 0, 10, 0, 0, 10, 10);
        // A quarter turn clockwise makes the 8x5 frame 5x8; the top part lands on its right side
        assertTrue(red(turned[4 + 10 * 2]));
        assertFalse(red(turned[4 + 10 * 7]));
        assertFalse(red(turned[6 + 10 * 2]));
    }

    static boolean red(int pixel) {
        // Compares RGB only, so the alpha the target image stores makes no difference.
        return (pixel & 0xFFFFFF) == 0xFF0000;
    }

    static int[] draw(Sprite sprite, int frame) {
        Image target = Image.createImage(10, 10);
        sprite.drawFrame(target.getGraphics(), frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] row = new int[10];
        target.getRGB(row, 0, 10, 0, 0, 10, 1);
        return row;
    }

    @Test
    public void keyCodesSetTheirBits() {
        // The state is static, so it is cleared first and last to keep other tests' key presses
        // out.
        Keys.clearAll();
        Keys.press(-5);
        Keys.press('*');
        // -5 maps to bit 65536, '*' to 1024 and -7 to 262144.
        assertTrue(Keys.isPressed(65536));
        assertTrue(Keys.isPressed(1024));
        Keys.release(-5);
        assertTrue("released fire", Keys.isReleased(65536) && !Keys.isPressed(65536));
        Keys.press(-7);
        assertTrue("right soft", Keys.isPressed(262144));
        Keys.clearAll();
    }

    @Test
    public void paletteReleaseKeepsOnlyTheGivenPak() {
        Image image = Image.createImage(1, 1);
        Palette.create(image, 12, 5);
        Palette.create(image, 9, 5);
        // Both palettes share index 5, so find must tell them apart by pak; after the release,
        // only pak 9's palette remains.
        Palette.release(9);
        assertNull(Palette.find(12, 5));
        assertNotNull(Palette.find(9, 5));
    }

    @Test
    public void wrapBreaksAtSpacesAndCanWrapAgain() {
        TextBox font = app.game.Dialog.smallFont;
        char[] text = "one two three four five six seven".toCharArray();
        // Wraps in place in the same char array; the second, wider wrap must turn the inserted
        // breaks back into spaces.
        font.wrap(text, 40);
        String wrapped = new String(text);
        assertTrue(wrapped.indexOf('\n') > 0);
        font.wrap(text, 1000);
        assertEquals("one two three four five six seven", new String(text));
    }
}
