package com.selnotia;

import app.printing.BaseView;
import app.printing.OverlayDispatcher;
import app.printing.RightClickListener;
import app.sheet.ComboShape;
import app.sheet.EditBar;
import app.sheet.EditableWindow;
import app.sheet.ListPopup;
import app.sheet.SheetView;
import app.sheet.ViewHost;
import chart.ChartViewListener;
import javax.swing.BoundedRangeModel;
import app.scroll.ScrollModelBase;
import app.widgets.ScrollBar;
import ui.TextArea;
import app.edit.EditEvent;
import ui.ViewContainer;

/**
 * @exclude
 */
public class SheetViewImpl extends SwingComponentView
    implements ViewHost
{
    @Override
    public void convertUIEventSource(EditEvent event)
    {
        // Replaces the event source with the object getAPIObject maps it to, so listeners see that
        // object instead.
        event.m_source = getAPIObject().getAPIObject(event.m_source);
    }
    /**
     * @exclude
     */
    public EditableWindow createEditBarTextArea(EditBar forBar)
    {
        return new SwingTextArea(null);
    }

    @Override
    public ScrollBar createScrollbar(boolean vertical)
    {
        // a Swing scrollbar, which the container lays out with the view
        return super.createScrollbar(vertical);
    }

    @Override
    public BoundedRangeModel createBoundedRangeAdapter(ScrollModelBase model)
    {
        return null;
    }

    public ListPopup createComboBoxPopup(ComboShape.View combo)
    {
        return new SwingListPopup(combo, getContainer());
    }

    @Override
    public TextArea createMultiFontTextArea(RightClickListener popupListener,
                                            int maxLength,
                                            boolean useDefaultFont)
    {
        return new SwingTextArea(popupListener);
    }

    @Override
    public ViewContainer createPanel(BaseView graphicsView,
                                     OverlayDispatcher overlayDispatcher)
    {
        // A fresh SheetViewImpl backs each panel, and this instance is not shared with it.
        SheetViewImpl impl = new SheetViewImpl();
        ViewPanel panel = new ViewPanel(impl);
        // The adapter is initialised with the view and dispatcher before the panel is returned.
        panel.getAdapter().init(graphicsView, overlayDispatcher);
        return panel;
    }

    /**
     * @exclude
     */
    public TextArea createInCellTextArea(SheetView forSheetView,
                                         RightClickListener popupListener,
                                         int maxLength,
                                         boolean freeFloating)
    {
        return new SwingTextArea(popupListener);
    }

    /**
     * @exclude
     */
    @Override
    public String editText(String initialText,
                           String title,
                           int defaultWidth,
                           int defaultHeight,
                           int maxWidth,
                           int maxHeight)
    {
        return null;
    }

    public ChartViewListener getChartViewListener()
    {
        // The enclosing SpreadsheetView itself serves as the chart listener.
        return getAPIObject();
    }

    private SpreadsheetView getAPIObject()
    {
        // Throws ClassCastException unless the container is a SpreadsheetView.
        return (SpreadsheetView) getContainer();
    }

   
}
