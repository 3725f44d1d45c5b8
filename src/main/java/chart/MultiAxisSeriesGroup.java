/*
 * Lays out and paints a 2D plot whose Y axes are split into axis groups, each with its own slice
 * of the plot area. init builds one group per Y axis, except that axis 1 becomes the secondary
 * axis of group 0. layout first divides the plot length among the groups by their length ratios
 * and only then lays out series, error bars, trend lines and axes. drawElements paints in a fixed
 * layered order, and the getAxisGroupFor helpers route each series to its group's bounds and
 * scales through its Y axis index.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.IntRect;
import app.richtext.Point3;
import sheet.core.ObjectArray2;

class MultiAxisSeriesGroup extends PlotSeries {
    /**
     * Group 0 holds Y axis 0, with axis 1 as its secondary axis; group i for i > 0 holds Y axis i
     * + 1.
     */
    private ObjectArray2 axisGroups = new ObjectArray2(AxisGroup.class);

    MultiAxisSeriesGroup(ChartView view) {
        super(view);
    }

    @Override
    public void add2PlotPaintRect(Frame2 plotRect) {
        super.add2PlotPaintRect(plotRect);

        // Runs from the last group down to the first, adding each group's bounds to plotRect after
        // the base class has added its own.
        for (int i = this.axisGroupCount(); i-- > 0; this.getAxisGroup(i).accumulateBounds(plotRect)) {
            ;
        }

    }

    @Override
    public boolean checkType(short type) {
        // The listed codes pass only when the plot is not three-dimensional.
        return type == 0 || type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 8 || type == 9 ? !this.do3Dimensional() : false;
    }

    @Override
    public SeriesInfo createSeriesInfo(short type) {
        // Codes 5, 6, 7 and any unlisted code yield null.
        switch(type) {
            case 0:
            case 4:
                return new BarSeries(this.m_painter);
            case 1:
            case 8:
                return new LineSeries(this.m_painter);
            case 2:
                return new PolygonPainter(this.m_painter);
            case 3:
                return new RangeAreaLayout(this.m_painter);
            case 5:
            case 6:
            case 7:
            default:
                return null;
            case 9:
                return new BubbleSeries(this.m_painter);
        }
    }

    @Override
    public void drawElements(DeviceContext dc, SelectionHandler bounds) {
        // Later painting covers earlier painting. For line, code 8 and code 9 types, the checkers
        // are painted before the series lines so the lines appear over them; for other types the
        // checkers are painted after the series. Grids come first, and the data labels and axis
        // labels come last.
        boolean done = this.isLineLikeChartType();
        this.initSeriesElements(dc, bounds);
        this.checkSeriesTitleIntersections(dc, bounds, true);
        if (done) {
            this.addSeriesPaintRects(dc, bounds);
        }

        this.drawSeriesLines(dc, bounds);
        this.drawSeriesSelection(dc, bounds);
        this.checkSeriesTitleIntersections(dc, bounds, false);
        if (!done) {
            this.addSeriesPaintRects(dc, bounds);
        }

        this.paintErrorBars(dc, bounds);
        this.findSeriesElements(dc, bounds);
        this.drawPoints(dc, bounds);
        this.paintTrendLines(dc, bounds);
        this.drawDataLabelLines(dc, bounds);
        this.drawDataLabels(dc, bounds);
        this.drawSeriesBottoms(dc, bounds);
    }

    @Override
    public void init() {
        super.init();
        Plot plot = this.getPlot();
        int yCount = plot.getYAxisCount();
        // Axis 1 does not get its own group, so 3 Y axes give 2 groups, while 0 or 1 axes give 0
        // or 1 groups.
        int groupCount = yCount <= 1 ? yCount : yCount - 1;
        int i = this.axisGroupCount();
        if (i != groupCount) {
            // Existing groups below the old count are kept; only the new slots receive fresh
            // AxisGroup objects.
            this.axisGroups.setSize(groupCount, true);

            for(int j = i; j < groupCount; ++j) {
                this.axisGroups.setObject(j, new AxisGroup(this.m_painter));
            }
        }

        // Group 0 gets a secondary axis whenever there is more than one Y axis.
        this.getPrimaryAxisGroup().setSecondaryAxis(yCount > 1);

        for(i = 0; i < groupCount; ++i) {
            AxisGroup group = this.getAxisGroup(i);
            // Skips axis 1: group 0 takes axis 0, and group 1 takes axis 2.
            Axis axis = plot.getYAxis(i != 0 ? i + 1 : 0);
            group.initAxes(axis);
        }

    }

    @Override
    public boolean isPaintable() {
        // With no groups the plot counts as paintable.
        int groupCount = this.axisGroupCount();

        for(int i = 0; i < groupCount; ++i) {
            if (!this.getAxisGroup(i).hasLength()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void layout(DeviceContext dc) {
        // Group bounds must be set before series and axes are laid out; if any group has no
        // length, all later layout is skipped.
        this.layoutAxisGroups(dc);
        if (this.isPaintable()) {
            this.layoutSeries(dc);
            this.layoutErrorBars(dc);
            this.layoutTrendLines(dc);
            int groupCount = this.axisGroupCount();

            for(int i = 0; i < groupCount; ++i) {
                this.getAxisGroup(i).layoutAxes(dc);
            }

            if (this.m_painter.isAdjustTextIntersect()) {
                // Both arrays are borrowed from the painter, and releaseGlobalArrays(2) returns
                // both after the check.
                ObjectArray2 textRect1 = this.m_painter.getGlobalArray();
                ObjectArray2 textRect2 = this.m_painter.getGlobalArray();

                for(int i = 0; i < groupCount; ++i) {
                    AxisGroup group = this.getAxisGroup(i);
                    group.collectTitles(textRect1, true);
                    // The true pass fills the first array and the false pass the second, so each
                    // array collects one kind of title across all groups.
                    group.collectTitles(textRect2, false);
                }

                this.m_painter.checkAxisTitleIntersection(dc, textRect1, textRect2);
                this.m_painter.releaseGlobalArrays(2);
            }

        }
    }

    @Override
    public void preLayoutAutoLast(DeviceContext dc) {
        // Every group adds its insets into one shared rectangle, and the plot is then inset by the
        // total; the borrowed rectangle is released afterward.
        this.checkInit();
        IntRect bounds = this.m_painter.getGlobalRect();
        int groupCount = this.axisGroupCount();

        for(int i = 0; i < groupCount; ++i) {
            this.getAxisGroup(i).getInsets(dc, bounds);
        }

        this.inset(bounds);
        this.m_painter.releaseGlobalRect();
    }

    /** grids are drawn clipped to the plot bounds */
    void beginGridPaint(DeviceContext dc, Frame2 bounds) {
        // Must be paired with endGridPaint, which restores the clip saved here.
        dc.saveClip();
        dc.clip(bounds);
    }

    void endGridPaint(DeviceContext dc, Frame2 bounds) {
        dc.restoreClip();
    }

    AxisGroup getAxisGroup(int index) {
        return (AxisGroup)this.axisGroups.getObject(index);
    }

    int axisGroupCount() {
        return this.axisGroups.getSize();
    }

    int indexOfAxisGroup(AxisGroup group) {
        return this.axisGroups.find(group);
    }

    AxisGroup getAxisGroupFor(Series dataSeries) {
        int index = dataSeries.getYAxisIndex();
        // Y axis indexes 0 and 1 both map to group 0, and index k > 1 maps to group k - 1; for
        // example, index 3 goes to group 2, which init gave axis 3.
        return index > 1 ? this.getAxisGroup(index - 1) : this.getPrimaryAxisGroup();
    }

    SeriesOverlays getSeriesInfo2(int index) {
        // The casts assume every stored series info is a SeriesOverlays.
        return (SeriesOverlays)this.m_seriesInfos.getObject(index);
    }

    AxisGroup getPrimaryAxisGroup() {
        return this.getAxisGroup(0);
    }

    @Override
    Frame2 getPaintBounds() {
        // With exactly one group, that group's bounds are used; otherwise the whole plot frame is
        // used.
        return this.axisGroupCount() != 1 ? this : this.getPrimaryAxisGroup().bounds;
    }

    @Override
    Frame2 getPaintBoundsFor(Series dataSeries) {
        AxisGroup group = dataSeries != null ? this.getAxisGroupFor(dataSeries) : this.getPrimaryAxisGroup();
        return group.bounds;
    }

    AxisLayoutBase getMainScaleFor(Series dataSeries) {
        AxisGroup group = this.getAxisGroupFor(dataSeries);
        return group.primaryAxis;
    }

    AxisLayoutBase getSubScaleFor(Series dataSeries) {
        AxisGroup group = this.getAxisGroupFor(dataSeries);
        // Series on axis 1 use the primary group's secondary axis; all other series use their
        // group's bottom axis.
        return dataSeries.getYAxisIndex() != 1 ? group.bottomAxis : group.secondaryAxis;
    }

    private void addSeriesPaintRects(DeviceContext dc, SelectionHandler bounds) {
        int groupCount = this.axisGroupCount();

        for(int i = 0; i < groupCount; ++i) {
            this.getAxisGroup(i).paintCheckers(dc, bounds);
        }

    }

    private void drawSeriesBottoms(DeviceContext dc, SelectionHandler bounds) {
        int groupCount = this.axisGroupCount();

        for(int i = 0; i < groupCount; ++i) {
            this.getAxisGroup(i).drawAxisLabels(dc, bounds);
        }

    }

    private void checkSeriesTitleIntersections(DeviceContext dc, SelectionHandler bounds, boolean checkMain) {
        int groupCount = this.axisGroupCount();

        for(int i = 0; i < groupCount; ++i) {
            this.getAxisGroup(i).drawAxisLines(dc, bounds, checkMain);
        }

    }

    private void initSeriesElements(DeviceContext dc, SelectionHandler bounds) {
        int groupCount = this.axisGroupCount();

        for(int i = 0; i < groupCount; ++i) {
            this.getAxisGroup(i).drawGrid(dc, bounds);
        }

    }

    private void paintErrorBars(DeviceContext dc, SelectionHandler bounds) {
        int series = this.getSize();

        for(int i = 0; i < series; ++i) {
            this.getSeriesInfo2(i).paintErrorBars(dc, bounds);
        }

    }

    private void findSeriesElements(DeviceContext dc, SelectionHandler bounds) {
        int groupCount = this.axisGroupCount();

        for(int i = 0; i < groupCount; ++i) {
            this.getAxisGroup(i).drawAxes(dc, bounds);
        }

    }

    private void paintTrendLines(DeviceContext dc, SelectionHandler bounds) {
        int series = this.getSize();

        for(int i = 0; i < series; ++i) {
            this.getSeriesInfo2(i).paintTrendLines(dc, bounds);
        }

    }

    private boolean isLineLikeChartType() {
        short type = this.getChartType();
        return type == 1 || type == 8 || type == 9;
    }

    private void layoutAxisGroups(DeviceContext dc) {
        // Each group's share is its ratio times the plot length, divided by the ratio sum and
        // rounded to nearest. With a height of 300 and ratios 1 and 2 (sum 3), (300 + 1) / 3 = 100
        // and (600 + 1) / 3 = 200. In vertical mode groups stack downward from the top; otherwise
        // they stack leftward from the right edge. Every group runs layoutInto before any group
        // runs applyRange.
        int sum = this.getLengthRatioSum();
        int groupCount = this.axisGroupCount();
        Point3 point = this.m_painter.getGlobalPoint();
        // The point holds the plot's extent across the stacking direction: x to right in vertical
        // mode, y to bottom otherwise.
        point.x = this.m_bVertical ? this.x : this.y;
        point.y = this.m_bVertical ? this.right() : this.bottom();
        int pos = this.m_bVertical ? this.y : this.right();

        int i;
        int length;
        AxisGroup group;
        for(i = 0; i < groupCount; ++i) {
            group = this.getAxisGroup(i);
            length = group.bottomAxis.m_axis.getLengthRatioForLayout();
            if (this.m_bVertical) {
                length = (length * this.height + sum / 2) / sum;
                group.setBounds(this.x, pos, this.width, length);
                pos += length;
            } else {
                length = (length * this.width + sum / 2) / sum;
                pos -= length;
                group.setBounds(pos, this.y, length, this.height);
            }

            group.layoutInto(dc, point);
        }

        for(i = 0; i < groupCount; ++i) {
            group = this.getAxisGroup(i);
            group.applyRange(dc, point);
        }

        this.m_painter.releaseGlobalPoint();
    }

    private void layoutErrorBars(DeviceContext dc) {
        int series = this.getSize();

        for(int i = 0; i < series; ++i) {
            this.getSeriesInfo2(i).layoutErrorBars(dc);
        }

    }

    private void layoutTrendLines(DeviceContext dc) {
        int series = this.getSize();

        for(int i = 0; i < series; ++i) {
            this.getSeriesInfo2(i).layoutTrendLines(dc);
        }

    }

    /**
     * Adds the length ratios of the axes that head a group, so it matches the divisor used when
     * group lengths are split in layoutAxisGroups.
     */
    private int getLengthRatioSum() {
        Plot plot = this.getPlot();
        int series = plot.getYAxisCount();

        int count = 0;
        while (series-- > 0) {
            // axis 1 is the primary group's secondary axis and takes no extra length
            if (series != 1) {
                count += plot.getYAxis(series).getLengthRatioForLayout();
            }
        }

        return count;
    }
}
