package app.sheet;

import sheet.core.EncryptionException;
import sheet.core.SheetException;
import sheet.core.SheetResources;

/**
 * Refusals of a protected book or sheet; each type pairs a SheetResources id with the error code
 * reported to callers.
 */
public class ProtectionErrorTypes extends EncryptionException {
	/** Message type code:  locked cells cannot be modified */
	public static final SheetException.EType eLockedCells =
		new SheetException.EType(SheetResources.class, 1073741863, (short) 29);

	/** Message type code:  a locked book cannot be modified */
	public static final SheetException.EType eBookIsProtected =
		new SheetException.EType(SheetResources.class, 1073741864, (short) 30);

	/** Message type code:  the operation is not allowed on a protected sheet */
	public static final SheetException.EType eSheetIsProtected =
		new SheetException.EType(SheetResources.class, 1073741905, (short) 71);

	/** Message type code:  frozen panes conflict with the request */
	public static final SheetException.EType eFreezePanesConflict =
		new SheetException.EType(SheetResources.class, 1073741918, (short) 84);

	/**
	 * With no type given, the exception carries eSheetIsProtected.
	 */
	public ProtectionErrorTypes() {
		this(eSheetIsProtected);
	}

	/**
	 * Any EType may be given. For the types above, the short is the reported code: eLockedCells
	 * reports 29.
	 */
	public ProtectionErrorTypes(SheetException.EType type) {
		super(type);
	}
}
