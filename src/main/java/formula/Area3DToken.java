/*
 * Represents a rectangular cell range on one sheet or across a run of sheets, and carries it
 * through cloning, comparison, evaluation, dependency checking (look), text output (unparse) and
 * record writing. A corner whose relative flag is set is not used as stored: it is added to the
 * current row or column offset of the evaluator or unparser. evaluate and look follow the same
 * path. Each first rejects a missing workbook or a negative sheet index, then resolves the four
 * corners, then calls a single-sheet or a multi-sheet method on the engine. m_bValue is derived
 * from the operand type and chooses between value and range handling when only one sheet is
 * involved.
 */
package formula;

import app.sheet.CopyOptions;
import app.sheet.CopyUtil;
import app.sheet.Sheet;
import app.sheet.Workbook;
import sheet.core.MutableText;

/**
 * Token class for area (rectangular range of references) constants that span
 * multiple sheets
 */
public class Area3DToken extends Item
{
	/**
	 * Corner coordinates as stored. For a relative corner the value is combined with the current
	 * offset when used. Columns are shorts, so the constructor and the column setters truncate to
	 * 16 bits.
	 */
	public int             m_iRow1;
	public short           m_iCol1;
	public int             m_iRow2;
	public short           m_iCol2;
	public boolean         m_bRow1Relative;
	public boolean         m_bCol1Relative;
	public boolean         m_bRow2Relative;
	public boolean         m_bCol2Relative;
	/**
	 * Whether the token is a value operand. The constructor and setOperandType recompute it from
	 * isValueOperand, so it always follows the current operand type.
	 */
	public boolean         m_bValue;

    @Override
	public Token clone(CopyOptions options)
	{
		// Only the sheet reference goes through the copy options; the coordinates and flags pass
		// through unchanged, and the new token recomputes m_bValue from the token code.
		return new Area3DToken(
			copyExternSheet(options),
			m_iRow1,m_iCol1,m_iRow2,m_iCol2,
			m_bRow1Relative,m_bCol1Relative,m_bRow2Relative,m_bCol2Relative,
				getToken(),getAttributes());
	}
	
	@Override
	public boolean equals(Token t) {
		if (!super.equals(t))
			return false;
		// The cast relies on super.equals having already returned false for tokens of another
		// class.
		Area3DToken t2 = (Area3DToken) t;
		return m_iRow1 == t2.m_iRow1 && m_iCol1 == t2.m_iCol1 &&
				m_iRow2 == t2.m_iRow2 && m_iCol2 == t2.m_iCol2 &&
				m_bRow1Relative == t2.m_bRow1Relative && m_bCol1Relative == t2.m_bCol1Relative &&
				m_bRow2Relative == t2.m_bRow2Relative && m_bCol2Relative == t2.m_bCol2Relative;
	}
    
    @Override
	public void evaluate(FormulaEvaluator engine) throws InterruptedException
    {
		// The next token is set before the early return, so evaluation still advances on the error
		// path.
		engine.m_calcToken = m_next;
    	short firstSheet = m_externSheet.firstSheet,lastSheet = m_externSheet.lastSheet;
    	Workbook b = m_externSheet.workbook.book;
    	// No workbook or a negative sheet index means the range cannot be resolved. Token codes 61
    	// and 93 take the same path, and each case yields error code 4.
    	if (b == null || firstSheet < 0 || lastSheet < 0 ||
		    	m_eToken  == 61 ||
				m_eToken == 93)	{
    		engine.getPreIncVal().setError((short) 4);
    		return;
    	}
    	// Relative results wrap into 30 bits for rows and 15 bits for columns. For example, row 5
    	// with offset -10 gives -5, which masks to 0x3FFFFFFB.
    	int row1 = m_bRow1Relative ? (m_iRow1 + engine.m_iRelativeRowOffset) & 0x3fffffff : m_iRow1;
    	int col1 = m_bCol1Relative ? (m_iCol1 + engine.m_iRelativeColOffset) & 0x7fff : m_iCol1;
    	int row2 = m_bRow2Relative ? (m_iRow2 + engine.m_iRelativeRowOffset) & 0x3fffffff : m_iRow2;
    	int col2 = m_bCol2Relative ? (m_iCol2 + engine.m_iRelativeColOffset) & 0x7fff : m_iCol2;
    	// Only the single-sheet case consults m_bValue. A multi-sheet range always goes to
    	// setRange3d.
    	if (firstSheet == lastSheet) {
   			Sheet s = b.getSheetImpl(firstSheet);
    		if (m_bValue) {
    			engine.getArea3dV(s,row1,col1,row2,col2);
    		} else {
        		engine.setSheetRange(s,row1,col1,row2,col2);
    		}
    	} else {
    		engine.setRange3d(b,firstSheet,row1,col1,lastSheet,row2,col2);
    	}
    }

    @Override
	public void fixup(FormulaEngine engine)
    {
    	engine.adjustTokenArea(this);
    }
    
	@Override
	public int getFormulaFlags() {
		// Adds 128 when all four corners are relative, 192 when some but not all are, and 64 when
		// none are.
		return super.getFormulaFlags() |
		(m_bRow1Relative & m_bCol1Relative & m_bRow2Relative & m_bCol2Relative ?
		  128 :
		  (m_bRow1Relative | m_bCol1Relative | m_bRow2Relative | m_bCol2Relative) ?
			    192 :
			        64);
	}
	
	@Override
	public void hashCode(FormulaRef ref) {
		super.hashCode(ref);
		// Only the coordinates are hashed, not the relative flags. Tokens that are equal still
		// hash the same, because equals also compares the coordinates.
		ref.addHash(m_iCol1);
		ref.addHash(m_iCol2);
		ref.addHash(m_iRow1);
		ref.addHash(m_iRow2);
	}
	
	@Override
	public void look(FormulaEvaluator engine) throws InterruptedException
    {
		// Mirrors evaluate but returns silently on an unresolved sheet and does not test the token
		// code.
		engine.m_lookToken = m_next;
    	short firstSheet = m_externSheet.firstSheet,lastSheet = m_externSheet.lastSheet;
    	Workbook b = m_externSheet.workbook.book;
    	if (b == null || firstSheet < 0 || lastSheet < 0)
    		return;
    	int row1 = m_bRow1Relative ? (m_iRow1 + engine.m_iRelativeRowOffset) & 0x3fffffff : m_iRow1;
    	int col1 = m_bCol1Relative ? (m_iCol1 + engine.m_iRelativeColOffset) & 0x7fff : m_iCol1;
    	int row2 = m_bRow2Relative ? (m_iRow2 + engine.m_iRelativeRowOffset) & 0x3fffffff : m_iRow2;
    	int col2 = m_bCol2Relative ? (m_iCol2 + engine.m_iRelativeColOffset) & 0x7fff : m_iCol2;
    	if (firstSheet == lastSheet) {
   			Sheet s = b.getSheetImpl(firstSheet);
    		if (m_bValue) {
    			engine.checkArea3dV(s,row1,col1,row2,col2);
    		} else {
        		engine.checkSheetRange(s,row1,col1,row2,col2);
    		}
    	} else {
    		engine.checkRange3d(b,firstSheet,row1,col1,lastSheet,row2,col2);
    	}
    }
    
	@Override
	public void setOperandType(short t) {
		super.setOperandType(t);
		// Keeps m_bValue in step with the new operand type.
		m_bValue = isValueOperand();
	}

    public Area3DToken(ExternalSheetRef externSheet,
                      int iRow1,int iCol1,int iRow2,int iCol2,
                      boolean bRow1Relative,boolean bCol1Relative,
                      boolean bRow2Relative,boolean bCol2Relative,
                      short iToken,int nAttributes)
    {
        super(externSheet,iToken,nAttributes);
        m_iRow1 = iRow1;
        m_iCol1 = (short) iCol1;
        m_iRow2 = iRow2;
        m_iCol2 = (short) iCol2;
        m_bRow1Relative = bRow1Relative;
        m_bCol1Relative = bCol1Relative;
        m_bRow2Relative = bRow2Relative;
        m_bCol2Relative = bCol2Relative;
        m_bValue = isValueOperand();
    }

    @Override
	public void unparse(FormulaUnparser u)
    {
        super.unparse(u);
        // Text output uses narrower wraps than evaluation: 20 bits for rows and 14 for columns,
        // taken against the unparser's position. For example, relative column 2 at column -5 gives
        // -3 & 0x3fff = 16381.
        int
        	row1 = m_bRow1Relative ? (m_iRow1 + u.getRow()) & 0xfffff : m_iRow1,
        	col1 = m_bCol1Relative ? (m_iCol1 + u.getCol()) & 0x3fff : m_iCol1,
        	row2 = m_bRow2Relative ? (m_iRow2 + u.getRow()) & 0xfffff : m_iRow2,
        	col2 = m_bCol2Relative ? (m_iCol2 + u.getCol()) & 0x3fff : m_iCol2;
        MutableText b = u.m_bufs[u.m_iBuf];
        // The absolute markers are the negation of the relative flags. Output goes into the
        // current buffer after super.unparse has run.
        CopyUtil.formatArea(row1,col1,row2,col2,!m_bRow1Relative,!m_bCol1Relative,
        		!m_bRow2Relative,!m_bCol2Relative,true,b);
    }
    
    @Override
	public void write(RecordBuffer buffer)
    {
    	super.write(buffer);
    	// Writes the raw stored coordinates, not the resolved ones. The constant depends on
    	// whether the buffer uses wide strings.
    	buffer.setArea(m_iRow1,m_iCol1,m_iRow2,m_iCol2,
    			m_bRow1Relative,m_bCol1Relative,m_bRow2Relative,m_bCol2Relative,
    			buffer.wideStrings ? 0xfffffffd : 0xfffffff1,
    			(short) 61);
    }
    
	boolean isArea() {
		return true;
	}
	
	@Override
	public int getCol1() {
		return m_iCol1;
	}
    
	@Override
    public int getCol2()
	{
		return m_iCol2;
	}
	
	@Override
	public int getRow1()
	{
		return m_iRow1;
	}
	
	@Override
    public int getRow2()
	{
		return m_iRow2;
	}
	
	@Override
	public boolean isCol1Relative()
	{
		return m_bCol1Relative;
	}
	
	@Override
	public boolean isCol2Relative()
	{
		return m_bCol2Relative;
	}
	
	@Override
	public boolean isReference() {
		return true;
	}
	
	@Override
	public boolean isAreaToken() {
		return true;
	}

	@Override
	public boolean isRow1Relative()
	{
		return m_bRow1Relative;
	}
	
	@Override
	public boolean isRow2Relative()
	{
		return m_bRow2Relative;
	}

	@Override
	void setCol1(int col) {
		// The int is cast to short; values above 32767 wrap to negative.
		this.m_iCol1 = (short) col;
	}
	
	@Override
	void setCol2(int col) {
		this.m_iCol2 = (short) col;
	}

	@Override
	void setRow1(int row) {
		this.m_iRow1 = row;
	}
	
	@Override
	void setRow2(int row) {
		this.m_iRow2 = row;
	}

	@Override
	ExternalSheetRef getExternSheet() {
		return m_externSheet;
	}
	
	@Override
	void setExternSheet(ExternalSheetRef externSheet) {
		this.m_externSheet = externSheet;
	}
}
