/*
 * Holds a formula as a singly linked chain of tokens headed by m_firstToken, plus a flag word
 * whose bits are read by the isX accessors and rebuilt from the tokens by recomputeFlags. Copying
 * walks the chain, cloning each token and relinking references between tokens; clone decides
 * whether a formula can be shared or must be copied and fixed up by the destination engine. The
 * hash is built lazily from the tokens and cached in m_iHash, and equality compares flags, hash
 * and then each token in order, so anything that changes the tokens must reset the hash, as
 * setArrayRange does while the formula is out of the engine's formula table. A formula of a single
 * token can be read back as a range, a defined name or a 3-D sheet.
 */
package formula;

import app.sheet.CalcEngine;
import app.sheet.CellRange2;
import app.sheet.TokenParser;
import app.sheet.CopyOptions;
import app.sheet.DefinedName;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * A cell formula, held as a linked list of tokens.
 */
public class FormulaRef extends FormulaTokens implements ResolvableFormula {

    /**
     * Head of the linked list of tokens.
     */
    public Token m_firstToken;
    
    /**
     * The formula flags. E.g. whether it is an array formula.
     */
    public int m_iFlags;

    public FormulaRef m_next;

    /**
     * Cached hash code, 0 while not yet computed.
     */
    public int m_iHash;
    
    /**
     * Returns this formula, or a copy fixed up by the destination calc engine when the copy options require one.
     */
    public ResolvableFormula clone(CopyOptions options) {
        FormulaRef result;
        
        // Without copy info the same formula object is reused as is.
        if (options.isNullCopyInfo())
            result = this;
        else {
            if (!options.isCopyBetweenCalcEngines()) {
                // The do-while reads the first token unconditionally, so the formula must have at
                // least one token; the formula stays shared unless some token reports that it
                // needs copying for these options.
                Token token = m_firstToken;
                boolean bProblems = false;
                do {
                    if (token.needsCopyWithinGroup(options)) {
                        bProblems = true;
                        break;
                    }
                } while ((token = token.m_next) != null);
                if (!bProblems) {
                    result = this;
                } else {
                    FormulaRef formula = copyForBook(options);
                    result = ((FormulaEngine) options.getDstBook().getCalcEngine()).fixupFormulaTree(formula);
                }
            } else {
                // Moving between calc engines always copies and lets the destination engine fix up
                // the tree.
                FormulaRef formula = copyForBook(options);
                result = ((FormulaEngine) options.getDstBook().getCalcEngine()).fixupFormulaTree(formula);
            }
        }
        return result;
    }

    @Override
    public boolean equals(ValueComparable other) {
        return this.sameAs((FormulaRef) other);
    }
    
    /**
     * Resolves a formula made of one reference token into range, using the range passed in as the
     * base for relative parts; for any other formula it returns false and leaves range untouched.
     */
    public boolean getRange(CellRange2 range) {
        boolean done;
        
        done = false;
        if (m_firstToken != null && m_firstToken.m_next == null)
            switch (m_firstToken.getBaseToken()) {
                // Single cell: both corners come from row1/col1
                case 36 :
                case 58 :
                    int row1, col1;
                    if (m_firstToken.isRow1Relative()) { 
                        row1 = m_firstToken.getRow1();
                        // Relative offsets wrap within 30 row bits: row 10 plus offset 0x3FFFFFFF
                        // gives (10 + 0x3FFFFFFF) & 0x3FFFFFFF = 9, one row up.
                        range.setRow1((range.getRow1() + row1) & 0x3fffffff);
                        range.setRow2((range.getRow2() + row1) & 0x3fffffff);
                    } else {
                        range.setRow1(m_firstToken.getRow1());
                        range.setRow2(m_firstToken.getRow1());
                    }
                    if (m_firstToken.isCol1Relative()) {
                        col1 = m_firstToken.getCol1();
                        // Columns wrap within 15 bits the same way: column 5 plus offset 0x7FFF
                        // gives 4.
                        range.setCol1((range.getCol1() + col1) & 0x7fff);
                        range.setCol2((range.getCol2() + col1) & 0x7fff);
                    } else {
                        range.setCol1(m_firstToken.getCol1());
                        range.setCol2(m_firstToken.getCol1());                    
                    }
                    done = true;
                    break;
                    
                // Area: each corner on its own
                case 37 :
                case 59 : 
                    if (m_firstToken.isRow1Relative())
                        range.setRow1((range.getRow1() + m_firstToken.getRow1()) & 0x3fffffff);
                    else range.setRow1(m_firstToken.getRow1());
                    if (m_firstToken.isCol1Relative())
                        range.setCol1((range.getCol1() + m_firstToken.getCol1()) & 0x7fff);
                    else range.setCol1(m_firstToken.getCol1());
                    if (m_firstToken.isRow2Relative())
                        range.setRow2((range.getRow2() + m_firstToken.getRow2()) & 0x3fffffff);
                    else range.setRow2(m_firstToken.getRow2());
                    if (m_firstToken.isCol2Relative())
                        range.setCol2((range.getCol2() + m_firstToken.getCol2()) & 0x7fff);
                    else range.setCol2(m_firstToken.getCol2());
                    done = true;
                    break;
            }
        return done;
    }
    
    public DefinedName getName() {
        DefinedName name;
        
        name = null;
        // Only a formula that is a single name token yields a name; any other formula gives null.
        if (m_firstToken != null && m_firstToken.m_next == null)
            switch (m_firstToken.getBaseToken()) {
                case 35 : 
                    name = ((NameToken) m_firstToken).m_definedName;
                    break;
                    
                case 57 : 
                    name = ((ExternalNameToken) m_firstToken).m_definedName;
                    break;
            }
        return name;
    }
    
    public Sheet get3dSheet() {
        Sheet sheet;
        
        sheet = null;
        if (m_firstToken != null && m_firstToken.m_next == null)
            switch (m_firstToken.getBaseToken()) {
                case 57 :
                case 58 :
                case 59 :
                    ExternalSheetRef sheetRef;
                    
                    sheetRef = m_firstToken.getExternSheet();
                    // Null is returned when the external workbook has no loaded book.
                    if (sheetRef.workbook.book != null)
                        sheet = sheetRef.workbook.book.getSheetImpl(sheetRef.firstSheet);
                    break;
            }
        return sheet;
    }
    
    @Override
    public int hashCode() {
        Token token;
        
        // Each token folds itself in through addHash; a hash that comes out as 0 is rebuilt on
        // every call, and the loop needs at least one token.
        if (m_iHash == 0) {
            token = m_firstToken;
            do {
                token.hashCode(this);
            } while ((token = token.m_next) != null);
        }
        return m_iHash;
    }
    
    public final void addHash(int offset) {
        // Hash 2 and offset 5 give 2 * 43 + 5 = 91; overflow wraps as int arithmetic.
        m_iHash = m_iHash * 43 + offset;
    }
    
    public final boolean hasSubtotal() {
        return (m_iFlags & 4) != 0;
    }
    
    public final boolean isAlwaysCalc() {
        return (m_iFlags & 1) != 0;
    }
    
    public final boolean isNoSharedFormulas() {
        return (m_iFlags & 0x40000) != 0;
    }
    
    public final boolean isPositional() {
        return (m_iFlags & 2) != 0;
    }
    
    public final boolean isArrayFormula() {
        return (m_iFlags & 8) != 0;
    }
    
    public final boolean isConstant() {
        // True only when none of the bits in 0x1f1 is set, the always-calc bit 1 among them; the
        // positional, subtotal and array bits do not count.
        return (m_iFlags & 0x1f1) == 0;
    }

    public final boolean isHyperlink() {
        return (m_iFlags & 0x8000) != 0;
    }

    /**
     * Sets the new array range, expects the array formula to start with an AreaRef token.
     */
    public void setArrayRange(CalcEngine calcEngine,
            int iRow1, int iCol1,
            int iRow2, int iCol2) {
        // The cast requires the first token to be an AreaRefToken.
        AreaRefToken arToken = (AreaRefToken) m_firstToken;
        FormulaEngine formulaEngine = (FormulaEngine) calcEngine;
        // The formula leaves the formula table before its tokens change and returns only after
        // m_iHash is cleared, since the hash depends on these tokens; it is re-added only if it
        // was present.
        boolean bInList = formulaEngine.formulaTable.remove(this);
        arToken.m_iRow1 = iRow1;
        arToken.m_iCol1 = (short) iCol1;
        arToken.m_iRow2 = iRow2;
        arToken.m_iCol2 = (short) iCol2;
        m_iHash = 0;
        if (bInList) formulaEngine.formulaTable.put(this);
    }

    /**
     * Marks the tokens with base token 2688 as used.
     */
    public void markUsedDataExtensions(CalcEngine calcEngine, TokenParser connectorLines, 
            int ptArg, int iTokenBaseMask) {
        Token theToken;
        
        for (theToken = m_firstToken;theToken != null;theToken = theToken.m_next)
            switch (theToken.getBaseToken()) {
                case 2688 :
                    theToken.setUsed();
                    break;
                    
                default :
                    break;
            }
    }
    
    /**
     * Marks this formula and all its tokens as used.
     */
    @Override
    public void setUsed() {
        // A private formula (a name's, say) stays out of the table and is never marked unused.
        if (isUnusedIndexFlag() || isUninitializedIndexFlag()) {
            super.setUsed();
            
            for (Token tk = m_firstToken; tk != null; tk = tk.m_next)
                tk.setUsed();
        }
    }
    
    @Override
    public String toString() {
        return super.toString();
    }
    
    @Override
    public ResettableCopyable newInstance(CopyContext context) {
        return new FormulaRef();
    }
    
    FormulaRef copyForBook(CopyOptions options) {
        // The fresh formula receives cloned tokens and masked flags from copy.
        FormulaRef formula = new FormulaRef();
        formula.copy(this, options);
        return formula;
    }
    
    /**
     * A copy for a cell copied transposed, whose references turn as the cells do: a reference with
     * a relative part takes its rows from its columns and its columns from its rows, an absolute
     * part moved by rowShift (the destination's top row less the source's left column) or colShift
     * (the destination's left column less the source's top row). Absolute references stay.
     */
    public FormulaRef transposed(int rowShift, int colShift) {
        FormulaRef formula = copyForBook(new CopyOptions());
        for (Token t = formula.m_firstToken; t != null; t = t.m_next) {
            boolean row1 = t.isRow1Relative(), col1 = t.isCol1Relative();
            boolean row2 = t.isRow2Relative(), col2 = t.isCol2Relative();
            // Tokens with no relative part are left as copied.
            if (!row1 && !col1 && !row2 && !col2)
                continue;
            // Rows are saved first because setRow1 and setRow2 overwrite them before the new
            // columns are built from them.
            int r1 = t.getRow1(), r2 = t.getRow2();
            t.setRow1(turnedRow(t.getCol1(), col1, rowShift));
            t.setRow2(turnedRow(t.getCol2(), col2, rowShift));
            t.setCol1(turnedCol(r1, row1, colShift));
            t.setCol2(turnedCol(r2, row2, colShift));
            // The relative flags swap as well, so the new row part is relative when the old column
            // part was; any token with a relative part that is not one of the first three types is
            // cast to Area3DToken.
            if (t instanceof CellRefToken)
                ((CellRefToken) t).set(t.getRow1(), t.getCol1(), col1, row1);
            else if (t instanceof RelativeCellRef) {
                ((RelativeCellRef) t).m_bRowRelative = col1;
                ((RelativeCellRef) t).m_bColRelative = row1;
            } else if (t instanceof AreaReferenceToken) {
                AreaReferenceToken a = (AreaReferenceToken) t;
                a.m_bRow1Relative = col1;
                a.m_bCol1Relative = row1;
                a.m_bRow2Relative = col2;
                a.m_bCol2Relative = row2;
            } else {
                Area3DToken a = (Area3DToken) t;
                a.m_bRow1Relative = col1;
                a.m_bCol1Relative = row1;
                a.m_bRow2Relative = col2;
                a.m_bCol2Relative = row2;
            }
        }
        return formula;
    }

    // a relative column offset (15 bits) becomes a row offset (30 bits)
    private static int turnedRow(int col, boolean relative, int rowShift) {
        // Sign-extends the 15-bit column offset, then masks to 30 bits: offset 0x7FFF gives
        // (short) 0xFFFE = -2, >> 1 = -1, masked to 0x3FFFFFFF.
        return relative ? (short) (col << 1) >> 1 & 0x3FFFFFFF : col + rowShift;
    }

    private static int turnedCol(int row, boolean relative, int colShift) {
        // A row offset keeps only its low 15 bits, so 0x3FFFFFFF (one row up) becomes 0x7FFF (one
        // column left); larger offsets lose their high bits.
        return relative ? row & 0x7FFF : row + colShift;
    }

    /**
     * Copies the tokens of the source formula, pointing references between tokens at the copies.
     */
    @Override
    public void copy(ValueComparable source, CopyContext context) {
        FormulaRef other = (FormulaRef) source;
        CopyOptions options = (CopyOptions) context;
        Token token;
        Token copiedToken;
        Token theToken1, theToken2;
        
        token = other.m_firstToken;
        // The source must have at least one token, because its first token is cloned without a
        // null check.
        theToken1 = m_firstToken = token.clone(options);
        while ((token = token.m_next) != null) {
        	copiedToken = token.clone(options);
        	// After each clone, every token already in the new chain swaps its link to the
        	// original token for the copy, so references between tokens point inside the new
        	// formula.
        	for (theToken2 = m_firstToken; theToken2 != null; theToken2 = theToken2.m_next)
	           	theToken2.replaceToken(token, copiedToken);
            theToken1.m_next = copiedToken;
            theToken1 = copiedToken;
        }
        // Flags are copied with bit 0x20000000 cleared.
        setFlagsMasked(other.m_iFlags);
    }
    
    protected int setFlagsMasked(int flags) {
    	return m_iFlags = flags & 0xdfffffff;
    }
    
    final boolean sameAs(FormulaRef other) {
        Token theToken1, theToken2;
        
        // Differing flags or hashes reject at once; otherwise tokens are compared pairwise and
        // both chains must end together.
        if (m_iFlags != other.m_iFlags || hashCode() != other.hashCode())
            return false;
        else {
	        theToken2 = other.m_firstToken;
            for (theToken1 = m_firstToken;theToken1 != null;theToken1 = theToken1.m_next) {
                if (theToken2 == null || !theToken1.equals(theToken2))
                    return false;
                theToken2 = theToken2.m_next;
            }
            return theToken2 == null;
        }
    }
    
    /**
     * The array corners are read from the first token, which setArrayRange writes.
     */
    public final int getArrayRow1() { return m_firstToken.getRow1(); }
    public final int getArrayRow2() { return m_firstToken.getRow2(); }
    public final int getArrayCol1() { return m_firstToken.getCol1(); }
    public final int getArrayCol2() { return m_firstToken.getCol2(); }

    static final int combineFormulaFlags(Token token) {
        int iFlags;
        
        iFlags = 0;
        // A null token gives 0.
        for (;token != null;token = token.m_next)
            iFlags |= token.getFormulaFlags();
        return iFlags;
    }

    /**
     * Recomputes the flags from the tokens, keeping the top three bits.
     */
    void recomputeFlags() {
        m_iFlags = (m_iFlags & 0xe0000000 | combineFormulaFlags(m_firstToken));
    }
    
    public ResolvableFormula getResolvableInstance(CopyOptions options) {
        return this;
    }
    
    /**
     * Sets the "hit" status in the formula if any token is hit.
     */
    public void checkHit() {
        Token tk;
        
        // Cleared first, so a formula with no tokens or no hit token ends false; the assignment
        // inside the condition stops at the first hit.
        m_bHit = false;
        for (tk = m_firstToken;tk != null;tk = tk.m_next)
            if (m_bHit = tk.isHit()) break;
    }
}
