/*
 * An error that defaults to the shared eGeneric exception type or carries the type passed in.
 */
package sheet.core;

public class GenericFunction extends GenericError
{
  public static final SheetException.EType eGeneric = new SheetException.EType(SheetResources.class, 1073741891, (short)57);
  public GenericFunction()
  {
    this(eGeneric);
  }
    
  public GenericFunction(SheetException.EType eType)
  {
    super(eType);
  }
}
