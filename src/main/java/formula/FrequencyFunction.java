package formula;

import sheet.core.CellValue;

class FrequencyFunction extends StatAccumulator {
    ArrayCollector rangeEvaluator = new ArrayCollector();

    int total;

    int n;

    /*
     * These variables are pointers to the various arrays we'll need on our way
     * to an answer. They are just convenient aliases into our argument array.
     */
    Operand dataOperand;

    Operand binsOperand;

    CellValue[] counts;

    CellValue[] sortedBins;

    CellValue[] unsortedBins;

    CellValue[] answers;

    public void evaluate(FormulaEvaluator context, Operand[] os, int iop) {
        dataOperand = os[iop];
        binsOperand = os[iop + 1];

        binsOperand.checkArrayRange();

        rangeEvaluator.evaluate(context, os, iop + 1, 1);

        n = binsOperand.m_rwArray.getColCount();
        if (n > 0) {
            // Four rows of n+1 are used as scratch space: counts, sorted bins, unsorted bins and
            // answers. The extra column holds values above every bin.
            binsOperand.m_rwArray.setSize(4, n + 1);

            counts = binsOperand.m_rwArray.getRow(0);
            sortedBins = binsOperand.m_rwArray.getRow(1);
            unsortedBins = binsOperand.m_rwArray.getRow(2);
            answers = binsOperand.m_rwArray.getRow(3);

            // Copy in the array and zero out the counts and answers arrays.
            for (int i = 0; i < n; i++) {
                // Row 0 holds the bin values on entry; they are copied out before row 0 is reused
                // as counts.
                sortedBins[i].m_nNumber = counts[i].m_nNumber;
                unsortedBins[i].m_nNumber = counts[i].m_nNumber;
                counts[i].m_nNumber = 0;
                answers[i].m_nNumber = 0;
            }

            counts[n].m_nNumber = 0;
            answers[n].m_nNumber = 0;

            // Sort the bins
            FormulaFunction2.sortByNumber(binsOperand.m_rwArray
                    .getRow(1), n, false);

            context.aggregateNumeric(this, 1, iop);
        }
    }

    @Override
    void init() {
        total = 0;
    }

    @Override
    void enumerate(double value) {
        total++;

        /*
         * Loop through all the bins to find the right one. If we don't find a
         * bin, the answer gets stuffed in the (n+1)th location.
         */
        int i;
        for (i = 0; i < n; i++) {
            // The first sorted bin at or above the value takes it. For bins {1,3} and the value 2,
            // the count goes to bin 3.
            if (value <= sortedBins[i].m_nNumber) {
                counts[i].m_nNumber++;
                break;
            }
        }

        if (i == n) {
            counts[i].m_nNumber++;
        }
    }

    @Override
    void finish(Operand operand) {
        /*
         * Answers were zeroed in evaluate.
         */
        if (!operand.isError()) {
            if (total > 0) {
                /*
                 * Distribute the values according to the bins.
                 */
                for (int i = 0; i < n; i++) {
                    // Take the value in the bin and mark the answer
                    if (counts[i].m_nNumber <= 0) {
                        continue;
                    }

                    double binValue = sortedBins[i].m_nNumber;

                    for (int j = 0; j < n; j++) {
                        // The count is mapped back to the first unsorted position with that bin
                        // value. With duplicate bins, only the first position gets it.
                        if (unsortedBins[j].m_nNumber == binValue) {
                            answers[j].m_nNumber = counts[i].m_nNumber;
                            break;
                        }
                    }
                }

                answers[n].m_nNumber = counts[n].m_nNumber;
                operand.makeRWArray(n + 1, 1);

                for (int i = 0; i <= n; i++) {
                    operand.m_rwArray.getValue(i, 0)
                            .setValue(answers[i].m_nNumber);
                }
            } else {
                // No values counted gives error 6.
                operand.setError((short) 6);
            }
        }
    }
}
