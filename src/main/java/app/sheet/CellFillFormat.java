/*
 * Fill format for a cell range that adds a pivot range button flag, carries that flag through
 * copy, and relaxes property validation for fill properties.
 */
package app.sheet;

import app.richtext.FillProperties;
import app.richtext.FillFormatImpl;

public class CellFillFormat extends FillFormatImpl implements PivotRangeButtonHolder
{
	/**
	 * Copy constructor.
	 */
	protected CellFillFormat(CellFillFormat rhs, sheet.core.CopyContext ci)
	{
		super(rhs, ci);
	}

	/**
	 * Creates the format for the given parent.
	 */
	public CellFillFormat(RangeFormat parent)
	{
		super(parent);
	}

	/**
	 * Make a new instance of itself, copying the data.
	 */
	@Override
	public sheet.core.ResettableCopyable newInstance(sheet.core.CopyContext ci)
	{
		return new CellFillFormat(this, ci);
	}

    //-------------------------------------------------------------------------

	@Override
	public void copy(sheet.core.ValueComparable x, sheet.core.CopyContext ci)
	{
		// The flag is set before the inherited copy runs, so the source must be a CellFillFormat
		// or the cast throws.
		pivotRangeButton = ((CellFillFormat) x).pivotRangeButton;
		super.copy(x, ci);
	}

    //-------------------------------------------------------------------------

	public boolean isPivotRangeButton() { return pivotRangeButton; }

	public void setPivotRangeButton(boolean b)
	{
		pivotRangeButton = b;
		// The property is marked defined for either value, so setting false still counts as an
		// explicit setting.
		setDefineProp(ePivotRangeButton, true);
	}

    //-------------------------------------------------------------------------

	@Override
	public void validateProperty(sheet.core.PropertyFlags.EProperty property) throws sheet.core.StringException
	{
		try
		{
			super.validateProperty(property);
		}
		catch (sheet.core.StringException e)
		{
			// A failure from the inherited check is dropped only for fill properties; any other
			// property rethrows the same exception.
			if (!(property instanceof FillProperties.EProperty))
				throw e;
		}
	}

    //-------------------------------------------------------------------------
    // private

	private boolean pivotRangeButton;
}

//-------------------------------------------------------------------------
