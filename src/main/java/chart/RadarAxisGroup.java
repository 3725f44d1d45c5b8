/*
 * Keeps the spokes of a radar chart, plus a separate center axis, around one square bounds
 * rectangle. initAxes resizes the spoke list to the number of x-axis values and initializes every
 * spoke. positionAxes then sets the bounds and gives each spoke its angle and scale. The layout,
 * bounds-expansion and drawing methods loop over the center axis and the spokes. initAxes must run
 * before positionAxes, which creates no spokes, and positionAxes must set bounds and angles before
 * layout uses them.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import sheet.core.ObjectArray;

class RadarAxisGroup {
	ChartView chart;
	/**bounds of the radar plot*/
	Frame2 bounds;
	/**
	 * The center axis is initialized from the first x axis and takes part in layout, bounds
	 * expansion and label drawing, but drawAxes and drawGrids skip it.
	 */
	private RadarAxis centerAxis;
	/**
	 * A spoke's index is its position around the center. The spoke at index 0 owns the scale that
	 * all other spokes share.
	 */
	private ObjectArray axes;


	RadarAxisGroup(ChartView view) {
		this.chart = view;
		this.axes = new ObjectArray (RadarAxis.class);
		this.bounds = new Frame2();
		this.centerAxis = new RadarAxis(this);
	}


	void expandBounds(Frame2 rect) {
		// The center axis is added before the spokes, so its labels also widen the painted plot
		// rectangle.
		centerAxis.add2PlotPaintRect(rect);
		int count = getAxisCount();
		for (int i = 0; i < count; i++) {
			RadarAxis axis = getAxis(i);
			axis.add2PlotPaintRect(rect);
		}
	}


	void drawAxes(DeviceContext gr, SelectionHandler pam) {
		int count = getAxisCount();
		for (int i = 0; i < count; i++) {
			RadarAxis axis = getAxis(i);
			axis.drawAxis (gr, pam);
		}
	}


	void drawGrids(DeviceContext gr, SelectionHandler pam) {
		int count = getAxisCount();
		for (int i = 0; i < count; i++) {
			RadarAxis axis = getAxis(i);
			axis.drawGrid(gr, pam);
		}
	}


	/***
	 * @param gr
	 * @param pam
	 */
	void drawLabels2(DeviceContext gr, SelectionHandler pam) {
		// Center-axis labels are drawn first, then each spoke's labels in index order.
		this.centerAxis.drawLabels(gr, pam);
		int count = getAxisCount();
		for (int i = 0; i < count; i++) {
			RadarAxis axis = getAxis(i);
			axis.drawLabels(gr, pam);
		}
	}


	// ======================================================================
	//  data Model
	// ======================================================================

	RadarAxis getAxis(int i) {return (RadarAxis)this.axes.getObject(i);}


	int getAxisCount() {return this.axes.getSize();}


	int indexOf(RadarAxis axis) {return this.axes.find(axis);}


	RadarAxis getFirstAxis() {
		return getAxis(0);
	}


	/**
	 * The index wraps, so the last spoke's neighbor is index 0. With 5 spokes, index 4 pairs with
	 * 0, which lets axis and grid lines close the polygon.
	 */
	RadarAxis getNextAxis(RadarAxis firstAxis) {
		int iDepth = indexOf(firstAxis);
		return getAxis((iDepth != getAxisCount() - 1)? iDepth + 1 : 0);
	}


	Plot getPlot() {
		return chart.getPlot();
	}


	RadarAxisSpec getAxisSpec() {
		return (RadarAxisSpec)chart.getPlotView();
	}


	// ======================================================================
	//  model manipulation
	// ======================================================================


	void initAxes(Axis axis) {
		Plot plot = getPlot();
		Axis axis2 = plot.getXAxis(0);
		ChartAxis scale = axis2.getScale();
		// Despite its name, this is the number of x-axis values, which is the target spoke count.
		int oldCount = scale.getValueCount();
		int count = getAxisCount();
		this.centerAxis.preInit(axis2);
		this.centerAxis.init();
		if (count != oldCount) {
			// The list is grown or shrunk to the target size. Existing spokes are kept, and only
			// the new slots from count upward get fresh RadarAxis objects.
			this.axes.setSize(oldCount, true);
			for (int i = count; i < oldCount; i++)
					this.axes.setObject(i, new RadarAxis(this));
		}
		// one radar axis per value of the x axis
		for (int i = 0; i < oldCount; i++) {
			RadarAxis axis2a = getAxis(i);
			// Spokes are initialized from the axis argument, while the center axis uses the plot's
			// first x axis.
			axis2a.preInit(axis);
			axis2a.init();
		}
	}


	boolean isAxisEnabled() {return getAxisSpec().isAxisEnabled(this);}


	boolean isFirstAxis(RadarAxis axis) {return axis == getFirstAxis();}


	boolean hasVisibleAxes() {
		// The count test comes first because getFirstAxis reads index 0.
		return ((getAxisCount() > 0) && (getFirstAxis().getLength2D() > 0));
	}


	/**
	 * @param gr
	 */
	void layoutAxes(DeviceContext gr) {
		this.centerAxis.layout(gr);
		int count = getAxisCount();
		for (int i = 0; i < count; i++) {
			RadarAxis axis = getAxis(i);
			axis.layout(gr);
	    }
	}


	/**
	 * Sets the bounds and spreads the axes evenly around the center, starting at -90 degrees.
	 * @param gr
	 */
	void positionAxes(DeviceContext gr) {
		// The center scale must exist before fitCenterAxis can size the plot around it.
		this.centerAxis.initScale(gr);
	    RadarAxisSpec rax = this.getAxisSpec();
	    if (isAxisEnabled())
	    	rax.fitCenterAxis(this.centerAxis);
	    // Width and height are reduced by one before the rectangle is squared; each spoke's radius
	    // is half its width.
	    this.bounds.setBounds(rax.x, rax.y, rax.width - 1, rax.height - 1);
	    ChartView.makeSquare(this.bounds);
	    double angle = -90;
	    int count = getAxisCount();
	    // With 5 spokes, div is 72, so the angles are -90, -18, 54, 126 and 198 degrees. With no
	    // spokes the loop does not run.
	    double div = (360.00 / count);
	    for (int i = 0; i < count; i++) {
	    	RadarAxis axis = getAxis(i);
	    	axis.setAngle(angle);
	    	// Only spoke 0 computes a scale. The others copy its scale reference, so spoke 0 must
	    	// be handled first.
	    	if (i == 0)
	    		axis.initScale(gr);
	    	else
	    		axis.initLinkedScale();
		    angle += div;
	    }
	}
}
