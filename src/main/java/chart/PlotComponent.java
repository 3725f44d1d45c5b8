package chart;

import app.richtext.DeviceContext;

/**
 * An element of the chart view that paints a list of its own, like the legend. Painting without
 * a device context only hit-tests the selection.
 */
abstract class PlotComponent extends ChartElement
{
    PlotComponent(ChartView painter)
    {
        super(painter);
    }

    abstract void paint(DeviceContext dc, SelectionHandler selection);

    /** drops the laid out contents so the next layout rebuilds them */
    abstract void invalidate();

    /**
     * Hidden components are neither painted nor hit-tested.
     */
    void draw(DeviceContext dc, SelectionHandler selection)
    {
        if (isVisible())
            paint(dc, selection);
    }

    /**
     * A null device context makes paint only hit-test the selection, drawing nothing.
     */
    void drawSelection(SelectionHandler selection)
    {
        if (isVisible())
            paint(null, selection);
    }

    public void layout(DeviceContext dc)
    {
        layoutWithFontManager(dc);
    }

    void invalidateLayout()
    {
        invalidate();
    }
}
