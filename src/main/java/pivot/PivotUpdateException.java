package pivot;

import sheet.core.SheetException;

/**
 * Raised when a change to a pivot range cannot be carried out on its current layout.
 */
public class PivotUpdateException extends PivotException
{
  /**
   * The error type is passed unchanged to PivotException.
   */
  public PivotUpdateException(SheetException.EType type)
  {
    super(type);
  }
}
