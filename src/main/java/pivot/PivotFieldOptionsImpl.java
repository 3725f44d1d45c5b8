/*
 * Keeps an editable copy of one pivot field's options: name, subtotal type and per-function flags,
 * item visibility, auto-show and auto-sort choices, layout and number format. loadFrom fills it
 * from a PivotField3 and from the data items of its pivot range, and the setters change only this
 * copy. applyTo validates the copy and then writes everything back to the field. Auto-show and
 * auto-sort fields are chosen by name from lists that loadFrom builds, and visibility is kept by
 * item position, so loadFrom must run before those accessors or applyTo. The public accessors hold
 * the group lock while they read or write.
 */
package pivot;

import sheet.core.NumberFormatProps;
import sheet.core.CellNumberFormat;
import sheet.core.EGeneric;
import sheet.core.EList;
import sheet.core.GroupedElement;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.SharedContext;
import sheet.core.SheetException;

import java.util.Arrays;

public class PivotFieldOptionsImpl extends sheet.core.DstCopyable implements PivotFieldOptions, GroupedElement {
   private final SharedContext group;
   private String fieldName;
   /**
    * One flag per summary function, indexed by EFunctionType value, 11 in all; they count only in
    * custom subtotal mode.
    */
   private boolean[] subtotalEnabled;
   private PivotFieldOptions.ESubtotalType subtotalType;
   private boolean showAllItems;
   private final PivotItem2.Array items = new PivotItem2.Array();
   /**
    * Stores hidden flags, so true means hidden, and isVisible and setVisibility invert them on
    * each access. loadFrom sizes it to the item size minus the hidden count.
    */
   private boolean[] visibility;
   private boolean autoShowEnabled;
   private boolean autoShowTop;
   private int autoShowItems;
   /**
    * Data items offered for auto-show, one per data item of the pivot body, kept in body order.
    */
   private final DA.Array autoShowFields = new DA.Array();
   /**
    * Chosen auto-show field; while null, getAutoShowField reports the first data item.
    */
   private DA autoShowField;
   /**
    * Layout settings owned by this object; getFieldLayout hands out copies of it.
    */
   private final LockedDisplayOptions layout = new LockedDisplayOptions(this);
   /**
    * Auto-sort choices: element 0 is this field itself, followed by the data items; autoSortField
    * is null when element 0 is chosen.
    */
   private final FieldReference.Array sortFields = new FieldReference.Array();
   private PivotFieldOptions.EAutoSortOption autoSortOption;
   private DA autoSortField;
   private final MutableText nameBuffer = new MutableText();
   private CellNumberFormat numberFormat;

   PivotFieldOptionsImpl(SharedContext sc) {
      this.group = sc;
      // Flags start false; the subtotal type, items and visibility array stay unset until
      // loadFrom.
      this.subtotalEnabled = new boolean[11];
   }

   public SharedContext getGroup() {
      return this.group;
   }

   public void getLock() {
      this.group.getLock();
   }

   public void releaseLock() {
      this.group.releaseLock();
   }

   public String getName() {
      this.getLock();
      String name = this.fieldName;
      this.releaseLock();
      return name;
   }

   private void ensureUniqueName(FieldReference field) throws PivotError {
      FieldReference existing = field.getPivotRange().findField(this.nameBuffer.init(this.fieldName));
      if (existing != null && existing != field) {
         throw new PivotError(PivotError.eDuplicateFieldName);
      }
   }

   public void setName(String name) throws PivotErrors {
      this.getLock();
      if (name != null && name.length() != 0) {
         this.fieldName = name;
         this.releaseLock();
      } else {
         this.releaseLock();
         throw new PivotErrors(PivotErrors.eInvalidFieldName);
      }
   }

   public int getCustomSubtotalCount() {
      this.getLock();
      int count = 0;
      // Enabled flags are counted only in custom mode, so automatic or none report 0 even if flags
      // are set. For example, custom with Sum and Count enabled gives 2.
      if (this.subtotalType == PivotFieldOptions.ESubtotalType.eCustom) {
         int index = 11;

         while(--index >= 0) {
            if (this.subtotalEnabled[index]) {
               ++count;
            }
         }
      }

      int result = count;
      this.releaseLock();
      return result;
   }

   public int getItemCount() {
      this.getLock();
      int count = this.items.getSize();
      this.releaseLock();
      return count;
   }

   public boolean isSubtotalEnabled(ArrayBase.EFunctionType type) throws EGeneric {
      this.getLock();
      // The function's value indexes the flag array directly, so values must lie in 0 to 10.
      boolean enabled = this.subtotalEnabled[type.getValue()];
      this.releaseLock();
      return enabled;
   }

   private void validateSubtotals(PivotRangeImpl pivotRange) throws PivotTableException {
      // When the cache's delete count is above zero, any enabled flag raises
      // eNoCustomTotalsAndCalcItems; with no deletions the flags are not checked.
      if (pivotRange.getCache().getDeleteCount() > 0) {
         for(int i = 0; i < this.subtotalEnabled.length; ++i) {
            if (this.subtotalEnabled[i]) {
               throw new PivotTableException(PivotTableException.eNoCustomTotalsAndCalcItems);
            }
         }
      }

   }

   public void setSubtotalEnabled(ArrayBase.EFunctionType type, boolean enabled) throws EGeneric {
      this.getLock();
      this.subtotalEnabled[type.getValue()] = enabled;
      // Enabling any function switches the type to custom, while disabling one leaves the type as
      // it is.
      if (enabled) {
         this.subtotalType = PivotFieldOptions.ESubtotalType.eCustom;
      }

      this.releaseLock();
   }

   public PivotFieldOptions.ESubtotalType getSubtotalType() {
      this.getLock();
      PivotFieldOptions.ESubtotalType type = this.subtotalType;
      this.releaseLock();
      return type;
   }

   public void setSubtotalType(PivotFieldOptions.ESubtotalType type) {
      this.getLock();
      this.subtotalType = type;
      // Automatic and none clear every flag, so a later switch to custom starts from none enabled;
      // setting custom keeps the existing flags.
      if (type == PivotFieldOptions.ESubtotalType.eAutomatic || type == PivotFieldOptions.ESubtotalType.eNone) {
         Arrays.fill(this.subtotalEnabled, false);
      }

      this.releaseLock();
   }

   public boolean isShowingAllItems() {
      this.getLock();
      boolean showAll = this.showAllItems;
      this.releaseLock();
      return showAll;
   }

   public void setShowAllItems(boolean showAll) {
      this.getLock();
      this.showAllItems = showAll;
      this.releaseLock();
   }

   public String[] getItems() {
      this.getLock();
      String[] names = new String[this.getItemCount()];

      // Names come back in the order of the items list, which matches the indexes used by
      // isVisible and setVisibility.
      for(int i = 0; i < names.length; ++i) {
         names[i] = this.items.getItem5(i).getName().toString();
      }

      String[] result = names;
      this.releaseLock();
      return result;
   }

   public boolean isVisible(int index) {
      this.getLock();
      // The stored flag means hidden, so it is negated; the index must be below the item count
      // that loadFrom recorded.
      boolean visible = !this.visibility[index];
      this.releaseLock();
      return visible;
   }

   public void setVisibility(int index, boolean visible) {
      this.getLock();
      this.visibility[index] = !visible;
      this.releaseLock();
   }

   public PivotLayoutOptions getFieldLayout() {
      this.getLock();
      // Returns a copy, so a caller's edits reach this object only through setFieldLayout.
      LockedDisplayOptions copy = new LockedDisplayOptions(this);
      copy.copyFrom(this.layout);
      PivotLayoutOptions result = copy;
      this.releaseLock();
      return result;
   }

   public void setFieldLayout(PivotLayoutOptions options) {
      this.getLock();
      // The cast admits only LockedDisplayOptions instances, and their settings are copied in
      // rather than kept.
      this.layout.copyFrom((LockedDisplayOptions)options);
      this.releaseLock();
   }

   public String getAutoShowField() {
      this.getLock();
      String name;
      // With no choice made, falls back to the first data item's resolved name, and to null when
      // the pivot has no data items.
      if (this.autoShowField != null) {
         name = this.autoShowField.getName().toString();
         this.releaseLock();
         return name;
      } else if (this.autoShowFields.getSize() <= 0) {
         name = null;
         this.releaseLock();
         return name;
      } else {
         name = this.autoShowFields.getItem3(0).resolveName(true).toString();
         this.releaseLock();
         return name;
      }
   }

   public String[] getAutoShowFields() {
      this.getLock();
      int count = this.getAutoShowFieldCount();
      String[] names = new String[count];

      for(int i = 0; i < count; ++i) {
         names[i] = this.autoShowFields.getItem3(i).resolveName(true).toString();
      }

      String[] result = names;
      this.releaseLock();
      return result;
   }

   public int getAutoShowFieldCount() {
      this.getLock();
      int count = this.autoShowFields.getSize();
      this.releaseLock();
      return count;
   }

   public int getAutoShowItemCount() {
      this.getLock();
      int count = this.autoShowItems;
      this.releaseLock();
      return count;
   }

   public boolean isAutoShowEnabled() {
      this.getLock();
      boolean enabled = this.autoShowEnabled;
      this.releaseLock();
      return enabled;
   }

   public boolean isAutoShowingTopItems() {
      this.getLock();
      boolean top = this.autoShowTop;
      this.releaseLock();
      return top;
   }

   public void setAutoShowEnabled(boolean enabled) {
      this.getLock();
      this.autoShowEnabled = enabled;
      this.releaseLock();
   }

   public void setAutoShowingTopItems(boolean top) {
      this.getLock();
      this.autoShowTop = top;
      this.releaseLock();
   }

   public void setAutoShowField(String name) throws PivotTableException {
      this.getLock();
      // Only names of the data items collected by loadFrom are accepted; an unknown name throws
      // without changing the choice.
      int index = this.autoShowFields.findIndexByName(this.nameBuffer.init(name));
      if (index == -1) {
         this.releaseLock();
         throw new PivotTableException(PivotTableException.eGeneric);
      } else {
         this.autoShowField = this.autoShowFields.getItem3(index);
         this.releaseLock();
      }
   }

   public void setNumAutoShowItems(int count) {
      this.getLock();
      this.autoShowItems = count;
      this.releaseLock();
   }

   public String getAutoSortField() {
      this.getLock();
      String name;
      // A null sort field means the field sorts by itself, so its own name is returned. Summary
      // fields report their resolved name and other fields their stored name.
      if (this.autoSortField == null) {
         name = this.getName();
         this.releaseLock();
         return name;
      } else if (!this.autoSortField.isSummary()) {
         name = this.autoSortField.getName().toString();
         this.releaseLock();
         return name;
      } else {
         name = this.autoSortField.resolveName(true).toString();
         this.releaseLock();
         return name;
      }
   }

   public String[] getAutoSortFields() {
      this.getLock();
      int count = this.getAutoSortFieldCount();
      String[] names = new String[count];

      for(int i = 0; i < count; ++i) {
         FieldReference field = this.sortFields.getItemAt(i);
         // Summary entries are data items and use their resolved names, which matches what
         // getAutoSortField reports.
         if (field.isSummary()) {
            names[i] = ((DA)field).resolveName(true).toString();
         } else {
            names[i] = field.getName().toString();
         }
      }

      String[] result = names;
      this.releaseLock();
      return result;
   }

   public PivotFieldOptions.EAutoSortOption getAutoSortOption() {
      this.getLock();
      PivotFieldOptions.EAutoSortOption option = this.autoSortOption;
      this.releaseLock();
      return option;
   }

   public int getAutoSortFieldCount() {
      this.getLock();
      int count = this.sortFields.getSize();
      this.releaseLock();
      return count;
   }

   public void setAutoSortField(String name) throws PivotTableException {
      this.getLock();
      int index = this.sortFields.indexOfName(this.nameBuffer.init(name));
      if (index == -1) {
         this.releaseLock();
         throw new PivotTableException(PivotTableException.eGeneric);
      } else {
         // Index 0 is this field itself and is stored as null; any other index is a data item,
         // hence the cast. For example, with two data items, choosing the second gives index 2 and
         // stores that DA.
         this.autoSortField = (DA)(index != 0 ? this.sortFields.getItemAt(index) : null);
         this.releaseLock();
      }
   }

   public void setAutoSortOption(PivotFieldOptions.EAutoSortOption option) {
      this.getLock();
      this.autoSortOption = option;
      this.releaseLock();
   }

   public void setNumberFormat(NumberFormatProps format) throws EList {
      this.getLock();
      if (format == null) {
         this.releaseLock();
         throw new EList();
      } else {
         this.numberFormat = (CellNumberFormat)format;
         this.releaseLock();
      }
   }

   public NumberFormatProps getNumberFormat() {
      this.getLock();
      CellNumberFormat format = this.numberFormat;
      this.releaseLock();
      return format;
   }

   protected void loadFrom(PivotField3 field) {
      PivotRangeImpl pivotRange = field.getPivotRange();
      this.fieldName = field.getName().toString();
      this.subtotalType = field.getSubtotalType();
      // Per-function flags are read only in custom mode; otherwise they keep their current values.
      if (this.subtotalType == PivotFieldOptions.ESubtotalType.eCustom) {
         int index = 11;

         while(--index >= 0) {
            this.subtotalEnabled[index] = field.getSubtotalFlag(index);
         }
      }

      this.showAllItems = field.isTopLevel();
      int itemSize = field.getItemSize();
      // Only the first item size minus hidden count items are copied; for example, 8 items with 3
      // hidden gives 5 entries in items and in visibility.
      int itemCount = itemSize - field.getHiddenCount();
      this.visibility = new boolean[itemCount];
      this.items.clear();

      for(int i = 0; i < itemCount; ++i) {
         PivotItem2 item = field.getItem(i);
         this.items.add(item);
         this.visibility[i] = item.isHidden();
      }

      this.autoShowFields.clear();
      // Both lists are cleared and rebuilt, and sortFields gets the field itself first, so index 0
      // means the field's own values.
      this.sortFields.clear();
      this.sortFields.add(field);
      PivotTable body = pivotRange.getBodyEntrySet();
      int dataItemCount = body.getDataItemCount();

      for(int i = 0; i < dataItemCount; ++i) {
         DA dataItem = body.getDataItem(i);
         this.autoShowFields.add(dataItem);
         this.sortFields.add(dataItem);
      }

      // Auto-show counts as enabled only when the field's isCustom flag is set and the pivot has
      // at least one data item.
      this.autoShowEnabled = field.isCustom() && dataItemCount > 0;
      this.autoShowTop = field.isDate();
      this.autoShowItems = field.getComplexSummaryLimit();
      this.autoShowField = field.getDerivedItemSource();
      // The option is manual when isAlternateBifStorage is false; otherwise it is ascending when
      // isCustomSubtotalsDisabled is true and descending when not.
      if (!field.isAlternateBifStorage()) {
         this.autoSortOption = PivotFieldOptions.EAutoSortOption.eManual;
      } else if (field.isCustomSubtotalsDisabled()) {
         this.autoSortOption = PivotFieldOptions.EAutoSortOption.eAscending;
      } else {
         this.autoSortOption = PivotFieldOptions.EAutoSortOption.eDescending;
      }

      this.autoSortField = field.getFormatSource();
      this.numberFormat = new CellNumberFormat(this);
      // The format belongs to this object and wraps a clone of the field's default format, so
      // edits stay local until applyTo.
      this.numberFormat.setValueFormatObject((NumberFormatSpec)field.getDefaultFormat().clone(null));
      this.layout.loadFrom(field);
   }

   protected void applyTo(PivotField3 field) throws SheetException {
      PivotRangeImpl pivotRange = field.getPivotRange();
      // The token scan runs only when auto-show is on, or when an ascending or descending sort
      // uses a data field.
      if (this.autoShowEnabled || (this.autoSortOption == PivotFieldOptions.EAutoSortOption.eAscending || this.autoSortOption == PivotFieldOptions.EAutoSortOption.eDescending) && this.autoSortField != null) {
         SheetCache cache = pivotRange.getCache();

         for(int i = 0; i < cache.getDeleteCount(); ++i) {
            MB.Item data = (MB.Item)cache.getDeleteItem(i).getData();
            int nameCount = data.getNameCount();

            for(int j = 0; j < nameCount; ++j) {
               ED token = data.getName(j);
               // Any cached name token that refers to this field's source field and is relative,
               // three-dimensional and not a name error blocks the change with
               // eItemFormulaWithIndexName.
               if (token.getBaseRef() == field.getSourceField() && !token.isNameError() && token.isRelative() && token.isThreeDimensional()) {
                  throw new PivotException(PivotException.eItemFormulaWithIndexName);
               }
            }
         }
      }

      // The name-uniqueness and subtotal checks finish before the first write, so a failure here
      // leaves the field unchanged.
      this.ensureUniqueName((FieldReference)field);
      this.validateSubtotals(pivotRange);
      MutableText currentName = field.getName();
      MutableText newName = new MutableText(this.fieldName);
      // Renames only when the comparator reports a difference, so an unchanged name does not
      // trigger setName.
      if (pivotRange.getStringComparator().compare(currentName.m_chars, currentName.m_nLength, newName.m_chars, newName.m_nLength, true) != 0) {
         field.setName(new MutableText(this.fieldName));
      }

      // Flags are written from index 10 down to 0. In custom mode with no flag enabled, the type
      // becomes none on this copy and then on the field; any other type writes every flag false.
      if (this.subtotalType == PivotFieldOptions.ESubtotalType.eCustom) {
         boolean anyEnabled = false;
         int index = 11;

         while(true) {
            int previous = index--;
            if (previous <= 0) {
               if (!anyEnabled) {
                  this.subtotalType = PivotFieldOptions.ESubtotalType.eNone;
               }
               break;
            }

            boolean enabled = this.subtotalEnabled[index];
            field.setSubtotalFlag(index, this.subtotalEnabled[index]);
            if (enabled) {
               anyEnabled = true;
            }
         }
      } else {
         int index = 11;

         while(true) {
            int previous = index--;
            if (previous <= 0) {
               break;
            }

            field.setSubtotalFlag(index, false);
         }
      }

      field.setSubtotalType(this.subtotalType);
      // Unused items are removed and subtotal items added before visibility is applied, and the
      // item count is read afterwards so that it reflects the updated list.
      field.removeUnusedItems();
      field.addSubtotalItems();
      field.setDeleteCalculatedItem(this.showAllItems);
      int itemCount = field.getItemSize() - field.getHiddenCount();

      // visibility is indexed by position, so this needs the count to stay within the length
      // loadFrom recorded; only items whose hidden flag differs are updated.
      for(int i = 0; i < itemCount; ++i) {
         PivotItem2 item = field.getItem(i);
         if (item.isHidden() != this.visibility[i]) {
            item.setIsHidden(this.visibility[i]);
         }
      }

      field.setCustom(this.autoShowEnabled);
      field.setDate(this.autoShowTop);
      field.setComplexSummaryLimit(this.autoShowItems);
      field.setDerivedItemSource(this.autoShowField);
      // Maps the sort option to the two flags: manual gives false and true, ascending gives true
      // and true, and descending gives true and false.
      field.setCannotUseAlternateBifStorage(this.autoSortOption == PivotFieldOptions.EAutoSortOption.eAscending || this.autoSortOption == PivotFieldOptions.EAutoSortOption.eDescending);
      field.setCannotUseCustomSubtotals(this.autoSortOption != PivotFieldOptions.EAutoSortOption.eDescending);
      field.setFormatSource(this.autoSortField);
      field.setNotAnItemFormat(pivotRange.getBook().newValueFormat(this.numberFormat.getValueFormatObject()));
      // The layout is saved last, after every other property has been written.
      this.layout.saveTo(field);
   }
}
