package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;

/**
 * Plot of the charts without axes: pies, doughnuts and bar or pie of pie. The pies are tiled over
 * the plot area by the layout manager, one tile per series.
 */
class CompositePlot extends PlotSeries
{
    final PieTiler layoutManager;

    CompositePlot(ChartView view)
    {
        super(view);
        layoutManager = new PieTiler(this);
    }

    /**
     * Only flat pies, doughnuts and bar or pie of pie.
     */
    @Override
    public boolean checkType(short type)
    {
        // A 3-D chart is rejected even for these three types.
        return (type == 6 || type == 7 || type == 10) && !do3Dimensional();
    }

    @Override
    public SeriesInfo createSeriesInfo(short type)
    {
        // Must cover exactly the types checkType accepts; any other type gets null.
        switch (type)
        {
        case 6:
            return new PieSeries(m_painter);
        case 7:
            return new DoughnutSeries(m_painter);
        case 10:
            return new PieOfPieSeries(m_painter);
        default:
            return null;
        }
    }

    @Override
    public void init()
    {
        super.init();
        layoutManager.init();
    }

    @Override
    public boolean isPaintable()
    {
        return layoutManager.isPaintable();
    }

    /**
     * The tiles are laid out first; each series then fits its pie into its tile.
     */
    @Override
    public void layout(DeviceContext dc)
    {
        // Tiling runs first because paintability comes from the tiler. When it reports not
        // paintable, the series are not laid out at all.
        layoutManager.tile();
        if (isPaintable())
            layoutSeries(dc);
    }

    @Override
    public void preLayoutAutoLast(DeviceContext dc)
    {
        checkInit();
        layoutManager.preLayoutAutoLast();
    }

    /**
     * Slices first, then their label lines and labels on top.
     */
    @Override
    public void drawElements(DeviceContext dc, SelectionHandler hitInfo)
    {
        drawPoints(dc, hitInfo);
        drawSeriesLines(dc, hitInfo);
        drawSeriesSelection(dc, hitInfo);
        drawDataLabelLines(dc, hitInfo);
        drawDataLabels(dc, hitInfo);
    }

    @Override
    Frame2 getPaintBounds()
    {
        // Paint bounds are the plot rectangle the tiler kept, not a single pie tile.
        return layoutManager.getOriginalPlotRectangle();
    }
}
