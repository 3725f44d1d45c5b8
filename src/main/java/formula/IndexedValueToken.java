/*
 * Evaluates to the value held at a stored index in the evaluator's index extension, and unparses
 * and writes that same index. The index is checked in equals and added to the formula hash, so
 * tokens with different indexes never compare equal.
 */
package formula;

import app.sheet.CopyOptions;

import sheet.core.CollationWeightTable;
import sheet.core.MutableText;

/**
 * Token which retrieves a value by its index from the evaluator's index
 * extension.
 */
public class IndexedValueToken extends Token {

    /**
     * The offset into the ref
     */
    private int index;

    public IndexedValueToken(int index, short token, int category) {
        super(token, category);
        this.index = index;
    }

    /**
     * Same as the other constructor, with the first two parameters in the opposite order.
     */
    public IndexedValueToken(short token, int index, int category) {
        super(token, category);
        this.index = index;
    }

    @Override
    public Token clone(CopyOptions options) {
        return new IndexedValueToken(index, getToken(), getAttributes());
    }

    @Override
    public boolean equals(Token o) {
        if (!super.equals(o)) return false;
        IndexedValueToken rcd = (IndexedValueToken) o;
        return index == rcd.index;
    }

    @Override
    public void evaluate(FormulaEvaluator eval)
            throws InterruptedException {
        // The next token is set before the value is filled in, so evaluation carries on with the
        // following token in the list.
        eval.m_calcToken = m_next;

        Operand val = eval.getPreIncVal();
        eval.m_indexExtension.getValue(index, val);
    }

    @Override
    public void hashCode(FormulaRef ref) {
        super.hashCode(ref);
        ref.addHash(index);
    }

    @Override
    public void unparse(FormulaUnparser unp) {
        // The pre-increment moves to the next buffer. The extension writes the index's text into
        // it, using the collation table for the calc group and the format locale.
        MutableText mt = unp.m_bufs[++unp.m_iBuf];

        CollationWeightTable cwt = CollationWeightTable.getWeightTable(
            unp.m_calcEngine.m_group, unp.m_bli.m_lcidFormat);
        unp.m_indexExtension.getUnparseText(index, cwt, mt);
    }

    @Override
    public int getWriteFlags() {
        return 12336;
    }

    @Override
    public int getWriteDeleteFlags() {
        return 12336;
    }

    @Override
    public void write(RecordBuffer buf) {
        buf.putIndexToken(getToken());
        // The index follows the token code as a full int.
        buf.putInt(index);
    }
}
