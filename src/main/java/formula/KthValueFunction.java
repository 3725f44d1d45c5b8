/*
 * Finds the k-th smallest number among the values that aggregateNumeric enumerates. The operand at
 * firstOp also receives the result, and the next operand supplies k. k may be one integer or an
 * array of them; for an array, the largest k drives collection and each array cell is replaced by
 * its own k-th value. For k up to 10, enumerate keeps only the k smallest values in sorted order.
 * For larger k it stores every value and sorts once afterwards.
 */
package formula;

import sheet.core.CellGrid;
import sheet.core.CellValue;

/** k-th smallest of the enumerated values */

class KthValueFunction extends StatAccumulator
{
	int			count;
	int			capacity;
	Operand		result;
	Operand 	kArg;
	CellValue[] copy = null;
	int 		k;

	public void evaluate(FormulaEvaluator engine, Operand[] operands, int firstOp) {
		result = operands[firstOp];
		kArg = operands[firstOp+1];
		boolean isArray = kArg.isROArray() || kArg.isRWArray();
		// A scalar k that is not an integer spreads error 2 over the operands.
		if (!isArray && !kArg.checkInt(engine)) {
			engine.spreadErrors(2,firstOp);
			return;
		}
		k = 0;
		CellGrid g = null;
		if (isArray) {
			if (kArg.isROArray()) {
				// A read-only k array is copied into a writable grid so its cells can be
				// overwritten with results. A new grid is made when none exists or when it shares
				// storage with the read-only one.
				if (kArg.m_roArray == kArg.m_rwArray || kArg.m_rwArray == null)
					kArg.m_rwArray = new CellGrid();
				kArg.m_rwArray.copy(kArg.m_roArray);
			}
			g = kArg.m_rwArray;
			for (int r=0; r < g.getRowCount(); r++) {
				for (int c = 0; c < g.getColCount(); c++) {
					CellValue v = g.getValue(r,c);
					if (!v.checkNumber(engine.m_sheet.getBook().getGroup())) {
						result.setError((short) v.m_nNumber);
						return;
					}
					// Each k must lie in 1..Integer.MAX_VALUE and is truncated to an int. k ends
					// up as the largest, so enough values are kept for every cell.
					if (v.m_nNumber < 1.0 || v.m_nNumber > Integer.MAX_VALUE) {
						result.setError((short) 6);
						return;
					}
					v.m_nNumber = (int) v.m_nNumber;
					if (v.m_nNumber > k)
						k = (int) v.m_nNumber;
				}
			}
		} else
			if ((k = (int) kArg.m_nNumber) <= 0) {
				result.setError((short) 6);
				return;
			}
		capacity = 0;
		// Lets the large-k path reuse columns the result array already has allocated.
		if (result.isRWArray())
			capacity = result.m_rwArray.getAllocedColLength(0);
		engine.aggregateNumeric(this,1,firstOp);
		if (result.isError())
			return;
		// count includes values that were discarded, so this tests whether at least k numbers were
		// seen.
		if (count < k) {
			result.setError((short) 6);
			return;
		}
		// Only the large-k path needs sorting; the small-k buffer is already ordered by insertion.
		if (k > 10)
			FormulaFunction2.sortByNumber(result.m_rwArray.getRow(0),count,false);
		if (isArray) {
			for (int r=0; r < g.getRowCount(); r++) {
				for (int c = 0; c < g.getColCount(); c++) {
					CellValue v = g.getValue(r,c);
					// Each cell's k reads index k-1 of the sorted row; for example, k=3 reads
					// column 2.
					v.setValue(result.m_rwArray.getValue(0,(int)v.m_nNumber-1).m_nNumber);
				}
			}
			result.makeRWArray();
			result.m_rwArray.copy(g);
		} else
			result.setValue(result.m_rwArray.getValue(0,k-1).m_nNumber);
	}
	
    @Override
	void init()
	{
    	count = 0;
	}

    @Override
	void enumerate(double number)
	{
		// Insertion into a sorted buffer of length k. For example, with k=3 and inputs 5, 2, 9, 1
		// the buffer goes [5], [2,5], [2,5,9], then 1 overwrites the last slot and is swapped down
		// to give [1,2,5]. A value no smaller than the current k-th is dropped, but it is still
		// counted.
		if (k <= 10) {
			count++;
			if (count == 1) {
				result.makeRWArray(1,k);
				copy = result.m_rwArray.getRow(0);
				copy[count-1].setValue(number);
			} else if (count <= k || number < copy[k-1].m_nNumber) {
				int left = count > k ? k-1 : count-1;
				copy[left].setValue(number);
				while (left-- > 0) {
					if (number < copy[left].m_nNumber) {
						// The swaps move CellValue references within the row array, not their
						// numbers.
						CellValue x = copy[left];
						copy[left] = copy[left+1];
						copy[left+1] = x;
					} else
						break;
				}
			}
		} else { // k > 10 => sort entire array
			count++;
			if (count > capacity) {
				if (capacity == 0)
					result.makeRWArray();
				// Grows to count rounded up to a multiple of 8, times 9/8. For example, count 10
				// gives 18. Growth past count is capped at 1024, so count 9000 gives 10024 instead
				// of 10125.
				int incr = ((count + 7) / 8) * 9;  
				if (incr - count > 1024)
					incr = count + 1024;
				result.m_rwArray.setSize(1,incr);
				capacity = result.m_rwArray.getColCount();
				// If the array could not grow enough, the value is dropped and the count is
				// undone.
				if (count > capacity) {
					--count;
					return;
				}
			}
			if (count > 0) {
				// Sets the logical length to count, then writes the number into the last slot.
				result.m_rwArray.fastSetSize(1,count);
				result.m_rwArray.getValue(0,count-1).setValue(number);
			}
		}
	}

	@Override
	void finish(Operand dst) {
	}
}
