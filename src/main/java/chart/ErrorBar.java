/*
 * Computes and formats one of a series' four error bars: types 1 and 2 run in the X direction and
 * 3 and 4 in the Y direction, with 2 and 4 on the minus side. Plot values are cached and rebuilt
 * from the series' own plot values only when marked dirty, so every change of source, amount or
 * series must call markValuesDirty or refreshSeries before the next getPlotValues. Setters for
 * source, amount, end cap and line format also copy the setting to the counterpart bar on the
 * opposite side, keeping both sides of one direction alike.
 */
package chart;

import app.sheet.ResolvableFormula;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class ErrorBar extends LineFormat {
    /**
     * Bar type 1 to 4, fixing direction and side.
     */
    public short m_sType;
    /**
     * How the deviation is derived: 1 percent of the point value, 2 fixed amount, 3 standard
     * deviations.
     */
    public short m_sSource;
    public double m_dValue;
    public boolean m_bTeeTop;
    public boolean m_bVisible;
    private Series series;
    /**
     * Cache rebuilt lazily by getPlotValues; reset drops it.
     */
    private DataPointList computedValues;
    private boolean valuesDirty;
    public ResolvableFormula calcformula;

    ErrorBar(Series series, short errorBarType) {
        this.series = series;
        this.m_sType = errorBarType;
    }

    protected ErrorBar(ErrorBar source, CopyContext context) {
        super(source, context);
    }

    @Override
    public ResettableCopyable sharedNewInstance(CopyContext context) {
        return new ErrorBar(this, context);
    }

    @Override
    public void sharedCopy(ValueComparable other, CopyContext context) {
        ErrorBar errorBar = (ErrorBar) other;
        this.m_sType = errorBar.m_sType;
        this.m_sSource = errorBar.m_sSource;
        this.m_dValue = errorBar.m_dValue;
        this.m_bTeeTop = errorBar.m_bTeeTop;
        this.m_bVisible = errorBar.m_bVisible;
        super.sharedCopy(other, context);
        this.series = (Series) ChartValidator.getDstCopy(errorBar.series, context);
        this.markValuesDirty();
    }

    @Override
    public void delete() {
        this.reset();
        this.refreshSeries(true, true);
    }

    public int getIndex() {
        // Position of this bar in the owning series' error bar array.
        return this.series.getErrorBarsArray().find(this);
    }

    /**
     * Each computed point keeps the source coordinates and stores the bar end in its extra value.
     * For source 1 the deviation is a percentage of the point: y 50 with value 10 gives 5, so a
     * plus bar ends at 55. For source 2 it is m_dValue itself. Any other source leaves the points
     * as setValueCount left them.
     */
    public DataPointList getPlotValues() {
        if (this.valuesDirty) {
            if (this.computedValues == null) {
                this.computedValues = new DataPointList(3);
            }
            DataPointList sourceValues = this.series.getPlotValues();
            int pointCount = sourceValues.getValueCount();
            this.computedValues.setValueCount(pointCount, true, true);
            boolean isMinus = this.isMinus();
            boolean isXDirection = this.isXDirection();
            double mean;
            double deviation;
            int i;
            switch (this.m_sSource) {
                case 1:
                case 2:
                    for (i = 0; i < pointCount; ++i) {
                        DataPoint sourcePoint = sourceValues.getValue(i);
                        double pointX = sourcePoint.getXValue();
                        double pointY = sourcePoint.getYValue();
                        mean = isXDirection ? pointX : pointY;
                        deviation = this.m_sSource == 2 ? this.m_dValue : mean * this.m_dValue / 100.0;
                        double boundary = isMinus ? mean - deviation : mean + deviation;
                        DataPoint computedPoint = this.computedValues.getValue(i);
                        computedPoint.setXValue(pointX);
                        computedPoint.setYValue(pointY);
                        computedPoint.setExtraValue(boundary);
                    }
                    break;
                case 3:
                    // sample standard deviation, scaled by the error bar value
                    double sum = 0.0;
                    double sumSquares = 0.0;
                    for (i = 0; i < pointCount; ++i) {
                        DataPoint value = sourceValues.getValue(i);
                        double val = isXDirection ? value.getXValue() : value.getYValue();
                        sum += val;
                        sumSquares += val * val;
                    }
                    // Example with values 2, 4 and 6 and m_dValue 1: sum 12, squares 56, (3*56 -
                    // 144) / (3*2) = 4, root 2, mean 4, so the plus bar ends at 6. With a single
                    // point the divisor is zero and the deviation comes out NaN.
                    mean = sum / (double) pointCount;
                    deviation = Math.sqrt(((double) pointCount * sumSquares - sum * sum) / (double) (pointCount * (pointCount - 1))) * this.m_dValue;
                    for (i = 0; i < pointCount; ++i) {
                        DataPoint sourcePoint = sourceValues.getValue(i);
                        // Every computed point sits at the mean in the bar direction, keeping only
                        // its other coordinate from the series.
                        double x = isXDirection ? mean : sourcePoint.getXValue();
                        double y = isXDirection ? sourcePoint.getYValue() : mean;
                        double boundary = isMinus ? mean - deviation : mean + deviation;
                        DataPoint computedPoint = this.computedValues.getValue(i);
                        computedPoint.setXValue(x);
                        computedPoint.setYValue(y);
                        computedPoint.setExtraValue(boundary);
                    }
            }
            this.valuesDirty = false;
        }
        return this.computedValues;
    }

    public int getSeriesIndex() {
        return this.series.getIndex();
    }

    public short getSource() {
        return this.m_sSource;
    }

    public int getTeeTopSize() {
        // A fixed size regardless of the format.
        return 100;
    }

    public double getValue() {
        return this.m_dValue;
    }

    @Override
    public boolean isDefaultFormat() {
        return this.m_line.isAuto();
    }

    public boolean isMinus() {
        // Types 2 and 4 are the minus side.
        return this.m_sType == 2 || this.m_sType == 4;
    }

    public boolean isTeeTop() {
        return this.m_bTeeTop;
    }

    @Override
    public boolean isVisible() {
        return this.m_bVisible;
    }

    public boolean isXDirection() {
        return this.m_sType == 1 || this.m_sType == 2;
    }

    public boolean isYDirection() {
        return this.m_sType == 3 || this.m_sType == 4;
    }

    /**
     * Changes both this bar and its counterpart, marks both dirty and refreshes the series only if
     * the source actually changes.
     */
    public void setSource(short newSource) throws SheetException {
        if (this.m_sSource != newSource) {
            this.m_sSource = newSource;
            ErrorBar counterpart = this.getCounterpart();
            counterpart.m_sSource = newSource;
            counterpart.markValuesDirty();
            this.refreshSeries(true, true);
        }
    }

    public void setValue(double value) throws SheetException {
        // Negative amounts are reported through throwBadArgument; an unchanged value causes no
        // refresh.
        if (value < 0.0) {
            this.throwBadArgument();
        }
        if (this.m_dValue != value) {
            this.m_dValue = value;
            ErrorBar errorBar = this.getCounterpart();
            errorBar.m_dValue = value;
            errorBar.markValuesDirty();
            this.refreshSeries(true, true);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Nothing happens unless the series' plot group uses error bars in this bar's direction.
        // Hiding calls reset, which also discards the cached values.
        if (this.series.getPlotGroupImpl().usesErrorBars(this.isXDirection())) {
            if (this.m_bVisible != visible) {
                this.m_bVisible = visible;
                if (this.m_bVisible) {
                    super.setVisible(visible);
                } else {
                    this.reset();
                }
                this.refreshSeries(true, true);
            }
        }
    }

    @Override
    Chart2 getChart() {
        return this.series.getChart();
    }

    // the error bar on the opposite side in the same direction
    ErrorBar getCounterpart() {
        short counterpartType;
        switch (this.m_sType) {
            case 1:
                counterpartType = 2;
                break;
            case 2:
                counterpartType = 1;
                break;
            case 3:
                counterpartType = 4;
                break;
            default :
                // Any type other than 1, 2 or 3 maps to 3.
                counterpartType = 3;
        }
        return this.series.getErrorBarsImplFromType(counterpartType);
    }

    @Override
    void resetLine() {
        // Defaults: fixed amount of zero, end cap shown, bar hidden and its cache dropped.
        this.m_line.setAuto(false);
        this.m_sSource = 2;
        this.m_dValue = 0.0;
        this.m_bTeeTop = true;
        this.reset();
        this.markValuesDirty();
    }

    public void init(Series series) {
        this.m_line.init(series.m_backDrop.m_line);
    }

    @Override
    void onVisibilityChanged() {
        this.refreshSeries(false, false);
    }

    void refreshSeries(boolean repaint, boolean markDirty) {
        if (markDirty) {
            this.markValuesDirty();
            this.series.updateScales();
        }
        this.series.markLayoutDirty(repaint);
    }

    void markValuesDirty() {
        this.valuesDirty = true;
    }

    @Override
    void loadLineFrom(SeriesFormat line) {
        super.loadLineFrom(line);
        // The counterpart takes the same line so both sides of one direction look alike.
        this.getCounterpart().m_line.init(this.m_line);
    }

    void reset() {
        this.m_bVisible = false;
        this.computedValues = null;
    }

    void invalidate() {
        this.markValuesDirty();
    }

    /**
     * Unlike setSource, neither this nor setShowEndCap marks values dirty or refreshes the series.
     */
    public void setValueType(int valueType) {
        this.m_sSource = (short) valueType;
        this.getCounterpart().m_sSource = (short) valueType;
    }

    public void setShowEndCap(boolean isShow) {
        this.m_bTeeTop = isShow;
        this.getCounterpart().m_bTeeTop = isShow;
    }
}
