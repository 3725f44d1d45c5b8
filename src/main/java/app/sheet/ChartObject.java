/*
 * Wraps a ChartObject2 as a ShapeObject that also implements Chart; both getters return the
 * instance given to the constructor.
 */
package app.sheet;

import chart.Chart;

public class ChartObject extends ShapeObject implements Chart { 

	private ChartObject2 chart;
 
	public ChartObject(ChartObject2 shape) {
		super(shape);
		this.chart = shape;
	}
 
	public ChartObject2 getFcChart() {
		return this.chart;
	}
 
	public ChartObject2 getFcChartImpl( ) {
		return this.chart;
	}
}
