/*
 * Fills a 4 by 3 block with (row + 1) * (col + 2), A1 = 2 up to C4 = 16, charts it and renders it
 * through ChartPane to PNG at 96 dpi, decoding the PNG back into RGB pixels. Colours that are not
 * a grey stand for series, so the checks count such colours and compare flat and 3-D pictures of
 * the same data. PNG export is checked against objectPosToPixels of the same anchor, and legend
 * keys are measured in the pixels of the last render. The last test takes a POI-made 3-D column
 * chart through read and writeXLSX and checks its grouping and shape.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.Shape;
import org.apache.poi.xddf.usermodel.chart.XDDFBar3DChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBar3DChart;

import sheet.core.LicenseState;

/**
 * Three-dimensional column, line, area, step and bar charts are drawn as solids in the plot's
 * world box: each series shows in its own colour, and the picture differs from the flat chart of
 * the same data. A 3-D pie draws its slices in the colours of the flat pie. A chart written as
 * PNG takes the size of its anchor on the sheet. Legend keys are about one font height.
 */
class Chart3DTest {

    @BeforeEach
    void setUp() {
        // Moves the licence expiry 30 days past now before each test.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    int[] render(short type, boolean threeD) throws Exception {
        return render(type, threeD, false);
    }

    /**
     * Besides the pixels, stores the picture's width in the width field;
     * legendKeysAreAboutOneFontHigh needs it from the same call.
     */
    int[] render(short type, boolean threeD, boolean legend) throws Exception {
        WorkBook book = new WorkBook();
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 3; col++)
                book.setNumber(row, col, (row + 1) * (col + 2));
        ChartShape chart = book.addChart(1, 1, 8, 20);
        chart.setChartType(type);
        chart.setLinkRange("$A$1:$C$4", false);
        chart.set3Dimensional(threeD);
        chart.setLegendVisible(legend);
        // Draws the chart into a 400 by 300 pane.
        ChartPane pane = ChartPane.create(chart.getChartImpl().getChart(), 400, 300);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pane.encode("png", null, out, null, 96, 96);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        width = image.getWidth();
        // getRGB gives one int per pixel, row by row, so the pixel at x, y sits at index y * width
        // + x.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** width of the picture render drew last */
    int width;

    /** the colours that are not a grey: walls, grids and background are grey, series are not */
    static Set<Integer> seriesColors(int[] pixels) {
        Set<Integer> colors = new HashSet<Integer>();
        for (int pixel : pixels) {
            // The top byte is dropped by the shifts and the 0xFFFFFF mask, so only red, green and
            // blue count.
            int r = pixel >> 16 & 0xFF, g = pixel >> 8 & 0xFF, b = pixel & 0xFF;
            // Equal channels are a grey: 0x808080 is skipped, 0x3366CC is kept.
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
            // At least two non-grey colours must show, or the series were not drawn.
            assertTrue(colors.size() >= 2, "type " + type + ": series not drawn " + colors);
            // The 3-D picture must differ from the flat one of the same data.
            assertFalse(Arrays.equals(flat, deep), "type " + type);
        }
    }

    static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    BufferedImage pie(boolean threeD) throws Exception {
        WorkBook book = new WorkBook();
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 3; col++)
                book.setNumber(row, col, (row + 1) * (col + 2));
        ChartShape chart = book.addChart(1, 1, 8, 20);
        // the series first: setting the pie type then colours each point of them on its own
        chart.setLinkRange("$A$1:$C$4", false);
        chart.setChartType(ChartShape.Pie);
        chart.set3Dimensional(threeD);
        chart.setLegendVisible(false);
        ChartPane pane = ChartPane.create(chart.getChartImpl().getChart(), 400, 300);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pane.encode("png", null, out, null, 96, 96);
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    /** the colours, not greys, that cover at least min pixels */
    static Set<Integer> areaColors(int[] pixels, int min) {
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        for (int pixel : pixels)
            counts.merge(pixel & 0xFFFFFF, 1, Integer::sum);
        Set<Integer> colors = new HashSet<Integer>();
        for (Map.Entry<Integer, Integer> e : counts.entrySet())
            if (e.getValue() >= min && seriesColors(new int[] { e.getKey() }).size() == 1)
                colors.add(e.getKey());
        return colors;
    }

    @Test
    void threeDimensionalPieDrawsItsSlicesInTheirColours() throws Exception {
        int[] flat = pixels(pie(false));
        int[] deep = pixels(pie(true));
        // On the flat pie, three colours each cover at least 200 pixels; each of them must cover
        // at least 100 pixels on the 3-D pie too.
        Set<Integer> sliceColors = areaColors(flat, 200);
        assertEquals(3, sliceColors.size(), "slices of the flat pie " + sliceColors);
        Set<Integer> deepColors = areaColors(deep, 100);
        assertTrue(deepColors.containsAll(sliceColors), sliceColors + " not all in " + deepColors);
        assertFalse(Arrays.equals(flat, deep));
    }

    /** the PNG's width and height, then the anchor's in pixels */
    int[] png(WorkBook book, double col1, double row1, double col2, double row2) throws Exception {
        // Fractional positions put the anchor part way into its cells.
        ChartShape chart = book.addChart(col1, row1, col2, row2);
        chart.setLinkRange("$A$1:$C$4", false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chart.writeChartAsPNG(book, out);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        // A picture with no non-grey colour would mean no series were drawn.
        assertFalse(seriesColors(pixels(image)).isEmpty(), "no series drawn");
        java.awt.Rectangle anchor = new java.awt.Rectangle();
        // objectPosToPixels fills anchor with the same position in pixels for comparison with the
        // PNG.
        book.objectPosToPixels(col1, row1, col2, row2, anchor);
        return new int[] { image.getWidth(), image.getHeight(), anchor.width, anchor.height };
    }

    @Test
    void writeChartAsPNGGivesThePictureOfTheChartsAnchor() throws Exception {
        WorkBook book = new WorkBook();
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 3; col++)
                book.setNumber(row, col, (row + 1) * (col + 2));
        // anchors in cells with fractions: column.fraction, row.fraction
        int[] small = png(book, 1, 1, 5, 11);
        int[] large = png(book, 1, 1, 9, 21);
        int[] shifted = png(book, 1.5, 1.5, 5.5, 11.5);
        assertTrue(small[2] > 0 && small[3] > 0);
        // The large anchor spans 8 columns by 20 rows against 4 by 10, and must come out exactly
        // twice as wide and high.
        assertEquals(2 * small[2], large[2]);
        assertEquals(2 * small[3], large[3]);
        // Moving the anchor half a cell right and down keeps its size.
        assertEquals(small[2], shifted[2]);
        assertEquals(small[3], shifted[3]);
        // the picture is the anchor at the screen resolution over 100
        int res = RenderContext.getScreenResolution(null);
        for (int[] size : new int[][] { small, large, shifted }) {
            // At resolution 96, an anchor 320 pixels wide gives 96 * 320 / 100 = 307 with integer
            // division.
            assertEquals(res * size[2] / 100, size[0]);
            assertEquals(res * size[3] / 100, size[1]);
        }
    }

    @Test
    void legendKeysAreAboutOneFontHigh() throws Exception {
        for (boolean threeD : new boolean[] { false, true }) {
            int[] pixels = render(ChartShape.Column, threeD, true);
            Set<Integer> colors = areaColors(pixels, 50);
            assertTrue(colors.size() >= 2, "series not drawn " + colors);
            for (int color : colors) {
                // the legend stands right of the plot: the rightmost pixels of a series colour
                // are its key; a 10 point font is 13 pixels high at 96 dpi
                int right = -1;
                // The rightmost x of the colour, i % width, is taken as the column of its key.
                for (int i = 0; i < pixels.length; i++)
                    if ((pixels[i] & 0xFFFFFF) == color)
                        right = Math.max(right, i % width);
                int high = 0;
                // Walks down that column from the top row, stepping by width, and counts the
                // pixels of the colour.
                for (int i = right; i < pixels.length; i += width)
                    if ((pixels[i] & 0xFFFFFF) == color)
                        high++;
                // Up to 20 pixels leaves room over the 13 pixels of a 10 point font.
                assertTrue(high > 0 && high <= 20, "3-D " + threeD + ": key " + high + " pixels high");
            }
        }
    }

    /** A 3-D column chart made by POI, of cylinders in standard grouping, keeps both through .xlsx. */
    @Test
    void threeDimensionalColumnsKeepTheirShapeAndGroupingThroughXlsx() throws Exception {
        XSSFWorkbook poi = new XSSFWorkbook();
        XSSFChart poiChart = ChartTextTest.poiChart(poi);
        XSSFSheet sheet = poi.getSheetAt(0);
        XDDFBar3DChartData data = (XDDFBar3DChartData) poiChart.createData(ChartTypes.BAR3D,
                poiChart.createCategoryAxis(AxisPosition.BOTTOM), poiChart.createValueAxis(AxisPosition.LEFT));
        data.setBarDirection(BarDirection.COL);
        // Standard grouping and cylinder shape are set on the POI data, so both must reappear in
        // the written file.
        data.setBarGrouping(BarGrouping.STANDARD);
        data.setShape(Shape.CYLINDER);
        data.addSeries(XDDFDataSourcesFactory.fromArray(new String[] { "a", "b", "c", "d" }),
                XDDFDataSourcesFactory.fromNumericCellRange(sheet, new CellRangeAddress(0, 3, 0, 0)));
        poiChart.plot(data);
        WorkBook read = ChartTextTest.read(poi);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        read.writeXLSX(out);
        // Reopens the written bytes with POI and reads the first 3-D bar chart of the first
        // sheet's first chart.
        try (XSSFWorkbook back = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            CTBar3DChart bars = back.getSheetAt(0).getDrawingPatriarch().getCharts().get(0)
                    .getCTChart().getPlotArea().getBar3DChartArray(0);
            assertEquals("standard", bars.getGrouping().getVal().toString());
            assertEquals("cylinder", bars.getSerArray(0).getShape().getVal().toString());
        }
    }
}
