package data.streams;

/** Rounding and comparison helpers for device coordinates and cached values.
**/
public final class NumericUtils {

    private NumericUtils() {
    }

    /** Nearest int, halves away from zero; clamped to the int range. **/
    public static int roundInt(double value) {
        // Floor of value plus a half, mirrored for negatives: 2.5 gives 3, -2.5 gives -3 and -2.4
        // gives -2.
        double r = value < 0 ? -Math.floor(-value + 0.5) : Math.floor(value + 0.5);
        // Values at or beyond the int limits, including infinities, clamp instead of wrapping; NaN
        // falls through to the cast and gives 0.
        if (r >= Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        if (r <= Integer.MIN_VALUE)
            return Integer.MIN_VALUE;
        return (int) r;
    }

    /** Nearest long, halves away from zero; clamped to the long range. **/
    public static long roundLong(double value) {
        double r = value < 0 ? -Math.floor(-value + 0.5) : Math.floor(value + 0.5);
        if (r >= Long.MAX_VALUE)
            return Long.MAX_VALUE;
        if (r <= Long.MIN_VALUE)
            return Long.MIN_VALUE;
        return (long) r;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }
}
