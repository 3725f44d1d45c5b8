package app.sheet;

import sheet.core.EncryptionException;
import sheet.core.SheetException;

/**
 * Thrown when a password given for an encrypted file is refused.
 */
public class PasswordException extends EncryptionException {

	/**
	 * Without a type the exception carries eInvalidPassword, taken from EncryptionException.
	 */
	public PasswordException() {
		this(eInvalidPassword);
	}

	public PasswordException(SheetException.EType type) {
		super(type);
	}
}
