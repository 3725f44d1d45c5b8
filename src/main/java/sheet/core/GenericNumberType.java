/*
 * Number error type; the no-argument constructor uses the shared eGeneric type.
 */
package sheet.core;

public class GenericNumberType extends StringException {

  public static final SheetException.EType eGeneric = new SheetException.EType(SheetResources.class, 1073741912, (short) 78);

  public GenericNumberType(SheetException.EType type) {
    super(type);
  }

  public GenericNumberType() {
    this(eGeneric);
  }
}
