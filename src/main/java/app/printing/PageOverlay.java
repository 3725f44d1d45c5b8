/*
 * Holds what printing one overlay view needs: the view, its page setup, the orientation, an owner
 * and a page provider. It passes lock questions on to the view, and print-rectangle and page-count
 * questions on to the provider; a subclass paints each page in print.
 */
package app.printing;

import app.richtext.DeviceContext;
import app.richtext.IntRect;

/**
 * Prints an overlay view (drawings, say) on the pages of a printout, within the print rectangle
 * that the page provider reports.
 */
public abstract class PageOverlay {
    protected final BaseView view;
    protected final PrintDriverSettings settings;
    protected final boolean landscape;
    protected final Object owner;
    protected final PrintPageInfo pageInfo;

    public PageOverlay(BaseView view, PrintDriverSettings settings, boolean landscape, Object owner, PrintPageInfo pageInfo) {
        this.view = view;
        this.settings = settings;
        this.landscape = landscape;
        this.owner = owner;
        this.pageInfo = pageInfo;
    }

    public BaseView getView() {
        return view;
    }

    public void getLock() {
        view.getLock();
    }

    public void releaseLock() {
        view.releaseLock();
    }

    public IntRect getPrintRect() {
        return pageInfo.getPrintRect();
    }

    public IntRect getPrintClipRect() {
        return pageInfo.getPrintClipRect();
    }

    public int getNumPages(DeviceContext dc) {
        return pageInfo.getNumPages(dc);
    }

    /**
     * A subclass implements this to paint page pageNo of the overlay on dc; getPrintRect and
     * getPrintClipRect give the area the page provider reports for it.
     */
    public abstract void print(DeviceContext dc, int pageNo);
}
