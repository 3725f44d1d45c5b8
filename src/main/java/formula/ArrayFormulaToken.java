/*
 * Evaluates the rest of a formula's token chain once per element when any of the top operands on
 * the evaluator's value stack spans more than one cell or holds an array. Each pass goes into the
 * evaluator's work array, and the finished grid is left in the first operand. Otherwise the chain
 * is evaluated once as usual. Nothing is written to records.
 */
package formula;

import app.sheet.CopyOptions;
import sheet.core.CellGrid;

public class ArrayFormulaToken extends Token {

	@Override
	public Token clone(CopyOptions gd) {
		return new ArrayFormulaToken(count);
	}

	/**
	 * The number of operands at the top of the evaluator's value stack that this token covers.
	 */
	int count;

	public ArrayFormulaToken(int arrayCount) {
		super((short) 0, 0);

		count = arrayCount;
	}

	@Override
	public void evaluate(FormulaEvaluator f) throws InterruptedException {
		Operand list[] = f.m_vals;
		Operand save[] = f.m_saveVals;

		int count = this.count;
		int vtop = f.m_val.m_nVal;
		// With count 3 and the stack top at index 7, the operands are at 5, 6 and 7.
		int vfirst = vtop - (count - 1);

		Operand val0 = list[vfirst];
		boolean bIsArrayFormula = false;
		int maxRows = 1, maxCols = 1;

		for (int i = 0; i < count; i++) {
			Operand valOrg = save[i];
			valOrg.copy(list[vfirst + i]);
			switch (valOrg.getType()) {
			case 6:
				int rows = valOrg.m_nRow2 - valOrg.m_nRow1 + 1;
				int cols = valOrg.m_nCol2 - valOrg.m_nCol1 + 1;

				// A single-cell range does not set the flag; the result grid takes the largest
				// height and the largest width found among the operands.
				if (rows > 1 || cols > 1) {
					bIsArrayFormula = true;
					if (rows > maxRows)
						maxRows = rows;
					if (cols > maxCols)
						maxCols = cols;
				}

				break;
			case 9:
			case 10:
				bIsArrayFormula = true;
				CellGrid a = valOrg.getEitherArray();
				rows = a.getRowCount();
				cols = a.getColCount();
				if (rows > maxRows)
					maxRows = rows;
				if (cols > maxCols)
					maxCols = cols;

				break;
			}
		}

		if (bIsArrayFormula) {
			// Iterate over the array

			boolean save1 = f.m_bUseArrayIteratorIndexes;
			f.m_bUseArrayIteratorIndexes = true;
			boolean save2 = f.m_bLookAheadWhenCalcing;
			f.m_bLookAheadWhenCalcing = false;
			int saveRow = f.m_iArrayIteratorRowIndex;
			int saveCol = f.m_iArrayIteratorColIndex;

			f.workArray.setSize(maxRows, maxCols);

			for (int i = 0; i < maxRows; i++) {
				f.m_iArrayIteratorRowIndex = i;
				for (int j = 0; j < maxCols; j++) {
					f.m_iArrayIteratorColIndex = j;

					// Every pass after the first restores the saved operands and the stack top,
					// because the previous pass overwrote them.
					if (i != 0 || j != 0) {
						for (int k = 0; k < count; k++)
							list[vfirst + k].copy(save[k]);
						f.m_val = list[vtop];
					}

					f.m_calcToken = m_next;
					m_next.evaluate(f);

					// Each pass's result is read from the first operand's slot.
					val0.checkValue(f);
					f.workArray.getValue(i, j).copy(val0);
				}
			}

			f.m_bLookAheadWhenCalcing = save2;
			f.m_bUseArrayIteratorIndexes = save1;
			f.m_iArrayIteratorRowIndex = saveRow;
			f.m_iArrayIteratorColIndex = saveCol;
			val0.makeRWArray().copy(f.workArray);
		} else {
			f.m_calcToken = m_next;
			m_next.evaluate(f);
		}
	}

	@Override
	public void write(RecordBuffer r) {
	}
}
