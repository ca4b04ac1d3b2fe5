package engine.core;

import javax.microedition.midlet.MIDlet;

/**
 * The game's number table, table.txt: one row per line, values split by spaces. Row 0 holds
 * the entries, row 2 the row ratios and row 3 the column ratios of the screen layout.
 */
public final class DataTable {
    private static Fixed[][] rows;

    public static void load(MIDlet midlet) {
        String[] lines = PakLoader.loadLines("table.txt", midlet);
        rows = new Fixed[lines.length][];
        for (int r = 0; r < lines.length; r++) {
            String line = lines[r].trim();
            int count = line.length() == 0 ? 0 : 1;
            for (int i = line.indexOf(' '); i >= 0; i = line.indexOf(' ', i + 1)) {
                count++;
            }
            rows[r] = new Fixed[count];
            int start = 0;
            for (int i = 0; i < count; i++) {
                int end = line.indexOf(' ', start);
                rows[r][i] = Fixed.parse(end < 0 ? line.substring(start) : line.substring(start, end));
                start = end + 1;
            }
        }
    }

    public static Fixed[] row(int r) {
        return rows[r];
    }

    public static Fixed ratioAt(int r, int i) {
        return rows[r][i];
    }

    public static byte entry(int i) {
        return (byte) rows[0][i].toInt();
    }
}
