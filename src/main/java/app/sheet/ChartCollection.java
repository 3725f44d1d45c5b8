/*
 * Keeps Table objects in creation order; Create builds one from a name and source range and
 * appends it, and get reads it back by index.
 */
package app.sheet;

import java.util.ArrayList;

public class ChartCollection {

	private ArrayList charts;

	public Table Create(String chartName, CellRange4 sourceRange) {

		// The third argument is the count before adding plus two, so the first table gets 2 and
		// the second 3.
		Table newChart = new Table(chartName, sourceRange, charts.size() + 2);
		newChart.setName(chartName);
		newChart.setLocation(sourceRange);  
		charts.add(newChart);
		return newChart;
	}

	public int getSize() {
		return charts.size();
	}

	public Table get(int index) {
		return (Table) charts.get(index);
	}

	public ChartCollection() {
		charts = new ArrayList();
	}
}
