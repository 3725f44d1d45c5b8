package pivot;

import sheet.core.SheetException;

/**
 * Raised when an operation does not apply to the field it names, such as a calculated field.
 */
public class PivotFieldException extends PivotException
{
  /**
   * The type is passed unchanged to PivotException and identifies the error.
   */
  public PivotFieldException(SheetException.EType type)
  {
    super(type);
  }
}
