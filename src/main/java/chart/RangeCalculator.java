/*
 * Caches a series' plot values and their bounds, recomputing them lazily behind two dirty flags.
 * computeData handles the data step. For charts with axes, it sets each point's x and y, filling
 * in y by linear interpolation, stacking and percent scaling, and tracks overall and positive-only
 * bounds. Otherwise it sums absolute values into totals. refreshLayout then sets per-point extra
 * values (a baseline, a size ratio, or integer percentages forced to total 100) and rebuilds the
 * primary and secondary value lists. The bound getters run only computeData, whereas getValueSet
 * runs both steps in order, because the layout step reads values the data step wrote.
 */
package chart;

import sheet.core.CellValue;
import sheet.core.ObjectArray2;

public class RangeCalculator {
    /**
     * Both flags start false. Until markDataChanged, markLayoutChanged or invalidate is called,
     * the getters return the fields' default zeros and null lists.
     */
    private boolean dataDirty;
    private boolean layoutChanged;

    /**
     * Each recomputation on the axis path resets these to ChartValidator.initLimit before widening
     * them over every point.
     */
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;

    /**
     * These include only values strictly greater than zero. If no point is positive, they keep
     * their initial limits.
     */
    private double minPositiveX;
    private double maxPositiveX;
    private double minPositiveY;
    private double maxPositiveY;

    /**
     * Set only on the path for charts without axes. totalY sums the absolute y of the visible
     * points, and bopTotal sums those of secondary points when the group is bop-pop.
     */
    private double totalY;
    private double bopTotal;

    private Series series;
    private DataPointList primaryValues;
    private DataPointList secondaryValues;
    /**
     * Reused across recomputations and set to null once the group stops being bop-pop.
     */
    private CellValue bopCell;

    RangeCalculator(Series series) {
        this.series = series;
    }

    DataPointList getValueSet(boolean primary) {
        updateValues();
        return primary ? primaryValues : secondaryValues;
    }

    double getXRange(boolean positive) {
        computeData();
        return positive ? maxPositiveX : maxX;
    }

    double getYRange(boolean positive) {
        computeData();
        return positive ? maxPositiveY : maxY;
    }

    double getXExtent(boolean positive) {
        computeData();
        return positive ? minPositiveX : minX;
    }

    double getYExtent(boolean positive) {
        computeData();
        return positive ? minPositiveY : minY;
    }

    /**
     * Passing true returns totalY and passing false returns bopTotal. Both keep their last values
     * while the chart uses axes.
     */
    double getPlotRange(boolean total) {
        computeData();
        return total ? totalY : bopTotal;
    }

    void invalidate() {
        markDataChanged();
        markLayoutChanged();
    }

    void markDataChanged() {
        this.dataDirty = true;
    }

    void markLayoutChanged() {
        this.layoutChanged = true;
    }

    void updateValues() {
        computeData();
        refreshLayout();
    }

    private void computeData() {
        if (this.dataDirty) {
            BarChartGroup group = this.series.getPlotGroupImpl();
            if (this.series.getChart().usesAxes()) {
                minX = ChartValidator.initLimit(true);
                maxX = ChartValidator.initLimit(false);
                minY = ChartValidator.initLimit(true);
                maxY = ChartValidator.initLimit(false);
                minPositiveX = ChartValidator.initLimit(true);
                maxPositiveX = ChartValidator.initLimit(false);
                minPositiveY = ChartValidator.initLimit(true);
                maxPositiveY = ChartValidator.initLimit(false);

                // Group settings are read once per recomputation. The list of series to stack over
                // is fetched only for stacked groups.
                boolean stacked = group.doStack();
                boolean percent = group.isPercent();
                boolean interpolate = group.doTrueInterpolation();
                boolean positiveOnly = group.isPositiveOnly();
                boolean splitted = group.usesSplitStackedValues();
                boolean y2Valueset = group.usesY2PlotValues();
                boolean positiveValueset = group.usesSizePlotValues();
                ObjectArray2 stackSeries = stacked ? this.series.getPlottablePlotGroupSeries() : null;

                // neighbouring points with a value, used to interpolate over gaps
                SeriesPoint prevValued = null;
                SeriesPoint nextValued = null;

                int dataPointCount = this.series.getDataPointCount();
                for (int i = 0; i < dataPointCount; i++) {
                    SeriesPoint point = this.series.getDataPointImpl(i);
                    DataPoint value = point.getPlotValueImpl();

                    double rX = point.getSortValueAlt();
                    value.setXValue(rX);
                    double rY;
                    if (interpolate) {
                        // Points for which isValueVisible returns true get an interpolated y.
                        // Points for which it returns false act as anchors and keep their own y.
                        if (point.isValueVisible()) {
                            if (prevValued == null || nextValued == null) {
                                int j;
                                // Searches forward from the next point for anchors. The first one
                                // found fills prevValued if it is empty, and the second fills
                                // nextValued.
                                for (j = i + 1; j < dataPointCount; j++) {
                                    SeriesPoint dp = this.series.getDataPointImpl(j);
                                    if (!dp.isValueVisible()) {
                                        if (prevValued == null) {
                                            prevValued = dp;
                                            continue;
                                        }
                                        nextValued = dp;
                                        break;
                                    }
                                }
                                // With no anchor ahead or behind, the point serves as both
                                // anchors, so it keeps its own y.
                                if (prevValued == null && nextValued == null) {
                                    prevValued = point;
                                    nextValued = point;
                                } else if (nextValued == null) {
                                    // Only one anchor was found ahead, so the search walks
                                    // backwards from it. A hit becomes prevValued and the old
                                    // anchor becomes nextValued. A miss leaves one anchor, and y
                                    // is then constant at that anchor's value.
                                    j = prevValued.getIndex();
                                    while (true) {
                                        int tmp = j - 1;
                                        if (j <= 0) {
                                            break;
                                        }
                                        j = tmp;
                                        SeriesPoint dp = this.series.getDataPointImpl(tmp);
                                        if (!dp.isValueVisible()) {
                                            nextValued = prevValued;
                                            prevValued = dp;
                                            break;
                                        }
                                    }
                                    if (nextValued == null) {
                                        nextValued = prevValued;
                                    }
                                }
                            }
                            double y0;
                            if (prevValued == nextValued) {
                                rY = prevValued.getYValue(positiveOnly);
                            } else {
                                // linear interpolation between the two neighbouring points
                                y0 = prevValued.getYValue(positiveOnly);
                                double x0 = prevValued.getSortValueAlt() + 1.0d;
                                double b = (nextValued.getYValue(positiveOnly) - y0) / (nextValued.getSortValueAlt() + 1.0d - x0);
                                y0 -= b * x0;
                                rY = (rX + 1.0d) * b + y0;
                                if (positiveOnly && rY < 0) {
                                    rY = 0;
                                }
                            }
                        } else {
                            // An anchor becomes prevValued. If nextValued no longer lies beyond
                            // it, nextValued is cleared so the next interpolated point searches
                            // ahead again. While both anchors are the same point, neither changes.
                            if (prevValued == null) {
                                prevValued = point;
                            } else if (prevValued != nextValued) {
                                prevValued = point;
                                if (nextValued != null
                                        && nextValued.getIndex() <= prevValued.getIndex()) {
                                    nextValued = null;
                                }
                            }
                            rY = point.getYValue(positiveOnly);
                        }
                    } else {
                        rY = point.getYValue(positiveOnly);
                    }
                    if (stacked) {
                        double subTotal = 0;
                        // Walks the stacked series from the last one down. The first series with a
                        // point at i whose value passes the sign test supplies the base, so only
                        // one value is taken rather than a sum.
                        int k = stackSeries.getSize();
                        while (k-- > 0) {
                            Series categorySeries = (Series) stackSeries.getObject(k);
                            if (categorySeries.hasDataPoint(i)) {
                                SeriesPoint stackedDataPoint = categorySeries.getDataPointImpl(i);
                                double value2 = stackedDataPoint.getPlotValue().getYValue();
                                // with split stacking only values of the same sign are stacked
                                if (!(splitted && (rY < 0 || value2 < 0) && (value2 >= 0 || rY >= 0))) {
                                    subTotal = value2;
                                    break;
                                }
                            }
                        }
                        if (!percent) {
                            value.setYValue(subTotal + rY);
                        } else {
                            // In percent mode y becomes its share of the category total. For
                            // example, 5 of 20 gives 25. A zero total gives 0 instead of dividing.
                            double tot = group.getCategoryTotal(i);
                            if (tot == 0d) {
                                rY = 0;
                            } else {
                                rY = rY * 100d / tot;
                            }
                            value.setYValue(subTotal + rY);
                        }
                        if (y2Valueset) {
                            // The stacking base is kept as the point's extra value.
                            value.setExtraValue(subTotal);
                        }
                    } else {
                        value.setYValue(rY);
                        if (positiveValueset) {
                            // In an unstacked group that uses size values, the extra value holds
                            // getAxesAbs. refreshLayout later divides it by the axis group's
                            // series limit.
                            value.setExtraValue(point.getAxesAbs());
                        }
                    }
                    // The bounds use the values read back from the point, that is, after stacking
                    // and percent adjustment.
                    rX = value.getXValue();
                    rY = value.getYValue();

                    minX = Math.min(minX, rX);
                    maxX = Math.max(maxX, rX);
                    minY = Math.min(minY, rY);
                    maxY = Math.max(maxY, rY);

                    if (rX > 0d) {
                        minPositiveX = Math.min(minPositiveX, rX);
                        maxPositiveX = Math.max(maxPositiveX, rX);
                    }
                    if (rY > 0d) {
                        minPositiveY = Math.min(minPositiveY, rY);
                        maxPositiveY = Math.max(maxPositiveY, rY);
                    }
                }
            } else {
                boolean bopPop = group.isBopPop();
                bopTotal = 0;
                totalY = 0;
                // Runs over the visible point count, and both totals restart at zero on each
                // recomputation.
                int dataPointCount = this.series.getVisibleDataPointCount();
                for (int i = 0; i < dataPointCount; i++) {
                    SeriesPoint dataPoint = this.series.getDataPointImpl(i);
                    DataPoint value = dataPoint.getPlotValueImpl();
                    double rY = dataPoint.getYValueAbsolute();
                    value.setYValue(rY);
                    totalY += rY;
                    if (bopPop && dataPoint.secondary) {
                        bopTotal += rY;
                    }
                }
                if (bopPop) {
                    // The last data point receives the secondary total, both as its first indexed
                    // item's cell value (through the reused bopCell) and as its plot y.
                    if (bopCell == null) {
                        bopCell = new CellValue();
                    }
                    bopCell.setValue(bopTotal);
                    SeriesPoint dataPoint = this.series.getLastDataPoint();
                    dataPoint.getIndexedItem(0).assignValue(bopCell);
                    dataPoint.getPlotValueImpl().setYValue(bopTotal);
                } else {
                    bopCell = null;
                }
            }
            // The flag is cleared only after a full recomputation, so it stays set while the
            // series has to be worked out again.
            this.dataDirty = false;
        }
    }

    private void refreshLayout() {
        if (this.layoutChanged) {
            Chart2 chart = this.series.getChart();
            BarChartGroup group = this.series.getPlotGroupImpl();
            if (chart.usesAxes()) {
                if (group.usesY2PlotValues()) {
                    // A baseline at the y axis intersection is given to unstacked series, and also
                    // to the first plottable series of a stacked area or step group.
                    if (!group.doStack() || (group.isAreaOrStep() && this.series.getPlottablePlotGroupIndex() == 0)) {
                        double fromZero = this.series.getYAxis().m_scale.getIntersectionForLayout();
                        int valueCount = this.series.getDataPointCount();
                        for (int i = 0; i < valueCount; i++) {
                            SeriesPoint point = this.series.getDataPointImpl(i);
                            point.getPlotValueImpl().setExtraValue(fromZero);
                        }
                    }
                } else if (group.usesSizePlotValues()) {
                    AxisGroup2 axis2 = this.series.getAxes2();
                    // Sizes become ratios of the axis group's series limit. For example, an
                    // absolute size of 5 with a limit of 10 gives 0.5.
                    double maxRadius = axis2.getSeriesLimit(false);
                    int valueCount = this.series.getDataPointCount();
                    for (int i = 0; i < valueCount; i++) {
                        SeriesPoint point = this.series.getDataPointImpl(i);
                        DataPoint value = point.getPlotValueImpl();
                        value.setExtraValue(point.getAxesAbs() / maxRadius);
                    }
                }
            } else {
                boolean bopPop = group.isBopPop();
                int n = this.series.getVisibleDataPointCount();
                int percentTotal = 0;
                int percentSum = 0;
                ObjectArray2 entries = chart.getSeriesFormats();
                // The chart's shared series-format list is resized and overwritten with this
                // series' points, so it serves as scratch space for the sort below.
                entries.setSize(n, false);
                for (int i = 0; i < n; i++) {
                    SeriesPoint point = this.series.getDataPointImpl(i);
                    DataPoint value = point.getPlotValue();
                    // Rounds half up. Three equal points each get (int)(33.33+0.5)=33, for a total
                    // of 99. When totalY is 0, 0/0 is NaN and the cast gives 0, so no correction
                    // runs.
                    int percent = (int) (point.getYValueAbsolute() / totalY * 100d + 0.5d);
                    value.setExtraValue(percent);
                    if (bopPop && point.secondary) {
                        percentSum += percent;
                    }
                    entries.setObject(i, point);
                    percentTotal += percent;
                }
                // distribute the rounding error so that the percentages add up to 100
                if (percentTotal != 0 && percentTotal != 100) {
                    SortSettings byPercent = chart.getPerspective();
                    byPercent.setSortDataPointByPercentValue();
                    entries.sort(byPercent);
                    boolean addPercent = percentTotal < 100;
                    // The correction adds or removes one point per entry, walking the
                    // perspective's percent ordering from the front. In the 99 example, only the
                    // first sorted entry becomes 34.
                    int pieceCount = Math.abs(percentTotal - 100);
                    for (int i = 0; i < pieceCount; i++) {
                        SeriesPoint point = (SeriesPoint) entries.getObject(i);
                        DataPoint value = point.getPlotValue();
                        int percentDelta = addPercent ? 1 : -1;
                        value.setExtraValue(value.getExtraValue() + percentDelta);
                        if (bopPop && point.secondary) {
                            percentSum += percentDelta;
                        }
                    }
                }
                if (bopPop) {
                    // The last data point's extra value is the summed percentage of the secondary
                    // points, including any correction they received.
                    SeriesPoint point = this.series.getLastDataPoint();
                    point.getPlotValueImpl().setExtraValue(percentSum);
                }
            }
            // The value lists are rebuilt only after all extra values are set.
            refreshValueSets();
            this.layoutChanged = false;
        }
    }

    private void refreshValueSets() {
        primaryValues = fillValueSet(primaryValues, true);
        // When the group does not use secondary values, the secondary list is null, and
        // getValueSet(false) then returns null.
        if (this.series.getPlotGroupImpl().usesSecondaryDataPointValues()) {
            secondaryValues = fillValueSet(secondaryValues, false);
        } else {
            secondaryValues = null;
        }
    }

    private DataPointList fillValueSet(DataPointList valueSet, boolean primary) {
        // A list is created once and reused afterwards. Each refresh resizes it to the plottable
        // point count and stores each point's plot value in order.
        if (valueSet == null) {
            valueSet = new DataPointList(3);
        }
        ObjectArray2 source = this.series.getPlottableDataPoints(primary);
        int n = source.getSize();
        valueSet.setValueCount(n, false, true);
        for (int j = 0; j < n; j++) {
            SeriesPoint point = (SeriesPoint) source.getObject(j);
            valueSet.getValueArray().setObject(j, point.getPlotValue());
        }
        return valueSet;
    }
}
