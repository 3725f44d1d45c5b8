/*
 * A plain SheetException whose no-argument form uses the inherited eGeneric type.
 */
package sheet.core;

public class GenericFault extends SheetException
{
  public GenericFault ()
  {
    this (eGeneric);
  }
  public GenericFault (EType eType)
  {
    super (eType);
  }
  protected GenericFault (EType eType, String message, Throwable clause)
  {
    super (eType, message, clause);
  }
}
