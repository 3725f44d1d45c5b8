package chart;

/**
 * Listens to the views of a chart: selection changes and view changes.
 */
public interface ChartViewListener
{
	/**
	 * Selection changes and view changes arrive through separate methods with the same event type.
	 */
	void selectionChanged(ViewChangeEvent e);

	void viewChanged(ViewChangeEvent e);
}
