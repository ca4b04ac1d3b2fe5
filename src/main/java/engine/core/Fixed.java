/*
 * A signed fixed-point value kept in a long, scaled by 65536. The static methods return new
 * instances, while set, multiply, setRaw and setInt change this one in place, so every holder of
 * the same instance sees the change.
 */
package engine.core;

/** Fixed-point number with 16 fraction bits. */
public final class Fixed {
    private static final int SHIFT = 16;
    private long raw;

    public Fixed() {
    }

    public Fixed(long raw) {
        this.raw = raw;
    }

    /**
     * Parses a decimal such as "0.300". The fraction is rounded to the nearest step, so 320 at
     * 0.300 gives 96 and not 95.
     */
    public static Fixed parse(String s) {
        int dot = s.indexOf('.');
        if (dot < 0) {
            return fromInt(Integer.parseInt(s));
        }
        long whole = dot == 0 ? 0 : Long.parseLong(s.substring(0, dot));
        long fraction = 0, divisor = 1;
        for (int i = dot + 1; i < s.length(); i++) {
            fraction = fraction * 10 + (s.charAt(i) - '0');
            divisor *= 10;
        }
        // Adding half the divisor before dividing rounds the fraction. For "0.300" that is (300 <<
        // 16 + 500) / 1000, giving raw 19661 where plain truncation would give 19660.
        return new Fixed((whole << SHIFT) + (((fraction << SHIFT) + (divisor >> 1)) / divisor));
    }

    public static Fixed fromInt(int i) {
        return new Fixed((long) i << SHIFT);
    }

    public static Fixed mul(Fixed a, Fixed b) {
        // The product of two raws carries 32 fraction bits, and the shift drops it back to 16.
        return new Fixed((a.raw * b.raw) >> SHIFT);
    }

    public int toInt() {
        // The arithmetic shift rounds down, so raw -32768 (-0.5) gives -1.
        return (int) (raw >> SHIFT);
    }

    public void set(Fixed f) {
        raw = f.raw;
    }

    public void multiply(Fixed f) {
        raw = (raw * f.raw) >> SHIFT;
    }

    public void setRaw(long raw) {
        this.raw = raw;
    }

    public void setInt(int i) {
        raw = (long) i << SHIFT;
    }
}
