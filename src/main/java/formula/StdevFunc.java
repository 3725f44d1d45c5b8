/*
 * Turns the pair sums into the square root of (nΣXX − (ΣX)² − (nΣXY − ΣXΣY)²/(nΣYY − (ΣY)²)) /
 * (n(n−2)).
 */
package formula;

class StdevFunc extends Correlation {

    @Override void finish(Operand val) {
        if (val.isError())
            return;
        // Fewer than three pairs set an error, because n−2 is in the divisor.
        if (matchCount <= 2)
            val.setError((short) 2);
        else {
            double tempa = matchCount * sumXY - sumY * sumX;
            double tempb = matchCount * sumYY - sumY * sumY;
            tempb = tempa * tempa / tempb;
            double sumEntry = matchCount * sumXX - sumX * sumX - tempb;
            sumEntry *= 1D / (matchCount * (matchCount - 2));
            val.setValue(Math.sqrt(sumEntry));
        }
    }
}
