/*
 * Reads a pivot rule from a BIFF stream: a header record whose flags choose the kind of rule and
 * its options, then filterCount filter records of type 0xF2, each optionally followed by a 0xF5
 * record listing its items, then, when flagged, a 0x0103 record holding an extra field index. The
 * rule being built and the current filter are kept in fields between helper calls. For that reason
 * readFilter, readFilterItems and readExtraFieldIndex depend on readDataAreaRule having set them
 * up, and the calls must follow the record order. Before reading, the caller must supply the
 * record reader, pivot range, sheet cache and state.
 */
package pivot;

import app.sheet.BiffRecordReader;
import app.sheet.BiffWorkbookReader;

import sheet.core.FileException;

import java.io.IOException;

public class PivotRecordReader {

	private BiffRecordReader reader;
	private short ruleRecordType;
	private SheetCache sheetCache;

	private PivotRangeImpl pivotRange;
	/**
	 * Taken from the rule header; readFilter refuses a filter once the rule already holds this
	 * many.
	 */
	private int filterCount;

	private PivotRule rule;
	private ItemFilter filter;
	/**
	 * Set by readFilter and used by readFilterItems to know how many entries the following item
	 * record holds.
	 */
	private int filterItemCount;

	public PivotRecordReader() {
	}

	public PivotRecordReader(BiffWorkbookReader reader) {
		this.reader = reader;
	}

	protected BiffRecordReader getReader() {
		return reader;
	}
	protected final short getRuleRecordType() {
		return ruleRecordType;
	}
	protected final SheetCache getSheetCache() {
		return sheetCache;
	}
	protected final PivotRangeImpl getPivotRange() {
		return pivotRange;
	}

	protected void setReader(BiffRecordReader reader) {
		this.reader = reader;
	}
	protected void setRuleRecordType(short ruleRecordType) {
		this.ruleRecordType = ruleRecordType;
	}
	protected void setSheetCache(SheetCache sheetCache) {
		this.sheetCache = sheetCache;
	}
	protected void setPivotRange(PivotRangeImpl range) {
		pivotRange = range;
	}

	// The names the cache and table readers use for the accessors above, and the state of the
	// record sequence being read.

	private short state;

	protected final short getState() {
		return state;
	}
	protected final void setState(short state) {
		this.state = state;
	}
	protected final BiffRecordReader getRecord() {
		return reader;
	}
	protected final BiffRecordReader getRecordReader() {
		return reader;
	}
	protected void setRecordReader(BiffRecordReader reader) {
		setReader(reader);
	}
	protected final SheetCache getCache() {
		return sheetCache;
	}
	protected void setCache(SheetCache sheetCache) {
		setSheetCache(sheetCache);
	}
	protected PivotRule readRule() throws FileException, IOException {
		return readDataAreaRule();
	}

	protected void readRecordOfType(int expected) throws FileException, IOException {
		getReader().readRecord();
		if (getReader().getRecordType() != expected) {
			BiffRecordReader.throwCorruptFile();
		}
	}
	/**
	 * Returns null when the reading state is -1. States 0x000E (the table's formats) and 0x0016
	 * (the cache's calculated items) are the only others accepted. The filter and item-index
	 * records belonging to the rule are read afterwards in a fixed order.
	 */
	protected PivotRule readDataAreaRule() throws FileException, IOException {
		rule = null;
		filter = null;
		if (state != 0x000E && state != 0x0016 && state != -1) {
			BiffRecordReader.throwCorruptFile();
		}
		if (state == -1) {
			return null;
		}

		// The first byte of the header is read and ignored.
		getReader().get();

		// Values below -2 are masked to an unsigned byte, so -3 becomes 253, while -1 and -2 are
		// kept as they are.
		int extraField = getReader().get();
		if (extraField < -2) {
			extraField &= 0xFF;
		}
		int flags = getReader().getWord();
		int flags2 = getReader().getWord();
		filterCount = getReader().getWord();

		// bits 4-7 select the kind of rule
		short layoutType = (short)((flags & 0xF0) >> 4);
		boolean hasPartial = (flags & 0x0100) != 0;
		boolean noHeader = (flags & 0x0200) != 0;
		boolean noData = (flags & 0x0400) != 0;
		boolean rowGrand = (flags & 0x0800) != 0;
		boolean colGrand = (flags & 0x1000) != 0;
		boolean hasItemIndex = (flags & 0x4000) != 0;
		boolean indentedHeading = (flags2 & 0x02) != 0;

		switch (layoutType) {
			case 5:
				FieldReference field;
				if (extraField != 0xFE) {
					field = pivotRange.getFieldAt(extraField);
				} else {
					field = pivotRange.getDataField2();
				}
				rule = PivotRule.createFieldTitleRule(pivotRange, field);
				break;
			case 0x0001:
				// With an item index the rule is built from the sheet cache instead of the pivot
				// range, and the index stored here is replaced later from the 0x0103 record.
				if (hasItemIndex) {
					rule = PivotRule.createDataItemsRule(sheetCache, hasPartial, hasItemIndex);
					rule.setExtraFieldIndex(extraField);
				} else {
					rule = PivotRule.createDataItemsRule(pivotRange, hasPartial, false, hasItemIndex);
				}
				break;
			case 0x0002:
				rule = PivotRule.createDataAreaRule(pivotRange, hasPartial);
				break;
			case 0x0003:
				rule = PivotRule.createPivotRangeRule(pivotRange);
				break;
			case 0x0004:
				rule = PivotRule.createTopLeftRule(pivotRange, hasPartial);
				break;
			case 6:
				rule = PivotRule.createBlankColumnHeaderRule(pivotRange, hasPartial);
				break;
			default:
				BiffRecordReader.throwCorruptFile();
		}

		// A layout type with no case is rejected as a corrupt file above.
		rule.setNoHeader(noHeader);
		rule.setNoData(noData);
		rule.setRowGrandTotal(rowGrand);
		rule.setColumnGrandTotal(colGrand);
		rule.setIndentedHeading(indentedHeading);
		// The four partial bytes follow the header fields in the same record.
		if (hasPartial) {
			rule.setPartialRow1(getReader().get());
			rule.setPartialRow2(getReader().get());
			rule.setPartialCol1(getReader().get());
			rule.setPartialCol2(getReader().get());
		}
		// Each filter must arrive in its own 0xF2 record; any other record type here is treated as
		// a corrupt file.
		for (int i = 0; i < filterCount; i++) {
			readRecordOfType(0xF2);
			readFilter();
		}
		if (hasItemIndex) {
			readRecordOfType(0x0103);
			readExtraFieldIndex();
		}
		return rule;
	}

	private void readFilter() throws FileException, IOException {
		// Rejects a filter that arrives with no rule or beyond the header's count.
		if (rule == null || rule.getFilterCount() >= filterCount) {
			BiffRecordReader.throwCorruptFile();
		}

		getReader().getWord();
		int flags1 = getReader().getWord();
		int hitFlags = getReader().getWord();
		filterItemCount = getReader().getWord();

		boolean negative = (flags1 & 0x0400) != 0;
		// The low 10 bits are a sign-extended field index, so 0x3FE gives -2, which selects the
		// data field; bit 10 marks the filter as negative.
		int fixupSigned = BiffRecordReader.fixupSigned(flags1 & 0x03FF, 10);

		PivotItem data = null;
		if (!rule.isCacheBased()) {
			if (fixupSigned != -2) {
				data = (PivotItem)pivotRange.getFieldAt(fixupSigned);
			} else {
				data = (PivotItem)pivotRange.getDataField2();
			}
		}

		filter = new ItemFilter(rule, data, negative);
		// Cache-based rules keep the raw index instead of resolving a field.
		if (rule.isCacheBased()) {
			filter.setCacheIndex(fixupSigned);
		}

		rule.addFilter(filter);
		filter.setHitFlags(hitFlags);

		// The item record is optional, but without one the item count must be zero.
		if (getReader().peekRecord() == 0xF5) {
			readRecordOfType(0xF5);
			readFilterItems();
		} else if (filterItemCount > 0) {
			BiffRecordReader.throwCorruptFile();
		}
	}

	private void readFilterItems() throws FileException, IOException {
		if (filter == null) {
			BiffRecordReader.throwCorruptFile();
		}
		// Cache-based filters store plain word indexes; other filters turn each index into an item
		// of the filter's field.
		if (rule.isCacheBased()) {
			filter.preallocateItemIndexes(filterItemCount);
			for (int i = 0; i < filterItemCount; i++) {
				int item = getReader().getWord();
				filter.addItemIndex(item);
			}
		} else {
			filter.preallocateItems(filterItemCount);
			FieldReference field = filter.resolveItem(pivotRange);
			for (int i = 0; i < filterItemCount; i++) {
				int index = getReader().readExcelShortOrSXIntWithMinMaxValues();
				PivotItem3 item2 = field.getAbstractItem(index);
				filter.addItem(item2);
			}
		}
		// Clearing the filter makes a second item record for the same filter fail the null check.
		filter = null;
	}

	private void readExtraFieldIndex() throws FileException, IOException {
		if (rule == null) {
			BiffRecordReader.throwCorruptFile();
		}

		// Two bytes are skipped and the index is read as a signed short.
		getReader().skip(2);
		rule.setExtraFieldIndex(getReader().getShort());
	}

}
