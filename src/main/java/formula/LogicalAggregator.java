/*
 * Computes AND (andMode true) or OR over logical arguments and cell values. Each operand or cell
 * is folded into allTrue and anyTrue.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

class LogicalAggregator extends Aggregator {
    // AND = true, OR = false
    boolean andMode;

    // state variables
    boolean allTrue;
    boolean anyTrue;
    boolean sawLogical;
    boolean sawError;

    LogicalAggregator( boolean op ) {
        this.andMode = op;
    }

    @Override
    void init() {
        allTrue = true;
        anyTrue = false;
        sawLogical = false;
        sawError = false;
    }

    @Override
    void enumerate( FormulaEvaluator eval, Operand arg ) {
        if( arg.checkLogical( eval ) ) {
            boolean aThis = arg.getLogical();

            allTrue &= aThis;
            anyTrue |= aThis;
            sawLogical = true;
        } else
            sawError = true;
    }

    @Override
    void enumerate( SharedContext sc, CellValue cell2 ) {
        // Logical and number cells take part in the result and error cells mark an error. Any
        // other cell, such as text, is skipped.
        if( cell2.isLogical() || cell2.isNumber() ) {
            boolean aThis = cell2.getLogical();

            allTrue &= aThis;
            anyTrue |= aThis;
            sawLogical = true;
        } else if( cell2.isError() )
            sawError = true;
    }

    @Override
    void finish( Operand result ) {
        // A value is returned only if at least one logical was seen and no error was seen. With no
        // logicals at all, the result is ERROR_VALUE.
        if( sawLogical && !sawError )
            result.setValue(andMode ? allTrue : anyTrue );

        else
            result.setError( CellValue.ERROR_VALUE );
    }
}
