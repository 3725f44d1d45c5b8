/*
 * Writes a pivot cache as numbered binary records through a record writer over a storage stream
 * created for that cache. writeSheet writes header records 198 and 290, then each deleted rule
 * through writeView, then one field description per cache item through writeColumn. It follows
 * with per-row data unless data is omitted, and ends with record 10. writeColumn settles whether a
 * field stores indexed items or inline values, then writes its flags, counts, name, group
 * definition, items and group map. release frees the output and the cache stream.
 */
package pivot;

import data.streams.RandomAccessStream;
import data.streams.StructuredStorage;

import app.sheet.BiffWorkbookWriter;
import app.sheet.RecordWriter;
import app.sheet.SheetCell;

import numerics.MathUtil;

import sheet.core.MutableText;

public class SheetRecordWriter extends PivotViewRecord
{
  // Flag bits written for a date grouping, indexed by its base type
  public static final int[] BASE_TYPE_BITS = new int[]{ 0, 4, 8, 12, 16, 20, 24, 28 };
  private BiffWorkbookWriter writer;
  private RandomAccessStream cacheStream;
  private final SheetCache cache;

  /**
   * The stream is named from the cache index plus one, appended as hexadecimal; writeSheet writes
   * the same index plus one into the header.
   */
  SheetRecordWriter(StructuredStorage stg, BiffWorkbookWriter writer, SheetCache cache) throws Exception
  {
    this.writer = writer;
    this.cache = cache;

    MutableText ts = new MutableText();
    ts.appendHex(cache.getLegacyNewIndex() + 1, 4);

    this.cacheStream = stg.createStream(ts.toString(), 0x12);
    try
    {
      this.setOutput(new RecordWriter(writer, this.cacheStream, false));
    }
    catch (Exception ex)
    {
      // If the record writer cannot be built, the stream is released and cleared before the
      // exception is rethrown, so no open stream is left behind.
      this.cacheStream.release();
      this.cacheStream = null;
      throw ex;
    }
  }

  /**
   * Frees the output unless it is the workbook writer itself, which this class does not release,
   * then frees the cache stream if one exists.
   */
  protected void release() throws Exception
  {
    if (this.getStream() != this.writer)
    {
      this.getStream().releaseStream();
    }
    if (this.cacheStream != null)
    {
      this.cacheStream.release();
    }
  }

  /**
   * Maps source types 0 to 3 to the single bits 1, 2, 4 and 32768; any other value, for example 7,
   * gives 0.
   */
  protected static int mapSheetFlag(short flag)
  {
    int returnValue = 0;
    switch (flag)
    {
    case 0:
      returnValue = 1;
      break;
    case 1:
      returnValue = 2;
      break;
    case 2:
      returnValue = 4;
      break;
    case 3:
      returnValue = 32768;
    }
    return returnValue;
  }

  protected void writeSheet() throws Exception
  {
    int fieldCount = this.cache.getFieldCount();
    int vdSize = this.cache.getRowCount();
    int totalFieldCount = this.cache.getItemCount();
    int itemBasedCount = 0;
    int[] indices = new int[fieldCount];
    int inlineCount = 0;
    int[] indices2 = new int[fieldCount];
    boolean[] itemBased = new boolean[fieldCount];
    int j;

    // A BOF record is written only when the output is the workbook writer itself.
    if (this.getStream() == this.writer)
    {
      this.writer.writeBOF((short)32767, this.writer.isCompressed());
    }
    this.getStream().start(198);
    this.getStream().putInt(vdSize);
    this.getStream().putShort((short)(this.cache.getLegacyNewIndex() + 1));
    // Cache state bits are borrowed 1, borrowed-final 2, data omitted 4, clear 8, clone 16 and
    // compact 32. For example, a cache that is data-omitted and compact writes 36.
    j = 0;
    if (this.cache.isBorrowed())
    {
      j = j | 1;
    }
    if (this.cache.isBorrowedFinal())
    {
      j = j | 2;
    }
    if (this.cache.isDataOmitted())
    {
      j = j | 4;
    }
    if (this.cache.isClear())
    {
      j = j | 8;
    }
    if (this.cache.isClone())
    {
      j = j | 16;
    }
    if (this.cache.isCompact())
    {
      j = j | 32;
    }
    this.getStream().writeExcelShortOrSXInt(j);
    // 8192 / fieldCount is integer division, so 3 fields give 2730 and 2729 is written. A cache
    // with zero fields would throw ArithmeticException here.
    this.getStream().putShort((short)(MathUtil.ceil(8192 / fieldCount) - 1.0D));
    this.getStream().putShort((short)fieldCount);
    this.getStream().putShort((short)totalFieldCount);
    this.getStream().putShort((short)0);
    // Source type 3 maps to 32768, which is written as 1, so types 0 and 3 both produce 1.
    j = mapSheetFlag(this.cache.getDataSourceType());
    if (j == 32768)
    {
      j = 1;
    }
    this.getStream().putShort((short)j);
    this.getStream().putShort((short) this.getStream().prepareString(this.cache.readRefreshedBy(), 255));
    this.getStream().writeString();
    this.getStream().write();
    this.getStream().start(290);
    this.getStream().putDouble(this.cache.readRefreshedDate());
    this.getStream().putInt(this.cache.getDeleteCount());
    this.getStream().write();
    // Deleted rules are written before any field, each through writeView, which puts the rule's
    // formula first.
    for (j = 0; j < this.cache.getDeleteCount(); j++)
    {
      this.writeView(this.cache.getDeleteItem(j));
    }
    // writeColumn runs before the field is classified, because for fields below fieldCount it sets
    // isItemBased itself. Only those first fieldCount fields take part in row data; the rest are
    // described but get no per-row values.
    for (j = 0; j < totalFieldCount; j++)
    {
      CacheField cf = this.cache.getItem(j);

      cf.prepareItems();

      this.writeColumn(cf);

      if (j < fieldCount)
      {
        if (cf.isItemBased())
        {
          // itemBased stores the field's isNumeric result, which later picks a two-byte or
          // one-byte index for that field in each row record.
          indices[itemBasedCount] = j;
          itemBased[itemBasedCount++] = cf.isNumeric();

        }
        else
        {
          indices2[inlineCount++] = j;
        }
      }
    }
    // For each row, one record 200 holds an index per item-based field in the order collected
    // above, followed by one item record per inline field.
    if (!this.cache.isDataOmitted())
    {
      for (int k = 0; k < vdSize; k++)
      {
        if (itemBasedCount > 0)
        {
          this.getStream().start(200);
          for (j = 0; j < itemBasedCount; j++)
          {
            int idx = indices[j];
            CacheItem si;

            if (itemBased[j])
            {
              si = this.cache.getItem(idx).getRowItem(k);

              if (si != null)
              {
                this.getStream().putShort((short)si.getLegacyNewIndex());
              }
              else
              {
                // A missing row item writes index 0.
                this.getStream().putShort((short)0);
              }
            }
            else
            {
              si = this.cache.getItem(idx).getRowItem(k);
              if (si != null)
              {
                // A missing row item is written as a one-byte zero in the byte-wide branch.
                this.getStream().put((byte)si.getLegacyNewIndex());
              }
              else
              {
                this.getStream().put((byte)0);
              }
            }
          }
          this.getStream().write();
        }
        for (j = 0; j < inlineCount; j++)
        {
          int idx = indices2[j];
          CacheItem si = this.cache.getItem(idx).getRowItem(k);
          // A null item matches no type in writeItem, so nothing is written for it.
          this.writeItem(si);
        }
      }
    }
    // Record 10 with an empty body ends the cache.
    this.getStream().start(10);
    this.getStream().write();
  }

  /**
   * Fields whose index is below the cache's field count are reclassified first. Virtual fields and
   * those that fail tryPackCache become item-based and ungrouped, and are auto-sorted when they
   * have more than 256 items; the rest become inline and grouped. Other fields keep their
   * settings.
   */
  private void writeColumn(CacheField cf) throws Exception
  {
    this.getStream().start(199);
    if (cf.getLegacyNewIndex() < cf.getCache().getFieldCount())
    {
      if (cf.isVirtual() || !cf.tryPackCache())
      {
        cf.setItemBased(true);
        cf.setGrouped(false);
        cf.setAutoSort(cf.getItemCount() > 256);

      }
      else
      {
        cf.setItemBased(false);
        cf.setGrouped(true);
      }
    }
    // Exactly one of bits 1 and 2 is set, telling item-based from inline. A non-virtual field that
    // is item-based, grouped, numeric, expandable and not auto-sorted, with no other flags, gives
    // 1 + 4 + 512 + 1024 = 1541.
    int i = 0;
    if (cf.isItemBased())
    {
      i = i | 1;
    }
    else
    {
      i = i | 2;
    }
    if (cf.isGrouped())
    {
      i = i | 4;
    }
    if (cf.isHiddenItems())
    {
      i = i | 8;
    }
    if (cf.isCollapsed())
    {
      i = i | 16;
    }
    // Bits 32 to 2048 apply only to non-virtual fields or to virtual fields whose group definition
    // is a base group.
    if (!cf.isVirtual() || cf.getGroupDef() != null && cf.getGroupDef().isBaseGroup())
    {
      if (cf.isHiddenDetail())
      {
        i = i | 32;
      }
      if (cf.isSorted())
      {
        i = i | 64;
      }
      if (cf.isFiltered())
      {
        i = i | 128;
      }
      if (!cf.isExpandable())
      {
        i = i | 256;
      }
      if (cf.isNumeric())
      {
        i = i | 512;
      }
      if (!cf.isAutoSort())
      {
        i = i | 1024;
      }
      if (cf.isDrillable())
      {
        i = i | 2048;
      }
    }
    if (cf.isCalculated())
    {
      i = i | 4096;
    }
    if (cf.isSettingField())
    {
      i = i | 32768;
    }
    this.getStream().writeExcelShortOrSXInt(i);
    // Setting fields write a fixed layout with their own index and the cache row count instead of
    // group counts.
    if (cf.isSettingField())
    {
      this.getStream().putShort((short)0);
      this.getStream().putShort((short)cf.getLegacyNewIndex());
      this.getStream().writeExcelShortOrSXInt(cf.getCache().getRowCount());
      this.getStream().writeExcelShortOrSXInt(0);
      this.getStream().writeExcelShortOrSXInt(0);
      this.getStream().writeExcelShortOrSXInt(0);
    }
    else
    {
      this.writeGroupCounts(cf.getGroupDef(), cf.isItemBased(), cf);
    }
    this.getStream().putShort((short) this.getStream().prepareString(cf.getName(), 255));
    this.getStream().writeString();
    this.getStream().write();
    // Record 443 always follows the field record with a zero body.
    this.getStream().start(443);
    this.getStream().putShort((short)0);
    this.getStream().write();
    // The group definition comes first, then items for item-based fields, then the group's index
    // map; inline fields write no item list here.
    this.writeGroup(cf);
    if (cf.isItemBased())
    {
      int ic = cf.getItemCount();
      for (int i2 = 0; i2 < ic; i2++)
      {
        this.writeItem(cf.getItem(i2));
      }
    }
    this.writeGroupMap(cf);
  }

  /**
   * Writes two shorts, gdb and pg, then four counts. Without a group, both item counts equal the
   * field's item count for item-based fields and are 0 otherwise. Each group subtype below sets
   * all six values.
   */
  private void writeGroupCounts(PivotGroupBase gd, boolean isItemBased, CacheField cf) throws Exception
  {
    short gdb = 0;
    short pg = 0;
    int cnupItems = isItemBased ? cf.getItemCount() : 0;
    int cnbgItems = 0;
    int cnbi = 0;
    int cnui = isItemBased ? cf.getItemCount() : 0;
    CacheField cf2;

    if (gd != null)
    {
      cf2 = cf;
      // Requires a base item, whose index goes into gdb; both item counts follow the field, as in
      // the no-group case.
      if (gd instanceof LegacyItemIndexState)
      {
        gdb = (short) gd.getBaseItem().getLegacyNewIndex();
        pg = (short)0;
        cnupItems = cf2.isItemBased() ? cf2.getItemCount() : 0;

        cnbgItems = 0;
        cnbi = 0;
        cnui = cf2.isItemBased() ? cf2.getItemCount() : 0;

      }
      else if (gd instanceof DateGrouping)
      {
        // Drillable date groups write their base item index (0 when there is none) and pg 0; the
        // others write gdb 0 and the derived group's index. Only drillable ones count base items
        // in cnui.
        gdb = (short)(cf2.isDrillable() ? gd.getBaseItem() != null ? gd.getBaseItem().getLegacyNewIndex() : 0 : 0);

        pg = (short)(cf2.isDrillable() ? 0 : gd.getDerivedGroupDef().getLegacyNewIndex());

        cnupItems = gd.getNumDerivedItems();

        cnbgItems = gd.getNumDerivedItems();

        cnbi = 0;
        cnui = cf2.isDrillable() ? gd.getNumBaseItems() : 0;

      }
      else if (gd instanceof NumericGroupingField)
      {
        // Numeric groups write no indexes, the derived count twice, and the base item count last.
        gdb = (short)0;

        pg = (short)0;

        cnupItems = gd.getNumDerivedItems();

        cnbgItems = gd.getNumDerivedItems();

        cnbi = 0;
        cnui = gd.getNumBaseItems();

      }
      else if (gd instanceof PivotGroupField)
      {
        // Field groups place the base item count in cnbi and leave cnui at 0, the reverse of the
        // numeric case.
        gdb = (short)(gd.getBaseItem() != null ? gd.getBaseItem().getLegacyNewIndex() : 0);

        pg = (short)gd.getDerivedGroupDef().getLegacyNewIndex();

        cnupItems = gd.getNumDerivedItems();

        cnbgItems = gd.getNumDerivedItems();

        cnbi = gd.getNumBaseItems();
        cnui = 0;
      }
    }
    this.getStream().putShort(gdb);
    this.getStream().putShort(pg);
    this.getStream().writeExcelShortOrSXInt(cnupItems);
    this.getStream().writeExcelShortOrSXInt(cnbgItems);
    this.getStream().writeExcelShortOrSXInt(cnbi);
    this.getStream().writeExcelShortOrSXInt(cnui);
  }

  /**
   * A group definition takes precedence. Only ungrouped setting fields write their formula here,
   * and the cast requires them to be FieldPivotSetting.
   */
  private void writeGroup(CacheField cf) throws Exception
  {
    PivotGroupBase gd = cf.getGroupDef();
    if (gd != null)
    {
      this.writeRangeGroup(gd);
    }
    else if (cf.isSettingField())
    {
      this.writeCalcFormula(((FieldPivotSetting)cf).getField());
    }
  }

  private void writeGroupMap(CacheField cf) throws Exception
  {
    PivotGroupBase gd = cf.getGroupDef();
    if (gd != null)
    {
      this.writeItemIndexMap(gd);
    }
  }

  /**
   * Only DataFieldBase groups write anything: their derived items first, then record 216, where
   * bit 1 and bit 2 mark default initial and final values.
   */
  private void writeRangeGroup(PivotGroupBase gd) throws Exception
  {
    if (gd instanceof DataFieldBase)
    {
      DataFieldBase dg = (DataFieldBase)gd;
      int dgItemCount = dg.getNumDerivedItems();
      for (int i2 = 0; i2 < dgItemCount; i2++)
      {
        this.writeItem(dg.getDerivedItem(i2));
      }
      this.getStream().start(216);
      int i = 0;
      i |= (dg.useDefaultInitialValue() ? 1 : 0) | (dg.useDefaultFinalValue() ? 2 : 0);

      if (gd instanceof DateGrouping)
      {
        DateGrouping dgd = (DateGrouping)dg;
        long lInitial = dgd.getInitialValueAsLong();
        long lFinal = dgd.getFinalValueAsLong();

        // The base type picks extra bits from the table and must lie in 0 to 7. For example, base
        // type 2 with both defaults gives 3 | 8 = 11.
        i |= SheetRecordWriter.BASE_TYPE_BITS[dgd.getBaseType()];
        this.getStream().writeExcelShortOrSXInt(i);
        this.getStream().write();
        // The initial and final bounds go into separate date records after 216 is closed, then
        // record 204 carries the increment as a short.
        this.writePackedDate(lInitial);
        this.writePackedDate(lFinal);
        this.getStream().start(204);
        this.getStream().putShort((short)dgd.getIncrement());
      }
      else if (gd instanceof NumericGroupingField)
      {
        NumericGroupingField ngf = (NumericGroupingField)dg;

        this.getStream().writeExcelShortOrSXInt(i);
        this.getStream().write();
        // The initial value, final value and increment each get their own record 201, in that
        // order.
        this.getStream().start(201);
        this.getStream().putDouble(ngf.getInitialValue());
        this.getStream().write();
        this.getStream().start(201);
        this.getStream().putDouble(ngf.getFinalValue());
        this.getStream().write();
        this.getStream().start(201);
        this.getStream().putDouble(ngf.getIncrement());
      }
      // Closes whichever record is still open, record 204 or the last 201.
      this.getStream().write();
    }
  }

  /**
   * Only field groups write a map, and only its first getGroupItemCount entries, so the map must
   * hold at least that many.
   */
  private void writeItemIndexMap(PivotGroupBase gd) throws Exception
  {
    if (gd instanceof PivotGroupField)
    {
      PivotGroupField pgf = (PivotGroupField)gd;
      this.getStream().start(217);

      int dgdSize = pgf.getDerivedGroupDef().getGroupItemCount();

      int[] im = pgf.getItemIndexMap();
      for (int i3 = 0; i3 < dgdSize; i3++)
      {
        this.getStream().writeExcelShortOrSXInt(im[i3]);
      }
      this.getStream().write();
    }
  }

  /**
   * Picks the record from the item's runtime type; null and unlisted types write nothing.
   */
  private void writeItem(CacheItem si) throws Exception
  {
    if (si instanceof BlankValue)
    {
      this.getStream().start(207);
      this.getStream().write();
    }
    else if (si instanceof BooleanItem)
    {
      BooleanItem bi = (BooleanItem)si;
      this.getStream().start(202);
      // Booleans are stored as 1 or 0.
      this.getStream().putShort((short)(bi.getValue() ? 1 : 0));
      this.getStream().write();
    }
    else if (si instanceof PackedDateValue)
    {
      PackedDateValue pdv = (PackedDateValue)si;
      long lFinal = pdv.getPacked();
      this.writePackedDate(lFinal);
    }
    else if (si instanceof NumberItem)
    {
      NumberItem ni = (NumberItem)si;
      this.getStream().start(201);
      this.getStream().putDouble(ni.getNumericValue());
      this.getStream().write();
    }
    else if (si instanceof ErrorValue)
    {
      ErrorValue ei = (ErrorValue)si;
      this.getStream().start(203);
      // The stored error code is converted by SheetCell.cvtToExcelError before it is written.
      this.getStream().putShort(SheetCell.cvtToExcelError((short)ei.getErrorCode()));
      this.getStream().write();
    }
    else if (si instanceof CharBufferCompareValue)
    {
      CharBufferCompareValue csi = (CharBufferCompareValue)si;
      this.getStream().start(205);
      this.getStream().putShort((short) this.getStream().prepareString(csi.getComparator(), 255));
      this.getStream().writeString();
      this.getStream().write();
    }
  }

  // Writes a packed date value as record 206
  private void writePackedDate(long lFinal) throws Exception
  {
    // Splits the 64-bit value high end first: bits 48-63 and 32-47 as shorts, then bits 24-31,
    // 16-23, 8-15 and 0-7 as bytes. For example, 0x0001000203040506 writes 1, 2, 3, 4, 5, 6.
    this.getStream().start(206);
    this.getStream().putShort((short)(lFinal >> 48 & 65535L));
    this.getStream().putShort((short)(lFinal >> 32 & 65535L));
    this.getStream().put((byte)(lFinal >> 24 & 255L));
    this.getStream().put((byte)(lFinal >> 16 & 255L));
    this.getStream().put((byte)(lFinal >> 8 & 255L));
    this.getStream().put((byte)(lFinal & 255L));
    this.getStream().write();
  }

  /**
   * Writes the rule's formula before the superclass writes the rule itself.
   */
  @Override
  protected void writeView(PivotRule func) throws Exception
  {
    // The rule data must be a MB.Item or this cast fails.
    this.writeCalcFormula((MB.Item)func.getData());
    super.writeView(func);
  }

  /**
   * Record 249 holds the value returned by prepareFormula, the name count and the formula; each
   * name then gets its own record 246.
   */
  protected void writeCalcFormula(MB si) throws Exception
  {
    this.getStream().start(249);
    this.getStream().putShort((short)this.getStream().prepareFormula(si.getFormula(), 0, 0, 0));
    this.getStream().putShort((short)si.getNameCount());
    this.getStream().writeFormula();
    this.getStream().write();
    for (int j = 0; j < si.getNameCount(); j++)
    {
      this.getStream().start(246);
      ED nf = si.getName(j);
      // Names in error write 2, -1 and 0 without reading any reference.
      if (nf.isNameError())
      {
        this.getStream().writeExcelShortOrSXInt(2);
        this.getStream().putInt(-1);
        this.getStream().putShort((short)0);
        this.getStream().write();
      }
      else if (si instanceof MB.Field)
      {
        // In field formulas a name writes the base field's index followed by -1.
        this.getStream().writeExcelShortOrSXInt(0);
        this.getStream().putShort((short)nf.getBaseRef().getLegacyNewIndex());
        this.getStream().putShort((short)-1);

        this.getStream().putShort((short)0);
        this.getStream().write();
      }
      else
      {
        // Other names write -1 and 1, then a record 248 with the base index and either the offset,
        // for three-dimensional names, or the other reference's index.
        this.getStream().writeExcelShortOrSXInt(0);
        this.getStream().putInt(-1);
        this.getStream().putShort((short)1);
        this.getStream().write();
        this.getStream().start(248);
        this.getStream().putShort((short)nf.getBaseRef().getLegacyNewIndex());
        this.getStream().writeExcelShortOrSXInt(nf.isThreeDimensional() ? nf.getOffset() : nf.getOtherRef().getLegacyNewIndex());

        this.getStream().putShort((short)0);
        // Bit 8 marks a three-dimensional name and bit 16 a signed offset, so both together give
        // 24.
        int i = 0;
        if (nf.isThreeDimensional())
        {
          i = i | 8;
        }
        if (nf.isOffsetSigned())
        {
          i = i | 16;
        }
        this.getStream().writeExcelShortOrSXInt(i);
        this.getStream().write();
      }
    }
  }
}
