package numerics;

import sheet.core.CellGrid;
import sheet.core.CellValue;

/**
 * Numeric helpers: clamping, powers of ten, rounding, angles in degrees, little-endian IEEE
 * doubles, and a singular value decomposition for least squares fits.
 */
public final class MathUtil {
    private MathUtil() {
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int min(int a, int b, int c) {
        return min(min(a, b), c);
    }

    public static long min(long a, long b) {
        return a < b ? a : b;
    }

    /**
     * If either argument is NaN, the comparison fails and b is returned.
     */
    public static double min(double a, double b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static long max(long a, long b) {
        return a > b ? a : b;
    }

    /**
     * If either argument is NaN, the comparison fails and b is returned.
     */
    public static double max(double a, double b) {
        return a > b ? a : b;
    }

    /** value clamped to [lo, hi]. */
    public static int bound(int lo, int value, int hi) {
        // When lo > hi, values below lo give lo and all others give hi.
        return value < lo ? lo : (value > hi ? hi : value);
    }

    public static double bound(double lo, double value, double hi) {
        return value < lo ? lo : (value > hi ? hi : value);
    }

    public static double fabs(double d) {
        return Math.abs(d);
    }

    public static double floor(double d) {
        return Math.floor(d);
    }

    public static double ceil(double d) {
        return Math.ceil(d);
    }

    public static double log10(double d) {
        return Math.log10(d);
    }

    /** Sine of an angle in degrees. */
    public static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    /** Cosine of an angle in degrees. */
    public static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    /**
     * Holds 10^0 through 10^22, all exact in a double.
     */
    private static final double[] POWERS = new double[23];
    static {
        double p = 1;
        for (int i = 0; i < POWERS.length; i++) {
            POWERS[i] = p;
            p *= 10;
        }
    }

    /** 10 to the power n; exact for the powers a double holds exactly. */
    public static double pow10(int n) {
        if (n >= 0 && n < POWERS.length)
            return POWERS[n];
        // Negative exponents divide 1 by the exact power, since 10^-n itself has no exact double.
        if (n < 0 && -n < POWERS.length)
            return 1 / POWERS[-n];
        // Beyond ±22 this falls back to Math.pow.
        return Math.pow(10, n);
    }

    /** d times 10 to the power n, dividing by the exact power for negative n. */
    public static double pow10(double d, int n) {
        // Dividing by the exact power rounds once, where multiplying by an inexact 10^-n would
        // round twice.
        if (n < 0 && -n < POWERS.length)
            return d / POWERS[-n];
        return d * pow10(n);
    }

    /** Decimal exponent of the leading digit: 0 for 1..9.99, 2 for 123, -1 for 0.5; 0 for 0. */
    public static int firstDigit(double d) {
        d = Math.abs(d);
        // Zero, NaN and infinity have no leading digit and report 0.
        if (d == 0 || Double.isNaN(d) || Double.isInfinite(d))
            return 0;
        // Example: d = 123 gives log10 2.09 and n = 2. The checks confirm 100 <= 123 < 1000.
        int n = (int) Math.floor(Math.log10(d));
        // log10 may be one off near a power of ten
        if (pow10(n) > d)
            n--;
        else if (pow10(n + 1) <= d)
            n++;
        return n;
    }

    /** Rounds half away from zero to the given number of decimal places. */
    public static double round(double d, int places) {
        // Rounding works on |d| and the sign is restored at the end, so -2.5 at 0 places gives -3.
        double r = pow10(Math.abs(d), places);
        r = Math.floor(r + 0.5);
        r = pow10(r, -places);
        return d < 0 ? -r : r;
    }

    /** Rounds to 'digits' significant digits, so that values a hair below a boundary reach it. */
    public static double fudgeSlow(double d, int digits) {
        if (d == 0 || Double.isNaN(d) || Double.isInfinite(d))
            return d;
        // Example: d = 1234.5 with 3 digits has firstDigit 3, so it rounds to -1 places and gives
        // 1230.
        return round(d, digits - 1 - firstDigit(d));
    }

    /** Nearest multiple of five. */
    public static int round5(int n) {
        // Integer division truncates towards zero, so the bias carries the sign. Examples: 7 gives
        // 9/5*5 = 5, 8 gives 10, and -8 gives -10.
        return (n + (n < 0 ? -2 : 2)) / 5 * 5;
    }

    public static int round5(double d) {
        // Halves round upwards: 12.5 gives 15 and -12.5 gives -10.
        return (int) Math.floor(d / 5 + 0.5) * 5;
    }

    /** Smallest whole number not below d. */
    public static double roundUp(double d) {
        return Math.ceil(d);
    }

    public static int compare(double a, double b) {
        // NaN is neither less nor greater, so it compares as 0 with anything.
        return a < b ? -1 : (a > b ? 1 : 0);
    }

    /** Reads a little-endian IEEE double from 8 bytes at offset. */
    public static double bytesToDouble(byte[] buf, int offset) {
        long l = 0;
        // Byte 7 is the most significant, so the loop reads backwards and shifts each byte in.
        for (int i = 7; i >= 0; i--)
            l = (l << 8) | (buf[offset + i] & 0xFF);
        return Double.longBitsToDouble(l);
    }

    /** Writes d as a little-endian IEEE double into 8 bytes at offset. */
    public static void doubleToBytes(double d, byte[] buf, int offset) {
        long l = Double.doubleToLongBits(d);
        for (int i = 0; i < 8; i++) {
            // The cast keeps the low byte, and the unsigned shift brings the next one down.
            buf[offset + i] = (byte) l;
            l >>>= 8;
        }
    }

    /** True when (px, py) lies within a pixel of the segment from (x1, y1) to (x2, y2). */
    public static boolean isPointOnLine(int x1, int y1, int x2, int y2, int px, int py) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        // t projects the point onto the segment, clamped so that points beyond an end are measured
        // from that end. A zero-length segment measures from (x1, y1).
        double t = len2 == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) / len2;
        t = bound(0.0, t, 1.0);
        double cx = x1 + t * dx - px;
        double cy = y1 + t * dy - py;
        // A squared distance up to 2 means within about 1.41 pixels, so a diagonal neighbour still
        // counts.
        return cx * cx + cy * cy <= 2.0;
    }

    /**
     * Singular value decomposition of the m x n matrix in the first m rows of a (m = row count,
     * n = column count). On return rows 0..m-1 hold U, row m holds the n singular values and rows
     * m+1..m+n hold V, so that A = U diag(w) V'. Returns 0, or 1 when it does not converge.
     */
    public static int svd(CellGrid a) {
        int m = a.getRowCount();
        int n = a.getColCount();
        // Work is done on a double copy, and the grid is written only after convergence.
        double[][] u = new double[m][n];
        for (int i = 0; i < m; i++)
            for (int j = 0; j < n; j++)
                u[i][j] = a.getValue(i, j).m_nNumber;
        double[][] v = new double[n][n];
        for (int j = 0; j < n; j++)
            v[j][j] = 1;
        // one-sided Jacobi: rotate column pairs until all are orthogonal
        boolean converged = false;
        // There are at most 75 sweeps. A sweep that makes no rotation means every column pair is
        // orthogonal.
        for (int sweep = 0; sweep < 75 && !converged; sweep++) {
            converged = true;
            for (int p = 0; p < n - 1; p++) {
                for (int q = p + 1; q < n; q++) {
                    double alpha = 0, beta = 0, gamma = 0;
                    for (int i = 0; i < m; i++) {
                        alpha += u[i][p] * u[i][p];
                        beta += u[i][q] * u[i][q];
                        gamma += u[i][p] * u[i][q];
                    }
                    // Pairs already orthogonal to a relative 1e-15 are skipped.
                    if (gamma == 0 || Math.abs(gamma) <= 1e-15 * Math.sqrt(alpha * beta))
                        continue;
                    converged = false;
                    double zeta = (beta - alpha) / (2 * gamma);
                    // t is the tangent of the angle that zeroes the inner product of columns p and
                    // q, taking the root of smaller magnitude.
                    double t = Math.signum(zeta) / (Math.abs(zeta) + Math.sqrt(1 + zeta * zeta));
                    // signum(0) is 0, which would mean no rotation, so equal norms take a 45
                    // degree turn instead.
                    if (zeta == 0)
                        t = 1;
                    double c = 1 / Math.sqrt(1 + t * t);
                    double s = c * t;
                    for (int i = 0; i < m; i++) {
                        double up = u[i][p];
                        u[i][p] = c * up - s * u[i][q];
                        u[i][q] = s * up + c * u[i][q];
                    }
                    // V takes the same rotations, so A V = U diag(w) at the end.
                    for (int i = 0; i < n; i++) {
                        double vp = v[i][p];
                        v[i][p] = c * vp - s * v[i][q];
                        v[i][q] = s * vp + c * v[i][q];
                    }
                }
            }
        }
        if (!converged)
            return 1;
        double[] w = new double[n];
        // Column norms become the singular values, unsorted. A zero column keeps its zeros and
        // gets w 0.
        for (int j = 0; j < n; j++) {
            double norm = 0;
            for (int i = 0; i < m; i++)
                norm += u[i][j] * u[i][j];
            norm = Math.sqrt(norm);
            w[j] = norm;
            if (norm != 0)
                for (int i = 0; i < m; i++)
                    u[i][j] /= norm;
        }
        // Grows the grid to hold U, then w, then V, row after row.
        a.setSize(m + 1 + n, n);
        for (int i = 0; i < m; i++)
            for (int j = 0; j < n; j++)
                a.getValue(i, j).setValue(u[i][j]);
        for (int j = 0; j < n; j++)
            a.getValue(m, j).setValue(w[j]);
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                a.getValue(m + 1 + i, j).setValue(v[i][j]);
        // Going back to m x n keeps getRowCount at m, which svbksub uses to find w in row m and V
        // from row m+1.
        a.setSize(m, n);
        return 0;
    }

    /**
     * Back substitution after svd: solves A x = b with b in row 2 of rhs (m values), skipping zero
     * singular values, and writes x (n values) into row 0 of rhs.
     */
    public static void svbksub(CellGrid a, CellGrid rhs) {
        int m = a.getRowCount();
        int n = a.getColCount();
        CellValue[] w = a.getRow(m);
        // b holds m values.
        CellValue[] b = rhs.getRow(2);
        double[] tmp = new double[n];
        for (int j = 0; j < n; j++) {
            double s = 0;
            // Zero singular values contribute nothing, which gives the smallest-norm least-squares
            // solution.
            if (w[j].m_nNumber != 0) {
                // tmp = diag(1/w) U' b.
                for (int i = 0; i < m; i++)
                    s += a.getValue(i, j).m_nNumber * b[i].m_nNumber;
                s /= w[j].m_nNumber;
            }
            tmp[j] = s;
        }
        CellValue[] x = rhs.getRow(0);
        // x = V tmp.
        for (int j = 0; j < n; j++) {
            double s = 0;
            for (int k = 0; k < n; k++)
                s += a.getValue(m + 1 + j, k).m_nNumber * tmp[k];
            x[j].setValue(s);
        }
    }
}
