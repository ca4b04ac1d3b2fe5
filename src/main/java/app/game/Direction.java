package app.game;

/** Direction bits: 1 up, 2 right, 4 down, 8 left; a diagonal sets two. */
public final class Direction {
    public static boolean isUp(int d) {
        return (d & 1) != 0;
    }

    public static boolean isRight(int d) {
        return (d & 2) != 0;
    }

    public static boolean isDown(int d) {
        return (d & 4) != 0;
    }

    public static boolean isLeft(int d) {
        return (d & 8) != 0;
    }
}
