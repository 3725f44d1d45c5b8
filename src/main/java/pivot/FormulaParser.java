/*
 * Parses pivot item references from text against a pivot range, collecting each matched field and
 * source item into parallel lists. It overrides name-lookup hooks of PivotFormulaParser so field
 * and item names resolve against the range's fields. When append mode is on, isSpecialName can set
 * current to a body data item, which getCurrentItem returns when no items were parsed. findBody
 * passes current and both lists to the range to find a body value, so parseItems runs first.
 */
package pivot;

import sheet.core.CellValue;
import sheet.core.MutableText;
import sheet.core.StringParser;

public class FormulaParser extends PivotFormulaParser {
   private PivotRangeImpl range;
   private FormulaParser parent;
   private FieldReference current;
   private boolean appendMode;
   private MutableText buffer;
   /**
    * Reused across parseItems calls and cleared at the start of each; entry i of fields pairs with
    * entry i of items.
    */
   private FieldReference.Array fields;
   private PivotItem2.Array items;

   FormulaParser(PivotRangeImpl range) {
      super(range.getCache(), false);
      this.range = range;
      this.buffer = new MutableText();
   }

   PivotRangeImpl getContext() {
      return this.range;
   }

   FormulaParser getParent() {
      return this.parent;
   }

   void setParent(FormulaParser parent) {
      this.parent = parent;
   }

   private boolean appendEnabled() {
      return this.appendMode;
   }

   /**
    * Each round first tries a structured operand; any exception there counts as failure. On
    * failure, words are joined until they match exactly one name: more than one match returns
    * false, and after a match the text must be fully consumed for true. A three-dimensional
    * reference also returns false.
    */
   boolean parseItems(MutableText text) {
      System.out.println("parseItems Warning!!!");
      if (this.fields == null) {
         this.fields = new FieldReference.Array();
      }

      if (this.items == null) {
         this.items = new PivotItem2.Array();
      }

      this.fields.clearContents();
      this.items.clearContents();
      this.current = null;
      StringParser parser = this.getGroupInfo().getStringParser(text);

      try {
         while(true) {
            this.buffer.clear();
            this.clearItems();
            boolean parsed = false;

            try {
               parsed = this.parseOperand(parser);
            } catch (Throwable ignored) {
            }

            if (!parsed) {
               this.buffer.clear();

               // Words keep accumulating, whitespace included, while no single name matches;
               // reading stops at a special name unless current is already set.
               while(this.readWord(parser) && this.buffer.length() > 0 && (this.current != null || !this.isSpecialName(this.buffer))) {
                  int nameCount = this.countNames(this.buffer);
                  if (nameCount != 1) {
                     if (nameCount > 1) {
                        return false;
                     }
                     continue;
                  }

                  ED token = this.getItem(0);
                  PivotField3 field = this.getContext().getFieldAt(token.getBaseRef().getLegacyNewIndex());
                  this.fields.add(field);
                  this.items.add(field.getSourceItem(token.getOtherRef().getLegacyNewIndex()));
                  this.buffer.clear();
                  break;
               }

               return this.buffer.length() == 0 && parser.getWeightFromOffset(0) == 0;
            }

            if (this.getSize() == 0) {
               continue;
            }

            ED token = this.getItem(this.getCurrentIndex());
            if (token.isThreeDimensional()) {
               return false;
            }

            PivotField3 field = this.getContext().getFieldAt(token.getBaseRef().getLegacyNewIndex());
            this.fields.add(field);
            this.items.add(field.getSourceItem(token.getOtherRef().getLegacyNewIndex()));
         }
      } finally {
         // The parser goes back to the group info on every exit, including the early returns.
         this.getGroupInfo().release(parser);
      }
   }

   private boolean parseOperand(StringParser parser) throws PivotTableException {
      // Start is saved so a failed operand rewinds the parser; in the advance branch the failure
      // also throws eBadFormula, which parseItems catches.
      int start = parser.m_nNext;
      parser.clipWhiteSpace();
      if (parser.getNextWeightWithoutAdvance() == 35) {
         if (this.isAdvance()) {
            if (this.parseName(parser)) {
               return true;
            }

            parser.m_nNext = start;
            throw new PivotTableException(PivotTableException.eBadFormula);
         }
      } else {
         if (this.getNextIndexToken(parser)) {
            return true;
         }

         parser.m_nNext = start;
      }

      return false;
   }

   /**
    * Appends whitespace, then characters up to the next whitespace or weight 0, returning whether
    * anything was appended.
    */
   private boolean readWord(StringParser parser) {
      MutableText text = this.buffer;
      boolean read = false;
      // Leading whitespace is dropped only for the first word; later words keep their separators.
      if (text.length() == 0) {
         parser.clipWhiteSpace();
      }

      while(parser.isWhiteSpaceAtOffset(0)) {
         text.append(parser.getNextChar());
         read = true;
      }

      short weight;
      while(!parser.isWhiteSpaceAtOffset(0) && (weight = parser.getNextWeightWithoutAdvance()) != 0) {
         // Weights 39 and 91 stop reading without consuming the character and report failure.
         if (weight == 39 || weight == 91) {
            return false;
         }

         text.append(parser.getNextChar());
         read = true;
      }

      return read;
   }

   CellValue findBody() {
      return this.getContext().findBodyEntry((DA)this.current, this.fields, this.items);
   }

   @Override
   public void clear() {
      super.clear();
      this.current = null;
      this.appendMode = false;
   }

   @Override
   void throwUnsupported(boolean append) {
      // Only records the flag that enables isSpecialName's body-entry lookup.
      this.appendMode = append;
   }

   @Override
   int getSourceCount() {
      return this.range.getFieldCount2();
   }

   @Override
   MutableText getNameAt(int index) {
      return this.range.getFieldAt(index).getName();
   }

   @Override
   MutableText getValueAt(MutableText name, int index) {
      return this.range.getFieldAt(this.range.findFieldIndex(name)).getSourceItem(index).getName();
   }

   @Override
   boolean hasColumn(MutableText name) {
      return super.hasColumn(name) || this.range.findFieldIndex(name) != -1;
   }

   @Override
   boolean containsName(MutableText fieldName, MutableText itemName) {
      return this.range.getFieldAt(this.range.findFieldIndex(fieldName)).findItemIndex(itemName) != -1;
   }

   @Override
   boolean isEnabled() {
      return false;
   }

   @Override
   CacheField findColumn(MutableText name) {
      return this.range.getFieldAt(this.range.findFieldIndex(name)).getSourceField();
   }

   @Override
   CacheItem findItem(MutableText fieldName, MutableText itemName) {
      CacheItem item = super.findItem(fieldName, itemName);
      if (item == null) {
         PivotField3 field = this.range.getFieldAt(this.range.findFieldIndex(fieldName));
         int index = field.findItemIndex(itemName);
         item = index >= 0 ? field.getItem(index).getItemSource() : null;
      }

      return item;
   }

   @Override
   void onAddName(MutableText name) throws PivotTableException {
      // When a base field is set, every added name must resolve to a field with that same source
      // field, else eBadFormula.
      if (this.getBaseField() != null) {
         int index = this.range.findFieldIndex(name);
         if (this.getBaseField() != this.getContext().getFieldAt(index).getSourceField()) {
            throw new PivotTableException(PivotTableException.eBadFormula);
         }
      }

   }

   @Override
   PivotItem getCurrentItem() {
      // With no parsed items, falls back to the data item set by isSpecialName, which may be null.
      return this.getSize() == 0 ? this.current : super.getCurrentItem();
   }

   @Override
   boolean isSpecialName(MutableText name) {
      // Matching a body entry name also stores that entry's data item in current as a side effect.
      if (this.appendEnabled()) {
         int index = this.getContext().getBodyEntrySet().indexOfName(name);
         if (index != -1) {
            this.current = this.getContext().getBodyEntrySet().getDataItem(index);
            return true;
         }
      }

      return false;
   }
}
