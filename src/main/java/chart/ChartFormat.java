/*
 * Holds the line style and fill of one chart element, along with a reference to its chart, and
 * converts them to and from a SeriesFormat. getFormat builds a new SeriesFormat through
 * applyFormat and applyTo. setFormat runs the reverse path: values2Indexes, then readFormat and
 * readFrom, then the resetExtras hook. Copying works in two steps: sharedNewInstance builds the
 * object through the copy constructor, and sharedCopy fills in line, fill and chart from the
 * source.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class ChartFormat extends DstCopyable
{
    Chart2 chart;
    public FillFormat m_fill;
    public LineStyle m_line;

    ChartFormat(Chart2 chartmodel)
    {
        chart = chartmodel;
        m_fill = new FillFormat(chartmodel);
        m_line = new LineStyle();
    }

    protected ChartFormat(ChartFormat chartformat, CopyContext copycontext)
    {
        super(chartformat, copycontext);
    }

    @Override
    public ResettableCopyable sharedNewInstance(CopyContext copycontext)
    {
        return new ChartFormat(this, copycontext);
    }

    @Override
    public void sharedCopy(ValueComparable valuecomparable, CopyContext copycontext)
    {
        // Line and fill are cloned through the copy context. The chart reference becomes whatever
        // getDstCopy returns for the source's chart, rather than the source chart itself.
        ChartFormat chartformat = (ChartFormat) valuecomparable;
        m_line = (LineStyle) ChartValidator.clone(chartformat.m_line, copycontext);
        m_fill = (FillFormat) ChartValidator.clone(chartformat.m_fill, copycontext);
        super.sharedCopy(valuecomparable, copycontext);
        chart = (Chart2) ChartValidator.getDstCopy(chartformat.chart, copycontext);
    }

    /**
     * This overload compares only line and fill; the chart reference is ignored. It takes a
     * ChartFormat, so it does not override Object.equals.
     */
    public boolean equals(ChartFormat chartformat)
    {
        return m_line.equals(chartformat.m_line) && m_fill.equals(chartformat.m_fill);
    }

    public void delete()
    {
        m_line.delete();
        m_fill.delete();
    }

    public FillFormat getFill()
    {
        return m_fill;
    }

    public SeriesFormat getFormat()
    {
        // A new SeriesFormat is built on every call. Changes made to it come back into this object
        // only when it is passed to setFormat.
        SeriesFormat seriesformat = new SeriesFormat(chart);
        applyFormat(seriesformat);
        return seriesformat;
    }

    public LineStyle getLineStyle()
    {
        return m_line;
    }

    /**
     * The same flag goes to both parts. isDefaultBackDropFormat uses a flag of the same meaning to
     * decide which pair of states, null/none or auto/auto, counts as default.
     */
    public void init(boolean flag)
    {
        m_line.setAutoOrNull(flag);
        m_fill.setAutoOrNone(flag);
    }

    public void init(ChartFormat chartformat)
    {
        m_line.init(chartformat.m_line);
        m_fill.init(chartformat.m_fill);
    }

    public boolean isDefaultBackDropFormat(boolean flag)
    {
        // A shadowed line or an invert-negative fill makes the format non-default, whatever the
        // flag.
        if(m_line.isShadow() || m_fill.isInvertNegative())
            return false;
        if(flag)
            return m_line.isNull() && m_fill.isNone();
        else
            return m_line.isAuto() && m_fill.isAuto();
    }

    public void setFormat(SeriesFormat seriesformat)
        throws SheetException
    {
        SeriesFormat seriesformat1 = seriesformat;
        // seriesformat1 is the caller's own object, so values2Indexes changes the SeriesFormat
        // that was passed in.
        seriesformat1.values2Indexes();
        readFormat(seriesformat1);
        // resetExtras does nothing in this class. It runs after readFormat, so an override sees
        // the new line and fill.
        resetExtras();
    }

    void resetExtras()
    {
    }

    final Plot getPlot()
    {
       return chart.m_plot;
    }

    void applyTo(SeriesFormat seriesformat)
    {
        seriesformat.fillFormat.set(m_fill);
        seriesformat.lineFormat.readFrom(m_line);
    }

    /**
     * The plain copy runs first; then i and j set the fill defaults and k and l set the line
     * palette and weight, overwriting those parts of the copy.
     */
    void applyToWithOffsets(SeriesFormat seriesformat, int i, int j, int k, int l)
    {
        applyTo(seriesformat);
        seriesformat.fillFormat.setDefaults(i, j);
        seriesformat.lineFormat.setPaletteAndWeight(k, l);
    }

    void applyFormat(SeriesFormat seriesformat)
    {
        applyTo(seriesformat);
    }

    void readFrom(SeriesFormat seriesformat)
    {
        seriesformat.lineFormat.applyTo(m_line);
        seriesformat.fillFormat.get(m_fill);
    }

    void readFormat(SeriesFormat seriesformat)
    {
        readFrom(seriesformat);
    }

    void setAutomatic()
    {
        m_line.setAuto();
        m_fill.setAuto();
    }
}
