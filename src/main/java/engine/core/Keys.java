package engine.core;

/**
 * Key state as bit masks: bit n is key 'n' (0..9), 10 '*', 11 '#', 12 up, 13 down, 14 left,
 * 15 right, 16 fire, 17 left soft, 18 right soft, 20 clear.
 */
public final class Keys {
    private static int held;
    private static int released;

    public static synchronized boolean isPressed(int mask) {
        return (held & mask) != 0;
    }

    public static synchronized boolean isReleased(int mask) {
        return (released & mask) != 0;
    }

    public static synchronized void clear(int mask) {
        held &= ~mask;
    }

    public static synchronized void clearReleased(int mask) {
        released &= ~mask;
    }

    public static synchronized void clearAll() {
        held     = 0;
        released = 0;
    }

    public static synchronized void press(int keyCode) {
        held |= bit(keyCode);
    }

    public static synchronized void release(int keyCode) {
        int b = bit(keyCode);
        held     &= ~b;
        released |= b;
    }

    private static int bit(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (keyCode - '0');
        }
        switch (keyCode) {
        case '*':
            return 1 << 10;
        case '#':
            return 1 << 11;
        case -8:
            return 1 << 20;
        default:
            // up -1 is bit 12, down -2 bit 13, and so on to the right soft key -7 at bit 18
            return keyCode <= -1 && keyCode >= -7 ? 1 << (11 - keyCode) : 0;
        }
    }
}
