package pivot;

import sheet.core.SheetException;

/**
 * Raised when a field or item is moved to a place the layout does not allow.
 */
public class PivotMoveException extends PivotException
{
  /**
   * The data field cannot be dropped on the page area.
   */
  public static final SheetException.EType eCannotMoveDataToPage = new SheetException.EType(PivotResources.class, 1073741831);

  /**
   * The type names which move was refused; eCannotMoveDataToPage is the one this class defines.
   */
  public PivotMoveException(SheetException.EType type)
  {
    super(type);
  }
}
