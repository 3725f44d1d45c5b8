package formula;

import java.util.ArrayList;

import app.sheet.Sheet;
import app.sheet.SheetCell;
import sheet.core.CellValue;

/**
 * The database functions (DSUM, DCOUNT, DAVERAGE and the others): a database range whose first
 * row names the fields, a field given by name or position, and a criteria range whose first row
 * names fields and whose other rows each hold conditions that must all be met; a record counts
 * when it meets the conditions of any criteria row. Loaded on first use of one of them; it
 * replaces the registered entries with its own.
 */
class V
	extends FormulaFunction2
{
	/**
	 * Only the listed numbers are replaced. A number with no registered entry is skipped.
	 */
	private static final int[] NUMBERS = { 40, 41, 42, 43, 44, 45, 47, 189, 195, 196, 199, 235 };

	V()
	{
		for (int i = 0; i < NUMBERS.length; i++)
		{
			FormulaFunction2 original = m_funcs[NUMBERS[i]];
			if (original != null)
				new V(original);
		}
	}

	private V(FormulaFunction2 original)
	{
		super(original.m_eFuncNum);
		// The flags are taken over so the function is written out as the original entry was.
		writeFlags = original.writeFlags;
		writeDeleteFlags = original.writeDeleteFlags;
	}

	@Override
	public void evaluate(FormulaEvaluator ev, Operand[] a, int i)
	{
		evaluate(ev, a, i, m_nMinArgs);
	}

	@Override
	public void evaluate(FormulaEvaluator ev, Operand[] a, int i, int n)
	{
		Operand db = a[i], field = a[i + 1], criteria = a[i + 2];
		if (!db.checkRange())
			return;
		// a[i] is the result slot, so an error of the criteria is copied into db.
		if (!criteria.checkRange())
		{
			db.copy(criteria);
			return;
		}
		Sheet sheet = db.m_sheet, critSheet = criteria.m_sheet;
		int row1 = db.getRow1(), col1 = db.getCol1(), row2 = db.getRow2(), col2 = db.getCol2();
		// the column of the field
		int col = -1;
		if (field.isEmpty() && m_eFuncNum == 40)
			col = -2;
		else if (!field.checkValue(ev))
		{
			db.copy(field);
			return;
		}
		else if (field.isNumber())
		{
			int k = (int) field.m_nNumber;
			// The position is truncated and counted from the first database column. For columns C
			// to F, 2 gives D. Out of range leaves -1, which gives #VALUE.
			if (k >= 1 && k <= col2 - col1 + 1)
				col = col1 + k - 1;
		}
		else if (field.isText())
			col = findField(ev, sheet, row1, col1, col2, field.m_text.toString());
		if (col == -1)
		{
			db.setError(CellValue.ERROR_VALUE);
			return;
		}
		// the conditions of each criteria row, by database column
		ArrayList<int[]> condCols = new ArrayList<int[]>();
		ArrayList<CriteriaMatcher[]> conds = new ArrayList<CriteriaMatcher[]>();
		int cr1 = criteria.getRow1(), cc1 = criteria.getCol1(), cc2 = criteria.getCol2();
		int[] headerCols = new int[cc2 - cc1 + 1];
		for (int c = cc1; c <= cc2; c++)
		{
			CellValue h = critSheet.getCell(cr1, c);
			// A header that is not text or names no database field gives -1, and conditions under
			// it are ignored.
			headerCols[c - cc1] = h != null && h.isText()
				? findField(ev, sheet, row1, col1, col2, h.m_text.toString()) : -1;
		}
		for (int r = cr1 + 1; r <= criteria.getRow2(); r++)
		{
			ArrayList<Integer> cols = new ArrayList<Integer>();
			ArrayList<CriteriaMatcher> ms = new ArrayList<CriteriaMatcher>();
			for (int c = cc1; c <= cc2; c++)
			{
				SheetCell cell = critSheet.getCell(r, c);
				// Empty cells and error values set no condition. A row without conditions matches
				// every record.
				if (cell == null || cell.isEmpty() || (cell.isText() && cell.m_text.length() == 0)
					|| headerCols[c - cc1] < 0)
					continue;
				Operand v = new Operand(ev, ev.m_calcEngine.m_group);
				v.copy((CellValue) cell);
				if (v.isError())
					continue;
				CriteriaMatcher m = new CriteriaMatcher(ev.m_calcEngine.m_group);
				m.parseCriteria(v);
				cols.add(headerCols[c - cc1]);
				ms.add(m);
			}
			int[] cc = new int[cols.size()];
			for (int k = 0; k < cc.length; k++)
				cc[k] = cols.get(k);
			condCols.add(cc);
			conds.add(ms.toArray(new CriteriaMatcher[ms.size()]));
		}
		// the field values of the records that meet the criteria
		boolean lotus = ev.m_sheet != null && ev.m_sheet.m_bLotusEvaluation;
		CellValue empty = new CellValue();
		// with no field, DCOUNT counts the records
		CellValue record = new CellValue();
		record.setValue(1.0);
		ArrayList<CellValue> values = new ArrayList<CellValue>();
		for (int r = row1 + 1; r <= row2; r++)
		{
			// A criteria range of only a header row matches every record.
			boolean any = conds.isEmpty();
			for (int k = 0; !any && k < conds.size(); k++)
			{
				boolean all = true;
				int[] cc = condCols.get(k);
				CriteriaMatcher[] ms = conds.get(k);
				for (int m = 0; all && m < ms.length; m++)
				{
					SheetCell cell = sheet.getCell(r, cc[m]);
					all = ms[m].matches(cell != null ? cell : empty, lotus);
				}
				any = all;
			}
			if (!any)
				continue;
			SheetCell cell = col >= 0 ? sheet.getCell(r, col) : null;
			values.add(cell != null ? cell : col == -2 ? record : empty);
		}
		aggregate(db, values);
	}

	// the database column whose header is name, ignoring case, or -1
	private static int findField(FormulaEvaluator ev, Sheet sheet, int row, int col1, int col2, String name)
	{
		for (int c = col1; c <= col2; c++)
		{
			SheetCell h = sheet.getCell(row, c);
			if (h != null && h.isText() && h.m_text.toString().equalsIgnoreCase(name))
				return c;
		}
		return -1;
	}

	private void aggregate(Operand result, ArrayList<CellValue> values)
	{
		int count = 0, countA = 0;
		double sum = 0, sumSq = 0, product = 1, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (CellValue v : values)
		{
			if (!v.isEmpty())
				countA++;
			if (!v.isNumber())
				continue;
			double x = v.m_nNumber;
			count++;
			sum += x;
			sumSq += x * x;
			product *= x;
			min = Math.min(min, x);
			max = Math.max(max, x);
		}
		switch (m_eFuncNum)
		{
		case 40: // DCOUNT
			result.setValue(count);
			return;
		case 199: // DCOUNTA
			result.setValue(countA);
			return;
		case 41: // DSUM
			result.setValue(sum);
			return;
		case 189: // DPRODUCT
			// With no numbers found, DPRODUCT, DMIN and DMAX give 0 rather than their starting
			// values.
			result.setValue(count == 0 ? 0 : product);
			return;
		case 43: // DMIN
			result.setValue(count == 0 ? 0 : min);
			return;
		case 44: // DMAX
			result.setValue(count == 0 ? 0 : max);
			return;
		case 42: // DAVERAGE
			if (count == 0)
				result.setError((short) 2);
			else
				result.setValue(sum / count);
			return;
		case 235: // DGET
			if (values.isEmpty())
				result.setError(CellValue.ERROR_VALUE);
			else if (values.size() > 1)
				result.setError((short) 6);
			else
				result.copy(values.get(0));
			return;
		default: // DSTDEV, DSTDEVP, DVAR, DVARP
		{
			// 45 and 47 divide by count - 1; 45 and 195 return the square root.
			boolean sample = m_eFuncNum == 45 || m_eFuncNum == 47;
			if (count < (sample ? 2 : 1))
			{
				result.setError((short) 2);
				return;
			}
			// For 1, 2 and 3 as a population: (3*14 - 36)/(3*3) = 6/9, about 0.667.
			double var = (count * sumSq - sum * sum) / ((double) count * (sample ? count - 1 : count));
			result.setValue(m_eFuncNum == 45 || m_eFuncNum == 195 ? Math.sqrt(var) : var);
			return;
		}
		}
	}
}
