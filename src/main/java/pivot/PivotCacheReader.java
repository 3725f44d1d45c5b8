/*
 * Reads one pivot cache stream of a workbook into a SheetCache. The constructor opens the stream
 * for a sheet index and wraps it in a record reader. processRecords then reads records until the
 * end record, calling advanceField before each one is dispatched by type. A state value and a set
 * of counters decide which record types are allowed and where each value goes; anything out of
 * place goes through throwCorruptFile. Field definitions, with their items, groupings and
 * formulas, come first; once the total field count is reached, later item records are data rows,
 * filled into the fields listed in m_recordIndexes in order.
 */
package pivot;

import data.streams.RandomAccessStream;
import data.streams.StorageMarker;
import data.streams.StructuredStorage;

import app.sheet.BiffWorkbookReader;
import app.sheet.BiffRecordReader;
import app.sheet.ExternalReferenceReader;
import app.sheet.ResolvableFormula;

import app.richtext.RichText;

import sheet.core.MutableText;

import sheet.core.FileException;

import java.io.IOException;

/**
 * A state machine over the cache records, sharing m_currentField, m_fieldIndex and the item
 * counters across its reader methods; instances are built for one sheet index and expect
 * processRecords to be called once with the target cache.
 */
class PivotCacheReader extends PivotRecordReader implements StorageMarker {

   /**
    * Starts in state 22, the only state in which the cache definition is accepted, and with
    * m_fieldIndex at -1 so the first field record moves it to 0. The stream is named by the sheet
    * index written in hex with a width argument of 4. Any failure while opening it is reported
    * through throwCorruptFile rather than passed on as is.
    */
   PivotCacheReader(PivotTableReader tableReader, int sheetIndex) throws Exception {
      this.m_book = tableReader.getReader();
      this.m_sheetIndex = sheetIndex;
      this.setState((short)22);
      this.m_fieldIndex = -1;
      StructuredStorage storage = this.m_book.getRootStorage().openStorage("_SX_DB_CUR", 16);
      MutableText streamName = new MutableText();
      streamName.appendHex(sheetIndex, 4);

      try {
         RandomAccessStream stream = storage.openStream(streamName.toString(), 16);
         this.setRecordReader(new BiffRecordReader(this.m_book, stream));
         stream.release();
      } catch (Exception e) {
         BiffRecordReader.throwCorruptFile(e);
      }

      storage.release();
   }

   // True once the stream has moved past the last field definition and into the record data.
   private boolean isRecordComplete() {
      return this.m_streamState == this.m_expectedState;
   }

   // Starts again at the first field when a new data row begins.
   private void wrapFieldIndex() {
      if(this.isRecordComplete() && this.m_fieldIndex >= this.m_recordIndexCount) {
         this.m_fieldIndex = 0;
      }

   }

   private void advanceField() {
      if(this.isRecordComplete()) {
         // Data phase: each item record belongs to the next directly stored field in
         // m_recordIndexes; past the end the current field becomes null.
         this.m_currentField = this.m_fieldIndex >= this.m_recordIndexCount?null:this.getCache().getItem(this.m_recordIndexes[this.m_fieldIndex++]);
      } else {
         boolean fieldDone = false;
         switch(this.getState()) {
         case 20:
            // This runs before the new record is handled, so it compares the counts from earlier
            // records. For example, with an item count of 3 and a source count of 0, the field is
            // done when the record after its third item arrives.
            fieldDone = this.m_groupRecordCount == this.m_lastSourceIndex && this.m_subRecordCount == this.m_lastItemIndex;
            break;
         case 23:
            // A calculated field holds a single formula record, counted by readTupleItem.
            fieldDone = this.m_subRecordCount == 1;
         }

         if(fieldDone) {
            this.m_lastItemIndex = this.m_lastSourceIndex = -1;
            ++this.m_streamState;
            // When the last field definition completes, the data rows start again at the first
            // field.
            if(this.isRecordComplete()) {
               this.m_fieldIndex = 0;
            }
         }
      }

   }

   /**
    * Loops until the end record, so a stream missing that record keeps reading until the record
    * reader fails. Every exception, including corrupt-file errors, comes out wrapped in a
    * FileException. finishCalc runs only after the whole stream has been read.
    */
   void processRecords(SheetCache cache) throws Exception {
      this.setCache(cache);
      boolean reading = true;

      try {
         while(reading) {
            this.getRecordReader().readRecord();
            // Must run before dispatch so m_currentField and the phase are right for the record
            // being handled.
            this.advanceField();
            switch(this.getRecordReader().getRecordType()) {
            // end of the cache stream
            case 10:
               reading = false;
               // The record count announced by the cache definition is applied again at the end.
               this.getCache().setRecordCount(this.m_xfIndex);
               break;
            case 198:
               this.readCacheDefinition(this.m_sheetIndex);
               break;
            case 199:
               this.readFieldRecord();
               break;
            case 200:
               this.readItemValues();
               break;
            case 201:
               this.readNumericItem();
               break;
            case 202:
               this.readBooleanItem();
               break;
            case 203:
               this.readFlagItem();
               break;
            case 204:
               this.readDoubleItem();
               break;
            case 205:
               this.readStringItem();
               break;
            case 206:
               this.readIndexedItem();
               break;
            case 207:
               this.readMissingItem();
               break;
            case 216:
               this.readFieldSettings();
               break;
            case 217:
               this.readDerivedItems();
               break;
            case 249:
               this.readTupleItem();
               break;
            case 290:
               this.readFieldInfo();
               break;
            case 443:
               this.skipRecord();
               break;
            default:
               BiffRecordReader.throwCorruptFile();
            }
         }

         this.getCache().finishCalc();
      } catch (Exception e) {
         throw new FileException(e);
      }

      this.getRecordReader().releaseStream();
   }

   void readCacheDefinition(int sheetIndex) throws FileException, IOException {
      // The record count is kept in m_xfIndex for the end record and for each field. The sheet
      // index stored here must match the one used to open the stream, and the definition is only
      // valid as the first structural record.
      this.getCache().setRecordCount(this.m_xfIndex = this.getRecordReader().getInt());
      if(sheetIndex != this.getRecordReader().getShort() || this.getState() != 22) {
         BiffRecordReader.throwCorruptFile();
      }

      // The low six bits map to six cache settings; for example flags 5 set save-data and
      // refresh-on-load only.
      int flags = this.getRecordReader().readExcelWordOrSXInt();
      this.getCache().setSaveData((flags & 1) != 0);
      this.getCache().setInvalid((flags & 2) != 0);
      this.getCache().setRefreshOnLoad((flags & 4) != 0);
      this.getCache().setOptimizeCache((flags & 8) != 0);
      this.getCache().setBackgroundQuery((flags & 16) != 0);
      this.getCache().setEnableRefresh((flags & 32) != 0);
      // records per block: the writer works it out from the field count
      this.getRecordReader().getShort();
      short baseFieldCount = this.getRecordReader().getShort();
      this.getCache().setBaseFieldCount(baseFieldCount);
      this.m_fieldCount = baseFieldCount;
      // The total field count is also the number of completed field definitions that ends the
      // definition phase in isRecordComplete.
      this.m_expectedState = this.getRecordReader().getShort();
      this.getCache().setTotalFieldCount(this.m_expectedState);
      this.getRecordReader().getShort();
      short sourceType = 0;
      // Unlisted values fall back to source type 0, the same as value 1.
      switch(this.getRecordReader().getWord()) {
      case 1:
      default:
         sourceType = 0;
         break;
      case 2:
         sourceType = 1;
         break;
      case 4:
         sourceType = 2;
         break;
      case '耀':
         sourceType = 3;
      }

      this.getCache().setDataSourceType(sourceType);
      this.getCache().setUserName(new MutableText(this.getRecordReader().readString(this.getRecordReader().getWord())));
      // Both arrays are indexed by base field; readFieldRecord fills them.
      this.m_itemKinds = new int[baseFieldCount];
      this.m_recordIndexes = new int[baseFieldCount];
   }

   void readFieldInfo() throws FileException, IOException {
      // Only accepted before any field record has changed the state.
      if(this.getState() != 22) {
         BiffRecordReader.throwCorruptFile();
      }

      this.getCache().setRefreshDate(this.getRecordReader().getDouble());
      this.getRecordReader().getInt();
   }

   void readFieldRecord() throws FileException, IOException {
      // A field record may follow the definition, a plain field (20) or a calculated field (23),
      // but not a group field still waiting for its settings or derived items.
      if(this.getState() != 22 && this.getState() != 20 && this.getState() != 23) {
         BiffRecordReader.throwCorruptFile();
      }

      ++this.m_fieldIndex;
      // Two settings are inverted: noMinMax and hasDates are true when their bits are clear. For
      // example flags 0x21 give allAtoms and numField, and also noMinMax and hasDates.
      int flags = this.getRecordReader().readExcelWordOrSXInt();
      short parentIndex = this.getRecordReader().getShort();
      short baseIndex = this.getRecordReader().getShort();
      this.getRecordReader().readExcelShortOrSXInt();
      // These two values act as counts; advanceField compares them with the group and item
      // counters to decide when the field is complete.
      this.m_lastSourceIndex = this.getRecordReader().readExcelShortOrSXInt();
      this.getRecordReader().readExcelShortOrSXInt();
      this.m_lastItemIndex = this.getRecordReader().readExcelShortOrSXInt();
      boolean calculated = (flags & '耀') != 0;
      this.m_currentField = this.getCache().createField(null, calculated);
      this.m_currentField.setAllAtoms((flags & 1) != 0);
      this.m_currentField.setSomeUnhashed((flags & 2) != 0);
      this.m_currentField.setUsedInPivotRange((flags & 4) != 0);
      this.m_currentField.setHasParent((flags & 8) != 0);
      this.m_currentField.setRangeGroup((flags & 16) != 0);
      this.m_currentField.setNumField((flags & 32) != 0);
      this.m_currentField.setHasMixedItems((flags & 64) != 0);
      this.m_currentField.setTextEtcField((flags & 128) != 0);
      this.m_currentField.setNoMinMax((flags & 256) == 0);
      this.m_currentField.setShortIndexes((flags & 512) != 0);
      this.m_currentField.setHasDates((flags & 1024) == 0);
      this.m_currentField.setDateInField((flags & 2048) != 0);
      this.m_currentField.setServerBased((flags & 4096) != 0);
      this.m_currentField.setCalculated(calculated);
      this.m_currentField.setName(new MutableText(this.getRecordReader().readString(this.getRecordReader().getWord())));
      // Next state: 23 for calculated, 25 for range-grouped (settings record next), 20 for a field
      // within the field count, and 24 for a group field beyond it.
      this.setState((short)(calculated?23:(this.m_currentField.isRangeGrouped()?25:(this.m_fieldIndex < this.getCache().getFieldCount()?20:24))));
      if(this.m_fieldIndex < this.getCache().getFieldCount()) {
         this.m_currentField.setIndex(this.m_lastItemIndex);
         // Indexed fields get their values from readItemValues, one byte (kind 1) or short (kind
         // 2) per row; the other fields are queued in m_recordIndexes and take their values from
         // item records in order.
         if(this.m_currentField.hasItemIndexes()) {
            this.m_itemKinds[this.m_fieldIndex] = this.m_currentField.hasWideIndexes()?2:1;
         } else {
            this.m_recordIndexes[this.m_recordIndexCount++] = this.m_fieldIndex;
         }

         this.m_currentField.setRecordCount(this.m_xfIndex);
      }

      if(!calculated) {
         // Calculated fields have no base field; the others look theirs up in the cache by the
         // stored base index.
         CacheField baseField = this.getCache().getItem(baseIndex);
         this.m_currentField.setBaseField(parentIndex, baseField, this.m_lastSourceIndex);
      }

      // Both counters restart so advanceField counts only this field's items.
      this.m_subRecordCount = 0;
      this.m_groupRecordCount = 0;
   }

   void skipRecord() throws FileException, IOException {
      // Reads a single short and ignores it.
      this.getRecordReader().getShort();
   }

   void readNumericItem() throws FileException, IOException {
      double value = this.getRecordReader().getDouble();
      // In the data phase this restarts the field walk when a row wraps.
      this.wrapFieldIndex();
      switch(this.getState()) {
      case 20:
      case 21:
         // The last argument marks whether the value belongs to a data row rather than to the
         // field's item list.
         this.m_currentField.addNumber(value, this.isRecordComplete());
         ++this.m_subRecordCount;
         break;
      case 24:
         this.m_currentField.addNumber(value, this.isRecordComplete());
         ++this.m_groupRecordCount;
         break;
      // range grouping: start, end and interval follow one another
      case 26:
         switch(this.m_subRecordCount++) {
         case 0:
            this.m_currentField.setStart(value);
            break;
         case 1:
            this.m_currentField.setEnd(value);
            break;
         case 2:
            this.m_currentField.setInterval(value);
            this.setState((short)20);
            // After the interval the field returns to state 20 with a fresh item count.
            this.m_subRecordCount = 0;
         }
         break;
      default:
         BiffRecordReader.throwCorruptFile();
      }

   }

   void readIndexedItem() throws FileException, IOException {
      // Year and month are shorts, the other parts single bytes.
      short year = this.getRecordReader().getShort();
      short month = this.getRecordReader().getShort();
      int day = this.getRecordReader().get();
      int hour = this.getRecordReader().get();
      int minute = this.getRecordReader().get();
      int second = this.getRecordReader().get();
      this.wrapFieldIndex();
      switch(this.getState()) {
      case 20:
      case 21:
         this.m_currentField.addDate(year, month, day, hour, minute, second, this.isRecordComplete());
         ++this.m_subRecordCount;
         break;
      case 24:
         this.m_currentField.addDate(year, month, day, hour, minute, second, this.isRecordComplete());
         ++this.m_groupRecordCount;
         break;
      case 26:
         switch(this.m_subRecordCount++) {
         case 0:
            this.m_currentField.setInitialValue(year, month, day, hour, minute, second);
            break;
         case 1:
            this.m_currentField.setFinalValue(year, month, day, hour, minute, second);
            break;
         case 2:
            // Dates supply only the initial and final values; a third value in state 26 is treated
            // as corrupt, so the interval must come from readNumericItem or readDoubleItem.
            BiffRecordReader.throwCorruptFile();
         }
         break;
      default:
         BiffRecordReader.throwCorruptFile();
      }

   }

   void readStringItem() throws FileException, IOException {
      // The same RichText object is reused for every string record.
      this.m_richText = (RichText)this.getRecordReader().readString(this.m_richText, this.getRecordReader().getWord());
      this.wrapFieldIndex();
      switch(this.getState()) {
      case 20:
      case 21:
         this.m_currentField.addText(this.m_richText, this.isRecordComplete());
         ++this.m_subRecordCount;
         break;
      case 24:
         CacheField parentField = this.m_currentField.getParentField();
         // Texts found in the parent field, or in a field without a parent, become plain items;
         // others become group names with index -1.
         if(parentField == null || parentField.findItem(this.m_richText) != null) {
            this.m_currentField.addText(this.m_richText, false);
         } else {
            this.m_currentField.addGroupName(this.m_richText, -1, false);
         }

         ++this.m_groupRecordCount;
         break;
      case 25:
         this.m_currentField.addGroupName(this.m_richText, -1, false);
         ++this.m_groupRecordCount;
         break;
      default:
         BiffRecordReader.throwCorruptFile();
      }

   }

   void readMissingItem() throws FileException, IOException {
      this.wrapFieldIndex();
      switch(this.getState()) {
      case 20:
      case 21:
         this.m_currentField.addMissing(this.isRecordComplete());
         ++this.m_subRecordCount;
         break;
      case 24:
         this.m_currentField.addMissing(this.isRecordComplete());
         ++this.m_groupRecordCount;
         break;
      default:
         BiffRecordReader.throwCorruptFile();
      }

   }

   void readBooleanItem() throws FileException, IOException {
      short value = this.getRecordReader().getShort();
      this.wrapFieldIndex();
      switch(this.getState()) {
      case 20:
      case 21:
         this.m_currentField.addBoolean(value != 0, this.isRecordComplete());
         ++this.m_subRecordCount;
         break;
      case 24:
         this.m_currentField.addBoolean(value != 0, this.isRecordComplete());
         ++this.m_groupRecordCount;
         break;
      default:
         BiffRecordReader.throwCorruptFile();
      }

   }

   void readFlagItem() throws FileException, IOException {
      short errorCode = this.getRecordReader().getShort();
      this.wrapFieldIndex();
      switch(this.getState()) {
      case 20:
      case 21:
         // The error code is stored with its flag argument set to true.
         this.m_currentField.addError(errorCode, true, this.isRecordComplete());
         ++this.m_subRecordCount;
         break;
      case 24:
         this.m_currentField.addError(errorCode, true, this.isRecordComplete());
         ++this.m_groupRecordCount;
         break;
      default:
         BiffRecordReader.throwCorruptFile();
      }

   }

   void readDoubleItem() throws FileException, IOException {
      // Only valid as the third range value; a short is read and stored as the interval, ending
      // the range settings the same way readNumericItem does.
      if(this.getState() == 26 && this.m_subRecordCount == 2) {
         this.m_currentField.setInterval((double)this.getRecordReader().getShort());
         this.setState((short)20);
         this.m_subRecordCount = 0;
      } else {
         BiffRecordReader.throwCorruptFile();
      }

   }

   void readItemValues() throws FileException, IOException {
      // A data row may follow a plain field, another row or a calculated field.
      if(this.getState() != 20 && this.getState() != 21 && this.getState() != 23) {
         BiffRecordReader.throwCorruptFile();
      }

      this.setState((short)21);

      for(int i = 0; i < this.m_fieldCount; ++i) {
         if(this.m_itemKinds[i] > 0) {
            // Kind 1 reads a byte and kind 2 a short; each index selects an existing item of that
            // field, which is added as the row's value.
            int itemIndex = this.m_itemKinds[i] == 1?this.getRecordReader().get():this.getRecordReader().getShort();
            this.getCache().getItem(i).addRecord(this.getCache().getItem(i).getItem(itemIndex));
         }
      }

      // Resets the walk so the row's remaining item records start at the first directly stored
      // field.
      this.m_fieldIndex = 0;
   }

   void readFieldSettings() throws FileException, IOException {
      // Only accepted straight after a range-grouped field record; state 26 then expects the
      // start, end and interval values.
      if(this.getState() != 25) {
         BiffRecordReader.throwCorruptFile();
      }

      this.setState((short)26);
      this.m_subRecordCount = 0;
      int flags = this.getRecordReader().readExcelWordOrSXInt();
      PivotGroupBase grouping = this.m_currentField.getGrouping();
      if(grouping != null && grouping instanceof DataFieldBase) {
         DataFieldBase dataGrouping = (DataFieldBase)grouping;
         dataGrouping.setUseDefaultInitialValue((flags & 1) != 0);
         dataGrouping.setUseDefaultFinalValue((flags & 2) != 0);
         if(dataGrouping instanceof DateGrouping) {
            ((DateGrouping)dataGrouping).setBaseType((flags & 28) >> 2);
         }
      }

   }

   void readDerivedItems() throws FileException, IOException {
      // Derived items close a group field and return it to state 20.
      if(this.getState() != 24) {
         BiffRecordReader.throwCorruptFile();
      }

      this.setState((short)20);
      // One index per base item of the grouping, each mapping that base item to a group item.
      int count = this.m_currentField.getGrouping().getNumBaseItems();
      int[] indexes = new int[count];

      for(int i = 0; i < count; ++i) {
         indexes[i] = this.getRecordReader().readExcelShortOrSXInt();
      }

      ((PivotGroupField)this.m_currentField.getGrouping()).setItemIndexMap(indexes);
   }

   void readTupleItem() throws Exception {
      // Formula items belong to the cache (state 22) or to a calculated field (state 23).
      if(this.getState() != 22 && this.getState() != 23) {
         BiffRecordReader.throwCorruptFile();
      }

      MB.Item item = null;
      short formulaSize = this.getRecordReader().getShort();
      short nameCount = this.getRecordReader().getShort();
      // The formula starts at the current read position; its size is both the minimum and the
      // actual size.
      ResolvableFormula formula = this.readFormulaRecord(this.getRecordReader().position(), (int)formulaSize, (int)formulaSize, 0);
      // A new token array per formula; readItemString and readItemTail fill it.
      this.m_tokens = new ED.Array();
      if(this.getState() == 22) {
         item = new MB.Item(formula, this.m_tokens);
      } else {
         this.m_calcField = new MB.Field((FieldPivotSetting)this.m_currentField, formula, this.m_tokens);
         // The calculated field is appended at the end of the cache's calculated-field list.
         this.getCache().setCalcField(this.m_calcField, this.getCache().getCalcFieldCount());
         ((FieldPivotSetting)this.m_currentField).setField(this.m_calcField);
      }

      for(int i = 0; i < nameCount; ++i) {
         // Each name must arrive as its own record of type 246.
         this.readRecordOfType(246);
         this.readItemString();
      }

      if(this.getState() == 22) {
         // A cache-level formula item is then followed by a record of type 240 that gives the rule
         // the item is attached to.
         this.readRecordOfType(240);
         PivotRule rule = this.readDataAreaRule();
         rule.setData(item);
         this.getCache().addCalcItem(rule);
      }

      // For a calculated field this makes advanceField see one record and close the field.
      ++this.m_subRecordCount;
   }

   final ResolvableFormula readFormulaRecord(int offset, int minSize, int size, int options) throws Exception {
      // A size of zero or less, or a workbook with no calc reader, yields null. A size below the
      // minimum or past the record limit is corrupt, for example offset 10 with size 8 against a
      // limit of 16.
      if(size > 0) {
         if(size < minSize || offset + size > this.getRecordReader().limit()) {
            BiffRecordReader.throwCorruptFile();
         }

         ExternalReferenceReader calcReader = this.getCalcReader();
         if(calcReader != null) {
            return calcReader.readFormula(this.getRecordReader().m_buf, offset, minSize, size, null, 0, 0, options);
         }
      }

      return null;
   }

   public final ExternalReferenceReader getCalcReader() {
      // Fetched again from the workbook on each call and kept in m_calcReader.
      return this.m_calcReader = this.m_book.getCalcReader();
   }

   void readItemString() throws Exception {
      if(this.getState() != 22 && this.getState() != 23) {
         BiffRecordReader.throwCorruptFile();
      }

      ED token = new ED();
      // Bit 1 of the flags word marks a name error.
      token.setNameError((this.getRecordReader().readExcelWordOrSXInt() & 2) != 0);
      if(this.getState() == 23) {
         token.setIndex(this.getRecordReader().getShort());
         token.setRelative(false);
         this.m_tokens.add(token);
      } else {
         // The token is added before its pair records are read, because readItemTail updates the
         // last token in the array.
         this.m_tokens.add(token);
         this.getRecordReader().skip(4);
         int pairCount = this.getRecordReader().getWord();

         for(int i = 0; i < pairCount; ++i) {
            // Each pair must arrive as a record of type 248.
            this.readRecordOfType(248);
            this.readItemTail();
         }
      }

   }

   void readItemTail() throws Exception {
      if(this.getState() != 22) {
         BiffRecordReader.throwCorruptFile();
      }

      // Works on the token added last by readItemString; several tails for one token overwrite the
      // same fields.
      ED token = this.m_tokens.getItem(this.m_tokens.getSize() - 1);
      token.setRelative(true);
      token.setIndex(this.getRecordReader().getShort());
      token.setOffset(this.getRecordReader().readExcelShortOrSXInt());
      this.getRecordReader().skip(2);
      int flags = this.getRecordReader().readExcelWordOrSXInt();
      // Bit 3 marks a three-dimensional reference and bit 4 a signed offset.
      token.setThreeDimensional((flags & 8) != 0);
      token.setOffsetSigned((flags & 16) != 0);
   }

   void closeIfOwned() throws Exception {
      // The stream is released only when the record reader is a different object from the workbook
      // reader, so a reader shared with the workbook is not released here.
      if(this.getRecordReader() != this.m_book) {
         this.getRecordReader().releaseStream();
      }

   }

   private BiffWorkbookReader m_book;
   private ExternalReferenceReader m_calcReader;
   private CacheField m_currentField;
   private ED.Array m_tokens;
   private MB.Field m_calcField;
   /**
    * Index of the field being defined, or in the data phase the position in m_recordIndexes; -1
    * before the first field record.
    */
   private int m_fieldIndex;
   /**
    * Per base field: 0 when values come from item records, 1 for byte indexes and 2 for short
    * indexes in readItemValues.
    */
   private int[] m_itemKinds;
   /**
    * Base field indexes whose values come from item records, in stream order; m_recordIndexCount
    * is how many are used.
    */
   private int[] m_recordIndexes;
   private int m_recordIndexCount;
   private int m_subRecordCount;
   private int m_groupRecordCount;
   private int m_sheetIndex;
   private int m_fieldCount;
   /**
    * Record count from the cache definition, applied to the cache and to each field.
    */
   private int m_xfIndex;
   private int m_lastSourceIndex = -1;
   /**
    * Total field count from the cache definition; the definition phase ends when m_streamState
    * reaches it.
    */
   private int m_expectedState = -1;
   /**
    * Number of field definitions completed so far, advanced by advanceField.
    */
   private int m_streamState;
   private int m_lastItemIndex = -1;
   private RichText m_richText = new RichText();
}
