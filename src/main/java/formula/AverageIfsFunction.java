package formula;

import app.sheet.SheetCell;
import sheet.core.CellGrid;
import sheet.core.CellValue;

/**
 * Tool for the AverageIFS formula function
 */
public class AverageIfsFunction extends FormulaFunction2
	{
	byte kind;

	AverageIfsFunction()
		{
		// This instance is built with the AVERAGEIFS settings and configured.
		this((byte) 0, "AverageIFS", 1073742168, 3, 30);
        this.setAllRefArgs();
        this.writeFlags = 12320;
		}

	public AverageIfsFunction(byte kind, String funcName, int nr, int nMin, int nMax)
		{
		super(funcName, nr, true, 255, nMin, nMax, (short) -1);
		this.kind = kind;
		}


	@Override
	public void evaluate(FormulaEvaluator evaluator, int nrArgs)
		{
		// catch possible array grid results
		boolean isArray;
		Operand sumRangeArg;
		Operand sumRange;
		Operand criteriaArg;
		Operand criteria;

		sumRange = sumRangeArg = evaluator.getCurVal();
		sumRangeArg = sumRangeArg.getNext();
		criteriaArg = sumRangeArg.getNext();
		isArray = criteriaArg.isEitherArray();
		// A read-only array is copied into a writable grid first, because each element is
		// overwritten with its own result below.
		if (isArray && criteriaArg.isROArray())
			{
			if (criteriaArg.m_roArray == criteriaArg.m_rwArray || criteriaArg.m_rwArray == null)
				criteriaArg.m_rwArray = new CellGrid();
			criteriaArg.m_rwArray.copy(criteriaArg.m_roArray);
			}
		criteriaArg.checkValue(evaluator);

		// Criteria must be a number, text or logical value, or an array. The first range must be a
		// range, and an explicit average range must fit within 1073741824 rows and 32768 columns.
		if (!(!isArray && !criteriaArg.isNumber() && !criteriaArg.isText() && !criteriaArg.isLogical())
			&& sumRangeArg.checkRange()
			&& !(nrArgs >= 3
				&& (!sumRange.checkRange() || sumRange.getRow1() + sumRange.getRowCount() > 1073741824 || sumRange.getCol1()
					+ sumRange.getColCount() > 32768)))
			{
			// With fewer than 3 arguments the criteria range itself is averaged.
			if (nrArgs < 3)
				sumRange.copy(sumRangeArg);
			}
		else
			{
			if (criteriaArg.isError())
				sumRangeArg.copy(criteriaArg);
			else if (!sumRangeArg.isError())
				sumRangeArg.setError(CellValue.ERROR_VALUE);
			sumRange.copy(sumRangeArg);
			return;
			}

		// for each value of the criteria range: search and accumulate
		int count = 0; // to compute average = sum / count
		CellValue avr = sumRange;
		CriteriaMatcher crit = new CriteriaMatcher(evaluator.getBook().getGroup());

		// note: criteria may be a single value or an array of values
		for (int i0 = 0; i0 < (isArray ? criteriaArg.m_rwArray.getRowCount() : 1); i0++)
			for (int i1 = 0; i1 < (isArray ? criteriaArg.m_rwArray.getColCount() : 1); i1++)
				{
				if (isArray)
					{
					// select the part of the grid and reevaluate as if it was the criteria
					avr = criteriaArg.m_rwArray.getValue(i0, i1);
					criteriaArg.copy(avr);
					}
				else
					avr = sumRange; // single value needs to remember the current sumRange value
				criteriaArg.checkValue(evaluator);
				avr.setValue(0.0); // initialize sum to zero
				count = 0;
				if (criteriaArg.isNumber() || criteriaArg.isText() || criteriaArg.isLogical())
					{
					// enumerate the cells of the first criteria range
					evaluator.tempSheetRange.init(sumRangeArg.m_sheet, sumRangeArg.getRow1(), sumRangeArg.getCol1(),
						sumRangeArg.getRow2(), sumRangeArg.getCol2());
					if (evaluator.tempSheetRange.getFirst())
						{
						evaluator.dateConverter.parseCriteria(criteriaArg);
						loop: do {
							// does the cell match the first criterion?
							if (!evaluator.dateConverter.matches(evaluator.tempSheetRange.m_cell, evaluator.m_sheet.m_bLotusEvaluation))
								continue;

							// offset of the cell relative to the first criteria range
							int rel0 = evaluator.tempSheetRange.m_nRow - sumRangeArg.getRow1();
							int rel1 = evaluator.tempSheetRange.m_nCol - sumRangeArg.getCol1();

							// iterate over all other criteria
							criteria = criteriaArg;
							// The remaining arguments come in range and criteria pairs after the
							// first three; i counts down two per pair.
							for (int i = nrArgs - 3; i > 1;)
								{
								i -= 2;
								Operand criteriaRange = criteria.getNext();
								criteria = criteriaRange.getNext();
								crit.parseCriteria(criteria);
								// use equal relative position and check criteria
								SheetCell cell = criteriaRange.m_sheet.getCell(criteriaRange.getRow1() + rel0, criteriaRange.getCol1() + rel1);
								if (!crit.matches(cell, evaluator.m_sheet.m_bLotusEvaluation))
									continue loop;
								}

							// this row matches so read from the average range at same relative position and update
							SheetCell cell = sumRange.m_sheet.getCell(sumRange.getRow1() + rel0, sumRange.getCol1() + rel1);
							// Missing or non-numeric cells are skipped. An error cell stops the
							// scan and becomes the result.
							if (cell != null)
								if (cell.isNumber())
									{
									avr.m_nNumber += cell.m_nNumber;
									count++;
									}
								else if (cell.isError())
									{
									avr.setError(cell.getError());
									break loop;
									}
							}
						while (evaluator.tempSheetRange.getNext());
						}
					}
				// No matching numeric cell gives error 2 instead of a division by zero.
				if (count != 0)
					avr.m_nNumber /= count;
				else
					avr.setError(2);
				}

		if (isArray)
			{
			// For array criteria, the per-element results stored in the grid become the array
			// result.
			sumRange.makeRWArray(criteriaArg.m_rwArray.getRowCount(), criteriaArg.m_rwArray.getColCount());
			sumRange.m_rwArray.copy(criteriaArg.m_rwArray);
			}
		}
	}
