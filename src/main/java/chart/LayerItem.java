package chart;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Format for a plot layer; the plot's floor gets a different layer index and offset than any other
 * layer.
 */
public class LayerItem extends ChartFormat
{

	LayerItem(Chart2 chart)
	{
		super(chart);
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext c)
	{
		// Only copied through another path; creating a shared instance directly is unsupported.
		throw new UnsupportedOperationException();
	}

	@Override
	public void sharedCopy(ValueComparable src, CopyContext c)
	{
		super.sharedCopy(src, c);
	}

	@Override
	public void delete()
	{
		super.delete();
		// Deleting changes how the plot looks, so a full refresh is requested after the base
		// cleanup.
		resetExtras();
	}

	/**
	 * The default format of a 3-D plot layer: the same solid fill and line as the walls.
	 */
	void setDefaultFormat()
	{
		getPlot().setDefaultFill(m_fill);
		getPlot().setDefaultLine(m_line);
	}

	@Override
	void resetExtras()
	{
		getPlot().requestRefresh(true);
	}

	@Override
	void applyTo(SeriesFormat format)
	{
		super.applyTo(format);
		// Only the floor pushes its layer settings into the fill.
		if(isFloor())
			format.fillFormat.setLayer(getLayerIndex(), getLayerOffset());
	}

	int getLayerIndex()
	{
		return !isFloor() ? 1 : 23;
	}

	int getLayerOffset()
	{
		return !isFloor() ? 0 : 9;
	}

	// True when this format is the plot's floor.
	private boolean isFloor()
	{
		return this == getPlot().m_floor;
	}
}
