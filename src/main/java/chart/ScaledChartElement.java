/*
 * A line format owned by an axis holder. Its chart comes from that holder, and the shared copy
 * path looks the holder up through the copy context.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * A line format that belongs to an axis; visibility changes mark the axis scale dirty.
 */
public class ScaledChartElement extends LineFormat
{
    ScaledChartElement(Axis h)
    {
        chartHolder = h;
    }
    protected ScaledChartElement(ScaledChartElement other, CopyContext cc)
    {
        super(other, cc);
    }
    @Override
    public ResettableCopyable sharedNewInstance(CopyContext cc)
    {
        return new ScaledChartElement(this, cc);
    }
    @Override
    public void sharedCopy(ValueComparable rhs, CopyContext cc)
    {
        ScaledChartElement other = (ScaledChartElement)rhs;
        super.sharedCopy(rhs, cc);
        chartHolder = (Axis)ChartValidator.getDstCopy(other.chartHolder, cc);
    }
	@Override
	Chart2 getChart()
	{
		return chartHolder.getChart();
	}

    @Override
	void onVisibilityChanged()
    {
	    // Any visibility change marks the holder's scale dirty, passing false to markAxisDirty.
	    chartHolder.m_scale.markAxisDirty(false);
    }
/////////////////////////////////////
    private Axis chartHolder;
}
