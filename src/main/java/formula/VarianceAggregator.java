/*
 * Accumulates a count, a sum and a sum of squares, and finishes with the population variance
 * (n·Σx² − (Σx)²)/n²; for 1, 2 and 3 that is (3·14 − 36)/9 ≈ 0.667. The first error seen is kept
 * and reported instead of a value.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

class VarianceAggregator extends Aggregator {
	public void evaluate(FormulaEvaluator f, Operand[] list, int vtop, int count) {
		f.aggregate(this, count, vtop, true);
	}

	double sum;
	double sumOfSquares;

	int count;

	short errorCode;

	@Override
	void init() {
		sum = sumOfSquares = count = errorCode = 0;
	}

	@Override
	void enumerate(FormulaEvaluator f, Operand val1) {
		boolean isValue = true;

		// For operands, numbers count as they are, text and logicals count only if checkNumber
		// converts them, empties count as 0, and every other kind is ignored.
		if (val1.isNumber())
			;

		else if (val1.isText() || val1.isLogical()) {
			isValue = val1.checkNumber(f);
			if (!isValue && errorCode == 0)
				errorCode = (short) val1.m_nNumber;
		} else if (val1.isError()) {
			if (errorCode == 0)
				errorCode = (short) val1.m_nNumber;
			isValue = false;
		} else if (val1.isEmpty())
			val1.m_nNumber = 0;
		else
			return;

		if (isValue) {
			sum += val1.m_nNumber;

			sumOfSquares += val1.m_nNumber * val1.m_nNumber;

			count++;
		}
	}

	@Override
	void enumerate(SharedContext context, CellValue value) {
		// For cell values, text counts as 0, true as 1 and false as 0; errors are remembered but
		// not counted.
		if (value.isNumber()) {
			sum += value.m_nNumber;
			sumOfSquares += value.m_nNumber * value.m_nNumber;
			count++;
		} else if (value.isText())
			count++;
		else if (value.isLogical()) {
			if (value.isTrue(context, true)) {
				sum++;
				sumOfSquares++;
			}
			count++;
		} else if (value.isError()) {
			if (errorCode == 0)
				errorCode = (short) value.m_nNumber;
		}
	}

	@Override
	void finish(Operand val1) {
		// An error already in the result is left unchanged; when no value was counted, the result
		// is error code 2.
		if (!val1.isError()) {
			if (errorCode != 0)
				val1.setError(errorCode);
			else if (count <= 0)
				val1.setError((short) 2);
			else {
				val1.setValue((count * sumOfSquares - sum * sum)
						/ ((double) count * (double) count));
			}
		}
	}
}
