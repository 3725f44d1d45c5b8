package pivot;

import sheet.core.SheetException;

/**
 * Raised when a field cannot be placed in the area it is added to.
 */
public class PivotGenericException extends PivotException
{
  /**
   * The type is passed unchanged to the PivotException constructor.
   */
  public PivotGenericException(SheetException.EType type)
  {
    super(type);
  }
}
