package pivot;

import sheet.core.SheetException;

/**
 * Raised when a calculated field cannot take the requested formula or change.
 */
public class CalcFieldException extends PivotException
{
  /**
   * Carries only the error type, passed unchanged to PivotException.
   */
  public CalcFieldException(SheetException.EType type)
  {
    super(type);
  }
}
