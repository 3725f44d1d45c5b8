/*
 * Declares one column of an auto-filter: whether it is filtering, its name, one or two criteria
 * strings with the operator joining them, a top or bottom count or percent, and the column's
 * distinct values, with the apply overloads and showAll as the calls that change it.
 */
package app.filter;

import sheet.core.ShortValue;
import sheet.core.SheetException;

public abstract interface AutoFilterColumn
{
  public abstract boolean isOn();

  public abstract String getName();

  public abstract String getCriteria1();

  public abstract String getCriteria2();

  public abstract short getFilterOp(String criteria);

  public abstract String getFilterStr(String criteria);

  public abstract void apply(String criteria)
    throws SheetException;

  public abstract void apply(String criteria1, EOperator operator, String criteria2)
    throws SheetException;

  public abstract void apply(boolean top, int count, boolean percent)
    throws SheetException;

  public abstract void showAll()
    throws SheetException;

  public abstract EOperator getOperator();

  public abstract int getNumUniqueValues();

  public abstract String getUniqueValue(int index);

  public abstract int getTop10Criteria();

  /**
   * Six distinct instances, passed to apply(String, EOperator, String) and returned by
   * getOperator.
   */
  public static final class EOperator extends ShortValue
  {
    public static final EOperator eAnd = new EOperator();
    public static final EOperator eOr = new EOperator();

    public static final EOperator eBottom10Percent = new EOperator();
    public static final EOperator eTop10Percent = new EOperator();
    public static final EOperator eTop10Items = new EOperator();
    public static final EOperator eBottom10Items = new EOperator();
  }
}
