package chart;

import sheet.core.CopyContext;
import sheet.core.FormatBuffer;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

/**
 * Scale of discrete values taken from the data source, one per category. On its own it is the
 * series (depth) scale of a 3-D chart; the category scale extends it. Labels and ticks can be
 * thinned out by a frequency, which is chosen automatically unless set.
 */
public class CategoryAxis extends ChartAxis
{
	public int m_iLabelFrequency;
	public int m_iTickFrequency;
	public boolean m_bAutoLabelFrequency;
	private int offset;

	CategoryAxis(Axis axis)
	{
		super(axis);
		resetDefaults();
	}

	protected CategoryAxis(CategoryAxis other, CopyContext cc)
	{
		super(other, cc);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext cc)
	{
		return new CategoryAxis(this, cc);
	}

	@Override
	public void copy(ValueComparable rhs, CopyContext cc)
	{
		CategoryAxis other = (CategoryAxis)rhs;
		m_iLabelFrequency = other.m_iLabelFrequency;
		m_iTickFrequency = other.m_iTickFrequency;
		m_bAutoLabelFrequency = other.m_bAutoLabelFrequency;
		offset = other.offset;
		super.copy(rhs, cc);
	}

	public void init(CategoryAxis other)
	{
		super.init(other);
		m_iLabelFrequency = other.m_iLabelFrequency;
		m_iTickFrequency = other.m_iTickFrequency;
		m_bAutoLabelFrequency = other.m_bAutoLabelFrequency;
		offset = other.offset;
	}

	void resetDefaults()
	{
		m_iLabelFrequency = 1;
		m_iTickFrequency = 1;
		m_bAutoLabelFrequency = true;
		offset = 0;
	}

	@Override
	void initDefaults()
	{
		super.initDefaults();
		resetDefaults();
	}

	final Axis getOwnerAxis()
	{
		return chart;
	}

	final Axis getOwner()
	{
		return chart;
	}

	/** the scale that counts the categories: this one */
	CategoryAxis getScale()
	{
		return this;
	}

	/**
	 * highest category value: the number of categories; extended, the categories past the data points,
	 * of which a category axis has none (the values loaded by an earlier drawing are not counted again)
	 */
	double getMaxValue(boolean extended)
	{
		return extended ? 0 : getValueCount();
	}

	boolean isSingleCategory()
	{
		// Zero categories also count as a single category.
		return getValueCount() <= 1;
	}

	void markDirty(boolean scale)
	{
		markAxisDirty(scale);
	}

	// ------------------------------------------------------------------
	// settings
	// ------------------------------------------------------------------

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		if(this.offset != offset)
		{
			this.offset = offset;
			markDirty(false);
		}
	}

	public int getTickLabelFrequency()
	{
		return m_iLabelFrequency;
	}

	public void setTickLabelFrequency(int frequency)
	{
		// Any explicit frequency turns automatic fitting off, even an unchanged one, so later
		// layouts keep it.
		m_bAutoLabelFrequency = false;
		if(m_iLabelFrequency != frequency)
		{
			m_iLabelFrequency = frequency;
			markDirty(false);
		}
	}

	@Override
	public int getLabelFrequency() throws SheetException
	{
		return m_iLabelFrequency;
	}

	@Override
	public void setLabelFrequency(int frequency) throws SheetException
	{
		// The value is checked before automatic fitting is switched off.
		if(!ChartValidator.checkCategoryScaleValue(frequency))
			throwBadArgument();
		setTickLabelFrequency(frequency);
	}

	@Override
	public int getTickFrequency() throws SheetException
	{
		return m_iTickFrequency;
	}

	@Override
	public void setTickFrequency(int frequency) throws SheetException
	{
		if(!ChartValidator.checkCategoryScaleValue(frequency))
			throwBadArgument();
		if(m_iTickFrequency != frequency)
		{
			m_iTickFrequency = frequency;
			// A tick frequency change marks only the grid, not the labels.
			setGridDirty(true);
		}
	}

	// ------------------------------------------------------------------
	// layout
	// ------------------------------------------------------------------

	@Override
	public short getType()
	{
		return 3;
	}

	/** series sit between the tick marks */
	@Override
	public boolean doCrossBetween()
	{
		return true;
	}

	@Override
	public boolean doOptimizeLabelFrequency()
	{
		return m_bAutoLabelFrequency;
	}

	@Override
	public boolean isScaledForLayout()
	{
		// With an automatic frequency, initDelegate steps the scale instead of validating it.
		return m_bAutoLabelFrequency;
	}

	/**
	 * One division per category between ticks, or one less when the points sit on the ticks;
	 * never fewer than one.
	 */
	@Override
	public int getMajorDivisionsForLayout()
	{
		int count = getValueCount();
		// doCrossBetween is true here, so the decrement applies only where a subclass puts points
		// on the ticks.
		if(!doCrossBetween())
			count--;
		// 0 categories still give 1 division.
		return Math.max(count, 1);
	}

	/** every label-frequency-th category gets a label */
	@Override
	public int getLabelCountForLayout()
	{
		int frequency = Math.max(m_iLabelFrequency, 1);
		// Ceiling division: 10 categories at frequency 3 give 4 labels. A frequency below 1 counts
		// as 1.
		return (getValueCount() + frequency - 1) / frequency;
	}

	@Override
	public int getLabelIndexFromLayoutIndex(int layoutIndex)
	{
		// Layout index 2 at frequency 3 is category 6.
		return layoutIndex * Math.max(m_iLabelFrequency, 1);
	}

	@Override
	public int getTickIndexFromLayoutIndex(int layoutIndex, boolean forward)
	{
		return layoutIndex * Math.max(m_iTickFrequency, 1);
	}

	/** ticks bound every tick-frequency-th division, both ends included; no minor ticks */
	@Override
	public int getTickCountForLayout(boolean major)
	{
		if(!major)
			return 0;
		// 9 divisions at tick frequency 3 give 4 ticks, at 0, 3, 6 and 9.
		return getMajorDivisionsForLayout() / Math.max(m_iTickFrequency, 1) + 1;
	}

	@Override
	public FormatBuffer valueToBufferForLayout(int level, int layoutIndex, FormatBuffer buffer)
	{
		return formatValueAt(level, getLabelIndexFromLayoutIndex(layoutIndex), buffer);
	}

	/**
	 * With an automatic frequency, one category in step is labelled: the label layout raises the
	 * step from 1 until the labels no longer collide.
	 */
	@Override
	public void scaleLinear(int step)
	{
		// A step of 0 or less, or a fixed frequency, leaves the frequency as it is.
		if(m_bAutoLabelFrequency && step > 0)
			m_iLabelFrequency = step;
	}

	@Override
	void updateData()
	{
		// Category values are fetched by axis type and index straight into the label levels.
		getDataSource().getAxisScaleValues(getAxisType(), getAxisIndex(), getLabelLevelsArray());
	}

	/**
	 * Values come only from updateData, so the update in initDelegate does nothing for this scale.
	 */
	@Override
	public void updateValues()
	{
	}

	@Override
	public void validate()
	{
	}
}
