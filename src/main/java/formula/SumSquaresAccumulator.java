/*
 * Sums the squares of the values it receives and writes the total out, so 3 and 4 give 25.
 */
package formula;

final class SumSquaresAccumulator extends StatAccumulator {

    double sumSquares;

    @Override
    void init() {
        this.sumSquares = 0.0;
    }

    @Override
    void enumerate(double val) {
        this.sumSquares += val * val;
    }

    @Override
    void finish(Operand out) {
        out.setValue(this.sumSquares);
    }

}
