/*
 * Exception for refused sheet edits, built from one of the EType descriptors declared below. Each
 * descriptor binds a SheetResources message id and, for most of them, a short code, and all of
 * them are created once when the class loads.
 */
package app.sheet;

import sheet.core.SheetResources;
import sheet.core.CodedError;
import sheet.core.SheetException;

public class SheetEditException extends CodedError {


  /////////////////////////
  // Constructor Members

  public SheetEditException() {
  }

  /**
   * Passes the error type straight to CodedError.
   */
  public SheetEditException(SheetException.EType errorType) {

    super(errorType);
  }


  /////////////////////////
  // Type Factory Members

  public static final SheetException.EType ePartialMergedCell = new SheetException.EType(SheetResources.class, 1073741838, (short) 53);

  public static final SheetException.EType eInsertShiftOffWorkbook = new SheetException.EType(SheetResources.class, 1073741842, (short) 13);

  public static final SheetException.EType ePartialArrayFormula = new SheetException.EType(SheetResources.class, 1073741839, (short) 49);

  public static final SheetException.EType ePasteOverflowsSheet = new SheetException.EType(SheetResources.class, 1073741844, (short) 28);

  /**
   * This descriptor and eFreezePanesConflict are built without the short code.
   */
  public static final SheetException.EType eBadExtractRange = new SheetException.EType(SheetResources.class, 1073741845);

  public static final SheetException.EType eFreezePanesConflict = new SheetException.EType(SheetResources.class, 1073741835);

  public static final SheetException.EType eInvalidObject = new SheetException.EType(SheetResources.class, 1073741855, (short) 37);

}// end of SheetEditException.
