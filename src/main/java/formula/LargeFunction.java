/*
 * Finds the k-th largest of the numbers that the evaluator aggregates. The rank k is a single
 * integer or an array of ranks. evaluate sets maxRank and capacity before aggregation, and
 * enumerate then stores numbers in row 0 of the target operand's writable array. For k up to 10
 * this row is a descending top-k list; otherwise it is a growing unsorted list that is sorted
 * after aggregation. With array ranks, each rank is replaced by its value and the grid is copied
 * into the target.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.CellGrid;

class LargeFunction extends StatAccumulator {
    int count;
    int capacity;
    Operand target;
    Operand kOperand;
    CellValue[] topValues = null;
    int maxRank;

    public void evaluate(FormulaEvaluator evaluator, Operand[] args, int base) {
        this.target = args[base];
        this.kOperand = args[base + 1];
        // Array ranks are copied into a writable grid before they are overwritten with results.
        boolean bArray = this.kOperand.isROArray() || this.kOperand.isRWArray();
        if (bArray || this.kOperand.checkInt(evaluator)) {
            this.maxRank = 0;
            CellGrid kArray = null;
            if (bArray) {
                if (this.kOperand.isROArray()) {
                    if (this.kOperand.m_roArray == this.kOperand.m_rwArray || this.kOperand.m_rwArray == null) {
                        this.kOperand.m_rwArray = new CellGrid();
                    }
                    this.kOperand.m_rwArray.copy(this.kOperand.m_roArray);
                }
                kArray = this.kOperand.m_rwArray;
                for (int y = 0; y < kArray.getRowCount(); y++) {
                    for (int x = 0; x < kArray.getColCount(); x++) {
                        CellValue vt = kArray.getValue(y, x);
                        if (vt.checkNumber(evaluator.m_sheet.getBook().getGroup())) {
                            // A rank below 1 or above 2147483647 gives error 6. Others are
                            // truncated, so 2.9 becomes 2, and maxRank becomes the largest rank.
                            if (vt.m_nNumber < 1.0d || vt.m_nNumber > 2.147483647E9d) {
                                this.target.setError((short) 6);
                                return;
                            }
                            vt.m_nNumber = (double) (((int) vt.m_nNumber));
                            if (vt.m_nNumber > ((double) this.maxRank)) {
                                this.maxRank = (int) vt.m_nNumber;
                            }
                        } else {
                            // For a rank that is not numeric, the element's number field becomes
                            // the error code.
                            this.target.setError((short) ((int) vt.m_nNumber));
                            return;
                        }
                    }
                }
            } else {
                // A scalar rank is truncated by the int cast, so 0.5 becomes 0 and gives error 6.
                this.maxRank = (int) this.kOperand.m_nNumber;
                if (this.maxRank <= 0) {
                    this.target.setError((short) 6);
                    return;
                }
            }
            this.capacity = 0;
            if (this.target.isRWArray()) {
                // Any existing allocation of the target's array is reused, so enumerate can append
                // without growing it.
                this.capacity = this.target.m_rwArray.getAllocedColLength(0);
            }
            evaluator.aggregateNumeric(this, 1, base);
            if (!this.target.isError()) {
                // Having fewer values than the rank gives error 6; for example, three numbers with
                // k=4.
                if (this.count < this.maxRank) {
                    this.target.setError((short) 6);
                    return;
                }
                // Only ranks above 10 use the unsorted list. It is sorted so that index k-1 holds
                // the k-th largest value.
                if (this.maxRank > 10) {
                    FormulaFunction2.sortByNumber(this.target.m_rwArray.getRow(0), this.count, true);
                }
                if (bArray) {
                    for (int y2 = 0; y2 < kArray.getRowCount(); y2++) {
                        for (int x2 = 0; x2 < kArray.getColCount(); x2++) {
                            CellValue vt2 = kArray.getValue(y2, x2);
                            // Each rank r is replaced by the value at index r-1.
                            vt2.setValue(this.target.m_rwArray.getValue(0, ((int) vt2.m_nNumber) - 1).m_nNumber);
                        }
                    }
                    this.target.makeRWArray();
                    this.target.m_rwArray.copy(kArray);
                    return;
                }
                this.target.setValue(this.target.m_rwArray.getValue(0, this.maxRank - 1).m_nNumber);
            }
        } else {
            evaluator.spreadErrors(2, base);
        }
    }

    @Override
    void init() {
        this.count = 0;
    }

    // Up to 10 ranks keep a sorted list of the largest values; larger ranks collect all values and sort afterwards.
    @Override
    void enumerate(double n) {
        // For k=3 and the values 5, 9, 7, 1, the list goes [5], then [9,5], then [9,7,5]. The 1 is
        // dropped because the list is full and 1 is not larger than 5.
        if (this.maxRank <= 10) {
            this.count++;
            if (this.count == 1) {
                this.target.makeRWArray(1, this.maxRank);
                this.topValues = this.target.m_rwArray.getRow(0);
                this.topValues[this.count - 1].setValue(n);
            } else if (this.count > this.maxRank && n <= this.topValues[this.maxRank - 1].m_nNumber) {
            } else {
                // When the list is full, the new value overwrites the last slot (k-1) and bubbles
                // up past every smaller entry.
                int k2 = (this.count > this.maxRank ? this.maxRank : this.count) - 2;
                this.topValues[k2 + 1].setValue(n);
                while (k2 >= 0 && n > this.topValues[k2].m_nNumber) {
                    CellValue vt = this.topValues[k2];
                    this.topValues[k2] = this.topValues[k2 + 1];
                    this.topValues[k2 + 1] = vt;
                    k2--;
                }
            }
        } else if (this.count + 1 <= this.capacity) {
            this.count++;
            if (this.count > 0) {
                this.target.m_rwArray.fastSetSize(1, this.count);
                this.target.m_rwArray.getValue(0, this.count - 1).setValue(n);
            }
        } else {
            if (this.capacity == 0) {
                this.target.makeRWArray();
            }
            this.count++;
            // Allocates 9 slots for every 8 started, capped at 1024 spare slots. A count of 1
            // gives 9 and a count of 9 gives 18.
            int nNew = 9 * (((this.count - 1) / 8) + 1);
            if (nNew - this.count > 1024) {
                nNew = this.count + 1024;
            }
            this.target.m_rwArray.setSize(1, nNew);
            this.capacity = this.target.m_rwArray.getColCount();
            // If the resize did not produce enough columns, the value is dropped and count is
            // restored.
            if (this.count > this.capacity) {
                this.count--;
            } else if (this.count > 0) {
                this.target.m_rwArray.fastSetSize(1, this.count);
                this.target.m_rwArray.getValue(0, this.count - 1).setValue(n);
            }
        }
    }

    /**
     * Nothing is done here because evaluate reads the results directly from the target.
     */
    @Override
    void finish(Operand cd) {
    }
}
