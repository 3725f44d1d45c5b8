package formula;

import app.sheet.CopyOptions;

import sheet.core.CellGrid;
import sheet.core.CellValue;

/**
 * Token which does a jump based on a logical value.
 */
public class BoolJumpToken extends JumpToken {
    /**
     * When set, the FALSE path pushes an extra value slot before jumping and skips setting it to
     * zero in the array case. The write method then targets the token just before the goto target.
     */
    boolean invert;

    /**
     * The clone jumps like the original, the invert flag included.
     */
    @Override
    public Token clone(CopyOptions options) {
        BoolJumpToken jump = new BoolJumpToken();
        jump.m_goto = m_goto;
        jump.kind = kind;
        jump.invert = invert;

        return jump;
    }

    @Override
    public void evaluate(FormulaEvaluator context) throws InterruptedException {
        if (kind == KIND_SCALAR) {
            Operand operand = context.getPostDecVal();

            // A non-logical operand goes through checkLogical; when that fails, the jump still
            // lands past the skipped branch.
            if (operand.isLogical() || operand.checkLogical(context, false)) {
                // If the operand wasn't a logical, we know it was set from the
                // checkLogical call to be either TRUE or FALSE.
                if (operand.getLogical()) {
                    context.m_calcToken = m_next;
                } else {
                    if (invert) {
                        context.incVal();
                    }

                    context.m_calcToken = m_goto;
                }
            } else {
                // The operand could not be made logical. Push a value and
                // continue after the token just before the jump target.
                context.incVal();

                // The list can't be walked backward, so walk forward to the
                // token just before the goto target.
                Token nextCall = m_next;
                // This loop never stops on null, so m_goto must be reachable from m_next.
                while (nextCall.m_next != m_goto) {
                    nextCall = nextCall.m_next;
                }

                // If that token is a jump itself, follow its target.
                if (nextCall instanceof JumpToken) {
                    // When the token before the target is itself a jump, execution continues at
                    // that jump's target, skipping the code between.
                    context.m_calcToken = ((JumpToken) nextCall).m_goto;
                } else {
                    context.m_calcToken = m_goto;
                }
            }
        } else {
            Operand operand = context.m_val;
            operand.checkROArray();

            /* If it has TRUE or FALSE it is a special. Pick it up. */
            boolean fTrue = false;
            boolean fFalse = false;

            /*
             * If an entry is neither a logical nor convertible to a number it
             * won't be part of the special.
             */
            CellGrid roArray = operand.m_roArray;
            // Rows and columns are scanned from last to first. Order does not matter because only
            // the two flags are collected.
            for (int iRow = roArray.getRowCount(); iRow-- > 0;) {
                CellValue[] oa = roArray.getRow(iRow);

                for (int iCol = roArray.getColCount(); iCol-- > 0;) {
                    CellValue o = oa[iCol];

                    // checkNumber converts the entry in place, so getLogical afterwards reads the
                    // converted value.
                    if (o.isLogical() || o.checkNumber(context.m_calcEngine.m_group)) {
                        if (o.getLogical()) {
                            fTrue = true;
                        } else {
                            fFalse = true;
                        }
                    }
                }
            }
            // Both flags are recorded, so a mixed array is marked as holding TRUE and FALSE.
            operand.setSpecialIsAnyTrueFalse(fTrue, fFalse);

            if (fTrue) {
                // One or more of the entries was TRUE.
                context.m_calcToken = m_next;
            } else {
                context.m_calcToken = m_goto;
                if (!invert) {
                    // No TRUE entries: the result is zero
                    context.getPreIncVal().setZero();
                }
            }
        }
    }

    @Override
    public void write(RecordBuffer buf) {
        buf.putIndexToken(getToken());

        // Write the format of the return value
        buf.putByte(2);

        // When inverted, the destination is the token just before the goto
        // target.
        Token dest = m_goto;
        if (invert) {
            dest = m_next;
            // The walk stops at the token whose m_next is m_goto. It relies on m_goto being
            // reachable from m_next.
            while (dest.m_next != m_goto)
                dest = dest.m_next;
        }

        // The destination token is patched in once the stream offsets are known.
        buf.addPatch(dest, 0);
    }
}
