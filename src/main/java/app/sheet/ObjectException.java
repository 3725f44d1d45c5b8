package app.sheet;

import sheet.core.SheetException;
import sheet.core.SheetResources;
import sheet.core.TypedError;

/**
 * Thrown when a drawing object, such as a chart, cannot give what is asked of it.
 */
public class ObjectException extends TypedError {
	/** Message type code:  the default reason */
	public static final SheetException.EType eGeneric =
		new SheetException.EType(SheetResources.class, 1073741872, (short) 38);

	/** Message type code: the object is not of the kind the call needs */
	public static final SheetException.EType eInvalidObject = SheetEditException.eInvalidObject;

	/**
	 * Without a type the exception carries eGeneric, the default reason.
	 */
	public ObjectException() {
		this(eGeneric);
	}

	/**
	 * eInvalidObject here is the very object SheetEditException defines, so both classes report
	 * the same type.
	 */
	public ObjectException(SheetException.EType type) {
		super(type);
	}
}
