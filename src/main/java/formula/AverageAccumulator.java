/*
 * Keeps a running sum and count of numbers and finishes with their mean, or with error 2 when no
 * number was seen.
 */
package formula;

class AverageAccumulator extends StatAccumulator {
    int count;
    double sum;

    @Override
    void init() {
        this.count = 0;
        this.sum = 0.0d;
    }

    @Override
    void enumerate(double n) {
        this.sum += n;
        this.count++;
    }

    @Override
    void finish(Operand cd) {
        if (this.count != 0) {
            cd.setValue(this.sum / ((double) this.count));
        } else {
            cd.setError((short) 2);
        }
    }
}
