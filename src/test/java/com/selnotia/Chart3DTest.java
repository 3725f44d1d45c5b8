package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sheet.core.LicenseState;

/**
 * Three-dimensional column, line, area, step and bar charts are drawn as solids in the plot's
 * world box: each series shows in its own colour, and the picture differs from the flat chart of
 * the same data.
 */
class Chart3DTest {

    @BeforeEach
    void setUp() {
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    int[] render(short type, boolean threeD) throws Exception {
        WorkBook book = new WorkBook();
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 3; col++)
                book.setNumber(row, col, (row + 1) * (col + 2));
        ChartShape chart = book.addChart(1, 1, 8, 20);
        chart.setChartType(type);
        chart.setLinkRange("$A$1:$C$4", false);
        chart.set3Dimensional(threeD);
        chart.setLegendVisible(false);
        ChartPane pane = ChartPane.create(chart.getChartImpl().getChart(), 400, 300);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pane.encode("png", null, out, null, 96, 96);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** the colours that are not a grey: walls, grids and background are grey, series are not */
    static Set<Integer> seriesColors(int[] pixels) {
        Set<Integer> colors = new HashSet<Integer>();
        for (int pixel : pixels) {
            int r = pixel >> 16 & 0xFF, g = pixel >> 8 & 0xFF, b = pixel & 0xFF;
            if (r != g || g != b)
                colors.add(pixel & 0xFFFFFF);
        }
        return colors;
    }

    @Test
    void threeDimensionalChartsDrawTheirSeriesAsSolids() throws Exception {
        short[] types = { ChartShape.Column, ChartShape.Line, ChartShape.Area, ChartShape.Step, ChartShape.Bar };
        for (short type : types) {
            int[] flat = render(type, false);
            int[] deep = render(type, true);
            Set<Integer> colors = seriesColors(deep);
            assertTrue(colors.size() >= 2, "type " + type + ": series not drawn " + colors);
            assertFalse(Arrays.equals(flat, deep), "type " + type);
        }
    }
}
