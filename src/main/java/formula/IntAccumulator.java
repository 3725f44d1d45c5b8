/*
 * Keeps an integer count for aggregates, reset by init and written out by finish.
 */
package formula;

abstract class IntAccumulator extends Aggregator {

    int count;

    @Override
    void init() {
        this.count = 0;
    }

    @Override
    void finish(Operand out) {
        out.setValue(this.count);
    }

}
