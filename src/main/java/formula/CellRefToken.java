/*
 * Represents a single-cell reference in a parsed formula as a row, a column and a relative flag
 * for each. evaluate and look pass the position to the evaluator and move it on to m_next. unparse
 * converts relative parts into positions against the unparser's row and column, and write emits
 * the operand token followed by the position. m_bValue must follow the operand type, so both
 * constructors and setOperandType recompute it.
 */
package formula;

import app.sheet.CopyOptions;
import app.sheet.CopyUtil;

public class CellRefToken extends Token {

    public int m_iRow;
    public short m_iCol;
    public boolean m_bRowRelative, m_bColRelative;
    /**
     * Chooses between pushRefV and pushRef in evaluate.
     */
    public boolean m_bValue;

    public CellRefToken(int r, int c, boolean r_rel, boolean c_rel, short token, int attrs){
        super(token, attrs);
        m_iRow = r;
        // The column is narrowed to a short here, in setCol1 and in set, so wider values are
        // truncated.
        m_iCol = (short)c;
        m_bRowRelative = r_rel;
        m_bColRelative = c_rel;
        m_bValue = isValueOperand();
    }

    public CellRefToken(short token, int attr) {
        super(token, attr);
        m_bValue = isValueOperand();
    }

    @Override
    public Token clone(CopyOptions options) {
        // The copy gets m_bValue from the constructor, which derives it from the operand type.
        return new CellRefToken(m_iRow, m_iCol, m_bRowRelative, m_bColRelative, getToken(), getAttributes());
    }

    @Override
    public boolean equals(Token t) {
        if (!super.equals(t))
            return false;
        CellRefToken t2 = (CellRefToken)t;
        return m_iRow == t2.m_iRow && m_iCol == t2.m_iCol &&
            m_bRowRelative == t2.m_bRowRelative && m_bColRelative == t2.m_bColRelative;
    }

    @Override
    public boolean isReference() { return true; }

    @Override
    public boolean isRefToken() { return true; }

    @Override
    public void evaluate(FormulaEvaluator fe) throws InterruptedException{
        // The next token is set before pushing, so evaluation continues after this reference.
        fe.m_calcToken = m_next;
        if (m_bValue)
            fe.pushRefV(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
        else
            fe.pushRef(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
    }

    @Override
    public void fixup(FormulaEngine fe) {
        fe.adjustTokenArea(this);
    }

    @Override
    public int getCol1() {
        return m_iCol;
    }

    @Override
    public int getFormulaFlags() {
        // Both parts relative gives 32, exactly one relative gives 48, and neither gives 16.
        return (m_bRowRelative & m_bColRelative) ? 32 : (m_bRowRelative | m_bColRelative ? 48 : 16);
    }

    @Override
    public void hashCode(FormulaRef ref) {
        super.hashCode(ref);
        ref.addHash(m_iCol);
        ref.addHash(m_iRow);
    }

    @Override
    public boolean isCol1Relative() { return m_bColRelative; }

    @Override
    public void look(FormulaEvaluator fe) throws InterruptedException {
        fe.m_lookToken = m_next;
        fe.checkRef(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
    }

    @Override
    public int getRow1() {
        return m_iRow;
    }

    @Override
    void setRow1(int row) {
        m_iRow = row;
    }

    @Override
    void setCol1(int col) {
        m_iCol = (short)col;
    }

    public void set(int row, int col, boolean rowRel, boolean colRel) {
        m_iRow = row;
        m_iCol = (short)col;
        m_bRowRelative = rowRel;
        m_bColRelative = colRel;
    }

    @Override
    public boolean isRow1Relative() { return m_bRowRelative; }

    @Override
    public void setOperandType(short type) {
        super.setOperandType(type);
        m_bValue = isValueOperand();
    }

    @Override
    public void unparse(FormulaUnparser fu) {
        int row = m_iRow;
        if (m_bRowRelative)
            row = (row + fu.getRow()) & 0xFFFFF;
        short col = m_iCol;
        if (m_bColRelative)
            col = (short)((int)col + fu.getCol() & 0x3FFF);
        CopyUtil.formatRCNr(row, col, !m_bRowRelative,
            !m_bColRelative, fu.m_bufs[++fu.m_iBuf]);
    }

    @Override
    public void write(RecordBuffer rw) {
        int row = m_iRow;
        int col = m_iCol;
        short nToken = getToken();
        // With option bit 0x2000 set, the stored token is written as is; otherwise 8 is added to
        // it.
        if ((rw.options & 0x2000) != 0)
            rw.putOperandToken(nToken);
        else
            rw.putOperandToken(nToken + 8);
        rw.setAreaRelative(row, col, m_bRowRelative, m_bColRelative,
            -1, (short)42);
    }

}
