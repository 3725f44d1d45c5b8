package chart;

/**
 * Receives the changes of a chart model; see {@link ChartChange} for what each event carries.
 */
public interface ChartListener
{
	/**
	 * Every method but modified gets the chart's one reused ChartChange, so read it during the
	 * call instead of keeping it.
	 */
	void axisChanged(ChartChange info);

	void chartChanged(ChartChange info);

	void dataChanged(ChartChange info);

	void dataPointChanged(ChartChange info);

	void legendChanged(ChartChange info);

	void modified();

	void plotChanged(ChartChange info);

	void seriesChanged(ChartChange info);

	void titleChanged(ChartChange info);
}
