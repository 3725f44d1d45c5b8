/*
 * Range checks and limit tables for chart settings: most methods test an integer or short code
 * against a fixed inclusive range, and a few clamp a value instead. The 3D elevation and rotation
 * clamps read their bounds from the limit methods, which switch on the chart type code. Per-series
 * automatic markers and palette indexes come from fixed tables that repeat by taking the series
 * index modulo the table length. A small group of helpers parses a number format code, converts
 * margin percentages, and seeds and checks min/max limits.
 */
package chart;

import app.printing.PrintJobHandler;
import numerics.MathUtil;
import sheet.core.LocaleUtils;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectCopier;
import sheet.core.SharedContext;
import sheet.core.StringParser;

public class ChartValidator extends ObjectCopier implements Chart, PrintJobHandler {
    /**
     * Nine marker styles, cycled by series index, so series 9 gets the same style as series 0.
     */
    private static final byte[] markerStyles = new byte[]{2, 1, 3, 4, 5, 8, 9, 6, 7};
    /**
     * Used when getSeriesAutoPaletteIndex is called with forLines false; 56 entries.
     */
    private static final byte[] paletteIndexesAlt = new byte[]{24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
    /**
     * Used when getSeriesAutoPaletteIndex is called with forLines true; 55 entries.
     */
    private static final byte[] paletteIndexes = new byte[]{32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
    /**
     * Indexed directly by getCursor, with no wrapping, so the id must be 0 to 7.
     */
    private static final short[] cursorCodes = new short[]{8, 1, 2, 7, 3, 6, 5, 4};

    public static boolean checkAxisLengthRatio(int value) {
        return value >= 1 && value <= 100;
    }

    public static boolean checkTimeUnitAndInterval(short unitType, int value) {
        return unitType >= 0 && unitType <= 7 && value >= 1 && value <= 31999;
    }

    public static boolean checkCategoryScaleValue(int value) {
        return value >= 1 && value <= 31999;
    }

    public static boolean checkChartType(short value) {
        return value >= 0 && value <= 10;
    }

    public static boolean checkChartWizard(int value) {
        return value >= 0 && value <= 268435455;
    }

    public static boolean checkEmptyValuesType(short value) {
        return value >= 0 && value <= 2;
    }

    public static boolean checkErrorBarType(short value) {
        return value >= 1 && value <= 4;
    }

    public static boolean checkLegendPlacement(short value) {
        // Accepts 0 through 9 except 7, so nine codes pass.
        return value >= 0 && value <= 9 && value != 7;
    }

    public static boolean checkBarGapRatio(int value) {
        return value >= -100 && value <= 100;
    }

    public static boolean checkDataLabelType(int value) {
        return value >= 0 && value <= 31;
    }

    public static boolean checkDataPointExplosion(int value) {
        return value >= -1 && value <= 32767;
    }

    /**
     * Bounds value between the minimum and maximum elevation for the chart type; for type 6 the
     * range is 10 to 80, so 95 becomes 80.
     */
    public static int checkElevationBounds(int value, short chartType) {
        return MathUtil.bound(get3DElevationLimit(true, chartType), value, get3DElevationLimit(false, chartType));
    }

    public static boolean checkExplosion(int value) {
        return value >= 0 && value <= 1000;
    }

    public static boolean checkLineWeight(int value) {
        return value >= 0 && value <= 1440;
    }

    /**
     * Parses a number format code into target, in the basic locale settings of the context.
     */
    public static void applyFormat(NumberFormatSpec target, SharedContext group, String code) {
        StringParser parser = group.getStringParser(code);
        // The parser is taken from the context and handed back after parsing, so every
        // getStringParser call is paired with a release.
        target.parse(group, parser, null, LocaleUtils.getBasicLocaleInfo(group, 1610612736));
        group.release(parser);
    }

    /**
     * Converts an axis margin in percent of a scale unit into scale units: 50 gives 0.5.
     */
    public static double marginUnits(double percent) {
        return percent / 100.0;
    }

    public static boolean checkMarkerSize(int value) {
        return value >= 40 && value <= 1440;
    }

    /**
     * When the minimum exceeds the maximum, the allowed range wraps through zero. With the default
     * non-X2D limits of 315 and 44, a value of 100 (within 0..180) is bounded to 0..44 and gives
     * 44, 200 is bounded to 315..360 and gives 315, and 350 stays 350.
     */
    public static int checkRotationBounds(int value, short chartType, boolean isX2D) {
        int min = get3DRotationLimit(true, chartType, isX2D);
        int max = get3DRotationLimit(false, chartType, isX2D);
        if (min > max) {
            if (value >= 0 && value <= 180) {
                value = MathUtil.bound(0, value, max);
            } else {
                value = MathUtil.bound(min, value, 360);
            }
        } else {
            value = MathUtil.bound(min, value, max);
        }

        return value;
    }

    public static boolean checkScaleType(short value) {
        return value >= 0 && value <= 2;
    }

    public static boolean checkSelectionType(short value) {
        return value >= 0 && value <= 23;
    }

    public static boolean checkSeriesYAxisIndex(int value) {
        return value >= 0 && value <= 99;
    }

    public static boolean checkStartAngle(int value) {
        return value >= 0 && value <= 360;
    }

    public static boolean checkTickLabelPosition(short value) {
        return value >= 0 && value <= 3;
    }

    public static boolean checkTrendLineForecast(double value) {
        return value >= 0.0D;
    }

    public static boolean checkTrendLineOrder(int value) {
        return value >= 2 && value <= 6;
    }

    public static boolean checkTrendLineType(short value) {
        return value >= -1 && value <= 4;
    }

    public static boolean checkValidCombinationType(short value) {
        // Only the four codes 0 to 3 pass.
        return value == 0 || value == 1 || value == 2 || value == 3;
    }

    public static boolean checkYAxisCount(int yAxisCount) {
        return yAxisCount >= 1 && yAxisCount <= 100;
    }

    /**
     * Type 4 reuses its rotation limits (0 to 44); every other type except 6 allows -90 to 90.
     */
    public static int get3DElevationLimit(boolean min, short chartType) {
        switch (chartType) {
            case 4:
                return get3DRotationLimit(min, chartType, false);
            case 6:
                return min ? 10 : 80;
            default:
                return min ? -90 : 90;
        }
    }

    public static int get3DRotationLimit(boolean min, short chartType, boolean isX2D) {
        switch (chartType) {
            case 4:
                return min ? 0 : 44;
            case 6:
                return min ? 0 : 360;
            default:
                if (isX2D) {
                    return min ? 0 : 360;
                } else {
                    return min ? 315 : 44;
                }
        }
    }

    /**
     * Styles 4, 5 and 9 get -1 as their background; all other styles use the same palette index as
     * the foreground.
     */
    public static int getMarkerAutoBackground(int seriesIndex) {
        switch (getMarkerAutoStyle(seriesIndex)) {
            case 4:
            case 5:
            case 9:
                return -1;
            default:
                return getSeriesAutoPaletteIndex(seriesIndex, true);
        }
    }

    public static int getMarkerAutoForeground(int seriesIndex) {
        return getSeriesAutoPaletteIndex(seriesIndex, true);
    }

    public static int getMarkerAutoSize() {
        return 100;
    }

    public static short getMarkerAutoStyle(int seriesIndex) {
        return markerStyles[seriesIndex % markerStyles.length];
    }

    /**
     * Wraps by modulo, so with forLines true, series 55 maps back to entry 0 and gets 32; a
     * negative index would give a negative array index.
     */
    public static int getSeriesAutoPaletteIndex(int seriesIndex, boolean forLines) {
        byte[] indexes = forLines ? paletteIndexes : paletteIndexesAlt;
        return indexes[seriesIndex % indexes.length];
    }

    public static short getCursor(int id) {
        return cursorCodes[id];
    }

    /**
     * Turns an infinite limit, such as a seed from initLimit that was never replaced, into 0.
     */
    public static double getCheckedLimit(double limit) {
        if (Double.isInfinite(limit)) {
            limit = 0.0D;
        }

        return limit;
    }

    /**
     * A minimum seeded with positive infinity is larger than any finite value, and a maximum
     * seeded with negative infinity is smaller than any.
     */
    public static double initLimit(boolean min) {
        return min ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    }
}
