package app.sheet;

import sheet.core.SheetException;

/**
 * Thrown when an edit meets a locked cell or a protected sheet; the types are those of
 * ProtectionErrorTypes.
 */
public class ProtectionException extends ProtectionErrorTypes {

	/**
	 * This defaults to eSheetIsProtected through the ProtectionErrorTypes constructor.
	 */
	public ProtectionException() {
		super();
	}

	public ProtectionException(SheetException.EType type) {
		super(type);
	}
}
