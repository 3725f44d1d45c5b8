package app.sheet;

import sheet.core.SheetException;
import sheet.core.SheetResources;

/**
 * Thrown when an action needs a selection and the view has none.
 */
public class NoSelectionException extends SheetException {
	/** Message type code:  the default reason */
	public static final SheetException.EType eGeneric =
		new SheetException.EType(SheetResources.class, 1073741869, (short) 35);

	/**
	 * Without a type the exception carries eGeneric, the default reason.
	 */
	public NoSelectionException() {
		this(eGeneric);
	}

	public NoSelectionException(SheetException.EType type) {
		super(type);
	}
}
