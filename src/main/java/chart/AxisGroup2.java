/*
 * Holds one axis group of a plot: its Y axis, its plot groups (BarChartGroup objects kept in an
 * ObjectArray2 that is re-sorted after each insertion by makePlotGroup) and, only for the primary
 * group at index 0, its own X and Z axes. A secondary group keeps null X and Z fields and borrows
 * those axes from the plot's first axis group through getXAxisImpl and getZAxisImpl, so each
 * direct use of xAxis or zAxis is guarded by isPrimary. The plot drives the group through calls
 * that fan out to each axis and plot group: styling, layout, titles, tick types and min or max
 * limit queries.
 */
package chart;

import app.richtext.Frame2;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SortedList;
import sheet.core.ValueComparable;

public class AxisGroup2 extends DstCopyable {
    private ValueAxis xAxis;
    private RatioAxis yAxis;
    private NullSeries zAxis;
    private Plot plotArea;
    /**
     * Zero marks the primary group; setPrimary only ever stores 0 or 1, while the constructor
     * accepts any value.
     */
    private int index;
    private Frame2 location;
    private ObjectArray2 plotGroups;

    AxisGroup2(Plot plotArea, int index) {
        this.plotArea = plotArea;
        this.index = index;
        this.location = new Frame2();
        this.plotGroups = new ObjectArray2(BarChartGroup.class);
        this.yAxis = new RatioAxis(this);
        // Only the primary group builds its own X and Z axes; any other index leaves them null.
        if (this.isPrimary()) {
            this.xAxis = new ValueAxis(this);
            this.zAxis = new NullSeries(this);
        }
    }

    protected AxisGroup2(AxisGroup2 axisGroup, CopyContext context) {
        super(axisGroup, context);
    }

    @Override
    public ResettableCopyable sharedNewInstance(CopyContext context) {
        return new AxisGroup2(this, context);
    }

    @Override
    protected void sharedCopy(ValueComparable other, CopyContext context) {
        AxisGroup2 axisGroup = (AxisGroup2) other;
        // Each owned part is cloned into the copy context; the owning plot is instead resolved
        // through getDstCopy, after super.sharedCopy has run.
        this.plotGroups = (ObjectArray2) ChartValidator.clone(axisGroup.plotGroups, context);
        this.yAxis = (RatioAxis) ChartValidator.clone(axisGroup.yAxis, context);
        this.xAxis = (ValueAxis) ChartValidator.clone(axisGroup.xAxis, context);
        this.zAxis = (NullSeries) ChartValidator.clone(axisGroup.zAxis, context);
        this.location = (Frame2) ChartValidator.clone(axisGroup.location, context);
        this.index = axisGroup.index;
        super.sharedCopy(other, context);
        this.plotArea = (Plot) ChartValidator.getDstCopy(axisGroup.plotArea, context);
    }

    public void addSeriesToPlotGroup(Series series, short seriesType) {
        this.makePlotGroup(seriesType).addSeries(series);
    }

    /**
     * True as soon as any plot group reports percent mode; false with no groups.
     */
    public boolean doPercent() {
        int groupCount = this.getPlotGroupCount();
        for (int i = 0; i < groupCount; ++i) {
            if (this.getPlotGroupImpl(i).doPercent()) {
                return true;
            }
        }
        return false;
    }

    public boolean doStack() {
        int groupCount = this.getPlotGroupCount();
        for (int i = 0; i < groupCount; ++i) {
            if (this.getPlotGroupImpl(i).doStack()) {
                return true;
            }
        }
        return false;
    }

    public boolean isPlotGroupsEmpty() {
        return this.plotGroups.isEmpty();
    }

    public int getIndex() {
        return this.index;
    }

    public Frame2 getLocation() {
        return this.location;
    }

    public int getPlotGroupCount() {
        return this.plotGroups.getSize();
    }

    public BarChartGroup getPlotGroupImpl(int index) {
        return (BarChartGroup) this.plotGroups.getObject(index);
    }

    /**
     * Assumes at least one plot group; with an empty list this index lookup fails.
     */
    public BarChartGroup getPrimaryPlotGroup() {
        return this.getPlotGroupImpl(0);
    }

    public ValueAxis getXAxisImpl() {
        // A secondary group has no X axis of its own and uses the one from the plot's axis group
        // 0.
        return this.isPrimary() ? this.xAxis : this.plotArea.getXAxisImpl(0);
    }

    public RatioAxis getYAxisImpl() {
        return this.yAxis;
    }

    public NullSeries getZAxisImpl() {
        return this.isPrimary() ? this.zAxis : this.plotArea.getZAxisImpl(0);
    }

    /**
     * Returns the plot group for a series type, creating it on first use. Type 5 is stored as type
     * 0, so asking for 5 and for 0 yields the same group. A new group is initialized, typed, added
     * and the list re-sorted, so indices taken before this call may point at different groups
     * afterwards.
     */
    public BarChartGroup makePlotGroup(short seriesType) {
        if (seriesType == 5) {
            seriesType = 0;
        }
        BarChartGroup plotGroup = null;
        int groupCount = this.getPlotGroupCount();
        for (int i = 0; i < groupCount; ++i) {
            BarChartGroup group = this.getPlotGroupImpl(i);
            if (group.getType() == seriesType) {
                plotGroup = group;
                break;
            }
        }
        if (plotGroup == null) {
            plotGroup = new BarChartGroup(this);
            plotGroup.initDefaults();
            plotGroup.setType(seriesType);
            this.plotGroups.add(plotGroup);
            this.plotGroups.sort();
        }
        return plotGroup;
    }

    void applyFormat(Legend data) {
        if (this.isPrimary()) {
            this.xAxis.visitAxisLines(data);
        }
        this.yAxis.visitAxisLines(data);
    }

    void applyStyle(SortedList properties) {
        this.yAxis.applyStyle(properties);
        if (this.isPrimary()) {
            this.xAxis.applyStyle(properties);
            this.zAxis.applyStyle(properties);
        }
    }

    void reset() {
        this.yAxis.finishLabelsAndTitle();
        if (this.isPrimary()) {
            this.xAxis.finishLabelsAndTitle();
            this.zAxis.finishLabelsAndTitle();
        }
    }

    void resetPlotGroups() {
        int count = this.getPlotGroupCount();
        // Walks from the last group down to the first.
        while (count-- > 0) {
            this.getPlotGroupImpl(count).resetGroup();
        }
    }

    void layoutPlotGroups() {
        int count = this.getPlotGroupCount();
        while (count-- > 0) {
            this.getPlotGroupImpl(count).layoutGroup();
        }
    }

    void layout() {
        this.yAxis.clearLabelsAndTitle();
        if (this.isPrimary()) {
            this.xAxis.clearLabelsAndTitle();
            this.zAxis.clearLabelsAndTitle();
        }
    }

    final Chart2 getModel() {
        return this.plotArea.m_chart;
    }

    final Plot getChartGroup() {
        return this.plotArea;
    }

    final ChartAxis getXScale() {
        return this.getXAxisImpl().m_scale;
    }

    final ChartAxis getYScale() {
        return this.getYAxisImpl().m_scale;
    }

    final ChartAxis getZScale() {
        return this.getZAxisImpl().m_scale;
    }

    /**
     * Folds the unchecked plot-group limits of every axis group in the plot, not just this one,
     * starting from the seed ChartValidator.initLimit gives for the direction; only the overall
     * result goes through getCheckedLimit.
     */
    double getAxesLimit(boolean isMin, boolean isCategoricalAxis) {
        int axesCount = this.plotArea.getAxesCount();
        double initialLimit = ChartValidator.initLimit(isMin);
        for (int i = 0; i < axesCount; ++i) {
            double value = this.plotArea.getAxesImpl(i).getUncheckedPlotGroupsLimit(isMin, isCategoricalAxis);
            initialLimit = isMin ? Math.min(value, initialLimit) : Math.max(value, initialLimit);
        }
        return ChartValidator.getCheckedLimit(initialLimit);
    }


    /**
     * Per-group minimum or maximum left unchecked so getAxesLimit can combine several axis groups
     * before checking once.
     */
    private double getUncheckedPlotGroupsLimit(boolean isMin, boolean isCategoricalAxis) {
        double initialLimit = ChartValidator.initLimit(isMin);
        int groupCount = this.getPlotGroupCount();
        for (int i = 0; i < groupCount; ++i) {
            double value = this.getPlotGroupImpl(i).getUncheckedLimit(isMin, isCategoricalAxis);
            initialLimit = isMin ? Math.min(value, initialLimit) : Math.max(value, initialLimit);
        }
        return initialLimit;
    }

    double getPlotGroupsLimit(boolean isMin, boolean isCategoricalAxis) {
        double initialLimit = ChartValidator.initLimit(isMin);
        int groupCount = this.getPlotGroupCount();
        for (int i = 0; i < groupCount; ++i) {
            double value = this.getPlotGroupImpl(i).getLimit(isMin, isCategoricalAxis);
            initialLimit = isMin ? Math.min(value, initialLimit) : Math.max(value, initialLimit);
        }
        return ChartValidator.getCheckedLimit(initialLimit);
    }

    /**
     * Same fold as getPlotGroupsLimit but over each group's series limits.
     */
    double getSeriesLimit(boolean isMin) {
        double initialLimit = ChartValidator.initLimit(isMin);
        int groupCount = this.getPlotGroupCount();
        for (int i = 0; i < groupCount; ++i) {
            double value = this.getPlotGroupImpl(i).getSeriesLimit(isMin);
            initialLimit = isMin ? Math.min(value, initialLimit) : Math.max(value, initialLimit);
        }
        return ChartValidator.getCheckedLimit(initialLimit);
    }

    void updatePlotGroups(boolean isXAxis) {
        int groupCount = this.getPlotGroupCount();
        for (int i = 0; i < groupCount; ++i) {
            this.getPlotGroupImpl(i).updateGroup(isXAxis);
        }
    }

    void clearAxesAndGroups() {
        this.yAxis.clearAxis();
        if (this.isPrimary()) {
            this.xAxis.clearAxis();
            this.zAxis.clearAxis();
        }
        this.plotGroups.clear();
    }

    boolean isTitleLocated() {
        // True only when the Y title and, for a primary group, the X and Z titles too are all
        // automatically placed.
        boolean isLocated = this.yAxis.m_title.m_location.isAuto();
        if (isLocated && this.isPrimary()) {
            isLocated = this.xAxis.m_title.m_location.isAuto() && this.zAxis.m_title.m_location.isAuto();
        }
        return isLocated;
    }

    public boolean isPrimary() {
        return this.index == 0;
    }

    boolean isXValueScale() {
        return this.getXAxisImpl().isValueScale();
    }

    void removeEmptyPlotGroups() {
        int count = this.getPlotGroupCount();
        // Iterating backwards keeps deletions from shifting the groups not yet visited; shrink
        // then trims the array.
        while (count-- > 0) {
            if (this.getPlotGroupImpl(count).isSeriesEmpty()) {
                this.plotGroups.delete(count, 1);
            }
        }
        this.plotGroups.shrink();
    }

    void removeSeriesFromGroups(Series series) {
        int count = 0;
        // Stops at the first group whose removeSeries reports success, so a series is taken out of
        // one group at most.
        while (count < this.getPlotGroupCount() && !this.getPlotGroupImpl(count).removeSeries(series)) {
            ++count;
        }
    }

    void setTitleLocation(boolean located) {
        this.yAxis.m_title.m_location.setAuto(located);
        if (this.isPrimary()) {
            this.xAxis.m_title.m_location.setAuto(located);
            this.zAxis.m_title.m_location.setAuto(located);
        }
    }

    void prepareTitles() {
        this.yAxis.refreshLabelsAndTitle();
        if (this.isPrimary()) {
            this.xAxis.refreshLabelsAndTitle();
            this.zAxis.refreshLabelsAndTitle();
        }
    }

    /**
     * Scale data is refreshed before the title formulas are updated.
     */
    void resetTitles() {
        this.refreshAxisData();
        this.yAxis.m_title.updateFormula();
        if (this.isPrimary()) {
            this.xAxis.m_title.updateFormula();
            this.zAxis.m_title.updateFormula();
        }
    }

    private void refreshAxisData() {
        // Category X scales are refreshed here and value X scales in updateAxisScales, so each X
        // scale type is updated once per refresh.
        this.updateXScaleData();
        this.updateZScaleData();
        this.updateAxisScales();
    }

    private void updateXScaleData() {
        if (this.isPrimary() && !this.isXValueScale()) {
            this.getXScale().updateData();
        }
    }

    private void updateZScaleData() {
        // The Z scale is only refreshed when the model uses axes, the plot is 3D and this group
        // owns a Z axis.
        if (this.getModel().usesAxes() && this.plotArea.do3Dimensional() && this.isPrimary()) {
            this.getZScale().updateData();
        }
    }

    void updateAxisScales() {
        if (this.getModel().usesAxes()) {
            this.getYScale().updateData();
            if (this.isPrimary() && this.isXValueScale()) {
                this.getXScale().updateData();
            }
        }
    }

    void applyState(boolean isActive) {
        if (this.isPrimary()) {
            this.xAxis.adjustMajorTick(isActive);
            this.zAxis.adjustMajorTick(isActive);
        }
        this.yAxis.adjustMajorTick(isActive);
        // Ticks are adjusted first, then every plot group is reset and laid out again.
        this.resetPlotGroups();
        this.layoutPlotGroups();
    }

    /**
     * After retuning the ticks and rebuilding the groups, each series on this axis group whose
     * type differs from groupType is moved into the plot group for groupType. Once type 5 is
     * resolved from the first matching series, that resolved type is used for all later series;
     * with cleanupEmptyGroups the groups left without series are removed.
     */
    void setType(short ticksType, short groupType, boolean applyTicks, boolean cleanupEmptyGroups) {
        if (this.isPrimary()) {
            this.xAxis.updateTicksForType(ticksType, groupType, applyTicks);
            this.zAxis.updateTicksForType(ticksType, groupType, applyTicks);
        }
        this.yAxis.updateTicksForType(ticksType, groupType, applyTicks);
        this.resetPlotGroups();
        this.layoutPlotGroups();
        int seriesCount = this.plotArea.getSeriesCount();
        for (int i = 0; i < seriesCount; ++i) {
            Series series = this.plotArea.getSeriesImpl(i);
            if (series.hasPlotGroup() && series.getAxesIndex() == this.index) {
                // type 5 resolves to the type of the first matching series
                if (groupType == 5) {
                    groupType = series.getType();
                    if (!ChartValidator.checkValidCombinationType(groupType)) {
                        groupType = 0;
                    }
                }
                if (series.getType() != groupType) {
                    this.removeSeriesFromGroups(series);
                    this.addSeriesToPlotGroup(series, groupType);
                }
            }
        }
        if (cleanupEmptyGroups) {
            this.removeEmptyPlotGroups();
        }
    }

    boolean hasStockOptions() {
        int count = this.getPlotGroupCount();
        for (int i = 0; i < count; ++i) {
            if (this.getPlotGroupImpl(i).doStockOptions()) {
                return true;
            }
        }
        return false;
    }

    public boolean usesZAxis() {
        // Follows the plot's 3D setting rather than whether this group holds a Z axis.
        return this.getChartGroup().do3Dimensional();
    }

    public void addPlotGroup(BarChartGroup group) {
        // Unlike makePlotGroup, appends without sorting or checking for a group of the same type.
        this.plotGroups.add(group);
    }

    public void setPrimary(boolean isPrimary) {
        // Any index other than primary becomes 1. A primary group keeps or creates its X and Z
        // axes; a secondary group drops them.
        this.index = isPrimary ? 0 : 1;
        this.xAxis = isPrimary ? (this.xAxis != null ? this.xAxis : new ValueAxis(this)) : null;
        this.zAxis = isPrimary ? (this.zAxis != null ? this.zAxis : new NullSeries(this)) : null;
    }
}
