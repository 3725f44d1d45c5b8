/*
 * Exception for unsupported operations, built from an error type; the no-argument form uses the
 * generic type, and a second predefined type covers encryption.
 */
package sheet.core;

public class UnsupportedError extends SheetException {
    public static final EType eGeneric = new EType(SheetResources.class, 1073741879, (short)45);
    public static final EType eEncryption = new EType(SheetResources.class, 1073741904, (short)70);
    
    public UnsupportedError() {
        this(eGeneric);
    }

    public UnsupportedError(EType type) {
        super(type);
    }
}
