/*
 * Owns one SeriesInfo per plottable series of the plot and drives them through initialization,
 * layout, painting and hit-testing. checkInit runs a pending init, which the constructor and
 * setCheckAPISelection request, and then rebuilds or clears the data-label lines.
 * layoutAndDrawLabels runs checkInit and, only when the painter's table is dirty, the abstract
 * layout, then copies the paint bounds into the axis location. The draw methods share one
 * convention: a null device context means hit-testing, split further into API-mode selection
 * checks, and a non-null one means painting each paintable series. It also converts inner percent
 * locations to model coordinates and turns manual resizing into plot growth factors.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import sheet.core.ObjectArray;
import sheet.core.ObjectArray2;
import sheet.core.SheetException;

public abstract class PlotSeries extends ChartElement
{
    // State properties.
    public boolean m_bVertical;

    // Chart data-handling blocks.
    public ObjectArray m_seriesInfos = new ObjectArray(SeriesInfo.class); // One info per plottable series.
    /**
     * Data-label lines for the whole plot; every checkInit rebuilds them from this plot or clears
     * them.
     */
    public PolylineSeries m_dataLabelLinesInfo;

    // Geometry.
    private DataLabelSelection selectionBuffer;
    /**
     * A shared rectangle that getPlotPaintRect recomputes on each call; callers get this same
     * object back, not a copy.
     */
    private Frame2 plotPaintRect = new Frame2();

    // Update controls.
    private boolean initPending;

    public PlotSeries(ChartView painter)
    {
        super(painter);

        selectionBuffer = new DataLabelSelection();
        m_dataLabelLinesInfo = new PolylineSeries(m_painter, 1073741844, (short) 13, true, false);

        // Marking init as pending here means the first checkInit builds the series infos.
        setCheckAPISelection();
    }

    // -override in child classes(subcharttype's)
    public abstract boolean checkType(short eSeriesType);

    public abstract SeriesInfo createSeriesInfo(short eSeriesType);

    public abstract void drawElements(DeviceContext gr, SelectionHandler hitInfo);

    public abstract boolean isPaintable();

    public abstract void layout(DeviceContext gr);

    /**
     * Expands a plot related rectangle by the paint bounds of all series.
     */
    @Override
    public void add2PlotPaintRect(Frame2 rect)
    {
        // Each series info grows the rectangle by its own paint bounds; the order does not matter
        // for a union.
        for (int i = getSize(); i-- > 0;)
            getSeriesInfo(i).add2PlotPaintRect(rect);
    }

    public void checkInit()
    {
        // init runs once per request, while the label lines are refreshed on every call.
        if (initPending)
        {
            init();
            initPending = false;
        }

        updateDataLabelLines();
    }

    public void checkDataPointLabelsSelectionAPI(SelectionHandler hitInfo)
    {
        // Case 10 checks the series-wide label selection, filling the shared buffer with the
        // series' labels only when the check accepts it; case 12 checks one point's info.
        switch (hitInfo.getSelectedType())
        {
        case 10:
            SeriesInfo sinfo = getSelectedSeriesInfo(hitInfo);

            selectionBuffer.setSeries(sinfo);

            // Check the info and propagate.(series-format)
            if (hitInfo.checkAPISelection(selectionBuffer))
                sinfo.fillLabelArray(selectionBuffer);
            break;

        case 12:
            DataPointInfo dpinfo = getSelectedPointInfo(hitInfo);

            // Check the info and return.(point-format)
            hitInfo.checkAPISelection(dpinfo);
            break;

        default:
            break;
        }
    }

    public void checkDataLabelLinesSelectionAPI(SelectionHandler hitInfo)
    {
        m_dataLabelLinesInfo.checkAPISelection(hitInfo);
    }

    public void checkSeriesSelectionAPI(SelectionHandler hitInfo)
    {
        // Case 9 checks a whole series' info and case 11 a single point's info; other types are
        // ignored.
        switch (hitInfo.getSelectedType())
        {
        case 9:
            // Check the series info and propagate.(series-format)
            SeriesInfo sinfo = getSelectedSeriesInfo(hitInfo);
            hitInfo.checkAPISelection(sinfo);
            break;

        case 11:
            DataPointInfo dpinfo = getSelectedPointInfo(hitInfo);

            hitInfo.checkAPISelection(dpinfo);
            break;

        default:
            break;
        }
    }

    public boolean do3Dimensional()
    {
        return getPlot().do3Dimensional();
    }

    @Override
    public boolean doInvalidateAfterOnScreenDrag()
    {
        return true;
    }

    public Chart2 getChart()
    {
        return m_painter.getModel();
    }

    public short getChartType()
    {
        return getChart().getChartType();
    }

    public Plot getPlot()
    {
        return m_painter.getPlot();
    }

    public BarChartGroup getPrimaryPlotGroup()
    {
        return getPlot().getPrimaryPlotGroup();
    }

    @Override
    protected ChartFormat getBackDrop()
    {
        return getPlot().getBackDrop();
    }

    @Override
    protected AbstractLabel getLabel()
    {
        return null;
    }

    @Override
    protected Location getModelLocation()
    {
        return getPlot().getLocation();
    }

    public int getSize()
    {
        return m_seriesInfos.getSize();
    }

    public ChartView2 getView()
    {
        return m_painter.getHost();
    }

    /**
     * Reads the orientation and label-line format, then reconciles the info list with the
     * plottable series by index.
     */
    public void init()
    {
        Plot plotModel = getPlot();
        m_bVertical = plotModel.isVertical();
        m_dataLabelLinesInfo.setLineFormat(plotModel.getDataLabelLines());

        ObjectArray2 plottableSeries = plotModel.getPlottableSeries(false);
        Object property_SelectAndMove = m_painter.getSelection();

        int iCount = plottableSeries.getSize();
        m_seriesInfos.setSize(iCount, true);

        // Allocate a Series-Info object that fits the current type for each series.
        for (int i = 0; i < iCount; i++)
        {
            Series series = (Series) plottableSeries.getObject(i);
            SeriesInfo info = getSeriesInfo(i);

            // Missing or of another type: replace it.
            if (info == null || !info.checkType(series))
            {
                // Replacing an info while the painter has a selection sets _bCheckAPISelection.
                if (property_SelectAndMove != null)
                    m_painter._bCheckAPISelection = true;

                // The new info's type follows the series type, from the subclass'
                // createSeriesInfo.
                info = createSeriesInfo(series.getType());
                m_seriesInfos.setObject(i, info);
            }

            // Every info, whether new or reused, is re-initialized with its current series.
            info.init(series);
        }
    }

    public void preLayoutAutoFirst(DeviceContext gr)
    {
        // Shrinks the painter's bounds by grow with negated sums of the painter's x and y fields.
        int cx72 = m_painter.m_iX72 + m_painter.m_iX144;
        int cy72 = m_painter.m_iY72 + m_painter.m_iY144;

        setBounds(m_painter);
        grow(-cx72, -cy72);

        // Prepare for pivot-layers.
        if (m_painter.hasPivotLayer())
        {
            DataLabelSet dls = m_painter.getPivotLayer();
            dls.updateIfDirty(gr);

            // The heights of labels 2 and 1 shift the area down, while only the height of label 0
            // is taken off the height.
            LayoutBox dl1 = dls.getLabel(2);
            LayoutBox dl2 = dls.getLabel(0);
            LayoutBox dl3 = dls.getLabel(1);

            // Shift (vertically)
            moveY(dl1.height);
            moveY(dl3.height);

            height -= dl2.height;
        }
    }

    @Override
    protected void toModelLocation(Location bounds)
    {
    	// Only inner percent coordinates on a chart with axes take this path; everything else uses
    	// the base conversion.
    	if((!bounds.hasPercentCoordinates())||(!bounds.getPercentCoordinates().isInner())||(!m_painter.getModel().usesAxes()))
    	{
    		super.toModelLocation(bounds);
    		return;
    	}
    	// The percent is scaled by the chart size in twips, and its distance from the current axis
    	// origin then moves the plot rectangle. For example, 0.25 of 8000 gives 2000; against an
    	// axis x of 1800 the plot moves 200 twips right. Only x and y are written back.
    	int x = (int)(bounds.getPercentCoordinates().getX()*getChart().getTwipsCoordinates().width);
    	int y = (int)(bounds.getPercentCoordinates().getY()*getChart().getTwipsCoordinates().height);
    	
    	Frame2 frameXY =new Frame2();
    	getChart().modelCoordinatesToTwips(getPlot().getAxisLocation(0), frameXY);
    	int offsetX = x - frameXY.x;
    	int offsetY = y - frameXY.y;
    	
    	Frame2 plotRect = new Frame2(getPlot().getTwipsCoordinates());
    	plotRect.x += offsetX;
    	plotRect.y += offsetY;   	
    	Frame2 modelRect = new Frame2();
    	m_painter.getModel().twipsToModelCoordinates(plotRect, modelRect);  
    	
    	bounds.x = modelRect.x;
    	bounds.y = modelRect.y;
    }

    @Override
    protected void toModelSize(Location bounds)
    {
    	if((!bounds.hasPercentCoordinates())||(!bounds.getPercentCoordinates().isInner())||(!m_painter.getModel().usesAxes()))
    	{
    	    super.toModelSize(bounds);
    		return;
    	}
    	
    	// Same scheme for size: the difference between the requested and current axis size is
    	// added to the plot's width and height, and only those are written back.
    	int w = (int)(bounds.getPercentCoordinates().getWidth()*getChart().getTwipsCoordinates().width);
    	int h = (int)(bounds.getPercentCoordinates().getHeight()*getChart().getTwipsCoordinates().height);
    	Frame2 frameXY =new Frame2();
    	getChart().modelCoordinatesToTwips(getPlot().getAxisLocation(0), frameXY);
    	int offsetW = w - frameXY.width;
    	int offsetH = h - frameXY.height;
    			
    	Frame2 plotRect = new Frame2(getPlot().getTwipsCoordinates());
    	plotRect.width += offsetW;
    	plotRect.height += offsetH;
    	Frame2 modelRect = new Frame2();
    	m_painter.getModel().twipsToModelCoordinates(plotRect, modelRect);  
    	
    	bounds.width = modelRect.width;
    	bounds.height = modelRect.height;
    }

    public void preLayoutAutoLast(DeviceContext gr)
    {}

    @Override
    public void view2Model()
    {
        Plot plotModel = getPlot();

        if (m_painter.m_bAutoLayout)
        {
            // Auto layout resets both growth factors to 1.0 before the base conversion.
            plotModel.setPlotGrowth(1.0, 1.0);
            super.view2Model();
        }
        else
        {
            Location bounds = getModelLocation();

            // The size is read before and after the base view2Model, relying on bounds being the
            // same object that the call updates.
            double c1x = bounds.width;
            double c1y = bounds.height;

            super.view2Model();

            double c2x = bounds.width;
            double c2y = bounds.height;

            // Apply the growth-factors (if changed):
            if (c1x != c2x || c1y != c2y)
            {
                // Growth scales by the size ratio. For example, a width going from 1000 to 1200 at
                // growth 1.0 becomes 1.2.
                plotModel.setPlotGrowth(
                        (c2x / c1x) * plotModel.getPlotGrowthX(), 
                        (c2y / c1y) * plotModel.getPlotGrowthY());
            }
        }
    }

    void layoutAndDrawLabels(DeviceContext gr)
    {
        // checkInit comes first so the infos match the series before layout reads them.
        checkInit();

        // Layout runs only on a dirty table, and the flag is reset after, so later calls in the
        // same pass skip it.
        if (m_painter._bTableDirty)
        {
            layout(gr);
            // The laid-out paint bounds become the axis location in the model.
            fitToLocation(getPaintBoundsFor((Series) null), getPlot().getAxisLocation(0));
            m_painter._bTableDirty = false;
        }
    }

    // A null device context means hit-testing instead of painting.
    void drawSeries(DeviceContext gr, SelectionHandler hitInfo)
    {
        if (gr == null)
        {
            // In API mode the elements are hit-tested only when the plot area itself is not
            // accepted as the selection.
            if (hitInfo.isAPIMode())
            {
                if (!hitInfo.checkAPISelection(this))
                {
                    checkInit();
                    drawElements(gr, hitInfo);
                }
            }
            else if (m_painter.clipIntersects(getPlotPaintRect((DeviceContext) null)))
            {
                // Hit by selection object.
                selectDataPoint(hitInfo);

                // A point hit first selects the plot area, and paintable elements are then tested,
                // which can replace that selection.
                if (isPaintable())
                    drawElements(gr, hitInfo);
            }
        }
        else // While in paint
        {
            // Layout must happen before the clip test, since the paint rectangle depends on it.
            layoutAndDrawLabels(gr);

            if (!isPaintable())
                return;

            if (!m_painter.clipIntersects(getPlotPaintRect((DeviceContext) null)))
                return;

            drawElements(gr, hitInfo);
        }
    }

    void drawDataLabels(DeviceContext gr, SelectionHandler hitInfo)
    {
        if (gr == null)
        {
            // In API mode labels are checked through the selection type, otherwise by hit-testing
            // each paintable series' labels.
            if (hitInfo.isAPIMode())
                checkDataPointLabelsSelectionAPI(hitInfo);
            else
            {
                for (int i = 0, iCount = getSize(); i < iCount; i++)
                {
                    SeriesInfo sinfo = getSeriesInfo(i);

                    if (sinfo.isPaintable())
                        sinfo.checkSelection(hitInfo);
                }
            }
        }
        else
        {
            // Painting draws every point label of each paintable series.
            for (int i = 0, iCount = getSize(); i < iCount; i++)
            {
                SeriesInfo sinfo = getSeriesInfo(i);

                if (sinfo.isPaintable())
                {
                    for (int j = 0, iPointCount = sinfo.getSize(); j < iPointCount; j++)
                        sinfo.getPointLabelInfo(j).draw(gr);
                }
            }
        }
    }

    // Paint data-point label lines.
    void drawDataLabelLines(DeviceContext gr, SelectionHandler hitInfo)
    {
        // One call both paints and hit-tests, depending on gr.
        m_dataLabelLinesInfo.hitTest(gr, hitInfo);
    }

    void drawPoints(DeviceContext gr, SelectionHandler hitInfo)
    {
        if (gr == null)
        {
            // API mode does no marker hit-testing.
            if (hitInfo.isAPIMode())
                return;

            for (int i = 0, iPointCount = getSize(); i < iPointCount; i++)
            {
                SeriesInfo sinfo = getSeriesInfo(i);

                if (sinfo.isPaintable())
                    sinfo.selectAt(hitInfo);
            }
        }
        else
        {
            for (int i = 0, iPointCount = getSize(); i < iPointCount; i++)
            {
                SeriesInfo sinfo = getSeriesInfo(i);

                if (sinfo.isPaintable())
                    sinfo.drawMarkers(gr);
            }
        }
    }

    void drawSeriesSelection(DeviceContext gr, SelectionHandler hitInfo)
    {
        if (gr == null)
        {
            // In API mode the check goes by selection type, otherwise each paintable series
            // hit-tests its points.
            if (hitInfo.isAPIMode())
                checkSeriesSelectionAPI(hitInfo);

            else
            {
                for (int i = 0, iPointCount = getSize(); i < iPointCount; i++)
                {
                    SeriesInfo sinfo = getSeriesInfo(i);

                    if (sinfo.isPaintable())
                        sinfo.selectDataPoint(hitInfo);
                }
            }
        }
        else 
        {
            // While paint!
            for (int i = 0, iPointCount = getSize(); i < iPointCount; i++)
            {
                SeriesInfo sinfo = getSeriesInfo(i);

                if (sinfo.isPaintable())
                {
                    // Each series paints inside its own clip, restored after, so one series cannot
                    // clip the next.
                    sinfo.saveAndClip(gr);
                    sinfo.draw(gr);
                    sinfo.restoreClip(gr);
                }
            }
        }
    }

    void drawSeriesLines(DeviceContext gr, SelectionHandler hitInfo)
    {
        for (int i = 0, iPointCount = getSize(); i < iPointCount; i++)
            getSeriesInfo(i).drawSeriesLines(gr, hitInfo);
    }

    int indexOfSeries(SeriesInfo info)
    {
        return m_seriesInfos.find(info);
    }

    @Override
    Frame2 expandForLineStyle(Frame2 rect)
    {
        // With a dirty table and an available device context the paint rectangle is computed with
        // it, which can trigger layout; otherwise it is computed without a context.
        boolean isOff = true;

        if (m_painter._bTableDirty)
        {
            ChartView2 view = getView();

            if (view.ensureDeviceContext())
            {
                rect.copy(getPlotPaintRect(view.deviceContext));
                // The device context is released right after use.
                view.releaseDeviceContext();
                isOff = false;
            }
        }

        if (isOff)
            rect.copy(getPlotPaintRect((DeviceContext) null));

        return rect;
    }

    Frame2 getPaintBounds()
    {
        // The plot's own frame serves as paint bounds, and getPaintBoundsFor ignores its series
        // argument.
        return this;
    }

    Frame2 getPaintBoundsFor(Series series)
    {
        return this;
    }

    SeriesInfo getSeriesInfo(int iSeries)
    {
        return (SeriesInfo) m_seriesInfos.getObject(iSeries);
    }

    // Search from the end.
    SeriesInfo findSeriesInfo(Series series)
    {
        SeriesInfo sinfo;

        // Searching from the end means that if a series appears twice, the later info is returned;
        // null means no match.
        for (int i = getSize(); i-- > 0;)
        {
            sinfo = getSeriesInfo(i);

            if (sinfo.m_series == series)
                return sinfo;
        }

        return null;
    }

    int getPointCount()
    {
        int iSumCount = 0;

        // The total is the sum of every series' point count.
        for (int i = getSize(); i-- > 0;)
            iSumCount += getSeriesInfo(i).getPointCount();

        return iSumCount;
    }

    /**
     * Keeps where the series were laid out as the location of the axes, so the model knows the
     * inner plot area.
     */
    void fitToLocation(Frame2 paintBounds, Frame2 axisLocation)
    {
        axisLocation.copy(paintBounds);
    }

    /**
     * A hit inside the plot area selects the plot area.
     */
    void selectDataPoint(SelectionHandler hitInfo)
    {
        // Only hits inside this frame select the plot area.
        if (contains(hitInfo.m_x, hitInfo.m_y))
            hitInfo.setNewSelectable(this);
    }

    // Requests re-initialization on the next checkInit.
    void setCheckAPISelection()
    {
        initPending = true;
    }

    @Override
    boolean isSizeLocked()
    {
        return false;
    }

    void layoutSeries(DeviceContext gr)
    {
        SeriesInfo sinfo;

        for (int i = 0, iCount = getSize(); i < iCount; i++)
        {
            sinfo = getSeriesInfo(i);

            if (sinfo.isPaintable())
                sinfo.layout(gr);
        }
    }

    void setSelectionFor(SelectionHandler hitInfo, SeriesInfo sinfo)
    {
        // Use the collection mechanism of the CacheRegistry.
        selectionBuffer.setSeries(sinfo);
        sinfo.fillLabelArray(selectionBuffer);
        hitInfo.setNewSelectable(selectionBuffer);
    }

    @Override
    void setAutoBounds(boolean isAuto)
    {
        Location bounds = getModelLocation();

        bounds.setAutoLocation(isAuto);
        bounds.setAutoSize(isAuto);
    }

    @Override
    void updateAutoBounds(boolean isAutoLayout)
    {
        setAutoBounds(isAutoLayout);
    }

    private DataPointInfo getSelectedPointInfo(SelectionHandler hitInfo)
    {
        // The point index comes from getSelectedRectCount. A non-plottable point gets a fresh
        // DataPointInfo that is not stored in its series.
        SeriesInfo sinfo = getSelectedSeriesInfo(hitInfo);

        // Get the respective data-point.
        int iPoint = hitInfo.getSelectedRectCount();
        SeriesPoint point = sinfo.m_series.getDataPoint(iPoint);
        DataPointInfo dpinfo;

        if (point.isPlottable())
            dpinfo = sinfo.getPointInfo(iPoint);

        // Mostly empty info, its existence is signaling an empty point.
        else
        {
            dpinfo = new DataPointInfo();
            dpinfo.setSeriesAndDataPoint(sinfo, point);
        }

        return dpinfo;
    }

    // Geometry parameters, plot-area related.
    private Frame2 getPlotPaintRect(DeviceContext gr)
    {
        // The rectangle starts as the line-style expansion and is grown by every series. When a
        // context is given and validateData returns 1, layout may run and the growth is repeated.
        super.expandForLineStyle(plotPaintRect);
        add2PlotPaintRect(plotPaintRect);

        // (If needed and possible) Update ...
        if (gr != null && getChart().validateData() == 1)
        {
            layoutAndDrawLabels(gr);
            add2PlotPaintRect(plotPaintRect); // (Recheck)
        }

        return plotPaintRect;
    }

    private SeriesInfo getSelectedSeriesInfo(SelectionHandler hitInfo)
    {
        int iPointCount = getSize();
        int i, iID, iSelected = hitInfo.getSelectedCursor();

        // The series is matched by its index against the selected cursor. If none matches, a
        // temporary info is built and not stored in m_seriesInfos.
        for (i = 0; i < iPointCount; i++)
        {
            SeriesInfo sinfo = getSeriesInfo(i);

            iID = sinfo.m_series.getIndex();

            if (iID == iSelected)
                return sinfo;
        }

        // Not found: use a temporary info for the selected series.
        SeriesInfo sinfo = new SeriesInfo();
        sinfo.setSeries(getPlot().getSeriesFromID(iSelected));

        return sinfo;
    }

    private void updateDataLabelLines()
    {
        if (getPlot().doDataLabelLines())
        {
            // The plot model decides whether label lines exist; otherwise they are cleared.
            m_dataLabelLinesInfo.rebuildPolylines(this);
        }
        else
            m_dataLabelLinesInfo.clear();
    }

    /**
     * Deletes the currently selected plot-area.
     */
    @Override
    public void delete()
    {
        // Deletion goes to the Plot model, not to this view.
        getPlot().delete();
    }

    /**
     * Returns the format of the plot-area selection.
     * 
     * @return the format of the plot-area selection.
     */
    public SeriesFormat getSelectedFormat()
    {
        Plot plotModel = getPlot();
        return plotModel.getFormat();
    }

    /**
     * Returns information about the currently selected plot-area.
     */
    public Object getSelectedItem()
    {
        return getPlot();
    }

    /**
     * Returns the tip text for the plot-area selection.
     */
    public String getSelectedTip()
    {
        return m_painter.getRscString(1073741834);
    }

    /**
     * Returns the selection type of the plot-area.
     */
    public short getSelectedType()
    {
        return 3;
    }

    /**
     * Returns whether or not this selection can be moved.
     */
    public boolean isSelectionDraggable()
    {
        Chart2 model = m_painter.getModel();
        // Pivot graphs cannot be dragged.
        return (!model.isPivotGraph());
    }

    /**
     * Sets the format for the currently selected plot-area.<br>
     * 
     * @param format the new format.
     */
    public void setSelectedFormat(SeriesFormat format) throws SheetException
    {
        Plot plotModel = getPlot();
        plotModel.setFormat(format);
    }
}
