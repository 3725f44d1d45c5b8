package app.sheet;

import sheet.core.SheetException;
import sheet.core.SheetResources;
import sheet.core.StringException;

/**
 * Errors met while entering, parsing or placing a formula or a reference; each code carries a
 * resource id into SheetResources and the error code reported to callers.
 */
public class FormulaException extends StringException {
	/** Message type code:  Formula has a generic error */
	public static final SheetException.EType eGeneric =
		new SheetException.EType(SheetResources.class, 1073741849, (short) 42);

	/** Message type code:  Formula text cannot be parsed */
	public static final SheetException.EType eBadFormula =
		new SheetException.EType(SheetResources.class, 1073741838, (short) 4);

	/** Message type code:  Row or column out of the sheet's bounds */
	public static final SheetException.EType eBadRC =
		new SheetException.EType(SheetResources.class, 1073741836, (short) 2);

	/** Message type code:  Range not allowed here */
	public static final SheetException.EType eIllegalRange =
		new SheetException.EType(SheetResources.class, 1073741824, (short) 2);

	/**
	 * The constructor
	 */
	public FormulaException () {
		// With no code given, the error is the generic formula error.
		this(eGeneric);
	}

	/**
	 * The constructor
	 */
	public FormulaException (SheetException.EType code) {
		// The type chooses both the message and the reported code. Several types share a reported
		// code: eBadRC and eIllegalRange both report 2. Callers telling them apart must compare
		// the type, not the code.
		super(code);
	}
}
