/*
 * Declares an interface with an init call taking two ints, then indexed queries for field names,
 * item values and date-time flags.
 */
package pivot;

import sheet.core.CellValue;
import sheet.core.MutableText;

public interface PivotCacheView {

    void init(int sheet, int export);

    MutableText getSummaryName();

    int getNameCount();

    MutableText getFieldName(int index);

    CellValue getItemValue(int index);

    boolean isDateTime(int index);

    boolean isBadRef();

}
