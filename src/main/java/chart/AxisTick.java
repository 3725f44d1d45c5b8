package chart;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Tick marks of an axis: the mark style (0 none, 1 inside, 2 outside, 3 cross) and, for the major
 * ticks, the position of the tick labels. Changes mark the axis scale dirty like its grid lines.
 */
public class AxisTick extends LineFormat
{
	public short m_sStyle;
	public short m_sLabelPosition;

	private Axis axis;
	private short defaultStyle;

	AxisTick(Axis axis)
	{
		this.axis = axis;
	}

	protected AxisTick(AxisTick other, CopyContext cc)
	{
		super(other, cc);
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext cc)
	{
		return new AxisTick(this, cc);
	}

	@Override
	public void sharedCopy(ValueComparable rhs, CopyContext cc)
	{
		AxisTick other = (AxisTick)rhs;
		m_sStyle = other.m_sStyle;
		m_sLabelPosition = other.m_sLabelPosition;
		defaultStyle = other.defaultStyle;
		super.sharedCopy(rhs, cc);
		// The owning axis is looked up as its copy in the same context, so the copy marks its own
		// axis dirty.
		axis = (Axis)ChartValidator.getDstCopy(other.axis, cc);
	}

	public short getLabelPosition()
	{
		return m_sLabelPosition;
	}

	public void setLabelPosition(short position)
	{
		// Setting the same position again leaves the scale clean.
		if(m_sLabelPosition != position)
		{
			m_sLabelPosition = position;
			axis.m_scale.markAxisDirty(false);
		}
	}

	/** the mark style is the one the axis starts with */
	public boolean isDefaultStyle()
	{
		return m_sStyle == defaultStyle;
	}

	public short getStyle()
	{
		return m_sStyle;
	}

	/**
	 * A tick is drawn when it has a mark style and a line.
	 */
	@Override
	public boolean isVisible()
	{
		// Style 0 means no marks, so a tick whose line is visible still draws nothing.
		return m_sStyle != 0 && super.isVisible();
	}

	void reset(short style)
	{
		m_sStyle = style;
		// Keeping the style as the default makes isDefaultStyle true right after a reset.
		defaultStyle = style;
		// Labels sit next to the axis by default.
		m_sLabelPosition = 3;
		m_line.setAuto();
	}

	@Override
	Chart2 getChart()
	{
		return axis.getChart();
	}

	@Override
	void onVisibilityChanged()
	{
		axis.m_scale.markAxisDirty(false);
	}
}
