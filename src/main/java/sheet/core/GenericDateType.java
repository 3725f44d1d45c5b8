/*
 * Error type for date and time values; the no-argument constructor uses the shared eGeneric type.
 */
package sheet.core;

/** Generic type for date time. */
public class GenericDateType extends TypedError {
  public static final SheetException.EType eGeneric = new SheetException.EType(SheetResources.class, 1073741828, (short) 35);

  public GenericDateType(SheetException.EType type) {
    super(type);
  }

  public GenericDateType() {
    this(eGeneric);
  }
}
