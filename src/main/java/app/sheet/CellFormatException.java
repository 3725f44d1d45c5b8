package app.sheet;

import sheet.core.SheetException;
import sheet.core.SheetResources;

/**
 * Thrown when a cell format cannot be applied to a range.
 */
public class CellFormatException extends SheetException {
	/** Message type code:  the default reason */
	public static final SheetException.EType eGeneric =
		new SheetException.EType(SheetResources.class, 1073741850, (short) 16);

	public CellFormatException() {
		// The no-argument form uses eGeneric as its type.
		this(eGeneric);
	}

	public CellFormatException(SheetException.EType type) {
		super(type);
	}
}
