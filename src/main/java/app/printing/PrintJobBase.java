/*
 * Base for a print or preview job working against a PrintConfig. Subclasses supply filePrint, the
 * page estimate and cleanup; applyDefaultSettings fills unset settings, checks that margins fit,
 * counts pages and fixes the copy count, passing each failure to cleanup. The counters below start
 * at -1 until a subclass sets them.
 */
package app.printing;

import app.richtext.DeviceContext;

import sheet.core.Collection2;
import sheet.core.PrintException;
import sheet.core.SharedContext;
import sheet.core.SheetException;

import javax.print.attribute.PrintRequestAttributeSet;

public abstract class PrintJobBase extends Collection2 {	
	public PrintJobBase(PrintConfig settings,ChartSetup adapter, SharedContext sct) {
		this.settings = settings;
		this.adapter=adapter;
		this.context=sct;
	}
	public abstract void filePrint(boolean preview,boolean print, PrintRequestAttributeSet attributes) throws SheetException;
	protected abstract void cleanup(Throwable e) throws PrintException;
	protected abstract int getEstimatedNumberOfPages();
	protected void applyDefaultSettings( 
		double paperWidth, double paperHeight, double leftMargin, double topMargin, 
		double rightMargin, double bottomMargin, int startPage, int endPage,
		int copies, int orientation ) throws SheetException {
		
		// Records whether settings were already modified before defaults go in, for the restore at
		// the end.
		boolean modified = settings.isModified();
		// A negative value means unset; only those are replaced, so values already chosen are
		// kept.
		if(settings.getPaperWidth() < 0) settings.setPaperWidth(paperWidth);
		if(settings.getPaperHeight() < 0) settings.setPaperHeight(paperHeight);
    	if(settings.getLeftMargin() < 0) settings.setLeftMargin(leftMargin);
    	if(settings.getTopMargin() < 0) settings.setTopMargin(topMargin);
    	if(settings.getRightMargin() < 0) settings.setRightMargin(rightMargin);
    	if(settings.getBottomMargin() < 0) settings.setBottomMargin(bottomMargin);
    	if(settings.getStartPage() < 0) settings.setStartPage(startPage);
    	if(settings.getEndPage() < 0) settings.setEndPage(endPage);
    	if(settings.getNumCopies() < 0) settings.setNumCopies(copies);
    	if(settings.getOrientation() < 0) settings.setOrientation(orientation);
    	
		// Example: 612-point paper with 306-point left and right margins leaves no width, since
		// 612 >= 612, and is reported as eMarginsDontFit.
		if(settings.getLeftMargin()+settings.getRightMargin() >=settings.getPaperWidth() ||
				settings.getTopMargin()+settings.getBottomMargin() >=settings.getPaperHeight())
				cleanup(new PrintException(PrintException.eMarginsDontFit));
    	
    	try {
			// Any Throwable from the estimate is passed to cleanup.
			numPages = getEstimatedNumberOfPages();
		} catch (Throwable t) {
			cleanup(t);
		}
		if(numPages <= 0) {
			cleanup(new PrintException(PrintException.eNothingToPrint));
		}
		numCopies = settings.getNumCopies();
		// A zero or negative copy count is treated as one copy.
		if(numCopies <= 0) numCopies = 1;
    	// Filling defaults alone does not count as an edit: if the flag was false before and is
    	// true now, it is set back to false.
    	if(!modified && settings.isModified()) settings.setModified(false);
	}
	protected PrintConfig settings;
	protected ChartSetup adapter;
	protected SharedContext context;
	protected DeviceContext deviceContext;
	protected int lastPrinted = -1;
	protected int numPages = -1;
	protected int numCopies = -1;
	protected int printedCount = -1;
	protected int currentPage=-1;
}
