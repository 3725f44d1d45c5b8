/*
 * Gives a lock-managed facade over a Chart2 model: every public call takes the model's lock,
 * reaches into the model or view for the axis, series, point, legend, plot or title, reads or
 * writes one property, then releases the lock. Axis calls come in two forms: one addresses an
 * element by a which/index pair through the model, the other acts on whatever the chart view
 * currently reports as selected. Argument checks through ChartValidator run before the lock is
 * taken. Calls that can raise SheetException release the lock in a finally block. chartModel is
 * set by the end of either constructor, while chartView may be created lazily on first use.
 */
package chart;

import app.printing.ChartSetup;
import app.drawing.DrawingEditor;
import sheet.core.ComparableObject;
import sheet.core.ObjectArray2;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringException;

/**
 * assist class to perform tasks including:
 * <li> manage the Lock hold and release in a simpler way. 
 *
 */
public class ChartWrapper implements Chart {
	
	/** ChartView Object reference */
	private ChartView2 chartView;
	
	/** ChartModel Object reference */
	private Chart2 chartModel;

	/**
     * creates and initializes a new chart model if none is given.
     */
	public ChartWrapper(Chart2 model, SharedContext sharedCtx) {
		// A non-null model is used exactly as given: it gets no host, no init call and no lock
		// here, so the caller is expected to have set it up already.
		chartModel = model;
		
		// Only a missing model triggers building a standalone one, hosted in the given shared
		// context or in a fresh one.
		if (chartModel == null) {
			Chart2 model2 = new Chart2();
			// chartModel must point at the new model before getLock below, because getLock and
			// releaseLock act on chartModel's lock.
			chartModel = model2;
			
			SharedContext sharedCtx2 = sharedCtx;
			// A null shared context is replaced with a new SharedContext so that the standalone
			// host always receives one.
			if (sharedCtx2 == null) sharedCtx2 = new SharedContext();
			
	        ChartHost host = new StandaloneChartHost(model2, sharedCtx2);
	        
	        // The host is attached before init so that init(true) runs against a model that
	        // already has its model source.
	        model2.setModelSource(host);
			// init runs while holding the new model's own lock, the same lock every accessor below
			// takes.
			getLock();
			model2.init(true);
			releaseLock();
		}
	}

	public ChartWrapper(Chart2 myChartModel, SharedContext context,
			ChartSetup setup) {

		// Delegates first so that chartModel is never null when the view is built from it.
		this(myChartModel, context);
		// Unlike the lazy view from getChartView, this view is built with the printing setup
		// passed in.
		chartView = new ChartView2(chartModel, setup);
        DrawingClient viewSrc = new DrawingClient();
        // The view gets its view source before any controller is attached to it.
        chartView.setViewSource(viewSrc);
        
		// The controller is bound to the view built just above, so this order cannot be swapped.
		ChartController ctl = new ChartController(chartView);
        NoDropTargetPicker ctlSrc = new NoDropTargetPicker();
        // The controller source is a NoDropTargetPicker, wired in before the controller is handed
        // to the view.
        ctl.setControllerSource(ctlSrc);

        // Links view and controller both ways: the controller was built with the view, and now the
        // view knows its controller.
        chartView.setController(ctl);
        // setup.init is called last, when the view and controller are fully connected to each
        // other.
        setup.init(chartView, ctl);
	}

 	public SeriesFormat getAxisFormat(short which, int index) throws SheetException {
    	// The lookup may throw SheetException for an unknown axis, so the lock is released in
    	// finally; the result is copied out before the return.
    	getLock();
    	SeriesFormat rval;
    	try {
    		rval = getAxis(which, index).getFormat();
    	} finally {
    		releaseLock();
    	}
    	return rval;
    }

    public void setAxisScaleMajorUnitAndInterval(short types, int cat , short unit, int freq) throws SheetException {
    	getLock();
    	try {
        // getAxisScale resolves the axis by which/index through the model and then takes its scale
        // object.
        ChartAxis axis = getAxisScale(types, cat);
        axis.setMajorUnitAndInterval(unit, freq);
    	} finally {
    		releaseLock();
    	}
    }

    public void setValueScaleDisplayUnit(short types, int cat, short unit, short showTxt) throws SheetException {
    	getLock();
    	try {
        ChartAxis axis = getAxisScale(types, cat);

        // Display units apply only to NumericAxis scales; for any other scale type the call
        // returns without changing anything.
        if (axis instanceof NumericAxis) {
            ((NumericAxis) axis).setValueScaleDisplayUnit(unit,showTxt);
        }
    	} finally {
    		releaseLock();
    	}
    }

    public void setAxisScaleMinorUnitAndInterval(short types, int cat, short unit, int freq) throws SheetException {
    	getLock();
    	try {
        ChartAxis axis = getAxisScale(types, cat);
        axis.setMinorUnitAndInterval(unit, freq);
    	} finally {
    		releaseLock();
    	}
    }

    public double getAxisScaleIntersection(short which, int axisIndex) throws SheetException {
    	getLock();
    	try {
        ChartAxis axis = getAxisScale(which, axisIndex);
        return axis.getIntersection();
    	} finally {
    		releaseLock();
    	}
    }

    public int getAxisLengthRatio() throws SheetException {
    	getLock();
        int ratio;
        try {
            // Uses the current view selection; if the selection is not an axis, getSelectedAxisAPI
            // reports an invalid selection and finally still releases the lock.
            Axis axis = getSelectedAxisAPI();
            ratio = axis.getLengthRatio();
        } finally {
        	releaseLock();
        }
    	return ratio;
    }

 public int getAxisLengthRatio(short which, int index) throws SheetException {
    	getLock();
    	try {
        Axis axis = getAxis(which, index);
        return axis.getLengthRatio();
    	} finally {
    		releaseLock();
    	}
    }

    public double getAxisScaleMajorUnit(short which, int index) throws SheetException {
    	getLock();
    	try {
        ChartAxis axis = getAxisScale(which, index);
        return axis.getMajorUnit();
    	} finally {
    		releaseLock();
    	}
    }

    public double getAxisScaleMinorUnit(short which, int index) throws SheetException {
    	getLock();
    	try {
        ChartAxis axis = getAxisScale(which, index);
        return axis.getMinorUnit();
    	} finally {
    		releaseLock();
    	}
    }

    public short getAxisScaleType() throws SheetException {
    	getLock();
    	try {
        // Reads the type from the scale of the selected axis, unlike the overload below which
        // addresses the axis by which/index.
        ChartAxis axisScale = getSelectedAxisScale();
        return axisScale.getType();
    	} finally {
    		releaseLock();
    	}
    }

   public short getAxisScaleType(short which, int axisIndex) throws SheetException {
    	getLock();
    	try {
        ChartAxis axis = getAxisScale(which, axisIndex);
        return axis.getType();
    	} finally {
    		releaseLock();
    	}
    }

 
    public SeriesFormat getAxisTitleFormat(short which, int index) throws SheetException {
    	getLock();
    	try {
        FormulaLabel title = getAxisTitle(which, index);
        return title.getFormat();
    	} finally {
    		releaseLock();
    	}
    }

    public int getBarGapRatio() {
    	getLock();
        // None of these calls declares SheetException, so the lock is taken and released in
        // straight-line code without try/finally.
        Plot plotArea = getPlotAPI();
        int gap = plotArea.getBarGapRatio();
    	releaseLock();
    	return gap;
    }

    public SeriesFormat getChartFormat() {
    	getLock();
        SeriesFormat rval = chartModel.getFormat();
    	releaseLock();
    	return rval;
    }

    public SeriesFormat getChartTitleFormat() {
    	getLock();
        FormulaLabel title = getTitleAPI();
        SeriesFormat rval = title.getFormat();
    	releaseLock();
    	return rval;
    }

    public short getChartType() {
    	getLock();
        short chartType = chartModel.getChartType();
    	releaseLock();
    	return chartType;
    }

    public ChartView2 getChartView() {
    	// Creates the view lazily with a null setup when none was built by the three-argument
    	// constructor or set via setChartView; no lock is taken here.
    	if (chartView == null) {
    		ChartView2 view = new ChartView2(chartModel, null);
    		chartView = view;
    	}
        return chartView;
    }

    public SeriesFormat getDataLabelFormat(int series) throws SheetException {
    	getLock();
    	try {
    	// Resolves the series first, then that series' own data label, which is distinct from the
    	// per-point labels used below.
    	return getSeriesDataLabel(series).getFormat();
    	} finally {
    		releaseLock();
    	}
    }

    public SeriesFormat getDataLabelFormat(int series, int dataIndex)
    		throws SheetException {
    	getLock();
    	try {
        DataLabel dataLabel = getPointDataLabel(series, dataIndex);
        return dataLabel.getFormat();
    	} finally {
    		releaseLock();
    	}
    }

    public String getDataLabelText(int series, int idIndex) throws SheetException {
    	getLock();
    	try {
        DataLabel dataLabel = getPointDataLabel(series, idIndex);
        // Reads the label text through its existing style, whereas setDataLabelText writes through
        // createStyle.
        return dataLabel.getStyle().getText();
    	} finally {
    		releaseLock();
    	}
    }

    public int getDataPointCount(int series) throws SheetException {
    	getLock();
    	try {
        // getDataLabel returns the Series at this index, so the count is of that series' data
        // points.
        Series chartSeries = getDataLabel(series);
        return chartSeries.getDataPointCount();
    	} finally {
    		releaseLock();
    	}
    }

    public int getDataPointExplosion(int series, int dataIndex)
    		throws SheetException {
    	getLock();
    	try {
        SeriesPoint dataPoint = getDataPointAt(series, dataIndex);
        return dataPoint.getExplosion();
    	} finally {
    		releaseLock();
    	}
    }

    public SeriesFormat getDataPointFormat(int series, int dataIndex)
    		throws SheetException {
    	getLock();
        SeriesFormat rval;
        try {
            SeriesPoint dataPoint = getDataPointAt(series, dataIndex);
            rval = dataPoint.getFormat();
        } finally {
        	releaseLock();
        }
    	return rval;
    }

    public ChartHost getModelSource() {
    	getLock();
    	// Returns the host that was attached in the constructor when the model was built there, or
    	// whatever host the supplied model carries.
    	ChartHost rval = chartModel.getModelSource();
    	releaseLock();
    	return rval;
    }

    public DrawingEditor getDrawing() {
    	getLock();
    	// getChartView may create the view here, while the model lock is held, if none exists yet.
    	DrawingEditor rval = getChartView().getDrawingModel();
    	releaseLock();
    	return rval;
    }

    public SeriesFormat getDropLinesFormat() {
    	getLock();
        Plot plotArea = getPlotAPI();
        // Only the first stock plot group is consulted for reading.
        BarChartGroup gr = plotArea.getFirstStockPlotGroup();
        // With no stock group, the caller receives a new format created by the model instead of
        // null.
        SeriesFormat fmt = (gr == null) ? chartModel.createFormat()
				: gr.getStockDropLines().getFormat();
    	releaseLock();
		return fmt;
    	
    }

	/**
	 * Every accessor routes through this method, so all calls on the wrapper share the single lock
	 * owned by chartModel.
	 */
	public void getLock() {
		chartModel.getLock();
	}

    public SeriesFormat getLegendFormat() {
    	getLock();
        Legend legend = getLegendAPI();
        SeriesFormat rval = legend.getFormat();
    	releaseLock();
    	return rval;
    }

    public short getLegendPlacement() {
    	getLock();
        Legend legend = getLegendAPI();
        short rval = legend.getPlacement();
    	releaseLock();
    	return rval;
    }

    public SeriesFormat getMajorGridFormat(short which, int index) throws SheetException {
    	getLock();
    	try {
    	Axis axis = getAxis(which, index);
        return axis.getMajorGrid().getFormat();
    	} finally {
    		releaseLock();
    	}
    }

 public SeriesFormat getMinorGridFormat(short which, int index) throws SheetException {
    	getLock();
    	try {
        Axis axis = getAxis(which, index);
        return axis.getMinorGrid().getFormat();
    	} finally {
    		releaseLock();
    	}
    }

    public short getPlotEmptyValuesType() {
    	getLock();
        Plot plotArea = getPlotAPI();
        short rval = plotArea.getEmptyValuesType();
    	releaseLock();
    	return rval;
    }

    public SeriesFormat getPlotFormat() {
    	getLock();
        Plot plotArea = getPlotAPI();
        SeriesFormat rval = plotArea.getFormat();
    	releaseLock();
    	return rval;
    }

    public int getSeriesCount() {
    	getLock();
        Plot plotArea = getPlotAPI();
        int count = plotArea.getSeriesCount();
    	releaseLock();
    	return count;
    }

    public int getExplosion() {
    	getLock();
    	// Explosion here is the plot-wide value; the per-point value goes through
    	// getDataPointExplosion.
    	int explosion = getPlotAPI().getExplosion();
    	releaseLock();
    	return explosion;
     }

    public SeriesFormat getSeriesFormat(int index) throws SheetException {
    	getLock();
    	try {
        Series dataLabel = getDataLabel(index);
        return dataLabel.getFormat();
    	} finally {
    		releaseLock();
    	}
    }

    /**
     * Tries the selection as a series, then as a data point, then as a data label; each helper
     * rejects a mismatched selection type, which moves control to the next attempt.
     */
    public short getSeriesType() throws SheetException {
    	getLock();
    	// The 0 start value keeps rval assigned on every path; it is returned only if the chosen
    	// getter yields it.
    	short rval = 0;
    	try {
    		Series series = getSelectedSeries();
    		rval = series.getType();
    	} catch (SheetException e1) {
    		// Reached when the selection is not a series (type 9); next, a data point (type 11) is
    		// tried.
    		try {
    			SeriesPoint point = getSelectedSeriesPoint();
    			rval = point.getSeriesType();
    		} catch (SheetException e2) {
    			// Final attempt: a data label selection (type 12 or 10); if this also fails, the
    			// exception propagates after finally releases the lock.
    			DataLabel dataLabel = getSelectedDataLabel();
		    	rval = dataLabel.getSeriesType();
   		}
    	} finally {
    		releaseLock();
    	}
    	return rval;
    }

    public short getSeriesType(int index) throws SheetException {
    	getLock();
    	try {
        Series dataLabel = getDataLabel(index);
        return dataLabel.getType();
    	} finally {
    		releaseLock();
    	}
    }

	public int getAxisScaleTickFrequency(short which, int index) throws SheetException {
		getLock();
		try {
        ChartAxis axis = getAxisScale(which, index);
        return axis.getTickFrequency();
		} finally {
			releaseLock();
		}
	}

	public int getAxisScaleTickLabelFrequency(short which, int index) throws SheetException {
		getLock();
		try {
        ChartAxis axis = getAxisScale(which, index);
        return axis.getLabelFrequency();
		} finally {
			releaseLock();
		}
	}

    public short getTickLabelPosition(short which, int index) throws SheetException {
    	getLock();
    	try {
        Axis axis = getAxis(which, index);
        return axis.getMajorTick().getLabelPosition();
    	} finally {
    		releaseLock();
    	}
    }

    public int getYAxisCount() {
    	getLock();
        Plot plotArea = getPlotAPI();
        // Reports the plot's Y axis count; setYAxisCount changes it through setAxesCountExtended.
        int count = plotArea.getYAxisCount();
    	releaseLock();
    	return count;
	}

    public boolean hasDrawing() {
        getLock();
        // Asks the model directly; unlike getDrawing, this does not create the view.
        boolean has = chartModel.hasDrawing();
        releaseLock();
    	return has;
	}

    //**** all "is" APIs ******************************************

	public boolean is3Dimensional() {
    	getLock();
        Plot plotArea = getPlotAPI();
        boolean visible = plotArea.is3Dimensional();
    	releaseLock();
    	return visible;
    }

    public boolean isAntialiasing() {
    	getLock();
        boolean anti = chartModel.isAntialiasing();
        releaseLock();
    	return anti;
 	}

    public boolean isAxisScaleAutomaticIntersection(short which, int index) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(which, index);
        return axis.isAutoIntersection();
    	} finally {
    		releaseLock();
    	}
 	}

    public boolean isAxisScaleCrossBetween(short which, int index) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(which, index);
        return axis.isCrossBetween();
    	} finally {
    		releaseLock();
    	}
	}

    public boolean isAxisScaleCrossMax(short which, int index) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(which, index);
        return axis.isCrossMax();
    	} finally {
    		releaseLock();
    	}
	}

    public boolean isAxisScaleAutoMajorUnit(short types, int cat) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(types, cat);
    	return axis.isAutoMajorUnit();
    	} finally {
    		releaseLock();
    	}
	}

    public boolean isAxisScaleAutoMinorUnit(short types, int cat) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(types, cat);
        return axis.isAutoMinorUnit();
    	} finally {
    		releaseLock();
    	}
	}

    public boolean isAxisVisible() throws SheetException {
    	getLock();
    	try {
        Axis axis = getSelectedAxisAPI();
        return axis.isVisible();
    	} finally {
    		releaseLock();
    	}
    }

    public boolean isAxisVisible(short which, int index) throws SheetException {
    	getLock();
    	try {
        Axis axis = getAxis(which, index);
        return axis.isVisible();
    	} finally {
    		releaseLock();
    	}
	}

    public boolean isDropLinesVisible() {
    	getLock();
        Plot plotArea = getPlotAPI();
        // Visibility is read from the first stock group only, while setDropLinesVisible writes to
        // every stock group.
        BarChartGroup gr = plotArea.getFirstStockPlotGroup();
        // A chart with no stock plot group reports drop lines as not visible.
        boolean rval = (gr == null) ? false : gr.getStockDropLines().isVisible();
    	releaseLock();
    	return rval;
    }

    public boolean isLegendVisible() {
    	getLock();
        Legend legend = getLegendAPI();
        boolean visible = legend.isVisible();
    	releaseLock();
		return visible;
    }

    public boolean isAxisScaleLogarithmic(short which, int index) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(which, index);
        return axis.isLogarithmic();
    	} finally {
    		releaseLock();
    	}
    }

    public boolean isMajorGridVisible() throws SheetException {
    	getLock();
    	try {
        Axis axis = getSelectedAxisAPI();
        return axis.getMajorGrid().isVisible();
    	} finally {
    		releaseLock();
    	}
    }

    public boolean isMajorGridVisible(short which, int index) throws SheetException {
    	getLock();
    	try {
    	Axis axis = getAxis(which, index);
        return axis.getMajorGrid().isVisible();
    	} finally {
    		releaseLock();
    	}
    }

    public boolean isMinorGridVisible() throws SheetException {
    	getLock();
    	try {
        Axis axis = getSelectedAxisAPI();
        return axis.getMinorGrid().isVisible();
    	} finally {
    		releaseLock();
    	}
    }

  public boolean isMinorGridVisible(short which, int index) throws SheetException {
    	getLock();
    	try {
        Axis axis = getAxis(which, index);
        return axis.getMinorGrid().isVisible();
    	} finally {
    		releaseLock();
    	}
    }

    public boolean isPlotStacked() {
    	getLock();
        Plot plotArea = getPlotAPI();
        boolean isStacked = plotArea.isStacked();
    	releaseLock();
    	return isStacked;
    }

    public boolean isPlotPercent() {
    	getLock();
        Plot plotArea = getPlotAPI();
        boolean isPercent = plotArea.isPercent();
    	releaseLock();
    	return isPercent;
    }

     public boolean isPlotVisibleValuesOnly() {
    	getLock();
        // getModelSource takes and releases the same lock again inside this outer hold, so the
        // lock is acquired twice on this path.
        boolean only = getModelSource().isPlotVisibleValuesOnly();
    	releaseLock();
    	return only;
    }

    public boolean isVarySeriesColors() {
    	getLock();
        Plot plotArea = getPlotAPI();
        boolean varyColors = plotArea.isVaryColors();
    	releaseLock();
    	return varyColors;
    }

    /**
     * Must pair with each getLock; the finally blocks above ensure this even when a lookup throws.
     */
    public void releaseLock() {
    	chartModel.releaseLock();
    }

 //**** all "set" APIs ****************************************************

	public void set3Dimensional(boolean yesNo) {
    	getLock();
        Plot plotArea = getPlotAPI();
        // The second argument is passed as true to the plot's setter.
        plotArea.set3Dimensional(yesNo, true);
    	releaseLock();
    }

    public void setAllowFontScale(boolean allow) {
    	getLock();
    	chartModel.setAllowFontScale(allow);
    	releaseLock();
    }

    public void setAllowSelections(boolean allow) {
    	getLock();
    	chartModel.setAllowSelections(allow);
    	releaseLock();
    }

    public void setAxisScaleCrossBetween(short which, int index, boolean between) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(which, index);
        axis.setCrossBetween(between);
    	} finally {
    		releaseLock();
    	}
	}

    public void setAxisScaleCrossMax(short which, int index, boolean max) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(which, index);
        axis.setCrossMax(max);
    	} finally {
    		releaseLock();
    	}
	}

    public void setAxisFormat(short which, int index, SeriesFormat format) throws SheetException {
	    getLock();
	    try {
        Axis axis = getAxis(which, index);
        axis.setFormat(format);
	    } finally {
	    	releaseLock();
	    }
	}

    public void setAxisScaleIntersection(short which, int index
    		, double intersection, boolean auto) throws SheetException {
    	getLock();
    	try {
        ChartAxis axis = getAxisScale(which, index);
        axis.setIntersection(intersection, auto);
    	} finally {
    		releaseLock();
    	}
    }

    public void setAxisLengthRatio(int ratio) throws SheetException {
    	getLock();
    	try {
        Axis axis = getSelectedAxisAPI();
        axis.setLengthRatio(ratio);
    	} finally {
    		releaseLock();
    	}
    }

   public void setAxisLengthRatio(short which, int index, int ratio) throws SheetException {
    	getLock();
    	try {
        Axis axis = getAxis(which, index);
        axis.setLengthRatio(ratio);
    	} finally {
    		releaseLock();
    	}
    }

    public void setAxisScaleMajorUnit(short which, int index
    		, double majorUnit) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(which, index);
        axis.setMajorUnit(majorUnit);
    	} finally {
    		releaseLock();
    	}
	}

    public void setAxisScaleMinorUnit(short which, int index
    		, double minorUnit) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(which, index);
        axis.setMinorUnit(minorUnit);
    	} finally {
    		releaseLock();
    	}
	}

    public void setAxisScaleValueRange(short which, int index
    		, double minimum , double maximum) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(which, index);
        axis.setMinAndMax(minimum, maximum);
    	} finally {
    		releaseLock();
    	}
	}

    public void setAxisScaleReversed(short which, int index
    		, boolean reversed) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(which, index);
        axis.setReverseOrder(reversed);
    	} finally {
    		releaseLock();
    	}
	}

    public void setAxisScaleAutoMajorUnit(short types, int cat
    		, boolean auto) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(types, cat);
        axis.setAutoMajorUnit(auto);
    	} finally {
    		releaseLock();
    	}
    }

    public void setAxisScaleAutoMaximum(short which, int index
    		, boolean auto) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(which, index);
        axis.setAutoMaximum(auto);
    	} finally {
    		releaseLock();
    	}
    }

    public void setAxisScaleAutoMinimum(short which, int index
    		, boolean auto) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(which, index);
        axis.setAutoMinimum(auto);
    	} finally {
    		releaseLock();
    	}
    }

    public void setAxisScaleAutoMinorUnit(short types, int cat
    		, boolean auto) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(types, cat);
        axis.setAutoMinorUnit(auto);
    	} finally {
    		releaseLock();
    	}
    }

    public void setAxisTitleFormat(short which, int index, SeriesFormat format) throws SheetException {
	    getLock();
	    try {
        FormulaLabel title = getAxisTitle(which, index);
        title.setFormat(format);
	    } finally {
	    	releaseLock();
	    }
   }

   public void setAxisVisible(boolean visible) throws SheetException {
    	getLock();
    	try {
        Axis axis = getSelectedAxisAPI();
        axis.setVisible(visible);
    	} finally {
    		releaseLock();
    	}
    }

    public void setAxisVisible(short which, int index
    		, boolean visible) throws SheetException {
    	getLock();
    	try {
        Axis axis = getAxis(which, index);
        axis.setVisible(visible);
    	} finally {
    		releaseLock();
    	}
	}

    public void setBarGapRatio(int ratio) throws SheetException {
        // Validation runs before the lock is taken, so a rejected ratio is reported through
        // checkBadArgument without touching the model.
        if (! ChartValidator.checkBarGapRatio(ratio)) {
        	checkBadArgument();
        }
    	getLock();
        Plot plotArea = getPlotAPI();
        plotArea.setBarGapRatio(ratio);
    	releaseLock();
    }

    public void setChartFormat(SeriesFormat format) throws SheetException {
    	getLock();
    	chartModel.setFormat(format);
    	releaseLock();
    }

    public void setChartTitleFormat(SeriesFormat format) throws SheetException {
    	getLock();
        FormulaLabel title = getTitleAPI();
        title.setFormat(format);
    	releaseLock();
    }
    
	public void setChartType(short type) throws StringException {
        // The type is checked before locking, and setChartType on the model is then called with
        // both flags true.
        if (! ChartValidator.checkChartType(type)) {
        	checkBadArgument();
        }
    	getLock();
        chartModel.setChartType(type, true, true);
    	releaseLock();
	}

    /**
     * Replaces the view used for selection lookups and getDrawing; no lock is taken, and nothing
     * else is rewired.
     */
    public void setChartView(ChartView2 view) {
    	chartView = view;
    }

    public void setDataLabelFormat(int series, SeriesFormat format)
    		throws SheetException {
    	getLock();
    	try {
        DataLabel dataLabel = getSeriesDataLabel(series);
        dataLabel.setFormat(format);
    	} finally {
    		releaseLock();
    	}
    }

    public void setDataLabelFormat(int series, int idIndex, SeriesFormat format)
    		throws SheetException {
    	getLock();
    	try {
        DataLabel dataLabel = getPointDataLabel(series, idIndex);
        dataLabel.setFormat(format);
    	} finally {
    		releaseLock();
    	}
    }

    public void setDataLabelText(int series, int idIndex, String text
    		, boolean isAttr) throws SheetException {
    	getLock();
    	try {
        DataLabel dataLabel = getPointDataLabel(series, idIndex);
        
        // Writes through createStyle, while getDataLabelText reads through getStyle.
        dataLabel.createStyle().setText(text, isAttr);
    	} finally {
    		releaseLock();
    	}
    }

    public void setDataPointExplosion(int series, int idIndex, int explosion)
    		throws SheetException {
    	// The explosion value is validated before locking, so a rejected value never reaches the
    	// point lookup.
    	if (! ChartValidator.checkDataPointExplosion(explosion)) {
    		checkBadArgument();
    	}
    	getLock();
    	try {
        SeriesPoint point = getDataPointAt(series, idIndex);
        point.setExplosion(explosion);
    	} finally {
    		releaseLock();
    	}
    }

    public void setDataPointFormat(int series, int idIndex, SeriesFormat fmt)
    		throws SheetException {
    	getLock();
    	try {
        SeriesPoint point = getDataPointAt(series, idIndex);
        point.setFormat(fmt);
    	} finally {
    		releaseLock();
    	}
    }

    public void setDropLinesFormat(SeriesFormat format) throws SheetException {
    	getLock();
        Plot plotArea = getPlotAPI();
        // All stock plot groups receive the same format; when there are none, the loop does
        // nothing and the format is dropped.
        ObjectArray2 groups = plotArea.getStockPlotGroups();
        for (int i = 0; i < groups.getSize(); i++) {
        	// Each element of the stock group list is treated as a BarChartGroup.
        	BarChartGroup gr = (BarChartGroup) groups.getObject(i);
        	gr.getStockDropLines().setFormat(format);
        }
    	releaseLock();
    }

    public void setDropLinesVisible(boolean yes) {
    	getLock();
        Plot plotArea = getPlotAPI();
        ObjectArray2 groups = plotArea.getStockPlotGroups();
        // Visibility is applied to every stock group, so after this call isDropLinesVisible, which
        // reads only the first group, agrees with it.
        for (int i = 0; i < groups.getSize(); i++) {
        	BarChartGroup gr = (BarChartGroup) groups.getObject(i);
        	gr.getStockDropLines().setVisible(yes);
        }
    	releaseLock();
    }

    public void setLegendFormat(SeriesFormat format) throws SheetException {
    	getLock();
        Legend legend = getLegendAPI();
        legend.setFormat(format);
    	releaseLock();
    }

    public void setLegendPlacement(short placement) throws SheetException {
        if (! ChartValidator.checkLegendPlacement(placement)) {
        	checkBadArgument();
        }
    	getLock();
        Legend legend = getLegendAPI();
        legend.setPlacement(placement);
    	releaseLock();
    }

    public void setLegendVisible(boolean yes) {
    	getLock();
        Legend legend = getLegendAPI();
        legend.setVisible(yes);
    	releaseLock();
    }

    public void setAxisScaleLogarithmic(short which, int index, boolean yes)
    		throws SheetException {
    	getLock();
    	try {
    	// The logarithmic flag is set on the scale object, not on the axis itself.
    	ChartAxis axis = getAxisScale(which, index);
        axis.setLogarithmic(yes);
    	} finally {
    		releaseLock();
    	}
    }

    public void setMajorGridFormat(short which, int index, SeriesFormat format)
    		throws SheetException {
    	getLock();
    	try {
    	Axis axis = getAxis(which, index);
        axis.getMajorGrid().setFormat(format);
    	} finally {
    		releaseLock();
    	}
    }

    public void setMajorGridVisible(boolean visible) throws SheetException {
    	getLock();
    	try {
        Axis axis = getSelectedAxisAPI();
        axis.getMajorGrid().setVisible(visible);
    	} finally {
    		releaseLock();
    	}
	}

    public void setMajorGridVisible(short which, int index
    		, boolean visible) throws SheetException {
    	getLock();
    	try {
    	Axis axis = getAxis(which, index);
        axis.getMajorGrid().setVisible(visible);
    	} finally {
    		releaseLock();
    	}
    }

 public void setMinorGridFormat(short which, int index, SeriesFormat format)
    		throws SheetException {
    	getLock();
    	try {
    	Axis axis = getAxis(which, index);
        axis.getMinorGrid().setFormat(format);
    	} finally {
    		releaseLock();
    	}
	}

 public void setMinorGridVisible(boolean visible) throws SheetException {
    	getLock();
    	try {
        Axis axis = getSelectedAxisAPI();
        axis.getMinorGrid().setVisible(visible);
    	} finally {
    		releaseLock();
    	}
	}

 public void setMinorGridVisible(short which, int index
    		, boolean visible) throws SheetException {
    	getLock();
    	try {
    	Axis axis = getAxis(which, index);
        axis.getMinorGrid().setVisible(visible);
    	} finally {
    		releaseLock();
    	}
 	}

 public void setPlotPercent(boolean percent) {
    	getLock();
        Plot plotArea = getPlotAPI();
        plotArea.setPercent(percent);
    	releaseLock();
    }

    public void setPlotEmptyValuesType(short emptyVal) throws SheetException {
        if (! ChartValidator.checkEmptyValuesType(emptyVal)) {
        	checkBadArgument();
        }
    	getLock();
        Plot plotArea = getPlotAPI();
        plotArea.setEmptyValuesType(emptyVal);
    	releaseLock();
    }
    
    public void setPlotFormat(SeriesFormat format) throws SheetException {
    	getLock();
        Plot plotArea = getPlotAPI();
        plotArea.setFormat(format);
    	releaseLock();
     }

    public void setPlotStacked(boolean stacked) {
    	getLock();
        Plot plotArea = getPlotAPI();
        plotArea.setStacked(stacked);
    	releaseLock();
    }

    public void setPlotVisibleValuesOnly(boolean only) {
    	getLock();
    	// As in isPlotVisibleValuesOnly, getModelSource re-enters the lock while it is already
    	// held.
    	getModelSource().setPlotVisibleValuesOnly(only);
    	releaseLock();
    }

    public void setExplosion(int explosion) throws SheetException {
        // A rejected explosion value is reported before the lock is taken.
        if (! ChartValidator.checkExplosion(explosion)) {
        	checkBadArgument();
        }
    	getLock();
    	Plot area = getPlotAPI();
    	area.setExplosion(explosion);
    	releaseLock();
    }

    public void setSeriesFormat(int index, SeriesFormat format) throws SheetException {
    	getLock();
    	try {
        Series dataLabel = getDataLabel(index);
        dataLabel.setFormat(format);
    	} finally {
    		releaseLock();
    	}
    }
    
	public void setSeriesType(short type) throws SheetException {
    	getLock();
    	try {
        Series series = getSelectedSeries();
    	// This check needs the selected series, so it runs inside the lock, unlike the
    	// ChartValidator checks; finally releases the lock if the type is rejected.
    	if (! series.checkType(type)) {
        	checkBadArgument();
     	}
    	series.setType(type);
    	} finally {
    		releaseLock();
    	}
	}

    public void setSeriesType(int index, short type) throws SheetException {
    	getLock();
    	try {
        Series dataLabel = getDataLabel(index);
    	// The type is validated against the series at this index, because what is allowed depends
    	// on that series.
    	if (! dataLabel.checkType(type)) {
        	checkBadArgument();
     	}
        dataLabel.setType(type);
    	} finally {
    		releaseLock();
    	}
    }

    public void setSeriesYAxisIndex(int index, int yAxisIndex) throws SheetException {
    	getLock();
    	try {
        Series dataLabel = getDataLabel(index);
        // The series is moved to the given Y axis index without checking it here against
        // getYAxisCount.
        dataLabel.setYAxisIndex(yAxisIndex);
    	} finally {
    		releaseLock();
    	}
    }

    public void setStartAngle(int angle) throws SheetException {
        // The start angle is checked by ChartValidator before the lock is taken.
        if (! ChartValidator.checkStartAngle(angle)) {
        	checkBadArgument();
        }
    	getLock();
        Plot plotArea = getPlotAPI();
        plotArea.setStartAngle(angle);
    	releaseLock();
    }

    public void setAxisScaleTickFrequency(short types, int cat
    		, int nth) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(types, cat);
        axis.setTickFrequency(nth);
    	} finally {
    		releaseLock();
    	}
	}

    public void setAxisScaleTickLabelFrequency(short types, int cat
    		, int nth) throws SheetException {
    	getLock();
    	try {
    	ChartAxis axis = getAxisScale(types, cat);
        axis.setLabelFrequency(nth);
    	} finally {
    		releaseLock();
    	}
	}

    public void setAxisScaleType(short type) throws SheetException {
    	getLock();
    	try {
        Axis axis = getSelectedAxisAPI();
        axis.setScaleType(type);
    	} finally {
    		releaseLock();
    	}
    }

    public void setAxisScaleType(short types, int cat, short type) throws SheetException {
    	getLock();
    	try {
    	Axis axis = getAxis(types, cat);
        axis.setScaleType(type);
    	} finally {
    		releaseLock();
    	}
    }

    public void setTickLabelPosition(short which, int idIndex, short position) throws SheetException {
    	getLock();
    	try {
    	Axis axis = getAxis(which, idIndex);
        axis.getMajorTick().setLabelPosition(position);
    	} finally {
    		releaseLock();
    	}
    }

    public void setYAxisCount(int axesCount) throws SheetException {
    	// The count is checked before locking; the plot then applies it through
    	// setAxesCountExtended with the flag set to true.
    	if (! ChartValidator.checkYAxisCount(axesCount)) {
    		checkBadArgument();
    	}
    	getLock();
        Plot plotArea = getPlotAPI();
        // The second argument is passed as true.
        plotArea.setAxesCountExtended(axesCount, true);
    	releaseLock();
	}

    public void setVarySeriesColors(boolean vary) {
    	getLock();
        Plot plotArea = getPlotAPI();
        plotArea.setVaryColors(vary);
    	releaseLock();
    }

    //**** auxilary section ************************************************************

	private Axis getSelectedAxisAPI() throws SheetException {
	    // Reads the selection from the view, which getChartView creates if none exists yet.
	    SelectionHandler selection = getSelection();
	    // selection type 5: an axis
	    if (selection.getCurSelectedType() != 5) {
	        checkInvalidSelection();
	    }
	    // The cast to Axis is reached only when the type check above passes or
	    // checkInvalidSelection returns without raising.
	    return (Axis) selection.getSelectedItem();
	}
	
	private DataLabel getSelectedDataLabel() throws SheetException {
	    SelectionHandler selection = getSelection();
	    // The type is read once into a local and compared against both accepted values.
	    short type = selection.getCurSelectedType();
	    // selection types 12 and 10: data labels
	    if ((type != 12)
	    		&& (type != 10)) {
	        checkInvalidSelection();
	    }
	    // Both label selection types are returned as a DataLabel.
	    return (DataLabel) selection.getSelectedItem();
	}
	
	private SeriesPoint getSelectedSeriesPoint() throws SheetException {
	    SelectionHandler selection = getSelection();
	    // selection type 11: a data point
	    if (selection.getCurSelectedType() != 11) {
	        checkInvalidSelection();
	    }
	    return (SeriesPoint) selection.getSelectedItem();
	}
	
	private ChartAxis getSelectedAxisScale() throws SheetException {
	    // Inherits the axis selection check, so a non-axis selection fails before any scale is
	    // read.
	    return getSelectedAxisAPI().getScale();
	}
	
	private Series getSelectedSeries() throws SheetException {
	    SelectionHandler selection = getSelection();
	    // selection type 9: a series
	    if (selection.getCurSelectedType() != 9) {
	        checkInvalidSelection();
	    }
	    return (Series) selection.getSelectedItem();
	}
	
	
	/**
	 * Every which/index lookup goes through the model's getAxisAPI; an unknown pair raises
	 * SheetException there, not here.
	 */
	private Axis getAxis(short which, int index) throws SheetException {
	    return chartModel.getAxisAPI(which, index);
	}
	
	private FormulaLabel getAxisTitle(short which, int index) throws SheetException {
	    // Resolves the axis and then returns its title label.
	    return getAxis(which, index).getTitle();
	}
	
	/**
	 * Returns the series-level data label of the series at this index.
	 */
	private DataLabel getSeriesDataLabel(int index) throws SheetException {
	    return getDataLabel(index).getDataLabel();
	}
	
	private DataLabel getPointDataLabel(int index, int dataIndex)
	    throws SheetException {
	    // Returns the label of a single point, which is separate from the series-level label in
	    // getSeriesDataLabel.
	    return getDataPointAt(index, dataIndex).getDataLabel();
	}
	
	private SeriesPoint getDataPointAt(int series, int dataIndex) throws SheetException {
	    // Points are addressed by series index plus point index through the model's
	    // getDataPointAPI.
	    return chartModel.getDataPointAPI(series, dataIndex);
	}
	
	private Legend getLegendAPI() {
	    return chartModel.getLegendAPI();
	}
	
	private Plot getPlotAPI() {
	    return chartModel.getPlotAPI();
	}
	
	private ChartAxis getAxisScale(short which, int index) throws SheetException {
	    // Resolves the axis first, so an invalid which/index fails before any scale is reached.
	    return getAxis(which, index).getScale();
	}
	
	private SelectionHandler getSelection() {
	    // Selection state lives in the view, not in the model, so the selection-based overloads
	    // depend on which view is in use.
	    return getChartView().getSelectionInfo();
	}
	
	private Series getDataLabel(int index) throws SheetException {
	    // Returns the Series at this index as given by the model's getSeriesAPI.
	    return chartModel.getSeriesAPI(index);
	}
	
	private FormulaLabel getTitleAPI() {
	    return chartModel.getTitleAPI();
	}
	
	private static void checkInvalidSelection() 
		throws SheetException {
		// All selection-type mismatches above report through this single call.
		ComparableObject.throwInvalidSelection();
	}

	private static void checkBadArgument() 
		throws StringException {
			// Shared by every argument check, both the ChartValidator checks and the per-series
			// checkType checks.
			ComparableObject.throwBadArgument();
	}

}
