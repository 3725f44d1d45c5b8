/*
 * Adds a print-size field to the driver print settings. init defaults to landscape with print size
 * 3. copy takes the extra field before delegating to the base copy.
 */
package chart;

import app.printing.PrintDriverSettings;
import sheet.core.CopyContext;
import sheet.core.NumberFormatSettings;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class PrintSettings extends PrintDriverSettings {
	public short m_sPrintSize;

	public PrintSettings() {
	}

	protected PrintSettings(PrintSettings cpy, CopyContext context) {
		super(cpy, context);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		return new PrintSettings(this, context);
	}

	@Override
	public void copy(ValueComparable o, CopyContext context) {
		m_sPrintSize = ((PrintSettings) o).m_sPrintSize;
		super.copy(o, context);
	}

	@Override
	public void init(NumberFormatSettings settings2) {
		super.init(settings2);
		m_bLandscape = true;
		m_sPrintSize = 3;
	}

	/**
	 * Overrides the base change notification with no action.
	 */
	@Override
	public void modified() {
	}
}
