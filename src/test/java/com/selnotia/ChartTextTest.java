package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sheet.core.LicenseState;

/**
 * Chart pictures of a book without a window: the title, axis labels and legend labels are drawn
 * as text; pie slices take a colour each whatever the order of setChartType and setLinkRange; a
 * pie of a single column draws its slices.
 */
class ChartTextTest {

    @BeforeEach
    void setUp() {
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    static WorkBook book() throws Exception {
        WorkBook book = new WorkBook();
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 3; col++)
                book.setNumber(row, col, (row + 1) * (col + 2));
        return book;
    }

    static BufferedImage picture(ChartShape chart) throws Exception {
        ChartPane pane = ChartPane.create(chart.getChartImpl().getChart(), 400, 300);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pane.encode("png", null, out, null, 96, 96);
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    /** pixels darker than mid grey in the rows top..bottom, columns left..right */
    static int darkPixels(BufferedImage image, int left, int top, int right, int bottom) {
        int dark = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++) {
                int p = image.getRGB(x, y);
                if ((p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF) < 3 * 100)
                    dark++;
            }
        return dark;
    }

    /** mid-grey pixels (the default colour of axis labels) in the rows top..bottom, columns left..right */
    static int greyPixels(BufferedImage image, int left, int top, int right, int bottom) {
        int grey = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++) {
                int p = image.getRGB(x, y), r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, b = p & 0xFF;
                if (r == g && g == b && r >= 0x40 && r <= 0xC0)
                    grey++;
            }
        return grey;
    }

    @Test
    void titleAxisAndLegendLabelsAreDrawnAsText() throws Exception {
        WorkBook book = book();
        ChartShape chart = book.addChart(1, 1, 8, 20);
        chart.setChartType(ChartShape.Column);
        chart.setLinkRange("$A$1:$C$4", false);
        chart.setLegendVisible(false);
        BufferedImage plain = picture(chart);
        chart.setTitle("Sales by Quarter");
        BufferedImage titled = picture(chart);
        // the title band: the top eighth of the chart, off the plot's edges
        int before = darkPixels(plain, 40, 2, 360, 36);
        int after = darkPixels(titled, 40, 2, 360, 36);
        assertEquals(0, before, "dark pixels in the title band without a title");
        assertTrue(after > 30, "title text pixels " + after);

        // value axis labels left of the plot; a category label below each third of it (off the
        // chart's frame)
        int valueText = greyPixels(plain, 4, 40, 60, 290);
        assertTrue(valueText > 20, "value axis label pixels " + valueText);
        for (int third = 0; third < 3; third++) {
            int categoryText = greyPixels(plain, 20 + third * 120, 262, 140 + third * 120, 292);
            assertTrue(categoryText > 5, "category " + third + " label pixels " + categoryText);
        }

        // the legend right of the plot holds its entries' text right of the keys: dark pixels in
        // the rows of the keys, in columns that are not the legend's frame
        chart.setLegendVisible(true);
        BufferedImage legend = picture(chart);
        Set<Integer> keyColors = areaColors(legend, 1);
        int keyRight = -1, keyTop = Integer.MAX_VALUE, keyBottom = -1;
        for (int y = 0; y < legend.getHeight(); y++)
            for (int x = 300; x < legend.getWidth(); x++)
                if (keyColors.contains(legend.getRGB(x, y) & 0xFFFFFF)) {
                    keyRight = Math.max(keyRight, x);
                    keyTop = Math.min(keyTop, y);
                    keyBottom = Math.max(keyBottom, y);
                }
        assertTrue(keyRight > 0, "no legend keys");
        // lines (frame, grids) are whole rows or columns of dark pixels; glyphs are not
        int legendText = 0, left = keyRight + 2, right = legend.getWidth() - 1;
        for (int y = keyTop; y <= keyBottom; y++) {
            if (darkPixels(legend, left, y, right, y + 1) > (right - left) / 2)
                continue;
            for (int x = left; x < right; x++)
                if (darkPixels(legend, x, y, x + 1, y + 1) == 1
                        && darkPixels(legend, x, keyTop, x + 1, keyBottom + 1) < keyBottom - keyTop)
                    legendText++;
        }
        assertTrue(legendText > 10, "legend label pixels " + legendText);
    }

    /** colours other than greys that cover at least min pixels */
    static Set<Integer> areaColors(BufferedImage image, int min) {
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                counts.merge(image.getRGB(x, y) & 0xFFFFFF, 1, Integer::sum);
        Set<Integer> colors = new HashSet<Integer>();
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            int p = e.getKey(), r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, b = p & 0xFF;
            if (e.getValue() >= min && (r != g || g != b))
                colors.add(p);
        }
        return colors;
    }

    static BufferedImage pie(String range, boolean typeFirst) throws Exception {
        WorkBook book = book();
        ChartShape chart = book.addChart(1, 1, 8, 20);
        if (typeFirst)
            chart.setChartType(ChartShape.Pie);
        chart.setLinkRange(range, false);
        if (!typeFirst)
            chart.setChartType(ChartShape.Pie);
        chart.setLegendVisible(false);
        return picture(chart);
    }

    @Test
    void pieSlicesTakeAColourEachInEitherCallOrder() throws Exception {
        for (boolean typeFirst : new boolean[] { true, false }) {
            Set<Integer> colors = areaColors(pie("$A$1:$C$4", typeFirst), 200);
            assertTrue(colors.size() >= 3, "type set first " + typeFirst + ": slice colours " + colors);
        }
    }

    @Test
    void pieOfASingleColumnDrawsItsSlices() throws Exception {
        for (boolean typeFirst : new boolean[] { true, false }) {
            Set<Integer> colors = areaColors(pie("$A$1:$A$4", typeFirst), 200);
            assertEquals(4, colors.size(), "type set first " + typeFirst + ": slice colours " + colors);
        }
    }

    @Test
    void surfaceChartDrawsItsSeriesAsOneSheet() throws Exception {
        WorkBook book = book();
        ChartShape chart = book.addChart(1, 1, 8, 20);
        chart.setLinkRange("$A$1:$C$4", false);
        chart.setLegendVisible(false);
        // a surface (type 13) comes from a chart file: the API's setChartType stops at 10
        chart.getChartImpl().getChart().setChartType((short) 13, true, true);
        // the first of the two series lays the band to the second in its colour; the last none
        Set<Integer> colors = areaColors(picture(chart), 200);
        assertTrue(!colors.isEmpty(), "surface not drawn " + colors);
    }
}
