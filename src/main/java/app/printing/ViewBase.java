package app.printing;

import app.drawing.ClientPainter;
import app.drawing.ClientView;
import app.richtext.DeviceContext;
import app.richtext.ExcelPalette;
import app.richtext.IntRect;
import sheet.core.CopyContext;
import sheet.core.ObjectCopier;

/**
 * Base view that forwards palette and GUI refresh to the wrapped ClientView, whose adapter also becomes
 * this view's adapter.
 */
public abstract class ViewBase extends BaseView {
    protected final ClientView delegate;
    
    public ViewBase(Font font, ClientView delegate) {
        super(font, delegate.getAdapter());
        this.delegate = delegate;
    }

    /**
     * Copy constructor: the delegate is mapped through the copy context so the copy points at the
     * copied ClientView, not the original.
     */
    protected ViewBase(ViewBase other, CopyContext context) {
        super(other, context);
        delegate = (ClientView)ObjectCopier.getDstCopy(other.delegate, context);
    }
    
    /**
     * Default view builds no printer and returns null; callers must handle that.
     */
    public PageOverlay createPrinter(PrintDriverSettings printDriverSettings, boolean pageSetupOnly, Object deviceContext, PrintPageInfo spooled) {
        return null;
    }
    
    @Override
    protected ChartSetup adaptState(ChartSetup state) {
        return state;
    }
    
    public void invalidateOverlay() {}

    /**
     * Own overlay is invalidated before the base class handles the rest.
     */
    @Override
    public void invalidateOverlays() {
        invalidateOverlay();
        super.invalidateOverlays();
    }

    @Override
    public void destroy() {}

    @Override
    public ExcelPalette getPalette() {
        return delegate.getPalette();
    }
    
    @Override
    public void setController(OverlayDispatcher i) {
        super.setController(i);
    }
    
    @Override
    public void updateGUILater() {
        delegate.updateGUILater();
    }
    
    public void draw(DeviceContext dc, ClientPainter client, IntRect src) {}
}
