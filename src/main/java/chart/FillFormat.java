package chart;

import app.richtext.Brush;
import app.richtext.FillFormatBase;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/** fill of a chart element, with the flag that inverts the fill of negative bars */
public class FillFormat extends FillFormatBase {

	/** the chart whose palette the fill uses */
	private Chart2 chart;

	/** negative values of the series are filled inverted */
	private boolean invertNegative;

	/** construct an automatic fill for chart */
	public FillFormat(Chart2 chart) {
		super();
		this.chart = chart;
	}

	/** copy constructor */
	protected FillFormat(FillFormat other, CopyContext agent) {
		super(other, agent);
	}

	/** return a new copy of me made with agent */
	public ResettableCopyable newInstance(CopyContext agent) {
		return new FillFormat(this, agent);
	}

	/** copy from pos using agent */
	public void copy(ValueComparable pos, CopyContext agent) {
		// The flag is taken before the base settings. The chart is mapped through ChartValidator
		// with the agent rather than shared with the source.
		FillFormat other = (FillFormat)pos;
		this.invertNegative = other.invertNegative;
		super.copy(pos, agent);
		this.chart = (Chart2)ChartValidator.getDstCopy(other.chart, agent);
	}

	/** take every setting of other */
	public void init(FillFormat other) {
		this.invertNegative = other.invertNegative;
		// Passes no copy agent and leaves this fill's chart unchanged; only the settings are
		// taken.
		super.copy(other, null);
	}

	/** compare this and other */
	public boolean equals(FillFormat other) {
		// An overload, not an override of equals(Object); the chart is not compared.
		return super.equals(other) && invertNegative == other.invertNegative;
	}

	/** delete me */
	public void delete() {
		setNone();
	}

	/** is my fill empty */
	public boolean isNone() {
		// Hidden and none are one state, since setNone only clears visibility.
		return !isVisible();
	}

	/** set this fill to auto */
	public void setAuto() {
		setAuto(true);
	}

	/** set this fill to have no fill */
	public void setNone() {
		setVisible(false);
	}

	/** set this fill to no fill, or else to auto (ChartFormat.init: true means none) */
	public void setAutoOrNone(boolean none) {
		if (none)
			setNone();
		else
			setAuto();
	}

	/** the brush of a backdrop: automatic is the window background, palette white (1) */
	public Brush getBrush() {
		return getBrush(1);
	}

	public int getForeColor() {
		return getForegroundColor();
	}

	public int getBackColor() {
		return getBackgroundColor();
	}

	/** solid fill in the fore color; the back color is kept for a later pattern */
	public void setSolid(int fore, int back) {
		setSolid(fore);
		backColor = back;
	}

	public boolean isInvertNegative() {
		return invertNegative;
	}

	public void setInvertNegative(boolean invert) {
		invertNegative = invert;
	}

	/** the chart the fill belongs to */
	Chart2 getChart() {
		return chart;
	}
}
