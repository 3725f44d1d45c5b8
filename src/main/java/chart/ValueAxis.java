/*
 * An axis whose index and type are both 0 and whose orientation is the opposite of the plot's. Its
 * limits come from the axis group, with true asking for the minimum and false for the maximum.
 * Changing the scale type is rejected unless the chart uses scale types and ChartValidator accepts
 * the value. An actual change updates every plot series, flags the data source for validation and
 * marks the axis dirty.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class ValueAxis extends Axis
{

	ValueAxis(AxisGroup2 group)
	{
		super(group);
	}

	protected ValueAxis(ValueAxis other, CopyContext c)
	{
		super(other, c);
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext c)
	{
		return new ValueAxis(this, c);
	}

	@Override
	public void sharedCopy(ValueComparable src, CopyContext c)
	{
		super.sharedCopy(src, c);
	}

	@Override
	public void createDefaultScale()
	{
		if(m_scale == null || !isCategoryScale())
			m_scale = new CategoryAxis2(this);
	}

	@Override
	public boolean getDefaultScaleReverseOrder()
	{
		// Reversed by default only when the axis is horizontal and the chart belongs to the symbol
		// family.
		return !isVertical() && getChart().isSymbolFamily();
	}

	@Override
	public int getIndex()
	{
		return 0;
	}

	@Override
	public short getType()
	{
		return 0;
	}

	@Override
	public double getValueMax(boolean bFinite)
	{
		return axes.getAxesLimit(false, bFinite);
	}

	@Override
	public double getValueMin(boolean bFinite)
	{
		return axes.getAxesLimit(true, bFinite);
	}

	@Override
	public boolean isVertical()
	{
		return !getPlot().isVertical();
	}

	@Override
	public void setScaleType(short sScaleType)
		throws SheetException
	{
		if(!getChart().usesScaleType() || !ChartValidator.checkScaleType(sScaleType))
			throwBadArgument();
		if(getScaleType() != sScaleType)
		{
			updateScaleType(sScaleType);
			getPlot().updateAllSeries();
			getChart().m_bDataSourceNeedsValidated = true;
			markDirty(true);
		}
	}

	@Override
	void updateTicksForType(short sOldScale, short sNewScale, boolean bTickOff)
	{
		super.updateTicksForType(sOldScale, sNewScale, bTickOff);
		// A new scale of 8 or 9 selects scale type 1, and 6, 7 or 10 to 13 select type 0. A new
		// scale of 0 to 5 selects type 0 only when the old scale was 8 or 9; otherwise the type is
		// left as it is.
		switch(sNewScale)
		{
		default:
			break;

		case 8:
		case 9:
			updateScaleType((short)1);
			break;

		case 6:
		case 7:
		case 10:
		case 11:
		case 12:
		case 13:
			updateScaleType((short)0);
			break;

		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			if(sOldScale == 9 || sOldScale == 8)
				updateScaleType((short)0);
			break;
		}
	}
}
