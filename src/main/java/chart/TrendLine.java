package chart;

import numerics.MathUtil;
import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.SortedList;
import sheet.core.ValueComparable;

/**
 *  <p>
 *  TrendLine adds a series of points to a chart that appear in the same plot
 *  area as the data series that they are based on. The points are computed
 *  from the data of the parent {@link chart.ChartSeries ChartSeries}, either
 *  as a least-squares fit or as a moving average.
 *  </p>
 *  <p>
 *  A fitted trend line can be extended backward and forward by a forecast;
 *  a moving average trend line never forecasts. The default period and the
 *  default order are two.
 *  </p>
 *
 * @see           chart.ChartSeries
 */

public class TrendLine extends LineFormat {
	public double                       m_dIntercept;
	public double                       m_dForecastBackward;
	public double                       m_dForecastForward;
	public boolean                      m_bDisplayEquation;
	public boolean                      m_bDisplayRSquared;
	public int                        m_iPeriod;
	public int                        m_iOrder;
	public short                      m_sType;
	public LegendEntry                m_legendItem;
	private Series                 series;
	private MutableText            legendText;
	private boolean                     autoText;
	private DataPointList           plotValues;
	private boolean                     needsRecalc;
	private double                      minX;
	private double                      maxX;

	/**
	 *  The TrendLine constructor requires a ChartSeries argument that contains
	 *  the data it is based on.
	 *
	 * @param  series  ChartSeries based on which this TrendLine is created
	 */
	TrendLine(Series series) {
		this.series = series;
		m_legendItem = new LineLegendKey(this);
		legendText = new MutableText();
	}

	protected TrendLine(TrendLine source, CopyContext context) {
		super(source, context);
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context) {
		return new TrendLine(this, context);
	}

	@Override
	public void sharedCopy(ValueComparable src, CopyContext context) {
		TrendLine source = (TrendLine)src;
		legendText = (MutableText)ChartValidator.
				clone(source.legendText, context);
		m_legendItem = (LineLegendKey)ChartValidator.
				clone(source.m_legendItem, context);
		autoText = source.autoText;
		m_bDisplayEquation = source.m_bDisplayEquation;
		m_bDisplayRSquared = source.m_bDisplayRSquared;
		m_dIntercept = source.m_dIntercept;
		m_dForecastBackward = source.m_dForecastBackward;
		m_dForecastForward = source.m_dForecastForward;
		m_iPeriod = source.m_iPeriod;
		m_iOrder = source.m_iOrder;
		m_sType = source.m_sType;
		super.sharedCopy(src, context);
		// The parent series is resolved after super.sharedCopy so it refers to the copy's series
		// in this copy context.
		series = (Series)ChartValidator.getDstCopy(source.series, context);
		// The copied trend line recomputes its points on the next getPlotValues call instead of
		// sharing cached values.
		markDirty();
	}

	/**
	 *  Deletes this trend line from the parent series.
	 */
	@Override
	public void delete() {
		series.removeTrendLineNoCheck(getIndex());
	}

	/**
	 *  Returns the automatic line width.
	 *
	 * @return    The width.
	 */
	public int getAutoLineWidth() {
		return 30;
	}

	/**
	 *  Returns the automatic palette index for lines.
	 *
	 * @return    The palette index.
	 */
	public int getAutoPaletteIndex() {
		return 0;
	}


	/**
	 *  Returns the number of periods the trend line extends backward.  Not
	 *  supported on moving average trend lines.
	 *
	 * @return    The forecastBackward value
	 */
	public double getForecastBackward() {
		return m_dForecastBackward;
	}


	/**
	 *  Returns the number of periods the trend line extends forward.  Not
	 *  supported on moving average trend lines.
	 *
	 * @return    The forecastForward value
	 */
	public double getForecastForward() {
		return m_dForecastForward;
	}


	/**
	 *  Returns the index of this trend line within its parent series.
	 *
	 * @return    Integer index of this trend line within its parent series.
	 */
	public int getIndex() {
		return series.getTrendLineArray().find(this);
	}


	/**
	 *  Returns the Y-value where the trend line and the Y-axis meet, or 0 when
	 *  the intercept is determined automatically.
	 *
	 * @return    Intercept value
	 */
	public double getIntercept() {
		return isAutoIntercept() ? 0 : m_dIntercept;
	}


	/**
	 *  Returns the name that is used for the trend line in a legend.
	 *
	 * @return    String name that is used for the trend line in a legend.
	 */
	public String getName() {
		return legendText.toString();
	}


	/**
	 *  Returns the order of the polynomial trend line (applicable only to
	 *  polynomial trend lines).
	 *
	 * @return    The order value
	 */
	public int getOrder() {
		return m_iOrder;
	}


	/**
	 *  Returns the number of values used in calculating the moving average.
	 *
	 * @return    The period value
	 */
	public int getPeriod() {
		return m_iPeriod;
	}

	/**
	 *  Returns the index of the series containing this trend line.
	 *
	 * @return    The seriesIndex value
	 */
	public int getSeriesIndex() {
		return series.getIndex();
	}


	/**
	 *  Returns the type of trend line represented by this TrendLine.
	 *
	 * @return    The type value
	 */
	public short getType() {
		return m_sType;
	}


	/**
	 *  Tests whether the intercept is determined automatically.
	 *
	 * @return    True if the intercept for this trend line is determined
	 *     automatically
	 */
	public boolean isAutoIntercept() {
		// NaN marks the automatic intercept, so comparing against NaN cannot be used to test for
		// it.
		return Double.isNaN(m_dIntercept);
	}


	/**
	 *  Tests whether the legend entry for this trend line displays automatic
	 *  text based on the type.
	 *
	 * @return    True if the name is automatically generated.
	 */
	public boolean isAutoText() {
		return autoText;
	}

	/**
	 *  True if this trend line has the default format.
	 *
	 * @return    The defaultFormat value
	 */
	@Override
	public boolean isDefaultFormat() {
		return m_line.isAuto();
	}

	/**
	 *  Tests whether the equation for this trend line is displayed on the chart.
	 *
	 * @return    True if the equation for this trend line is displayed.
	 */
	public boolean isDisplayEquation() {
		return m_bDisplayEquation;
	}


	/**
	 *  Tests whether the R-squared value for the trend line is displayed on the
	 *  chart.
	 *
	 * @return    True if the R-squared value for the trend line is displayed.
	 */
	public boolean isDisplayRSquared() {
		return m_bDisplayRSquared;
	}

	/**
	 *  Initializes the given buffer with the legend text of this trend line.
	 *  This text is also returned by {@link TrendLine#getName getName}.
	 *
	 * @param  buffer  Format buffer to set
	 * @return    The legendBuffer
	 */
	public FormatBuffer getLegendBuffer(FormatBuffer buffer) {
		buffer.init(legendText);
		return buffer;
	}

	/**
	 *  Controls whether the equation for this trend line is displayed on the
	 *  chart.
	 *
	 * @param  displayEquation  Specify true to display the equation for this
	 *      TrendLine.
	 */
	public void setDisplayEquation(boolean displayEquation) {
		if (m_bDisplayEquation != displayEquation) {
			m_bDisplayEquation = displayEquation;
			refreshTrendLine(false, false, false);
		}
	}


	/**
	 *  Controls whether the R-squared value for this trend line is displayed
	 *  on the chart.
	 *
	 * @param  displayRSquared  Specify true to display the R-squared value for
	 *      this Trendline.
	 */
	public void setDisplayRSquared(boolean displayRSquared) {
		if (m_bDisplayRSquared != displayRSquared) {
			m_bDisplayRSquared = displayRSquared;
			refreshTrendLine(false, false, false);
		}
	}


	/**
	 *  Sets the number of periods the trend line extends backward. Not
	 *  supported for moving average trend lines.
	 *
	 * @param  forecastBackward  Number of periods the trend line extends
	 *      beyond the backward data points.
	 * @throws  sheet.core.SheetException  If the value is not a valid forecast.
	 */
	public void setForecastBackward(double forecastBackward) throws SheetException {
		if (!ChartValidator.checkTrendLineForecast(forecastBackward)) {
			throwBadArgument();
		}
		if (m_dForecastBackward != forecastBackward) {
			m_dForecastBackward = forecastBackward;
			refreshTrendLine(true, true, false);
		}
	}


	/**
	 *  Sets the number of periods the trend line extends forward. Not supported
	 *  for moving average trend lines.
	 *
	 * @param  forecastForward  Number of periods the trend line extends beyond
	 *      the forward data points.
	 * @throws  sheet.core.SheetException  If the value is not a valid forecast.
	 */
	public void setForecastForward(double forecastForward) throws SheetException {
		if (!ChartValidator.checkTrendLineForecast(forecastForward)) {
			throwBadArgument();
		}
		if (m_dForecastForward != forecastForward) {
			m_dForecastForward = forecastForward;
			refreshTrendLine(true, true, false);
		}
	}

	public void setIntercept(double intercept, boolean reset, boolean repaint) {
		if (reset) {
			intercept = Double.NaN;
		}
		// Because NaN never equals itself, resetting an intercept that is already automatic still
		// stores NaN and repaints.
		if (m_dIntercept != intercept) {
			m_dIntercept = intercept;
			if (repaint) {
				refreshTrendLine(false, true, false);
			}
		}
	}

	/**
	 *  <p>
	 *  Sets the order of the polynomial.
	 *  </p>
	 *  <p>
	 *  Applicable to a polynomial trend line type only.
	 *  </p>
	 *
	 * @param  order  The new order value setting
	 * @throws  sheet.core.SheetException  If the order is not valid
	 */
	public void setOrder(int order) throws SheetException {
		if (!ChartValidator.checkTrendLineOrder(order)) {
			throwBadArgument();
		}
		if (m_iOrder != order) {
			m_iOrder = order;
			refreshTrendLine(false, true, false);
		}
	}


	/**
	 *  <p>
	 *  Set the number of values to use in calculating the average.
	 *  Valid values range from 2 to 1 less than the number of data points in
	 *  the series to which the trend line is attached.
	 *  </p>
	 *  <p>
	 *  Applicable to a moving average trend line type only.
	 *  </p>
	 *
	 * @param  period  The new period value setting
	 * @throws  sheet.core.SheetException  If the period is out of range
	 */
	public void setPeriod(int period) throws SheetException {
		// The period must leave at least two averages; with 10 points the valid range is 2 to 9.
		if (period < 2 || period >= series.getDataPointCount()) {
			throwBadArgument();
		}
		if (m_iPeriod != period) {
			m_iPeriod = period;
			refreshTrendLine(false, true, true);
		}
	}


	/**
	 *  Sets the name that is used for the trend line in a legend. The name is
	 *  only stored when autoText is false.
	 *
	 * @param  name  The new name value setting
	 * @param  autoText  The new autoText value setting
	 * @param  refresh  True to refresh the trend line and its name
	 */
	public void setName(String name, boolean autoText, boolean refresh) {
		this.autoText = autoText;
		if (!autoText) {
			legendText.init(name);
		}
		if (refresh) {
			refreshTrendLine(false, false, true);
		}
	}


	/**
	 *  <p>
	 *  Sets the trend line type.
	 *  Some trend line types have additional parameters that may need to be
	 *  set.
	 *  </p>
	 *
	 * @param  type  The new type value setting
	 * @throws  sheet.core.SheetException  Thrown if an invalid type value is specified.
	 */
	public void setType(short type) throws SheetException {
		if (!ChartValidator.checkTrendLineType(type)) {
			throwBadArgument();
		}
		if (m_sType != type) {
			m_sType = type;
			refreshTrendLine(false, true, true);
		}
	}


	/**
	 *  Returns true if multiple x values are used for this type of trend line,
	 *  false otherwise.
	 *
	 * @return    True if multiple x values are used for this type of trend line,
	 *      false otherwise.
	 */
	public boolean usesMultipleXValues() {
		switch (m_sType) {
			case 0:
			case 1:
			case 2:
			case 3:
				return true;
			default:
				return false;
		}
	}

	/**
	 *  Indicates whether this type of trend line can Forecast, ie, move forward
	 *  or backward.
	 *
	 * @return    flag true if this trend line Forecasts
	 */
	boolean supportsForecast() {
		// Type 4 is the moving average, the only type that does not forecast.
		return m_sType != 4;
	}

	/**
	 *  Determines whether the fit uses a column for each power of x up to the
	 *  order.
	 *
	 * @return    True if the type is polynomial
	 */
	boolean isPolynomial() {
		return m_sType == 0;
	}

	void applyLegendStyle(SortedList tl) {
		m_legendItem.applyLabelSettings(tl);
	}

	void applyLegendStyleDefault() {
		m_legendItem.applyLabelFont();
	}

	void clearLegendItem() {
		m_legendItem.resetLabel();
	}

	@Override
	final Chart2 getChart() {
		return series.getChart();
	}

	final CellGrid[] getCellGrids() {
		return getChart().getAxisCaches();
	}

	final Legend getLegend() {
		return series.getLegend();
	}

	final Plot getPlot() {
		return series.getPlot();
	}

	/**
	 *  Returns the forward or backward forecast, or 0 for types that do not
	 *  forecast.
	 *
	 * @param  isForward  if true ask for a forward or reverse forecast
	 * @return    get the forecast value correct for the type
	 */
	double getForecast(boolean isForward) {
		if (supportsForecast()) {
			return isForward ? m_dForecastForward : m_dForecastBackward;
		}
		return 0.0;
	}

	@Override
	void saveLineTo(SeriesFormat fmt) {
		super.saveLineTo(fmt);
		fmt.lineFormat.setPaletteAndWeight(getAutoPaletteIndex(), getAutoLineWidth());
	}

	@Override
	void resetLine() {
		m_line.reset(false);
		m_legendItem.resetToVisible();
		m_bDisplayRSquared = false;
		m_bDisplayEquation = false;
		m_dIntercept = Double.NaN;
		m_dForecastForward = 0;
		m_dForecastBackward = 0;
		m_iPeriod = 2;
		m_iOrder = 2;
		// Type -1 is the linear fit, which getPlotValues and updateName treat as the default.
		m_sType = -1;
		autoText = true;
		markDirty();
		updateName();
	}

	public void init(Series series) {
		m_line.init(series.m_backDrop.m_line);
	}

	@Override
	void onVisibilityChanged() {
		refreshTrendLine(false, false, false);
	}

	void refreshTrendLine(boolean affectsLayout, boolean recalculate, boolean updateName) {
		if (recalculate) {
			markDirty();
			series.updateScales();
		}
		if (updateName) {
			updateName();
		}
		series.markLayoutDirty(affectsLayout);
	}

	void markDirty() {
		needsRecalc = true;
	}

	void updateLegend() {
		m_legendItem.applyLabelLayout();
	}

	void updateLabelAndPaint() {
		updateName();
		markDirty();
	}

	void updateName() {
		if (autoText) {
			Chart2 model = getChart();
			int resourceID = 0;
			String newText;
			String seriesName = series.getName();
			// The numbers are the resource ids of the name texts
			if (m_sType == 4) {
				newText = model.formatText(1073741860, String.valueOf(m_iPeriod), seriesName);
			} else {
				switch (m_sType) {
					case -1:
						resourceID = 1073741855;
						break;
					case 0:
						resourceID = 1073741856;
						break;
					case 1:
						resourceID = 1073741857;
						break;
					case 2:
						resourceID = 1073741858;
						break;
					case 3:
						resourceID = 1073741859;
						break;
					default:
						break;
				}
				newText = model.formatResource(1073741830, resourceID, seriesName);
			}
			// Set the automatically generated name
			legendText.init(newText);
		}
	}

	/**
	 *  <p>
	 *  Computes the trend line values from the series data if a recalculation
	 *  is pending.
	 *  </p>
	 *
	 * @param  skipStep  is the number of samples taken per data interval
	 * @return    Points forming curve approximating the trend line
	 */
	public DataPointList getPlotValues(int skipStep) {

		if (needsRecalc) {
			if (m_sType == 4) {
				computeMovingAverage();
			} else {
				ObjectArray2 series = this.series.getTrendLineDataPoints();
				// A fit needs at least two points; with fewer the trend line has no plot values.
				if (series.getSize() > 1) {
					switch (m_sType) {
						case -1:
							computeLinear(series);
							break;
						case 0:
							computeScaled(series, skipStep);
							break;
						case 1:
							computePower(series, skipStep);
							break;
						case 2:
							computeExponential(series, skipStep);
							break;
						case 3:
							computeLogCurve(series, skipStep);
							break;
						default:
							break;
					}
				} else {
					plotValues = null;
				}
			}

			// The flag is cleared even when no values result, so a failed fit is not retried until
			// markDirty is called again.
			needsRecalc = false;
		}
		return plotValues;
	}

	private ObjectArray2 getSortedPoints() {
		ValueAxis axis = getPlot().getXAxisImpl(0);
		if (getChart().usesScaleType() && (axis.isTimeScale() || axis.isValueScale())) {
			ObjectArray2 array = getChart().getSeriesFormats();
			int size = series.getDataPointCount();
			array.setSize(size, false);
			for (int ii = 0; ii < size; ii++) {
				array.setObject(ii, series.getDataPointImpl(ii));
			}
			// On time or value axes the points are sorted so the moving average window and the
			// sample range follow x order, not entry order.
			array.sort();
			return array;
		}
		// Else use the data point list w/o any sort.
		return series.getDataPointArray();
	}

	private void computeMovingAverage() {

		ObjectArray2 series = getSortedPoints();
		// Get number of data points
		int nPoints = series.getSize();
		// Drop first n points to get number for moving
		int skip = m_iPeriod - 1;
		// With period 3 and 10 points, the first 2 points only fill the window, giving 8 averages;
		// fewer than 2 averages draws nothing.
		int nDst = nPoints - skip;

		if (nDst > 1) {

			final ChartAxis axis = getPlot().getXAxisImpl(0).m_scale;

			CellGrid[] caches = getCellGrids();
			CellGrid dst = caches[0];
			CellGrid dstX = caches[1];
			CellGrid src = caches[2];

			dst.setSize(nDst, 1);
			dstX.setSize(nDst, 1);
			src.setSize(nPoints, 1);

			boolean validAvailable = false;
			boolean valueScale = getPlot().getXAxisImpl(0).isValueScale();
			// Prepare for iteration over data points
			int iLast = 0;
			int count = 0;
			double dLast = 0;
			double dVal;
			for (int ii = 0; ii < nPoints; ++ii) {
				// first collect the current value
				double dCur;
				SeriesPoint seriesPoint = (SeriesPoint)series.getObject(ii);
				dVal = seriesPoint.getYValue();
				if (seriesPoint.useForTrendLine()) {
					dCur = dVal;
					dLast += dCur;
					++count;
				} else {
					// Points not used for the trend line are stored as NaN so that leaving the
					// window does not subtract them from the running sum.
					dCur = Double.NaN;
				}

				// Collect 'missing' values
				src.getValue(ii, 0).setValue(dCur);
				// Ready to dump a value?
				if (ii >= skip) {
					// Compute the current average
					double theAvg;
					if (count > 0) {
						theAvg = dLast / (double)count;
					} else {
						// A window holding only excluded points has no average; the NaN result is
						// dropped later by fillPlotValues.
						theAvg = Double.NaN;
						validAvailable = true;
					}
					double xValue;
					if (valueScale) {
						xValue = seriesPoint.getSortValueAlt();
					} else {
						xValue = axis.getPlotPosition(seriesPoint.getIndex());
					}
					// Dump the average and its X value
					dst.getValue(iLast, 0).setValue(theAvg);
					dstX.getValue(iLast, 0).setValue(xValue);
					++iLast;
					// Now remove the oldest value from the 'window'
					double rVal = src.getValue(iLast - 1, 0).getNumber();
					if (!Double.isNaN(rVal)) {
						dLast -= rVal;
						--count;
					}
				}
			}
			fillPlotValues(dst, dstX, validAvailable);
		} else {
			plotValues = null;
		}
	}

	private void computeLinear(ObjectArray2 series) {
		// Get the cache grids
		CellGrid[] matrix = getCellGrids();
		// Grids for data values and X-values, build matrix un-offset against zero
		fillBasis(series, matrix[0], matrix[1], true);
		applyIntercept(matrix, true, true);
		// Build value array for the evaluation for-loop
		ObjectArray2 array = getSortedPoints();
		fillSamples(array, matrix[2], series.getSize(), 1, false, false, true);
		// Now evaluate the fit
		if (evaluateFit(matrix, 4, false)) {
			applyIntercept(matrix, false, true);
			fillSamples(array, matrix[1], series.getSize(), 1, false, true, true);

			fillPlotValues(matrix[0], matrix[1], false);
		} else {
			plotValues = null;
		}
	}

	private void computeScaled(ObjectArray2 series, int skipStep) {
		// Get the cache grids
		CellGrid[] matrix = getCellGrids();
		// Grids for data values and X-values, build matrix un-offset against zero
		fillBasis(series, matrix[0], matrix[1], false);
		applyIntercept(matrix, true, true);
		// Build value array for the evaluation for-loop
		ObjectArray2 array = getSortedPoints();
		fillSamples(array, matrix[2], series.getSize(), skipStep, false, false, false);
		// Solve the fit
		if (evaluateFit(matrix, 4, false)) {
			applyIntercept(matrix, false, true);
			fillSamples(array, matrix[1], series.getSize(), skipStep, false, true, false);
			fillPlotValues(matrix[0], matrix[1], false);
		} else {
			plotValues = null;
		}
	}

	private void computePower(ObjectArray2 series, int skipStep) {
		// Get the cache grids
		CellGrid[] matrix = getCellGrids();
		fillBasis(series, matrix[0], matrix[1], true);
		applyIntercept(matrix, true, false);
		// Build value array for the evaluation for-loop
		ObjectArray2 array = getSortedPoints();
		fillSamples(array, matrix[2], series.getSize(), skipStep, false, false, true);
		// Now evaluate the fit
		if (evaluateFit(matrix, 4, true)) {
			applyIntercept(matrix, false, false);
			fillSamples(array, matrix[1], series.getSize(), skipStep, false, true, true);
			fillPlotValues(matrix[0], matrix[1], false);
		} else {
			plotValues = null;
		}
	}

	private void computeExponential(ObjectArray2 series, int skipStep) {

		// Get the cache grids
		CellGrid[] matrix = getCellGrids();
		fillBasis(series, matrix[0], matrix[1], true);
		takeLogs(matrix[1]);
		// Build value array for the evaluation for-loop
		ObjectArray2 array = getSortedPoints();
		fillSamples(array, matrix[2], series.getSize(), skipStep, true, false, true);
		takeLogs(matrix[2]);
		// Now evaluate the fit
		if (evaluateFit(matrix, 3, false)) {
			fillSamples(array, matrix[1], series.getSize(), skipStep, false, true, true);
			fillPlotValues(matrix[0], matrix[1], false);
		} else {
			plotValues = null;
		}
	}

	private void computeLogCurve(ObjectArray2 series, int skipStep) {

		// Get the cache grids
		CellGrid[] caches = getCellGrids();
		fillBasis(series, caches[0], caches[1], true);
		takeLogs(caches[1]);
		// Build value array for the evaluation for-loop
		ObjectArray2 array = getSortedPoints();
		fillSamples(array, caches[2], series.getSize(), skipStep, true, false, true);
		takeLogs(caches[2]);
		// Now evaluate the fit
		if (evaluateFit(caches, 3, true)) {
			fillSamples(array, caches[1], series.getSize(), skipStep, false, true, true);
			fillPlotValues(caches[0], caches[1], false);
		} else {
			plotValues = null;
		}

	}

	private void fillPlotValues(CellGrid dst, CellGrid dstX, boolean invalidEntries) {

		// Create the result list on first use
		if (plotValues == null) {
			plotValues = new DataPointList(2);
		}
		int count = dst.getRowCount();
		// When some entries are invalid the list is rebuilt leaving out NaN y values; otherwise
		// every row is kept with NaN turned into 0.
		if (invalidEntries) {
			plotValues.setValueCount(0, true, false);
			for (int ii = 0; ii < count; ++ii) {
				double z = dstX.getValue(ii, 0).getNumber();
				double v = dst.getValue(ii, 0).getNumber();
				if (!Double.isNaN(v)) {
					plotValues.addValue(z, v);
				}
			}
		} else {
			plotValues.setValueCount(count, true, true);
			for (int ii = 0; ii < count; ++ii) {
				DataPoint series = plotValues.getValue(ii);
				double z = dstX.getValue(ii, 0).getNumber();
				if (Double.isNaN(z)) {
					z = 0;
				}
				double v = dst.getValue(ii, 0).getNumber();
				if (Double.isNaN(v)) {
					v = 0;
				}
				series.setXValue(z);
				series.setYValue(v);
			}
		}
	}

	private void fillSamples(ObjectArray2 series, CellGrid dst, int nSamples, int skipStep, boolean offsetFirst,
			boolean actualXValues, boolean maxTakesPriory) {

		final ValueAxis vaxis = getPlot().getXAxisImpl(0);
		final ChartAxis axis = vaxis.m_scale;
		// Get the axis type
		boolean valueScale = vaxis.isValueScale();
		boolean timeScale = vaxis.isTimeScale();
		// Get the count
		int nPoints = this.series.getDataPointCount();
		// Compute the minimum and maximum x values
		double fMin;
		double fMax;
		if (valueScale) {
			fMin = minX;
			fMax = maxX;
		} else {
			if (actualXValues) {
				if (timeScale) {
					SeriesPoint first = (SeriesPoint)series.getObject(0);
					SeriesPoint last = (SeriesPoint)series.getObject(series.getSize() - 1);

					fMin = axis.getPlotPosition(first.getIndex());
					fMax = axis.getPlotPosition(last.getIndex());
				} else {
					fMin = 0.0;
					fMax = nPoints - 1;
				}
			} else {
				if (maxTakesPriory && timeScale) {
					SeriesPoint first = (SeriesPoint)series.getObject(0);
					SeriesPoint last = (SeriesPoint)series.getObject(series.getSize() - 1);

					fMin = axis.getScaleValue(first.getIndex());
					fMax = axis.getScaleValue(last.getIndex());
				} else {
					fMin = 1;
					fMax = nPoints;
				}
			}
		}
		// Adjust for forecast
		if (supportsForecast()) {
			if (m_dForecastBackward != 0) {
				double count = axis.getBackwardLimit();
				// The forecast is clipped to the axis limit so the samples never run past what the
				// axis can show.
				double fBackward = Math.min(count, m_dForecastBackward);
				nPoints += fBackward;
				fMin -= fBackward;
			}
			if (m_dForecastForward != 0) {
				double count = axis.getForwardLimit();
				double fForward = Math.min(count, m_dForecastForward);
				nPoints += fForward;
				fMax += fForward;
			}
			// Keep the first sample above zero on an axis of type 2
			if (offsetFirst && fMin <= 0 && m_dForecastBackward != 0 && axis.getType() == 2) {
				fMin = 0.5;
			}
		}

		// Adjust for sampling step
		nPoints = (nPoints - 1) * skipStep + 1;
		// The polynomial order is capped at one less than the number of points, so three points
		// allow at most a quadratic; it must match the column count built by fillBasis.
		int nCols = isPolynomial() ? MathUtil.min(m_iOrder, nSamples - 1) : 1;
		dst.setSize(nPoints, nCols);

		double fStep = (fMax - fMin) / (nPoints - 1);
		for (int ii = 0; ii < nPoints; ++ii) {
			// Compute the current x-value
			double x = fMin + (fStep * ii);

			for (int jj = 0; jj < nCols; ++jj) {
				double order = jj + 1;
				dst.getValue(ii, jj).setValue(Math.pow(x, order));
			}
		}
	}

	private void fillBasis(ObjectArray2 src, CellGrid dst, CellGrid dstX, boolean excludeZero) {

		ValueAxis vaxis = getPlot().getXAxisImpl(0);
		final ChartAxis axis = vaxis.m_scale;
		// Get the axis type
		boolean valueScale = vaxis.isValueScale();
		boolean timeScale = vaxis.isTimeScale();
		// Get the number of entries
		int nPoints = src.getSize();
		int nRows = nPoints;
		int nCols = isPolynomial() ? MathUtil.min(m_iOrder, nRows - 1) : 1;
		dst.setSize(nRows, 1);
		dstX.setSize(nRows, nCols);
		// minX and maxX are kept here because fillSamples uses them as the sampling range on a
		// value axis.
		minX = Double.POSITIVE_INFINITY;
		maxX = Double.NEGATIVE_INFINITY;
		for (int ii = 0; ii < nRows; ii++) {
			SeriesPoint seriesPoint = (SeriesPoint)src.getObject(ii);
			double dValue = seriesPoint.getYValue();
			dst.getValue(ii, 0).setValue(dValue);

			double dX;
			if (valueScale) {
				dX = seriesPoint.getSortValueAlt();
			} else if (!excludeZero || !timeScale) {
				dX = seriesPoint.getIndex() + 1;
			} else {
				dX = axis.getScaleValue(seriesPoint.getIndex());
			}
			for (int jj = 0; jj < nCols; jj++) {
				double exponent = jj + 1;
				double x = Math.pow(dX, exponent);
				dstX.getValue(ii, jj).setValue(x);
			}
			minX = Math.min(minX, dX);
			maxX = Math.max(maxX, dX);
		}
	}

	private void applyIntercept(CellGrid[] caches, boolean applyFlag, boolean additive) {
		// Do we apply the intercept
		boolean applyIntercept = isAutoIntercept();
		// A multiplicative fit cannot scale by a zero or negative intercept, so such a value falls
		// back to the automatic intercept.
		if (!additive && m_dIntercept <= 0) {
			applyIntercept = true;
		}
		if (applyFlag) {
			// Save the setting
			caches[3].setSize(1, 1);
			// The flag is stored in cache 3 because evaluateFit reads it after the data grids have
			// been reused.
			caches[3].getValue(0, 0).setValue(applyIntercept);
		}
		// The fixed intercept is subtracted (or divided) before the fit and added (or multiplied)
		// back afterwards, so the curve passes through it; an intercept of 0 needs no change.
		if (!applyIntercept && m_dIntercept != 0) {

			CellGrid dst = caches[0];
			// Run down the array
			int nPoints = dst.getRowCount();
			for (int ii = 0; ii < nPoints; ii++) {
				CellValue cell = dst.getValue(ii, 0);
				double val = cell.getNumber();
				if (additive) {
					if (applyFlag) {
						val -= m_dIntercept;
					} else {
						val += m_dIntercept;
					}
				} else {
					if (applyFlag) {
						val /= m_dIntercept;
					} else {
						val *= m_dIntercept;
					}
				}
				cell.setValue(val);
			}
		}
	}

	private void takeLogs(CellGrid dst) {
		int nPoints = dst.getRowCount();

		for (int ii = 0; ii < nPoints; ++ii) {
			CellValue cell = dst.getValue(ii, 0);
			double val = Math.log(cell.getNumber());
			cell.setValue(val);
		}
	}

	private boolean evaluateFit(CellGrid[] matrix, int vars, boolean offset) {

		// Solve the fit
		CellGrid xDst = matrix[0];
		CellGrid xSrc = matrix[1];
		CellGrid ySrc = matrix[2];
		CellGrid hasIntercept = matrix[3];
		// Only fits that pass 4 read the intercept flag stored by applyIntercept; fits that pass 3
		// always include a constant term.
		boolean result = solveLeastSquares(matrix, vars == 4 ? hasIntercept.getValue(0, 0).m_nNumber != 0 : true, offset);
		if (result) {
			// Swapping the first two caches makes the old design grid the output for the computed
			// y values and leaves the solved coefficients in matrix[1].
			matrix[0] = xSrc;
			matrix[1] = xDst;
			// Compute the data values using the new basis
			CellGrid xCalc = matrix[0];
			int nPoints = ySrc.getRowCount();
			xCalc.setSize(nPoints, 1);
			double pTotal;
			// The constant term is the last solution
			CellValue[] solutions = xDst.getRow(0);
			int nSolns = (xDst.getColCount() - 1);
			// Compute each value
			for (int ii = 0; ii < nPoints; ii++) {
				if (offset) {
					pTotal = 1.0;
				} else {
					pTotal = 0.0;
				}
				// Run down the parameter array
				for (int jj = 0; jj < nSolns; ++jj) {
					// Are we multiplying or adding values?
					if (offset) {
						double value = ySrc.getValue(ii, jj).m_nNumber;
						// For an offset fit the result is constant * product(coef^x^k), which for
						// order one is the power curve c * b^x.
						pTotal *= Math.pow(solutions[nSolns - (jj + 1)].m_nNumber, value);
					} else {
						// Multiplying the solution and the new value and adding to total
						pTotal += solutions[nSolns - (jj + 1)].m_nNumber * ySrc.getValue(ii, jj).m_nNumber;
					}
				}
				// Add in the constant if applicable
				if (offset) {
					pTotal *= solutions[nSolns].m_nNumber;
				} else {
					pTotal += solutions[nSolns].m_nNumber;
				}
				xCalc.getValue(ii, 0).setValue(pTotal);
			}
		}
		return result;
	}

	private boolean solveLeastSquares(CellGrid[] caches, boolean includeAmbient, boolean offset) {

		CellGrid AMatrix = caches[0];
		CellGrid vData = caches[1];
		int nRows = AMatrix.getRowCount();
		int nCols = AMatrix.getColCount();

		CellValue[] origRowData;
		CellValue[] data;
		// The grid is reshaped into three rows: row 0 holds the y values spread at stride nCols,
		// and row 2 is a copy that keeps the right hand side (logged when offset) for the back
		// substitution.
		AMatrix.setSize(3, nRows * nCols);
		// Interleave values from first row
		data = AMatrix.getRow(0);

		for (int ii = 0; ii < nRows; ++ii) {
			data[(ii * nCols)].copy(AMatrix.getValue(ii, 0));
		}
		// Copy the first row into the third
		data = AMatrix.m_rows[0];
		origRowData = AMatrix.m_rows[2];
		int cap = nRows * nCols;
		for (int ii = cap; --ii >= 0; ) {
			origRowData[ii].copy(data[ii]);
		}

		// Now get offset to the 'unknown' values
		int mRows = nRows * nCols;
		nCols = vData.getColCount();
		vData.getRowCount();
		// The extra column of ones is the constant term; it is left out when a fixed intercept is
		// forced, so the fit passes through the chosen intercept.
		if (includeAmbient) {
			vData.setSize(mRows, nCols + 1);
			for (int ii = 0; ii < mRows; ++ii) {
				vData.getValue(ii, nCols).setValue(1.0);
			}
			++nCols;
		}

		// Make room for a copy of the data at the end, then truncate matrix back
		// before copying over the existing entries
		int origRows = mRows + nCols + 2;
		// Growing and then shrinking reserves rows past mRows; the SVD writes its singular values
		// into row mRows, and the rows from origRows on keep the untouched design matrix.
		vData.setSize(origRows + mRows, nCols);
		vData.setSize(mRows, nCols);
		boolean error = false;
		for (int ii = 0; ii < mRows; ii++) {
			CellValue yData = AMatrix.getValue(2, ii);
			// Error if we are taking logs of a negative or zero value
			if (offset) {
				if (yData.m_nNumber <= 0) {
					error = true;
					break;
				}
				yData.m_nNumber = Math.log(yData.m_nNumber);
			}
			// Copy existing values over the copy
			data = vData.getRow(ii);
			origRowData = vData.getRow(ii + origRows);
			for (int jj = 0; jj < nCols; jj++) {
				origRowData[jj].copy(data[jj]);
			}
		}
		// Any nonpositive y value on a logged fit aborts the whole fit, so power and exponential
		// trend lines vanish when one data point is zero or negative; the SVD failing to converge
		// also returns false.
		if (error || MathUtil.svd(vData) != 0) {
			return false;
		}
		// Before we back solve, we have to fuzz the zeros in the singular values
		double dMaxVal = 0;
		int iRow = mRows;
		data = vData.getRow(iRow);
		int size = nCols;
		double value;
		while (--size >= 0) {
			value = Math.abs(data[size].m_nNumber);
			if (value > dMaxVal) {
				dMaxVal = value;
			}
		}
		// Singular values below 1e-12 times the largest are zeroed so the back substitution drops
		// near-dependent columns instead of dividing by almost zero; with a largest value of 5,
		// anything under 5e-12 becomes 0.
		dMaxVal *= 1e-12;
		size = nCols;
		for (int ii = 0; ii < size; ++ii) {
			if (Math.abs(data[ii].m_nNumber) < dMaxVal) {
				data[ii].m_nNumber = 0;
			}
		}

		MathUtil.svbksub(vData, AMatrix);

		// Without an ambient column the solution has no constant term, so one slot is appended and
		// set to 0, keeping the layout "powers then constant" that evaluateFit expects.
		if (!includeAmbient) {
			++nCols;
		}
		AMatrix.setSize(1, nCols);
		if (!includeAmbient) {
			AMatrix.getValue(0, nCols - 1).setValue(0.0);
		}
		// Reverse the solution row except for its last element
		iRow = nCols - 2;
		data = AMatrix.getRow(0);
		size = 0;
		while (size < iRow) {
			// Swap elements to reverse order
			CellValue swap = data[iRow];
			data[iRow--] = data[size];
			data[size++] = swap;
		}
		// If offset then we need to reverse the logging
		if (offset) {
			for (int ii = 0; ii < nCols; ++ii) {
				CellValue cell = AMatrix.getValue(0, ii);
				double newVal = Math.exp(cell.m_nNumber);
				cell.m_nNumber = newVal;
			}
		}
		return true;
	}

}

// END TrendLine.java
