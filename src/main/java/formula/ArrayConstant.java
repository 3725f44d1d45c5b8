/*
 * Represents an array constant in a parsed formula as a token that holds a CellGrid. Evaluation
 * pushes the grid as a read-only array operand. Unparsing renders it in braces with the unparser's
 * column and row separators. Writing emits an operand token and zero padding, then puts the grid's
 * table into a parent record buffer that is created on first use. Clones share the grid, while the
 * constructor can make its own copy.
 */
package formula;

import app.sheet.CopyOptions;
import sheet.core.CellValue;
import sheet.core.MutableText;
import sheet.core.CellGrid;

public class ArrayConstant extends Token {
    public CellGrid m_array;

    @Override
    public int getFormulaFlags() {
        return super.getFormulaFlags() | 0x40000;
    }

    @Override
    public Token clone(CopyOptions options) {
        // The clone shares the same CellGrid because bCopy is false.
        return new ArrayConstant(this.m_array, false, getToken(), getAttributes());
    }

    @Override
    public boolean equals(Token other) {
        if (!super.equals(other)) return false;
        ArrayConstant that = (ArrayConstant) other;
        // The grids are compared only after the base comparison has passed.
        return this.m_array.equals(that.m_array);
    }

    @Override
    public void evaluate(FormulaEvaluator evaluator) {
        // The evaluator is moved past this token before the operand is pushed.
        evaluator.m_calcToken = this.m_next;
        Operand cd = evaluator.getPreIncVal();
        cd.m_roArray = this.m_array;
        cd.m_eType = 9;
    }

    @Override
    public void hashCode(FormulaRef ref) {
        super.hashCode(ref);
        // Only the dimensions feed the hash, so a 2x3 grid and a 3x2 grid both add 5.
        ref.addHash(this.m_array.getColCount() + this.m_array.getRowCount());
    }

    public ArrayConstant(CellGrid array, boolean bCopy, short nToken, int nAttrs) {
        super(nToken, nAttrs);
        this.m_array = array;
        // With bCopy set, the token owns a separate copy, so later edits to the caller's grid do
        // not reach it.
        if (bCopy) {
            this.m_array = new CellGrid();
            this.m_array.copy(array);
        }
    }

    @Override
    public void unparse(FormulaUnparser unparser) {
        // Here x is the row and y is the column. With ',' as the column separator and ';' as the
        // row separator, a 2-row, 2-column grid of 1, 2, 3, 4 yields {1,2;3,4}.
        int y = 0;
        // The buffer index is pre-incremented, so this token writes into the next free buffer of
        // the unparser.
        MutableText sb = unparser.m_bufs[++unparser.m_iBuf];
        sb.init('{');
        int x = 0;
        CellValue av;
        boolean bStr;
        // The first cell is read before any bounds check, so the grid must have at least one row
        // and one column.
        while (true) {
            av = this.m_array.getValue(x, y);
            bStr = av.isText();
            if (bStr) {
                sb.append('"');
            }
            av.appendValue(sb, unparser.m_calcEngine.m_group, unparser.m_bli);
            if (bStr) {
                sb.append('"');
            }
            y++;
            if (y < this.m_array.getColCount()) {
                sb.append(unparser.m_chArrayColSep);
            } else {
                x++;
                if (x >= this.m_array.getRowCount()) break;
                sb.append(unparser.m_chArrayRowSep);
                y = 0;
            }
        }
        sb.append('}');
    }

    @Override
    public void write(RecordBuffer buffer) {
        short token = getToken();
        // Token 32 is written as 96; every other token is written unchanged.
        buffer.putOperandToken(token == (short) 32 ? 96 : token);
        buffer.putZeros(buffer.biffVersion == 3 ? 14 : 7);
        // The parent buffer is created lazily and takes the wideStrings and biffVersion settings
        // of this buffer, so the table is encoded the same way.
        if (buffer.parent == null) {
            buffer.parent = new RecordBuffer(new byte[128]);
            buffer.parent.wideStrings = buffer.wideStrings;
            buffer.parent.biffVersion = buffer.biffVersion;
        }
        buffer.parent.writeTable(this.m_array);
    }
}
