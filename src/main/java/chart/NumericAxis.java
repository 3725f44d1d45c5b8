/*
 * Holds the scale of a chart value axis (bounds, major and minor units, their auto flags and a
 * logarithmic switch) and turns it into tick values for layout. In log mode the bounds and units
 * are stored as base-10 exponents: adjustToScale converts input into that space, and getSize
 * converts stored values back. The data range comes from the chart through fetchDataRange.
 * validate then picks roundBounds or scaleLinear to choose bounds and units, and updateValues
 * walks a shared NumberCursor to fill the main label level and the minor list. Setters that change
 * the scale clear the validated flag through refresh, so the next validate recomputes.
 */
package chart;

import numerics.MathUtil;
import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.DoubleList;
import sheet.core.FormatBuffer;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class NumericAxis extends ChartAxis {

	/**
	 * Scale bounds and units; in log mode these hold base-10 exponents, so a maximum of 1000 is
	 * stored as 3.
	 */
	public double m_dMinimum;
	public double m_dMaximum;
	public double m_dMajorUnit;
	public double m_dMinorUnit;

	/**
	 * When set, scaleLinear or roundBounds chooses the minimum from the data range, and
	 * setMinAndMax leaves it untouched.
	 */
	public boolean m_bAutoMin;

	public boolean m_bAutoMax;

	public boolean m_bAutoMajor;

	public boolean m_bAutoMinor;

	public boolean m_bLogarithmic;

	/**
	 * Data extremes read from the chart by fetchDataRange; resetDefaults seeds them as 0 and 1.
	 */
	private double dataMin;
	private double dataMax;
	/**
	 * validated is cleared by refresh and copy so that validate recomputes; rangeFetched stops
	 * fetchDataRange from rereading data until it is cleared.
	 */
	private boolean validated;
	private boolean rangeFetched;


	/**
	 * One cursor is reused for both the major and the minor walks, and it also holds the tick
	 * counts set at the end of scaleLinear and roundBounds.
	 */
	private NumberCursor cursor;

	/**
	 * Minor tick values, filled by updateValues only when a minor grid or minor tick is visible.
	 */
	private DoubleList minorValues;
	   
	/**
	 * Label levels filled by the data source in updateData; when non-empty, getValueAt reads them
	 * as levels[layoutIndex][layoutSeries].
	 */
	private ObjectArray2 levels;

	/**
	 * Candidate major units per power of ten: each auto major unit is 1, 2, 5 or 10 times a power
	 * of ten.
	 */
	private static final double[] unitMultipliers = {1, 2, 5, 10};
	// Geometric midpoints between successive unit multipliers
	private static final double[] thresholds = {1.414214, 3.162278, 7.071068};
	
	public short displayUnit;
	public double displayUnitValue;
	public byte isShowLabels = 1;
	
	
	/**
	 * resetDefaults runs last, leaving the range 0 to 1 with major unit 1, minor unit 0.2 and all
	 * four auto flags on.
	 */
	NumericAxis(Axis axis) {
		super(axis);
		cursor = new NumberCursor();
		minorValues = new DoubleList();
		levels = new ObjectArray2(ObjectArray2.class);
		resetDefaults();
	}

	
	/**
	 * Gives the copy its own cursor, minor list and levels rather than sharing the source's.
	 */
	protected NumericAxis(NumericAxis source, CopyContext ctx) {
		super(source, ctx);
		cursor = new NumberCursor();
		minorValues = new DoubleList();
		levels = new ObjectArray2(ObjectArray2.class);
	}

	
	@Override
	public ResettableCopyable newInstance(CopyContext ctx) {
		return new NumericAxis(this, ctx);
	}

	
	@Override
	public void copy(ValueComparable other, CopyContext ctx) {
		// Copies the scale settings and data range but clears validated and rangeFetched, so the
		// copy recomputes its ticks on its next validate; the cursor, minor values and levels are
		// not copied.
		NumericAxis collection = (NumericAxis)other;
		m_dMajorUnit = collection.m_dMajorUnit;
		m_dMinorUnit = collection.m_dMinorUnit;
		m_dMinimum = collection.m_dMinimum;
		m_dMaximum = collection.m_dMaximum;
		dataMin = collection.dataMin;
		dataMax = collection.dataMax;
		m_bAutoMin = collection.m_bAutoMin;
		m_bAutoMax = collection.m_bAutoMax;
		m_bAutoMajor = collection.m_bAutoMajor;
		m_bAutoMinor = collection.m_bAutoMinor;
		m_bLogarithmic = collection.m_bLogarithmic;
		validated = false;
		rangeFetched = false;
		this.displayUnit = collection.displayUnit;
		this.displayUnitValue = collection.displayUnitValue;
		this.isShowLabels = collection.isShowLabels;
		super.copy(other, ctx);
	}


	@Override
	public boolean doCrossBetween() {
		return false;
	}


	@Override
	public boolean doOptimizeLabelFrequency() {
		return false;
	}


	/** a value axis bounds no points by its labels: every point stands at its value */
	@Override
	public boolean hasCategory(int index) {
		return index >= 0;
	}


	public boolean doPercent() {
		return getAxes().doPercent();
	}


	@Override
	public double getIntersection() {
		return getIntersectionForLayout();
	}


	@Override
	public double getIntersectionForLayout() {
		// Picks the crossing point in stored units: the minimum, the maximum (the minimum in 3-D),
		// 0 clamped into the range when automatic, or else the stored value. For example, bounds
		// -20 to 50 with an auto crossing give 0.
		double val;
		if(m_bCrossMin)
			val = m_dMinimum;
		else if(m_bCrossMax)
			val = do3Dimensional() ? m_dMinimum : m_dMaximum;
		else if(m_bAutoIntersection)
			val = MathUtil.bound(m_dMinimum, 0, m_dMaximum);
		else
			val = m_dIntersection;
		return getSize(val);
	}


	@Override
	public int getLabelCountForLayout() {
		return getValueCount();
	}


	@Override
	public int getLabelIndexFromLayoutIndex(int layoutIndex) {
		return layoutIndex;
	}


	@Override
	public int getMajorDivisionsForLayout() {
		// Divisions are the gaps between ticks, so 11 major ticks give 10.
		return cursor.majorCount - 1;
	}


	@Override
	public double getMajorUnit() throws SheetException {
		return getSize(m_dMajorUnit);
	}


	public double getMaximum() throws SheetException {
		return getSize(m_dMaximum);
	}


	public double getMinimum() throws SheetException {
		return getSize(m_dMinimum);
	}


	@Override
	public double getMinorUnit() throws SheetException {
		return getSize(m_dMinorUnit);
	}


	@Override
	public DoubleList getMinorValues() {
		return minorValues;
	}


	public int getMinorValueCount() {
		return minorValues.getSize();
	}


	@Override
	public double getPercentOfValue(final double value, boolean bestEffort) {
		// Works in scale space, so in log mode the value is first turned into its exponent.
		// Example: bounds 0 to 50 and value 20 give 0.4; with bestEffort a value of 70 is clamped
		// to 50 and gives 1. A zero or negative range yields 0.
		double range = m_dMaximum - m_dMinimum;
		double dtemp = getSeriesCount(value);
		if(bestEffort)
			dtemp = MathUtil.bound(m_dMinimum, dtemp, m_dMaximum);
		return (range > 0) ? (dtemp - m_dMinimum) / range : 0;
	}


	@Override
	public int getTickCountForLayout(boolean major) {
		return major ? getValueCount() : getMinorValueCount();
	}


	@Override
	public int getTickIndexFromLayoutIndex(int layoutIndex, boolean major) {
		return layoutIndex;
	}


	@Override
	public short getType() {
		return 1;
	}


	@Override
	public boolean isAutoMajorUnit() throws SheetException {
		return m_bAutoMajor;
	}


	public boolean isAutoMaximum() throws SheetException {
		return m_bAutoMax;
	}


	public boolean isAutoMinimum() throws SheetException {
		return m_bAutoMin;
	}


	@Override
	public boolean isAutoMinorUnit() throws SheetException {
		return m_bAutoMinor;
	}


	@Override
	public boolean isLogarithmic() throws SheetException {
		return m_bLogarithmic;
	}


	@Override
	public boolean isScaledForLayout() {
		return m_bAutoMajor && !m_bLogarithmic;
	}


	@Override
	public void setAutoMajorUnit(boolean bAuto) throws SheetException {
		// Acts only on a change. Switching auto on rereads the data range and refreshes; switching
		// it off keeps the current unit as the manual value.
		if(m_bAutoMajor != bAuto){
			m_bAutoMajor = bAuto;
			if (m_bAutoMajor)
				applyAutoBounds();
		}
	}


	@Override
	public void setAutoMaximum(boolean bAuto) throws SheetException {
		if(m_bAutoMax != bAuto){
			m_bAutoMax = bAuto;
			if (m_bAutoMax)
				applyAutoBounds();
		}
	}


	@Override
	public void setAutoMinimum(boolean bAuto) throws SheetException {
		if(m_bAutoMin != bAuto){
			m_bAutoMin = bAuto;
			if (m_bAutoMin)
				applyAutoBounds();
		}
	}


	@Override
	public void setAutoMinorUnit(boolean bAuto) throws SheetException {
		if(m_bAutoMinor != bAuto){
			m_bAutoMinor = bAuto;
			if (m_bAutoMinor)
				applyAutoBounds();
		}
	}


	@Override
	public void setIntersection(double intersection, boolean bAuto) throws SheetException {
		boolean markDirty = false;
		// A manual crossing goes through adjustToScale with rounding down, so in log mode 500 is
		// stored as exponent 2. refresh runs only if the value or the auto flag changed.
		if(!bAuto){
			intersection = adjustToScale(intersection, false, true);
			if (m_dIntersection != intersection) {
				m_dIntersection = intersection;
				markDirty = true;
			}
		}
		if (m_bAutoIntersection != bAuto) {
			m_bAutoIntersection = bAuto;
			markDirty = true;
		}
		if (markDirty)
			refresh(false);
	}
	

	@Override
	public void setLogarithmic(boolean bLogarithmic) throws SheetException {
		if(m_bLogarithmic != bLogarithmic ){
			m_bLogarithmic = bLogarithmic;
			// Everything is invalidated, including the cached data range, because fetchDataRange
			// passes the log flag to the chart when reading min and max.
			onScaleTypeChanged();
		}
	}


	@Override
	public void setMajorUnit(double value) throws SheetException {
		// Ignored while the major unit is automatic; otherwise the value is checked and stored in
		// scale units, and refresh runs only on change.
		if (!m_bAutoMajor) {
			value = adjustToScale(value, true, true);
			if (m_dMajorUnit != value) {
				m_dMajorUnit = value;
				refresh(false);
			}
		}
	}


	public boolean setMaximum(double value) throws SheetException{
		// Rounds up in log mode (500 becomes exponent 3) and does not refresh; the caller decides
		// from the returned flag. setMinimum rounds down instead.
		value = adjustToScale(value, false, false);
		if (m_dMaximum != value) {
			m_dMaximum = value;
			return true;
		}
		return false;
	}


	public boolean setMinimum(double value) throws SheetException{
		value = adjustToScale(value, false, true);
		if (m_dMinimum != value) {
			m_dMinimum = value;
			return true;
		}
		return false;
	}


	@Override
	public void setMinAndMax(double min, double max) throws SheetException{
		// The order check applies only when both bounds are manual; with one auto bound, min and
		// max are not compared. Only manual bounds are written, and a single refresh covers both.
		if (!(m_bAutoMin || m_bAutoMax) && (min >= max))
			throwBadArgument();
		boolean markDirty = false;
		if ((m_bAutoMin) == false && setMinimum(min))
			markDirty = true;
		if ((m_bAutoMax) == false && setMaximum(max))
			markDirty = true;
		if (markDirty)
			refresh(false);
	}


	@Override
	public void setMinorUnit(double dMinorUnit) throws SheetException{
		if(!m_bAutoMinor){
			dMinorUnit = adjustToScale(dMinorUnit, true, true);
			if (m_dMinorUnit != dMinorUnit) {
				m_dMinorUnit = dMinorUnit;
				refresh(false);
			}
		}
	}


	@Override
	public void updateValues() {
		resizeLevels(1);
		ObjectArray2 mainLevel = this.getMainLevel();
		// The main level is refilled with one entry per major cursor step.
		setValueArraySize(mainLevel, 0);
		// The main level is emptied before the cursor values are added.
		for (NumberCursor cur = startCursor(true); cur != null; cur = nextCursor())
			addValue(mainLevel, cur.value);
		// Minor values are computed only when a minor grid or tick will be drawn; otherwise the
		// list is cleared.
		if (chart.m_minorGrid.isVisible() == false
			&& chart.m_minorTick.isVisible() == false)
			minorValues.clear();
		else {
			minorValues.setSize(0, false);
			for (NumberCursor cur = startCursor(false); cur != null; cur = nextCursor())
				minorValues.add(cur.value);
		}
	}


	@Override
	public void validate() {
		// Log axes are rounded to whole decades, and linear axes are scaled to at most 10 major
		// intervals. updateValues must follow, so that the tick lists match the new bounds.
		if (!validated) {
			if (m_bLogarithmic)
				roundBounds();
			else
				scaleLinear(10);
			updateValues();
			validated = true;
		}
	}


	@Override
	public FormatBuffer valueToBufferForLayout(int layoutIndex, int layoutSeries, FormatBuffer buffer) {
		return formatValueAt(layoutIndex, layoutSeries, buffer);
	}


	double adjustToScale(double value, boolean bUnit, boolean inf) throws SheetException {
		// Converts user input into stored scale units and rejects bad input through
		// throwBadArgument. In log mode a unit below 10, or a bound at or below 0, is rejected;
		// the log10 is then floored when inf is set and ceiled otherwise, so 500 gives 2 or 3. In
		// linear mode only units must be positive, and the value is returned unchanged.
		if (m_bLogarithmic) {
			if (bUnit) {
				if (value < 10)
					throwBadArgument();
			}
			else if (value <= 0)
				throwBadArgument();
			value = getSeriesCount(value);
			value = inf ? MathUtil.floor(value) : MathUtil.ceil(value);
		}
		else {
			if (bUnit && value <= 0)
				throwBadArgument();
			value = getSeriesCount(value);
		}
		return value;
	}


	@Override
	NumberFormatSpec getCellValueFormat(final int level) {
		// Percent axes use the chart model's number format. Otherwise the format comes from the
		// first point of the first indexed series: the Y format for a nonzero axis type, the X
		// format for zero. With no series or no points the result is null.
		NumberFormatSpec cf = null;
		Plot obPlotGroup = getPlotArea();
		if(doPercent())
			cf = getChartModel().getNumberFormat();
		else if (obPlotGroup.getSeriesCount() > 0) {
			Series series = obPlotGroup.getFirstIndexedSeries();
			if (series.getDataPointCount() > 0) {
				SeriesPoint ob = series.getFirstDataPoint();
				cf = getAxisType() != 0
				? ob.getYValueFormat()
				: ob.getXValueFormat();
			}
		}
		return cf;
	}
	
	@Override
	void resetDefaults(){
		super.resetDefaults();
		dataMin = 0;
		dataMax = 1;
		m_dMinimum = 0;
		m_dMaximum = 1;
		m_dMajorUnit = 1;
		m_dMinorUnit = 0.2;
		rangeFetched = validated = false;
		m_bLogarithmic = false;
		m_bAutoMax = m_bAutoMin = m_bAutoMajor = m_bAutoMinor = true;
	}


	@Override
	void refresh(boolean removeGrid) {
		// Clearing validated makes the next validate rescale and rebuild the ticks.
		validated = false;
		setGridDirty(true);
		super.refresh(removeGrid);
	}


	@Override
	void invalidate(boolean visible) {
		setGridDirty(true);
		super.invalidate(visible);
	}


	private void onScaleTypeChanged() {
		validated = false;
		setGridDirty(true);
		rangeFetched = false;
		fetchDataRange();
		refresh(false);
	}


	private void applyAutoBounds() {
		// fetchDataRange acts only when min or max is automatic and no range is cached, so turning
		// on an auto unit while a range is cached only refreshes.
		fetchDataRange();
		refresh(false);
	}


	boolean hasAutoBounds() {
		return m_bAutoMin || m_bAutoMax || m_bAutoMajor || m_bAutoMinor;
	}


	@Override
	CellValue getValueAt(final int layoutIndex, final int layoutSeries) {
		CellValue ob;
		// Without data-source levels, values come from the base class; percent axes divide by 100,
		// so 50 becomes 0.5.
		if (levels.isEmpty()) {
			ob = super.getValueAt(layoutIndex, layoutSeries);
			if(doPercent())
				ob = getChartModel().getNumberCell(ob.getNumber() / 100);
		}
		else
			ob = (CellValue)((ObjectArray2)levels.getObject(layoutIndex)).getObject(layoutSeries);
		return ob;
	}

	@Override
	void updateData() {
		// Forces a fresh data range before the data source fills levels for this axis type and
		// index.
		rangeFetched = false;
		fetchDataRange();
		getDataSource().getAxisScaleValues(this.getAxisType(), getAxisIndex(), levels);
	}


	private void fetchDataRange() {
		// Reads the chart's extremes only when needed, then validates at once, so the bounds are
		// recomputed from the new range within this call.
		if (!rangeFetched) {
			if (m_bAutoMin || m_bAutoMax) {
 {
					dataMin = chart.getValueMin(m_bLogarithmic);
					dataMax = chart.getValueMax(m_bLogarithmic);
				}
				rangeFetched = true;
				validated = false;
				validate();
			}
		}
	}


	private NumberCursor startCursor(final boolean bMajor) {
        cursor.reset(bMajor);
        // Returns null when there are no steps; the first value skips the isSkipped check that
        // nextCursor applies.
        return cursor.getCount() <= 0 ? null : advanceCursor();
    }


	private NumberCursor nextCursor() {
        if(++cursor.index < cursor.getCount()) {
            cursor = advanceCursor();
            // Skipped entries are passed over recursively, so the caller sees only the next
            // unskipped value, or null at the end.
            return cursor.isSkipped() ? nextCursor() : cursor;
        }
        return null;
    }


	private NumberCursor advanceCursor() {
		// Logarithmic minor ticks: ten steps per decade, scaled from the decade's base value
		if (m_bLogarithmic && !cursor.major) {
			int ten = (int)(cursor.index / 10 * m_dMinorUnit);
			int i = cursor.index % 10;
			if (i == 0)
				cursor.decadeBase = getSize(m_dMinimum + ten);
			double quot = Math.pow(i + 1, m_dMinorUnit);
			cursor.setValue(quot * cursor.decadeBase);
			return cursor;
		}
		// Ticks are evenly spaced in stored units: minimum 0, unit 5 and index 3 give 15, and in
		// log mode getSize turns exponent 3 into 1000.
		double step = cursor.major ? m_dMajorUnit : m_dMinorUnit;
		cursor.setValue(getSize(m_dMinimum + step * cursor.index));
		return cursor;
	}

	@Override
	public void scaleLinear(int maxTicks) {
		// Recomputes only when something is automatic; the tick counts at the end are refreshed
		// either way.
		if (hasAutoBounds()) {
			double dMinimum = m_dMinimum;
			double dMaximum = m_dMaximum;
			double dMajorUnit = m_dMajorUnit;
			double dMinorUnit = m_dMinorUnit;
			boolean bMinChanged = false, bMaxChanged = false;
			double min = dataMin;
			double max = dataMax;
			boolean isBothAuto = isBothAuto();
			// Percent axes skip both the padding and the margins. 3-D and polar charts still pad
			// the minimum of narrow ranges but get no 5% margins.
			boolean usesValueMin = !doPercent();
			boolean usesValueMax = usesValueMin && usesValueMax();
			// Narrow data ranges away from zero get padded instead of extended to zero
			if ((usesValueMax || usesValueMin) && isBothAuto && min != max){
				if (min > 0 && max > 0) {
					if (min * 1.2 >= max) {
						double amplitude = max - min;
						if (usesValueMax) {
							max += amplitude * 0.049999999999997;
							bMaxChanged = true;
						}
						if (usesValueMin) {
							min -= amplitude * 0.666666666666667;
							bMinChanged = true;
						}
					}
				}
				else if (min < 0 && max < 0 && MathUtil.fabs(max) * 1.2 >= MathUtil.fabs(min)) {
					double amplitude = max - min;
					if (usesValueMax) {
						min -= amplitude * 0.049999999999997;
						bMinChanged = true;
					}
					if (usesValueMin) {
						max += amplitude * 0.666666666666667;
						bMaxChanged = true;
					}
				}
			}
			// Otherwise the range is stretched to include zero; a negative min or positive max
			// gains a 5% margin when usesValueMax holds, so data 3 to 47 becomes 0 to 49.35.
			if (!bMinChanged) {
				if (min > 0) min = 0;
				else if (usesValueMax) {
					min *= 1.049999999999997;
				}
			}
			if (!bMaxChanged) {
				if (max < 0) max = 0;
				else if (usesValueMax) {
					max *= 1.049999999999997;
				}
			}
			// A zero span is widened by one, so the unit search never works from an empty range.
			if (min == max)
				++max;
			int iAttempt;
			// Tries fewer intervals on each pass until the span fits within maxTicks major units.
			// Each pass divides the span by iAttempt, splits the result into mantissa and power of
			// ten, and picks 1, 2, 5 or 10 by the thresholds. Example: 0 to 49.35 over 10 gives
			// 4.935, power 1, mantissa below 7.071, so the unit is 5.
			for (iAttempt = maxTicks; iAttempt > 0; --iAttempt) {
				if (m_bAutoMajor) {
					double amp = MathUtil.fabs((m_bAutoMax ? max : m_dMaximum) - (m_bAutoMin ? min : m_dMinimum)) / iAttempt;
					int nExp = (int)MathUtil.log10(amp);
					// (int) truncates toward zero, so spans below 1 need one lower exponent to
					// keep the mantissa at 1 or more; 0.17 gives exponent -1 and mantissa 1.7.
					if (amp < 1)
						--nExp;
					double fDelta = MathUtil.pow10(nExp);
					amp /= fDelta;
					int iIndex;
					for (iIndex = 0; iIndex < 3; ++iIndex)
						if (amp < thresholds[iIndex])
							break;
					dMajorUnit = unitMultipliers[iIndex] * fDelta;
					if (!m_bAutoMinor)
						dMajorUnit = Math.max(dMajorUnit, dMinorUnit);
				}
				// An auto bound snaps outward to a whole unit. Against a manual opposite bound, it
				// is then set a whole number of units away from that bound: max 50, unit 5 and min
				// 0 give 50 - 50 = 0.
				if (m_bAutoMin) {
					dMinimum = getAxisType(min, dMajorUnit, usesValueMax);
					if (!m_bAutoMax)
						dMinimum = dMaximum - getAxisScaleValues(dMaximum, dMinimum, dMajorUnit);
				}
				if (m_bAutoMax) {
					dMaximum = getAxisType(max, dMajorUnit, usesValueMax);
					if (!m_bAutoMin)
						dMaximum = dMinimum + getAxisScaleValues(dMaximum, dMinimum, dMajorUnit);
				}
				// Keeps at least one unit between the bounds when snapping makes them cross.
				if (dMinimum >= dMaximum)
					dMinimum = dMaximum - dMajorUnit;
				// A manual major unit ends the search after one pass.
				if (!m_bAutoMajor || (dMaximum - dMinimum) / dMajorUnit <= maxTicks)
					break;
			}
			// When the search ran down to one attempt or fewer, a single interval spans the whole
			// range.
			if (iAttempt <= 1)
				dMajorUnit = dMaximum - dMinimum;
			// An auto minor unit is a fifth of the major; a manual one is capped at the major
			// unit.
			if (m_bAutoMinor)
				dMinorUnit = dMajorUnit / 5;
			else
				dMinorUnit = Math.min(dMajorUnit, dMinorUnit);
			// Both units are then capped so that neither yields more than 500 steps across the
			// range.
			dMajorUnit = getDataPointCount(dMajorUnit, dMinimum, dMaximum);
			dMinorUnit = getDataPointCount(dMinorUnit, dMinimum, dMaximum);
			m_dMinimum = dMinimum;
			m_dMaximum = dMaximum;
			m_dMajorUnit = dMajorUnit;
			m_dMinorUnit = dMinorUnit;
		}
		// Tick counts include both ends. The small tolerance absorbs rounding: 0.6 / 0.2 evaluates
		// just under 3 and would otherwise lose a tick.
		cursor.majorCount = (int)((m_dMaximum - m_dMinimum) / m_dMajorUnit + 0.00002) + 1;
		cursor.minorCount = (int)((m_dMaximum - m_dMinimum) / m_dMinorUnit + 0.00002) + 1;
	}


	private double getAxisScaleValues(double value, double origin, double step) {
		// Distance rounded up to whole steps: value 47, origin 0 and step 5 give 50.
		return step * (int)MathUtil.ceil(MathUtil.fabs(value - origin) / step);
   	}


	private double getAxisType(double value, double step, boolean isValueMax) {
		// Moves a value away from zero to the next multiple of step beyond it, or keeps it when
		// isValueMax is false and it already lies on a multiple. With step 5, 47 gives 50, and 50
		// gives 55 with isValueMax or 50 without. Zero stays zero.
		double nValue = 0;
		if (value != 0) {
			double steps = MathUtil.fabs(value) / step;
			int iInc = (int)(steps + 1);
			if (!isValueMax && (steps + 1) - iInc < 0.00002) {
				--iInc;
			}
			nValue = iInc * step;
			if (value < 0)
				nValue = -nValue;
		}
		return nValue;
    }


	// Caps the number of steps between min and max at 500
	private double getDataPointCount(double unit, double min, double max) {
		// Example: a span of 1000 with unit 1 becomes unit 2.
		double nDelta = max - min;
		if (nDelta / unit > 500)
			unit = nDelta / 500;
		return unit;
	}


	private boolean isBothAuto() {
		return m_bAutoMin && m_bAutoMax;
	}

	private void roundBounds() {
		// Works in exponents: the data logs are ordered, stretched to include exponent 0, and
		// snapped to whole decades, with an auto major unit of one decade. Data 3 to 4500 gives
		// exponents 0.48 to 3.65, so bounds 0 to 4, that is 1 to 10000.
		if (hasAutoBounds()) {
            double minVal = m_dMinimum;
            double maxVal = m_dMaximum;
            double step = m_dMajorUnit;
            double secondaryStep = m_dMinorUnit;
            double min = getSeriesCount(dataMin),
                   max = getSeriesCount(dataMax);
            if (min > max) {
				double temp = min;
				min = max;
				max = temp;
			}
            if (min > 0) min = 0;
			if (max < 0) max = 0;
            if (min == max) max += 1;
            if (m_bAutoMajor) step = 1;
			if (m_bAutoMin) {
                minVal = MathUtil.floor(min);
				if (!m_bAutoMax)
					minVal = maxVal - step * MathUtil.ceil((maxVal - minVal) / step);
			}
			if (m_bAutoMax) {
				 maxVal = MathUtil.ceil(max);
                 if (!m_bAutoMin)
                     maxVal = minVal + step * MathUtil.ceil((maxVal - minVal) / step);
			}
			if (isBothAuto())
				maxVal = minVal + step * MathUtil.ceil((maxVal - minVal) / step);
			// An auto minor unit equals the major, so advanceCursor spreads ten minor steps across
			// each decade.
			if (m_bAutoMinor) secondaryStep = step;
			m_dMinimum = minVal;
			m_dMaximum = maxVal;
			m_dMajorUnit = step;
			m_dMinorUnit = secondaryStep;
		}
		cursor.majorCount = (int)((m_dMaximum - m_dMinimum) / m_dMajorUnit + 0.00002) + 1;
		// Ten minor steps per minor unit, matching the decade loop in advanceCursor.
		cursor.minorCount = (int)((m_dMaximum - m_dMinimum) / m_dMinorUnit) * 10;
}


	
	private double getSeriesCount(double d) {
		// Maps a value into stored units: log10 in log mode, where zero or negative input maps to
		// 0.
		return m_bLogarithmic ? (d <= 0 ? 0 : MathUtil.log10(d)) : d;
	}


	
	private double getSize(double d) {
		// Inverse of getSeriesCount; the exponent is truncated to an integer first, so stored
		// exponent 2.7 maps to 100.
		return m_bLogarithmic ? MathUtil.pow10((int)d) : d;
	}


	
	private boolean usesValueMax() {
		// Margins beyond the data are applied only for charts that are neither 3-D nor polar.
		return !do3Dimensional() && !getChartModel().usesAxesPolar();
	}


	public void setValueScaleDisplayUnit(short displayUnit, short unitCode) {
		this.displayUnit = displayUnit;
        this.displayUnitValue = unitCode;
	}
}
