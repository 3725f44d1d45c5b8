/*
 * Prints sheet content through java.awt.print, acting as both the Printable and the Pageable of a
 * PrinterJob. filePrint gets or reuses the job, sets copies, derives margins from the job's
 * default paper, and sizes the page from the settings. It may show the print dialog with the
 * view's group lock unwound, then prints under the shared context lock. The page count comes from
 * settings on a device context drawn at screen resolution, narrowed to the start and end pages,
 * which may be reversed. print scales screen pixels to points and maps each job index into that
 * range.
 */
package com.selnotia;

import app.printing.ChartSetup;
import app.printing.PrintJobBase;
import app.richtext.Preferences;
import sheet.core.PrintException;
import sheet.core.SharedContext;
import sheet.core.SheetException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

public class PrintJob extends PrintJobBase implements Printable, Pageable{
    private Component component;
    /**
     * True when the end page comes before the start page; pages then count down from currentPage.
     */
    private boolean reversed = false;
    private boolean pagesSwapped = false;
    private boolean needsDefaultPage = true;
    /**
     * -1 means the first print call has not yet set up the page range.
     */
    private int resolutionX = -1;
    private int resolutionY = -1;
    private java.awt.print.PrinterJob printerJob;
    /**
     * Set in filePrint; getPageFormat works on clones of it.
     */
    private PageFormat pageFormat; // for pageable usage

    public PrintJob(app.printing.PrintConfig settings, Object c, ChartSetup pc, SharedContext context, Object job) {
        super(settings, pc, context);
        this.component = (Component)c;
	this.printerJob = (java.awt.print.PrinterJob) job;
    }

    @Override
    public void filePrint(boolean prompt, boolean showPrintDialog, javax.print.attribute.PrintRequestAttributeSet printAttribs) throws SheetException{
	// Reuses the job passed to the constructor when there is one.
	if (printerJob == null)
	    printerJob = java.awt.print.PrinterJob.getPrinterJob();
	// cleanup rethrows a non-abort exception, so filePrint stops here.
	if (printerJob == null)
	    cleanup(new PrintException());

        fillRect(printerJob);
	pageFormat = printerJob.defaultPage();
	if (pageFormat == null)
	    cleanup(new PrintException());

        java.awt.print.Paper p = pageFormat.getPaper();
        // Right and bottom margins are what remains after the imageable area; for example a width
        // of 612, x of 72 and imageable width of 468 give 72.
        applyDefaultSettings(p.getWidth(), p.getHeight(),
			     p.getImageableX(), p.getImageableY(),
			     p.getWidth() - p.getImageableWidth() - p.getImageableX(),
			     p.getHeight() - p.getImageableHeight() - p.getImageableY(),
			     -1, -1,
			     1,
			     pageFormat.getOrientation() != java.awt.print.PageFormat.LANDSCAPE
			     ? java.awt.print.PageFormat.LANDSCAPE
			     : java.awt.print.PageFormat.PORTRAIT);
        // Replaces the default paper size with the one from the settings.
        defaultPage(pageFormat);

	printerJob.setPrintable(this, pageFormat);
	// With the Pageable set last, the job takes page count and formats from getNumberOfPages and
	// getPageFormat.
	printerJob.setPageable(this);

	// The dialog is shown only when prompting on the dispatch thread; otherwise printing starts
	// without it.
	if (prompt && SwingComponentView.getJDKAdapter().isDispatchThread()){
	    boolean cActive = ((SwingComponentView)adapter).isChildActive();

	    ((SwingComponentView)adapter).setChildActive(true);
	    ((SwingComponentView)adapter).resetMouse();

	    // The group lock is released while the modal dialog runs and restored in finally, even
	    // when the user cancels.
	    int lockLevel = adapter.getGroup().unwindLock();

	    try {
		// Cancelling the dialog returns without printing.
		if (!printerJob.printDialog())
		    return;
	    } finally {
		adapter.getGroup().rewindLock(lockLevel);
		((SwingComponentView)adapter).setChildActive(cActive);
		((SwingComponentView)adapter).checkActive();
	    }

	    if (!settings.isModified())
		settings.setModified(true);

	    // The copy count chosen in the dialog is written back to the settings.
	    numCopies = printerJob.getCopies();

	    if (numCopies != settings.getNumCopies())
		settings.setNumCopies(numCopies);
	}

	// Resets state so the first print call fills the page white and sets up the page range at the
	// real resolution.
	needsDefaultPage = true;
	resolutionX = resolutionY = -1;

	context.getLock();
	try {
    if (printAttribs == null)
	        printerJob.print();
	    else
	        printerJob.print(printAttribs);
	} catch(Exception e) {
	    // Any printing failure reaches callers as a PrintException.
	    throw new PrintException(e);
	} finally {
	    context.releaseLock();
	}
    }

    @Override
    protected void cleanup(Throwable e)
      throws PrintException {
        // Clears the job and device context so the next filePrint starts fresh; a
        // PrinterAbortException is reported to settings but not rethrown.
        printerJob = null;
	deviceContext = null;

        settings.finished(e);

	if (e != null && !(e instanceof java.awt.print.PrinterAbortException))
	    throw (e instanceof PrintException)
		? (PrintException)e : new PrintException(e);
    }

    /**
     * Falls back from the component's toolkit to the default toolkit, then to the preferred
     * default resolution.
     */
    private int getScreenResolution() {
	try {
	    return component.getToolkit().getScreenResolution();
	} catch (Throwable ex) {
	    try {
		return java.awt.Toolkit.getDefaultToolkit().getScreenResolution();
	    } catch(Throwable e) {
		return Preferences.kDefaultResolution;
	    }
	}
    }

    @Override
    protected int getEstimatedNumberOfPages(){
        context.getLock();

        // Created once and kept until cleanup(Throwable) clears it.
        if (deviceContext == null){
            deviceContext = new RenderContext();

	    // A 1x1 image supplies a Graphics for layout without a printer.
	    Graphics g = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_BYTE_BINARY).getGraphics();
            deviceContext.init(component, g, adapter, true, context);

	    int rx = getScreenResolution();
	    deviceContext.setPixelRes(rx, rx);
            deviceContext.setPrinting(true);
        }

        defaultPage(pageFormat);
        int result = cleanup(deviceContext);

        context.releaseLock();

        return result;
    }

    protected void checkActive(int p){}

    /**
     * Example: 10 pages, start 7, end 2 gives printedCount 2, currentPage 7, reversed true and a
     * count of 6; an end of -1 or 10 becomes 9.
     */
    private int cleanup(app.richtext.DeviceContext dc){
        context.getLock();
        //store the number of pages
        lastPrinted = numPages = settings.getNumPages(dc);

	//get start and end page
	printedCount = settings.getStartPage();
	if(printedCount < 0)
	    printedCount = 0;

	currentPage = settings.getEndPage();
	if ((currentPage < 0) || (currentPage >= numPages))
	    currentPage = numPages - 1;

	//swap pages
	reversed = false;
	if(currentPage < printedCount){
	    int temp = printedCount;
	    printedCount = currentPage;
	    currentPage = temp;
            reversed = true;
	}

	numPages = currentPage - printedCount + 1;
	int result = numPages;
        context.releaseLock();

        return result;
    }

    /**
     * Uses the paper size from the settings where it is positive, else the current paper, and
     * makes the whole sheet imageable with no margins; landscape swaps width and height.
     */
    private void defaultPage(PageFormat pageFormat){
	java.awt.print.Paper paper = pageFormat.getPaper();
	double w = settings.getPaperWidth();

	if(w <= 0.0)
	    w = paper.getWidth();

	double h = settings.getPaperHeight();
	if(h <= 0.0)
	    h = paper.getHeight();
		
	//set paper
	switch(settings.getOrientation()){
	case 1: // landscape
	    paper.setSize(h, w);
	    paper.setImageableArea(0.0, 0.0, h, w);
	    
	    pageFormat.setPaper(paper);
	    pageFormat.setOrientation(java.awt.print.PageFormat.LANDSCAPE);
	    break;
	default:
	    paper.setSize(w, h);
	    paper.setImageableArea(0.0, 0.0, w, h);

	    pageFormat.setPaper(paper);
	    pageFormat.setOrientation(java.awt.print.PageFormat.PORTRAIT);
	    break;
	}

	printerJob.validatePage(pageFormat);
    }

    /**
     * A positive copy count from the settings wins; otherwise the job's own count is kept, with a
     * minimum of 1.
     */
    private void fillRect(PrinterJob printerJob) {
	int copies = settings.getNumCopies();
		
	if(copies < 1){
	    if(printerJob.getCopies() < 1)
		printerJob.setCopies(1);
	}else 
	    printerJob.setCopies(copies);
    }

    //////////////////////////////////////
    // Pageable

    public int getNumberOfPages() {
	// The page count is recomputed on each call.
	return this.getEstimatedNumberOfPages();
    }
    public PageFormat getPageFormat(int pageIndex)
	    throws IndexOutOfBoundsException {
	// each page is printed on the paper and in the orientation of its own sheet
	settings.selectPage(reversed ? currentPage - pageIndex : pageIndex + printedCount);
	// A clone is used so the per-page paper does not change the shared pageFormat.
	PageFormat format = (PageFormat) pageFormat.clone();
	defaultPage(format);
	return format;
    }
    public Printable getPrintable(int pageIndex)
	    throws IndexOutOfBoundsException {
	// The same Printable serves every page.
	return this;
    }

    //////////////////////////////////////
    // Printable

    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
	    throws PrinterException {
	Graphics2D g2d = (Graphics2D) g;

	context.getLock();

	try {
		java.awt.geom.AffineTransform savedTransform = g2d.getTransform();

		// pages are laid out at the resolution they were counted at, then scaled to the paper's points
		int xres = getScreenResolution();
		int yres = xres;

		// Fills the imageable area white only on the first call after filePrint.
		if (needsDefaultPage) {
			needsDefaultPage = false;
			g2d.setColor(Color.white);

			g2d.fillRect((int) pageFormat.getImageableX(), 
				(int) pageFormat.getImageableY(), 
				(int) pageFormat.getImageableWidth(), 
				(int) pageFormat.getImageableHeight()
			);
		}

		// Example: at 96 dpi the scale is 0.75, so 96 pixels print as 72 points, one inch.
		g2d.scale(72.0 / xres, 72.0 / yres);
		//reinitialize deviceContext for this page
		deviceContext.init(component, g, adapter, false, context);

		deviceContext.setPixelRes(xres, yres);
		deviceContext.setPrinting(true);

		// The first page sets the range at the resolution used for printing.
		if (resolutionX == -1 && resolutionY == -1) {
			resolutionX = xres;
			resolutionY = yres;
			cleanup(deviceContext);
		} else if (needsDefaultPage && resolutionX != xres && resolutionY != yres) {
			needsDefaultPage = false;
			cleanup(deviceContext);
		}

		// Maps a job index into the selected range only when a range narrows the document; for
		// example with 10 pages and the range 3..5, index 0 becomes 3.
		if (lastPrinted != numPages){
			if (reversed)
				pageIndex = currentPage - pageIndex;
			else
				pageIndex += printedCount;
		}

		// The bound is the full document count, not the range length.
		if(pageIndex < 0 || pageIndex >= lastPrinted)
			return Printable.NO_SUCH_PAGE;

		checkActive(pageIndex);

		settings.print(deviceContext, pageIndex);

		// Restores the transform so the scaling does not build up across pages.
		if (savedTransform != null)
			g2d.setTransform(savedTransform);

		return Printable.PAGE_EXISTS;
	} finally {		
		context.releaseLock();
	}
    }
}
