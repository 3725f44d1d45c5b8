/*
 * Evaluates a sum over two arrays paired by position. evaluate checks that operands[n] and
 * operands[n + 1] are numbers, references or arrays with read-only grids and that they hold the
 * same number of elements. It then calls evaluateListArgs, which runs the subclass hooks init,
 * enumerate for each position where both values are numbers, and finish, which writes into the
 * first operand.
 */
package formula;

import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.CopyableBase;

abstract class PairwiseArrayFunction
	extends CopyableBase
{
	int matchCount;
	Operand arrayACell;
	CellGrid arrayA;
	int rowsA;
	int colsA;
	Operand arrayBCell;
	CellGrid arrayB;
	int rowsB;
	int colsB;

	abstract void init();

	abstract void enumerate(double nr1, double nr2);

	abstract void finish(Operand operand);

	public void evaluate(final FormulaEvaluator evaluator, final Operand[] operands, final int n)
	{
		this.arrayACell = operands[n];
		this.arrayBCell = operands[n + 1];
		if (!((this.arrayACell.isNumber()
              || this.arrayACell.isRef()
              || this.arrayACell.isEitherArray())
             && (this.arrayBCell.isNumber()
                 || this.arrayBCell.isRef()
                 || this.arrayBCell.isEitherArray()))
			|| (!this.arrayACell.checkROArray()
                || !this.arrayBCell.checkROArray()))
		{
			this.arrayACell.setError(CellValue.ERROR_VALUE);
			return;
		}
		this.arrayA = this.arrayACell.m_roArray;
		this.arrayB = this.arrayBCell.m_roArray;
		this.rowsA = this.arrayA.getRowCount();
		this.rowsB = this.arrayB.getRowCount();
		this.colsA = this.arrayA.getColCount();
		this.colsB = this.arrayB.getColCount();
		// Only element counts must agree: a 2x3 and a 3x2 array both hold six values and are
		// paired in row-major order.
		if (this.rowsA * this.colsA != this.rowsB * this.colsB)
		{
			this.arrayACell.setError(CellValue.ERROR_NA);
			return;
		}
		this.evaluateListArgs();
		if (!this.arrayACell.isError())
		{
			// When no position held two numbers, error code 2 replaces whatever finish wrote.
			if (this.matchCount <= 0)
			{
				this.arrayACell.setError((short) 2);
			}
		}
	}

	public void evaluateListArgs()
	{
		this.matchCount = 0;
		int rowA = -1;
		// Column counters start at the column count, so the first increment wraps to column 0 and
		// loads row 0.
		int colA = this.colsA;
		int rowB = -1;
		int colB = this.colsB;
		CellValue[] rowValuesA = null;
		CellValue[] rowValuesB = null;
		this.init();
		// Walks both arrays in row-major order, pairing elements by position
		for (;;)
		{
			colA++;
			if (colA >= this.colsA)
			{
				colA = 0;
				rowA++;
				if (rowA >= this.rowsA)
				{
					break;
				}
				rowValuesA = this.arrayA.getRow(rowA);
			}
			colB++;
			if (colB >= this.colsB)
			{
				colB = 0;
				rowB++;
				if (rowB >= this.rowsB)
				{
					break;
				}
				rowValuesB = this.arrayB.getRow(rowB);
			}
			final CellValue valueA = rowValuesA[colA];
			if (valueA.isNumber())
			{
				final double nr1 = valueA.m_nNumber;
				final CellValue valueB = rowValuesB[colB];
				if (valueB.isNumber())
				{
					this.enumerate(nr1, valueB.m_nNumber);
					this.matchCount++;
				}
			}
		}
		this.finish(this.arrayACell);
	}
}
