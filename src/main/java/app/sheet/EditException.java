package app.sheet;

import sheet.core.SheetException;
import sheet.core.SheetResources;

/**
 * Thrown when an edit cannot be made on the cells it names.
 */
public class EditException extends SheetException {
	/** Message type code:  part of a merged cell cannot be modified */
	public static final SheetException.EType ePartialMergedCell =
		new SheetException.EType(SheetResources.class, 1073741887, (short) 53);

	public EditException() {
		this(ePartialMergedCell);
	}

	public EditException(SheetException.EType type) {
		super(type);
	}
}
