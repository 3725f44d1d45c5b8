/*
 * Declares the settings of a pivot data field: the aggregation function it applies, the
 * calculation layered on top of it (such as a difference from or percent of a base), and the base
 * field and base item such calculations refer to. Base fields and base items are read by position,
 * each with a count method that bounds the index, and those index accessors may throw
 * SheetException. ECalculationType gives each calculation a fixed short code from 0 to 8.
 * s_calculations lists all nine constants in that order, so a constant's position in the array
 * equals its code; for example eIndex, code 8, sits at index 8.
 */
package pivot;

import sheet.core.ShortValue;
import sheet.core.SheetException;

public interface DataFieldSettings extends ArrayBase {
  DataFieldSettings.ECalculationType[] s_calculations = {DataFieldSettings.ECalculationType.eNormal, DataFieldSettings.ECalculationType.eDifferenceFrom,
      DataFieldSettings.ECalculationType.ePercentOf, DataFieldSettings.ECalculationType.ePercentDifferenceFrom, DataFieldSettings.ECalculationType.eRunningTotalIn,
      DataFieldSettings.ECalculationType.ePercentOfRow, DataFieldSettings.ECalculationType.ePercentOfColumn, DataFieldSettings.ECalculationType.ePercentOfTotal,
      DataFieldSettings.ECalculationType.eIndex};

  ArrayBase.EFunctionType getFunction();

  DataFieldSettings.ECalculationType getCalculation();

  void setCurrentBaseField(String baseField);

  void setCurrentBaseItem(String baseItem) throws SheetException;

  String getCurrentBaseField();

  String getCurrentBaseItem();

  boolean allowBaseFields();

  boolean allowBaseItems();

  int getBaseFieldCount();

  String getBaseField(int index) throws SheetException;

  int getBaseItemCount();

  String getBaseItem(int index) throws SheetException;

  void setFunction(ArrayBase.EFunctionType function) throws SheetException;

  void setCalculation(DataFieldSettings.ECalculationType calculation) throws SheetException;

  /**
   * The constructor is protected and the class is final, so new calculation codes can only be
   * created from within this class or the pivot package.
   */
  public static final class ECalculationType extends ShortValue {
    public static final DataFieldSettings.ECalculationType eNormal = new DataFieldSettings.ECalculationType((short)0);
    public static final DataFieldSettings.ECalculationType eDifferenceFrom = new DataFieldSettings.ECalculationType((short)1);
    public static final DataFieldSettings.ECalculationType ePercentOf = new DataFieldSettings.ECalculationType((short)2);
    public static final DataFieldSettings.ECalculationType ePercentDifferenceFrom = new DataFieldSettings.ECalculationType((short)3);
    public static final DataFieldSettings.ECalculationType eRunningTotalIn = new DataFieldSettings.ECalculationType((short)4);
    public static final DataFieldSettings.ECalculationType ePercentOfRow = new DataFieldSettings.ECalculationType((short)5);
    public static final DataFieldSettings.ECalculationType ePercentOfColumn = new DataFieldSettings.ECalculationType((short)6);
    public static final DataFieldSettings.ECalculationType ePercentOfTotal = new DataFieldSettings.ECalculationType((short)7);
    public static final DataFieldSettings.ECalculationType eIndex = new DataFieldSettings.ECalculationType((short)8);

    protected ECalculationType(short value) {
      super(value);
    }
  }
}
