/*
 * Evaluates a sum token. evaluate walks its m_bArgCount operands on the evaluator's value stack
 * and adds numbers in a way that depends on each operand's type: a plain number, a single cell, a
 * range, a multi-area region, a sheet span, an array, or anything checkNumber can convert. The
 * first error is kept in pendingError, and the walk stops there. The total or the error is written
 * to m_val. sumRange adds up numeric cells in one rectangle of a sheet.
 */
package formula;

import app.sheet.CellRange2;
import app.sheet.CellRegion;
import app.sheet.CopyOptions;
import app.sheet.Row;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import sheet.core.CellGrid;
import sheet.core.CellValue;

public class SumFunction
	extends FunctionToken
{
	public SumFunction(final int argCount, final int attributes)
	{
		super(FormulaFunction2.getFunc(4), argCount, (short) 0x42, attributes);
	}

	@Override
	public Token clone(final CopyOptions options)
	{
		return(new SumFunction(this.m_bArgCount, this.getAttributes()));
	}

	@Override
	public void evaluate(final FormulaEvaluator evaluator)
	{
		evaluator.m_calcToken = this.m_next;
		// Reset first, because sumRange records an error only while this is 0.
		evaluator.pendingError = 0;
		double total = 0;
		int argsLeft = this.m_bArgCount;
		// With the top at slot 10 and three arguments, the first is slot 8; m_val moves there so
		// the result replaces the first argument.
		Operand arg = evaluator.m_val = evaluator.m_vals[evaluator.m_val.m_nVal - argsLeft + 1];
		nextarg:
		for (;;)
		{
			switch (arg.m_eType)
			{
				case 1:
					total += arg.m_nNumber;
					break;
				case 5:
					final Sheet sh;
					if ((sh = arg.m_sheet) == null)
					{
						evaluator.pendingError = 4;
						break nextarg;
					}
					// A missing or text cell adds nothing; a logical cell counts only under Lotus
					// evaluation, and an error stops the walk.
					final SheetCell cell = sh.getCell(arg.getRow1(), arg.getCol1());
					if (cell != null)
					{
						if (cell.isNumber())
						{
							total += cell.m_nNumber;
						}
						else if (cell.isError())
						{
							evaluator.pendingError = cell.getError();
							break nextarg;
						}
						else if ((evaluator.m_sheet.m_bLotusEvaluation) && cell.isLogical())
						{
							total += cell.m_nNumber;
						}
					}
					break;
				case 6:
					final Sheet sh2;
					if ((sh2 = arg.m_sheet) == null)
					{
						evaluator.pendingError = 4;
						break nextarg;
					}
					// sumRange keeps summing past errors and records only the first, so this check
					// decides whether to stop.
					total += this.sumRange(evaluator, sh2, arg.getRow1(), arg.getCol1(), arg.getRow2(), arg.getCol2());
					if (evaluator.pendingError != 0)
					{
						break nextarg;
					}
					break;
				case 7:
					final CellRegion rg = arg.m_region;
					// All areas are summed before the error check, so pendingError holds the first
					// error found across every area.
					for (int areaIdx = 0; areaIdx < rg.getAreaCount(); areaIdx++)
					{
						final CellRange2 region2 = rg.getArea(areaIdx);
						total += this.sumRange(evaluator, rg.m_sheet, region2.getRow1(), region2.getCol1(), region2.getRow2(), region2.getCol2());
					}
					if (evaluator.pendingError != 0)
					{
						break nextarg;
					}
					break;
				case 8:
					// Both m_nSheet1 and m_nSheet2 are included.
					for (int sheet = arg.m_nSheet1; sheet <= arg.m_nSheet2; sheet++)
					{
						total += this.sumRange(evaluator, arg.m_book.getSheetImpl(sheet), arg.getRow1(), arg.getCol1(), arg.getRow2(), arg.getCol2());
					}
					if (evaluator.pendingError != 0)
					{
						break nextarg;
					}
					break;
				case 9:
				case 10:
					final CellGrid array = arg.getEitherArray();
					final int numRows = array.getRowCount();
					final int numCols = array.getColCount();
					// Text and logical array elements are skipped, while an error element stops
					// the walk at once.
					for (int iRow = 0; iRow < numRows; iRow++)
					{
						final CellValue[] rowdata = array.getRow(iRow);
						for (int iCol = 0; iCol < numCols; iCol++)
						{
							final CellValue value = rowdata[iCol];
							if (value.isNumber())
							{
								total += value.m_nNumber;
							}
							else if (value.isError())
							{
								evaluator.pendingError = value.getError();
								break nextarg;
							}
						}
					}
					break;
				default:
					if (arg.checkNumber(evaluator))
					{
						total += arg.m_nNumber;
					}
					else
					{
						evaluator.pendingError = !arg.isError() ? CellValue.ERROR_VALUE : arg.getError();
						break nextarg;
					}
					break;
			}
			// argsLeft drops only after an argument succeeds: with three arguments and an error in
			// the second, it stays at 2 and propagateError(2) runs.
			if (--argsLeft == 0)
			{
				break nextarg;
			}
			arg = arg.m_next;
		}
		if (argsLeft > 0)
		{
			evaluator.m_val.setError(evaluator.pendingError);
			evaluator.propagateError(argsLeft);
		}
		else
		{
			evaluator.m_val.setValue(total);
		}
	}

	@Override
	public void write(final RecordBuffer buffer)
	{
		buffer.putOperandToken(this.getToken());
		buffer.putByte(this.m_bArgCount);
		// Function number 4 matches the getFunc(4) lookup in the constructor.
		buffer.putWord(4);
	}

	private final double sumRange(final FormulaEvaluator evaluator, final Sheet sh, int row1, int col1, int row2, final int col2)
	{
		double total = 0;
		// Only the row end is clamped to the sheet; columns are clamped per row to that row's last
		// cell.
		if (row2 > sh.getRow2())
		{
			row2 = sh.getRow2();
		}
		// Wider ranges scan each row right to left, and otherwise only col1 is read; the recorded
		// error is the first met top-down in that order.
		if (col2 > col1)
		{
			for (;row1 <= row2; row1++)
			{
				final Row rw;
				if ((rw = sh.getUncheckedRow(row1)) != null)
				{
					int iCol = rw.getCell2();
					if (iCol > col2)
					{
						iCol = col2;
					}
					final SheetCell[] cells = rw.m_cells;
					while (iCol >= col1)
					{
						final SheetCell cell;
						if ((cell = cells[iCol--]) != null)
						{
							if (cell.isNumber())
							{
								total += cell.m_nNumber;
							}
							else if ((cell.isError()) && (evaluator.pendingError == 0))
							{
								evaluator.pendingError = cell.getError();
							}
							else if ((evaluator.m_sheet.m_bLotusEvaluation) && cell.isLogical())
							{
								total += cell.m_nNumber;
							}
						}
					}
				}
			}
		}
		else
		{
			for (; row1 <= row2; row1++)
			{
				final Row rw2;
				final SheetCell cell;
				if (((rw2 = sh.getUncheckedRow(row1)) != null) && (col1 <= rw2.getCell2()) && ((cell = rw2.m_cells[col1]) != null))
				{
					if (cell.isNumber())
					{
						total += cell.m_nNumber;
					}
					else if ((cell.isError()) && (evaluator.pendingError == 0))
					{
						evaluator.pendingError = cell.getError();
					}
					else if ((evaluator.m_sheet.m_bLotusEvaluation) && cell.isLogical())
					{
						total += cell.m_nNumber;
					}
				}
			}
		}
		return(total);
	}
}
