/*
 * A line format owned by a plot. Its chart is the plot's chart, and changes to its visibility ask
 * the plot to redraw. Copying runs the base shared copy, then maps the plot reference through the
 * copy context.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class PlotHolder extends LineFormat
{

	private Plot plot;

	PlotHolder(Plot p)
	{
		plot = p;
	}

	protected PlotHolder(PlotHolder other, CopyContext c)
	{
		super(other, c);
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext c)
	{
		return new PlotHolder(this, c);
	}

	@Override
	public void sharedCopy(ValueComparable src, CopyContext c)
	{
		PlotHolder plotholder = (PlotHolder)src;
		super.sharedCopy(src, c);
		plot = (Plot)ChartValidator.getDstCopy(plotholder.plot, c);
	}

	@Override
	Chart2 getChart()
	{
		return plot.m_chart;
	}

	@Override
	void onVisibilityChanged()
	{
		plot.requestRedraw(true);
	}
}
