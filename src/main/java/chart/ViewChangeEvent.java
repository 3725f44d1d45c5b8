package chart;

import java.util.EventObject;

/**
 * Tells a view listener that the selection or the view of a chart view changed; the source is the
 * chart view.
 */
public class ViewChangeEvent extends EventObject
{
	public ViewChangeEvent(ChartView2 view)
	{
		super(view);
	}

	public ChartView2 getView()
	{
		// The cast holds because the constructor accepts only a ChartView2 as the source.
		return (ChartView2)getSource();
	}
}
