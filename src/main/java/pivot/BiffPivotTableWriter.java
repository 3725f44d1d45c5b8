/*
 * Serializes pivot caches and pivot tables into the binary workbook stream through the record
 * writer held by the base class. writeCaches opens one "_SX_DB_CUR" child storage under the root
 * storage. For each cache it emits record 213, lets SheetRecordWriter write the cache contents,
 * and then writes a source-kind record that is followed by a consolidation range when the kind is
 * 0. write emits a pivot table as a fixed chain of records: header, per-field groups, axis
 * indexes, page and data fields, axis lines, extended settings, format rules and four trailing
 * records. Most records are built as start(id), several puts, then write(). A string is measured
 * with prepareString and either written right after or cleared, so that its length can come before
 * its text.
 */
package pivot;

import app.sheet.BiffWorkbookWriter;
import app.sheet.CalcEngine;
import app.sheet.CellRange2;
import app.sheet.ConsolidationRange;
import app.sheet.FormulaSerializer;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import app.sheet.Workbook;

import data.streams.StructuredStorage;

import sheet.core.MutableText;

/**
 * The casts of writer() to BiffWorkbookWriter in the methods below rely on the writer passed to
 * this constructor.
 */
public class BiffPivotTableWriter extends PivotWriterBase
{
	public BiffPivotTableWriter(BiffWorkbookWriter workbookWriter)
	{
		super(workbookWriter);
	}
	
	/**
	 * When the book has no caches this returns before any storage is created. Otherwise every
	 * cache writes into the same child storage, which is released once the loop ends.
	 */
	public void writeCaches()
			throws Exception
	{
		PivotCacheCollection pivotGroup = writer().getBook()
				.getPivotGroupImpl();
		int cacheCount = pivotGroup.getCacheCount();
		if (cacheCount <= 0)
		{
			return;
		}
		StructuredStorage storage = null;
		storage
				= ((BiffWorkbookWriter) writer()).getRootStorage()
						.createStorage("_SX_DB_CUR", 18);
		for (int i = 0; i < cacheCount; i++)
		{
			writeCache(pivotGroup.getCacheImpl(i), storage);
		}
		if (storage != null)
		{
			storage.release();
		}
	}
	
	private void writeCache(SheetCache cache,
			StructuredStorage storage)
			throws Exception
	{
		// resetIndexes runs before getLegacyNewIndex is read. The record stores that index plus
		// one, so cache 0 is written as 1.
		cache.resetIndexes();
		writer().start(213);
		writer().putShort((short) (cache.getLegacyNewIndex() + 1));
		writer().write();
		SheetRecordWriter recordWriter
				= new SheetRecordWriter(storage,
						(BiffWorkbookWriter) writer(), cache);
		// The record writer is released in the finally block even when writeSheet throws.
		try
		{
			recordWriter.writeSheet();
		}
		finally
		{
			recordWriter.release();
		}
		writer().start(227);
		short sourceKind = cache.getDataSourceType();
		// The producer is cast only for kind 0, so a kind-0 cache must have a ConsolidationRange
		// as its producer.
		ConsolidationRange consolidation = sourceKind == 0 ? (ConsolidationRange) cache.getProducer() : null;
		// Kind 3 is written as a consolidation range built from the first sheet.
		if (sourceKind == 3)
		{
			// From here on the kind is treated as 0, so the flag written below and the switch both
			// take the consolidation path.
			sourceKind = (short) 0;
			Workbook book = writer().getBook();
			CalcEngine calcEngine = book.getCalcEngine();
			Sheet sheet = (Sheet) book.getSheet(0);
			// A default CellRange2 on sheet 0 is turned into a formula, and that formula is then
			// resolved into the consolidation range.
			ResolvableFormula formula = calcEngine.areaToFormula(sheet, book, new CellRange2());
			consolidation = writer().getBook().getCalcEngine()
					.getConsolidationRange(sheet, formula, false, true);
		}
		// The stored kind is not written directly; SheetRecordWriter.mapSheetFlag translates it
		// first.
		writer().putShort((short) SheetRecordWriter.mapSheetFlag(sourceKind));
		writer().write();
		switch (sourceKind)
		{
			case 0:
			{
				FormulaSerializer calcWriter = writer().getCalcWriter();
				// Without a calc writer, nothing follows the kind record.
				if (calcWriter != null)
				{
					ConsolidationRange range
							= consolidation;
					calcWriter.writeConsolidationRange((BiffWorkbookWriter) writer(),
							range);
				}
				break;
			}
		}
	}
	
	public void write(PivotRangeImpl pivotRange) throws Exception
	{
		pivotRange.checkInvalidPivotRange();
		CellRange2 selection = pivotRange.getSelectionRange();
		// A table whose selection reaches past the writer's maximum row or column is not written
		// at all. The writer only records that data was lost.
		if (selection.getRow2() > writer().getMaxRow()
				|| selection.getCol2() > writer().getMaxCol())
		{
			writer().setLostData();
		}
		else
		{
			CellRange2 bounds = pivotRange.getBounds();
			// Record 176 holds the bounds, the first header and data rows, the first data column
			// and the cache index. Unlike record 213, this index is not incremented.
			writer().start(176);
			writer().writeRow(bounds.getRow1());
			writer().writeRow(bounds.getRow2());
			writer().writeCol(bounds.getCol1());
			writer().writeCol(bounds.getCol2());
			writer().writeRow(pivotRange.getFirstHeaderRow());
			writer().writeRow(pivotRange.getFirstDataRow());
			writer().writeCol((short) pivotRange.getFirstDataColumn());
			writer().putShort((short) pivotRange.getCache().getLegacyNewIndex());
			writer().putShort((short) 0);
			// The data axis code is 1 when the data fields share the row axis and 2 otherwise.
			writer().putShort(
					(short) (pivotRange.getDataAxis() != pivotRange.getRowAxis() ? 2 : 1));
			writer().putShort((short) pivotRange.getDataPosition());
			writer().putShort((short) pivotRange.getFieldCount());
			writer().putShort((short) pivotRange.getRowAxis().getFieldCount());
			writer().putShort((short) pivotRange.getColumnAxis().getFieldCount());
			writer().putShort((short) pivotRange.getPageAxis().getFieldCount());
			writer().putShort((short) pivotRange.getDataArea().getDataFieldCount());
			writer().writeExcelShortOrSXInt(pivotRange.getRowAxis().getLineCount());
			writer().putShort((short) pivotRange.getColumnAxis().getLineCount());
			// Each option adds its own bit. For example, row and column grand totals together with
			// auto format give 0x1 | 0x2 | 0x8 = 0xB.
			short viewFlags = 0;
			if (pivotRange.hasRowGrandTotal())
			{
				viewFlags |= 0x1;
			}
			if (pivotRange.hasColumnGrandTotal())
			{
				viewFlags |= 0x2;
			}
			if (pivotRange.isAutoFormat())
			{
				viewFlags |= 0x8;
			}
			if (pivotRange.isApplyNumberFormat())
			{
				viewFlags |= 0x10;
			}
			if (pivotRange.isApplyFont())
			{
				viewFlags |= 0x20;
			}
			if (pivotRange.isApplyAlignment())
			{
				viewFlags |= 0x40;
			}
			if (pivotRange.isApplyBorder())
			{
				viewFlags |= 0x80;
			}
			if (pivotRange.isApplyPattern())
			{
				viewFlags |= 0x100;
			}
			if (pivotRange.isApplyWidthHeight())
			{
				viewFlags |= 0x200;
			}
			writer().writeExcelShortOrSXInt(viewFlags);
			writer().putShort((short) 1);
			// Both string lengths come first. Each text is prepared only to measure it and is then
			// cleared. The name and the values-field name are prepared again and written in that
			// same order after the lengths.
			writer().putShort(
					(short) writer().prepareString(pivotRange.getName()));
			writer().clearPrepareString();
			MutableText string = pivotRange.getDataArea().getValuesField().getName();
			writer().putShort((short) writer().prepareString(string));
			writer().clearPrepareString();
			writer().prepareString(pivotRange.getName());
			writer().writeString();
			writer().prepareString(string);
			writer().writeString();
			writer().write();
			// prepareFields runs before the loop, and each field's onUpdate runs before its own
			// records are written.
			pivotRange.prepareFields();
			for (int i = 0; i < pivotRange.getFieldCount(); i++)
			{
				PivotField3 field = pivotRange.getFieldAt(i);
				field.onUpdate();
				writePivotField(field);
			}
			// The order is fixed: row indexes, column indexes, page fields, data fields, row
			// lines, column lines. The data field's onUpdate runs before the data fields are
			// written.
			writeAreaIndexes(pivotRange.getRowAxis());
			writeAreaIndexes(pivotRange.getColumnAxis());
			writePageFields(pivotRange.getPageAxis());
			pivotRange.getDataField2().onUpdate();
			writeDataFields(pivotRange.getDataArea());
			writeAxisLines(pivotRange.getRowAxis());
			writeAxisLines(pivotRange.getColumnAxis());
			// Record 241 gives each optional string either its length or -1, in the order error,
			// null, tag, and later page style, style name, vacated style. Only the non-null texts
			// follow, in the same order, so lengths and texts pair up.
			writer().start(241);
			writer().putShort((short) pivotRange.getFormatRulesCount());
			if (pivotRange.getErrorString() == null)
			{
				writer().putShort((short) -1);
			}
			else
			{
				writer()
						.putShort(
								(short) writer()
										.prepareString(pivotRange.getErrorString()));
				writer().clearPrepareString();
			}
			if (pivotRange.getNullString() == null)
			{
				writer().putShort((short) -1);
			}
			else
			{
				writer()
						.putShort(
								(short) writer()
										.prepareString(
												pivotRange
														.getNullString()));
				writer().clearPrepareString();
			}
			if (pivotRange.getTag() == null)
			{
				writer().putShort((short) -1);
			}
			else
			{
				writer()
						.putShort(
								(short) writer()
										.prepareString(
												pivotRange.getTag()));
				writer().clearPrepareString();
			}
			writer().putShort((short) 0);
			writer().putShort((short) pivotRange.getRowPageCount());
			writer().putShort((short) pivotRange.getColumnPageCount());
			int flags = 0;
			if (pivotRange.getUseAcrossPageLayout())
			{
				flags |= 0x1;
			}
			if (pivotRange.isPrintTitles())
			{
				flags |= 0x200;
			}
			if (pivotRange.wantItemPrintTitles())
			{
				flags |= 0x400;
			}
			// The page wrap value is shifted left by one so it sits above bit 0x1. For example,
			// page wrap 3 with the across layout gives 6 | 1 = 0x7.
			flags |= pivotRange.getPageWrap() << 1;
			writer().writeExcelShortOrSXInt(flags);
			// The variable is reset here and reused for the second flags word.
			flags = 0;
			if (pivotRange.isWizardEnabled())
			{
				flags |= 0x1;
			}
			if (pivotRange.isDrillDownEnabled())
			{
				flags |= 0x2;
			}
			if (pivotRange.areFieldPropertiesEnabled())
			{
				flags |= 0x4;
			}
			if (pivotRange.getPreserveFormatting())
			{
				flags |= 0x8;
			}
			if (pivotRange.getMergeLabels())
			{
				flags |= 0x10;
			}
			if (pivotRange.getDisplayErrorString())
			{
				flags |= 0x20;
			}
			if (pivotRange.getDisplayNullString())
			{
				flags |= 0x40;
			}
			if (pivotRange.getSubtotalHiddenPageItems())
			{
				flags |= 0x80;
			}
			writer().putShort((short) flags);
			if (pivotRange.getPageStyle() == null)
			{
				writer().putShort((short) -1);
			}
			else
			{
				writer()
						.putShort((short) writer()
								.prepareString(pivotRange.getPageStyle()));
				writer().clearPrepareString();
			}
			if (pivotRange.getStyleName() == null)
			{
				writer().putShort((short) -1);
			}
			else
			{
				writer().putShort((short) writer().prepareString(
						pivotRange.getStyleName()));
				writer().clearPrepareString();
			}
			if (pivotRange.getVacatedStyle() == null)
			{
				writer().putShort((short) -1);
			}
			else
			{
				writer()
						.putShort((short) writer()
								.prepareString(pivotRange.getVacatedStyle()));
				writer().clearPrepareString();
			}
			if (pivotRange.getErrorString() != null)
			{
				writer().prepareString(pivotRange.getErrorString());
				writer().writeString();
			}
			if (pivotRange.getNullString() != null)
			{
				writer().prepareString(pivotRange.getNullString());
				writer().writeString();
			}
			if (pivotRange.getTag() != null)
			{
				writer().prepareString(pivotRange.getTag());
				writer().writeString();
			}
			if (pivotRange.getPageStyle() != null)
			{
				writer().prepareString(pivotRange.getPageStyle());
				writer().writeString();
			}
			if (pivotRange.getStyleName() != null)
			{
				writer().prepareString(pivotRange.getStyleName());
				writer().writeString();
			}
			if (pivotRange.getVacatedStyle() != null)
			{
				writer().prepareString(pivotRange.getVacatedStyle());
				writer().writeString();
			}
			writer().write();
			// The format rules follow record 241, whose first field was their count.
			int ruleCount = pivotRange.getFormatRulesCount();
			for (int i = 0; i < ruleCount; i++)
			{
				ConditionalFormat format = (ConditionalFormat) pivotRange.getFormatRule(i).getData();
				writeConditionalFormat(format);
			}
			// The four closing records are always written, in this order, after the rules.
			writeBounds(pivotRange);
			writeViewSettings(pivotRange.getViewSettings());
			writeCacheRecord(pivotRange);
			writeCacheCountRecord(pivotRange);
			writeCacheImplRecord();
		}
	}
	
	/**
	 * Writes record 177 for the field, then one record 178 per item, then record 256 with the
	 * field's sort, show and layout options.
	 */
	private void writePivotField(PivotField3 field)
			throws Exception
	{
		writer().start(177);
		PivotRangeImpl pivotRange = field.getPivotRange();
		PivotFieldBase area = field.getArea();
		// Only a row, column or page area sets an axis bit. A field in any other area keeps 0
		// unless the drag-to-row bit is added.
		short axisFlags = 0;
		if (area == pivotRange.getRowAxis())
		{
			axisFlags |= 0x1;
		}
		else if (area == pivotRange.getColumnAxis())
		{
			axisFlags |= 0x2;
		}
		else if (area == pivotRange.getPageAxis())
		{
			axisFlags |= 0x4;
		}
		if (field.isDragToRow())
		{
			axisFlags |= 0x8;
		}
		writer().writeExcelShortOrSXInt(axisFlags);
		int value = field.getSubtotalCount();
		// The subtotal count is 0 for none, 1 for automatic, and getSubtotalCount for custom
		// subtotals.
		writer().putShort((short) (field.getSubtotalType() != PivotFieldOptions.ESubtotalType.eNone
				? (field.getSubtotalType() != PivotFieldOptions.ESubtotalType.eAutomatic ? value : 1) : 0));
		PivotFieldOptions.ESubtotalType subtotalType = field.getSubtotalType();
		value = 0;
		if (subtotalType == PivotFieldOptions.ESubtotalType.eNone)
		{
			value |= 0x0;
		}
		else if (subtotalType == PivotFieldOptions.ESubtotalType.eAutomatic)
		{
			value |= 0x1;
		}
		else
		{
			// For custom subtotals, index i contributes convertFieldSubtotalIndexToBit[i], which
			// is 2 << i. For example, indices 0 and 2 give 2 | 8 = 10. The loop bound of 11
			// matches the table length.
			for (int i = 0; i < 11; i++)
			{
				if (field.hasSubtotal(i))
				{
					value |= convertFieldSubtotalIndexToBit[i];
				}
			}
		}
		writer().putShort((short) value);
		writer().writeExcelShortOrSXInt(field.getPivotItemCount());
		MutableText string = field.getDisplayName();
		if (string == null)
		{
			// A length of -1 marks a field with no display name.
			writer().putShort((short) -1);
		}
		else
		{
			writer().writeString(string);
		}
		writer().write();
		for (int i = 0; i < field.getPivotItemCount(); i++)
		{
			writePivotItem(field.getPivotItem(i));
		}
		writer().start(256);
		value = 0;
		if (field.isTopLevel())
		{
			value |= 0x1;
		}
		if (field.isDragToRowAllowed())
		{
			value |= 0x2;
		}
		if (field.isDragToColumnAllowed())
		{
			value |= 0x4;
		}
		if (field.isDragToPageAllowed())
		{
			value |= 0x8;
		}
		if (field.isDragToHideAllowed())
		{
			value |= 0x10;
		}
		if (field.isAutoSort())
		{
			value |= 0x200;
		}
		if (field.isAscendingSort())
		{
			value |= 0x400;
		}
		if (field.isAutoShow())
		{
			value |= 0x800;
		}
		if (field.isTopAutoShow())
		{
			value |= 0x1000;
		}
		if (field.isFormulaField())
		{
			value |= 0x2000;
		}
		if (field.hasPageBreaks())
		{
			value |= 0x4000;
		}
		writer().writeExcelShortOrSXInt(value);
		value = 0;
		if (field.wantNewItemsHidden())
		{
			value |= 0x20;
		}
		if (field.isOutlineForm())
		{
			value |= 0x40;
		}
		if (field.isSubtotalAtTop())
		{
			value |= 0x80;
		}
		writer().put((byte) value);
		writer().writeExcelByteOSXInt((byte) field.getAutoShowCount());
		writer().putShort((short) field.getNullNameRank(true));
		writer().putShort((short) field.getRankByIndex(true));
		int formatIndex = field.getDefaultFormat().getLegacyNewIndex();
		writer().putShort((short) formatIndex);
		// The caption length, or -1, comes before the eight bytes of 0.0. The caption text follows
		// only when the caption is present.
		int nameLength = (field.getSubtotalCaption() != null
				? writer().prepareString(field.getSubtotalCaption()) : -1);
		writer().putShort((short) nameLength);
		writer().putDouble(0.0);
		if (nameLength >= 0)
		{
			writer().writeString();
		}
		writer().write();
	}
	
	/**
	 * Nothing is written for an empty axis. The data placeholder field is written as -2, and every
	 * other field as its index.
	 */
	private void writeAreaIndexes(PivotFieldBase area)
			throws Exception
	{
		int count = area.getFieldCount();
		if (count > 0)
		{
			writer().start(180);
			for (int i = 0; i < count; i++)
			{
				FieldReference field = area.getField(i);
				if (field.isDataField2())
				{
					writer().putShort((short) -2);
				}
				else
				{
					writer().putShort((short) field.getLegacyNewIndex());
				}
			}
			writer().write();
		}
	}
	
	/**
	 * itemCounts holds the item count of each field on the axis. writeLineItem uses it as the
	 * index for a null item, so for a field with 5 items a null item is written as 5. No record is
	 * written when the axis has no lines.
	 */
	private void writeAxisLines(AxisFields axis)
			throws Exception
	{
		int lineCount = axis.getLineCount();
		if (lineCount > 0)
		{
			int fieldCount = axis.getFieldCount();
			int[] itemCounts = new int[fieldCount];
			for (int i = 0; i < fieldCount; i++)
			{
				itemCounts[i] = axis.getFieldAt(i).getItemCount();
			}
			writer().start(181);
			for (int i = 0; i < lineCount; i++)
			{
				PivotField2 line = axis.getRowAt(i);
				writeLineItem(line, itemCounts);
			}
			writer().write();
		}
	}
	
	/**
	 * Each page field contributes three shorts: its index, its cache index and its shape ID.
	 */
	private void writePageFields(DataFieldLayout pageAxis)
			throws Exception
	{
		int count = pageAxis.getFieldCount();
		if (count > 0)
		{
			writer().start(182);
			for (int i = 0; i < count; i++)
			{
				PivotField3 field = (PivotField3) pageAxis.getField(i);
				writer().putShort((short) field.getLegacyNewIndex());
				writer().putShort((short) field.getCacheIndex());
				writer().putShort(
						(short) field.getShape().m_cd.getID());
			}
			writer().write();
		}
	}
	
	/**
	 * Writes one record per data item, so nothing is written when there are no data fields.
	 */
	private void writeDataFields(PivotTable dataArea)
			throws Exception
	{
		int count = dataArea.getDataFieldCount();
		for (int i = 0; i < count; i++)
		{
			DA item = dataArea.getDataItem(i);
			writeSubtotalItem(item);
		}
	}
	
	/**
	 * Appends to the record already opened by writeAxisLines and has no start or write of its own.
	 */
	private void writeLineItem(PivotField2 line, int[] itemCounts)
			throws Exception
	{
		writer().putShort((short) line.getRepeatCount());
		short itemType = line.getItemType();
		writer().putShort(itemType);
		writer().putShort((short) line.getMaxItemIndex());
		// The multi-data bit goes in bit 0 and the data index in bits 1 to 8. For example, data
		// index 3 with a multi-data bit of 1 gives (6 & 0x1fe) | 1 = 7.
		int flags = (short) ((short) line.getMultiDataBit() | line.getDataIndex() << 1 & 0x1fe);
		if (line.isSubtotalLine())
		{
			if ((flags & 0x600) == 0)
			{
				flags |= 0x400;
			}
			else if ((flags & 0x200) == 0)
			{
				flags |= 0x400;
			}
			else if ((flags & 0x400) == 0)
			{
				flags |= 0x200;
			}
		}
		// Grand totals of several data items carry no item index: the reader counts them from the end.
		if (line.isMultiDataLine() && line.isGrandTotal())
		{
			flags |= 0x1000;
		}
		writer().writeExcelShortOrSXInt(flags);
		int indexCount = line.getIndexCount();
		for (int i = 0; i < indexCount; i++)
		{
			PivotItem3 item = line.getItemAt(i);
			// A null item takes its field's item count, a grand-total line takes 32767, and any
			// other item takes its own index.
			int index
					= (item.isNullItem() ? itemCounts[i]
					: line.isGrandTotal() ? 32767 : item.getLegacyNewIndex());
			writer().writeExcelShortOrSXIntWithMinMaxValues(index);
		}
	}
	
	/**
	 * Record 251 is written first, then the rule's shared data, then record 244 with the custom
	 * format body. Once the body length is known, the writer seeks back, patches the short at
	 * lengthOffset, flushes, and returns to the end position.
	 */
	private void writeConditionalFormat(ConditionalFormat format)
			throws Exception
	{
		// Offset of the length field that is patched once the format body is written.
		int lengthOffset = writer().getPosition() + 6;
		writer().start(251);
		writer().putShort((short) (format.hasCustomFormat() ? 1 : 0));
		writer().putShort((short) 0);
		writer().write();
		writeSharedData(format.getRule());
		writer().start(244);
		int bodyStart = writer().position();
		((BiffWorkbookWriter) writer()).writeCustomFormat(format);
		int bodyLength = writer().position() - bodyStart;
		writer().write();
		int endPosition = writer().getPosition();
		writer().seek(lengthOffset);
		writer().putShort((short) bodyLength);
		writer().dumpToStream();
		writer().seek(endPosition);
	}
	
	private void writeViewSettings(PivotViewSettings settings)
			throws Exception
	{
		writer().start(2064);
		writer().putShort((short) 0);
		writer().putShort((short) 0);
		writer().putShort((short) 0);
		int flags = 0;
		if (settings.isBlankLinesFlag())
		{
			flags |= 0x2;
		}
		if (settings.isDstCopyFlag())
		{
			flags |= 0x20;
		}
		writer().writeExcelShortOrSXInt(flags);
		writer().putShort((short) 0);
		// Classic layout writes 1. Otherwise the value is the indent level, minus one unless
		// layout copy is set, combined with 0x1000. For example, indent 3 without layout copy
		// gives 0x1002.
		writer().putShort((short) (settings.isClassic() ? 1
				: (settings.getIndentLevel()
						- (settings.isLayoutCopy() ? 0 : 1))
						| 0x1000));
		// A missing label is written as an empty string, not as -1.
		writer().writeString(
				settings.getLabel() != null ? settings.getLabel() : "");
		writer().write();
	}
	
	private void writeSubtotalItem(DA item)
			throws Exception
	{
		writer().start(197);
		writer().putShort((short) item.getSourceField().getLegacyNewIndex());
		writer().putShort(item.getSubtotalType());
		short calculationType = (short) item.getCalculationType();
		writer().putShort(calculationType);
		// The base field index is 0 when the item has no base field.
		writer().putShort(
				(short) (item.getBaseFieldRef() == null ? 0
						: item.getBaseFieldRef().getSourceField()
								.getLegacyNewIndex()));
		// Only calculation types 1 to 3 carry a base item. -1 becomes 32763, -2 becomes 32764, and
		// any other value writes the referenced item's index; all other types write 0.
		if (calculationType == 1 || calculationType == 2 || calculationType == 3)
		{
			if (item.getBaseItemIndex() == -1)
			{
				writer().putShort((short) 32763);
			}
			else if (item.getBaseItemIndex() == -2)
			{
				writer().putShort((short) 32764);
			}
			else
			{
				writer().writeExcelShortOrSXInt(
						item.getBaseItemRef().getLegacyNewIndex());
			}
		}
		else
		{
			writer().writeExcelShortOrSXInt(0);
		}
		int formatIndex = item.getDefaultFormat().getLegacyNewIndex();
		writer().putShort((short) formatIndex);
		if (item.getName() == null)
		{
			writer().putShort((short) -1);
		}
		else
		{
			writer().writeString(item.getName());
		}
		writer().write();
	}
	
	/**
	 * Record 178 holds the item's add index, its flags, its source index (-1 when there is none)
	 * and its custom name (-1 when there is none).
	 */
	private void writePivotItem(PivotItem2 item)
			throws Exception
	{
		writer().start(178);
		writer().putShort((short) item.getAddIndex());
		int flags = 0;
		if (item.isHidden())
		{
			flags |= 0x1;
		}
		if (item.isDetailHidden())
		{
			flags |= 0x2;
		}
		if (item.isCalculatedBit())
		{
			flags |= 0x8;
		}
		if (item.isFlagEight())
		{
			flags |= 0x10;
		}
		writer().writeExcelShortOrSXInt(flags);
		writer().writeExcelShortOrSXInt(
				(item.getItemSource() != null
						? item.getItemSource().getLegacyNewIndex()
						: -1));
		if (item.getCustomName() == null)
		{
			writer().putShort((short) -1);
		}
		else
		{
			writer().writeString(item.getCustomName());
		}
		writer().write();
	}
	
	/**
	 * Record 2050 has fixed shorts, then the table name's length and text, then a closing zero.
	 */
	private void writeBounds(PivotRangeImpl pivotRange)
			throws Exception
	{
		writer().start(2050);
		writer().putShort((short) 0);
		writer().putShort((short) 1);
		writer().putShort((short) 0);
		writer().putShort((short) 0);
		writer().putShort((short) 0);
		writer().putShort((short) 0);
		writer().putShort((short) 16);
		MutableText string = pivotRange.getName();
		writer().putShort((short) writer().prepareString(string));
		writer().writeString();
		writer().putShort((short) 0);
		writer().write();
	}
	
	/**
	 * The name is measured twice. The first measurement is cleared after its length is written;
	 * the second is followed by the text.
	 */
	private void writeCacheRecord(PivotRangeImpl pivotRange)
			throws Exception
	{
		writer().start(2148);
		writer().putShort((short) 0);
		writer().putShort((short) 0);
		MutableText string = pivotRange.getName();
		writer().putShort((short) writer().prepareString(string));
		writer().clearPrepareString();
		writer().putShort((short) 0);
		writer().putShort((short) 0);
		writer().putShort((short) writer().prepareString(string));
		writer().writeString();
		writer().write();
	}
	
	/**
	 * The three 2148 records differ by their second short: 0, 512 and 65280. Here the flags start
	 * at 16385 and gain 0x100 for an extended layout.
	 */
	private void writeCacheCountRecord(PivotRangeImpl pivotRange)
			throws Exception
	{
		writer().start(2148);
		writer().putShort((short) 0);
		writer().putShort((short) 512);
		int flags = 16385;
		if (pivotRange.isExtendedLayout())
		{
			flags |= 0x100;
		}
		writer().putShort((short) flags);
		writer().putShort((short) 0);
		writer().putShort((short) 0);
		writer().write();
	}
	
	private void writeCacheImplRecord()
			throws Exception
	{
		writer().start(2148);
		writer().putShort((short) 0);
		writer().putShort((short) 65280);
		writer().putShort((short) 0);
		writer().putShort((short) 0);
		writer().putShort((short) 0);
		writer().write();
	}
	
	/**
	 * Maps custom subtotal index i to the bit 2 << i. Bit 0x1 is used above only for automatic
	 * subtotals.
	 */
	public static final int[] convertFieldSubtotalIndexToBit
			= { 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048 };
}
