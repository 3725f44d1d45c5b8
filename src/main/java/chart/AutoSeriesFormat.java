/*
 * Holds the format of one line that belongs to an axis: the line, a legend entry, text, an
 * optional plot value and a behind-points flag. The chart, and through it the legend, is reached
 * only through the owning axis. resetLine puts every part back to its default state. Copy and
 * new-instance requests throw UnsupportedOperationException.
 */
package chart;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class AutoSeriesFormat extends LineFormat
{
	/**
	 * Must be set before getChart or getLegend is called, since both go through it.
	 */
	private Axis owner;
    private CellValue plotValue;
    private MutableText text;
    private boolean behindPoints;
    KeyLegendItem legendFormat;

    /**
	 * Creates a new instance owned by the given axis.
	 */
	AutoSeriesFormat(Axis owner) {
		this.owner = owner;
		text = new MutableText();
		legendFormat = new KeyLegendItem(this);		
	}
	

	/**
	 * @see sheet.core.ResettableCopyable#sharedNewInstance(sheet.core.CopyContext)
	 */
	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see sheet.core.ValueComparable#sharedCopy(sheet.core.ValueComparable, sheet.core.CopyContext)
	 */
	@Override
	public void sharedCopy(ValueComparable other, CopyContext context)
	{
		throw new UnsupportedOperationException();
	}
	
	public int getAutoLineWidth()
	{
		return 15;
	}


	public int getAutoPaletteIndex()
	{
		return 0;
	}
	
    public double getPlotValue()
    {
        // A value left null by resetLine and a non-numeric value both yield 0, so callers always
        // get a number.
        return (plotValue != null && plotValue.isNumber()) ? plotValue.getNumber() : 0;
    }


    public boolean isBehindPoints()
    {
        return behindPoints;
    }


    /**
     * @see chart.LineFormat#getChart()
     */
    @Override
    Chart2 getChart()
    {
        return owner.getChart();
    }

    final Legend getLegend()
    {
        return getChart().m_legend;        
    }
    
    
    FormatBuffer initFormat(FormatBuffer buffer)
    {
        // Loads this format's text into the caller's buffer and returns that same buffer, so the
        // call can be chained.
        buffer.init(text);
        return buffer;
    }


    /**
     * @see chart.LineFormat#onVisibilityChanged()
     */
    @Override
    void onVisibilityChanged()
    {
        // Intentionally empty.
    }

    /**
     * @see chart.LineFormat#resetLine()
     */
    @Override
    void resetLine()
    {
        // After a reset the line is hidden, the legend entry is visible, the text is empty, there
        // is no plot value and the line is drawn behind the points.
        m_line.setVisible(false);
        legendFormat.resetToVisible();
        text.clear();
        plotValue = null;
        behindPoints = true;
    }




}
