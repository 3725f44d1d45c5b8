/*
 * Keeps an editable copy of one pivot data item's summary function, display name, calculation
 * type, base field, base item and number format. loadFrom copies these from a DA and gathers every
 * field of its pivot range as base-field choices. Callers then change the copy through the
 * setters, and applyTo writes it back after checking that the name does not clash with another
 * field. The base item has three states: a real item, the clear label (isIndex) or the next label
 * (hasInvalidBase). applyTo stores these on the DA as an item reference, -1 or -2.
 */
package pivot;

import app.sheet.Workbook;

import sheet.core.NumberFormatProps;
import sheet.core.CellNumberFormat;
import sheet.core.DefaultGenericType;
import sheet.core.EGeneric;
import sheet.core.EList;
import sheet.core.GroupedElement;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.TypedError;

/**
 * Editable copy of one pivot data field's settings. loadFrom fills it from a DA and
 * applyTo writes it back. Every public accessor holds the shared group lock for the duration of
 * its read or write.
 */
public class PivotDataField extends sheet.core.DstCopyable implements DataFieldSettings, GroupedElement {
   /**
    * Shared context whose lock the public accessors take; it also supplies the resource strings
    * and the label comparison used by setCurrentBaseItem.
    */
   private final SharedContext group;
   private ArrayBase.EFunctionType function;
   private String name;
   private DataFieldSettings.ECalculationType calculation;
   /**
    * Chosen base field; null when the calculation takes no base field or when setCurrentBaseField
    * got an unknown name.
    */
   private PivotField3 baseField;
   /**
    * Every field of the pivot range, refilled by loadFrom; setCurrentBaseField can only pick from
    * this list.
    */
   private final FieldReference.Array baseFields;
   /**
    * Base item chosen from baseField; it is meaningful only while isIndex and hasInvalidBase are
    * both false.
    */
   private PivotItem2 baseItem;
   /**
    * Resource labels for the two special base item choices that setCurrentBaseItem accepts besides
    * real item names.
    */
   private final String clearLabel;
   private final String nextLabel;
   /**
    * Reused scratch text for name lookups, reinitialised with init before each search.
    */
   private final MutableText nameBuffer;
   /**
    * isIndex and hasInvalidBase select the -1 and -2 base item codes in applyTo; each setter that
    * changes them leaves at most one true.
    */
   private boolean isIndex;
   private boolean hasInvalidBase;
   private CellNumberFormat numberFormat;

   PivotDataField(SharedContext sc) {
      this.group = sc;
      this.baseFields = new FieldReference.Array();
      this.clearLabel = PivotResources.getResources(this.getGroup()).getString(1073741887);
      this.nextLabel = PivotResources.getResources(this.getGroup()).getString(1073741888);
      this.nameBuffer = new MutableText();
      // A new instance starts with Sum; calculation, numberFormat and the base-field list stay
      // unset until loadFrom runs.
      this.function = ArrayBase.EFunctionType.eSum;
   }

   public void getLock() {
      this.group.getLock();
   }

   public void releaseLock() {
      this.group.releaseLock();
   }

   public SharedContext getGroup() {
      return this.group;
   }

   public String getName() {
      this.getLock();
      String name = this.name;
      this.releaseLock();
      return name;
   }

   /**
    * Finding this same field under the name is allowed, so an unchanged name passes; a match on
    * any other field throws eDuplicateFieldName.
    */
   private void ensureUniqueName(FieldReference field) throws PivotError {
      FieldReference existing = field.getPivotRange().findField(this.nameBuffer.init(this.name));
      if (existing != null && existing != field) {
         throw new PivotError(PivotError.eDuplicateFieldName);
      }
   }

   public void setName(String name) throws PivotErrors {
      this.getLock();
      // Null or empty names are rejected, with the lock released before the throw; uniqueness is
      // only checked later in applyTo.
      if (name != null && name.length() != 0) {
         this.name = name;
         this.releaseLock();
      } else {
         this.releaseLock();
         throw new PivotErrors(PivotErrors.eInvalidFieldName);
      }
   }

   public ArrayBase.EFunctionType getFunction() {
      this.getLock();
      ArrayBase.EFunctionType function = this.function;
      this.releaseLock();
      return function;
   }

   public void setFunction(ArrayBase.EFunctionType function) throws EGeneric {
      this.getLock();
      this.function = function;
      this.releaseLock();
   }

   public DataFieldSettings.ECalculationType getCalculation() {
      this.getLock();
      DataFieldSettings.ECalculationType calculation = this.calculation;
      this.releaseLock();
      return calculation;
   }

   /**
    * Codes 2, 3, 5, 6 and 7 are the ones toCalculation maps to percent of, percent difference
    * from, percent of row, percent of column and percent of total.
    */
   private static boolean isPercentCalc(int value) {
      switch(value) {
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
         return true;
      default:
         return false;
      }
   }

   /**
    * Resets the number format only when crossing between percentage and other calculations: going
    * from Normal (0) to Percent Of (2) sets 0.00%, going back sets General, and moving between two
    * percentage codes such as 2 and 5 keeps the current format. Requires loadFrom to have set
    * calculation and numberFormat.
    */
   public void setCalculation(DataFieldSettings.ECalculationType calculation) throws DefaultGenericType, EGeneric {
      this.getLock();
      if (isPercentCalc(calculation.getValue())) {
         if (!isPercentCalc(this.calculation.getValue())) {
            this.numberFormat.setCustomFormat("0.00%");
         }
      } else if (isPercentCalc(this.calculation.getValue())) {
         this.numberFormat.setCustomFormat("General");
      }

      this.calculation = calculation;
      this.releaseLock();
   }

   public boolean allowBaseFields() {
      this.getLock();
      boolean allowed = false;
      // Normal, the row, column and total percentage modes and Index (codes 0, 5, 6, 7, 8 in
      // toCalculation) take no base field; every other code allows one.
      switch(this.calculation.getValue()) {
      case 0:
      case 5:
      case 6:
      case 7:
      case 8:
         allowed = false;
         break;
      default:
         allowed = true;
      }

      this.releaseLock();
      return allowed;
   }

   public String getCurrentBaseField() {
      this.getLock();
      String fieldName = this.baseField != null ? this.baseField.getName().toString() : null;
      this.releaseLock();
      return fieldName;
   }

   public String getBaseField(int index) throws EGeneric {
      this.getLock();
      int count = this.getBaseFieldCount();
      // Indexes outside 0 to count-1 raise EGeneric after the lock is released.
      if (index < 0 || index >= count) {
         this.releaseLock();
         throw new EGeneric();
      } else {
         String fieldName = this.baseFields.getItemAt(index).getName().toString();
         this.releaseLock();
         return fieldName;
      }
   }

   public int getBaseFieldCount() {
      this.getLock();
      int count = this.baseFields.getSize();
      this.releaseLock();
      return count;
   }

   public void setCurrentBaseField(String fieldName) {
      this.getLock();
      // Looks the name up in the list built by loadFrom; an unknown name gives -1, which clears
      // the base field.
      int index = this.baseFields.indexOfName(this.nameBuffer.init(fieldName));
      PivotField3 previous = this.baseField;
      this.baseField = index != -1 ? (PivotField3)this.baseFields.getItemAt(index) : null;
      // With no base field, all base item state is cleared. Picking a different field drops the
      // old item because it belonged to the previous field, while choosing the same field again
      // keeps it.
      if (this.baseField == null) {
         this.hasInvalidBase = false;
         this.isIndex = false;
         this.baseItem = null;
      } else if (this.baseField != previous) {
         this.baseItem = null;
      }

      this.releaseLock();
   }

   public boolean allowBaseItems() {
      this.getLock();
      boolean allowed = false;
      this.releaseLock();
      return allowed;
   }

   public String getCurrentBaseItem() {
      this.getLock();
      String label = this.clearLabel;
      this.releaseLock();
      return label;
   }

   public String getBaseItem(int index) throws EGeneric {
      this.getLock();
      int count = this.getBaseItemCount();
      if (index < 0 || index >= count) {
         this.releaseLock();
         throw new EGeneric();
      } else {
         String label = this.clearLabel;
         this.releaseLock();
         return label;
      }
   }

   /**
    * There are two entries beyond the visible items, matching the clear and next labels accepted
    * by setCurrentBaseItem. For example, 5 items with 1 hidden gives 2 + 5 - 1 = 6. With no base
    * field there are none.
    */
   public int getBaseItemCount() {
      this.getLock();
      try {
         if (this.baseField == null) {
            return 0;
         }
         // refreshItems brings the item list up to date before counting; its checked
         // PivotException is rethrown unchecked, and the finally block still releases the lock.
         try {
            this.baseField.refreshItems();
         } catch (PivotException e) {
            throw new IllegalStateException(e);
         }
         return 2 + this.baseField.getItemSize() - this.baseField.getHiddenCount();
      } finally {
         this.releaseLock();
      }
   }

   public void setCurrentBaseItem(String itemName) throws PivotTableException, TypedError {
      this.getLock();
      if (itemName == null) {
         this.releaseLock();
         throw new PivotTableException(PivotTableException.eGeneric);
      } else if (this.baseField == null) {
         this.releaseLock();
         throw new TypedError();
      } else {
         // Real item names are tried first, so an item whose name matches a special label is
         // chosen as that item.
         int index = this.baseField.findItemIndex(new MutableText(itemName));
         if (index == -1) {
            // The clear label, compared through the group's equalsIgnoreCase, sets isIndex (later
            // code -1), and the next label sets hasInvalidBase (code -2). Any other unknown name
            // throws before any state changes.
            if (this.getGroup().equalsIgnoreCase(itemName, this.clearLabel)) {
               this.isIndex = true;
               this.hasInvalidBase = false;
               this.baseItem = null;
            } else {
               if (!this.getGroup().equalsIgnoreCase(itemName, this.nextLabel)) {
                  this.releaseLock();
                  throw new PivotTableException(PivotTableException.eGeneric);
               }

               this.isIndex = false;
               this.hasInvalidBase = true;
               this.baseItem = null;
            }
         } else {
            this.isIndex = false;
            this.hasInvalidBase = false;
            this.baseItem = this.baseField.getItem(index);
         }

         this.releaseLock();
      }
   }

   public void setNumberFormat(NumberFormatProps format) throws EList {
      this.getLock();
      if (format == null) {
         this.releaseLock();
         throw new EList();
      } else {
         // The cast admits only CellNumberFormat instances; the object itself is stored, so later
         // edits to it reach applyTo.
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

   /**
    * The duplicate-name check runs before any setter, so a clash throws with the DA unchanged. The
    * number format is registered as a new value format in the workbook, and the DA receives a
    * reference to it.
    */
   protected void applyTo(DA dataItem) throws SheetException {
      PivotRangeImpl pivotRange = dataItem.getPivotRange();
      this.ensureUniqueName(dataItem);
      dataItem.setName(new MutableText(this.name));
      dataItem.setSubtotalType(this.function.getValue());
      dataItem.setCalculationType(this.calculation.getValue());
      dataItem.setFormatRef(pivotRange.getBook().newValueFormat(this.numberFormat.getValueFormatObject()));
      dataItem.setBaseFieldRef(this.baseField);
      // isIndex is tested first, and the stored item reference is written only when neither flag
      // is set.
      if (this.isIndex) {
         dataItem.setBaseItemIndex(-1);
      } else if (this.hasInvalidBase) {
         dataItem.setBaseItemIndex(-2);
      } else {
         dataItem.setBaseItemRef(this.baseItem);
      }

   }

   /**
    * Unknown codes fall back to Normal, so an unrecognised stored value loads as a plain summary.
    */
   private static DataFieldSettings.ECalculationType toCalculation(int value) {
      switch(value) {
      case 0:
         return DataFieldSettings.ECalculationType.eNormal;
      case 1:
         return DataFieldSettings.ECalculationType.eDifferenceFrom;
      case 2:
         return DataFieldSettings.ECalculationType.ePercentOf;
      case 3:
         return DataFieldSettings.ECalculationType.ePercentDifferenceFrom;
      case 4:
         return DataFieldSettings.ECalculationType.eRunningTotalIn;
      case 5:
         return DataFieldSettings.ECalculationType.ePercentOfRow;
      case 6:
         return DataFieldSettings.ECalculationType.ePercentOfColumn;
      case 7:
         return DataFieldSettings.ECalculationType.ePercentOfTotal;
      case 8:
         return DataFieldSettings.ECalculationType.eIndex;
      default:
         return DataFieldSettings.ECalculationType.eNormal;
      }
   }

   private static ArrayBase.EFunctionType toFunction(int value) {
      // Indexes s_functions directly with the stored subtotal code, so the code must be a valid
      // index into that array.
      return s_functions[value];
   }

   protected void loadFrom(DA dataItem) {
      PivotRangeImpl pivotRange = dataItem.getPivotRange();
      this.name = dataItem.resolveName(true).toString();
      this.function = toFunction(dataItem.getSubtotalType());
      this.calculation = toCalculation(dataItem.getCalculationType());
      // Only Difference From, Percent Difference From, Percent Of and Running Total In keep a base
      // field. It is found by the pivot-range index of the DA's base field source.
      if (this.calculation != DataFieldSettings.ECalculationType.eDifferenceFrom && this.calculation != DataFieldSettings.ECalculationType.ePercentDifferenceFrom && this.calculation != DataFieldSettings.ECalculationType.ePercentOf && this.calculation != DataFieldSettings.ECalculationType.eRunningTotalIn) {
         this.baseField = null;
      } else {
         this.baseField = pivotRange.getField(dataItem.getBaseFieldRef().getSourceField().getLegacyNewIndex());
      }

      // Running Total In keeps a base field but no base item. For the other three, base item code
      // -2 sets hasInvalidBase, -1 sets isIndex and any other value loads the item reference.
      if (this.calculation != DataFieldSettings.ECalculationType.eDifferenceFrom && this.calculation != DataFieldSettings.ECalculationType.ePercentDifferenceFrom && this.calculation != DataFieldSettings.ECalculationType.ePercentOf) {
         this.baseItem = null;
      } else {
         this.isIndex = false;
         this.hasInvalidBase = false;
         this.baseItem = null;
         if (dataItem.getBaseItemIndex() == -2) {
            this.hasInvalidBase = true;
         } else if (dataItem.getBaseItemIndex() == -1) {
            this.isIndex = true;
         } else {
            this.baseItem = dataItem.getBaseItemRef();
         }
      }

      // The choice list is cleared and rebuilt, so repeated loads do not pile up fields.
      int fieldCount = pivotRange.getFieldCount2();
      this.baseFields.clear();

      for(int i = 0; i < fieldCount; ++i) {
         PivotField3 field = pivotRange.getField(i);
         this.baseFields.add(field);
      }

      Workbook book = pivotRange.getBook();
      // The format belongs to this object and wraps a clone of the DA's default format, so edits
      // stay local until applyTo.
      this.numberFormat = new CellNumberFormat(this);
      this.numberFormat.setValueFormatObject((NumberFormatSpec)dataItem.getDefaultFormat().clone(book.getNullCopyInfo()));
   }
}
