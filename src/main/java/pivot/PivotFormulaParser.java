/*
 * Reads one name token at a time from a StringParser and resolves it against the sheet cache's
 * fields and items, for a pivot calculated formula. Each distinct reference is kept once in the
 * items list; the index of the current one is reported through getCurrentIndex, and tokenId
 * through getCurrentTokenID. In field-names-only mode a name must be a field. Otherwise a name is
 * a field followed by a bracket holding an item, a 1-based position or a signed offset, or else a
 * bare item name that must match in exactly one field. setValue stores an evaluated result in
 * numberValue and errorValue, and clear empties the list so the parser can be reused.
 */
package pivot;

import app.sheet.TokenIterator;
import app.sheet.Workbook;

import sheet.core.CellValue;
import sheet.core.CollationTable;
import sheet.core.CollationWeightTable;
import sheet.core.CopyableBase;
import sheet.core.MutableText;
import sheet.core.SharedContext;
import sheet.core.StringParser;

public class PivotFormulaParser extends CopyableBase implements TokenIterator {
	/**
	 * References found so far, each kept once; the index given by getCurrentIndex points into this
	 * list.
	 */
	private final ED.Array items = new ED.Array();
	private final SheetCache sheetCache;

	private final MutableText nameText = new MutableText();
	private boolean leadingDigitAllowed;
	private boolean fieldNamesOnly;
	/**
	 * Set to 0 at the start of getNextIndexToken and set to 2176 by each path of finishName that
	 * accepts a name.
	 */
	private short tokenId;
	private int currentIndex;
	private CacheField baseField;
	private double numberValue;
	private double errorValue;
	private boolean advance;

	PivotFormulaParser(SheetCache cache, boolean fieldNamesOnly) {
		sheetCache = cache;
		this.fieldNamesOnly = fieldNamesOnly;
	}

	final Workbook getWorkbook() {
		return sheetCache.getWorkbook();
	}
	final SharedContext getGroupInfo() {
		return getWorkbook().getGroup();
	}

	final int getSize() {
		return items.getSize();
	}
	final ED getItem(int index) {
		return items.getItem(index);
	}
	final void clearItems() {
		items.clearContents();
	}
	/**
	 * Takes the names of a formula as the references to resolve.
	 */
	final void setItems(ED.Array names) {
		clearItems();
		for (int i = 0; i < names.getSize(); i++)
			items.add(names.getItem(i));
	}

	final void appendItem(ED ref) {
		items.add(ref);
	}

	/**
	 * Resizes the list to the base's name count, copies into entries that already exist and clones
	 * only into empty slots.
	 */
	final void copyNames(MB base) {
		int nameCount = base.getNameCount();
		items.setSize(nameCount, false);
		for (int i = 0; i < nameCount; i++) {
			if (getItem(i) == null) {
				items.setObject(i, base.getName(i).clone(getWorkbook().getNullCopyInfo()));
			} else {
				getItem(i).copy(base.getName(i), null);
			}
		}
	}
	final ED.Array cloneItems() {
		return (ED.Array)items.clone(getWorkbook().getNullCopyInfo());
	}
	final void copyItems(ED.Array source) {
		items.copy(source, null);
	}

	final boolean isLeadingDigitAllowed() {
		return leadingDigitAllowed;
	}
	final void setLeadingDigitAllowed(boolean leadingDigitAllowed) {
		this.leadingDigitAllowed = leadingDigitAllowed;
	}

	final void setBaseField(CacheField baseField) {
		this.baseField = baseField;
	}
	final CacheField getBaseField() {
		return baseField;
	}

	final void setFieldNamesOnly(boolean fieldNamesOnly) {
		this.fieldNamesOnly = fieldNamesOnly;
	}
	/**
	 * Special names (starting with '#') are read only in advance mode.
	 */
	final void setAdvance(boolean advance) {
		this.advance = advance;
	}
	final boolean isAdvance() {
		return advance;
	}

	final boolean isFieldNamesOnly() {
		return fieldNamesOnly;
	}

	final double getErrorValue() {
		return errorValue;
	}
	final void setErrorValue(double number) {
		this.errorValue = number;
	}

	final double getNumberValue() {
		return numberValue;
	}
	final void setNumberValue(double number) {
		this.numberValue = number;
	}

	/**
	 * With a base field only that field is tried; otherwise every cache field is tried, stopping
	 * at a second match because callers only need to tell 0, 1 or more. Each match also appends or
	 * reuses a reference, so currentIndex ends on the last one.
	 */
	final int countNames(MutableText name) {
		int count = 0;
		if (getBaseField() != null) {
			if (addItemToken(getBaseField().getName(), name)) {
				count++;
			}
		} else {
			for (int j = 0, sourceCount = getSourceCount(); j < sourceCount; j++) {
				if (addItemToken(getNameAt(j), name)) {
					if (++count > 1) {
						break;
					}
				}
			}
		}
		return count;
	}

	final boolean parseName(StringParser parser) throws PivotTableException {
		nameText.clear();
		// A name may start with an underscore, a backslash or a letter, and with a digit only when
		// leading digits are allowed.
		short ch = parser.getNextWeightWithoutAdvance();
		CollationTable m_wt = parser.m_wt;
		if (ch == '_'
			|| ch == '\\'
			|| m_wt.isLetter(ch)
			|| (isLeadingDigitAllowed() && m_wt.isDigit(ch))) {
			// Copies characters while the next one is a name character and fewer than 255 have
			// been taken, then hands the length to finishName. For "Sales+1" the loop stops at '+'
			// when i is 4, so nameText is "Sales" and finishName skips 5 characters.
			for (int i = 0; ; ++i) {
				nameText.append(parser.getCharFromOffset(i));
				ch = parser.getWeightFromOffset(i + 1);
				if (ch != 0
					&& (m_wt.isLetterOrDigit(ch)
					|| ch == '_'
					|| ch == '.'
					|| ch == '\\'
					|| ch == '?'
					|| m_wt.isCombiningChar(ch))
					&& i + 1 < 255) {
				} else {
					return finishName(parser, i + 1);
				}
			}
		}
		return false;
	}

	/**
	 * A field reference is reused when any entry already has this field as its base, whatever its
	 * other settings; a new one is relative unless field-names-only mode is on.
	 */
	private boolean addFieldToken(MutableText name) {
		currentIndex = -1;
		CacheField field = findColumn(name);
		if (field != null) {
			for (int i = 0; i < getSize(); i++) {
				if (field == getItem(i).getBaseRef()) {
					currentIndex = i;
					break;
				}
			}
			if (currentIndex < 0) {
				ED item = new ED();
				item.setBaseRef(field);
				item.setRelative(!isFieldNamesOnly());
				currentIndex = getSize();
				appendItem(item);
			}
			return true;
		}
		return false;
	}

	/**
	 * Entries are matched on the field and item objects among non-three-dimensional entries, so
	 * the same item named twice yields one reference.
	 */
	private boolean addItemToken(MutableText name, MutableText other) {
		CacheItem cacheItem = findItem(name, other);
		if (cacheItem == null) {
			return false;
		}
		CacheField field = findColumn(name);
		currentIndex = -1;
		for (int i = 0; i < getSize(); i++) {
			ED item = getItem(i);
			if (item.getBaseRef() == field
				&& !item.isThreeDimensional()
				&& item.getOtherRef() == cacheItem) {
				currentIndex = i;
				break;
			}
		}
		if (currentIndex < 0) {
			ED item = new ED();
			item.setBaseRef(field);
			item.setRelative(true);
			item.setOtherRef(cacheItem);
			item.setThreeDimensional(false);
			item.setOffsetSigned(false);
			currentIndex = getSize();
			appendItem(item);
		}
		return true;
	}

	/**
	 * The parameter is the number of characters still to skip; the quoted path passes 0 because
	 * its loop has already consumed the name.
	 */
	private boolean finishName(StringParser parser, int i) throws PivotTableException {
		if (isFieldNamesOnly()) {
			if (addFieldToken(nameText)) {
				parser.skip(i);
				tokenId = 2176;
				return true;
			}
			throw new PivotTableException(PivotTableException.eBadFormula);
		}

		if (hasColumn(nameText)) {
			MutableText name = new MutableText(nameText);
			parser.skip(i);
			onAddName(name);
			// The bracket must follow the name at once, because getNextWeight consumes the next
			// character and no whitespace is skipped before it.
			if (parser.getNextWeight() != '[') {
				throw new PivotTableException(PivotTableException.eBadFormula);
			}
			parser.clipWhiteSpace();
			short ch = parser.getNextWeightWithoutAdvance();
			// The first character inside the bracket selects a quoted item name, a number or
			// signed offset, or plain item text up to ']'.
			boolean signed = ch == '-' || ch == '+';
			if (!signed && !parser.m_wt.isDigit(ch)) {
				if (ch == '\'') {
					parser.advance();
					nameText.clear();
					// A doubled quote inside the quoted item stands for one quote; a single quote
					// ends the item, which must then be followed by ']'.
					while ((ch = parser.getNextWeight()) != 0) {
						if (ch == '\'') {
							ch = parser.getNextWeightWithoutAdvance();
							if (ch != '\'') {
								if (addItemToken(name, nameText)) {
									parser.clipWhiteSpace();
									if (!parser.clipChar((short) ']')) {
										throw new PivotTableException(PivotTableException.eBadFormula);
									}
									tokenId = 2176;
									return true;
								}
								throw new PivotTableException(PivotTableException.eBadFormula);
							}
							parser.advance();
						} else if (nameText.length() > 255) {
							throw new PivotTableException(PivotTableException.eBadFormula);
						}
						nameText.append(parser.getCharFromOffset(-1));
					}
					throw new PivotTableException(PivotTableException.eBadFormula);
				}
				nameText.clear();
				while (true) {
					if ((ch = parser.getNextWeight()) == 0) {
						throw new PivotTableException(PivotTableException.eBadFormula);
					}
					if (ch == ']') {
						nameText.trimRight();
						if (!addItemToken(name, nameText)) {
							throw new PivotTableException(PivotTableException.eBadFormula);
						}
						break;
					}
					if (nameText.length() > 255) {
						throw new PivotTableException(PivotTableException.eBadFormula);
					}
					nameText.append(parser.getCharFromOffset(-1));
				}
			} else {
				// The position is saved so that a bracket whose content is not just a number, such
				// as "[1st]", is reread from the start as item text.
				int m_nNext = parser.m_nNext;
				boolean ok = false;
				if (parser.clipInt(-32764, 32764)) {
					parser.clipWhiteSpace();
					ok = parser.clipChar((short) ']');
				}
				if (signed && !ok) {
					throw new PivotTableException(PivotTableException.eBadFormula);
				}
				if (ok) {
					int m_nInt = parser.m_nInt;
					// An unsigned position is 1-based and is stored 0-based: [3] becomes offset 3
					// minus 1, which is 2, unsigned; [-1] stays -1 with the signed flag.
					if (!signed) {
						m_nInt--;
					}
					currentIndex = -1;
					CacheField field = findColumn(name);
					for (int j = 0; j < getSize(); j++) {
						ED item = getItem(j);
						if (field == item.getBaseRef()
							&& item.isThreeDimensional()
							&& signed == item.isOffsetSigned()
							&& m_nInt == item.getOffset()) {
							currentIndex = j;
							break;
						}
					}
					if (currentIndex < 0) {
						ED item = new ED();
						item.setBaseRef(field);
						item.setRelative(!isFieldNamesOnly());
						item.setThreeDimensional(true);
						item.setOffsetSigned(signed);
						item.setOffset(m_nInt);
						currentIndex = getSize();
						appendItem(item);
					}
				} else {
					parser.m_nNext = m_nNext;
					nameText.clear();
					while (true) {
						if ((ch = parser.getNextWeight()) == 0) {
							throw new PivotTableException(PivotTableException.eBadFormula);
						}
						if (ch == ']') {
							nameText.trimRight();
							if (!addItemToken(name, nameText)) {
								throw new PivotTableException(PivotTableException.eBadFormula);
							}
							break;
						}
						if (nameText.length() > 255) {
							throw new PivotTableException(PivotTableException.eBadFormula);
						}
						nameText.append(parser.getCharFromOffset(-1));
					}
				}
			}
			tokenId = 2176;
			return true;
		}
		// Special names are accepted as they stand, without being resolved to any reference.
		if (isSpecialName(nameText)) {
			tokenId = 2176;
			parser.skip(i);
			return true;
		}
		// A bare name must be an item of exactly one field; a name found in two fields is rejected
		// as ambiguous.
		int matchedItem = countNames(nameText);
		if (matchedItem > 1) {
			throw new PivotTableException(PivotTableException.eBadFormula);
		}
		if (matchedItem == 1) {
			if (getBaseField() != null && getBaseField() != getCurrentItem()) {
				throw new PivotTableException(PivotTableException.eBadFormula);
			}
			tokenId = 2176;
			parser.skip(i);
			return true;
		}
		// The parser is not advanced here, so a caller that gets false can try to read the text
		// another way.
		return false;
	}
	@Override
	public void clear() {
		super.clear();
		currentIndex = -1;
		fieldNamesOnly = false;
		leadingDigitAllowed = false;
		baseField = null;
		nameText.clear();
		for (int i = 0; i < getSize(); i++) {
			getItem(i).reset();
		}
		items.setSize(0, false);
	}

	void throwUnsupported(boolean ok) {
		// Only the range's parser has an append mode; turning it off asks nothing of this one.
		if (ok)
			throw new UnsupportedOperationException();
	}

	/**
	 * These non-final methods resolve names against the sheet cache; here onAddName does nothing
	 * and isSpecialName accepts nothing.
	 */
	int getSourceCount() {
		return sheetCache.getItemCount();
	}
	MutableText getNameAt(int i) {
		return sheetCache.getItem(i).getName();
	}

	MutableText getValueAt(MutableText name, int itemIndex) {
		return sheetCache.findItem(name)
			.getItem(itemIndex).getValueAsCharBuffer(getGroupInfo());
	}
	boolean hasColumn(MutableText name) {
		return sheetCache.findItem(name) != null;
	}
	boolean containsName(MutableText name, MutableText other) {
		return sheetCache.findItem(name).indexOfName(other) != -1;
	}
	boolean isEnabled() {
		return true;
	}

	CacheField findColumn(MutableText name) {
		return sheetCache.findItem(name);
	}
	CacheItem findItem(MutableText name, MutableText other) {
		CacheField cf = findColumn(name);
		int i = cf.indexOfName(other);
		return i >= 0 ? cf.getItem(i) : null;
	}

	void onAddName(MutableText name) throws PivotTableException {
	}
	PivotItem getCurrentItem() {
		return getItem(currentIndex).getBaseRef();
	}

	boolean isSpecialName(MutableText text) {
		return false;
	}

	@Override
	public boolean getNextIndexToken(StringParser parser) throws PivotTableException {
		tokenId = 0;
		int nextOffset = parser.m_nNext;
		if (parser.getNextWeightWithoutAdvance() == '\'') {
			parser.advance();
			nameText.clear();
			for (short ch; (ch = parser.getNextWeight()) != 0; ) {
				if (ch == '\'') {
					ch = parser.getNextWeightWithoutAdvance();
					if (ch != '\'') {
						if (finishName(parser, 0)) {
							return true;
						}
						parser.m_nNext = nextOffset;
						return false;
					}
					parser.advance();
				} else if (nameText.length() > 255) {
					break;
				}
				nameText.append(parser.getCharFromOffset(-1));
			}
			parser.m_nNext = nextOffset;
			throw new PivotTableException(PivotTableException.eBadFormula);
		}
		return parseName(parser);
	}

	@Override
	public short getCurrentTokenID() {
		return tokenId;
	}

	@Override
	public int getCurrentIndex() {
		return currentIndex;
	}

	@Override
	public int getIndexCount() {
		return getSize();
	}

	@Override
	public void getValue(int i, CellValue value) {
		getItem(i).fillValue(value);
	}

	@Override
	public void getUnparseText(int i, CollationWeightTable wt, MutableText text) {
		getItem(i).appendFormula(this, wt, text);
	}

	@Override
	public void setValue(CellValue value) {
		// Type 3 is reduced to 0 or 1, type 4 changes only errorValue, and any other type sets
		// errorValue to 3.0.
		switch (value.m_eType) {
			case 1:
				errorValue = 0;
				numberValue = value.m_nNumber;
				break;
			case 3:
				errorValue = 0;
				numberValue = value.m_nNumber == 0 ? 0 : 1;
				break;
			case 4:
				errorValue = value.m_nNumber;
				break;
			default:
				errorValue = 3.0;
				break;
		}
	}

}
