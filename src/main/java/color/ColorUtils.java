/*
 * Converts channel intensities between linear light and the gamma-encoded form using the sRGB
 * transfer function, and formats packed int colors as upper-case hex.
 */
package color;

public class ColorUtils {

    public static double linearToPerceptual(double intensity) {
        if (intensity > 0.0031308D) return 1.055D * Math.pow(intensity, 1.0D / 2.4D) - 0.055D;
        else return 12.92D * intensity;
    }

    public static double perceptualToLinear(double intensity) {
        if (intensity <= 0.04045D) return intensity / 12.92D;
        else return Math.pow((intensity + 0.055D) / 1.055D, 2.4D);
    }

    public static String toHexString8(int color) {
        // The extra 1 above the low 32 bits forces nine hex digits, so dropping it leaves eight
        // zero-padded digits: 0xFF gives 000000FF.
        String rgb = Long.toHexString((color & 0xFFFFFFFFL) | 0x100000000L);
        return rgb.substring(1).toUpperCase();
    }

    public static String toHexString6(int color) {
        // Setting the top bit fixes the length at eight digits, and dropping two removes the top
        // byte: 0x12FF gives 0012FF.
        String rgb = Integer.toHexString(color | 0x80000000);
        return rgb.substring(2).toUpperCase();
    }
}
