package app.sheet;

import sheet.core.SheetResources;
import sheet.core.SheetException;
import sheet.core.TypedError;

/**
 * Formula errors; every code is built with severity 42 or 40 and a resource id into
 * SheetResources.
 */
public class ValidationException extends TypedError {
	/** Message type code:  Formula has a generic error */
	public static final SheetException.EType eGeneric =
		new SheetException.EType(SheetResources.class, 1073741849, (short) 42);

	/** Message type code:  Bad validation rule */
	public static final SheetException.EType eBadValidationRule =
		new SheetException.EType(SheetResources.class, 1073741858, (short) 40);

	/** Message type code:  No formula with the validation rule */
	public static final SheetException.EType eNoFormulaWithRule =
		new SheetException.EType(SheetResources.class, 1073741856, (short) 40);

	/**
	 * The constructor
	 */
	public ValidationException () {
		// With no code given, the error is the generic formula error.
		this(eGeneric);
	}

	/**
	 * The constructor
	 */
	public ValidationException (SheetException.EType code) {
		// The code fixes both the message resource and the severity, e.g. eBadValidationRule gives
		// 40 and the generic error 42.
		super(code);
	}
}
