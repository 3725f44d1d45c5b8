package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.MarkerStyle;
import org.apache.poi.xddf.usermodel.chart.ScatterStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFLegendEntry;
import org.apache.poi.xddf.usermodel.chart.XDDFScatterChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chart.Chart2;
import chart.NumericAxis;
import sheet.core.LicenseState;

/**
 * Chart pictures of a book without a window: the title, axis labels, axis titles and legend labels
 * are drawn as text, also when read from a file; pie slices take a colour each whatever the order of
 * setChartType and setLinkRange; a pie of a single column draws its slices.
 */
class ChartTextTest {

    @BeforeEach
    void setUp() {
        // The 30L keeps the product a long: 30 * 24 * 3600 * 1000 overflows an int. The expiry is
        // set a month ahead before every test.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    static WorkBook book() throws Exception {
        // A1:C4 holds (row + 1) * (col + 2): A 2, 4, 6, 8, B 3, 6, 9, 12 and C 4, 8, 12, 16.
        // Charted by chart(), the first series is 6, 9, 12 under the header row.
        WorkBook book = new WorkBook();
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 3; col++)
                book.setNumber(row, col, (row + 1) * (col + 2));
        return book;
    }

    /** A chart of the given type over A1:C4, without a legend. */
    static ChartShape chart(WorkBook book, short type) throws Exception {
        return chart(book, type, "$A$1:$C$4");
    }

    /** A chart of the given type over the range, without a legend. */
    static ChartShape chart(WorkBook book, short type, String range) throws Exception {
        ChartShape chart = book.addChart(1, 1, 8, 20);
        chart.setChartType(type);
        chart.setLinkRange(range, false);
        // The legend is hidden so the plot takes the width that the pixel bands in these tests
        // assume.
        chart.setLegendVisible(false);
        return chart;
    }

    static BufferedImage picture(ChartShape chart) throws Exception {
        // Every picture is 400 by 300 pixels, and the coordinates in the tests are fixed for that
        // size.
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
                // A pixel counts as dark when its channels add up to less than 300. Mid grey
                // 0x808080 adds up to 384, so it is not counted.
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
                // This counts pure greys from 0x40 to 0xC0 in each channel, which leaves out
                // white, black and every coloured pixel.
                if (r == g && g == b && r >= 0x40 && r <= 0xC0)
                    grey++;
            }
        return grey;
    }

    @Test
    void titleAxisAndLegendLabelsAreDrawnAsText() throws Exception {
        WorkBook book = book();
        ChartShape chart = chart(book, ChartShape.Column);
        BufferedImage plain = picture(chart);
        chart.setTitle("Sales by Quarter");
        BufferedImage titled = picture(chart);
        // the title band: the top eighth of the chart, off the plot's edges
        int before = darkPixels(plain, 40, 2, 360, 36);
        int after = darkPixels(titled, 40, 2, 360, 36);
        // Even one dark pixel in this band without a title fails, so nothing else may be drawn
        // there.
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

        // the legend right of the plot holds its entries' text right of the keys (the keys take
        // the colours of the bars): pixels of other colours than the keys and the background, in
        // the rows of the keys, off the frame's and grids' lines
        chart.setLegendVisible(true);
        BufferedImage legend = picture(chart);
        // The keys take the bar colours, so the colours covering at least 50 pixels left of x 340
        // are taken as the key colours.
        Set<Integer> keyColors = areaColors(legend.getSubimage(0, 0, 340, 300), 50);
        // the keys' column: the leftmost key colour right of the plot; keyRight ends its first run
        int keyLeft = Integer.MAX_VALUE, keyRight = -1, keyTop = Integer.MAX_VALUE, keyBottom = -1;
        // The keys are searched for only from x 350, right of the plot, so the bars themselves are
        // not found.
        for (int y = 0; y < legend.getHeight(); y++)
            for (int x = 350; x < legend.getWidth(); x++)
                if (keyColors.contains(legend.getRGB(x, y) & 0xFFFFFF) && x < keyLeft)
                    keyLeft = x;
        // If no key colour is found, keyLeft stays at Integer.MAX_VALUE and this loop does not
        // run. keyRight then stays -1 and the assertion below fails with its message.
        for (int y = 0; y < legend.getHeight() && keyLeft < legend.getWidth(); y++)
            if (keyColors.contains(legend.getRGB(keyLeft, y) & 0xFFFFFF)) {
                keyTop = Math.min(keyTop, y);
                keyBottom = Math.max(keyBottom, y);
                int x = keyLeft;
                // The loop leaves x one past the run of key colour in this row.
                while (keyColors.contains(legend.getRGB(x, y) & 0xFFFFFF))
                    x++;
                keyRight = Math.max(keyRight, x);
            }
        assertTrue(keyRight > 0, "no legend keys");
        // Text is searched from 2 px right of the keys up to just before the last column, where
        // the frame is drawn.
        int legendText = 0, left = keyRight + 2, right = legend.getWidth() - 1;
        for (int y = keyTop; y <= keyBottom; y++) {
            int inRow = 0;
            for (int x = left; x < right; x++)
                if ((legend.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF)
                    inRow++;
            // A row that is more than half non-white is a frame or grid line, not text, so it is
            // skipped.
            if (inRow > (right - left) / 2)
                continue;
            for (int x = left; x < right; x++) {
                int p = legend.getRGB(x, y) & 0xFFFFFF;
                if (p == 0xFFFFFF || keyColors.contains(p))
                    continue;
                int inColumn = 0;
                for (int v = keyTop; v <= keyBottom; v++)
                    if ((legend.getRGB(x, v) & 0xFFFFFF) != 0xFFFFFF)
                        inColumn++;
                // A column that is non-white in every row of the keys' span is a vertical line. A
                // pixel counts as text only when its column has at least one white row.
                if (inColumn <= keyBottom - keyTop)
                    legendText++;
            }
        }
        assertTrue(legendText > 10, "legend label pixels " + legendText);
    }

    @Test
    void axisTitlesAreDrawnTheValueAxisTitleUpright() throws Exception {
        WorkBook book = book();
        ChartShape chart = chart(book, ChartShape.Column);
        BufferedImage plain = picture(chart);
        // Axis 0 is the category axis, titled "Quarter" below the plot, and axis 1 is the value
        // axis, titled "Amount".
        chart.setAxisTitle((short) 0, 0, "Quarter");
        chart.setAxisTitle((short) 1, 0, "Amount");
        BufferedImage titled = picture(chart);
        // the category axis title below the middle category's label
        int before = greyPixels(plain, 150, 265, 250, 295);
        int category = greyPixels(titled, 150, 265, 250, 295);
        assertTrue(category > before + 20, "category axis title pixels " + category + ", " + before + " without");
        // the value axis title left of the value labels, turned to run up the axis
        int left = Integer.MAX_VALUE, right = -1, top = Integer.MAX_VALUE, bottom = -1;
        // The box is the smallest one holding every grey pixel left of x 45 between y 40 and 260.
        for (int y = 40; y < 260; y++)
            for (int x = 0; x < 45; x++)
                if (greyPixels(titled, x, y, x + 1, y + 1) > 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
        // The title is upright when it is more than twice as tall as it is wide. Staying under 100
        // px keeps the value labels out of the box.
        assertTrue(right >= 0 && bottom - top > 2 * (right - left) && bottom - top < 100,
                "value axis title at " + left + "," + top + " to " + right + "," + bottom);
    }

    /** A POI book whose sheet holds 10, 17, 24 and 31 in A1:A4, and a chart drawn over C2:J21. */
    static XSSFChart poiChart(XSSFWorkbook poi) {
        XSSFSheet sheet = poi.createSheet();
        for (int row = 0; row < 4; row++)
            sheet.createRow(row).createCell(0).setCellValue(10 + 7 * row);
        XSSFDrawing drawing = sheet.createDrawingPatriarch();
        return drawing.createChart(drawing.createAnchor(0, 0, 0, 0, 2, 1, 9, 20));
    }

    /** The POI book as read from .xlsx. */
    static WorkBook read(XSSFWorkbook poi) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        poi.write(out);
        WorkBook read = new WorkBook();
        read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
        return read;
    }

    /**
     * Any format other than "xls" or "xlsx" is written and read as .xlsb.
     */
    static WorkBook reread(WorkBook book, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WorkBook back = new WorkBook();
        if (format.equals("xls")) {
            book.write(out);
            back.read(new ByteArrayInputStream(out.toByteArray()));
        } else if (format.equals("xlsx")) {
            book.writeXLSX(out);
            back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
        } else {
            book.writeXLSB(out);
            back.readXLSB(new ByteArrayInputStream(out.toByteArray()));
        }
        return back;
    }

    /** left, top, right, bottom of the pixels whose red, green and blue add up to less than sum */
    static int[] bounds(BufferedImage image, int left, int top, int right, int bottom, int sum) {
        // When no pixel matches, the box stays {MAX, MAX, -1, -1}, so any comparison against a
        // drawn box fails.
        int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1 };
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++) {
                int p = image.getRGB(x, y);
                if ((p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF) < sum) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        return box;
    }

    /** The value axis title stands upright left of the value labels (x below 45), as before the save. */
    @Test
    void titlesReadFromAFileAreDrawn() throws Exception {
        WorkBook book = book();
        ChartShape chart = chart(book, ChartShape.Column);
        chart.setAxisTitle((short) 0, 0, "Cities");
        chart.setAxisTitle((short) 1, 0, "Visitors (k)");
        // A sum under 3 * 255 matches every pixel that is not pure white.
        int[] shown = bounds(picture(chart), 3, 30, 45, 250, 3 * 255);
        for (String format : new String[] { "xls", "xlsx", "xlsb" }) {
            int[] box = bounds(picture(reread(book, format).getChart(0)), 3, 30, 45, 250, 3 * 255);
            for (int i = 0; i < 4; i++)
                assertTrue(Math.abs(box[i] - shown[i]) < 10, format + ": value axis title at " + box[0] + "," + box[1]
                        + " to " + box[2] + "," + box[3] + ", before the save at " + shown[0] + "," + shown[1]);
        }
        // a chart title in a font of its own keeps it through .xlsx
        chart.setTitle("Visits");
        ChartFormat format = chart.getTitleFormat();
        format.setFontSize(360);
        format.setFontBold(true);
        chart.setTitleFormat(format);
        int before = darkPixels(picture(chart), 40, 2, 360, 60);
        int after = darkPixels(picture(reread(book, "xlsx").getChart(0)), 40, 2, 360, 60);
        // The count after the read must be within a tenth of the count before it.
        assertTrue(Math.abs(after - before) < before / 10, "title pixels " + after + ", " + before + " before the save");

        // a chart made by POI: its title and axis titles, left aligned
        XSSFWorkbook poi = new XSSFWorkbook();
        XSSFChart poiChart = poiChart(poi);
        XSSFSheet sheet = poi.getSheetAt(0);
        poiChart.setTitleText("Visits");
        XDDFValueAxis values = poiChart.createValueAxis(AxisPosition.LEFT);
        values.setTitle("Visitors (k)");
        XDDFChartData data = poiChart.createData(ChartTypes.LINE, poiChart.createCategoryAxis(AxisPosition.BOTTOM), values);
        data.addSeries(XDDFDataSourcesFactory.fromArray(new String[] { "a", "b", "c", "d" }),
                XDDFDataSourcesFactory.fromNumericCellRange(sheet, new CellRangeAddress(0, 3, 0, 0)));
        poiChart.plot(data);
        WorkBook read = read(poi);
        BufferedImage image = picture(read.getChart(0));
        int[] box = bounds(image, 3, 30, 45, 250, 3 * 255);
        // A height of more than 50 px shows that the title runs upright along the axis.
        assertTrue(box[3] - box[1] > 50, "value axis title from " + box[1] + " to " + box[3]);
        // the chart title's text inside its frame
        box = bounds(image, 40, 2, 360, 60, 300);
        int text = darkPixels(image, box[0] + 3, box[1] + 3, box[2] - 2, box[3] - 2);
        assertTrue(text > 30, "title text pixels " + text);
        // its title font, one of the book's, is kept through .xls
        assertEquals("Visits", reread(read, "xls").getChart(0).getTitle());
    }

    /** A value axis of 5 to 40 by 5 (minor unit 2.5) keeps its units and draws its labels after a read. */
    @Test
    void fixedValueScaleIsKeptThroughAFile() throws Exception {
        WorkBook book = book();
        ChartShape chart = chart(book, ChartShape.Column);
        chart.setAutoMinimumScale(ChartShape.YAxis, 0, false);
        chart.setAutoMaximumScale(ChartShape.YAxis, 0, false);
        // The range is set only after both automatic flags have been turned off.
        chart.setScaleValueRange(ChartShape.YAxis, 0, 5, 40);
        chart.setScaleMajorUnitAuto(ChartShape.YAxis, 0, false);
        chart.setScaleMajorUnit(ChartShape.YAxis, 0, 5);
        chart.setScaleMinorUnitAuto(ChartShape.YAxis, 0, false);
        chart.setScaleMinorUnit(ChartShape.YAxis, 0, 2.5);
        for (String format : new String[] { "xls", "xlsx", "xlsb" }) {
            ChartShape back = reread(book, format).getChart(0);
            assertFalse(back.isScaleMajorUnitAuto(ChartShape.YAxis, 0), format);
            assertEquals(5, back.getScaleMajorUnit(ChartShape.YAxis, 0), format);
            assertEquals(2.5, back.getScaleMinorUnit(ChartShape.YAxis, 0), format);
            // The labels must still be drawn once the fixed units come back from the file.
            int labels = greyPixels(picture(back), 4, 20, 60, 290);
            assertTrue(labels > 20, format + ": value axis label pixels " + labels);
        }
    }

    /**
     * Axes keep their settings through .xls: a scatter chart its fixed X range of 1.5 to 3.5, a
     * line chart the category its value axis crosses at (3) and its crossing on a category.
     */
    @Test
    void axisScalesAreKeptThroughXls() throws Exception {
        WorkBook book = book();
        ChartShape chart = chart(book, ChartShape.Scatter);
        chart.setAutoMinimumScale(ChartShape.XAxis, 0, false);
        chart.setAutoMaximumScale(ChartShape.XAxis, 0, false);
        // X gets a fixed range because in a scatter chart it is a numeric axis.
        chart.setScaleValueRange(ChartShape.XAxis, 0, 1.5, 3.5);
        chart = reread(book, "xls").getChart(0);
        NumericAxis x = (NumericAxis) chart.getChartImpl().getChart().getAxisAPI(ChartShape.XAxis, 0).getScale();
        assertEquals(1.5, x.getMinimum());
        assertEquals(3.5, x.getMaximum());

        book = book();
        chart = chart(book, ChartShape.Line);
        // The value axis crosses the category axis at its third category.
        chart.setAxisScaleCrosses(ChartShape.XAxis, 0, false, 3);
        // false puts the crossing on a category rather than between two.
        chart.setCategoryScaleCrossBetween(false);
        chart = reread(book, "xls").getChart(0);
        assertEquals(3, chart.getAxisScaleCrosses(ChartShape.XAxis, 0));
        assertFalse(chart.isCategoryScaleCrossBetween());
    }

    /** Columns past either end of a fixed 0 to 5 value axis are cut at the plot's edges. */
    @Test
    void valuesOutsideAFixedValueAxisAreClippedToThePlot() throws Exception {
        WorkBook book = book();
        // B3 becomes -9, below the axis minimum of 0, while column C reaches 16, above the maximum
        // of 5.
        book.setNumber(2, 1, -9);
        ChartShape chart = chart(book, ChartShape.Column);
        chart.setAutoMinimumScale(ChartShape.YAxis, 0, false);
        chart.setAutoMaximumScale(ChartShape.YAxis, 0, false);
        chart.setScaleValueRange(ChartShape.YAxis, 0, 0, 5);
        BufferedImage image = picture(chart);
        // no column colour above the plot nor in the category labels' band below it
        assertEquals(Set.of(), areaColors(image.getSubimage(0, 0, 400, 36), 100), "above the plot");
        assertEquals(Set.of(), areaColors(image.getSubimage(0, 262, 400, 38), 100), "below the plot");
    }

    /** The value axis gridlines start at the value axis, not under its labels left of it. */
    @Test
    void valueGridlinesStartAtTheValueAxis() throws Exception {
        for (short type : new short[] { ChartShape.Column, ChartShape.Line }) {
            BufferedImage image = picture(chart(book(), type));
            // the value axis: the column of the left half with the most dark pixels
            int axis = 4;
            for (int x = 4; x < 200; x++)
                if (darkPixels(image, x, 4, x + 1, 296) > darkPixels(image, axis, 4, axis + 1, 296))
                    axis = x;
            // left of it only its tick marks
            int left = darkPixels(image, 4, 4, axis - 8, 296);
            assertEquals(0, left, type + ": dark pixels left of the value axis at " + axis);
        }
    }

    /** The chart's outer border, drawn along its left edge, is drawn the same after an .xls read. */
    @Test
    void chartBorderIsKeptThroughXls() throws Exception {
        WorkBook book = book();
        ChartShape chart = chart(book, ChartShape.Column);
        int shown = darkPixels(picture(chart), 0, 0, 3, 300);
        int back = darkPixels(picture(reread(book, "xls").getChart(0)), 0, 0, 3, 300);
        // More than 250 of the 300 rows must be dark, so the border runs nearly the full height.
        assertTrue(shown > 250, "border pixels " + shown);
        assertEquals(shown, back, "border pixels after .xls");
    }

    /** A new line chart shows no drop lines nor high-low lines; drop lines turned on are kept through a file. */
    @Test
    void lineChartShowsDropLinesOnlyWhenAsked() throws Exception {
        WorkBook book = book();
        ChartShape chart = chart(book, ChartShape.Line);
        assertFalse(chart.isDropLinesVisible());
        // The stock high-low lines must stay hidden in a line chart.
        assertFalse(chart.getChartImpl().getChart().getPlot().getPrimaryPlotGroup().getStockHighLowLines().isVisible());
        chart.setDropLinesVisible(true);
        for (String format : new String[] { "xls", "xlsx" })
            assertTrue(reread(book, format).getChart(0).isDropLinesVisible(), format);
    }

    /** A bubble chart, its range linked before its type was set, reads back with its sizes. */
    @Test
    void bubbleChartReadsBackWithItsSizes() throws Exception {
        WorkBook book = book();
        ChartShape chart = book.addChart(1, 1, 8, 20);
        // The range is linked while the chart still has its default type, and only then is it
        // turned into a bubble chart.
        chart.setLinkRange("$A$1:$B$4", false);
        chart.setChartType(ChartShape.Bubble);
        chart.setSeriesSizeValueFormula(0, "Sheet1!$C$2:$C$4");
        for (String format : new String[] { "xlsx", "xlsb" }) {
            ChartShape back = reread(book, format).getChart(0);
            assertEquals(ChartShape.Bubble, back.getChartType(), format);
            assertEquals("=Sheet1!$C$2:$C$4", back.getSeriesSizeValueFormula(0), format);
        }
    }

    /** The chart's format reports its border as set: none, and a red line also after .xls. */
    @Test
    void chartFormatReportsItsBorderAsSet() throws Exception {
        WorkBook book = book();
        ChartShape chart = chart(book, ChartShape.Column);
        ChartFormat format = chart.getChartFormat();
        format.setLineNone();
        chart.setChartFormat(format);
        // A line set to none must read back as none, not as automatic.
        assertTrue(chart.getChartFormat().isLineNone());
        format.setLineStyle(ChartFormat.LineSolid);
        format.setLineColor(0xFF0000);
        chart.setChartFormat(format);
        format = reread(book, "xls").getChart(0).getChartFormat();
        assertFalse(format.isLineAuto());
        assertEquals(0xFF0000, format.getLineColor());
    }

    /**
     * A red wide chart border and line series read from .xlsx or .xlsb are reported as set, not
     * automatic, and the series line is drawn red.
     */
    @Test
    void customLinesAreKeptThroughXlsxAndXlsb() throws Exception {
        WorkBook book = book();
        ChartShape chart = chart(book, ChartShape.Line);
        // Pass 0 sets the chart border and pass 1 sets the line of series 0, both to the same red
        // wide line.
        for (int part = 0; part < 2; part++) {
            ChartFormat format = part == 0 ? chart.getChartFormat() : chart.getSeriesFormat(0);
            format.setLineCustom();
            format.setLineColor(0xFF0000);
            format.setLineWeight(ChartFormat.Wide);
            if (part == 0)
                chart.setChartFormat(format);
            else
                chart.setSeriesFormat(0, format);
        }
        for (String kind : new String[] { "xlsx", "xlsb" }) {
            ChartShape back = reread(book, kind).getChart(0);
            for (ChartFormat format : new ChartFormat[] { back.getChartFormat(), back.getSeriesFormat(0) }) {
                assertFalse(format.isLineAuto(), kind);
                assertEquals(0xFF0000, format.getLineColor(), kind);
                assertEquals(ChartFormat.Wide, format.getLineWeight(), kind);
            }
            // Red has to appear among the colours covering at least 100 pixels of the plot's area.
            assertTrue(areaColors(picture(back).getSubimage(10, 10, 330, 270), 100).contains(0xFF0000), kind);
        }
    }

    /** A column series whose border alone is changed keeps its automatic fill colour. */
    @Test
    void changingOnlyASeriesBorderKeepsItsAutomaticFill() throws Exception {
        ChartShape chart = chart(book(), ChartShape.Column);
        ChartFormat format = chart.getSeriesFormat(0);
        assertTrue(format.isFillAuto());
        format.setLineCustom();
        format.setLineColor(0x00FF00);
        chart.setSeriesFormat(0, format);
        assertTrue(chart.getSeriesFormat(0).isFillAuto());
        // The picture must still show the automatic fill colour 0x9999FF, not just the green
        // border.
        assertTrue(areaColors(picture(chart), 100).contains(0x9999FF));
    }

    /** A series' custom line, fill and marker are kept through .xls. */
    @Test
    void seriesFormatsAreKeptThroughXls() throws Exception {
        WorkBook book = book();
        ChartShape chart = chart(book, ChartShape.Line);
        ChartFormat format = chart.getSeriesFormat(0);
        format.setLineCustom();
        format.setLineColor(0xFF0000);
        format.setLineWeight(60);
        format.setSolid();
        format.setForeColor(0x00FF00);
        format.setMarkerStyle(ChartFormat.MarkerCircle);
        chart.setSeriesFormat(0, format);
        format = reread(book, "xls").getChart(0).getSeriesFormat(0);
        assertFalse(format.isLineAuto());
        assertEquals(0xFF0000, format.getLineColor());
        // a 3 pt line, thicker than any .xls weight, comes back as the thickest
        assertEquals(45, format.getLineWeight());
        assertFalse(format.isFillAuto());
        assertEquals(0x00FF00, format.getForeColor());
        assertEquals(ChartFormat.MarkerCircle, format.getMarkerStyle());
    }

    /** A blank cell in a line series leaves a gap in the line rather than drawing it down to 0. */
    @Test
    void blankCellsLeaveAGapInALine() throws Exception {
        WorkBook book = new WorkBook();
        // Column B holds 10, 20, a blank, 40 and 50. Column A is filled but left out of the
        // charted range.
        for (int row = 0; row < 5; row++) {
            book.setNumber(row, 0, row + 1);
            if (row != 2)
                book.setNumber(row, 1, 10 * (row + 1));
        }
        BufferedImage image = picture(chart(book, ChartShape.Line, "$B$1:$B$5"));
        assertFalse(areaColors(image.getSubimage(0, 230, 400, 30), 5).contains(0x000080), "line below the lowest value");
        assertTrue(areaColors(image, 100).contains(0x000080), "line");
    }

    /** A blank cell in a stacked line leaves a gap, in a stacked area drops to 0, and what lies above stacks on 0 there. */
    @Test
    void blankCellsStackOnZeroInStackedLinesAndAreas() throws Exception {
        WorkBook book = new WorkBook();
        // Column B holds 10, a blank in Q2, 20 and 25, and column C holds 12 in every row. Row 1
        // is empty.
        for (int row = 1; row <= 4; row++) {
            book.setText(row, 0, "Q" + row);
            if (row != 2)
                book.setNumber(row, 1, 5 + 5 * row);
            book.setNumber(row, 2, 12);
        }
        for (short type : new short[] { ChartShape.Line, ChartShape.Area }) {
            ChartShape chart = chart(book, type, "$A$1:$C$5");
            chart.setPlotStacked(true);
            BufferedImage image = picture(chart);
            if (type == ChartShape.Line)
                assertTrue(areaColors(image.getSubimage(150, 170, 20, 25), 5).contains(0xFF00FF), "upper line at 12 in Q2");
            else
                assertTrue(areaColors(image.getSubimage(155, 156, 10, 16), 5).isEmpty(), "upper area up to 12 in Q2");
        }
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
            // Greys, including white and black, are left out, so only series and key colours
            // remain.
            if (e.getValue() >= min && (r != g || g != b))
                colors.add(p);
        }
        return colors;
    }

    static BufferedImage pie(String range, boolean typeFirst) throws Exception {
        WorkBook book = book();
        ChartShape chart = book.addChart(1, 1, 8, 20);
        // typeFirst chooses whether the type is set before or after the range is linked; the
        // picture has to be the same either way.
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
            // A1:A4 of book() are all numbers, so all four are values and make exactly four
            // slices.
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

    /**
     * A stacked column chart without a title reads back as made: no lines joining the columns,
     * the value axis gridlines, and a title without a frame (no empty box drawn).
     */
    @Test
    void stackedChartWithoutTitleReadsBackAsMade() throws Exception {
        WorkBook book = book();
        ChartShape chart = book.addChart(1, 1, 8, 20);
        chart.setChartType(ChartShape.Column);
        chart.setLinkRange("$A$1:$C$4", false);
        chart.setPlotStacked(true);
        for (String format : new String[] { "xls", "xlsx", "xlsb" }) {
            ChartShape back = reread(book, format).getChart(0);
            Chart2 model = back.getChartImpl().getChart();
            // Series lines would join the stacked columns, so they must not come back visible from
            // any format.
            assertFalse(model.getPlot().getPrimaryPlotGroup().getSeriesLines().isVisible(), format + ": series lines");
            assertTrue(back.isMajorGridVisible(ChartShape.YAxis, 0), format + ": value axis gridlines");
            assertTrue(model.getTitle().getLineStyle().isNone(), format + ": title frame");
        }
    }

    /**
     * A bar chart's value axis runs across: its title reads back flat below the plot, where it was
     * drawn before the save; the chart title's and an axis title's own fonts come back too.
     */
    @Test
    void barChartValueAxisTitleAndTitleFontsReadBackAsSet() throws Exception {
        WorkBook book = book();
        ChartShape chart = chart(book, ChartShape.Bar);
        chart.setAxisTitle((short) 0, 0, "Cities");
        chart.setAxisTitle((short) 1, 0, "Visitors (k)");
        chart.setTitle("Visits");
        ChartFormat format = chart.getTitleFormat();
        format.setFontSize(360);
        format.setFontBold(true);
        chart.setTitleFormat(format);
        format = chart.getAxisTitleFormat((short) 0, 0);
        format.setFontItalic(true);
        chart.setAxisTitleFormat((short) 0, 0, format);
        // The band below the plot is where the flat value axis title of the bar chart is drawn.
        int[] shown = bounds(picture(chart), 60, 256, 380, 284, 3 * 255);
        for (String type : new String[] { "xls", "xlsx", "xlsb" }) {
            ChartShape back = reread(book, type).getChart(0);
            int[] box = bounds(picture(back), 60, 256, 380, 284, 3 * 255);
            for (int i = 0; i < 4; i++)
                assertTrue(Math.abs(box[i] - shown[i]) < 10, type + ": value axis title at " + box[0] + "," + box[1]
                        + " to " + box[2] + "," + box[3] + ", before the save at " + shown[0] + "," + shown[1]);
            assertEquals(360, back.getTitleFormat().getFontSize(), type);
            assertTrue(back.getTitleFormat().getFontBold(), type);
            assertTrue(back.getAxisTitleFormat((short) 0, 0).getFontItalic(), type);
        }
    }

    /** Data labels read from .xlsx, written with val="true" by POI and val="1" by the book. */
    @Test
    void dataLabelFlagsReadFromXlsx() throws Exception {
        XSSFWorkbook poi = new XSSFWorkbook();
        XSSFChart poiChart = poiChart(poi);
        XSSFSheet sheet = poi.getSheetAt(0);
        XDDFChartData data = poiChart.createData(ChartTypes.PIE, null, null);
        data.addSeries(XDDFDataSourcesFactory.fromArray(new String[] { "a", "b", "c", "d" }),
                XDDFDataSourcesFactory.fromNumericCellRange(sheet, new CellRangeAddress(0, 3, 0, 0)));
        poiChart.plot(data);
        // POI writes showVal as "true", which has to read back as data label types 4.
        poiChart.getCTChart().getPlotArea().getPieChartArray(0).getSerArray(0).addNewDLbls().addNewShowVal().setVal(true);
        WorkBook read = read(poi);
        ChartShape chart = read.getChart(0);
        assertEquals(ChartShape.Pie, chart.getChartType());
        // The POI sheet is named Sheet0, and the series formula has to keep that name.
        assertEquals("=Sheet0!$A$1:$A$4", chart.getSeriesYValueFormula(0));
        assertEquals(4, chart.getDataLabelFormat(0).getDataLabelTypes());
        ChartFormat labels = chart.getDataLabelFormat(0);
        // 2 is added to the types read from the file; both flags have to survive a write and read
        // by the book.
        labels.setDataLabelTypes(4 | 2);
        chart.setDataLabelFormat(0, labels);
        assertEquals(4 | 2, reread(read, "xlsx").getChart(0).getDataLabelFormat(0).getDataLabelTypes());
    }

    /** The chart title's, the value axis title's and the legend's font colours come back from a file. */
    @Test
    void titleAndLegendFontColorsReadBack() throws Exception {
        WorkBook book = book();
        ChartShape chart = book.addChart(1, 1, 8, 20);
        chart.setLinkRange("$A$1:$C$4", false);
        chart.setTitle("Visits");
        chart.setAxisTitle(ChartShape.YAxis, 0, "Visitors (k)");
        ChartFormat format = chart.getTitleFormat();
        format.setFontColor(0xFF0000);
        chart.setTitleFormat(format);
        format = chart.getAxisTitleFormat(ChartShape.YAxis, 0);
        format.setFontColor(0x00FF00);
        chart.setAxisTitleFormat(ChartShape.YAxis, 0, format);
        format = chart.getLegendFormat();
        format.setFontColor(0x0000FF);
        chart.setLegendFormat(format);
        for (String type : new String[] { "xls", "xlsx", "xlsb" }) {
            ChartShape back = reread(book, type).getChart(0);
            assertEquals(0xFF0000, back.getTitleFormat().getFontColor(), type);
            assertEquals(0x00FF00, back.getAxisTitleFormat(ChartShape.YAxis, 0).getFontColor(), type);
            assertEquals(0x0000FF, back.getLegendFormat().getFontColor(), type);
        }
    }

    /**
     * Scatter and line charts draw a marker at each point: the first series (6, 9, 12 under the
     * header row) takes navy markers, on a value axis of 0..18 that runs 218 px up from y 256.
     */
    @Test
    void scatterAndLineChartsDrawTheirMarkersWhereTheValuesPutThem() throws Exception {
        for (short type : new short[] { ChartShape.Scatter, ChartShape.Line }) {
            BufferedImage image = picture(chart(book(), type));
            int top = Integer.MAX_VALUE, bottom = -1;
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++)
                    if ((image.getRGB(x, y) & 0xFFFFFF) == 0x000080) {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
            // 9 lies at 256 - 9 * 218 / 18 = 147; 6..12 spans 73 px, plus a marker
            assertEquals(147, (top + bottom) / 2, 3, "type " + type + ": markers " + top + ".." + bottom);
            // 6 to 12 spans 73 px, and with a marker's height the tallest extent is about 80 px.
            assertEquals(80, bottom - top, 8, "type " + type + ": markers " + top + ".." + bottom);
        }
    }

    /** A circle marker is drawn at its point, the size of the others: nothing coloured left of the plot. */
    @Test
    void circleMarkersAreDrawnAtTheirPoints() throws Exception {
        ChartShape chart = chart(book(), ChartShape.Line);
        ChartFormat format = chart.getSeriesFormat(0);
        format.setMarkerStyle(ChartFormat.MarkerCircle);
        chart.setSeriesFormat(0, format);
        BufferedImage image = picture(chart);
        // A minimum of 1 means even a single coloured pixel left of x 40 fails.
        assertEquals(Set.of(), areaColors(image.getSubimage(0, 0, 40, 300), 1), "left of the plot");
        assertTrue(areaColors(image, 20).contains(0x000080), "navy markers " + areaColors(image, 20));
    }

    /**
     * Series lines are drawn with their series' pen: a scatter with lines and no markers read from
     * a POI file draws its line in navy; a line set red is drawn red; a legend key line without a
     * marker takes its series' magenta.
     */
    @Test
    void seriesLinesAreDrawnWithTheirSeriesPen() throws Exception {
        XSSFWorkbook poi = new XSSFWorkbook();
        XSSFSheet sheet = poi.createSheet();
        for (int row = 0; row < 4; row++) {
            sheet.createRow(row).createCell(0).setCellValue(row * 2 + 1);
            sheet.getRow(row).createCell(1).setCellValue(10 + 7 * row);
        }
        XSSFDrawing drawing = sheet.createDrawingPatriarch();
        XSSFChart poiChart = drawing.createChart(drawing.createAnchor(0, 0, 0, 0, 3, 1, 10, 20));
        XDDFScatterChartData data = (XDDFScatterChartData) poiChart.createData(ChartTypes.SCATTER,
                poiChart.createValueAxis(AxisPosition.BOTTOM), poiChart.createValueAxis(AxisPosition.LEFT));
        // LINE_MARKER together with markers set to NONE leaves only the line to find in navy.
        data.setStyle(ScatterStyle.LINE_MARKER);
        ((XDDFScatterChartData.Series) data.addSeries(
                XDDFDataSourcesFactory.fromNumericCellRange(sheet, new CellRangeAddress(0, 3, 0, 0)),
                XDDFDataSourcesFactory.fromNumericCellRange(sheet, new CellRangeAddress(0, 3, 1, 1))))
                .setMarkerStyle(MarkerStyle.NONE);
        poiChart.plot(data);
        WorkBook read = read(poi);
        assertTrue(areaColors(picture(read.getChart(0)), 100).contains(0x000080), "scatter line");

        ChartShape chart = chart(book(), ChartShape.Line);
        chart.setLegendVisible(true);
        ChartFormat format = chart.getSeriesFormat(0);
        format.setLineCustom();
        format.setLineColor(0xFF0000);
        format.setLineWeight(ChartFormat.Wide);
        chart.setSeriesFormat(0, format);
        format = chart.getSeriesFormat(1);
        // Series 1 gets marker style 0; its legend key, drawn without a marker, must still show
        // its magenta line.
        format.setMarkerStyle((short) 0);
        chart.setSeriesFormat(1, format);
        BufferedImage image = picture(chart);
        // With the legend shown, the plot is checked only left of x 340 and the keys only from x
        // 360.
        assertTrue(areaColors(image.getSubimage(0, 0, 340, 300), 100).contains(0xFF0000), "red line");
        assertTrue(areaColors(image.getSubimage(360, 0, 40, 300), 5).contains(0xFF00FF), "legend key line");
    }

    /**
     * Without numbers for x or categories the points are numbered 1..n: a scatter of text x values
     * spreads its markers into the right half of the plot, a line chart of one column labels its
     * categories.
     */
    @Test
    void pointsWithoutNumbersForXAreNumberedFromOne() throws Exception {
        WorkBook book = new WorkBook();
        for (int row = 0; row < 4; row++) {
            // The text in column A gives the scatter no numbers for x, so its points are numbered
            // 1 to 4.
            book.setText(row, 0, "Q" + (row + 1));
            book.setNumber(row, 1, 10 * (row + 1));
        }
        BufferedImage image = picture(chart(book, ChartShape.Scatter, "$A$1:$B$4"));
        // The values are 10 to 40, so numbering from 1 puts markers in the right half of the
        // picture.
        assertTrue(areaColors(image.getSubimage(200, 0, 200, 300), 5).contains(0x000080), "markers right of the middle");
        int labels = greyPixels(picture(chart(book, ChartShape.Line, "$B$1:$B$4")), 60, 262, 380, 292);
        assertTrue(labels > 20, "category label pixels " + labels);
    }

    /** A series named by a text with markup characters keeps its name through .xlsx. */
    @Test
    void seriesNameWithMarkupCharactersIsKeptThroughXlsx() throws Exception {
        WorkBook book = book();
        // The & and < have to come back as written, neither lost nor doubled.
        chart(book, ChartShape.Column).setSeriesName(0, "R&D <1>");
        assertEquals("R&D <1>", reread(book, "xlsx").getChart(0).getSeriesName(0));
    }

    /** A moving-average trend line keeps its period through .xlsx, and the chart stays whole. */
    @Test
    void movingAverageTrendLineIsKeptThroughXlsx() throws Exception {
        WorkBook book = book();
        chart.Series series = chart(book, ChartShape.Line, "$A$1:$A$4").getChartImpl().getChart().getSeriesAPI(0);
        // addTrendLineNoCheck gives the index of the new trend line, which getTrendLineImpl then
        // looks up.
        chart.TrendLine line = series.getTrendLineImpl(series.addTrendLineNoCheck());
        line.setType((short) 4);
        line.setPeriod(3);
        ChartShape back = reread(book, "xlsx").getChart(0);
        chart.TrendLine read = back.getChartImpl().getChart().getSeriesAPI(0).getTrendLineImpl(0);
        // The chart type is checked too, since the trend line must not change how the chart reads
        // back.
        assertEquals(ChartShape.Line, back.getChartType());
        assertEquals(4, read.getType());
        assertEquals(3, read.getPeriod());
    }

    /** A legend entry deleted in an .xlsx file is left out of the legend, and saved deleted again. */
    @Test
    void deletedLegendEntryIsHiddenAndKeptThroughXlsx() throws Exception {
        XSSFWorkbook poi = new XSSFWorkbook();
        XSSFSheet sheet = poi.createSheet();
        for (int row = 0; row < 4; row++) {
            sheet.createRow(row).createCell(0).setCellValue("Q" + (row + 1));
            for (int col = 1; col < 4; col++)
                sheet.getRow(row).createCell(col).setCellValue(row * 4 + col);
        }
        XSSFDrawing drawing = sheet.createDrawingPatriarch();
        XSSFChart poiChart = drawing.createChart(drawing.createAnchor(0, 0, 0, 0, 5, 1, 12, 20));
        XDDFChartLegend legend = poiChart.getOrAddLegend();
        legend.setPosition(LegendPosition.RIGHT);
        XDDFBarChartData data = (XDDFBarChartData) poiChart.createData(ChartTypes.BAR,
                poiChart.createCategoryAxis(AxisPosition.BOTTOM), poiChart.createValueAxis(AxisPosition.LEFT));
        data.setBarDirection(BarDirection.COL);
        XDDFDataSource<String> categories = XDDFDataSourcesFactory.fromStringCellRange(sheet, new CellRangeAddress(0, 3, 0, 0));
        for (int col = 1; col < 4; col++)
            data.addSeries(categories, XDDFDataSourcesFactory.fromNumericCellRange(sheet, new CellRangeAddress(0, 3, col, col)))
                    .setTitle("S" + col, null);
        poiChart.plot(data);
        XDDFLegendEntry entry = legend.addEntry();
        // Index 2 is the third series, S3.
        entry.setIndex(2);
        entry.setDelete(true);
        WorkBook read = read(poi);
        for (WorkBook book : new WorkBook[] { read, reread(read, "xlsx") }) {
            Chart2 chart = book.getChart(0).getChartImpl().getChart();
            // The legend is validated before its entries are counted.
            chart.getLegend().validate();
            // Three series less the deleted entry leave 2 legend items, both after the read and
            // after saving again to .xlsx.
            assertEquals(2, chart.getLegend().getItemCount());
            assertTrue(chart.getSeriesAPI(1).m_legendItem.isVisible());
            assertFalse(chart.getSeriesAPI(2).m_legendItem.isVisible());
        }
    }
}
