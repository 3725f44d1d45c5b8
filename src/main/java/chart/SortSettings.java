package chart;

import sheet.core.CollatorOptions;

/**
 * Sort options for chart lists: series by index instead of display order, or data points by their
 * percent value (largest first) instead of their sort value.
 */
public class SortSettings extends CollatorOptions
{
	private boolean sortSeriesByIndex;
	private boolean sortDataPointByPercentValue;

	public boolean isSortSeriesByIndex()
	{
		return sortSeriesByIndex;
	}

	public boolean isSortDataPointByPercentValue()
	{
		return sortDataPointByPercentValue;
	}

	/**
	 * Setting one sort mode clears the other, so at most one of the two flags is ever true.
	 */
	public void setSortSeriesByIndex()
	{
		sortSeriesByIndex = true;
		sortDataPointByPercentValue = false;
	}

	public void setSortDataPointByPercentValue()
	{
		sortDataPointByPercentValue = true;
		sortSeriesByIndex = false;
	}
}
