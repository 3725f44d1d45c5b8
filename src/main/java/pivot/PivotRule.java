/*
 * Describes which cells of a pivot range a rule selects, by a type code, flags such as noData and
 * noHeader, an optional extra field, a partial area and a growing list of filters. Each static
 * factory fixes the type and flags, and createRule picks a factory from an axis type code.
 * appliesTo, meetsAllCriteria and matchesAny test cells or records against the filters, buildName
 * joins their names into text, and sameAs compares two rules. For cache-based rules,
 * setExtraFieldIndex has to come before finishFilters, which turns that index into extraField and
 * lets each filter finish reading.
 */
package pivot;

import app.sheet.CellRange2;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.MutableText;
import sheet.core.CollationWeightTable;
import sheet.core.ObjectArray2;
import sheet.core.RangeParser;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class PivotRule extends DstCopyable {
	/**
	 * Number of filters in use; the filters array may have more slots, and every loop here reads
	 * only slots below this count.
	 */
	private int filterCount;
	private final PivotFieldLookup fieldContainer;
	/**
	 * Set directly by createFieldTitleRule, or for cache-based rules resolved from extraFieldIndex
	 * in finishFilters.
	 */
	private PivotItem extraField;
	private final boolean partial;
	private final short type;
	private final CellRange2 partialArea;
	private int extraFieldPos;
	private short extraFieldArea;
	private boolean noHeader;
	private boolean noData;
	private boolean copyFlag;
	private boolean rowGrandTotal;
	private boolean columnGrandTotal;
	private boolean cacheBased;
	private boolean indentedHeading;
	private final boolean matchAny;
	private PivotFilter[] filters;
	private PivotFilter[] undoFilters;
	private int abstractField;
	private Data data;
	static Class classCache;
	/**
	 * Index into the SheetCache items that finishFilters reads; a value of zero or less leaves
	 * extraField null. Being transient, it is not part of the serialised state.
	 */
	transient int extraFieldIndex;
	
	private PivotRule(PivotFieldLookup p_supportBook, boolean partial, boolean cacheBased, short type) {
		this(p_supportBook, partial, false, cacheBased, type);
	}

	private PivotRule(PivotFieldLookup p_supportBook, boolean partial, boolean anyMatch, boolean cacheBased, short type) {
		this.filterCount = 0;
		// Starts with two slots; expandFilters doubles the array when setFilter needs more room.
		this.filters = new PivotFilter[2];
		this.fieldContainer = p_supportBook;
		this.partial = partial;
		this.matchAny = anyMatch;
		this.cacheBased = cacheBased;
		this.type = type;
		// All four bounds start at -1 until the setPartial methods fill them in.
		this.partialArea = new CellRange2(-1, -1, -1, -1);
	}
	private PivotRule(PivotFieldLookup p_supportBook, boolean cacheBased, short type) {
		this(p_supportBook, false, cacheBased, type);
	}
	public static PivotRule createBlankColumnHeaderRule(PivotFieldLookup p_supportBook, boolean partial) {
		// The four-argument constructor passes partial through, with cacheBased false and type 6.
		PivotRule newInst = new PivotRule(p_supportBook, partial, false, (short)6);
		newInst.setNoData(true);
		return newInst;
	}
	
	public static PivotRule createCalculatedItemsRule(PivotFieldLookup p_supportBook) {
		// Same type 1 as the data items rules, but always cache-based and never partial.
		PivotRule newInst = new PivotRule(p_supportBook, false, true, (short)1);
		newInst.setNoHeader(true);
		return newInst;
	}
	
	public static PivotRule createDataItemsRule(PivotFieldLookup p_supportBook, boolean partial, boolean cacheBased) {
		PivotRule newInst = new PivotRule(p_supportBook, partial, cacheBased, (short)1);
		newInst.setNoHeader(true);
		return newInst;
	}
	
	public static PivotRule createDataItemsRule(PivotFieldLookup p_supportBook, boolean partial, boolean anyMatch, boolean cacheBased) {
		PivotRule newInst = new PivotRule(p_supportBook, partial, anyMatch, cacheBased, (short)1);
		newInst.setNoData(true);
		return newInst;
	}
	
	public static PivotRule createDataAreaRule(PivotFieldLookup p_supportBook, boolean partial) {
		PivotRule newInst = new PivotRule(p_supportBook, partial, false, false, (short)2);
		newInst.setNoData(true);
		return newInst;
	}
	
	public static PivotRule createFieldTitleRule(PivotFieldLookup p_supportBook, FieldReference extraField) {
		PivotRule newInst = new PivotRule(p_supportBook, false, false, (short)5);
		newInst.extraField = extraField;
		newInst.setNoData(true);
		return newInst;
	}
	
	public static PivotRule createPositionalFieldTitleRule(PivotFieldLookup p_supportBook, short extraFieldArea, int extraFieldPos) {
		PivotRule newInst = new PivotRule(p_supportBook, false, false, (short)16);
		newInst.extraFieldArea = extraFieldArea;
		newInst.extraFieldPos = extraFieldPos;
		newInst.setNoData(true);
		return newInst;
	}
	
	public static PivotRule createEmptyAreaRule(PivotFieldLookup p_supportBook, short extraFieldArea) {
		PivotRule newInst = new PivotRule(p_supportBook, false, false, (short)17);
		newInst.extraFieldArea = extraFieldArea;
		newInst.setNoData(true);
		return newInst;
	}
	public static PivotRule createTopLeftRule(PivotFieldLookup p_supportBook, boolean partial) {
		PivotRule newInst = new PivotRule(p_supportBook, partial, false, (short)4);
		newInst.setNoData(true);
		return newInst;
	}
	
	public static PivotRule createPivotRangeRule(PivotFieldLookup p_supportBook) {
		return new PivotRule(p_supportBook, false, (short)3);
	}
	
	/**
	 * A rule is stale when its extra field is deleted or any filter reports itself unused; the
	 * loop walks from the last filter down and stops at the first stale one.
	 */
	boolean isStale() {
		boolean stale = (extraField != null) && extraField.isDeleted();
		for (int i = filterCount; !stale && i-- > 0; ){
			stale = filters[i].isUnused();
		}
		return stale;
	}
	@Override
	public ResettableCopyable sharedNewInstance(CopyContext cc) {
		// Builds the empty copy with the destination copy of the field container and the final
		// flags, which cannot be set afterwards; sharedCopy fills in the rest.
		return new PivotRule((PivotFieldLookup)fieldContainer.getDstCopy(cc), partial, matchAny, cacheBased, type);
	}

	@Override
	public void sharedCopy(ValueComparable p_copyTo, CopyContext cc) {
		// Each field below is read from p_copyTo and stored in this rule.
		PivotRule copyToRule = (PivotRule)p_copyTo;
		partialArea.copy(copyToRule.partialArea);
		extraFieldPos = copyToRule.extraFieldPos;
		extraFieldArea = copyToRule.extraFieldArea;
		noHeader = copyToRule.noHeader;
		noData = copyToRule.noData;
		copyFlag = copyToRule.copyFlag;
		rowGrandTotal = copyToRule.rowGrandTotal;
		columnGrandTotal = copyToRule.columnGrandTotal;
		cacheBased = copyToRule.cacheBased;
		indentedHeading = copyToRule.indentedHeading;
		filterCount = copyToRule.filterCount;
		abstractField = copyToRule.abstractField;
		filters = new PivotFilter[copyToRule.filters.length];
		for (int i = 0; i < filterCount; i++) {
			// On undo rollback the filter objects kept in undoFilters are reused and refilled from
			// the current filters, so the same objects are kept; otherwise each filter is cloned,
			// and an undo save keeps the source filter objects in undoFilters.
			if (cc.isUndoRollback()) {
				filters[i] = copyToRule.undoFilters[i];
				filters[i].copy(copyToRule.filters[i], cc);
			} else { 
				filters[i] = (PivotFilter)copyToRule.filters[i].clone(cc);
				if (cc.isUndoSave()) {
					undoFilters = new PivotFilter[filterCount];
					System.arraycopy(copyToRule.filters, 0, undoFilters, 0, filterCount);
				}
			}
		}
		data = copyToRule.data != null ? (Data)copyToRule.data.clone(cc) : null;
		super.sharedCopy(p_copyTo, cc);
		// Maps the extra field to its destination copy, or keeps null when there is none.
		extraField = copyToRule.extraField != null ? (PivotItem)copyToRule.extraField.getDstCopy(cc) : null;
	}
	public boolean supersedes(PivotRule other) {
		return false;
	}
	
	boolean appliesTo(PivotRangeImpl pivotRange, int rowIndex, int colIndex) {
		boolean result = false;
		// A rule flagged noData never applies to any cell, whatever its type.
		if (isNoData()) {
			return false;
		}
		switch (getType()) {
		case 1:
		case 2:
			// For types 1 and 2 every filter must accept the row and column; the loop stops at the
			// first filter that refuses.
			result = true; // assume true unless filter contradicts
			for (int i = 0; result && i < getFilterCount(); i++) {
				PivotFilter f = getFilter(i);
				result = f.appliesToLineItems(pivotRange, rowIndex, colIndex);
			}
			// For a cache-based rule with an extra field, the cell must also belong to that
			// field's data item.
			if (result && isCacheBased() && extraField != null) {
				AxisFields afs;
				int index = rowIndex;
				// The row axis is used when a row index is given and the row area holds the data
				// field; otherwise the column axis is tried.
				if (rowIndex == -1 || !(afs = pivotRange.getRowAreaSet()).hasDataField()) {
					index = colIndex;
					if (colIndex == -1 || !(afs = pivotRange.getColumnAreaSet()).hasDataField()) {
						// With neither axis holding the data field, a single body entry decides by
						// its source field; with zero or several entries the rule applies.
						if (pivotRange.getBodyEntrySet().getCount() == 1) {
							result = extraField == pivotRange.getBodyEntrySet().getDataItem(0).getSourceField().getSourceField();
						} else {
							result = true;
						}
						return result;
					}
				}
				PivotField2 fd = afs.fieldAt(index);
				// The line's item at the data field's position is its data item, and the match
				// depends on that item's cache field being extraField.
				result = extraField == ((DA)fd.getItem(afs.getDataFieldPosition())).getSourceField().getSourceField();
			}
			return result;
		// Type 3, the rule createPivotRangeRule makes, applies to every cell without checking
		// filters; any other type leaves result false.
		case 3:
			return true;
		default:
			break;
		}
		return result;
	}

	public PivotItem getField() {
		// Gives the one field the rule selects: extraField for type 5, then the abstract field of
		// each filter that is required or appends. Two different fields throw an AssertionError,
		// and null comes back when no field is found.
		PivotItem field = null;
		switch (type) {
		case 5:
			field = extraField;
			break;
		default:
			break;
		}
		for (int i = 0; i < getFilterCount(); i++) {
			PivotFilter f = getFilter(i);
			if (!f.isOptional() || ((ItemFilter)f).isAppend()) {
				if (field == null) {
					field = f.getAbstractField();
				} else if (field == f.getAbstractField()) {
				} else {
					throw new AssertionError("can not have multiple selections");
				}
			}
		}
		return field;
	}

	public PivotFieldLookup getFieldContainer() {
		return fieldContainer;
	}
	
	public PivotItem getExtraField() {
		return extraField;
	}
	
	public short getExtraFieldArea() {
		return extraFieldArea;
	}
	
	public int getExtraFieldPos() {
		return extraFieldPos;
	}
	
	public short getType() {
		return type;
	}
	public boolean isCacheBased() {
		return cacheBased;
	}
	public boolean isColumnGrandTotal() {
		return columnGrandTotal;
	}
	public boolean isIndentedHeading() {
		return indentedHeading;
	}
	public boolean isNoHeader() {
		return noHeader;
	}
	public boolean isNoData() {
		return noData;
	}
	public boolean isRowGrandTotal() {
		return rowGrandTotal;
	}
	public void setColumnGrandTotal(boolean columnGrandTotal) {
		this.columnGrandTotal = columnGrandTotal;
	}
	public void setExtraFieldIndex(int extraFieldIndex) {
		this.extraFieldIndex = extraFieldIndex;
	}
	public void setIndentedHeading(boolean indentedHeading) {
		this.indentedHeading = indentedHeading;
	}
	public void setNoHeader(boolean noHeader) {
		this.noHeader = noHeader;
	}
	public void setNoData(boolean noData) {
		this.noData = noData;
	}
	public void setRowGrandTotal(boolean rowGrandTotal) {
		this.rowGrandTotal = rowGrandTotal;
	}
	public boolean isPositional() {
		if (type == 16) {
			return true;
		}
		// Type 16, made by createPositionalFieldTitleRule, is positional, and so is any rule with
		// an inverted filter.
		for (int i = getFilterCount(); i-- > 0; ) {
			if (getFilter(i).isInverted()) {
				return true;
			}
		}
		return false;
	}
	boolean isAnyMatch() {
		return matchAny;
	}
	public boolean isPartial() {
		return partial;
	}
	public void transposePartialArea() {
		partialArea.transpose();
	}
	public int getPartialRow1() {
		return partialArea.getRow1();
	}
	
	public int getPartialRow2() {
		return partialArea.getRow2();
	}
	
	public int getPartialCol1() {
		return partialArea.getCol1();
	}
	
	public int getPartialCol2() {
		return partialArea.getCol2();
	}
	
	public void setPartialRow1(int nRow) {
		partialArea.setRow1(nRow);
	}
	
	public void setPartialRow2(int nRow) {
		partialArea.setRow2(nRow);
	}
	
	public void setPartialCol1(int nCol) {
		partialArea.setCol1(nCol);
	}
	
	public void setPartialCol2(int nCol) {
		partialArea.setCol2(nCol);
	}
	
	public PivotFilter getFilter(int index) {
		return filters[index];
	}
	public int getFilterCount() {
		return filterCount;
	}
	public void setFilter(int index, PivotFilter filter) {
		// An index at or past filterCount raises the count by one, so filters go in at index
		// filterCount. For example, with two slots and a count of 2, setting index 2 makes the
		// count 3 and doubles the array to four slots.
		if (index >= filterCount) {
			if (++filterCount > filters.length) {
				expandFilters();
			}
		}
		filters[index] = filter;
	}
	public void addFilter(PivotFilter filter) {
		setFilter(filterCount, filter);
	}
	
	protected void expandFilters() {
		// Doubling keeps growth amortised; the existing entries keep their positions.
		PivotFilter[] newFilters = new PivotFilter[filters.length * 2];
		System.arraycopy(filters, 0, newFilters, 0, filters.length);
		filters = newFilters;
	}
	
	public void setData(Data data) {
		this.data = data;
	}
	
	public Data getData() {
		return data;
	}

	interface Data extends ResettableCopyable {
		
	}
	
	/**
	 * Typed array of rules; items mirrors the backing element array so getItem needs no cast.
	 */
	static class Array extends ObjectArray2 {
		private PivotRule[] items;

		public Array() {
			// Loads the element class by name only once and caches it in the static classCache
			// that every Array shares.
			super(classCache != null ? classCache : (classCache = RangeParser.classForName("pivot.PivotRule")));
		}

		@Override
		public ResettableCopyable newInstance(CopyContext cc) {
			return new Array();
		}

		@Override
		protected void setElements(Object[] objects) {
			super.setElements(objects);
			items = (PivotRule[])objects;
		}

		protected PivotRule getItem(int index) {
			return items[index];
		}
	}

	protected void finishFilters() {
		if (isCacheBased()) {
			// Only cache-based rules resolve the extra field here, and only they ask each filter
			// to finish reading.
			extraField = extraFieldIndex <= 0 ? null : ((SheetCache)fieldContainer).getItem(extraFieldIndex);
			for (int i = filterCount; i-- > 0; ) {
				PivotFilter f = filters[i];
				f.finishRead();
			}
		}
	}

	protected boolean sameAs(PivotRule rule1) {
		// Scalar fields must be equal, with the container and extra field compared by identity,
		// and each filter of this rule must match some filter of the other, so filter order does
		// not matter.
		boolean result = fieldContainer == rule1.fieldContainer && partial == rule1.partial && type == rule1.type && partialArea.compare(rule1.partialArea, (CopyContext) null) == 0 && extraField == rule1.extraField && noHeader == rule1.noHeader && noData == rule1.noData && rowGrandTotal == rule1.rowGrandTotal && columnGrandTotal == rule1.columnGrandTotal && cacheBased == rule1.cacheBased && indentedHeading == rule1.indentedHeading && abstractField == rule1.abstractField  && filterCount == rule1.filterCount;
		for (int i = 0; result && i < filterCount; i++) {
			int j = 0;
			for (; j < filterCount; j++) {
				if (filters[i].matches(rule1.filters[j])) {
					break;
				}
			}
			// j reaches filterCount only when no filter of the other rule matched filters[i],
			// which ends the loop with false.
			result = j != filterCount;
		}
		return result;
	}

	protected boolean matchesAny(PivotItem item, PivotItem3 cf) {
		// Returns true as soon as one filter reports a match for the item; with no filters the
		// result is false.
		if (filterCount > 0) {
			for (int i = 0; i < filterCount; i++) {
				if (filters[i].anyMatch(item, cf)) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean meetsAllCriteria(AxisFields fields, PivotField2.Record record, int index) {
		int i = 0;
		for (; i < filterCount; i++) {
			// The loop stops at the first filter that rejects the record, so i equals filterCount
			// only when all accept; with no filters the result is true.
			if (!filters[i].meetsCriteria(fields, record, index)) {
				break;
			}
		}
		return i == filterCount;
	}

	protected void markItemsUsed() {
		for (int i = 0; i < filterCount; i++) {
			filters[i].setItemsUsed();
		}
	}

	/**
	 * Joins the filter names with single spaces, then may add the extra field's name after one
	 * more space.
	 */
	protected MutableText buildName(PivotRangeImpl pivotRange) {
		MutableText name = new MutableText();
		for (int i = 0; i < filterCount; i++) {
			if (i > 0) {
				name.append(' ');
			}
			name.append(filters[i].getName(pivotRange));
		}
		if (this.extraField != null) {
			if (name.m_nLength > 0) {
				name.append(' ');
			}
			CollationWeightTable weightTable = pivotRange.getBookGroup().getWeightTable();
			PivotItem field = this.extraField;
			if (this.isCacheBased()) {
				// For cache-based rules the name comes from the range's field at the cache field's
				// legacy index, not from the cache field itself.
				field = (PivotItem)pivotRange.getFieldAt(((CacheField)field).getLegacyNewIndex());
				MutableText literal = field.getName();
				// Quotes are added when the weight table says the name needs them or when its
				// first character does not weigh as a letter.
				boolean needQuotes = weightTable.needsQuotes(literal)
						|| !weightTable.isLetter(weightTable.getParseWeight(literal.charAt(0))); 
				if (needQuotes) {
					name.append('\'');
				}
				name.concat3dPart(weightTable, literal, needQuotes);
				if (needQuotes) {
					name.append('\'');
				}
			}
		}
		return name;
	}

	int getAbstractField() {
		return abstractField;
	}
	void setAbstractField(int field) {
		this.abstractField = field;
	}

	/**
	 * Maps axis types 1 to 6 to a factory; any other type returns null.
	 */
	public static PivotRule createRule(PivotFieldSettings p_axis, PivotRangeImpl pivotRange, int fieldIndex, boolean partial, SheetCache cache) {
		PivotRule rule = null;
		switch (p_axis.getType()) {
		case 1:
			rule = createBlankColumnHeaderRule(pivotRange, partial);
			break;
		case 2:
			// With a cache, type 2 makes a cache-based calculated items rule that keeps fieldIndex
			// for finishFilters; asking for a partial one throws an AssertionError. Without a
			// cache it makes a plain data items rule on the range.
			if (cache != null) {
				if (partial) {
					throw new AssertionError();
				} else {
					rule = PivotRule.createCalculatedItemsRule(cache);
					rule.setExtraFieldIndex(fieldIndex);
				}
				break;
			} else {
				rule = createDataItemsRule(pivotRange, partial, false);
			}
			break;
		case 3:
			rule = createDataAreaRule(pivotRange, partial);
			break;
		case 4:
			rule = createPivotRangeRule(pivotRange);
			break;
		case 5:
			rule = createTopLeftRule(pivotRange, partial);
			break;
		case 6:
			// A fieldIndex of 255 is refused; 0xFE selects the range's data field, and any other
			// index the field at that position.
			if (fieldIndex == 255) {
				throw new AssertionError();
			} else {
				rule = createFieldTitleRule(pivotRange, fieldIndex != 0xFE ? pivotRange.getFieldAt(fieldIndex) : pivotRange.getDataField2());
			}
			break;
		}
		return rule;
	}
}
