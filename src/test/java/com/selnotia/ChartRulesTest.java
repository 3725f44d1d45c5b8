package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.sheet.ChartDataSeries;
import app.sheet.ChartObject2;
import chart.BarChartGroup;
import chart.ChartAxis;
import chart.FillFormat2;
import chart.NumericAxis;
import sheet.core.LicenseState;
import sheet.core.SharedContext;

/**
 * Chart rules: the series a linked range gives by rows or by columns, named from its header
 * column or row, or a single column from its text header; the automatic value-axis bounds and
 * major unit computed from the data.
 */
class ChartRulesTest {

    @BeforeEach
    void setUp() {
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    @Test
    void aRangeGivesOneSeriesPerRowOrPerColumnNamedFromItsHeaders() throws Exception {
        WorkBook book = new WorkBook();
        String[] columns = {"North", "East", "South", "West"};
        for (int col = 0; col < 4; col++)
            book.setText(0, col + 1, columns[col]);
        for (int row = 0; row < 3; row++) {
            book.setText(row + 1, 0, "Q" + (row + 1));
            for (int col = 0; col < 4; col++)
                book.setNumber(row + 1, col + 1, row * 4 + col);
        }
        ChartShape chart = book.addChart(1, 6, 8, 20);
        chart.setChartType(ChartShape.Column);

        chart.setLinkRange("$A$1:$E$4", true);
        assertEquals(3, chart.getSeriesCount());
        for (int s = 0; s < 3; s++) {
            assertEquals("=Sheet1!$A$" + (s + 2), chart.getSeriesName(s));
            assertEquals("Q" + (s + 1), seriesText(chart, s));
            assertEquals("=Sheet1!$B$" + (s + 2) + ":$E$" + (s + 2), chart.getSeriesYValueFormula(s));
        }

        chart.setLinkRange("$A$1:$E$4", false);
        assertEquals(4, chart.getSeriesCount());
        for (int s = 0; s < 4; s++) {
            String col = String.valueOf((char)('B' + s));
            assertEquals("=Sheet1!$" + col + "$1", chart.getSeriesName(s));
            assertEquals(columns[s], seriesText(chart, s));
            assertEquals("=Sheet1!$" + col + "$2:$" + col + "$4", chart.getSeriesYValueFormula(s));
        }
    }

    /**
     * A single column under a text header: the header names the series and the numbers below are
     * its values, in memory and after .xlsx; values that start with a text are saved as numbers.
     */
    @Test
    void aColumnUnderATextHeaderIsNamedByIt() throws Exception {
        WorkBook book = new WorkBook();
        book.setText(0, 0, "Qty");
        for (int row = 1; row < 4; row++)
            book.setNumber(row, 0, row * 3);
        ChartShape chart = book.addChart(1, 2, 8, 20);
        chart.setChartType(ChartShape.Pie);
        chart.setLinkRange("$A$1:$A$4", false);
        assertEquals("Qty", seriesText(chart, 0));
        assertEquals("=Sheet1!$A$2:$A$4", chart.getSeriesYValueFormula(0));
        ChartShape back = ChartTextTest.reread(book, "xlsx").getChart(0);
        assertEquals("=Sheet1!$A$1", back.getSeriesName(0));
        assertEquals("=Sheet1!$A$2:$A$4", back.getSeriesYValueFormula(0));
        chart.setSeriesYValueFormula(0, "=Sheet1!$A$1:$A$4");
        assertEquals("=Sheet1!$A$1:$A$4", ChartTextTest.reread(book, "xlsx").getChart(0).getSeriesYValueFormula(0));
    }

    /**
     * A new Column chart stacks; unstacked its columns stand side by side (no overlap) on a value
     * axis scaled to the largest value, and stacked again they overlap on an axis scaled to the
     * largest total.
     */
    @Test
    void stackingSetsTheColumnsOverlapAndTheValueAxis() throws Exception {
        ChartShape chart = ChartTextTest.chart(ChartTextTest.book(), ChartShape.Column);
        NumericAxis axis = (NumericAxis)chart.getChartImpl().getChart().getAxisAPI(ChartShape.YAxis, 0).getScale();
        assertEquals(-100, chart.getBarGapRatio());
        assertEquals(30, axis.getMaximum());
        chart.setPlotStacked(false);
        assertEquals(0, chart.getBarGapRatio());
        assertEquals(18, axis.getMaximum());
        chart.setPlotStacked(true);
        assertEquals(-100, chart.getBarGapRatio());
        assertEquals(30, axis.getMaximum());
    }

    /**
     * A chart call that fails on an unknown axis, point, series or series type, or on a selection
     * that is no axis, leaves the chart unlocked.
     */
    @Test
    void aFailedChartCallLeavesTheChartUnlocked() throws Exception {
        ChartShape chart = ChartTextTest.chart(ChartTextTest.book(), ChartShape.Column);
        SharedContext group = chart.getChartImpl().getChart().getGroup();
        assertThrows(Exception.class, () -> chart.getAxisFormat(ChartShape.YAxis, 7));
        assertFalse(group.hasLock(), "after getAxisFormat");
        assertThrows(Exception.class, () -> chart.getScaleMajorUnit(ChartShape.YAxis, 7));
        assertFalse(group.hasLock(), "after getScaleMajorUnit");
        assertThrows(Exception.class, () -> chart.getDataPointFormat(0, 99));
        assertFalse(group.hasLock(), "after getDataPointFormat");
        assertThrows(Exception.class, () -> chart.setSeriesType(0, (short)99));
        assertFalse(group.hasLock(), "after setSeriesType");
        assertThrows(Exception.class, () -> chart.getSeriesFormat(99));
        assertFalse(group.hasLock(), "after getSeriesFormat");
        assertThrows(Exception.class, () -> chart.isAxisVisible());
        assertFalse(group.hasLock(), "after isAxisVisible with no axis selected");
    }

    /** A legend hidden at the top and shown again goes back to the right, its entries one above another. */
    @Test
    void aLegendShownAgainStandsAtTheRightUpright() throws Exception {
        ChartShape chart = ChartTextTest.chart(ChartTextTest.book(), ChartShape.Column);
        chart.setLegendVisible(true);
        chart.setLegendPosition(ChartShape.LegendPlacementTop);
        assertFalse(chart.getChartImpl().getChart().getLegend().isVertical());
        chart.setLegendVisible(false);
        chart.setLegendVisible(true);
        assertEquals(ChartShape.LegendPlacementRight, chart.getLegendPosition());
        assertTrue(chart.getChartImpl().getChart().getLegend().isVertical());
    }

    /**
     * The automatic fills of a line chart's open-close bars take their palette pair: down bars 0
     * over 1, up bars 1 over 0.
     */
    @Test
    void upAndDownBarsTakeTheirAutomaticColours() throws Exception {
        ChartShape chart = ChartTextTest.chart(ChartTextTest.book(), ChartShape.Line);
        BarChartGroup group = chart.getChartImpl().getChart().getPlot().getPrimaryPlotGroup();
        group.setStockOpenCloseBarsVisible(true);
        FillFormat2 down = group.getStockDownBars().getFormat().fill();
        FillFormat2 up = group.getStockUpBars().getFormat().fill();
        assertEquals(0, down.getForeColorIndex().getIndex());
        assertEquals(1, down.getBackColorIndex().getIndex());
        assertEquals(1, up.getForeColorIndex().getIndex());
        assertEquals(0, up.getBackColorIndex().getIndex());
    }

    static String seriesText(ChartShape chart, int series) {
        return chart.getChartImpl().getRangeData().getSeriesNameValue(series).getCharBuffer(null).toString();
    }

    /**
     * The automatic scale: a range not narrow enough to pad starts at zero and ends 5% above the
     * data, rounded out to the unit of 1, 2, 5 or 10 times a power of ten nearest to a tenth of
     * the span, with fewer and larger steps while more than ten majors result; a narrow positive
     * range (min * 1.2 >= max) is padded by 5% above and two thirds of its span below instead,
     * and a narrow negative range the same way mirrored.
     */
    @Test
    void theAutomaticValueAxisScaleFollowsTheData() throws Exception {
        // 47 * 1.05 = 49.35: a tenth is 4.935, nearer 5 than 2 or 10; 50 / 5 = 10 majors fit
        assertScale(0, 47, 0, 50, 5);
        // 52.5 rounds out to 55, 11 majors with 5, so the step grows to 10 and the top to 60
        assertScale(0, 50, 0, 60, 10);
        // padded to 966.67..1052.5: a tenth is 8.58, unit 10, bounds rounded out from zero
        assertScale(1000, 1050, 970, 1060, 10);
        assertScale(-1050, -1000, -1060, -970, 10);
        // -3.15..8.4: unit 1 gives 13 majors, 2 gives -4..10
        assertScale(-3, 8, -4, 10, 2);
        // 0.37 * 1.05 = 0.3885: a tenth is 0.0389, unit 0.05
        assertScale(0.2, 0.37, 0, 0.4, 0.05);
    }

    static void assertScale(double low, double high, double min, double max, double unit) throws Exception {
        WorkBook book = new WorkBook();
        book.setNumber(0, 0, low);
        book.setNumber(1, 0, (low + high) / 2);
        book.setNumber(2, 0, high);
        ChartShape chart = book.addChart(1, 3, 8, 20);
        chart.setChartType(ChartShape.Column);
        chart.setLinkRange("$A$1:$A$3", false);
        NumericAxis axis = (NumericAxis)chart.getChartImpl().getChart().getAxisAPI(ChartShape.YAxis, 0).getScale();
        String data = low + ".." + high;
        assertEquals(min, axis.getMinimum(), 1e-9, data);
        assertEquals(max, axis.getMaximum(), 1e-9, data);
        assertEquals(unit, chart.getScaleMajorUnit(ChartShape.YAxis, 0), 1e-9, data);
    }

    /** A chart drawn again takes up the cells of its range edited since, its value axis scaled to them. */
    @Test
    void aChartDrawnAgainTakesUpItsEditedCells() throws Exception {
        WorkBook book = ChartTextTest.book();
        ChartShape chart = ChartTextTest.chart(book, ChartShape.Line);
        NumericAxis axis = (NumericAxis)chart.getChartImpl().getChart().getAxisAPI(ChartShape.YAxis, 0).getScale();
        chart.writeChartAsPNG(book, new ByteArrayOutputStream());
        assertEquals(18, axis.getMaximum());
        book.setNumber(3, 2, 400);
        chart.writeChartAsPNG(book, new ByteArrayOutputStream());
        assertEquals(450, axis.getMaximum());
    }

    /** A chart on another sheet keeps one category per point when sheets are inserted or deleted. */
    @Test
    void sheetChangesKeepTheCategoriesOfAChartOnAnotherSheet() throws Exception {
        WorkBook book = new WorkBook();
        book.setText(0, 1, "N");
        for (int row = 1; row < 4; row++)
            book.setNumber(row, 1, row * 3);
        book.setNumSheets(3);
        book.setSheet(2);
        ChartShape chart = book.addChart(1, 1, 8, 20);
        chart.setChartType(ChartShape.Column);
        chart.setLinkRange("Sheet1!$B$1:$B$4", false);
        chart.writeChartAsPNG(book, new ByteArrayOutputStream());
        book.insertSheets(0, 1);
        book.deleteSheets(0, 1);
        chart.writeChartAsPNG(book, new ByteArrayOutputStream());
        assertEquals(3, chart.getChartImpl().getChart().getAxisAPI(ChartShape.XAxis, 0).getScale().getValueCount());
    }

    /** A series reports the marker style set on it; an automatic marker the style it is drawn with. */
    @Test
    void aSeriesReportsItsMarkerStyle() throws Exception {
        ChartShape chart = ChartTextTest.chart(ChartTextTest.book(), ChartShape.Line);
        ChartFormat format = chart.getSeriesFormat(1);
        format.setMarkerStyle(ChartFormat.MarkerCircle);
        chart.setSeriesFormat(1, format);
        assertEquals(ChartFormat.MarkerCircle, chart.getSeriesFormat(1).getMarkerStyle());
        assertEquals(ChartFormat.MarkerDiamond, chart.getSeriesFormat(0).getMarkerStyle());
    }

    /** Series data of a pivot chart, made for the chart and set as its data. */
    static ChartDataSeries pivotData(ChartShape chart) throws Exception {
        Constructor<ChartDataSeries> make = ChartDataSeries.class.getDeclaredConstructor(ChartObject2.class);
        make.setAccessible(true);
        ChartDataSeries data = make.newInstance(chart.getChartImpl());
        chart.getChartImpl().setDataSource(data);
        return data;
    }

    /** A pivot chart's data takes a title. */
    @Test
    void pivotChartDataTakesATitle() throws Exception {
        ChartDataSeries data = pivotData(ChartTextTest.chart(ChartTextTest.book(), ChartShape.Column));
        data.setTitle("Sales");
        assertEquals("Sales", data.getTitle());
    }

    /** A copy of a pivot chart keeps its title and axis titles. */
    @Test
    void aCopiedPivotChartKeepsItsTitles() throws Exception {
        WorkBook book = ChartTextTest.book();
        ChartShape chart = ChartTextTest.chart(book, ChartShape.Column);
        ChartDataSeries data = pivotData(chart);
        data.setTitle("Sales");
        data.setAxisTitle((short) 0, 0, "Region");
        data.setAxisTitle((short) 1, 0, "Amount");
        book.copyChartTo(chart, 10, 1, 18, 20);
        ChartDataSeries copy = book.getChart(1).getChartImpl().getPivotData();
        assertEquals("Sales", copy.getTitle());
        assertEquals("Region", copy.getAxisTitle((short) 0, 0));
        assertEquals("Amount", copy.getAxisTitle((short) 1, 0));
    }

    /** The category axis title value of a pivot chart is the title set on that axis. */
    @Test
    void aPivotChartCategoryAxisTitleValueIsTheOneSet() throws Exception {
        ChartShape chart = ChartTextTest.chart(ChartTextTest.book(), ChartShape.Column);
        ChartDataSeries data = pivotData(chart);
        data.setAxisTitle((short) 0, 0, "Region");
        SharedContext group = chart.getChartImpl().getChart().getGroup();
        assertEquals("Region", data.getAxisTitleValue((short) 0, 0).getCharBuffer(group).toString());
    }

    /** A pivot table of Sales by Region down and Quarter across, at F7 of a list in A1:C4. */
    static BookPivotRange pivot(WorkBook book, String region) throws Exception {
        String[][] rows = { { "Region", "Quarter", "Sales" }, { region, "Q1", "10" }, { "West", "Q1", "20" },
                { "North", "Q2", "40" } };
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < 3; c++)
                if (r > 0 && c == 2)
                    book.setNumber(r, c, Double.parseDouble(rows[r][c]));
                else
                    book.setText(r, c, rows[r][c]);
        book.setSelection(6, 5, 6, 5);
        BookPivotRangeModel model = book.getPivotModel();
        model.setList("Sheet1!$A$1:$C$4");
        BookPivotRange range = model.getActivePivotRange();
        range.addField("Region", range.getArea(BookPivotRange.row));
        range.addField("Quarter", range.getArea(BookPivotRange.column));
        range.addField("Sales", range.getArea(BookPivotRange.data));
        return range;
    }

    /** A pivot table whose missing values show as "-" fails to fill a chart, which is then not linked to it. */
    @Test
    void aPivotTableThatCannotFillTheChartIsNotItsSource() throws Exception {
        WorkBook book = new WorkBook();
        BookPivotRange range = pivot(book, "East");
        range.setMissingCaption(true, "-");
        range.refresh();
        ChartShape chart = book.addChart(14, 1, 24, 8);
        assertThrows(Exception.class, () -> chart.setPivotSource(range));
        assertNull(chart.getChartImpl().getChart().getPivotSource());
    }

    /** A pivot item with quotes in its name becomes a chart category of that name. */
    @Test
    void aPivotItemWithQuotesIsAChartCategory() throws Exception {
        WorkBook book = new WorkBook();
        BookPivotRange range = pivot(book, "12\" pipe");
        range.refresh();
        ChartShape chart = book.addChart(14, 1, 24, 8);
        chart.setPivotSource(range);
        assertEquals(2, chart.getSeriesCount());
        chart.writeChartAsPNG(book, new ByteArrayOutputStream());
        ChartAxis categories = chart.getChartImpl().getChart().getAxisAPI(ChartShape.XAxis, 0).getScale();
        assertEquals("12\" pipe", categories.getValue(0, 0).getCharBuffer(null).toString());
    }

    /** A chart on another sheet takes its series, values and categories from the pivot table's sheet. */
    @Test
    void aChartOnAnotherSheetIsFilledFromThePivotTable() throws Exception {
        WorkBook book = new WorkBook();
        BookPivotRange range = pivot(book, "East");
        range.refresh();
        book.setNumSheets(2);
        book.setSheet(1);
        ChartShape chart = book.addChart(1, 1, 10, 8);
        chart.setPivotSource(range);
        assertEquals("={10,0,20}", chart.getSeriesYValueFormula(0));
        assertEquals("={\"East\",\"North\",\"West\"}", chart.getCategoryFormula());
    }
}
