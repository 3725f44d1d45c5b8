package app.sheet;

import sheet.core.SheetException;
import sheet.core.SheetResources;

/**
 * A request to the sheet controller that cannot be carried out.
 */
public class ControllerException extends SheetException {
	/** Message type code:  the default reason */
	public static final SheetException.EType eGeneric =
		new SheetException.EType(SheetResources.class, 1073741873, (short) 39);

	/**
	 * With no type given, the exception carries eGeneric.
	 */
	public ControllerException() {
		this(eGeneric);
	}

	public ControllerException(SheetException.EType type) {
		super(type);
	}
}
