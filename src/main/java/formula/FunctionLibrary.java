/*
 * Evaluates the built-in worksheet functions by switching on the function number. Each case reads
 * its arguments from the operand array a starting at index i and leaves its result, a value or an
 * error, in a[i], overwriting the first argument. The helpers num and text convert an argument in
 * place and copy its error into a[i] on failure, so a case returns as soon as one of them fails.
 * Lookup cases share table, rows, cols, at and find, which read arrays and sheet ranges by
 * position, and aggregates hand StatAccumulator objects to the evaluator. Numbers without a case
 * go to the superclass evaluate.
 */
package formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

import app.sheet.Sheet;
import app.sheet.SheetCell;
import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.ExcelDateTime;
import sheet.core.MutableText;

/**
 * The worksheet functions built into the engine: mathematics, statistics, logic, information,
 * text, date and time, lookup, the conditional sums and counts, and the financial functions.
 * Loading the class replaces the registered entry of each function it evaluates with an instance
 * of its own, keeping the entry's name, arguments and flags. Function number 255 calls the
 * function that the first argument holds (an add-in, or one of the newer functions that formulas
 * name like add-ins).
 */
class FunctionLibrary
	extends FormulaFunction2
{
	/**
	 * Numbers that m_funcs holds no entry for are skipped by the constructor; a listed number
	 * without a case in evaluate reaches the superclass through the default branch.
	 */
	private static final int[] NUMBERS = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
		26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 46, 48, 56, 57, 58, 59, 60, 61, 62, 63,
		64, 65, 66,
		67, 68, 69, 70, 71, 72, 73, 74, 76, 77, 78, 82, 86, 97, 98, 99, 100, 101, 102, 105, 109,
		111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 124, 126, 127, 128, 129, 130, 131,
		140, 141, 142, 143, 144, 148, 162, 167, 168, 169, 183, 184, 190, 193, 194, 197, 198, 204, 212,
		213, 219, 220, 221, 222, 229, 230,
		231, 232, 233, 234, 247, 255, 261, 279, 285, 288, 298, 321, 336, 345, 346
	};

	/**
	 * Replaces each listed entry already present in m_funcs with a FunctionLibrary that keeps the
	 * original's number, array, lookup, reference and write flags.
	 */
	FunctionLibrary()
	{
		for (int i = 0; i < NUMBERS.length; i++)
		{
			FormulaFunction2 original = m_funcs[NUMBERS[i]];
			if (original != null)
				new FunctionLibrary(original);
		}
	}

	private FunctionLibrary(FormulaFunction2 original)
	{
		super(original.m_eFuncNum);
		isArrayCopy = original.isArrayCopy;
		isLookup = original.isLookup;
		isRefInfo = original.isRefInfo;
		refMode = original.refMode;
		writeFlags = original.writeFlags;
		writeDeleteFlags = original.writeDeleteFlags;
	}

	@Override
	public void evaluate(FormulaEvaluator ev, Operand[] a, int i)
	{
		// Without an argument count, the function's minimum count is used.
		evaluate(ev, a, i, m_nMinArgs);
	}

	@Override
	public void evaluate(FormulaEvaluator ev, Operand[] a, int i, int n)
	{
		// r is the first argument itself, so setting the result overwrites that argument; cases
		// read r's own value before writing it.
		Operand r = a[i];
		switch (m_eFuncNum)
		{
		//--- aggregates
		case 0: // COUNT
			ev.aggregate(new CountNumbersFunction(), n, i, true);
			return;
		case 169: // COUNTA
			ev.aggregate(new CountNonBlank(), n, i, true);
			return;
		case 4: // SUM
			ev.aggregateNumeric(new Sum(), n, i);
			return;
		case 5: // AVERAGE
			ev.aggregateNumeric(new AverageAccumulator(), n, i);
			return;
		case 6: // MIN
			ev.aggregateNumeric(new SimpleMinFunction(), n, i);
			return;
		case 7: // MAX
			ev.aggregateNumeric(new MaxAggregator(), n, i);
			return;
		case 12: // STDEV
			ev.aggregateNumeric(new VarianceAccumulator(true, false), n, i);
			return;
		case 46: // VAR
			ev.aggregateNumeric(new VarianceAccumulator(true, true), n, i);
			return;
		case 193: // STDEVP
			ev.aggregateNumeric(new VarianceAccumulator(false, false), n, i);
			return;
		case 194: // VARP
			ev.aggregateNumeric(new VarianceAccumulator(false, true), n, i);
			return;
		case 183: // PRODUCT
			ev.aggregateNumeric(new ProductFunction(), n, i);
			return;
		case 321: // SUMSQ
			ev.aggregateNumeric(new SumSquaresAccumulator(), n, i);
			return;
		case 36: // AND
		case 37: // OR
			ev.aggregate(new LogicalAggregator(m_eFuncNum == 36), n, i, false);
			return;
		case 11: // NPV
		{
			// NPV: the first argument is the rate and the other n - 1 are aggregated from i + 1,
			// so the result lands in a[i + 1] and is copied back. NPV(0.1, 110, 121) is 110/1.1 +
			// 121/1.21 = 200.
			if (!num(ev, a, i, i))
				return;
			Npv npv = new Npv(r.m_nNumber);
			ev.aggregateNumeric(npv, n - 1, i + 1);
			r.copy(a[i + 1]);
			return;
		}

		//--- mathematics
		case 19: // PI
			r.setValue(Math.PI);
			return;
		case 63: // RAND
			r.setValue(Math.random());
			return;
		case 15: case 16: case 17: case 18: case 20: case 21: case 22: case 23: case 24: case 25:
		case 26: case 98: case 99: case 184: case 229: case 230: case 231: case 232: case 233:
		case 234: case 279: case 298:
			// math1 turns results that are NaN or infinite, including those of out-of-range
			// inputs, into error code 6.
			if (num(ev, a, i, i))
				math1(r);
			return;
		case 27: // ROUND
		case 212: // ROUNDUP
		case 213: // ROUNDDOWN
		case 197: // TRUNC
		{
			if (!num(ev, a, i, i))
				return;
			int digits = 0;
			if (n > 1)
			{
				if (!num(ev, a, i, i + 1))
					return;
				digits = (int) a[i + 1].m_nNumber;
			}
			// ROUND rounds half away from zero, ROUNDUP away from zero, ROUNDDOWN and TRUNC toward
			// zero. Negative digits round left of the point: ROUND(1250, -2) is 1300.
			RoundingMode mode = m_eFuncNum == 27 ? RoundingMode.HALF_UP
				: m_eFuncNum == 212 ? RoundingMode.UP : RoundingMode.DOWN;
			r.setValue(round(r.m_nNumber, digits, mode));
			return;
		}
		case 39: // MOD
		{
			if (!num(ev, a, i, i) || !num(ev, a, i, i + 1))
				return;
			double x = r.m_nNumber, d = a[i + 1].m_nNumber;
			if (d == 0)
				r.setError((short) 2);
			else
				r.setValue(x - d * Math.floor(x / d));
			return;
		}
		case 97: // ATAN2
		{
			if (!num(ev, a, i, i) || !num(ev, a, i, i + 1))
				return;
			double x = r.m_nNumber, y = a[i + 1].m_nNumber;
			if (x == 0 && y == 0)
				r.setError((short) 2);
			else
				r.setValue(Math.atan2(y, x));
			return;
		}
		case 109: // LOG
		{
			if (!num(ev, a, i, i))
				return;
			double base = 10;
			if (n > 1)
			{
				if (!num(ev, a, i, i + 1))
					return;
				base = a[i + 1].m_nNumber;
			}
			double x = r.m_nNumber;
			// Non-positive number or base is checked before base 1, so LOG(0, 1) gives error code
			// 6, not 2.
			if (x <= 0 || base <= 0)
				r.setError((short) 6);
			else if (base == 1)
				r.setError((short) 2);
			else
				r.setValue(Math.log(x) / Math.log(base));
			return;
		}
		case 285: // FLOOR
		case 288: // CEILING
		{
			if (!num(ev, a, i, i) || !num(ev, a, i, i + 1))
				return;
			double x = r.m_nNumber, s = a[i + 1].m_nNumber;
			if (s == 0)
			{
				// With a zero step FLOOR gives error code 2 unless x is 0, while CEILING gives 0.
				if (m_eFuncNum == 285 && x != 0)
					r.setError((short) 2);
				else
					r.setValue(0.0);
			}
			else if (x > 0 && s < 0)
				r.setError((short) 6);
			else
			{
				double q = x / s;
				// The 1e-12 margin absorbs binary error: 0.3/0.1 is 2.9999999999999996, and FLOOR
				// must count 3 steps, not 2.
				q = m_eFuncNum == 285 ? Math.floor(q + 1e-12) : Math.ceil(q - 1e-12);
				r.setValue(q * s);
			}
			return;
		}

		//--- logic
		case 34: // TRUE
		case 35: // FALSE
			r.setValue(m_eFuncNum == 34);
			return;
		case 38: // NOT
			if (r.checkLogical(ev))
				r.setValue(!r.getLogical());
			return;
		case 1: // IF
		{
			if (!r.checkLogical(ev))
				return;
			// Both branches arrive already evaluated; IF copies one, and gives FALSE when the test
			// fails and there is no third argument.
			if (r.getLogical())
				r.copy(a[i + 1]);
			else if (n > 2)
				r.copy(a[i + 2]);
			else
				r.setValue(false);
			return;
		}
		case 100: // CHOOSE
		{
			if (!r.checkInt(ev))
				return;
			int k = (int) r.m_nNumber;
			// a[i] holds the index, so valid choices are 1 to n - 1: CHOOSE(2, "a", "b") copies
			// a[i + 2], "b".
			if (k < 1 || k >= n)
				r.setError(CellValue.ERROR_VALUE);
			else
				r.copy(a[i + k]);
			return;
		}

		//--- information
		case 105: // ISREF
			r.setValue(r.isRef());
			return;
		case 2: case 3: case 126: case 127: case 128: case 129: case 190: case 198:
		{
			// The result of checkValue is ignored so that an error argument is still tested, and
			// the error tests then see it.
			r.checkValue(ev);
			boolean b;
			switch (m_eFuncNum)
			{
			case 2: b = r.isNA(); break;
			case 3: b = r.isError(); break;
			case 126: b = r.isError() && !r.isNA(); break;
			case 127: b = r.isText(); break;
			case 128: b = r.isNumber(); break;
			case 129: b = r.isEmpty(); break;
			case 190: b = !r.isText(); break;
			default: b = r.isLogical(); break;
			}
			r.setValue(b);
			return;
		}
		case 10: // NA
			r.setError(CellValue.ERROR_NA);
			return;
		case 86: // TYPE
		{
			// An array gives 64 without being reduced; any other value gives 2 for text, 4 for a
			// logical, 16 for an error and 1 for all else, empty included.
			int type = r.isEitherArray() ? 64 : 0;
			if (type == 0)
			{
				r.checkValue(ev);
				type = r.isText() ? 2 : r.isLogical() ? 4 : r.isError() ? 16 : 1;
			}
			r.setValue(type);
			return;
		}
		case 261: // ERROR.TYPE
			r.checkValue(ev);
			// The error number is read from m_nNumber; one outside 1 to 7, or a non-error, gives
			// the NA error.
			if (r.isError() && r.m_nNumber >= 1 && r.m_nNumber <= 7)
				r.setValue(r.m_nNumber);
			else
				r.setError(CellValue.ERROR_NA);
			return;
		case 131: // N
			if (r.checkValue(ev))
				r.setValue(r.isNumber() || r.isLogical() ? r.m_nNumber : 0.0);
			return;
		case 130: // T
			if (r.checkValue(ev) && !r.isText())
				r.makeEmptyText(0);
			return;

		//--- text
		case 32: // LEN
			if (r.checkText(ev))
				r.setValue(r.m_text.length());
			return;
		case 112: case 113: case 114: case 118: case 162:
		{
			if (!r.checkText(ev))
				return;
			String s = r.m_text.toString();
			switch (m_eFuncNum)
			{
			case 112: s = s.toLowerCase(); break;
			case 113: s = s.toUpperCase(); break;
			case 114: s = proper(s); break;
			// String.trim removes spaces and control characters at both ends, and inner runs of
			// spaces shrink to one.
			case 118: s = s.trim().replaceAll(" +", " "); break;
			default:
				StringBuilder sb = new StringBuilder();
				// Drops every character with a code below 32.
				for (int k = 0; k < s.length(); k++)
					if (s.charAt(k) >= 32)
						sb.append(s.charAt(k));
				s = sb.toString();
				break;
			}
			r.setText(s);
			return;
		}
		case 111: // CHAR
			if (r.checkInt(ev))
			{
				// The code is limited to 1 to 255 and set as a character.
				if (r.m_nNumber < 1 || r.m_nNumber > 255)
					r.setError(CellValue.ERROR_VALUE);
				else
					r.setValue((char) r.m_nNumber);
			}
			return;
		case 121: // CODE
			if (r.checkText(ev))
			{
				if (r.m_text.length() == 0)
					r.setError(CellValue.ERROR_VALUE);
				else
					r.setValue((int) r.m_text.charAt(0));
			}
			return;
		case 30: // REPT
		{
			if (!text(ev, a, i, i) || !num(ev, a, i, i + 1))
				return;
			int times = (int) a[i + 1].m_nNumber;
			String s = r.m_text.toString();
			// The product is taken in long so that a huge count cannot overflow int before the
			// 32767-character limit is checked.
			if (times < 0 || (long) times * s.length() > 32767)
			{
				r.setError(CellValue.ERROR_VALUE);
				return;
			}
			StringBuilder sb = new StringBuilder();
			for (int k = 0; k < times; k++)
				sb.append(s);
			r.setText(sb.toString());
			return;
		}
		case 115: // LEFT
		case 116: // RIGHT
		{
			if (!text(ev, a, i, i))
				return;
			int count = 1;
			if (n > 1)
			{
				if (!num(ev, a, i, i + 1))
					return;
				count = (int) a[i + 1].m_nNumber;
			}
			if (count < 0)
			{
				r.setError(CellValue.ERROR_VALUE);
				return;
			}
			String s = r.m_text.toString();
			// The count defaults to 1 and is capped at the text length: LEFT("abc", 5) gives
			// "abc".
			count = Math.min(count, s.length());
			r.setText(m_eFuncNum == 115 ? s.substring(0, count) : s.substring(s.length() - count));
			return;
		}
		case 31: // MID
		{
			if (!text(ev, a, i, i) || !num(ev, a, i, i + 1) || !num(ev, a, i, i + 2))
				return;
			int start = (int) a[i + 1].m_nNumber, count = (int) a[i + 2].m_nNumber;
			if (start < 1 || count < 0)
			{
				r.setError(CellValue.ERROR_VALUE);
				return;
			}
			String s = r.m_text.toString();
			// A start past the end gives empty text: MID("abcdef", 3, 2) takes indexes 2 to 4,
			// "cd".
			int from = Math.min(start - 1, s.length());
			r.setText(s.substring(from, Math.min(s.length(), from + count)));
			return;
		}
		case 117: // EXACT
			if (text(ev, a, i, i) && text(ev, a, i, i + 1))
				r.setValue(r.m_text.toString().equals(a[i + 1].m_text.toString()));
			return;
		case 124: // FIND
		case 82: // SEARCH
		{
			if (!text(ev, a, i, i) || !text(ev, a, i, i + 1))
				return;
			int start = 1;
			if (n > 2)
			{
				if (!num(ev, a, i, i + 2))
					return;
				start = (int) a[i + 2].m_nNumber;
			}
			String find = r.m_text.toString(), within = a[i + 1].m_text.toString();
			int pos = -1;
			// A start of length + 1 is still searched, so empty find text returns it; a start
			// outside that range is the value error.
			if (start >= 1 && start <= within.length() + 1)
			{
				// FIND matches with case; SEARCH uses the case-insensitive wildcard pattern, so
				// SEARCH("b?", "ABC") matches "BC" at index 1 and gives 2.
				if (m_eFuncNum == 124)
					pos = within.indexOf(find, start - 1);
				else
				{
					java.util.regex.Matcher m = wildcard(find).matcher(within);
					if (m.find(start - 1))
						pos = m.start();
				}
			}
			if (pos < 0)
				r.setError(CellValue.ERROR_VALUE);
			else
				r.setValue(pos + 1);
			return;
		}
		case 119: // REPLACE
		{
			if (!text(ev, a, i, i) || !num(ev, a, i, i + 1) || !num(ev, a, i, i + 2) || !text(ev, a, i, i + 3))
				return;
			int start = (int) a[i + 1].m_nNumber, count = (int) a[i + 2].m_nNumber;
			if (start < 1 || count < 0)
			{
				r.setError(CellValue.ERROR_VALUE);
				return;
			}
			String s = r.m_text.toString();
			// REPLACE("abcdef", 2, 3, "X") keeps "a", drops indexes 1 to 4 and gives "aXef".
			int from = Math.min(start - 1, s.length()), to = Math.min(s.length(), from + count);
			r.setText(s.substring(0, from) + a[i + 3].m_text.toString() + s.substring(to));
			return;
		}
		case 120: // SUBSTITUTE
		{
			if (!text(ev, a, i, i) || !text(ev, a, i, i + 1) || !text(ev, a, i, i + 2))
				return;
			int instance = 0;
			if (n > 3)
			{
				if (!num(ev, a, i, i + 3))
					return;
				instance = (int) a[i + 3].m_nNumber;
				if (instance < 1)
				{
					r.setError(CellValue.ERROR_VALUE);
					return;
				}
			}
			// Empty old text leaves the text unchanged; without a fourth argument instance stays
			// 0.
			if (a[i + 1].m_text.length() > 0)
				r.m_text.substitute(new MutableText(a[i + 1].m_text), new MutableText(a[i + 2].m_text), instance);
			return;
		}
		case 336: // CONCATENATE
		{
			StringBuilder sb = new StringBuilder();
			// Stops at the first argument that cannot be text, whose error becomes the result.
			for (int k = 0; k < n; k++)
			{
				if (!text(ev, a, i, i + k))
					return;
				sb.append(a[i + k].m_text.toString());
			}
			r.setText(sb.toString());
			return;
		}
		case 33: // VALUE
			if (r.checkValue(ev))
			{
				// Logicals and empty give the value error; text and numbers go through
				// checkNumber.
				if (r.isText() || r.isNumber())
					r.checkNumber(ev);
				else
					r.setError(CellValue.ERROR_VALUE);
			}
			return;
		case 14: // FIXED
		{
			if (!num(ev, a, i, i))
				return;
			int digits = 2;
			boolean noCommas = false;
			if (n > 1)
			{
				if (!num(ev, a, i, i + 1))
					return;
				digits = (int) a[i + 1].m_nNumber;
			}
			if (n > 2)
			{
				if (!a[i + 2].checkLogical(ev))
				{
					r.copy(a[i + 2]);
					return;
				}
				noCommas = a[i + 2].getLogical();
			}
			// Negative digits round left of the point, and setScale(0) removes the negative scale
			// before formatting: FIXED(1234.567, -2) gives "1,200". The US symbols fix the
			// separators.
			if (digits > 127)
			{
				r.setError(CellValue.ERROR_VALUE);
				return;
			}
			BigDecimal v = BigDecimal.valueOf(r.m_nNumber).setScale(digits, RoundingMode.HALF_UP);
			if (digits < 0)
				v = v.setScale(0);
			java.text.DecimalFormat f = new java.text.DecimalFormat(noCommas ? "0" : "#,##0",
				java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
			f.setMinimumFractionDigits(Math.max(digits, 0));
			f.setMaximumFractionDigits(Math.max(digits, 0));
			r.setText(f.format(v));
			return;
		}

		case 48: // TEXT
		{
			if (!r.checkValue(ev) || !text(ev, a, i, i + 1))
				return;
			// Text is returned unchanged, not formatted.
			if (r.isText())
				return;
			format(ev, r, a[i + 1].m_text);
			return;
		}
		case 13: // DOLLAR
		case 204: // USDOLLAR
		{
			if (!num(ev, a, i, i))
				return;
			int digits = 2;
			if (n > 1)
			{
				if (!num(ev, a, i, i + 1))
					return;
				digits = (int) a[i + 1].m_nNumber;
			}
			// Two digits build "$#,##0.00;($#,##0.00)", with negatives in parentheses; zeros stop
			// at 30, and negative digits only round the value.
			StringBuilder pattern = new StringBuilder("$#,##0");
			if (digits > 0)
			{
				pattern.append('.');
				for (int k = 0; k < digits && k < 30; k++)
					pattern.append('0');
			}
			r.setValue(round(r.m_nNumber, digits, RoundingMode.HALF_UP));
			format(ev, r, new MutableText(pattern + ";(" + pattern + ")"));
			return;
		}

		//--- date and time
		case 140: // DATEVALUE
		case 141: // TIMEVALUE
		{
			if (!r.checkText(ev))
				return;
			ExcelDateTime d = new ExcelDateTime();
			sheet.core.StringParser p = new sheet.core.StringParser(ev.m_calcEngine.m_group, r.m_text);
			if (!d.stringToDateTime(ev.m_calcEngine.m_group, p, null))
			{
				r.setError(CellValue.ERROR_VALUE);
				return;
			}
			double v = d.m_nNumber;
			// DATEVALUE keeps the whole days of the parsed serial, TIMEVALUE the fraction of a
			// day.
			r.setValue(m_eFuncNum == 140 ? Math.floor(v) : v - Math.floor(v));
			return;
		}
		case 74: // NOW
			r.setValue(ev.getNow());
			return;
		case 221: // TODAY
			r.setValue(ev.getToday());
			return;
		case 65: // DATE
		{
			if (!num(ev, a, i, i) || !num(ev, a, i, i + 1) || !num(ev, a, i, i + 2))
				return;
			int year = (int) r.m_nNumber, month = (int) a[i + 1].m_nNumber, day = (int) a[i + 2].m_nNumber;
			// Years 0 to 1899 are taken from 1900, so DATE(100, 1, 1) falls in 2000. The day is
			// added to the first of the month, so DATE(2020, 1, 32) is the serial of 1 January
			// plus 31.
			if (year >= 0 && year < 1900)
				year += 1900;
			ExcelDateTime d = new ExcelDateTime();
			d.setDate(month, 1, year);
			if (year < 1900 || year > 9999 || !d.dateToNumber() || d.m_nNumber + day - 1 < 0)
				r.setError((short) 6);
			else
				r.setValue(d.m_nNumber + day - 1);
			return;
		}
		case 66: // TIME
		{
			if (!num(ev, a, i, i) || !num(ev, a, i, i + 1) || !num(ev, a, i, i + 2))
				return;
			// Each part is truncated, and a total of a day or more wraps: TIME(25, 0, 0) is
			// 3600/86400, one twenty-fourth.
			double seconds = (int) r.m_nNumber * 3600.0 + (int) a[i + 1].m_nNumber * 60.0 + (int) a[i + 2].m_nNumber;
			if (seconds < 0)
				r.setError((short) 6);
			else
				r.setValue((seconds % 86400) / 86400);
			return;
		}
		case 67: case 68: case 69: // DAY, MONTH, YEAR
		{
			if (!num(ev, a, i, i))
				return;
			ExcelDateTime d = new ExcelDateTime();
			// Negative serials give error code 6; the time of day is dropped before conversion.
			if (r.m_nNumber < 0 || !d.numberToDate(Math.floor(r.m_nNumber), 0))
			{
				r.setError((short) 6);
				return;
			}
			r.setValue(m_eFuncNum == 67 ? d.m_nDay : m_eFuncNum == 68 ? d.m_nMonth : d.m_nYear);
			return;
		}
		case 70: // WEEKDAY
		{
			if (!num(ev, a, i, i))
				return;
			int type = 1;
			if (n > 1)
			{
				if (!num(ev, a, i, i + 1))
					return;
				type = (int) a[i + 1].m_nNumber;
			}
			if (r.m_nNumber < 0 || type < 1 || type > 3)
			{
				r.setError((short) 6);
				return;
			}
			// serial 1 is a Sunday
			int sunday1 = (int) Math.floorMod((long) Math.floor(r.m_nNumber) - 1, 7L) + 1;
			// sunday1 runs 1 to 7 from Sunday. Type 2 makes Monday 1 and Sunday 7, since (1 + 5) %
			// 7 + 1 is 7; type 3 makes Monday 0.
			r.setValue(type == 1 ? sunday1 : type == 2 ? (sunday1 + 5) % 7 + 1 : (sunday1 + 5) % 7);
			return;
		}
		case 71: case 72: case 73: // HOUR, MINUTE, SECOND
		{
			if (!num(ev, a, i, i))
				return;
			if (r.m_nNumber < 0)
			{
				r.setError((short) 6);
				return;
			}
			// The fraction is rounded to whole seconds, and the % 86400 maps a value that rounds
			// up to a full day back to 0.
			long seconds = Math.round((r.m_nNumber - Math.floor(r.m_nNumber)) * 86400) % 86400;
			r.setValue(m_eFuncNum == 71 ? seconds / 3600 : m_eFuncNum == 72 ? seconds / 60 % 60 : seconds % 60);
			return;
		}
		case 220: // DAYS360
		{
			if (!num(ev, a, i, i) || !num(ev, a, i, i + 1))
				return;
			boolean european = false;
			if (n > 2)
			{
				if (!a[i + 2].checkLogical(ev))
				{
					r.copy(a[i + 2]);
					return;
				}
				european = a[i + 2].getLogical();
			}
			ExcelDateTime d1 = new ExcelDateTime(), d2 = new ExcelDateTime();
			if (!d1.numberToDate(Math.floor(r.m_nNumber), 0) || !d2.numberToDate(Math.floor(a[i + 1].m_nNumber), 0))
			{
				r.setError((short) 6);
				return;
			}
			int day1 = d1.m_nDay, day2 = d2.m_nDay;
			// The European method caps both days at 30. The US method makes a start on the 31st or
			// on the last day of February the 30th, and an end on the 31st the 30th only when the
			// start is now 30 or later: 30 January to 31 March gives 60.
			if (european)
			{
				day1 = Math.min(day1, 30);
				day2 = Math.min(day2, 30);
			}
			else
			{
				if (day1 == 31 || (d1.m_nMonth == 2 && day1 == ExcelDateTime.getDaysInMonth(2, d1.m_nYear)))
					day1 = 30;
				if (day2 == 31 && day1 >= 30)
					day2 = 30;
			}
			r.setValue((d2.m_nYear - d1.m_nYear) * 360 + (d2.m_nMonth - d1.m_nMonth) * 30 + day2 - day1);
			return;
		}

		//--- lookup and reference
		case 8: // ROW
		case 9: // COLUMN
		{
			boolean isRow = m_eFuncNum == 8;
			if (n == 0)
			{
				r = a[i];
				// Without arguments the position comes from the cell being calculated, or else
				// from the relative offsets; positions are zero-based, hence the + 1.
				int pos = ev.m_calcCell != null
					? (isRow ? ev.m_calcCell.m_iRow : ev.m_calcCell.m_iCol)
					: (isRow ? ev.m_iRelativeRowOffset : ev.m_iRelativeColOffset);
				r.setValue(pos + 1);
				return;
			}
			// A non-reference gives the value error, but an error the argument already holds is
			// kept.
			if (!r.isRef() || !r.checkRange())
			{
				if (!r.isError())
					r.setError(CellValue.ERROR_VALUE);
				return;
			}
			r.setValue((isRow ? r.getRow1() : r.getCol1()) + 1);
			return;
		}
		case 76: // ROWS
		case 77: // COLUMNS
		{
			if (!table(ev, r))
				return;
			r.setValue(m_eFuncNum == 76 ? rows(r) : cols(r));
			return;
		}
		case 29: // INDEX
		{
			if (!num(ev, a, i, i + 1))
				return;
			int row = (int) a[i + 1].m_nNumber, col = 0;
			if (n > 2)
			{
				if (!num(ev, a, i, i + 2))
					return;
				col = (int) a[i + 2].m_nNumber;
			}
			if (!table(ev, r))
				return;
			int rows = rows(r), cols = cols(r);
			// a single row or column takes one index for its cells
			if (n == 2 && rows == 1 && cols > 1)
			{
				col = row;
				row = 1;
			}
			// A zero row or column index selects the whole column or row; both zero are allowed
			// only for a reference.
			if (row < 0 || col < 0 || row > rows || col > cols || (row == 0 && col == 0 && !r.isRef()))
			{
				r.setError((short) 4);
				return;
			}
			if (r.isEitherArray())
			{
				CellGrid grid = r.getEitherArray();
				// An array cannot give a whole row or column, so a zero index reads its first one.
				r.copy(grid.getValue(row == 0 ? 0 : row - 1, col == 0 ? 0 : col - 1));
				return;
			}
			int r1 = row == 0 ? r.getRow1() : r.getRow1() + row - 1;
			int r2 = row == 0 ? r.getRow2() : r1;
			// A zero column on a one-column area picks that column; on a wider area it keeps the
			// full width.
			int c1 = col == 0 && cols > 1 ? r.getCol1() : r.getCol1() + Math.max(col, 1) - 1;
			int c2 = col == 0 && cols > 1 ? r.getCol2() : c1;
			if (r1 == r2 && c1 == c2)
				r.setCell(r.m_sheet, r1, c1);
			else
				r.setRange(r.m_sheet, r1, c1, r2, c2);
			return;
		}
		case 78: // OFFSET
		{
			if (!r.isRef() || !r.checkRange())
			{
				if (!r.isError())
					r.setError(CellValue.ERROR_VALUE);
				return;
			}
			for (int k = 1; k < n; k++)
				if (!num(ev, a, i, i + k))
					return;
			// Height and width default to the size of the reference when omitted or empty; the
			// bounds checked are the zero-based last row 1048575 and last column 16383.
			int height = n > 3 && !a[i + 3].isEmpty() ? (int) a[i + 3].m_nNumber : r.getRowCount();
			int width = n > 4 && !a[i + 4].isEmpty() ? (int) a[i + 4].m_nNumber : r.getColCount();
			int r1 = r.getRow1() + (int) a[i + 1].m_nNumber, c1 = r.getCol1() + (int) a[i + 2].m_nNumber;
			if (height < 1 || width < 1 || r1 < 0 || c1 < 0 || r1 + height - 1 > 1048575 || c1 + width - 1 > 16383)
			{
				r.setError((short) 4);
				return;
			}
			if (height == 1 && width == 1)
				r.setCell(r.m_sheet, r1, c1);
			else
				r.setRange(r.m_sheet, r1, c1, r1 + height - 1, c1 + width - 1);
			return;
		}
		case 64: // MATCH
		{
			Operand value = r, range = a[i + 1];
			int type = 1;
			if (n > 2)
			{
				if (!num(ev, a, i, i + 2))
					return;
				// Only the sign of the type counts, giving -1, 0 or 1; the default is 1.
				type = (int) Math.signum(a[i + 2].m_nNumber);
			}
			if (!value.checkValue(ev) || !table(ev, range))
			{
				// When the value fails, its own error is already in r; otherwise the table failed
				// and range holds the error to copy.
				if (!value.isError())
					r.copy(range);
				return;
			}
			int rows = rows(range), cols = cols(range);
			// MATCH searches one row or one column; a wider area gives the NA error.
			if (rows > 1 && cols > 1)
			{
				r.setError(CellValue.ERROR_NA);
				return;
			}
			int count = Math.max(rows, cols);
			int found = find(ev, value, range, count, rows > 1, type);
			if (found < 0)
				r.setError(CellValue.ERROR_NA);
			else
				r.setValue(found + 1);
			return;
		}
		case 101: // HLOOKUP
		case 102: // VLOOKUP
		case 28: // LOOKUP
		{
			Operand value = r, tbl = a[i + 1];
			boolean vertical = m_eFuncNum != 101;
			boolean exact = false;
			int index = 0;
			if (m_eFuncNum != 28)
			{
				if (!num(ev, a, i, i + 2))
					return;
				index = (int) a[i + 2].m_nNumber;
				if (n > 3)
				{
					if (!a[i + 3].checkLogical(ev))
					{
						r.copy(a[i + 3]);
						return;
					}
					// A fourth argument of FALSE asks for an exact match, which is find type 0.
					exact = !a[i + 3].getLogical();
				}
			}
			if (!value.checkValue(ev))
				return;
			if (!table(ev, tbl))
			{
				r.copy(tbl);
				return;
			}
			int rows = rows(tbl), cols = cols(tbl);
			if (m_eFuncNum == 28)
			{
				// LOOKUP searches a vector, or the first row or column of a table, and gives the
				// matching cell of a result vector or of the table's last row or column
				vertical = rows >= cols;
				int count = vertical ? rows : cols;
				int found = find(ev, value, tbl, count, vertical, 1);
				if (found < 0)
				{
					r.setError(CellValue.ERROR_NA);
					return;
				}
				if (n > 2)
				{
					Operand result = a[i + 2];
					if (!table(ev, result))
					{
						r.copy(result);
						return;
					}
					boolean resultVertical = rows(result) >= cols(result);
					// A result vector shorter than the found position gives the NA error.
					if (found >= (resultVertical ? rows(result) : cols(result)))
					{
						r.setError(CellValue.ERROR_NA);
						return;
					}
					r.copy(at(result, resultVertical ? found : 0, resultVertical ? 0 : found));
				}
				else
					r.copy(at(tbl, vertical ? found : rows - 1, vertical ? cols - 1 : found));
				return;
			}
			// An index below 1 is the value error, one beyond the table error code 4.
			if (index < 1)
			{
				r.setError(CellValue.ERROR_VALUE);
				return;
			}
			if (index > (vertical ? cols : rows))
			{
				r.setError((short) 4);
				return;
			}
			int found = find(ev, value, tbl, vertical ? rows : cols, vertical, exact ? 0 : 1);
			if (found < 0)
				r.setError(CellValue.ERROR_NA);
			else
				r.copy(vertical ? at(tbl, found, index - 1) : at(tbl, index - 1, found));
			return;
		}
		case 148: // INDIRECT
		{
			if (!r.checkText(ev))
				return;
			if (n > 1)
			{
				if (!a[i + 1].checkLogical(ev))
				{
					r.copy(a[i + 1]);
					return;
				}
				if (!a[i + 1].getLogical())
				{
					// references of the R1C1 style are not read
					r.setError((short) 4);
					return;
				}
			}
			try
			{
				// the text must be a reference alone
				FormulaRef f = (FormulaRef) ev.m_calcEngine.parse(r.m_text.toString(), ev.m_book, ev.m_sheet,
					ev.m_iRelativeRowOffset, ev.m_iRelativeColOffset, 1048576, null, ev.localeInfo);
				// Evaluating the parsed reference replaces ev.m_val, so the current operand is
				// saved and restored around it. Any exception, including the cast failing when the
				// text is not a reference alone, gives error code 4.
				Operand base = ev.m_val;
				ev.evaluate(f, ev.m_sheet, ev.m_iRelativeRowOffset, ev.m_iRelativeColOffset);
				Operand result = ev.m_val;
				ev.m_val = base;
				if (result.isRef())
					r.copy(result);
				else
					r.setError((short) 4);
			}
			catch (Exception e)
			{
				r.setError((short) 4);
			}
			return;
		}
		case 219: // ADDRESS
		{
			if (!num(ev, a, i, i) || !num(ev, a, i, i + 1))
				return;
			int row = (int) r.m_nNumber, col = (int) a[i + 1].m_nNumber, abs = 1;
			boolean a1 = true;
			if (n > 2 && !a[i + 2].isEmpty())
			{
				if (!num(ev, a, i, i + 2))
					return;
				abs = (int) a[i + 2].m_nNumber;
			}
			if (n > 3 && !a[i + 3].isEmpty())
			{
				if (!a[i + 3].checkLogical(ev))
				{
					r.copy(a[i + 3]);
					return;
				}
				a1 = a[i + 3].getLogical();
			}
			String sheet = null;
			if (n > 4)
			{
				if (!text(ev, a, i, i + 4))
					return;
				sheet = a[i + 4].m_text.toString();
			}
			if (row < 1 || col < 1 || abs < 1 || abs > 4)
			{
				r.setError(CellValue.ERROR_VALUE);
				return;
			}
			// abs 1 makes row and column absolute, 2 the row only, 3 the column only, 4 neither:
			// ADDRESS(2, 3, 2) gives "C$2" and ADDRESS(2, 3, 4, FALSE) gives "R[2]C[3]".
			boolean absRow = abs == 1 || abs == 2, absCol = abs == 1 || abs == 3;
			StringBuilder sb = new StringBuilder();
			if (sheet != null)
				sb.append(sheet).append('!');
			if (a1)
			{
				if (absCol)
					sb.append('$');
				sb.append(columnName(col - 1));
				if (absRow)
					sb.append('$');
				sb.append(row);
			}
			else
			{
				sb.append('R').append(absRow ? "" + row : "[" + row + "]");
				sb.append('C').append(absCol ? "" + col : "[" + col + "]");
			}
			r.setText(sb.toString());
			return;
		}

		//--- conditional sums and counts
		case 345: // SUMIF
		case 346: // COUNTIF
		{
			Operand range = r, criteria = a[i + 1];
			Operand sumRange = m_eFuncNum == 345 && n > 2 ? a[i + 2] : range;
			if (!criteria.checkValue(ev))
			{
				r.copy(criteria);
				return;
			}
			// An empty criterion counts as 0.
			if (criteria.isEmpty())
				criteria.setValue(0.0);
			if (!range.checkRange() || !sumRange.checkRange())
			{
				if (!r.isError())
					r.setError(CellValue.ERROR_VALUE);
				return;
			}
			// The criterion is parsed once into dateConverter, then each cell of the range is
			// matched against it.
			ev.dateConverter.parseCriteria(criteria);
			double sum = 0;
			int count = 0;
			Sheet sumSheet = sumRange.m_sheet;
			int sr = sumRange.getRow1(), sc = sumRange.getCol1();
			ev.tempSheetRange.init(range.m_sheet, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
			if (ev.tempSheetRange.getFirst())
			{
				do
				{
					if (!ev.dateConverter.matches(ev.tempSheetRange.m_cell, ev.m_sheet.m_bLotusEvaluation))
						continue;
					count++;
					if (m_eFuncNum == 345)
					{
						// Only the top-left of the sum range is used: the summed cell sits at the
						// same offset from it as the matching cell from the range's corner.
						SheetCell c = sumSheet.getCell(sr + ev.tempSheetRange.m_nRow - range.getRow1(),
							sc + ev.tempSheetRange.m_nCol - range.getCol1());
						// A missing sum cell adds nothing, while an error in a matched sum cell
						// ends SUMIF with that error.
						if (c == null)
							continue;
						if (c.isError())
						{
							r.setError(c.getError());
							return;
						}
						if (c.isNumber())
							sum += c.m_nNumber;
					}
				}
				while (ev.tempSheetRange.getNext());
			}
			r.setValue(m_eFuncNum == 345 ? sum : count);
			return;
		}

		//--- financial
		case 56: case 57: case 58: case 59: // PV, FV, NPER, PMT
		{
			for (int k = 0; k < n; k++)
				if (!num(ev, a, i, i + k))
					return;
			double rate = r.m_nNumber, x = a[i + 1].m_nNumber, y = a[i + 2].m_nNumber;
			double fv = n > 3 ? a[i + 3].m_nNumber : 0;
			// Any nonzero type counts as 1, payments at the start of each period.
			int type = n > 4 && a[i + 4].m_nNumber != 0 ? 1 : 0;
			double result;
			switch (m_eFuncNum)
			{
			// PV(0.1, 2, -100) is -(-100 * 0.21/0.1)/1.21, about 173.55.
			case 56: // PV(rate, nper, pmt, fv, type)
				result = rate == 0 ? -(y * x + fv)
					: -(fv + y * (1 + rate * type) * (Math.pow(1 + rate, x) - 1) / rate) / Math.pow(1 + rate, x);
				break;
			case 57: // FV(rate, nper, pmt, pv, type)
				result = rate == 0 ? -(fv + y * x)
					: -(fv * Math.pow(1 + rate, x) + y * (1 + rate * type) * (Math.pow(1 + rate, x) - 1) / rate);
				break;
			case 59: // PMT(rate, nper, pv, fv, type)
				if (x == 0)
				{
					r.setError((short) 6);
					return;
				}
				result = rate == 0 ? -(y + fv) / x
					: -(y * Math.pow(1 + rate, x) + fv) * rate / ((1 + rate * type) * (Math.pow(1 + rate, x) - 1));
				break;
			default: // NPER(rate, pmt, pv, fv, type)
				if (rate == 0)
				{
					if (x == 0)
					{
						r.setError((short) 6);
						return;
					}
					result = -(y + fv) / x;
				}
				else
				{
					// NPER solves (1 + rate)^n = (p - fv)/(p + pv), with p = pmt(1 + rate *
					// type)/rate; a ratio that is not positive has no logarithm.
					double p = x * (1 + rate * type) / rate;
					double q = (p - fv) / (p + y);
					if (q <= 0)
					{
						r.setError((short) 6);
						return;
					}
					result = Math.log(q) / Math.log(1 + rate);
				}
				break;
			}
			// Overflow or an undefined power, such as a negative base raised to a fraction, ends
			// as error code 6.
			if (Double.isNaN(result) || Double.isInfinite(result))
				r.setError((short) 6);
			else
				r.setValue(result);
			return;
		}
		case 142: // SLN
		case 143: // SYD
		{
			for (int k = 0; k < n; k++)
				if (!num(ev, a, i, i + k))
					return;
			double cost = r.m_nNumber, salvage = a[i + 1].m_nNumber, life = a[i + 2].m_nNumber;
			if (m_eFuncNum == 142)
			{
				if (life == 0)
					r.setError((short) 2);
				else
					r.setValue((cost - salvage) / life);
				return;
			}
			double per = a[i + 3].m_nNumber;
			// SYD(1000, 100, 3, 1) is 900 * 3 * 2 / 12 = 450.
			if (life <= 0 || per <= 0 || per > life)
				r.setError((short) 6);
			else
				r.setValue((cost - salvage) * (life - per + 1) * 2 / (life * (life + 1)));
			return;
		}

		case 167: // IPMT
		case 168: // PPMT
		{
			for (int k = 0; k < n; k++)
				if (!num(ev, a, i, i + k))
					return;
			double rate = r.m_nNumber, per = a[i + 1].m_nNumber, nper = a[i + 2].m_nNumber, pv = a[i + 3].m_nNumber;
			double fv = n > 4 ? a[i + 4].m_nNumber : 0;
			int type = n > 5 && a[i + 5].m_nNumber != 0 ? 1 : 0;
			// The period must lie between 1 and nper.
			if (per < 1 || per > nper || nper <= 0)
			{
				r.setError((short) 6);
				return;
			}
			double pmt = payment(rate, nper, pv, fv, type);
			// the interest is the rate on the balance left after the payments before this one
			double ipmt;
			if (per == 1)
				ipmt = type == 1 ? 0 : -pv * rate;
			else if (type == 1)
				ipmt = (-future(rate, per - 2, pmt, pv, 1) - pmt) * rate;
			else
				ipmt = -future(rate, per - 1, pmt, pv, 0) * rate;
			// PPMT is the payment less its interest part.
			r.setValue(m_eFuncNum == 167 ? ipmt : pmt - ipmt);
			return;
		}
		case 60: // RATE
		{
			for (int k = 0; k < n; k++)
				if (!num(ev, a, i, i + k))
					return;
			double nper = r.m_nNumber, pmt = a[i + 1].m_nNumber, pv = a[i + 2].m_nNumber;
			double fv = n > 3 ? a[i + 3].m_nNumber : 0;
			int type = n > 4 && a[i + 4].m_nNumber != 0 ? 1 : 0;
			double rate = n > 5 ? a[i + 5].m_nNumber : 0.1;
			// Newton's method with a forward difference of 1e-7, for up to 100 steps; a step under
			// 1e-10 ends it, and no convergence gives error code 6.
			for (int k = 0; k < 100; k++)
			{
				double f = pv * Math.pow(1 + rate, nper) + pmt * (1 + rate * type) * (Math.pow(1 + rate, nper) - 1) / rate + fv;
				double h = 1e-7;
				double r2 = rate + h;
				double f2 = pv * Math.pow(1 + r2, nper) + pmt * (1 + r2 * type) * (Math.pow(1 + r2, nper) - 1) / r2 + fv;
				double step = f * h / (f2 - f);
				rate -= step;
				if (Math.abs(step) < 1e-10)
				{
					r.setValue(rate);
					return;
				}
			}
			r.setError((short) 6);
			return;
		}
		case 62: // IRR
		{
			double guess = 0.1;
			if (n > 1)
			{
				if (!num(ev, a, i, i + 1))
					return;
				guess = a[i + 1].m_nNumber;
			}
			if (!r.checkROArray())
				return;
			sheet.core.CellGrid g = r.m_roArray;
			java.util.ArrayList<Double> flows = new java.util.ArrayList<Double>();
			// Only numeric cells are cash flows; the first is at t = 0 and is not discounted.
			for (int row = 0; row < g.getRowCount(); row++)
				for (int col = 0; col < g.getColCount(); col++)
					if (g.getValue(row, col).isNumber())
						flows.add(g.getValue(row, col).m_nNumber);
			double rate = guess;
			for (int k = 0; k < 100; k++)
			{
				double f = 0, df = 0;
				for (int t = 0; t < flows.size(); t++)
				{
					f += flows.get(t) / Math.pow(1 + rate, t);
					df -= t * flows.get(t) / Math.pow(1 + rate, t + 1);
				}
				// A zero derivative ends the loop, leaving error code 6.
				if (df == 0)
					break;
				double step = f / df;
				rate -= step;
				if (Math.abs(step) < 1e-10)
				{
					r.setValue(rate);
					return;
				}
			}
			r.setError((short) 6);
			return;
		}
		case 61: // MIRR
		{
			if (!num(ev, a, i, i + 1) || !num(ev, a, i, i + 2))
				return;
			double finance = a[i + 1].m_nNumber, reinvest = a[i + 2].m_nNumber;
			if (!r.checkROArray())
				return;
			sheet.core.CellGrid g = r.m_roArray;
			java.util.ArrayList<Double> flows = new java.util.ArrayList<Double>();
			for (int row = 0; row < g.getRowCount(); row++)
				for (int col = 0; col < g.getColCount(); col++)
					if (g.getValue(row, col).isNumber())
						flows.add(g.getValue(row, col).m_nNumber);
			int count = flows.size();
			double pos = 0, neg = 0;
			// Positive flows are compounded to the last period at the reinvest rate, negatives
			// discounted to the first at the finance rate. Flows -100 and 121 give (121/100)^1 - 1
			// = 0.21.
			for (int t = 0; t < count; t++)
			{
				double v = flows.get(t);
				if (v > 0)
					pos += v * Math.pow(1 + reinvest, count - 1 - t);
				else
					neg += v / Math.pow(1 + finance, t);
			}
			// Flows all of one sign, or fewer than two, give error code 2.
			if (pos == 0 || neg == 0 || count < 2)
				r.setError((short) 2);
			else
				r.setValue(Math.pow(-pos / neg, 1.0 / (count - 1)) - 1);
			return;
		}
		case 247: // DB
		{
			for (int k = 0; k < n; k++)
				if (!num(ev, a, i, i + k))
					return;
			double cost = r.m_nNumber, salvage = a[i + 1].m_nNumber, life = a[i + 2].m_nNumber, period = a[i + 3].m_nNumber;
			double month = n > 4 ? a[i + 4].m_nNumber : 12;
			if (cost < 0 || salvage < 0 || life <= 0 || period <= 0 || month < 1 || month > 12
				|| period > life + (month < 12 ? 1 : 0))
			{
				r.setError((short) 6);
				return;
			}
			// the rate is rounded to three places, and the first and last years are partial
			double rate = cost == 0 ? 0 : round(1 - Math.pow(salvage / cost, 1 / life), 3, RoundingMode.HALF_UP);
			double total = cost * rate * month / 12, dep = total;
			// Each year depreciates the value still left; year life + 1 takes the months the first
			// year left out.
			for (int k = 2; k <= (int) period; k++)
			{
				dep = k == (int) life + 1 ? (cost - total) * rate * (12 - month) / 12 : (cost - total) * rate;
				total += dep;
			}
			r.setValue(dep);
			return;
		}
		case 222: // VDB
		{
			for (int k = 0; k < Math.min(n, 6); k++)
				if (!num(ev, a, i, i + k))
					return;
			boolean noSwitch = false;
			if (n > 6)
			{
				if (!a[i + 6].checkLogical(ev))
				{
					r.copy(a[i + 6]);
					return;
				}
				noSwitch = a[i + 6].getLogical();
			}
			double cost = r.m_nNumber, salvage = a[i + 1].m_nNumber, life = a[i + 2].m_nNumber;
			double start = a[i + 3].m_nNumber, end = a[i + 4].m_nNumber;
			double factor = n > 5 ? a[i + 5].m_nNumber : 2;
			if (cost < 0 || salvage < 0 || life <= 0 || start < 0 || end < start || end > life || factor <= 0)
			{
				r.setError((short) 6);
				return;
			}
			// depreciation period by period, by declining balance until straight line gives more
			double value = cost, total = 0;
			boolean straight = false;
			double straightAmount = 0;
			// The straight-line switch is one-way, and a fraction of a period at start or end
			// counts in proportion.
			for (int k = 0; k < (int) Math.ceil(end); k++)
			{
				double dep;
				if (straight)
					dep = straightAmount;
				else
				{
					dep = Math.min(value * factor / life, Math.max(value - salvage, 0));
					// sl spreads the value still above salvage over the periods left.
					double sl = (value - salvage) / (life - k);
					if (!noSwitch && sl > dep)
					{
						straight = true;
						straightAmount = sl;
						dep = sl;
					}
				}
				// only the part of the period between start and end counts
				double from = Math.max(start, k), to = Math.min(end, k + 1);
				if (to > from)
					total += dep * (to - from);
				value -= dep;
			}
			r.setValue(total);
			return;
		}
		case 144: // DDB
		{
			for (int k = 0; k < n; k++)
				if (!num(ev, a, i, i + k))
					return;
			double cost = r.m_nNumber, salvage = a[i + 1].m_nNumber, life = a[i + 2].m_nNumber, period = a[i + 3].m_nNumber;
			double factor = n > 4 ? a[i + 4].m_nNumber : 2;
			if (cost < 0 || salvage < 0 || life <= 0 || period <= 0 || period > life || factor <= 0)
			{
				r.setError((short) 6);
				return;
			}
			double value = cost, dep = 0;
			// The period is rounded up, and each period takes the smaller of the declining amount
			// and the value above salvage: DDB(1000, 100, 5, 1) is 400, period 2 is 240.
			for (int k = 1; k <= (int) Math.ceil(period); k++)
			{
				dep = Math.min(value * factor / life, Math.max(value - salvage, 0));
				value -= dep;
			}
			r.setValue(dep);
			return;
		}

		//--- functions that a formula names like add-ins
		case 255:
		{
			// The first operand must hold a function; an error it holds is kept, anything else
			// gives error code 5.
			if (!r.isFunction())
			{
				if (!r.isError())
					r.setError((short) 5);
				return;
			}
			FormulaFunction2 func = r.m_func;
			Operand first = a[i + 1];
			// Making a[i + 1] the current value makes the called function read its arguments from
			// there, as those in ArrayBase and AxisHost do; its result is then copied into a[i].
			ev.m_val = first;
			func.evaluate(ev, n - 1);
			r.copy(first);
			return;
		}
		default:
			super.evaluate(ev, a, i, n);
			return;
		}
	}

	//=========================================================================
	// HELPERS
	//=========================================================================

	// arg k as a number; when it cannot be one its error becomes the result
	static boolean num(FormulaEvaluator ev, Operand[] a, int i, int k)
	{
		if (a[k].checkNumber(ev))
			return true;
		// When k is i, the failed operand is the result already and needs no copy.
		if (k != i)
			a[i].copy(a[k]);
		return false;
	}

	// arg k as text; when it cannot be text its error becomes the result
	private static boolean text(FormulaEvaluator ev, Operand[] a, int i, int k)
	{
		if (a[k].checkText(ev))
			return true;
		if (k != i)
			a[i].copy(a[k]);
		return false;
	}

	// writes the value of r formatted by the number format pattern as text into r
	private static void format(FormulaEvaluator ev, Operand r, MutableText pattern)
	{
		sheet.core.NumberFormatSpec spec = new sheet.core.NumberFormatSpec();
		sheet.core.FormatBuffer out = new sheet.core.FormatBuffer();
		// A pattern that fails to parse, or a value it cannot format, gives the value error.
		if (!spec.parse(ev.m_calcEngine.m_group, pattern, new int[1], ev.localeInfo)
			|| !spec.format(ev.m_calcEngine.m_group, r, out))
		{
			r.setError(CellValue.ERROR_VALUE);
			return;
		}
		r.setText(out.toString());
	}

	// the payment per period that pays off pv (and leaves fv) over nper periods
	private static double payment(double rate, double nper, double pv, double fv, int type)
	{
		if (rate == 0)
			return -(pv + fv) / nper;
		double g = Math.pow(1 + rate, nper);
		return -(pv * g + fv) * rate / ((1 + rate * type) * (g - 1));
	}

	// the balance after periods payments of pmt on pv
	private static double future(double rate, double periods, double pmt, double pv, int type)
	{
		if (rate == 0)
			return pv + pmt * periods;
		double g = Math.pow(1 + rate, periods);
		return pv * g + pmt * (1 + rate * type) * (g - 1) / rate;
	}

	// the functions of one number
	private void math1(Operand r)
	{
		double x = r.m_nNumber;
		double y;
		switch (m_eFuncNum)
		{
		case 15: y = Math.sin(x); break;
		case 16: y = Math.cos(x); break;
		case 17: y = Math.tan(x); break;
		case 18: y = Math.atan(x); break;
		// Inputs outside a function's domain become NaN, which the end of math1 turns into error
		// code 6.
		case 20: y = x < 0 ? Double.NaN : Math.sqrt(x); break;
		case 21: y = Math.exp(x); break;
		case 22: y = x <= 0 ? Double.NaN : Math.log(x); break;
		case 23: y = x <= 0 ? Double.NaN : Math.log10(x); break;
		case 24: y = Math.abs(x); break;
		case 25: y = Math.floor(x); break;
		case 26: y = Math.signum(x); break;
		case 98: y = Math.abs(x) > 1 ? Double.NaN : Math.asin(x); break;
		case 99: y = Math.abs(x) > 1 ? Double.NaN : Math.acos(x); break;
		case 229: y = Math.sinh(x); break;
		case 230: y = Math.cosh(x); break;
		case 231: y = Math.tanh(x); break;
		case 232: y = Math.log(x + Math.sqrt(x * x + 1)); break;
		case 233: y = x < 1 ? Double.NaN : Math.log(x + Math.sqrt(x * x - 1)); break;
		case 234: y = Math.abs(x) >= 1 ? Double.NaN : 0.5 * Math.log((1 + x) / (1 - x)); break;
		case 184: // FACT
			// Above 170 the product overflows a double; x is truncated, so FACT(5.9) is 120.
			if (x < 0 || x > 170)
				y = Double.NaN;
			else
			{
				y = 1;
				for (int k = 2; k <= (int) x; k++)
					y *= k;
			}
			break;
		case 279: // EVEN
			// EVEN rounds away from zero to an even number: 3 gives 4, -3 gives -4, 2 stays 2.
			y = Math.signum(x) * Math.ceil(Math.abs(x) / 2) * 2;
			break;
		default: // ODD
		{
			// ODD rounds away from zero to an odd number: 2 gives 3, -2 gives -3, and 0 gives 1.
			double m = Math.ceil(Math.abs(x));
			if (m % 2 == 0)
				m++;
			y = Math.signum(x) * m;
			if (x == 0)
				y = 1;
			break;
		}
		}
		if (Double.isNaN(y) || Double.isInfinite(y))
			r.setError((short) 6);
		else
			r.setValue(y);
	}

	static double round(double x, int digits, RoundingMode mode)
	{
		if (Double.isNaN(x) || Double.isInfinite(x))
			return x;
		// BigDecimal.valueOf rounds the shortest decimal form of the double, so 2.675 at two
		// places gives 2.68.
		return BigDecimal.valueOf(x).setScale(digits, mode).doubleValue();
	}

	private static String proper(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		boolean up = true;
		for (int k = 0; k < s.length(); k++)
		{
			char c = s.charAt(k);
			sb.append(up ? Character.toUpperCase(c) : Character.toLowerCase(c));
			// A capital follows any non-letter: "o'neil 2nd" becomes "O'Neil 2Nd".
			up = !Character.isLetter(c);
		}
		return sb.toString();
	}

	static String columnName(int col)
	{
		StringBuilder sb = new StringBuilder();
		// Zero-based columns in bijective base 26: 27 becomes 28, giving 'B' and then 'A', "AB".
		for (col++; col > 0; col = (col - 1) / 26)
			sb.insert(0, (char) ('A' + (col - 1) % 26));
		return sb.toString();
	}

	/** A pattern of ? and * (~ quotes the next character) as a case-insensitive expression. */
	static Pattern wildcard(String pattern)
	{
		StringBuilder re = new StringBuilder();
		StringBuilder lit = new StringBuilder();
		for (int k = 0; k < pattern.length(); k++)
		{
			char c = pattern.charAt(k);
			// A ~ at the end of the pattern is taken as itself.
			if (c == '~' && k + 1 < pattern.length())
				lit.append(pattern.charAt(++k));
			else if (c == '?' || c == '*')
			{
				if (lit.length() > 0)
					re.append(Pattern.quote(lit.toString()));
				lit.setLength(0);
				re.append(c == '?' ? "." : ".*");
			}
			else
				lit.append(c);
		}
		if (lit.length() > 0)
			re.append(Pattern.quote(lit.toString()));
		// DOTALL lets ? and * match line breaks too.
		return Pattern.compile(re.toString(),
			Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	// makes t a cell, area or array that can be read by position
	private static boolean table(FormulaEvaluator ev, Operand t)
	{
		// Arrays are used as they are, references must form a range, and other values become a
		// read-only array.
		if (t.isEitherArray())
			return true;
		if (t.isRef())
			return t.checkRange();
		return t.checkROArray();
	}

	private static int rows(Operand t)
	{
		return t.isEitherArray() ? t.getEitherArray().getRowCount() : t.getRowCount();
	}

	private static int cols(Operand t)
	{
		return t.isEitherArray() ? t.getEitherArray().getColCount() : t.getColCount();
	}

	// the value at row r and column c of a table
	private static CellValue at(Operand t, int r, int c)
	{
		if (t.isEitherArray())
			return t.getEitherArray().getValue(r, c);
		// A cell that does not exist reads as an empty value.
		SheetCell cell = t.m_sheet == null ? null : t.m_sheet.getCell(t.getRow1() + r, t.getCol1() + c);
		return cell != null ? cell : new CellValue();
	}

	/**
	 * The position of value along the first column (vertical) or row of t, or -1. Type 0 finds an
	 * equal value (text ignoring case, with wildcards); 1 the last value not greater in a list
	 * sorted upward; -1 the last value not smaller in a list sorted downward.
	 */
	private static int find(FormulaEvaluator ev, CellValue value, Operand t, int count, boolean vertical, int type)
	{
		// Wildcards apply only to an exact match of text.
		Pattern pattern = type == 0 && value.isText() ? wildcard(value.m_text.toString()) : null;
		int last = -1;
		for (int k = 0; k < count; k++)
		{
			CellValue v = vertical ? at(t, k, 0) : at(t, 0, k);
			if (type == 0)
			{
				if (pattern != null)
				{
					if (v.isText() && pattern.matcher(v.m_text.toString()).matches())
						return k;
				}
				else if (v.m_eType == value.m_eType && v.compare(ev.m_calcEngine.m_group, value, false, true) == 0)
					return k;
				continue;
			}
			// an approximate match compares values of the same kind only
			boolean sameKind = value.isNumber() ? v.isNumber() : value.isText() ? v.isText() : v.m_eType == value.m_eType;
			if (!sameKind)
				continue;
			int cmp = v.compare(ev.m_calcEngine.m_group, value, false, true);
			if (type > 0 ? cmp <= 0 : cmp >= 0)
				last = k;
			else
				break;
		}
		return last;
	}

	/** A plain sum of the numbers. */
	private static final class Sum extends StatAccumulator
	{
		double sum;

		@Override
		void init()
		{
			sum = 0;
		}

		@Override
		void enumerate(double value)
		{
			sum += value;
		}

		@Override
		void finish(Operand result)
		{
			result.setValue(sum);
		}
	}

	/** The net present value of values one period apart, at a rate per period. */
	private static final class Npv extends StatAccumulator
	{
		final double rate;
		double value;
		double factor;

		Npv(double rate)
		{
			this.rate = rate;
		}

		@Override
		void init()
		{
			value = 0;
			factor = 1;
		}

		@Override
		void enumerate(double v)
		{
			// The first value is already discounted one period, at factor 1 + rate.
			factor *= 1 + rate;
			value += v / factor;
		}

		@Override
		void finish(Operand result)
		{
			// A non-finite sum gives error code 2.
			if (Double.isNaN(value) || Double.isInfinite(value))
				result.setError((short) 2);
			else
				result.setValue(value);
		}
	}
}
