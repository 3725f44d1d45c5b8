package chart;

/**
 * Point info of a bar: remembers whether the bar grows against the axis direction (a negative
 * bar), in which case its data label is laid out on the other side of the bar's end.
 */
class LabelStyle extends DataPointInfo
{
	/** the bar runs from its base towards the axis start, so the label goes below or left */
	boolean m_bReverseLayout;

	/**
	 * The flag starts false, so a bar counts as not reversed until it is set.
	 */
	LabelStyle(SeriesInfo seriesInfo)
	{
		super(seriesInfo);
	}
}
