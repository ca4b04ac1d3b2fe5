package engine.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Reads the resource files. A pak starts with an int count, then an int offset and an int length
 * for each entry, offsets counted from the start of the file.
 */
public final class PakLoader {
    /** The whole file, or null when it cannot be read. */
    public static byte[] loadBytes(String pak, MIDlet midlet) {
        try {
            InputStream in = midlet.getClass().getResourceAsStream("/" + pak);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static InputStream openStream(String pak, int entry, MIDlet midlet) {
        byte[] data = loadBytes(pak, midlet);
        return data == null ? null : entry(data, entry);
    }

    public static Image loadImage(String pak, int entry, MIDlet midlet) {
        byte[] data = loadBytes(pak, midlet);
        InputStream header = new ByteArrayInputStream(data, 4 + (entry << 3), 8);
        return Image.createImage(data, DataReader.readInt(header), DataReader.readInt(header));
    }

    /** One entry of a pak already in memory. */
    static InputStream entry(byte[] pak, int entry) {
        InputStream header = new ByteArrayInputStream(pak, 4 + (entry << 3), 8);
        return new ByteArrayInputStream(pak, DataReader.readInt(header), DataReader.readInt(header));
    }

    /** A UTF-8 text file as its lines. */
    public static String[] loadLines(String name, MIDlet midlet) {
        String text;
        try {
            text = new String(loadBytes(name, midlet), "UTF-8");
        } catch (IOException e) {
            return new String[0];
        }
        Vector lines = new Vector();
        int start = 0, end;
        while ((end = text.indexOf('\n', start)) >= 0) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
