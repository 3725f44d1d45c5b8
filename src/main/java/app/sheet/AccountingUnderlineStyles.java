package app.sheet;

import app.richtext.CharFormat;

/**
 * Additional font underlining styles as an extension to {@link app.richtext.CharFormat.EUnderline}. 
 * Provides a simple way to add accounting-specific underline styles.
 */
public interface AccountingUnderlineStyles extends CharFormat
{
	/**
	 * Underline codes 33 and 34 extend the CharFormat underline styles.
	 */
	public static final EUnderline eUnderlineSingleAccounting = new EUnderline((short) 33);
	public static final EUnderline eUnderlineDoubleAccounting = new EUnderline((short) 34);
}
