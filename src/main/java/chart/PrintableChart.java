/*
 * Prints a chart as a single page through the document print job machinery, drawing it with a
 * ChartView created for the chart and view. print turns the page margins into a twips area, picks
 * the chart size and offset from the chart's print size mode, converts them to device pixels and
 * draws the canvas, all while holding the chart's lock.
 */
package chart;

import app.printing.ChartSetup;
import app.printing.DocumentPrintJob;
import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.IntRect;
import app.richtext.Point3;

public class PrintableChart extends DocumentPrintJob {
    private Chart2 chart;
    private ChartView canvas;

    public PrintableChart(Chart2 chart, ChartSetup setup, ChartView2 view, Object progressMonitor) {
        super(setup, view, chart.getPrintInfo(), false, progressMonitor);
        this.chart = chart;
        this.canvas = new ChartView(chart, view);
    }

    @Override
    public void getLock() {
        this.chart.getLock();
    }

    public int getNumPages(DeviceContext deviceContext) {
        this.getLock();
        // Always one page; the lock is taken and released around the count.
        int pageCount = 1;
        this.releaseLock();
        return pageCount;
    }

    public IntRect getPrintRect() {
        return new IntRect(this.canvas);
    }

    public IntRect getPrintClipRect() {
        return this.getPrintRect();
    }

    // 1440 twips per inch
    private int toPixelsX(DeviceContext deviceContext, int twipsX) {
        // Rounds half up: 720 twips at 96 pixels per inch gives 48.
        return (int) ((double) twipsX * deviceContext.getActualPixelsX() / 1440.0 + 0.5);
    }

    private int toPixelsY(DeviceContext deviceContext, int twipsY) {
        return (int) ((double) twipsY * deviceContext.getActualPixelsY() / 1440.0 + 0.5);
    }

    @Override
    public void print(DeviceContext dc, int pageNumber) {
        this.getLock();
        int topTwips = convertPointstoTwips(this.getTopMargin());
        int leftTwips = convertPointstoTwips(this.getLeftMargin());
        int widthTwips = convertPointstoTwips(this.getPaperWidth() - this.getLeftMargin() - this.getRightMargin());
        int heightTwips = convertPointstoTwips(this.getPaperHeight() - this.getTopMargin() - this.getBottomMargin());
        // With no positive printable area nothing is drawn, but the lock is still released.
        if (widthTwips > 0 && heightTwips > 0) {
            PrintSettings printInfo = this.chart.getPrintInfo();
            int printWidth;
            int printHeight;
            boolean centerVertical;
            boolean centerHorizontal;
            switch (printInfo.m_sPrintSize) {
                case 2:
                    // Mode 2 fits the chart's aspect ratio inside the printable area and centers
                    // it both ways.
                    Point3 aspectDimensions = new Point3(widthTwips, heightTwips);
                    Frame2 twipsCoordinates = this.chart.getTwipsCoordinates();
                    Frame2.getAspectDimensions(aspectDimensions, twipsCoordinates.width, twipsCoordinates.height);
                    printWidth = aspectDimensions.x;
                    printHeight = aspectDimensions.y;
                    centerVertical = true;
                    centerHorizontal = true;
                    break;
                case 3:
                    // Mode 3 stretches the chart over the whole printable area.
                    printWidth = widthTwips;
                    printHeight = heightTwips;
                    centerVertical = false;
                    centerHorizontal = false;
                    break;
                default:
                    Frame2 docTwipsCoords = this.chart.getTwipsCoordinates();
                    // Other modes print the chart at its own size, clipped to the area, with
                    // centering taken from the print settings.
                    printWidth = Math.min(widthTwips, docTwipsCoords.width);
                    printHeight = Math.min(heightTwips, docTwipsCoords.height);
                    centerHorizontal = printInfo.m_bHCenter;
                    centerVertical = printInfo.m_bVCenter;
            }
            if (centerHorizontal) {
                leftTwips += (widthTwips - printWidth) / 2;
            }
            if (centerVertical) {
                topTwips += (heightTwips - printHeight) / 2;
            }
            // The origin is moved to the offset in pixels before the canvas is resized and drawn
            // there.
            dc.setViewportOrg(this.toPixelsX(dc, leftTwips), this.toPixelsY(dc, topTwips));
            this.canvas.invalidateAll();
            this.canvas.setSize(this.toPixelsX(dc, printWidth), this.toPixelsY(dc, printHeight));
            this.canvas.draw(dc);
            super.print(dc, pageNumber);
        }
        this.releaseLock();
    }

    @Override
    public void releaseLock() {
        this.chart.releaseLock();
    }
}
