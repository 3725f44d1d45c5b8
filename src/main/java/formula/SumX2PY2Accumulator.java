/*
 * Sums x squared plus y squared over numeric pairs: (3,1) and (2,2) give 10 + 8 = 18; an existing
 * error is kept.
 */
package formula;

class SumX2PY2Accumulator
extends PairwiseArrayFunction { double sum;  @Override void init() {
            this.sum = 0;
        }
        
        @Override void enumerate(final double nr1, final double nr2) {
            this.sum += (nr1 * nr1) + (nr2 * nr2);
        }
        
        @Override void finish(final Operand operand) {
            if (!operand.isError()) {
                operand.setValue(this.sum);
            }
        }
        
         }
