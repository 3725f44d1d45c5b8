package chart;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.FormatBuffer;
import sheet.core.NumberFormatSpec;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.SortedList;
import sheet.core.StringException;
import sheet.core.ValueComparable;

///////
// Class used to hold data label styles.
///////

public class DataLabel extends DstCopyable {
    /// 
    // Data label members.
    /// 

    // Data label.
    private PlotOrLegendLabel label;

    // Text display and style properties.
    private LabelText style;

    /// 
    // Series indexing members.
    /// 

    // The series.
    Series series;

    // The data point, when this label belongs to a single point.
    SeriesPoint seriesInfo;

    ///
    // Constructor / copy constructor.
    ///

    public DataLabel(Chart2 chart) {
        label = new PlotOrLegendLabel(chart, (short) 0);
        style = new LabelText(this);
    }

    DataLabel(Series series_) {
        this(series_.getChart());
        series = series_;
    }

    // Label of a single data point.
    DataLabel(SeriesPoint point) {
        seriesInfo = point;
    }

    protected DataLabel(DataLabel dl,
                        CopyContext copyContext) {
        super(dl, copyContext);
    }

    @Override
    public ResettableCopyable 
        sharedNewInstance(CopyContext copyContext) {
        return new DataLabel(this, copyContext);
    }

    @Override
    public void sharedCopy(ValueComparable src,
                           CopyContext copyContext) {
        DataLabel dl = (DataLabel)src;

        // Copy the label and the style.
        label = (PlotOrLegendLabel)ChartValidator.clone(dl.label, 
                                                      copyContext);
        style = (LabelText)ChartValidator.
            clone(dl.style, copyContext);

        // The base copy runs after the label and style are cloned. The series references are
        // mapped to their copies last.
        super.sharedCopy(src, copyContext);

        // Update the series references.
        series = (Series)ChartValidator.
            getDstCopy(dl.series, copyContext);
        seriesInfo = (SeriesPoint)ChartValidator.
            getDstCopy(dl.seriesInfo, copyContext);
    }

    ///
    // Miscellaneous methods.
    /// 

    public void clearAll() {
        // Remove the label and the style so that this point will now
        // inherit the series info.
        clearLabel();
        clearStyle();
    }

    public void clearLabel() {
        label = null;
    }

    public void clearStyle() {
        style = null;
    }

    public AbstractLabel createLabel() {
        return createLabelImpl();
    }

    public AbstractLabel createLabelImpl() {
        if (! hasLabel()) {
            label = new PlotOrLegendLabel(getChart(), (short) 0);
            // A new local label starts as a copy of the series label, so it first matches what was
            // shown by inheritance.
            label.init(getSeries().m_dataLabel.
                       label);
        }
        return label;
    }

    public LabelText createStyle() {
        return createStyleImpl();
    }

    public LabelText createStyleImpl() {
        if (! hasStyle()) {
            style = new LabelText(this);
            style.init(getSeries().m_dataLabel.
                       style);
        }
        return style;
    }

    // Determine whether or not the label info is stored locally.
    public final boolean hasLabel() {
        return label != null;
    }

    // Determine whether or not the style info is stored locally.
    public final boolean hasStyle() {
        return style != null;
    }

    // Remove styles from the series and the corresponding series
    // points and signal the chart so that these will be redrawn.
    public void delete() {
        if (hasSeries()) {
            // Remove the formatting from all of the points in this series.
            init();

            int i = series.getDataPointCount();
            while (i-- > 0) {
                series.getDataPointImpl(i).m_dataLabel.
                    clearAll();
            }
        }
        else {
            clearAll();
        }

        // Signal the change for the chart to be redrawn.
        updateChart();
    }

    ///
    // Access methods.
    /// 

    // Return the data label for this specified object.  If a label is not
    // explicitly provided then return the default label from the series.
    public AbstractLabel getLabel() {
        return getLabelImpl();
    }

    public AbstractLabel getLabelImpl() {
        // With no local label, takes the series label. For a series label this needs label to be
        // set, or the lookup calls itself.
        return hasLabel()
            ? label : getSeries().m_dataLabel.
            getLabelImpl();
    }

    // Return the style for this specified object.  If a style is not
    // explicitly provided then return the default style from the series.
    public LabelText getStyle() {
        return getStyleImpl();
    }

    public LabelText getStyleImpl() {
        return hasStyle()
            ? style : getSeries().m_dataLabel.
            getStyleImpl();
    }

    public Series getSeries() {
        return hasSeries()
            ? series : seriesInfo.plot;
    }

    public short getSeriesType() {
        return getSeries().getType();
    }

    public SeriesFormat getFormat() {
        SeriesFormat cs = new SeriesFormat(getChart());
        fillFormat(cs);
        return cs;
    }

    public void init() {
        if (hasLabel()) {
            label.init(true, true);
        }
        if (hasStyle()) {
            style.init();
        }
    }

    public void init(DataLabel dl) {
        if (dl.hasLabel()) {
            createLabelImpl().
                init(dl.label);
        }
        else {
            clearLabel();
        }

        if (dl.hasStyle()) {
            createStyleImpl().
                init(dl.style);
        }
        else {
            clearStyle();
        }
    }

    // The label is visible when any show type is set.
    public boolean isVisible() {
        // m_sType is the bit set of what to show, so 0 means nothing is shown.
        return getStyleImpl().m_sType != 0;
    }

    // Sets the data label format either on a series or on a specific
    // data point in a series.  Clear duplicate information on all of
    // the data points.
    public void setFormat(SeriesFormat cs) 
        throws SheetException {
        // Wipe out duplicate information on all of the data label text.
        cs.values2Indexes();

        applyFormats(cs);

        if (hasSeries()) {
            int i = series.getDataPointCount();
            while (i-- > 0) {
                // Clear out the points that duplicate the same
                // info as the series.
                DataLabel dl = (series.
                                getDataPointImpl(i).
                                m_dataLabel);

                if (dl.hasStyle()) {
                    dl.applyStyleFormat(cs);
                }
                if (dl.hasLabel()) {
                    dl.applyLabelFormat(cs);
                }
            }
        }

        updateChart();
    }

    // Return a string from this data label.  
    public FormatBuffer valueToBuffer(FormatBuffer buf) {
        // Text the user entered, as opposed to automatic text, is used as it is.
        if (hasStyle() && ! style.isAutoText()) {
            buf.init(style.m_strText);
        }
        else {
            LabelText style = getStyleImpl();
            String sep = style.m_separator;
            short showFlags = style.m_sType;
            // With no separator, show type 10 (category plus percent) is written on two lines
            // instead of being joined with ", ".
            if (sep == null && showFlags == 10) {
                // Category and percentage on two lines.
                formatCategory(buf);

                buf.append("\r\n");

                FormatBuffer mzBuf =
                    getChart().takeTextScratch();
                formatPercent(mzBuf);
                buf.append(mzBuf);
            }
            else {
                // Each part is followed by the separator, and the last separator is removed below.
                // For example, "A, 5, " becomes "A, 5".
                String sDelim = ((sep != null) ? sep : ", ");

                // Write the pieces out to a string.
                if ((showFlags & 1) != 0) {
                    formatSeriesName(buf);
                    buf.append(sDelim);
                }
                if ((showFlags & 2) != 0) {
                    FormatBuffer mzBuf =
                        getChart().takeTextScratch();
                    formatCategory(mzBuf);
                    buf.append(mzBuf);
                    buf.append(sDelim);
                }

                if ((showFlags & 4) != 0) {
                    FormatBuffer mzBuf =
                        getChart().takeTextScratch();
                    formatPointValue(getPointValue((short) 0),
                                   mzBuf);
                    buf.append(mzBuf);
                    buf.append(sDelim);
                }

                if ((showFlags & 8) != 0) {
                    FormatBuffer mzBuf =
                        getChart().takeTextScratch();
                    formatPercent(mzBuf);
                    buf.append(mzBuf);
                    buf.append(sDelim);
                }

                if ((showFlags & 0x10) != 0) {
                    FormatBuffer mzBuf =
                        getChart().takeTextScratch();
                    formatPointValue(getPointValue((short) 2),
                                   mzBuf);
                    buf.append(mzBuf);
                    buf.append(sDelim);
                }

                // Remove the trailing delimiter.
                int endIndex = sDelim.length();
                // If no part was written, the buffer is shorter than the separator and is left as
                // it is.
                if (buf.m_nLength >= endIndex) {
                    buf.delete(buf.m_nLength - endIndex, endIndex);
                }
            }
        }
        return buf;
    }

    ///
    // Label refresh methods, forwarded to the local label if any.
    /// 
    
    void applyTo(SortedList metaDatas) {
        if (hasLabel()) {
            label.collectFont(metaDatas);
        }
    }
    
    void refreshLabel() {
        if (hasLabel()) {
            label.scaleFontBasis();
        }
    }

    void finishLabel() {
        if (hasLabel()) {
            label.resetFont();
        }
    }

    void prepareLabel() {
        if (hasLabel()) {
            label.markFontUsed();
        }
    }

    ///
    // Internal utility methods.
    /// 

    // Walk up to the chart via the label or the series.
    public Chart2 getChart() {
        // A point label without its own label finds the chart through its series.
        return (hasLabel()
                ? label.chart : getSeries().
                getChart());
    }

    Plot getPlot() {
        return getChart().m_plot;
    }

    BarChartGroup getPlotGroup() {
        return (hasSeries()
                ? series.getPlotGroupImpl()
                : seriesInfo.getPlotGroup());
    }

    void updateChart() {
        if (hasSeries()) {
            getChart().
                fireSeriesChanged(48,
                                             series.getIndex());
        }
        else {
            getChart().
                firePointChanged(192,
                                             seriesInfo.
                                             getSeriesIndex(),
                                             seriesInfo.
                                             getIndex());
        }
    }

    /**
     * Fills the format's data label properties. A StringException from this is ignored.
     */
    void applyFormat(SeriesFormat cs) {
        try {
            if (hasSeries()) {
                series.applyDataLabelStyles(cs);
            }
            else {
                // Copy the style to the format.
                cs.dataLabelFormat.applyFrom(getStyleImpl());

                // The position is defined unless the local label says
                // otherwise.
                cs.dataLabelFormat.setDefineProp(DataLabelProperties.ePosition,
                                    (hasLabel()
                                     ? label.m_location.
                                     isAutoLocation()
                                     : true));
            }
        }
        catch (StringException tested) {}
    }

    final boolean hasSeries() {
        return series != null;
    }

    ///
    // Implementation members.
    /// 

    private void fillFormat(SeriesFormat cs) {
        // Initialize the text properties from the label.
        getLabelImpl().applyFormat(cs);

        // Set the number format using a representative point.
        SeriesPoint point = (hasSeries()
                             ? series.getFirstDataPoint()
                             : seriesInfo);

        LabelText labelStyle = getStyleImpl();
        // The sample value and number format come from the first point of a series, or from this
        // point.
        cs.setValueFormatSampleValue(point.
                                     getDataSourceFor(labelStyle.m_sType));

        cs.applyValueFormat(point.getFormatForFlags(labelStyle.m_sType));

        applyFormat(cs);
    }

    // Apply style formatted on a series to this data label.
    void applyStyleFormat(SeriesFormat cs) {
        LabelText labelStyle = createStyleImpl();

        cs.dataLabelFormat.writeTo(labelStyle);

        // Drop the local style when it matches the series style.
        if (isVisible()) {
            // Only a point's style is dropped when it equals the series style. A series always
            // keeps its own style.
            if (! hasSeries()) {
                if (labelStyle.equals(getSeries().m_dataLabel.
                              getStyleImpl())) {
                    clearStyle();
                }
            }
        }
        else {
            // Invisible labels are reset.
            if (hasSeries()) {
                init();
            }
            else {
                clearAll();
            }
        }
    }

    // Apply text formatting on this data label.
    private void applyLabelFormat(SeriesFormat cs) {
        if (isVisible()) {
            AbstractLabel label = createLabelImpl();
            label.readFormat(cs);

            // Drop the local label when it matches the series label.
            if (! hasSeries()) {
                if (label.equals(getSeries().
                                 m_dataLabel.
                                 getLabelImpl())) {
                    clearLabel();
                }
            }
        }
    }

    // Apply the style and the text formats.
    private void applyFormats(SeriesFormat cs) {
        applyStyleFormat(cs);
        applyLabelFormat(cs);
    }

    void applyOptions(short units, short currency, boolean splitThousands) {
        if (hasStyle()) {
            style.adjustFlags(units, currency, 
                                        splitThousands);
        }

        // If the style uses linked formats, then set these on the label.
        if (hasLabel() && getStyleImpl().usesLinkedFormat()) {
            label.m_bValueFormatLinked = true;
        }
    }

    private void formatPercent(FormatBuffer destBuffer) {
        Chart2 chart = getChart();
        AbstractLabel label = getLabelImpl();

        boolean isPrevLinked;
        NumberFormatSpec cTestFmt;
        // A linked format uses the chart default and counts as linked. Otherwise, being linked
        // means the format prints as the General format string.
        if (label.m_bValueFormatLinked) {
            cTestFmt = chart.getModelSource().getDefaultValueFormat();
            isPrevLinked = true;
        }
        else {
            cTestFmt = label.m_valueFormat;
            SharedContext spreadsheet = chart.getGroup();
            // unparse writes the format text into destBuffer only to compare it. formatValue then
            // puts the formatted value into the same buffer.
            cTestFmt.
                unparse(spreadsheet,
                        spreadsheet.
                        getBasicLocaleInfo(),
                        destBuffer);
            isPrevLinked = destBuffer.equals("General");
        }

        chart.formatValue(chart.
                                     getNumberCell(seriesInfo.
                                            getPercentValue(isPrevLinked)),
                                     cTestFmt, destBuffer);
    }

    private void formatSeriesName(FormatBuffer destBuffer) {
        getSeries().valueToBuffer(destBuffer);
    }

    private void formatPointValue(CellValue value,
                              FormatBuffer destBuffer) {
        // Values shown alongside a percentage use no number format of their own.
        if ((getStyleImpl().m_sType & 8) != 0) {
            getChart().formatValue(value, null, destBuffer);
        }
        else {
            AbstractLabel label = getLabelImpl();
            getChart().
                formatValue(value, (label.m_bValueFormatLinked
                                              ? null : label.m_valueFormat), destBuffer);
        }
    }

    private void formatCategory(FormatBuffer destBuffer) {
        ValueAxis xAxis = getPlot().
            getXAxisImpl(0);
        if (xAxis.isValueScale()) {
            formatPointValue(getPointValue((short) 1),
                           destBuffer);
        }
        else {
            // The last category gets a fixed resource string in this mode.
            Chart2 chart = getChart();
            // In BopPop mode the last data point gets the fixed resource text instead of its
            // category value.
            if (chart.isBopPop() && (seriesInfo.getIndex() ==
                                     seriesInfo.plot.
                                     getDataPointCount() - 1)) {
                destBuffer.init(chart.getRscString(1073741864));
            }
            else {
                formatPointValue(xAxis.
                               m_scale.getValue(0, seriesInfo.getIndex()),
                               destBuffer);
            }
        }
    }

    private CellValue getPointValue(short nIndex) {
        NumericValueItem pValue = seriesInfo.getIndexedItem(nIndex);
        CellValue cValue;

        // Empty values may be shown as zero.
        if (pValue.isEmptyValue() && getPlot().
            getEmptyValuesType() == 1) {
            cValue = getChart().getNumberCell(0.);
        }
        else {
            cValue = pValue.getValue();
        }
        return cValue;
    }

    //////
    // Leader line members.
    //////

    // Return the leader line style of the plot.
    public LineFormat getLeaderLines() {
        return getPlot().m_dataLabelLines;
    }

    public void setPosition(short position) {
        createStyleImpl().m_sPosition = position;
    }

    public void setSeparator(String sep) {
        createStyleImpl().m_separator = sep;
    }

    public void addShowType(short showType) {
        createStyleImpl().m_sType |= showType;
    }
}
