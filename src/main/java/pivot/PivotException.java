/*
 * Defines the kinds of pivot table error as static EType constants, with a constructor that raises
 * an exception of one kind through TypedError. Each kind pairs the PivotResources class with an
 * integer id. A package helper, classForName, loads a class by its name. The summary item code
 * uses it for the element class of its list and the listener class of its listener collection,
 * caching each result in a static field.
 */
package pivot;

import sheet.core.TypedError;

import sheet.core.SheetException;

/// Exception raised for pivot table errors.
public
class PivotException extends TypedError
{
  /**
   * Each of the twenty-four kinds declared here has a distinct id, so a new kind needs an id not
   * already used below.
   */
  public static final SheetException.EType eAllItemsHidden = new SheetException.EType(PivotResources.class, 1073741841);

  public static final SheetException.EType eCannotChangeThisPart = new SheetException.EType(PivotResources.class, 1073741829);

  public static final SheetException.EType eNoFormulasAllowed = new SheetException.EType(PivotResources.class, 1073741828);

  public static final SheetException.EType eNoNullName = new SheetException.EType(PivotResources.class, 1073741827);

  public static final SheetException.EType eNotAnItem = new SheetException.EType(PivotResources.class, 1073741830);

  public static final SheetException.EType ePartialChange = new SheetException.EType(PivotResources.class, 1073741826);

  public static final SheetException.EType eMustUngroup = new SheetException.EType(PivotResources.class, 1073741845);

  public static final SheetException.EType eFieldUsedMultipleTimes = new SheetException.EType(PivotResources.class, 1073741865);

  public static final SheetException.EType eCannotUseCustomSubtotals = new SheetException.EType(PivotResources.class, 1073741864);

  public static final SheetException.EType eBadFormula = new SheetException.EType(PivotResources.class, 1073741847);

  public static final SheetException.EType eTooManyItems = new SheetException.EType(PivotResources.class, 1073741860);

  public static final SheetException.EType eTooManyColumnItems = new SheetException.EType(PivotResources.class, 1073741861);

  public static final SheetException.EType eTooManyRowsColumns = new SheetException.EType(PivotResources.class, 1073741867);

  public static final SheetException.EType eCircularFields = new SheetException.EType(PivotResources.class, 1073741868);

  public static final SheetException.EType eFieldNotInPageArea = new SheetException.EType(PivotResources.class, 1073741870);

  public static final SheetException.EType eFieldNotCalcField = new SheetException.EType(PivotResources.class, 1073741871);

  public static final SheetException.EType eFieldNotCalcItem = new SheetException.EType(PivotResources.class, 1073741872);

  public static final SheetException.EType eItemFormulaWithIndexName = new SheetException.EType(PivotResources.class, 1073741869);

  public static final SheetException.EType ePivotRangesOverlap = new SheetException.EType(PivotResources.class, 1073741874);

  public static final SheetException.EType eNotOverwritingValues = new SheetException.EType(PivotResources.class, 1073741875);

  public static final SheetException.EType eCantMoveItemsWhenSorting = new SheetException.EType(PivotResources.class, 1073741876);

  public static final SheetException.EType eEndingLessThanStart = new SheetException.EType(PivotResources.class, 1073741838);

  public static final SheetException.EType eIncrementNotPositive = new SheetException.EType(PivotResources.class, 1073741839);

  /**
   * DA.checkSummarySettings throws this kind when the source field is calculated and the requested
   * function is anything but sum.
   */
  public static final SheetException.EType eCannotSummarizeCalcField = new SheetException.EType(PivotResources.class, 1073741877);

  //
  // construction
  //

  public PivotException(SheetException.EType type)
  {
    // The type alone selects the error; no message or cause is passed to the superclass here.
    super(type);
  }

  /**
   * If the class is not found, the stack trace is printed and null is returned instead of an
   * exception. DA keeps the result in a static field that it tests for null. After a null result,
   * the lookup therefore runs again the next time an Array or a listener list is constructed.
   */
  static Class classForName(String className)
  {
    
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      return null;
    }
  }
}
