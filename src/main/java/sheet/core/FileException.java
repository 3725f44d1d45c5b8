/*
 * A SheetException for file failures that defaults to eGeneric; the two EType constants are built
 * from identical arguments.
 */
package sheet.core;

public class FileException extends SheetException {
  public static final EType eInvalidFile = new EType(SheetResources.class, 0x40000005, (short) 12);
  public static final EType eGeneric = new EType(SheetResources.class, 0x40000005, (short) 12);

  public FileException () {
    this (eGeneric);
  }

  public FileException (EType eType) {
    super (eType);
  }
  public FileException (Throwable caused)
  {
    super (caused);
  }

}
