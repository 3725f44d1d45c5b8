package formula;

import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.ExcelDateTime;

/**
 * The analysis add-in functions of mathematics, dates and finance: GCD and LCM, MROUND, QUOTIENT,
 * RANDBETWEEN, ISEVEN and ISODD, SQRTPI, FACTDOUBLE, EDATE, EOMONTH, WEEKNUM, NETWORKDAYS,
 * WORKDAY, XIRR, XNPV, EFFECT and NOMINAL. Formulas name them like add-ins; making an instance
 * registers them.
 */
class AxisHost
	extends FormulaFunction2
{
	/**
	 * NAMES, ARGS and the kind codes in evaluate share one order; ARGS holds each function's
	 * minimum and maximum argument count.
	 */
	private static final String[] NAMES = {
		"GCD", "LCM", "MROUND", "QUOTIENT", "RANDBETWEEN", "ISEVEN", "ISODD", "SQRTPI", "FACTDOUBLE",
		"EDATE", "EOMONTH", "WEEKNUM", "NETWORKDAYS", "WORKDAY", "XIRR", "XNPV", "EFFECT", "NOMINAL"
	};
	private static final int[][] ARGS = {
		{ 1, 29 }, { 1, 29 }, { 2, 2 }, { 2, 2 }, { 2, 2 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 },
		{ 2, 2 }, { 2, 2 }, { 1, 2 }, { 2, 3 }, { 2, 3 }, { 2, 3 }, { 3, 3 }, { 2, 2 }, { 2, 2 }
	};

	private byte kind;

	AxisHost()
	{
		for (int k = 0; k < NAMES.length; k++)
			new AxisHost((byte) k);
	}

	private AxisHost(byte kind)
	{
		super(NAMES[kind], -1, true, 255, ARGS[kind][0], ARGS[kind][1], (short) -1);
		this.kind = kind;
		// These are the kinds that read whole ranges, through the aggregate or through numbers()
		// below.
		if (kind == 0 || kind == 1 || kind == 12 || kind == 13 || kind == 14 || kind == 15)
			setAllRefArgs();
		// RANDBETWEEN has to give a new value on every recalculation, not only when its inputs
		// change.
		if (kind == 4)
			m_bAlwaysCalc = true;
	}

	/** The arguments start at the current value; the result replaces the first one. */
	@Override
	public void evaluate(FormulaEvaluator ev, int n)
	{
		Operand r = ev.getCurVal();
		Operand[] a = ev.m_vals;
		int i = r.m_nVal;
		switch (kind)
		{
		case 0: // GCD
		case 1: // LCM
			ev.aggregate(new GcdLcmFunction(kind == 0), n, i, false);
			return;
		case 14: // XIRR
		case 15: // XNPV
		{
			// For XIRR the values are the first argument, and for XNPV they follow the rate; the
			// dates come right after the values.
			int values = kind == 14 ? i : i + 1, dates = values + 1;
			double guess = 0.1, rate = 0;
			if (kind == 15)
			{
				if (!FunctionLibrary.num(ev, a, i, i))
					return;
				rate = r.m_nNumber;
			}
			else if (n > 2)
			{
				if (!FunctionLibrary.num(ev, a, i, i + 2))
					return;
				guess = a[i + 2].m_nNumber;
			}
			// Both ranges must hold only numbers. On failure numbers() has already put the error
			// into the result.
			CellGrid v = numbers(ev, a, i, values, false), d = numbers(ev, a, i, dates, false);
			if (v == null || d == null)
				return;
			int count = v.getRowCount() * v.getColCount();
			// Values and dates must have the same count, and there must be at least two of each.
			if (count != d.getRowCount() * d.getColCount() || count < 2)
			{
				r.setError((short) 6);
				return;
			}
			if (kind == 14)
			{
				XirrSolver solver = new XirrSolver();
				if (solver.xirr(v, d, guess))
					r.setValue(solver.m_xirr);
				else
					r.setError(solver.m_error);
				return;
			}
			double t0 = element(d, 0), sum = 0;
			for (int k = 0; k < count; k++)
				sum += element(v, k) / Math.pow(1 + rate, (element(d, k) - t0) / 365);
			r.setValue(sum);
			return;
		}
		default:
			break;
		}
		// NETWORKDAYS and WORKDAY stop at the third argument, which holds the holidays; every
		// other argument is read as a number.
		double[] x = new double[n];
		CellGrid holidays = null;
		for (int k = 0; k < n; k++)
		{
			if ((kind == 12 || kind == 13) && k == 2)
			{
				// a holiday given as text is read as a date, as the other dates are
				if (a[i + 2].isText() && !FunctionLibrary.num(ev, a, i, i + 2))
					return;
				// Blanks are allowed among the holidays, so a partly filled range can be given.
				holidays = numbers(ev, a, i, i + 2, true);
				if (holidays == null)
					return;
				break;
			}
			if (!FunctionLibrary.num(ev, a, i, i + k))
				return;
			x[k] = a[i + k].m_nNumber;
		}
		switch (kind)
		{
		case 2: // MROUND
			// A multiple of 0 gives 0, and a number and multiple of opposite sign give error 6.
			// Otherwise the nearest multiple is used, so MROUND(10, 3) is 9.
			if (x[1] == 0)
				r.setValue(0.0);
			else if (x[0] * x[1] < 0)
				r.setError((short) 6);
			else
				r.setValue(Math.round(x[0] / x[1]) * x[1]);
			return;
		// The quotient is truncated toward zero: QUOTIENT(-7, 2) is -3.
		case 3: // QUOTIENT
			if (x[1] == 0)
				r.setError((short) 2);
			else
				r.setValue((double) (long) (x[0] / x[1]));
			return;
		case 4: // RANDBETWEEN
		{
			// The bounds narrow to the whole numbers inside them, so 1.5 and 3.5 pick from 2 and
			// 3.
			double lo = Math.ceil(x[0]), hi = Math.floor(x[1]);
			if (lo > hi)
				r.setError((short) 6);
			else
				r.setValue(lo + Math.floor(Math.random() * (hi - lo + 1)));
			return;
		}
		case 5: // ISEVEN
		case 6: // ISODD
			// The fraction is dropped and the sign ignored, so -3.7 counts as 3, which is odd. The
			// result is a logical value.
			r.setValue(((long) Math.floor(Math.abs(x[0])) % 2 == 0) == (kind == 5));
			return;
		case 7: // SQRTPI
			if (x[0] < 0)
				r.setError((short) 6);
			else
				r.setValue(Math.sqrt(x[0] * Math.PI));
			return;
		case 8: // FACTDOUBLE
		{
			// -1 is allowed and, like 0 and 1, gives 1. Fractions are floored first, and 7 gives
			// 7*5*3 = 105.
			if (x[0] < -1)
			{
				r.setError((short) 6);
				return;
			}
			double f = 1;
			for (long k = (long) Math.floor(x[0]); k > 1; k -= 2)
				f *= k;
			r.setValue(f);
			return;
		}
		case 9: // EDATE
		case 10: // EOMONTH
		{
			ExcelDateTime d = new ExcelDateTime();
			if (x[0] < 0 || !d.numberToDate(Math.floor(x[0]), 0))
			{
				r.setError((short) 6);
				return;
			}
			// Months are counted from year 0, so the offset can cross year boundaries. (int)
			// truncates the offset, so 1.9 adds 1 month, and day 31 clamps to the last day of a
			// shorter month.
			int months = d.m_nYear * 12 + d.m_nMonth - 1 + (int) x[1];
			int year = months / 12, month = months % 12 + 1;
			int days = ExcelDateTime.getDaysInMonth(month, year);
			int day = kind == 10 ? days : Math.min(d.m_nDay, days);
			ExcelDateTime e = new ExcelDateTime();
			e.setDate(month, day, year);
			// Results outside the years 1900 to 9999 are error 6.
			if (year < 1900 || year > 9999 || !e.dateToNumber())
				r.setError((short) 6);
			else
				r.setValue(e.m_nNumber);
			return;
		}
		case 11: // WEEKNUM
		{
			ExcelDateTime d = new ExcelDateTime();
			int type = n > 1 ? (int) x[1] : 1;
			if (x[0] < 0 || (type != 1 && type != 2) || !d.numberToDate(Math.floor(x[0]), 0))
			{
				r.setError((short) 6);
				return;
			}
			ExcelDateTime jan1 = new ExcelDateTime();
			jan1.setDate(1, 1, d.m_nYear);
			jan1.dateToNumber();
			// weeks start on Sunday (type 1) or Monday (type 2); serial 1 is a Sunday
			int startDay = (int) Math.floorMod((long) jan1.m_nNumber - 1 - (type == 2 ? 1 : 0), 7L);
			r.setValue(Math.floor((Math.floor(x[0]) - jan1.m_nNumber + startDay) / 7) + 1);
			return;
		}
		case 12: // NETWORKDAYS
		{
			long start = (long) Math.floor(x[0]), end = (long) Math.floor(x[1]);
			long count = 0;
			// Both ends are counted, and the loop walks toward end in either direction; a reversed
			// range gives a negative count.
			int step = start <= end ? 1 : -1;
			for (long k = start; ; k += step)
			{
				if (!weekend(k) && !holiday(holidays, k))
					count++;
				if (k == end)
					break;
			}
			r.setValue((double) (step * count));
			return;
		}
		case 16: // EFFECT
		case 17: // NOMINAL
		{
			// The period count is floored and must be at least 1, and the rate must be positive.
			// EFFECT(0.12, 12) is about 0.1268.
			double periods = Math.floor(x[1]);
			if (x[0] <= 0 || periods < 1)
				r.setError((short) 6);
			else if (kind == 16)
				r.setValue(Math.pow(1 + x[0] / periods, periods) - 1);
			else
				r.setValue(periods * (Math.pow(1 + x[0], 1 / periods) - 1));
			return;
		}
		default: // WORKDAY
		{
			long day = (long) Math.floor(x[0]);
			// The day offset is truncated toward zero. The start day itself is never counted, and
			// with offset 0 the start is returned even on a weekend.
			long left = (long) x[1];
			int step = left >= 0 ? 1 : -1;
			for (left = Math.abs(left); left > 0;)
			{
				day += step;
				if (!weekend(day) && !holiday(holidays, day))
					left--;
			}
			// Serials before 0 give error 6.
			if (day < 0)
				r.setError((short) 6);
			else
				r.setValue((double) day);
			return;
		}
		}
	}

	// whether the day of a serial is a Saturday or a Sunday; serial 1 is a Sunday
	private static boolean weekend(long serial)
	{
		// floorMod keeps negative serials in 0..6, where 0 is Sunday and 6 is Saturday.
		long w = Math.floorMod(serial - 1, 7L);
		return w == 0 || w == 6;
	}

	// whether a serial is one of the holidays; empty cells of the holidays are none
	private static boolean holiday(CellGrid holidays, long serial)
	{
		if (holidays == null)
			return false;
		// Cells are read in row-major order. Only numeric cells count, and fractions are floored
		// to whole days.
		for (int k = 0; k < holidays.getRowCount() * holidays.getColCount(); k++)
			if (holidays.getValue(k / holidays.getColCount(), k % holidays.getColCount()).isNumber()
				&& (long) Math.floor(element(holidays, k)) == serial)
				return true;
		return false;
	}


	// the numbers of argument k as an array, with empty cells too when blanks is set; null with the
	// error in a[i] when it holds other values
	private static CellGrid numbers(FormulaEvaluator ev, Operand[] a, int i, int k, boolean blanks)
	{
		Operand v = a[k];
		// An operand that cannot be read as an array passes its own content into the result.
		if (!v.checkROArray())
		{
			a[i].copy(v);
			return null;
		}
		CellGrid g = v.m_roArray;
		for (int row = 0; row < g.getRowCount(); row++)
			for (int col = 0; col < g.getColCount(); col++)
				if (!g.getValue(row, col).isNumber() && !(blanks && g.getValue(row, col).isEmpty()))
				{
					// The first error cell found is reported as it is; any other non-number gives
					// #VALUE!.
					if (g.getValue(row, col).isError())
						a[i].setError(g.getValue(row, col).getError());
					else
						a[i].setError(CellValue.ERROR_VALUE);
					return null;
				}
		return g;
	}

	private static double element(CellGrid g, int k)
	{
		// k is a row-major index: the row is k / columns and the column is k % columns.
		return g.getValue(k / g.getColCount(), k % g.getColCount()).m_nNumber;
	}
}
