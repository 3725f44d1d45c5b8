package app.printing;

import app.richtext.DeviceContext;

import sheet.core.SheetException;

/**
 * What a print job asks of the document it prints: the page range, copies, paper and margins (in
 * points, negative while unset), the page count on a device and the painting of each page.
 */
public interface PrintConfig {
    public int getNumPages(DeviceContext dc);

    public void print(DeviceContext dc, int page);

    /**
     * Called at the end of the job, with the exception that stopped it if there was one.
     */
    public void finished(Throwable printException);

    /**
     * Start and end bound the pages printed out of getNumPages.
     */
    public int getStartPage();

    public void setStartPage(int page);

    public int getEndPage();

    public void setEndPage(int page);

    public int getNumCopies();

    public void setNumCopies(int copies);

    public double getLeftMargin();

    public void setLeftMargin(double margin);

    public double getRightMargin();

    public void setRightMargin(double margin);

    public double getTopMargin();

    public void setTopMargin(double margin);

    public double getBottomMargin();

    public void setBottomMargin(double margin);

    public double getPaperWidth();

    /**
     * May refuse a width with SheetException, and likewise setPaperHeight a height. Callers must
     * handle the refusal.
     */
    public void setPaperWidth(double width) throws SheetException;

    public double getPaperHeight();

    public void setPaperHeight(double height) throws SheetException;

    public int getOrientation();

    public void setOrientation(int orientation);

    public boolean isModified();

    /**
     * Makes the paper, margins and orientation read next those of the given page, for a document
     * whose pages do not all share one setup.
     */
    public default void selectPage(int page) {
    }

    public void setModified(boolean modified);
}
