/*
 * Counts the cells of a first range that match a criterion and whose same-offset cells in each
 * further range match their paired criterion; a null first-range cell is never counted. Operands
 * are read as a chain through getNext from the evaluator's current value: range, criterion, then
 * range/criterion pairs, and the count is written back into the first operand. An array criterion
 * is processed element by element in a writable grid, and the result becomes an array of counts
 * with the criterion's shape.
 */
package formula;

import app.sheet.SheetCell;
import sheet.core.CellGrid;
import sheet.core.CellValue;

public class CountIfsFunction
	extends FormulaFunction2
{
	byte variant;
	
	CountIfsFunction()
	{
		// This instance is built with the COUNTIFS settings and configured.
		this((byte) 0, "CountIFS", 1073742170, 2, 32);
		this.setAllRefArgs();
		this.writeFlags = 12320;
	}
	
	public CountIfsFunction(final byte variant, final String name, final int code, final int i, final int j)
	{
		super(name, code, true, 255, i, j, (short) -1);
		this.variant = variant;
	}

	@Override
	public void evaluate(final FormulaEvaluator evaluator, final int n)
	{
		final Operand curVal = evaluator.getCurVal();
		final Operand first = curVal;
		final Operand range = curVal;
		Operand criteria;
		final Operand firstCriteria = (criteria = first.getNext());
		final boolean eitherArr = criteria.isEitherArray();
		// Counts are written into m_rwArray cells, so a read-only criteria array is copied into
		// its own grid first; a new grid is made when m_rwArray is absent or is the same object as
		// m_roArray, so the source is never overwritten.
		if (eitherArr && criteria.isROArray())
		{
			if ((criteria.m_roArray == criteria.m_rwArray) || (criteria.m_rwArray == null))
			{
				criteria.m_rwArray = new CellGrid();
			}
			criteria.m_rwArray.copy(criteria.m_roArray);
		}
		criteria.checkValue(evaluator);
		// With more than two arguments the range must end within 1073741824 rows and 32768 columns
		// of its origin; any failed check turns a non-error range into #VALUE.
		if ((eitherArr || criteria.isNumber() || criteria.isText() || criteria.isLogical())
			&& range.checkRange()
			&& ((n < 3) || (curVal.checkRange()
				&& ((curVal).getRow1() + curVal.getRowCount() <= 1073741824
				&& (curVal.getCol1() + curVal.getColCount() <= 32768)))))
		{
			if (n < 3)
			{
				curVal.copy(range);
			}
		}
		else if (!range.isError())
		{
			range.setError(CellValue.ERROR_VALUE);
		}
		int nr = 0;
		CellValue resultValue = curVal;
		// One matcher is reused, and each further criterion is parsed into it again for every
		// candidate cell.
		final CriteriaMatcher matcher = new CriteriaMatcher(evaluator.getBook().getGroup());
		for (int i = 0; i < (eitherArr ? criteria.m_rwArray.getRowCount() : 1); i++)
		{
			for (int j = 0; j < (eitherArr ? criteria.m_rwArray.getColCount() : 1); j++)
			{
				if (!(eitherArr))
				{
					resultValue = curVal;
				}
				else
				{
					resultValue = criteria.m_rwArray.getValue(i, j);
					criteria.copy(resultValue);
				}
				criteria.checkValue(evaluator);
				resultValue.setValue(0.0);
				nr = 0;
				if (criteria.isNumber() || criteria.isText() || criteria.isLogical())
				{
					evaluator.tempSheetRange.init(range.m_sheet, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
					if (evaluator.tempSheetRange.getFirst())
					{
						evaluator.dateConverter.parseCriteria(criteria);
						nextCell:
						do
						{
							if (evaluator.dateConverter.matches(evaluator.tempSheetRange.m_cell, evaluator.m_sheet.m_bLotusEvaluation))
							{
								final int k = evaluator.tempSheetRange.m_nRow - range.getRow1();
								final int l = evaluator.tempSheetRange.m_nCol - range.getCol1();
								// n counts all arguments: n = 4 leaves remaining at 2, so one
								// extra pair is tested; n = 2 tests none, and with n = 5 the odd
								// last argument is never read.
								int remaining = n - 2;
								Operand criteriaArg = firstCriteria;
								// Every further range/criteria pair must match at the same offset
								while (remaining > 1)
								{
									remaining -= 2;
									final Operand criteriaRange = criteriaArg.getNext();
									matcher.parseCriteria(criteriaArg = criteriaRange.getNext());
									final SheetCell cell = criteriaRange.m_sheet.getCell(criteriaRange.getRow1() + k, criteriaRange.getCol1() + l);
									if (!(matcher.matches(cell, evaluator.m_sheet.m_bLotusEvaluation)))
									{
										// A failed pair jumps to the do loop's condition, which
										// advances to the next cell of the first range.
										continue nextCell;
									}
								}
								if (first.m_sheet.getCell(first.getRow1() + k, first.getCol1() + l) != null)
								{
									nr++;
								}
							}
						}
						while (evaluator.tempSheetRange.getNext());
					}
				}
				// Each resultValue gets its own count, and only when it is nonzero.
				if (nr != 0)
				{
					resultValue.m_nNumber = (nr);
				}
			}
		}
		if (eitherArr)
		{
			range.makeRWArray(criteria.m_rwArray.getRowCount(), criteria.m_rwArray.getColCount());
			range.m_rwArray.copy(criteria.m_rwArray);
		}
	}
}
