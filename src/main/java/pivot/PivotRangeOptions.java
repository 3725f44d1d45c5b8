/*
 * Holds the option values of one pivot range: its name, its error and null display strings, its
 * page wrap count, and its layout, total and print flags. Every getter and setter wraps its field
 * access between getLock and releaseLock of the PivotLocation given at construction. The
 * constructor fills in defaults, copyFrom loads the values from a PivotRangeImpl, and copyTo
 * writes them back to one, so values edited here take effect on a range through copyTo.
 */
package pivot;

import sheet.core.MutableText;
import sheet.core.SharedContext;

/**
 * <p>
 * This class contains information describing options that affect the behavior specific to a pivot range.
 * </p>
 *
 */
public class PivotRangeOptions implements PivotTableOptions
{
	/**
	 * Supplies the lock, the sheet that gives the default name and is searched for duplicate
	 * names, and the workbook whose group compares names.
	 */
	private PivotLocation sheetView;
	
	//
	// General symbols
	private String name;

	//
	// Format options
	private boolean displayErrorString;
	private boolean displayNullString;
	private String errorString;
	private String nullString;
	/**
	 * setPageWrapCount keeps this within 0..255.
	 */
	private int pageWrapCount;

	//
	// PivotTable Options
	private boolean drillDownEnabled;
	private boolean preserveFormatting;
	private boolean repeatLabelsWhenPrinting;
	private boolean subtotalHiddenPageItems;
	private boolean useAcrossPageLayout;
	private boolean useAutoFormat;
	private boolean wantColumnGrandTotal;
	private boolean wantMergedLabels;
	private boolean wantPrintedTitles;
	private boolean wantRowGrandTotal;

	private boolean alwaysDisplayItems;
	
	/**
	 * Defaults: the sheet's default pivot range name, with the error string hidden, the null
	 * string shown, and both strings unset. Page wrap is 0. Drill-down, formatting preservation,
	 * label repetition, auto format, both grand totals and always-displayed items start on; the
	 * rest start off.
	 */
	protected PivotRangeOptions(PivotLocation so)
	{
		this.sheetView = so;

		// Initialise all the members.
		// 
		this.name = this.sheetView.getSheet().getPivotRangeDefaultName(null).toString();

		this.displayErrorString = false;
		this.displayNullString = true;
		this.errorString = null;
		this.nullString = null;
		this.pageWrapCount = 0;

		this.drillDownEnabled = true;
		this.preserveFormatting = true;
		this.repeatLabelsWhenPrinting = true;
		this.subtotalHiddenPageItems = false;
		this.useAcrossPageLayout = false;
		this.useAutoFormat = true;
		this.wantColumnGrandTotal = true;
		this.wantMergedLabels = false;
		this.wantPrintedTitles = false;
		this.wantRowGrandTotal = true;

		this.alwaysDisplayItems = true;
	}

	//----------------------------------------------------------------------
	
	public void getLock()
	{
		this.sheetView.getLock();
	}

	//----------------------------------------------------------------------
	
	public void releaseLock()
	{
		this.sheetView.releaseLock();
	}
	
	//----------------------------------------------------------------------

	public String getName()
	{
		// Getters read the field into a local between getLock and releaseLock and return it after
		// release; reading a field cannot throw, so they need no try/finally.
		this.getLock();

		String result = this.name;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public void setName(String name)
		throws PivotErrors, PivotError
	{
		this.getLock();

		// Unlike the other setters, this one uses try/finally, because both checks can throw and
		// the lock must be released on those paths too.
		try
		{
			SharedContext sc = this.sheetView.getWorkbook().getGroup();

			// An empty name, compared with the workbook group's case-insensitive equality, is
			// rejected.
			if (sc.equalsIgnoreCase(name, ""))
				throw new PivotErrors(PivotErrors.eInvalidPivotRangeName);

			// The duplicate lookup runs only when the new name differs from the current one
			// ignoring case. Renaming "Sales" to "SALES" skips it and succeeds, while choosing a
			// name another range on the sheet already uses throws.
			if (!sc.equalsIgnoreCase(name, this.name) &&
				this.sheetView.getSheet().getPivotRangeImpl(new MutableText(name)) != null)
				throw new PivotError(PivotError.eDuplicatePivotRangeName);

			this.name = name;
		}
		finally
		{
			this.releaseLock();
		}
	}

	//----------------------------------------------------------------------

	public boolean displayErrorString()
	{
		this.getLock();

		boolean result = this.displayErrorString;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public boolean displayNullString()
	{
		this.getLock();

		boolean result = this.displayNullString;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public String getErrorString()
	{
		this.getLock();

		String result = this.errorString;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public String getNullString()
	{
		this.getLock();

		String result = this.nullString;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public int getPageWrapCount()
	{
		this.getLock();

		int result = this.pageWrapCount;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public boolean isDrillDownEnabled()
	{
		this.getLock();

		boolean result = this.drillDownEnabled;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public boolean preserveFormatting()
	{
		this.getLock();

		boolean result = this.preserveFormatting;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public boolean repeatLabelsWhenPrinting()
	{
		this.getLock();

		boolean result = this.repeatLabelsWhenPrinting;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public boolean alwaysDisplayItems()
	{
		this.getLock();

		boolean result = this.alwaysDisplayItems;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public void setAlwaysDisplayItems(boolean value)
	{
		this.getLock();

		this.alwaysDisplayItems = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setDisplayErrorString(boolean value)
	{
		this.getLock();

		this.displayErrorString = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setDisplayNullString(boolean value)
	{
		this.getLock();

		this.displayNullString = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setErrorString(String value)
	{
		this.getLock();

		this.errorString = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setNullString(String value)
	{
		this.getLock();

		// An empty string is stored as null, so setNullString("") makes getNullString return null;
		// setErrorString has no such mapping.
		this.nullString = (value == null || value.length() == 0) ? null : value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setPageWrapCount(int value)
		throws PivotTableException
	{
		// Checked before the lock is taken, so a bad value throws without locking: 255 is
		// accepted, while 256 or -1 throws ePageWrapCountInvalid.
		if (value < 0 || value > 255)
			throw new PivotTableException(PivotTableException.ePageWrapCountInvalid);

		this.getLock();

		this.pageWrapCount = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setDrillDownEnabled(boolean value)
	{
		this.getLock();

		this.drillDownEnabled = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setPreserveFormatting(boolean value)
	{
		this.getLock();

		this.preserveFormatting = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setRepeatLabelsWhenPrinting(boolean value)
	{
		this.getLock();

		this.repeatLabelsWhenPrinting = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setSubtotalHiddenPageItems(boolean value)
	{
		this.getLock();

		this.subtotalHiddenPageItems = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setUseAcrossPageLayout(boolean value)
	{
		this.getLock();

		this.useAcrossPageLayout = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setUseAutoFormat(boolean value)
	{
		this.getLock();

		this.useAutoFormat = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setWantColumnGrandTotal(boolean value)
	{
		this.getLock();

		this.wantColumnGrandTotal = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setWantMergedLabels(boolean value)
	{
		this.getLock();

		this.wantMergedLabels = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setWantPrintedTitles(boolean value)
	{
		this.getLock();

		this.wantPrintedTitles = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public void setWantRowGrandTotal(boolean value)
	{
		this.getLock();

		this.wantRowGrandTotal = value;

		this.releaseLock();
	}

	//----------------------------------------------------------------------

	public boolean subtotalHiddenPageItems()
	{
		this.getLock();

		boolean result = this.subtotalHiddenPageItems;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public boolean useAcrossPageLayout()
	{
		this.getLock();

		boolean result = this.useAcrossPageLayout;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public boolean useAutoFormat()
	{
		this.getLock();

		boolean result = this.useAutoFormat;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public boolean wantColumnGrandTotal()
	{
		this.getLock();

		boolean result = this.wantColumnGrandTotal;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public boolean wantMergedLabels()
	{
		this.getLock();

		boolean result = this.wantMergedLabels;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public boolean wantPrintedTitles()
	{
		this.getLock();

		boolean result = this.wantPrintedTitles;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	public boolean wantRowGrandTotal()
	{
		this.getLock();

		boolean result = this.wantRowGrandTotal;

		this.releaseLock();

		return result;
	}

	//----------------------------------------------------------------------

	/**
	 * <p>Copies the options from the specified <code>PivotRangeImpl</code> object into this object.</p>
	 * 
	 * @param pr the <code>PivotRangeImpl</code> object to be copied from
	 */
	protected void copyFrom(final PivotRangeImpl pr)
	{
		// A null source leaves every field as it was.
		if (null == pr)
			return;

		// The source must have a name, which is converted with toString below.
		assert (pr.getName() != null);
		
		this.name = pr.getName().toString();

		this.displayErrorString = pr.getDisplayErrorString();
		this.displayNullString = pr.getDisplayNullString();

		// The error and null strings may be absent on the source; each null MutableText becomes a
		// null String here.
		MutableText mt;
		mt = pr.getErrorString();  // errorString
		this.errorString = null != mt ? mt.toString() : null;
		mt = pr.getNullString();  // nullString
		this.nullString = null != mt ? mt.toString() : null;

		this.pageWrapCount = pr.getPageWrapCount();
		this.drillDownEnabled = pr.isDrillDownEnabled();
		this.preserveFormatting = pr.getPreserveFormatting();
		this.subtotalHiddenPageItems = pr.getSubtotalHiddenPageItems();
		this.useAcrossPageLayout = pr.getUseAcrossPageLayout();
		this.useAutoFormat = pr.getUseAutoFormat();
		this.wantMergedLabels = pr.getMergeLabels();
		// The grand-total flags are paired crosswise: wantRowGrandTotal takes the range's column
		// grand total and wantColumnGrandTotal its row grand total. copyTo uses the same pairing,
		// so copyFrom followed by copyTo leaves both range flags unchanged.
		this.wantRowGrandTotal = pr.hasColumnGrandTotal();
		this.wantColumnGrandTotal = pr.hasRowGrandTotal();

		this.alwaysDisplayItems = pr.getAlwaysDisplayItems();
		
		// The two print options come from the range's print settings object rather than from the
		// range itself.
		this.wantPrintedTitles = pr.getPrintSettings().getPrintTitles();
		this.repeatLabelsWhenPrinting = pr.getPrintSettings().getRepeatLabels();
	}

	//----------------------------------------------------------------------

	/**
	 * <p>Copies the options of this object to the specified <code>PivotRangeImpl</code> object.</p>
	 * 
	 * @param pr the <code>PivotRangeImpl</code> object to be copied to
	 */
	protected void copyTo(PivotRangeImpl pr)
	{
		// pr must not be null; the assert checks this only when assertions are enabled.
		assert (null != pr);

		// Values are written straight to the range with no checks here; the name is not tested for
		// emptiness or duplicates the way setName tests it.
		pr.setName(this.name);

		pr.setDisplayErrorString(this.displayErrorString);
		pr.setDisplayNullString(this.displayNullString);
		pr.setErrorString(this.errorString);
		pr.setNullString(this.nullString);
		pr.setPageWrapCount(this.pageWrapCount);

		pr.setDrillDownEnabled(this.drillDownEnabled);
		pr.setPreserveFormatting(this.preserveFormatting);
		pr.setSubtotalHiddenPageItems(this.subtotalHiddenPageItems);
		pr.setUseAcrossPageLayout(this.useAcrossPageLayout);
		pr.setUseAutoFormat(this.useAutoFormat);
		pr.setHasColumnGrandTotal(this.wantRowGrandTotal);
		pr.setHasRowGrandTotal(this.wantColumnGrandTotal);
		pr.setMergeLabels(this.wantMergedLabels);

		pr.setAlwaysDisplayItems(this.alwaysDisplayItems);

		// Print options go to the range's print settings, mirroring copyFrom.
		pr.getPrintSettings().setPrintTitles(this.wantPrintedTitles);
		pr.getPrintSettings().setRepeatLabels(this.repeatLabelsWhenPrinting);

	}

}
