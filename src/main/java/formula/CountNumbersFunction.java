/*
 * Counts numeric arguments: operands count when checkNumber accepts them, while cell values count
 * only if they already are numbers.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

class CountNumbersFunction
extends IntAccumulator {  @Override void enumerate(final FormulaEvaluator evaluator, final Operand operand) {
            if (operand.checkNumber(evaluator)) {
                ++this.count;
            }
        }
        
        @Override void enumerate(final SharedContext group, final CellValue value) {
            if (value.isNumber()) {
                ++this.count;
            }
        }
        
         }
