package pivot;

import sheet.core.CellValue;
import sheet.core.CollationWeightTable;
import sheet.core.CopyContext;
import sheet.core.CopyableList;
import sheet.core.IndexedCopy;
import sheet.core.MutableText;
import sheet.core.RangeParser;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * A reference token that names a pivot cache field, optionally followed by a
 * bracketed part that is either an item of the field or a numeric offset. The
 * token also carries the number or error value it evaluates to.
 */
public class ED extends IndexedCopy {

    /**
     * Index of the cache field, used when baseRef is resolved.
     */

    private int index;

    /**
     * Value of the token. A non-zero errorValue takes precedence over
     * numberValue.
     */

    private double numberValue;
    /**
     * A non-zero errorValue wins over numberValue in fillValue; zero means the token holds a plain
     * number.
     */
    private double errorValue;

    /**
     * True if the reference could not be resolved; the token is then written
     * and evaluated as an error.
     */

    private boolean nameError;

    /**
     * True if the reference has a bracketed item or offset part.
     */

    private boolean relative;

    /**
     * True if the bracketed part is a numeric offset instead of an item name.
     */

    private boolean threeDimensional;

    /**
     * Offset relative to the base field.
     */

    private int offset;

    /**
     * True if the offset is written with a sign instead of as a one-based
     * position.
     */

    private boolean offsetSigned;

    /**
     * The resolved cache field.
     */

    private CacheField baseRef;

    /**
     * The cache item named in the bracketed part.
     */

    private CacheItem otherRef;

    /**
     * Construct a new token.
     */

    public ED() {
        super();
    }

    /**
     * @return Returns the nameError.
     */
    public boolean isNameError() {
        return nameError;
    }

    /**
     * @param nameError
     *            The nameError to set.
     */
    public void setNameError(boolean nameError) {
        this.nameError = nameError;
    }

    /**
     * @return the baseRef
     */
    protected CacheField getBaseRef() {
        return baseRef;
    }

    /**
     * @param baseRef
     *            the baseRef to set
     */
    protected void setBaseRef(CacheField baseRef) {
        this.baseRef = baseRef;
    }

    /**
     * @param index
     *            the index to set
     */
    protected void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return the relative
     */
    protected boolean isRelative() {
        return relative;
    }

    /**
     * @param relative
     *            the relative to set
     */
    protected void setRelative(boolean relative) {
        this.relative = relative;
    }

    /**
     * @return the threeDimensional
     */
    protected boolean isThreeDimensional() {
        return threeDimensional;
    }

    /**
     * @param threeD
     *            the threeD to set
     */
    protected void setThreeDimensional(boolean threeD) {
        this.threeDimensional = threeD;
    }

    /**
     * @return the otherRef
     */
    protected CacheItem getOtherRef() {
        return otherRef;
    }

    /**
     * @param otherRef
     *            the otherRef to set
     */
    protected void setOtherRef(CacheItem otherRef) {
        this.otherRef = otherRef;
    }

    /**
     * @return the offset
     */
    protected int getOffset() {
        return offset;
    }

    /**
     * @param offset
     *            the offset to set
     */
    protected void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * @return the offsetSigned
     */
    protected boolean isOffsetSigned() {
        return offsetSigned;
    }

    /**
     * @param offsetSigned
     *            the offsetSigned to set
     */
    protected void setOffsetSigned(boolean offsetSigned) {
        this.offsetSigned = offsetSigned;
    }

    /**
     * @param numberValue
     *            the numberValue to set; also clears the error value
     */
    protected void setNumberValue(double numberValue) {
        this.numberValue = numberValue;
        // Clearing the error here keeps a stale error from hiding the new number; setErrorValue
        // does not touch numberValue.
        this.errorValue = 0;
    }

    /**
     * @param errorValue
     *            the errorValue to set
     */
    protected void setErrorValue(double errorValue) {
        this.errorValue = errorValue;
    }

    /**
     * Create an instance of the same object type for copying.
     * 
     * @param cx
     *            context for copying
     * @return the new instance
     */
    @Override
    public ResettableCopyable sharedNewInstance(CopyContext cx) {
        return new ED();
    }

    /**
     * Copy the state of another token into this one.
     * 
     * @param a
     *            object to duplicate
     * @param cc
     *            the copy context
     */
    @Override
    public void sharedCopy(ValueComparable a, CopyContext cc) {
        ED an = (ED) a;

        nameError = an.nameError;
        relative = an.relative;
        threeDimensional = an.threeDimensional;
        offset = an.offset;
        offsetSigned = an.offsetSigned;
        index = an.index;
        numberValue = an.numberValue;
        errorValue = an.errorValue;

        // The flags are copied before the superclass copy, and the references after it, so they
        // can be mapped to their copies in cc.
        super.sharedCopy(a, cc);

        /* The references are mapped to their copies in the copy context */

        baseRef = (an.baseRef != null) ? (CacheField) an.baseRef
                .getDstCopy(cc) : null;
        otherRef = (an.otherRef != null) ? (CacheItem) an.otherRef
                .getDstCopy(cc) : null;
    }

    /**
     * Reset the flags and references of this token to their defaults.
     */
    protected void reset() {
        // offset, index and the values are kept, so a reset token can be resolved again from the
        // same index.
        nameError = false;
        baseRef = null;
        relative = false;
        threeDimensional = false;
        otherRef = null;
        offsetSigned = false;
    }

    /**
     * Resolve the base field of this token from the given sheet cache.
     * 
     * @param source
     *            the sheet cache holding the fields
     */

    protected void resolve(SheetCache source) {
        // A token with a name error has nothing to resolve.

        if (nameError)
            return;

        // A reference that is already set is kept; only an unset one is looked up by index.
        if (baseRef == null) {
            baseRef = source.getItem(index);
        }

        // A relative item reference is moved by the offset.

        if (this.isRelative() && !this.isThreeDimensional()) {
            // This replaces baseRef in place, so each call to resolve moves the field again by the
            // offset. Offsets in brackets are only written out and do not move the field here.
            setBaseRef(baseRef.getRelative(getOffset()));
        }
    }

    /**
     * Store the value of this token in the given cell.
     * 
     * @param cell
     *            cell receiving the value
     */

    protected void fillValue(CellValue cell) {
        if (nameError) {
            // A name error wins over both the stored error and the number.
            cell.setError((short) 4);
        }

        else if (errorValue != 0) {
            cell.setError((int) errorValue);
        }

        else {
            cell.setValue(numberValue);
        }
    }

    /**
     * Generate the formula text of this reference.
     * 
     * @param parser
     *            formula parser context
     * @param lang
     *            language collation weight table
     * @param text
     *            buffer receiving the text
     */

    void appendFormula(PivotFormulaParser parser,
            CollationWeightTable lang, MutableText text) {
        // The buffer is cleared first, so it holds only this reference afterwards.
        text.clear();

        // An unresolved reference is written as an error token.

        if (nameError) {
            // An unresolved reference is written as the error token for code 5 in the UI locale,
            // so baseRef is never read on this path.
            text.append(CellValue.getValueErrorToken((short) 5,
                    parser.getGroupInfo(),
                    parser.getGroupInfo().getBasicLocaleInfo().m_lcidUI));
        }

        else {
            // Name of the cache field the reference is based on.

            MutableText cache = parser.getNameAt(baseRef.getLegacyNewIndex());

            // The field name is quoted when the collation table says so or when it does not start
            // with a letter. It must not be empty, since charAt(0) is read.
            if (this.isRelative() == false) {
                // Field name alone, quoted where it can't be parsed bare.

                boolean cacheNeedsQuotes = ((lang.needsQuotes(cache)) || (lang
                        .isLetter(lang.getParseWeight(cache.charAt(0))) == false));
                if (cacheNeedsQuotes)
                    text.append('\'');
                text.concat3dPart(lang, cache, cacheNeedsQuotes);
                if (cacheNeedsQuotes)
                    text.append('\'');
            } else {
                MutableText buddy = null;

                // The field[part] form is always used for offsets; for items
                // only when the parser asks for it or the item name is not
                // unique among the fields.

                boolean may_close = this.isThreeDimensional();
                // For an item reference the item name must exist; a null name is treated as a
                // broken invariant.
                if (may_close == false) {
                    buddy = parser.getValueAt(cache, otherRef.getLegacyNewIndex());
                    if (buddy == null)
                        throw new AssertionError();

                    // If the parser is enabled, the qualified form is always used.
                    may_close = parser.isEnabled();

                    // Otherwise the field is added only when another source name also holds this
                    // item name. Comparing by identity with != skips the field's own entry.
                    if (may_close == false)
                        for (int i = 0; i < parser.getSourceCount(); i++) {
                            MutableText n = parser.getNameAt(i);
                            if (n != cache && parser.containsName(n, buddy)) {
                                may_close = true;
                                break;
                            }
                        }
                }

                // In field[part] form the field name is quoted by the same rule as the bare form.
                if (may_close) {
                    boolean cacheNeedsQuotes = ((lang.needsQuotes(cache)) || (lang
                            .isLetter(lang.getParseWeight(cache.charAt(0))) == false));
                    if (cacheNeedsQuotes)
                        text.append('\'');
                    text.concat3dPart(lang, cache, cacheNeedsQuotes);
                    if (cacheNeedsQuotes)
                        text.append('\'');
                    text.append('[');

                    if (this.isThreeDimensional() == false) {
                        // The item name inside the brackets is quoted by the same rule, so it also
                        // must not be empty.
                        boolean cliff2 = ((lang.needsQuotes(buddy)) || (lang
                                .isLetter(lang.getParseWeight(buddy.charAt(0))) == false));
                        if (cliff2)
                            text.append('\'');
                        text.concat3dPart(lang, buddy, cliff2);
                        if (cliff2)
                            text.append('\'');
                    }

                    // Offsets are written as signed numbers or as one-based
                    // positions.

                    else {
                        // In signed form a "+" goes before zero and positive offsets, so 2 is
                        // written as "+2" and -1 as "-1". Otherwise a zero-based offset of 2 is
                        // written as the position 3.
                        if ((isOffsetSigned()) && (offset >= 0))
                            text.append('+');
                        parser.getGroupInfo().append(
                                isOffsetSigned() ? (double) offset : offset + 1, text,
                                parser.getGroupInfo().getBasicLocaleInfo()
                                        .m_ctDecimalSeparator);
                    }

                    text.append(']');
                } else {
                    // The item name alone, always quoted.

                    text.append('\'');
                    // An item name written alone is always quoted, even where the quoting rule
                    // would not need it.
                    text.concat3dPart(lang, buddy, true);
                    text.append('\'');
                }
            }
        }
    }

    /**
     * Cached class object of ED, used by Array.
     */

    static Class ownClass;

    /**
     * A copyable list of tokens.
     */
    public static class Array extends CopyableList {

        /**
         * @return the item at the given index
         */
        protected ED getItem(int index) {
            // Valid only after setElements has stored the typed array.
            return items[index];
        }

        /**
         * The elements, typed as tokens.
         */
        private ED[] items;

        /**
         * Do the actual creation of a new instance of me.
         * 
         * @param cx
         *            context for copy
         */
        @Override
        protected ResettableCopyable newCopy(CopyContext cx) {
            return new ED.Array();
        }

        /**
         * Set the elements of the list and keep a typed view of them.
         * 
         * @param elements
         *            the array of elements
         */
        @Override
        protected void setElements(Object[] elements) {
            super.setElements(elements);
            // The cast needs the list to hand in an ED[]; another element type throws
            // ClassCastException.
            items = (ED[]) elements;
        }

        /**
         * Construct new object.
         */
        public Array() {
            // The class is looked up once and kept in ownClass for later lists.
            super(ownClass != null ? ownClass : (ownClass = RangeParser
                    .classForName("pivot.ED")));
        }
    }

}
