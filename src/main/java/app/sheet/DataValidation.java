/*
 * Holds one data validation rule for a sheet: a type, an operator, an error style, the prompt and
 * error box texts, two formulas and the cell areas it covers. The areas sit in an AnchorRegion
 * whose entries are ValidationAnchor objects placed in the sheet's anchor tree, so adding,
 * merging, fragmenting, copying and deleting cells keep the region and the sheet's anchors in
 * step. ParseStructure reads the binary record and InfillInternalData writes it back, using the
 * same bit layout for the flags word. The formula getters and setters take the workbook lock
 * around parsing and unparsing.
 */
package app.sheet;

import app.richtext.RTree;
import formula.AreaReferenceToken;
import formula.FormulaRef;
import formula.Token;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.FileException;
import sheet.core.ObjectArray2;
import sheet.core.RangeParser;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

import java.io.IOException;
import java.util.Iterator;

public class DataValidation extends CopyableBase {
    /**
     * Validation type codes, kept in the low four bits of the flags word.
     */
    public static int eAny    =  0x00000000;
    public static int eInteger=  0x00000001;
    public static int eDecimal=  0x00000002;
    public static int eUser   =  0x00000003;
    public static int eDate   =  0x00000004;
    public static int eTime   =  0x00000005;
    public static int eTextLength =0x00000006;
    public static int eFormula=  0x00000007;

    /**
     * Error style codes, kept in bits 4 to 6 of the flags word.
     */
    public static int eStop       = 0x0;
    public static int eWarning    = 0x1;
    public static int eInfo       = 0x2;


	/** Specifies the condition "between" */
	public static int eBetween = 0;
	/** Specifies the condition "not between" */
	public static int eNotBetween = 1;
	/** Specifies the condition "equal" */
	public static int eEqual = 2;
	/** Specifies the condition "not equal" */
	public static int eNotEqual = 3;
	/** Specifies the condition "greater than" */
	public static int eGreater = 4;
	/** Specifies the condition "less than" */
	public static int eLess = 5;
	/** Specifies the condition "greater than or equal" */
	public static int eGreaterOrEqual = 6;
	/** Specifies the condition "less than or equal" */
	public static int eLessOrEqual = 7;


    /**
     * Sheet the rule belongs to; null after the no-argument constructor, but the formula methods
     * and all anchor work need it.
     */
    private Sheet m_Sheet;


    /**
     * Either formula may be null; parseFormula produces both.
     */
    public ResolvableFormula m_FirstFormula;
    public ResolvableFormula m_SecondFormula;

    /**
     * Mask and shift for the error style in m_iFlags: 0x70 with start bit 4 covers bits 4 to 6, so
     * eInfo (2) becomes 0x20.
     */
    public int ErrorStyleBitMask   = 0x70;
    public int ErrorStyleStartBit  = 4;


    private String errorBoxText;
    private String errorBoxTitle;
    private String promptBoxText;
    private String promptBoxTitle;

    /**
     * Option word read from or written to the record; zero means it has not been built yet.
     */
    private int m_iFlags;

    /**
     * A single NUL, the same text emptyToZero writes for an empty string.
     */
    public String StringEmpty = "\0";

    private int type;           // Type of data
    private int operator;       // flags for the operator
    private int errorStyle;     // flags for errordesplay

    /**
     * Areas this rule covers; each entry is a ValidationAnchor, because AnchorRegion.newArea
     * creates anchors.
     */
    private AnchorRegion validationAreas = new AnchorRegion();
    /**
     * Work range reused by cloneAtOffset and getFragmentAnchor; transient, so it is left out of
     * serialization.
     */
    private final transient CellRange2 scratchArea = new CellRange2();

    /**
     * Runs the default constructor first so the four texts start empty rather than null.
     */
    public DataValidation(Sheet sheet) {
        this();
        m_Sheet=sheet;
    }

    /**
     * compare calls equalsIgnoreCase on these texts, so they start as empty strings.
     */
    public DataValidation() {
        promptBoxTitle="";
        errorBoxTitle="";
        promptBoxText="";
        errorBoxText="";
    }

    @Override
    public ValueComparable copyInstance(CopyContext context) {
	    // Always builds the copy on the destination sheet of the options, unlike copyForDialog.
	    CopyOptions ctx = (CopyOptions) context;
        Sheet sheet = ctx.getDstSheet();
        DataValidation other = new DataValidation(sheet);
        other.copy(this, context);
        return other;
    }

	@Override  // ValueComparable
    public void copy(ValueComparable src, CopyContext context) {
        super.copy(src, context);
	    DataValidation orig = (DataValidation) src;
	    CopyOptions ctx = (CopyOptions) context;
        // Formulas are cloned through the copy options, and the areas are copied through the
        // region's own copy.
        m_FirstFormula = orig.m_FirstFormula == null ? null : orig.m_FirstFormula.clone(ctx);
        m_SecondFormula = orig.m_SecondFormula == null ? null : orig.m_SecondFormula.clone(ctx);
        errorBoxText = orig.errorBoxText;
        errorBoxTitle = orig.errorBoxTitle;
        promptBoxText = orig.promptBoxText;
        promptBoxTitle = orig.promptBoxTitle;
        type = orig.type;
        operator = orig.operator;
        errorStyle = orig.errorStyle;
        m_iFlags = orig.m_iFlags;
        validationAreas.copy(orig.validationAreas, context);
    }

    /**
     * Flags are built once: option bits are filled in only while m_iFlags is zero, and the two
     * defaults differ only in bit 0x80, set when the first formula starts with a string token.
     * Type then goes into bits 0-3, error style into bits 4-6 and operator into bits 20-23, the
     * same positions ParseStructure reads them from. With bit 0x80 the commas of the string list
     * are written as the NULs that separate its items in the file.
     */
    public void InfillInternalData(BiffWorkbookWriter writer) throws Exception{
        // default option bits for a record that has none yet
        if(m_iFlags==0) {
            if(isStringToken()) {
                m_iFlags=0xC0180;
            } else {
                m_iFlags=0xC0100;
            }
        }
        // Example: type eDecimal (2), error style eWarning (1) and operator eLess (5) on fresh
        // flags 0xC0100 give 0xC0102, then 0xC0112, then 0x5C0112.
        m_iFlags = (m_iFlags&~0xf) | (type&0xf);
        m_iFlags = (m_iFlags&~ErrorStyleBitMask) | ((errorStyle<<ErrorStyleStartBit)&ErrorStyleBitMask);
        m_iFlags = (m_iFlags&~0xf00000) | ((operator&0xf)<<20);

        // Without an area no record is written, although m_iFlags has already been updated above.
        short count=(short)validationAreas.getAreaCount();
        if(count<1) return;

        // Record body: flags, the four texts with empty ones written as one NUL, each formula as
        // its length, a zero short and its bytes, then the area count and each area.
        writer.start(446);
        writer.putInt(m_iFlags);
        writer.writeString(emptyToZero(promptBoxTitle));
        writer.writeString(emptyToZero(errorBoxTitle));
        writer.writeString(emptyToZero(promptBoxText));
        writer.writeString(emptyToZero(errorBoxText));
        //Formula 1 part

        if(m_FirstFormula!=null) {
            // A leading token of code 67 is switched to code 35 in the stored formula itself, so
            // the change stays after writing.
            Token token=((FormulaRef)m_FirstFormula).m_firstToken;

            if(token.getToken()==67) {
                token.m_eToken=35;
            }
        }

        // The prepared formula bytes stay in writer.postfix until writeFormula, which is why the
        // separator swap runs between the two calls.
        writer.putShort((short)writer.prepareFormula(m_FirstFormula,0,0,0));
        writer.putShort((short)0);
        if((m_iFlags&0x80)!=0 && m_FirstFormula!=null) {
            // Turns the list's commas into NULs, so the text a,b is written as a, NUL, b.
            swapListSeparators(writer.postfix, 0, ',', 0);
        }
        writer.writeFormula();
        //Formula 2 part
        writer.putShort((short)writer.prepareFormula(m_SecondFormula,0,0,0));
        writer.putShort((short)0);
        writer.writeFormula();
        //ref range list part
        writer.putShort(count);
        // Each area is written as row1, row2, col1, col2, the order readArea reads back.
        for(int i=0;i<count;i++) {
            CellRange2 rng=validationAreas.getArea(i);
            writer.writeRow(rng.getRow1());
            writer.writeRow(rng.getRow2());
            writer.writeCol(rng.getCol1());
            writer.writeCol(rng.getCol2());
        }
        writer.write();
    }

    /**
     * True only when the first formula exists and its first token is a string constant.
     */
    public boolean isStringToken() {
        if(m_FirstFormula!=null) {
            Token token=((FormulaRef)m_FirstFormula).m_firstToken;

            if(token!=null) {
                if(token.getToken()==23) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Swaps the separator from for to in the string constant token at off of the formula bytes b,
     * whose characters are one byte each or, with the low bit of its option byte set, two.
     */
    private static void swapListSeparators(byte[] b, int off, int from, int to) {
        if(b[off]!=23) {
            return;
        }
        // The token reads as code, character count, option byte, then the characters. With a count
        // of 3 and wide set, end is off+3+6 and the loop steps by 2, swapping a character only
        // when its high byte is zero.
        int wide=b[off+2]&1;
        int end=off+3+((b[off+1]&0xff)<<wide);
        for(int i=off+3;i<end;i+=1+wide) {
            if(b[i]==from && (wide==0 || b[i+1]==0)) {
                b[i]=(byte)to;
            }
        }
    }

    /**
     * Null or empty texts become one NUL character; zeroToEmpty reverses this on reading.
     */
    private String emptyToZero(String str) {
        if(str==null || str.length()==0) {
            str="\0";
        }
        return str;
    }

    /**
     * A lone NUL becomes empty, any other text is kept, and null passes through.
     */
    private String zeroToEmpty(String str) {
        if(str!=null) {
            if(str.equalsIgnoreCase("\0")) {
                str="";
            }
        }

        return str;
    }

    public void ParseStructure(BiffWorkbookReader reader) throws Exception {
        m_iFlags=reader.getInt();
        promptBoxTitle=zeroToEmpty(reader.readString());
        errorBoxTitle=zeroToEmpty(reader.readString());
        promptBoxText=zeroToEmpty(reader.readString());
        errorBoxText=zeroToEmpty(reader.readString());

        // Splits the flags with the same masks InfillInternalData uses, so 0x5C0112 gives type 2,
        // error style 1 and operator 5.
        type=m_iFlags&0xf;
        errorStyle=(m_iFlags&0x70)>>4;
        operator=(m_iFlags&0xf00000)>>20;

        // Length of the first formula in bytes; the short after it is read and discarded.
        short firstSize=reader.getShort();
        reader.getShort();
        // a string list (bit 0x80) separates its items with NULs in the file, with commas here
        if((m_iFlags&0x80)!=0 && firstSize>0) {
            // Swaps the NULs back to commas in the reader's buffer before readFormula parses those
            // bytes.
            swapListSeparators(reader.m_buf, reader.offset, 0, ',');
        }
        m_FirstFormula=reader.readFormula(m_Sheet, 0,0, reader.offset, firstSize, firstSize,0);
        // readFormula is given reader.offset as its start offset, so the cursor is moved past the formula
        // bytes here; the short read before it is skipped.
        reader.offset+=firstSize;

        short secondSize=reader.getShort();
        reader.getShort();
        m_SecondFormula=reader.readFormula(m_Sheet, 0,0, reader.offset, secondSize, secondSize,0);
        reader.offset+=secondSize;

        // Areas follow as row1, row2, col1, col2, the order the writer uses.
        short count=reader.getShort();
        for(int i=0;i<count;i++) {
            validationAreas.add(readArea(reader));
        }
    }

    protected CellRange2 readArea( BiffWorkbookReader source ) throws IOException, FileException
    {
        CellRange2 area = new CellRange2();

        area.setRow1( source.getShort() );
        area.setRow2( source.getShort() );
        area.setCol1( source.getShort() );
        area.setCol2( source.getShort() );

        return area;
    }



    /**
     * Unparses relative to row and col under the lock; returns null when no first formula is set.
     */
    public String getFormula1( int row, int col ) {
        Workbook book=(Workbook)m_Sheet.getBook();

        book.getLock();
        try{
            return m_FirstFormula==null ? null : book.getCalcEngine().unparse(m_FirstFormula, book, null, row, col, book.getGroup().getBasicLocaleInfo(536870912)).toString();
        }finally{
            book.releaseLock();
        }
    }

    /**
     * Null text clears the formula, since parseFormula returns null for it.
     */
    public void setFormula1( String src, int row, int col ) throws SheetException {
        SheetBook book=m_Sheet.getBook();
        book.getLock();
        try{
            m_FirstFormula=parseFormula(src,row,col);
        }finally{
            book.releaseLock();
        }
    }

    public String getFormula2( int row, int col ) {
        Workbook book=(Workbook)m_Sheet.getBook();
        book.getLock();
        try{
            return m_SecondFormula==null ? null : book.getCalcEngine().unparse(m_SecondFormula, book, null, row, col, book.getGroup().getBasicLocaleInfo(536870912)).toString();
        }finally{
            book.releaseLock();
        }
    }

    public void setFormula2( String src, int row, int col ) throws SheetException {
        SheetBook book=m_Sheet.getBook();
        book.getLock();
        try{
            m_SecondFormula=parseFormula(src,row,col);
        }finally{
            book.releaseLock();
        }
    }

    /**
     * Parses under the lock; after that, if the first token is an area reference, its token code
     * is set to 37 in the new formula.
     */
    protected FormulaRef parseFormula( String str, int row, int col) throws SheetException{
        Workbook book=(Workbook)m_Sheet.getBook();
        book.getLock();
        FormulaRef ref;
        try{
        ref=str==null? null:(FormulaRef)book.getCalcEngine().parse(str, book, null, row, col,
            -12288, null,book.getGroup().getBasicLocaleInfo(536870912));
        }finally{
        book.releaseLock();
        }

        if(ref!=null) {
        Token token=ref.m_firstToken;
            if(token!=null) {
                if(token instanceof AreaReferenceToken) {
                    token.m_eToken=37;
                }
            }
        }

        return ref;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Stored as given; only its low four bits reach the flags word when written.
     */
    public void setType(int type) {
        this.type=type;
    }


    public String getErrorBoxText() {
        return errorBoxText;
    }

    public void setErrorBoxText(String text) {
        this.errorBoxText=text;
    }

    public String getErrorBoxTitle() {
        return errorBoxTitle;
    }

    public void setErrorBoxTitle(String text) {
        this.errorBoxTitle=text;
    }

    public String getPromtBoxText() {
        return promptBoxText;
    }

    public void setPromtBoxText(String text) {
        this.promptBoxText=text;
    }

    public String getPromtBoxTitle() {
        return promptBoxTitle;
    }

    public void setPromtBoxTitle(String text) {
        this.promptBoxTitle=text;
    }

    public int getOperator() {
        return operator;
    }

    /**
     * Stored as given; only its low four bits reach bits 20 to 23 of the flags word when written.
     */
    public void setOperator(int operator) {
        this.operator=operator;
    }

    public int getErrorStyle() {
        return errorStyle;
    }

    /**
     * Stored as given; ErrorStyleBitMask keeps only three bits of it when written.
     */
    public void setErrorStyle(int style) {
        this.errorStyle=style;
    }

// Interface ValueComparable

	@Override  // ValueComparable
	public int compare(ValueComparable other, CopyContext context) {
		// Gives 0 when equal and 1 otherwise, with no ordering. Formulas are compared with equals
		// only when both sides have one, while a formula on one side only is caught by the null
		// checks below. Texts compare ignoring case, and the covered areas are not compared.
		DataValidation that = (DataValidation) other;
		boolean same = true;

		if(m_FirstFormula!=null && that.m_FirstFormula!=null) {
            same=m_FirstFormula.equals(that.m_FirstFormula);
		}
		
		if(this.m_SecondFormula!=null && that.m_SecondFormula!=null) {
		    same =same && m_SecondFormula.equals(that.m_SecondFormula);
		}

		return (this.type != that.type ||
		        this.operator != that.operator ||
		        this.errorStyle != that.errorStyle ||
                (this.m_FirstFormula == null) != (that.m_FirstFormula == null) ||
				(this.m_SecondFormula == null) != (that.m_SecondFormula == null) ||
				!this.errorBoxText.equalsIgnoreCase(that.errorBoxText) ||
                !this.errorBoxTitle.equalsIgnoreCase(that.errorBoxTitle) ||
                !this.promptBoxText.equalsIgnoreCase(that.promptBoxText) ||
                !this.promptBoxTitle.equalsIgnoreCase(that.promptBoxTitle) ||
                !same ) ? 1 : 0;
	}

	@Override  // ValueComparable
    public boolean isEmpty() {        
        // Reports empty in every case, so onDeleted asks the sheet to remove the rule whenever one
        // of its anchors is deleted.
        return true;
	}

    protected final boolean containsCell(int row, int col) {
        return validationAreas.contains(row, col);
    }

    protected final boolean intersectsArea(int row1, int col1, int row2, int col2) {
        return validationAreas.intersects(row1, col1, row2, col2);
    }
    
    public void remove(int row1, int col1, int row2, int col2) {
        CellRange2 area = new CellRange2(row1, col1, row2, col2);
        validationAreas.subtract(area);
    }

    public final int getAreaCount() {
        return validationAreas.getAreaCount();
    }

    protected final CellRange2 getArea(int index) {
        return validationAreas.getArea(index);
    }

    /**
     * Adds with enclose set, so new areas merge with this rule's anchors that touch or overlap
     * them.
     */
    protected void addAreas(CellRegion srcArea) {
        addAreasRaw(srcArea, true);
    }

    private void addAreasRaw(CellRegion srcArea, boolean enclose) {
        for (Iterator iter = srcArea.getAreas().iterator(); iter.hasNext();) {
            CellRange2 area = (CellRange2) iter.next();
            addMergedArea(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), enclose);
        }
    }

    /**
     * With enclose set and existing areas, it searches for this rule's anchors within the area
     * widened by one cell on each side, stopping at row or column 0 and at 1073741823 and 32767.
     * For example rows 5 to 7 in column 2 search rows 4 to 8, columns 1 to 3. With none found, the
     * area becomes a new anchor placed on the sheet. Otherwise those anchors are removed and
     * coalesced with the new area, and the result is added again without enclosing.
     */
    private void addMergedArea(int row1, int col1, int row2, int col2, boolean enclose) {
        CellRegion commingAreas = null;
        if (enclose && validationAreas.getAreaCount() > 0) {
            // widen by one cell on each side to pick up adjoining anchors
            int row1Enc = row1 != 0 ? row1 - 1 : 0;
            int col1Enc = col1 != 0 ? col1 - 1 : 0;
            int row2Enc = row2 != 1073741823 ? row2 + 1 : row2;
            int col2Enc = col2 != 32767 ? col2 + 1 : col2;
            commingAreas = collectAnchors(row1Enc, col1Enc, row2Enc, col2Enc);
        }
        if (commingAreas == null || commingAreas.getAreaCount() == 0) {
            ValidationAnchor validationArea = (ValidationAnchor) validationAreas.add(row1, col1, row2, col2, CellRegion.Coalesce.NO);
            validationArea.insertAnchor(m_Sheet, true);            
        } else {
            addEachArea(commingAreas);
            commingAreas.add(row1, col1, row2, col2, CellRegion.Coalesce.YES);
            addAreasRaw(commingAreas, false);            
        }
    }

    /**
     * Each area here is one of this rule's anchors, so add finds an anchor with the same range and
     * removes it.
     */
    private void addEachArea(CellRegion commingAreas) {
        for (Iterator iter = commingAreas.getAreas().iterator(); iter.hasNext();) {
            CellArea area = (CellArea) iter.next();
            add(area, true);
        }
    }

    /**
     * If an anchor has exactly this range, it is removed. Otherwise every anchor overlapping the
     * area is removed and its part outside the area is added back, which cuts the area out of the
     * rule.
     */
    protected void add(CellArea area, boolean clearSheet) {
        ValidationAnchor anchor = findAnchor(area);
        if (anchor != null) {
            // With clearSheet the anchor is deleted here with that flag; otherwise
            // AnchorRegion.removeArea below still takes it off the sheet, passing false.
            if (anchor.isOnSheet() && clearSheet) {
                anchor.deleteAnchor(m_Sheet, clearSheet);
            }
            validationAreas.removeArea(anchor);            
        } else {
            CellRegion add = collectAnchors(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
            addEachArea(add);
            add.subtract(area);
            addAreasRaw(add,false);
        }
    }

    /**
     * Linear search for an anchor whose range equals area exactly; null if none.
     */
    private ValidationAnchor findAnchor(CellArea area) {
        int count = getAreaCount();
        for (int i = 0; i < count; i++) {
            ValidationAnchor anchor = (ValidationAnchor) getArea(i);
            if (anchor.getRangeDirect().equals(area)) {
                return anchor;
            }
        }
        return null;
    }

    /**
     * The returned region holds the live anchors themselves, so removing them through add affects
     * this rule. The iterator is released once the walk ends.
     */
    private CellRegion collectAnchors(int row1, int col1, int row2, int col2) {
        CellRegion commingAreas = new AnchorRegion();
        AnchorIterator iter = new AnchorIterator();
        while (iter.hasNext()) {
            ValidationAnchor anchor = iter.next();
            if (anchor.intersects(row1, col1, row2, col2)) {
                commingAreas.addDirect(anchor);
            }
        }
        iter.release();
        return commingAreas;
    }


    /**
     * Walks the sheet's data validation anchors and keeps only those owned by this rule. It reads
     * one anchor ahead, so hasNext only checks whether a next anchor was found, and release must
     * be called after use.
     */
    private class AnchorIterator {
        private final RTree.Iterator iterator;
        private ValidationAnchor nextAnchor;
        
        {
            iterator = m_Sheet.m_anchors.getIterator(ValidationAnchor.eDataValidation);            
            nextAnchor = advance();
        }
        private ValidationAnchor advance() {
            while (iterator.next()) {
                ValidationAnchor anchor = (ValidationAnchor) iterator.get();
                if (anchor.getOwner2() == DataValidation.this) {
                    return anchor;
                }
            }
            return null;
        }

        protected boolean hasNext() {
            return nextAnchor != null;
        }
        
        protected ValidationAnchor next() {
            ValidationAnchor result = nextAnchor;
            nextAnchor = advance();
            return result;
        }
        
        protected void release() {
            iterator.release();
        }
    }
  
	private Sheet getSheet() {
        return m_Sheet;
    }

    protected CellRange2 setArea(int row1, int col1, int row2, int col2) {
        return validationAreas.set(row1, col1, row2, col2);
    }

    private CellRange2 addArea(int row1, int col1, int row2, int col2) {
        return validationAreas.add(row1, col1, row2, col2, CellRegion.Coalesce.NO);
    }

    protected final boolean containsArea(CellArea region) {
        return validationAreas.contains(region);
    }
    
    private ValidationAnchor createAnchor(int row1, int col1, int row2, int col2) {
        return new ValidationAnchor(getSheet(), row1, col1, row2, col2);
    }

    /**
     * New areas of the region start as anchors at 0,0,0,0 on this rule's sheet.
     */
    private ValidationAnchor originAnchor() {
        return createAnchor(0, 0, 0, 0);
    }
    
    protected DataValidation copyForDialog(CopyContext excFrame) throws SheetException {
		CopyOptions opts = (CopyOptions) excFrame;
		// Undo and cross-sheet copies go to the destination sheet, and other copies stay on this
		// sheet; the copy is not added to any sheet here.
		Sheet sheet = opts.isUndo() || opts.isCopyBetweenSheets() ? opts.getDstSheet() : getSheet();
		DataValidation other = new DataValidation(sheet);
		other.copy(this, opts);
		return other;
	}

    /**
     * Sheet anchor for one covered range, tied to its enclosing rule; its hooks keep the rule's
     * region in step when the sheet copies, fragments or deletes cells.
     */
    private class ValidationAnchor extends AnchorBase {
        private ValidationAnchor(Sheet sheet, int row1, int col1, int row2, int col2) {
            super(sheet, row1, col1, row2, col2, eDataValidation, 272);
        }

        private DataValidation getOwner2() {
            return DataValidation.this;
        }

    	@Override
    	public ValueComparable duplicate(CopyContext excFrame ) {
    		// Only a copy landing on this rule's own sheet makes a new rule, which is added to
    		// that sheet with this anchor's range; a copy to another sheet returns null.
    		CopyOptions opts = (CopyOptions) excFrame;
    		Sheet sheet = opts.isUndo() || opts.isCopyBetweenSheets() ? opts.getDstSheet() : getOwner2().getSheet();
    		if (sheet == getOwner2().getSheet()) {
                DataValidation other = new DataValidation(sheet);
                other.copy(getOwner2(), excFrame);
                sheet.addValidation(other);
                return other.setArea(getRow1(), getCol1(), getRow2(), getCol2());
    		}
    		return null;
    	}

        @Override
        public Anchor cloneAtOffset(CopyContext excFrame, int row, int col) {
        	// A clone on the same sheet uses the base offset clone. For another sheet, scratchArea
        	// takes this range adjusted by row and col, a copy of the rule is added there, and the
        	// anchor covering that range is found, taken off that sheet and returned. A
        	// SheetException gives null.
        	try {
        		CopyOptions opts = (CopyOptions) excFrame;
        		Sheet sheet = opts.isUndo() || opts.isCopyBetweenSheets() ? opts.getDstSheet() : getOwner2().getSheet();
        		if (sheet == getOwner2().getSheet()) {
        			return super.cloneAtOffset(excFrame, row, col);
        		}
        		scratchArea.copy(getRangeDirect());
        		scratchArea.add(row, col);
        		CellArea[] areas = { scratchArea };
    			sheet.addValidation(copyForDialog(opts), areas);
    			ValidationAnchor result = sheet.getDVRecord(scratchArea).findAnchorContaining(scratchArea);
    			result.deleteAnchor(sheet, true);
    			return result;
        	} catch (SheetException e) {
        		return null;
        	}
        }

        @Override
		public Anchor getClonedAnchor(CopyContext excFrame) {
			// Returns the anchor with exactly this range from the rule the destination sheet keeps
			// for it.
			CopyOptions opts = (CopyOptions) excFrame;
			CellRange2 area = getRangeDirect();
			DataValidation rd = opts.getDstSheet().getDVRecord(area);
			return rd.findAnchor(area);
		}

		@Override
        public boolean copiesWithCells(short flags) {
            // Copied with cells only when flag bit 4 is also set.
            return super.copiesWithCells(flags) && (flags & 4) != 0;
        }

        @Override
        public boolean diesWithCells(short flags) {
            // Dies with cells only when flag bit 1 is also set.
            return super.diesWithCells(flags) && (flags & 1) != 0;
        }
        
        @Override
        protected void onInserted() {
        }
        
        /**
         * Drops this anchor from the region if it is still listed, then removes the rule from the
         * sheet when isEmpty reports it empty.
         */
        @Override
        protected void onDeleted() {
            if (validationAreas.hasArea(this)) {
                validationAreas.removeArea(this);
            }
            if (getOwner2().isEmpty())
                getOwner2().getSheet().removeDVRecord(getOwner2());
        }

        @Override
        protected CellRange2.Array createFragments(int row1, int col1, int row2, int col2) {
            // Splits this range around the given rectangle, takes the whole range out of the
            // region and adds each fragment back as a new area; the new areas are returned.
            CellRange2.Array fragments = getRangeDirect().fragment(row1, col1, row2, col2);
            validationAreas.subtract(getRangeDirect());
            CellRange2 result;       
            DataValidation owner = getOwner2();
            int size = fragments.getSize();
            CellRange2.Array newFragments = new CellRange2.Array();
            for (int i = 0; i < size; i++) {
                CellRange2 fragment = fragments.get(i);
                result = owner.addArea(fragment.getRow1(), fragment.getCol1(), fragment.getRow2(), fragment.getCol2());
                newFragments.add(result);
            }
            return newFragments;
        }

        @Override
        protected Anchor getFragmentAnchor() {
            // Saves the range before coalescing, because coalescing can merge or replace this
            // anchor; it then returns whichever anchor now contains the saved range.
            scratchArea.copy(getRangeDirect());
            validationAreas.coalesce();
            return findAnchorContaining(scratchArea);            
        }
    }

    /**
     * First anchor whose range contains search, or null.
     */
    private ValidationAnchor findAnchorContaining(CellArea search) {
        int count = getAreaCount();
        for (int i = 0; i < count; i++) {
            ValidationAnchor anchor = (ValidationAnchor) getArea(i);
            if (anchor.getRangeDirect().contains(search)) {
                return anchor;
            }
        }
        return null;
    }

	/**
	 * Marks each formula that is set as used.
	 */
	public void setUsed() {
		if (m_FirstFormula != null) {
			m_FirstFormula.setUsed();
		}
		if (m_SecondFormula != null) {
			m_SecondFormula.setUsed();
		}
	}

    /**
     * Region whose areas are anchors of this validation; removing an area
     * also takes its anchor off the sheet.
     */
    private class AnchorRegion extends CellRegion {
        @Override
        protected CellRange2 newArea() {            
            return originAnchor();
        }
        
        @Override
        protected void removeArea(CellRange2 area) {
            super.removeArea(area);
            ValidationAnchor anchor = (ValidationAnchor) area;
            // Only anchors still on the sheet are deleted, so an anchor that add has already taken
            // off is not deleted twice.
            if (anchor.isOnSheet()) {
                anchor.deleteAnchor(getSheet(), false);       
            }
        }
    }

    /**
     * Element class for Array, cached on first construction.
     */
    static Class elementClass;

    public static class Array extends ObjectArray2 {
    	@Override
    	public ResettableCopyable newInstance(CopyContext context) {
    		return new Array();
    	}

		@Override
		protected void setElements(Object[] items) {
			super.setElements(items);
			// Keeps a typed view of the element array so get needs no cast.
			this.items = (DataValidation []) items;
		}

		public DataValidation get(int i) {
			return items[i];
		}

		private DataValidation items[];

		public Array() {
            super(elementClass != null ? elementClass :
                (elementClass=RangeParser.classForName("app.sheet.DataValidation")));
    	}
    }
}
