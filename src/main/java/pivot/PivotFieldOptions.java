/*
 * Declares per-field options for a pivot field on top of its item list. These cover whether all
 * items are shown, auto-show (limiting the display to a number of top or bottom items chosen by a
 * named field), auto-sort by a named field with a sort option, the field's layout and its subtotal
 * mode. Auto-show and auto-sort fields are exposed both as the current choice and as an array with
 * its count, and setting either field by name may throw SheetException. Subtotals for each
 * function are queried and toggled with an ArrayBase.EFunctionType key, separately from the
 * ESubtotalType mode.
 */
package pivot;

import sheet.core.ShortValue;
import sheet.core.SheetException;

public interface PivotFieldOptions extends FieldItemList {
  boolean isShowingAllItems();

  String getAutoShowField();

  String[] getAutoShowFields();

  int getAutoShowFieldCount();

  boolean isAutoShowEnabled();

  int getAutoShowItemCount();

  boolean isAutoShowingTopItems();

  String getAutoSortField();

  String[] getAutoSortFields();

  int getAutoSortFieldCount();

  PivotFieldOptions.EAutoSortOption getAutoSortOption();

  PivotLayoutOptions getFieldLayout();

  PivotFieldOptions.ESubtotalType getSubtotalType();

  int getCustomSubtotalCount();

  void setShowAllItems(boolean showAll);

  void setAutoShowField(String field) throws SheetException;

  void setAutoShowEnabled(boolean enabled);

  void setNumAutoShowItems(int count);

  void setAutoShowingTopItems(boolean topItems);

  void setAutoSortField(String field) throws SheetException;

  void setAutoSortOption(PivotFieldOptions.EAutoSortOption option);

  void setFieldLayout(PivotLayoutOptions layout);

  boolean isSubtotalEnabled(ArrayBase.EFunctionType function) throws SheetException;

  void setSubtotalType(PivotFieldOptions.ESubtotalType type);

  void setSubtotalEnabled(ArrayBase.EFunctionType function, boolean enabled) throws SheetException;

  /**
   * Unlike ECalculationType, the constants here and in EAutoSortOption are built with ShortValue's
   * no-argument constructor, so no code number is given for them in this file.
   */
  public static final class ESubtotalType extends ShortValue {
    public static final PivotFieldOptions.ESubtotalType eAutomatic = new PivotFieldOptions.ESubtotalType();
    public static final PivotFieldOptions.ESubtotalType eCustom = new PivotFieldOptions.ESubtotalType();
    public static final PivotFieldOptions.ESubtotalType eNone = new PivotFieldOptions.ESubtotalType();
  }

  public static final class EAutoSortOption extends ShortValue {
    public static final PivotFieldOptions.EAutoSortOption eManual = new PivotFieldOptions.EAutoSortOption();
    public static final PivotFieldOptions.EAutoSortOption eAscending = new PivotFieldOptions.EAutoSortOption();
    public static final PivotFieldOptions.EAutoSortOption eDescending = new PivotFieldOptions.EAutoSortOption();
    public static final PivotFieldOptions.EAutoSortOption eDataSourceOrder = new PivotFieldOptions.EAutoSortOption();
  }
}
