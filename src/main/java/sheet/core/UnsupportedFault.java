/*
 * An unchecked exception whose messages come from an EType rather than a string; errorType is
 * private, set only to eGeneric and never reassigned, so both messages render eGeneric.
 */
package sheet.core;

public class UnsupportedFault extends UnsupportedOperationException
{
  /**
   * Enumerated type class for error types.
   */
  public static class EType extends ShortValue
  {
    public EType()
    {
    }

    public EType(Class c, int i)
    {
      super(c, i);
    }
  }

  public static final EType eGeneric = new EType(SheetResources.class, 0x40000006);

  private EType errorType = UnsupportedFault.eGeneric;

  @Override
  public String getMessage()
  {
    return errorType.toString();
  }

  @Override
  public String getLocalizedMessage()
  {
    return errorType.toLocalizedString();
  }
}
