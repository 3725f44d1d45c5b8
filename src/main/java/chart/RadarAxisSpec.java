package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;

/**
 * Plot of radar charts: one spoke per category around a centre, the value scale running out from
 * the centre along every spoke. Lines (type 11) and filled areas (type 12) are drawn over the
 * grid rings.
 */
class RadarAxisSpec extends PlotSeries
{
    private final RadarAxisGroup axes;

    RadarAxisSpec(ChartView view)
    {
        super(view);
        axes = new RadarAxisGroup(view);
    }

    @Override
    public boolean checkType(short type)
    {
        // Only the two radar types qualify, and neither of them in 3-D.
        return (type == 11 || type == 12) && !do3Dimensional();
    }

    @Override
    public SeriesInfo createSeriesInfo(short type)
    {
        switch (type)
        {
        case 11:
            return new LineSeries(m_painter);
        case 12:
            return new PolygonPainter(m_painter);
        default:
            // Any other type gets no series info.
            return null;
        }
    }

    @Override
    public void init()
    {
        super.init();
        // Runs after super.init, and the axes start from the first Y axis of the plot.
        axes.initAxes(getPlot().getYAxis(0));
    }

    @Override
    public boolean isPaintable()
    {
        return axes.hasVisibleAxes();
    }

    @Override
    public void add2PlotPaintRect(Frame2 rect)
    {
        super.add2PlotPaintRect(rect);
        axes.expandBounds(rect);
    }

    @Override
    public void layout(DeviceContext dc)
    {
        // The axes are placed and laid out even when none is visible; the series are laid out only
        // when some axis is visible.
        axes.positionAxes(dc);
        axes.layoutAxes(dc);
        if (isPaintable())
            layoutSeries(dc);
    }

    /**
     * Grid rings go under the series, spokes and labels over them.
     */
    @Override
    public void drawElements(DeviceContext dc, SelectionHandler hitInfo)
    {
        axes.drawGrids(dc, hitInfo);
        drawPoints(dc, hitInfo);
        drawSeriesSelection(dc, hitInfo);
        axes.drawAxes(dc, hitInfo);
        axes.drawLabels2(dc, hitInfo);
        drawDataLabelLines(dc, hitInfo);
        drawDataLabels(dc, hitInfo);
    }

    /**
     * Spoke labels are shown when the plot group asks for radar axis labels.
     */
    boolean isAxisEnabled(RadarAxisGroup group)
    {
        BarChartGroup plotGroup = getPrimaryPlotGroup();
        // Without a primary plot group no spoke labels are shown.
        return plotGroup != null && plotGroup.m_bRadarAxisLabels;
    }

    /**
     * Makes the plot square around its centre and leaves room on every side for the labels of the
     * centre axis.
     */
    void fitCenterAxis(RadarAxis centerAxis)
    {
        ChartView.makeSquare(this);
        int inset = centerAxis.getMainAxisLabelLevelInfo().labelSize.y + m_painter.m_iY72;
        // The inset is the centre axis label height plus m_iY72; a square not wider and taller
        // than twice that keeps its size.
        if (width > 2 * inset && height > 2 * inset)
            grow(-inset, -inset);
    }
}
