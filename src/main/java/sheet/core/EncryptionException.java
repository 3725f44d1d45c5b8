/*
 * Sheet exception for encryption failures, whose kind is one of three EType values tied to
 * SheetResources message ids.
 */
package sheet.core;

public class EncryptionException extends SheetException {
	public static final SheetException.EType eGeneric = new SheetException.EType(SheetResources.class, 1073741827);
	public static final SheetException.EType eInvalidPassword = new SheetException.EType(SheetResources.class, 1073741898, (short) 64);
	public static final SheetException.EType eEncryptionUnavailable = new SheetException.EType(SheetResources.class, 1073741904, (short) 70);

	/**
	 * With no argument the type is eGeneric.
	 */
	public EncryptionException() {
		this(eGeneric);
	}

	public EncryptionException(SheetException.EType eType) {
		super(eType);
	}
}
