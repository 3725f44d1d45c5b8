/*
 * Prints the chart behind a chart object onto a single page. print() holds the chart lock and
 * works out the printable area in twips from the owner's paper size and margins. It picks the
 * drawn size and offset from the chart's print-size mode, moves the renderer origin, then sizes a
 * print-only ChartView in device pixels and draws it. The page count is fixed at one, so
 * calculatePageCount has nothing to compute.
 */
package app.sheet;

import app.drawing.Renderer;
import app.printing.PrintDriverSettings;
import app.richtext.Frame2;
import app.richtext.Point3;
import chart.Chart2;
import chart.ChartView;
import chart.PrintSettings;

/**
 * Prints a chart sheet as a single page.
 */
public class ChartSheetPrinter
        implements PrintableSheet {
    private SheetPrintSettings owner;
    private Sheet sheet;
    private Chart2 chart;
    private ChartView chartView;  // view used to draw the chart onto the page

    /**
     * Creates a new printer for the chart of the given chart object.
     *
     * @param sps         SheetPrintSettings instance that controls the printing
     * @param chartObject ChartObject2 instance to print
     */
    public ChartSheetPrinter(SheetPrintSettings sps, ChartObject2 chartObject) {
        owner = sps;
        sheet = chartObject.getSheet();
        chart = chartObject.getChart();
        // Built once per printer; print() resizes and redraws it on every call.
        chartView = new ChartView(chart, chartObject.getChartModel().getChartView());
    }

    public void getLock() {
        chart.getLock();
    }

    public void releaseLock() {
        chart.releaseLock();
    }

    public WorkSheet getSheet() {
        return sheet;
    }

    public void calculatePageCount(Renderer printer) {
    }

    public int getPageCount() {
        return 1;
    }

    /**
     * getPrintInfo returns PrintDriverSettings
     */
    public PrintDriverSettings getPrintInfo() {
        return chart.getPrintInfo();
    }

    public boolean isChartSheet() {
        return true;
    }

    /**
     * Both page arguments are ignored and 0 is returned. The lock is released in finally even when
     * the size check throws.
     */
    public int print(Renderer printer, int pageNumber, final int pageCount) {
        getLock();
        try {
        PrintSettings printSettings = chart.getPrintInfo();
        int x, y;
        x = SheetPrintSettings.convertPointstoTwips(owner.getLeftMargin());
        y = SheetPrintSettings.convertPointstoTwips(owner.getTopMargin());
        int availableWidth =
                SheetPrintSettings.convertPointstoTwips(owner.getPaperWidth() - owner.getLeftMargin() - owner.getRightMargin());
        int availableHeight =
                SheetPrintSettings.convertPointstoTwips(owner.getPaperHeight() - owner.getTopMargin() - owner.getBottomMargin());
        // Margins that reach or pass the paper edge leave no area, and this is reported as an
        // AssertionError instead of drawing a zero-sized chart.
        if (availableWidth <= 0 || availableHeight <= 0) {
            throw new AssertionError("com.selnotia.chart.Printer found no size to print to");
        }
        final boolean hcenter, vcenter;
        final int width;
        final int height;
        // Mode 2 always centers and uses the fitted size that getAspectDimensions leaves in
        // curSize. Mode 3 stretches the chart to the whole area. Any other value keeps the chart's
        // own twips size, clipped to the area, and takes centering from the stored flags.
        switch (printSettings.m_sPrintSize) {
            case 2: // fill the page, keeping the aspect ratio
                Point3 curSize = new Point3(availableWidth, availableHeight);
                Frame2 twips = chart.getTwipsCoordinates();
                Frame2.getAspectDimensions(curSize, twips.width, twips.height);
                vcenter = hcenter = true;
                width = curSize.x;
                height = curSize.y;
                break;
            case 3: // fill the page
                width = availableWidth;
                height = availableHeight;
                vcenter = hcenter = false;
                break;
            default:
                twips = chart.getTwipsCoordinates();
                width = Math.min(availableWidth, twips.width);
                height = Math.min(availableHeight, twips.height);
                hcenter = printSettings.m_bHCenter;
                vcenter = printSettings.m_bVCenter;
                break;
        }
        // Centering adds half the spare space: with an available width of 10080 twips and a chart
        // width of 8000, x moves right by 1040.
        if (hcenter) {
            x += (availableWidth - width) / 2;
        }
        if (vcenter) {
            y += (availableHeight - height) / 2;
        }
        printer.setViewportOrg(
                toPixelsX(printer, x), toPixelsY(printer, y));
        // The view is invalidated before it is resized, so the whole chart is drawn again at the
        // page size.
        chartView.invalidateAll();
        chartView.setSize(
                toPixelsX(printer, width), toPixelsY(printer, height));
        chartView.draw(printer);
        } finally {
            releaseLock();
        }
        return 0;
    }

    // 1440 twips per inch
    private int toPixelsX(Renderer printer, int twips) {
        // Multiplies twips by device pixels per inch, divides by 1440 and rounds half up, so 10080
        // twips at 600 pixels per inch gives 4200 pixels.
        return (int) (((double) twips) * printer.getActualPixelsX()
                / 1440.0 + .5);
    }

    private int toPixelsY(Renderer printer, int twips) {
        return (int) (((double) twips) * printer.getActualPixelsY()
                / 1440.0 + .5);
    }
}
