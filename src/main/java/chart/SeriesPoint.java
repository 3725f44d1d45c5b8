/*
 * Represents one data point of a Series. It holds optional per-point overrides for backdrop,
 * marker and explosion, and each falls back to the series value when absent. It also holds one to
 * three numeric slots loaded from the chart data source, plus a data label and a legend item.
 * updateSeriesType sizes the slots and computeVisibility fills them and decides plottability;
 * getIndexedItem returns null for any slot not allocated, so this order matters. Setters drop an
 * override once it equals the series value. They report changes through firePointChanged with the
 * series index and point index.
 */
package chart;

import numerics.MathUtil;
import sheet.core.CellValue;
import sheet.core.CollatorOptions;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.FormatBuffer;
import sheet.core.NumberFormatSpec;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.SortedList;
import sheet.core.ValueComparable;

public class SeriesPoint extends DstCopyable {
    public LegendEntry m_legendItem;
    public DataLabel m_dataLabel;

    /**
     * The owning series supplies default formats, the series index for notifications and the plot
     * group.
     */
    Series plot;
    boolean secondary;
    // members for individual data point
    private ChartFormat backDrop;
    private Marker marker;
    /**
     * -1 means no per-point explosion; see hasExplosion.
     */
    private int explosion;
    /**
     * The position within the series. It selects the category, breaks ties in compare and
     * identifies the point in change notifications.
     */
    private int index;

    /**
     * The number of allocated value slots, 1 to 3 once updateSeriesType has run. It starts at 0,
     * and then computeVisibility loads nothing.
     */
    private int valueCount;
    /**
     * Slot 0, the Y value, is read by getYValue.
     */
    private NumericValueItem clearValue;
    /**
     * Slot 1, the X value, is read by the sort and isXValueEmpty methods.
     */
    private NumericValueItem clearAllValue;
    /**
     * Slot 2, the size value, is read by getSizeValue.
     */
    private NumericValueItem clearBackDropValue;

    /**
     * Set by computeVisibility. isPlottable also requires that the point's category exists.
     */
    boolean plottable;
    private boolean trendLineFlag;

    /**
     * Created lazily by getPlotValueImpl and refreshed through the series calculator in
     * getCalculatedPlotValue.
     */
    private DataPoint plotValue;

    SeriesPoint(Series series, int index) {
        this.plot = series;
        this.index = index;
        this.m_dataLabel = new DataLabel(this);
        this.m_legendItem = new PointLegendFormat(this);
    }

    protected SeriesPoint(SeriesPoint source, CopyContext context) {
        super(source, context);
    }

    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext context) {
        return new SeriesPoint(this, context);
    }

    /**
     * Formats and value slots are cloned through the context, while counts, index, explosion and
     * the secondary flag are copied as plain values.
     */
    @Override
    protected void sharedCopy(ValueComparable source, CopyContext context) {
        SeriesPoint other = (SeriesPoint)source;
        this.backDrop = (ChartFormat)ChartValidator.clone(other.backDrop, context);
        this.marker = (Marker)ChartValidator.clone(other.marker, context);
        this.m_dataLabel = (DataLabel)ChartValidator.clone(other.m_dataLabel, context);
        this.m_legendItem = (PointLegendFormat)ChartValidator.clone(other.m_legendItem, context);
        this.clearValue = (NumericValueItem)ChartValidator.clone(other.clearValue, context);
        this.clearAllValue = (NumericValueItem)ChartValidator.clone(other.clearAllValue, context);
        this.clearBackDropValue = (NumericValueItem)ChartValidator.clone(other.clearBackDropValue, context);
        this.valueCount = other.valueCount;
        this.index = other.index;
        this.explosion = other.explosion;
        this.secondary = other.secondary;

        super.sharedCopy(source, context);
        // The owning series is mapped through the copy context rather than cloned, unlike the
        // per-point objects above.
        this.plot = (Series)ChartValidator.getDstCopy(other.plot, context);
    }

    public void clearBackDrop() {
        this.backDrop = null;
    }

    public void clearExplosion() {
        this.explosion = -1;
    }

    public void clearMarker() {
        this.marker = null;
    }

    public ChartFormat createBackDrop() {
        // The new override starts from the series backdrop, so a first edit changes only what it
        // sets and inherits the rest.
        if (this.backDrop == null) {
            this.backDrop = new ChartFormat(this.getChartImpl());
            this.backDrop.init(this.plot.m_backDrop);
        }

        return this.backDrop;
    }

    public Marker createMarker() {
        // Like createBackDrop, this seeds the new marker from the series marker.
        if (this.marker == null) {
            this.marker = new Marker(this.plot);
            this.marker.init(this.plot.m_marker);
        }

        return this.marker;
    }

    public boolean hasBackDrop() {
        return this.backDrop != null;
    }

    public boolean hasMarker() {
        return this.marker != null;
    }

    public boolean hasExplosion() {
        return this.explosion != -1;
    }

    public boolean hasUniqueBackDrop() {
        // True only when an override exists and differs from the series backdrop; an equal
        // override counts as not unique.
        return this.hasBackDrop() && !this.backDrop.equals(this.plot.m_backDrop);
    }

    public boolean hasUniqueMarker() {
        return this.hasMarker() && !this.marker.equals(this.plot.m_marker);
    }

    public boolean hasUniqueDataLabelType() {
        return this.m_dataLabel.hasStyle() && this.m_dataLabel.getStyleImpl().m_sType != this.plot.m_dataLabel.getStyleImpl().m_sType;
    }

    public boolean hasUniqueExplosion() {
        return this.hasExplosion() && this.explosion != this.getPlotImpl().getExplosion();
    }

    @Override
    public int compare(ValueComparable target, CollatorOptions options) {
        SeriesPoint other = (SeriesPoint)target;
        double value;
        double otherValue;
        // A non-null options object must be a SortSettings.
        if (options != null && ((SortSettings)options).isSortDataPointByPercentValue()) {
            value = this.plotValue.getExtraValue();
            otherValue = other.plotValue.getExtraValue();
            if (value > otherValue) {
                return -1;
            }

            if (value < otherValue) {
                return 1;
            }
        } else {
            value = this.getSortValue();
            otherValue = other.getSortValue();
            if (value < otherValue) {
                return -1;
            }

            if (value > otherValue) {
                return 1;
            }
        }

        int ownIndex = this.index;
        int otherIndex = other.index;
        if (ownIndex < otherIndex) {
            return -1;
        } else {
            return ownIndex <= otherIndex ? 0 : 1;
        }
    }

    public boolean doInvertNegative() {
        // All three must hold: inversion is enabled on the effective fill, the group is column or
        // bar, and Y is negative. A Y of 0 does not invert.
        return this.isInvertNegative() && this.isColumnOrBar() && this.getYValue() < 0.0D;
    }

    public boolean doSecondaryValue() {
        return this.secondary && this.getPlotGroup().usesSecondaryDataPointValues();
    }

    public int getAutoIndex() {
        // Groups that vary colors per point use the point index; others use the series index, so
        // every point of a series shares one automatic style.
        return this.getPlotGroup().usesPointAutoIndex() ? this.getIndex() : this.getSeriesIndex();
    }

    public int getAutoLineWidth() {
        return 15;
    }

    public int getAutoMarkerIndex() {
        return this.getAutoIndex();
    }

    public int getAutoPaletteIndex() {
        return ChartValidator.getSeriesAutoPaletteIndex(this.getAutoIndex(), this.plot.usesLineDisplay());
    }

    public ChartFormat getBackDrop() {
        return this.getBackDropImpl();
    }

    public ChartFormat getBackDropImpl() {
        return this.backDrop != null ? this.backDrop : this.plot.m_backDrop;
    }

    public int getCategoryIndex() {
        return this.getChartAxis().getCategoryIndex(this.index);
    }

    public DataLabel getDataLabel() {
        return this.m_dataLabel;
    }

    public int getExplosion() {
        return this.explosion;
    }

    public int getExplosionForLayout() {
        // The value is clamped to [-1, 32767]. For example, 40000 becomes 32767 and -5 becomes -1.
        return MathUtil.bound(-1, this.explosion, 32767);
    }

    public SeriesFormat getFormat() throws SheetException {
        // A fresh SeriesFormat is built from the effective backdrop and marker, whether override
        // or series, plus the data label settings.
        SeriesFormat format = new SeriesFormat(this.getChartImpl());
        this.getBackDropImpl().applyToWithOffsets(format, this.plot.getDefaultFillColorPaletteIndex(), 9, this.plot.getDefaultPenColorPaletteIndex(), this.getAutoLineWidth());
        this.getMarker().applyAutoFormat(format, this.getSeriesIndex());
        this.m_dataLabel.applyFormat(format);
        return format;
    }

    public int getIndex() {
        return this.index;
    }

    public Marker getMarker() {
        return this.marker != null ? this.marker : this.plot.m_marker;
    }

    public DataPoint getPlotValue() {
        return this.plotValue;
    }

    public short getSeriesType() {
        return this.plot.getType();
    }

    public int getSeriesIndex() {
        return this.plot.getIndex();
    }

    public final boolean isColumnOrBar() {
        return this.getPlotGroup().isColumnOrBar();
    }

    public boolean isInvertNegative() {
        return this.getBackDropImpl().m_fill.isInvertNegative();
    }

    public FormatBuffer getLegendBuffer(FormatBuffer buffer) {
        return this.xValueToBuffer(buffer);
    }

    public boolean isPlottable() {
        // The point is plottable only when computeVisibility allowed it and its category exists on
        // the X scale.
        return this.plottable && this.hasExtraValue();
    }

    public boolean useForTrendLine() {
        return this.trendLineFlag;
    }

    public boolean isInterpolatedPlotValue() {
        return this.isValueVisible() && this.getPlotGroup().doTrueInterpolation();
    }

    public boolean isSecondaryValue() {
        return this.secondary;
    }

    public void setExplosion(int explosion) {
        // A value equal to the plot-wide explosion is stored as -1. For example, with a plot
        // explosion of 20, setExplosion(20) clears the override, and a notification fires only if
        // the stored value changed.
        if (explosion == this.getPlotImpl().getExplosion()) {
            explosion = -1;
        }

        if (this.explosion != explosion) {
            this.explosion = explosion;
            this.invalidateAppearance();
        }

    }

    /**
     * Stores the value as given, with no normalization and no change notification.
     */
    public void setExplosionDirect(int explosion) {
        this.explosion = explosion;
    }

    /**
     * Normalizes like setExplosion but fires no notification.
     */
    public void setExplosionFromLayout(int explosion) {
        if (explosion == this.getPlotImpl().getExplosion()) {
            explosion = -1;
        }

        this.explosion = explosion;
    }

    public void setFormat(SeriesFormat format) throws SheetException {
        // An override is created only when the format defines fill, line or marker. It is then
        // dropped if it matches the series, so the point goes back to inheriting.
        format.values2Indexes();
        if (format.fill().isDefined() || format.line().isDefined()) {
            this.createBackDrop().readFrom(format);
            if (this.backDrop.equals(this.plot.m_backDrop)) {
                this.clearBackDrop();
            }
        }

        if (format.marker().isDefined()) {
            this.createMarker().apply(format);
            if (this.marker.equals(this.plot.m_marker)) {
                this.clearMarker();
            }
        }

        this.m_dataLabel.applyStyleFormat(format);
        this.plot.refreshPlot();
        // A single-series plot invalidates everything instead of appearance only.
        if (this.getPlotImpl().getSeriesCount() == 1) {
            this.invalidateAll();
        } else {
            this.invalidateAppearance();
        }

    }

    public void setInvertNegative(boolean invertNegative) {
        // Changing the flag creates a backdrop override when needed; the fill notification fires
        // only on an actual change.
        if (this.isInvertNegative() != invertNegative) {
            this.createBackDrop().m_fill.setInvertNegative(invertNegative);
            this.invalidateFill();
        }

    }

    public FormatBuffer valueToBuffer(FormatBuffer buffer) {
        Chart2 chart = this.getChartImpl();
        // Types 8 and 9 print the X slot then the Y slot, and type 9 adds the size slot. Other
        // types print Y, with the percent share in parentheses when the chart has no axes.
        switch(this.getSeriesType()) {
            case 8:
            case 9:
                buffer.append(this.formatValue(1, chart.takeFormattedText()));
                buffer.append(", ");
                buffer.append(this.formatValue(0, chart.takeFormattedText()));
                if (this.getSeriesType() == 9) {
                    buffer.append(", ");
                    buffer.append(this.formatValue(2, chart.takeFormattedText()));
                }
                break;
            default:
                buffer.append(this.formatValue(0, chart.takeFormattedText()));
                if (!chart.usesAxes()) {
                    buffer.append(" (");
                    buffer.append(this.formatPercent());
                    buffer.append(")");
                }
        }

        return buffer;
    }

    public FormatBuffer xValueToBuffer(FormatBuffer buffer) {
        // On a value X axis, an empty X slot clears the buffer and returns it empty. On a category
        // axis, the category text at this point's index is written instead.
        ValueAxis axis = this.getXAxis();
        if (axis.isValueScale()) {
            if (this.isXValueEmpty()) {
                buffer.clear();
                return buffer;
            } else {
                return this.formatValue(1, buffer);
            }
        } else {
            return axis.m_scale.formatValueAt(0, this.index, buffer);
        }
    }

    void applyLabelAndLegend(SortedList list) {
        this.m_dataLabel.applyTo(list);
        this.m_legendItem.applyLabelSettings(list);
    }

    void clearLabelAndLegend() {
        this.m_dataLabel.refreshLabel();
        this.m_legendItem.applyLabelFont();
    }

    void clearLegend() {
        this.m_dataLabel.finishLabel();
        this.m_legendItem.resetLabel();
    }

    final Chart2 getChartImpl() {
        return this.plot.getChart();
    }

    final ChartDataSource getDataSourceImpl() {
        return this.getChartImpl().getDataSource();
    }

    final Legend getLegendImpl() {
        return this.getChartImpl().m_legend;
    }

    final Plot getPlotImpl() {
        return this.getChartImpl().m_plot;
    }

    final BarChartGroup getPlotGroup() {
        return this.plot.getPlotGroupImpl();
    }

    NumberFormatSpec getXValueFormat() {
        return this.getDataSourceFormat(1);
    }

    NumberFormatSpec getYValueFormat() {
        return this.getDataSourceFormat(0);
    }

    NumberFormatSpec getDataSourceFormat(int slot) {
        // Returns null when the slot is not allocated.
        CellValue source = this.getDataSource(slot);
        return source == null ? null : source.getValueFormat();
    }

    NumberFormatSpec getFormatForFlags(short flags) {
        // Bit 8 takes precedence and selects the chart's number format. Exactly 2, a plain
        // equality test, selects the X format. Any other value, including 3, selects the Y format.
        NumberFormatSpec format;
        if ((flags & 8) != 0) {
            format = this.getChartImpl().getNumberFormat();
        } else if (flags == 2) {
            ValueAxis axis = this.getXAxis();
            if (axis.isValueScale()) {
                format = this.getXValueFormat();
            } else {
                format = axis.m_scale.getValueFormat(this.getIndex());
            }
        } else {
            format = this.getYValueFormat();
        }

        return format;
    }

    CellValue getDataSourceFor(short flags) {
        // Unlike getFormatForFlags, this uses bit tests. For example, 18 selects slot 2, and 2
        // selects slot 1 only on a value X axis.
        if ((flags & 16) != 0) {
            return this.getDataSource(2);
        } else {
            return (flags & 2) != 0 && this.getXAxis().isValueScale() ? this.getDataSource(1) : this.getDataSource(0);
        }
    }

    void invalidateAppearance() {
        this.invalidate(192);
    }

    void invalidateAll() {
        this.invalidate(1536);
    }

    void invalidate(int changeFlags) {
        this.getChartImpl().firePointChanged(changeFlags, this.plot.getIndex(), this.index);
    }

    void resetPoint() {
        // Overrides, label and secondary flag are reset, then updateSeriesType resizes the value
        // slots to the chart's current shape.
        this.clearBackDrop();
        this.clearExplosion();
        this.clearMarker();
        this.m_dataLabel.clearAll();
        this.m_legendItem.resetToVisible();
        this.secondary = false;
        this.updateSeriesType();
    }

    void invalidateFill() {
        this.getChartImpl().firePointChanged(64, this.plot.getIndex(), this.index);
    }

    void clearPoint() {
        this.m_dataLabel.prepareLabel();
        this.m_legendItem.applyLabelLayout();
    }

    void applyLabelStyle(short first, short second, boolean flag) {
        this.m_dataLabel.applyOptions(first, second, flag);
    }

    void computeVisibility(boolean forcePlottable, boolean forTrendLine) {
        // Slots are walked from the highest down. Each assignValue result is ANDed into plottable,
        // so one failed slot makes the point unplottable. The loop's update clause runs after its
        // body, so item is fetched before assignValue is called.
        this.plottable = true;
        int seriesIndex = this.plot.getIndex();
        ChartDataSource dataSource = this.getDataSourceImpl();

        int slot;
        NumericValueItem item;
        for(slot = this.valueCount; slot-- > 0; this.plottable &= item.assignValue(dataSource.getDataPointValue(seriesIndex, this.index, slot))) {
            item = this.getIndexedItem(slot);
        }

        // The trend line flag is taken before forcePlottable applies, so forcing does not mark the
        // point for trend lines.
        this.trendLineFlag = forTrendLine || this.plottable;
        if (forcePlottable) {
            this.plottable = true;
        }

        if (!this.plottable) {
            // a point that cannot be plotted has all its values zeroed
            for(slot = this.valueCount; slot-- > 0; this.getIndexedItem(slot).setNumericValue(0.0D)) {
            }
        }

    }

    void updateSeriesType() {
        // A category X axis needs only slot 0. A value X axis adds slot 1, and charts with size
        // values add slot 2.
        byte count = 1;
        Chart2 chart = this.getChartImpl();
        if (chart.isXValueScale()) {
            count = (byte)(chart.usesSizeValues() ? 3 : 2);
        }

        this.setValueCount(count);
    }

    NumericValueItem getIndexedItem(int slot) {
        // Returns null for slots beyond 2 and for slots that setValueCount has not allocated.
        switch(slot) {
            case 0:
                return this.clearValue;
            case 1:
                return this.clearAllValue;
            case 2:
                return this.clearBackDropValue;
            default:
                return null;
        }
    }

    private void setValueCount(int count) {
        // Existing items are kept through ensureSlot, so growing keeps loaded values, while
        // shrinking drops the higher slots. For example, going from 3 to 1 nulls slots 1 and 2.
        if (this.valueCount != count) {
            this.valueCount = count;
            switch(count) {
                case 1:
                    this.clearValue = this.ensureSlot(this.clearValue);
                    this.clearBackDropValue = null;
                    this.clearAllValue = null;
                    break;
                case 2:
                    this.clearValue = this.ensureSlot(this.clearValue);
                    this.clearAllValue = this.ensureSlot(this.clearAllValue);
                    this.clearBackDropValue = null;
                    break;
                case 3:
                    this.clearValue = this.ensureSlot(this.clearValue);
                    this.clearAllValue = this.ensureSlot(this.clearAllValue);
                    this.clearBackDropValue = this.ensureSlot(this.clearBackDropValue);
            }
        }

    }

    private NumericValueItem ensureSlot(NumericValueItem item) {
        if (item == null) {
            item = new NumericValueItem();
        }

        return item;
    }

    DataPoint getPlotValueImpl() {
        if (this.plotValue == null) {
            this.plotValue = new DataPoint(3);
        }

        return this.getPlotValue();
    }

    DataPoint getCalculatedPlotValue() {
        this.plot.calculator.updateValues();
        return this.plotValue;
    }

    double getSortValue() {
        // With a single slot there is no X value, so the category index is used. getSortValueAlt
        // reads the raw X without the category check.
        return this.valueCount <= 1 ? this.getCategoryIndex() : this.getValueAt(1);
    }

    double getSortValueAlt() {
        return this.valueCount <= 1 ? this.getCategoryIndex() : this.getRawValue(1);
    }

    public double getYValue() {
        return this.getValueAt(0);
    }

    public double getYValueAbsolute() {
        return Math.abs(this.getYValue());
    }

    public double getYValue(boolean absolute) {
        return absolute ? this.getYValueAbsolute() : this.getYValue();
    }

    double getRawYValue() {
        return this.getRawValue(0);
    }

    double getPercentValue(boolean fromPlotValue) {
        // With true, the calculated extra value is divided by 100. With false, the result is |Y|
        // over the series' absolute total. For example, Y -5 with a total of 20 gives 0.25.
        return fromPlotValue ? this.getCalculatedPlotValue().getExtraValue() / 100.0D : this.getYValueAbsolute() / this.plot.getAbsoluteYValueTotal(true);
    }

    double getSizeValue() {
        return this.getRawValue(2);
    }

    /** absolute size value of the point, the bubble size */
    double getAxesAbs() {
        return Math.abs(this.getSizeValue());
    }

    double getSizeValueAbs() {
        return Math.abs(this.getSizeValue());
    }

    boolean isXValueEmpty() {
        // Requires slot 1 to be allocated; a single-slot point gets null here.
        return this.getIndexedItem(1).isEmptyValue();
    }

    boolean isValueVisible() {
        return this.getIndexedItem(0).isEmptyValue();
    }

    CellValue getDataSource(int slot) {
        NumericValueItem item = this.getIndexedItem(slot);
        return item == null ? null : item.getValue();
    }

    private FormatBuffer formatValue(int slot, FormatBuffer buffer) {
        Chart2 chart = this.getChartImpl();
        // A null format is passed, so the chart chooses the number format.
        return chart.formatValue(chart.getNumberCell(this.getValueAt(slot)), null, buffer);
    }

    private FormatBuffer formatPercent() {
        Chart2 chart = this.getChartImpl();
        return chart.formatValue(chart.getNumberCell(this.getPercentValue(true)), chart.getNumberFormat(), chart.takeFormattedText());
    }

    private final double getRawValue(int slot) {
        return this.getIndexedItem(slot).getNumericValue();
    }

    private final double getValueAt(int slot) {
        // Returns 0 when the point's category is missing, whatever the slot holds.
        return this.hasExtraValue() ? this.getRawValue(slot) : 0.0D;
    }

    private final boolean hasExtraValue() {
        return this.getChartAxis().hasCategory(this.index);
    }

    private final ValueAxis getXAxis() {
        return this.getPlotGroup().getAxes().getXAxisImpl();
    }

    private final ChartAxis getChartAxis() {
        return this.getPlotGroup().getAxes().getXScale();
    }

    public boolean hasInvertNegative() {
        // Only a unique backdrop override can differ, and then only when its invert flag disagrees
        // with the series backdrop.
        return this.hasUniqueBackDrop() ? this.getBackDropImpl().m_fill.isInvertNegative() != this.plot.getBackDrop().getFill().isInvertNegative() : false;
    }

    public void clearFormat() {
        this.clearBackDrop();
    }
}
