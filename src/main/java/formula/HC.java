/*
 * Evaluates the statistical and matrix formula functions whose numbers are in NUMBERS. Building
 * the package-visible instance creates one copy for each registered entry, and each copy keeps
 * that entry's number and flags. evaluate switches on the function number. Many cases pass the
 * operands to another function object; the rest are computed here from numbers gathered by
 * numbers, flat or matrix, and any other number goes to the superclass. The helpers report a
 * failure by writing an error into a[i] and returning null, so a case only needs to return.
 */
package formula;

import java.util.Arrays;

import sheet.core.CellGrid;
import sheet.core.CellValue;

/**
 * The statistical and array functions: regression and correlation of paired values, ranks and
 * percentiles, means and deviations, the A variants that count text and logicals, and matrix
 * arithmetic. Loaded on first use of one of them; it replaces the registered entries with its own.
 */
class HC
	extends FormulaFunction2
{
	private static final int[] NUMBERS = {
		49, 50, 51, 52, 83, 163, 164, 165, 216, 227, 252, 269, 303, 304, 305, 307, 308, 309, 311,
		312, 313, 314, 315, 317, 318, 319, 320, 322, 323, 325, 326, 327, 328, 329, 330, 331, 361,
		362, 363, 364, 365, 366, 367
	};

	/**
	 * Walks NUMBERS and builds one copy of each registered entry; numbers with no entry are
	 * skipped, and the copies are not stored in this class.
	 */
	HC()
	{
		for (int i = 0; i < NUMBERS.length; i++)
		{
			FormulaFunction2 original = m_funcs[NUMBERS[i]];
			if (original != null)
				new HC(original);
		}
	}

	/**
	 * Takes the number of the given entry and copies six of its flag fields, so the copy is
	 * flagged like the entry it is built from.
	 */
	private HC(FormulaFunction2 original)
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
		evaluate(ev, a, i, m_nMinArgs);
	}

	@Override
	public void evaluate(FormulaEvaluator ev, Operand[] a, int i, int n)
	{
		// a[i] is both the first argument and the result slot, so each case reads what it needs
		// from it before writing a result there.
		Operand r = a[i];
		switch (m_eFuncNum)
		{
		case 325: // LARGE
			new LargeFunction().evaluate(ev, a, i);
			return;
		case 326: // SMALL
			new KthValueFunction().evaluate(ev, a, i);
			return;
		case 252: // FREQUENCY
			new FrequencyFunction().evaluate(ev, a, i);
			return;
		case 307: // CORREL
		case 312: // PEARSON
			new Correlation().evaluate(ev, a, i);
			return;
		case 313: // RSQ
			new Correlation().evaluate(ev, a, i);
			// RSQ squares the correlation, so 0.8 becomes 0.64; an error left by the correlation
			// passes through unchanged.
			if (r.isNumber())
				r.setValue(r.m_nNumber * r.m_nNumber);
			return;
		case 315: // SLOPE
			new LinearFit().evaluate(ev, a, i);
			return;
		case 311: // INTERCEPT
			new AssignValueFunction().evaluate(ev, a, i);
			return;
		case 309: // FORECAST
			new LinearTransform().evaluate(ev, a, i);
			return;
		case 314: // STEYX
			new StdevFunc().evaluate(ev, a, i);
			return;
		case 308: // COVAR
			new Covariance().evaluate(ev, a, i);
			return;
		case 303: // SUMXMY2
			new SumSquaredDiff().evaluate(ev, a, i);
			return;
		case 304: // SUMX2MY2
			new SumX2MY2Accumulator().evaluate(ev, a, i);
			return;
		case 305: // SUMX2PY2
			new SumX2PY2Accumulator().evaluate(ev, a, i);
			return;
		case 319: // GEOMEAN
			new GeometricMean().evaluate(ev, a, i, n);
			return;
		case 320: // HARMEAN
			new HarmonicMean().evaluate(ev, a, i, n);
			return;
		case 322: // KURT
			new KurtosisFunction().evaluate(ev, a, i, n);
			return;
		case 323: // SKEW
			new SkewAggregator().evaluate(ev, a, i, n);
			return;
		case 269: // AVEDEV
			new AverageAggregator().evaluate(ev, a, i, n);
			return;
		case 318: // DEVSQ
			new VarianceAggregate().evaluate(ev, a, i, n);
			return;
		case 361: // AVERAGEA
			new AverageFunction().evaluate(ev, a, i, n);
			return;
		case 362: // MAXA
			new MaxFunction().evaluate(ev, a, i, n);
			return;
		case 363: // MINA
			new MinFunction().evaluate(ev, a, i, n);
			return;
		case 365: // VARPA
			ev.aggregate(new VarianceAggregator(), n, i, true);
			return;
		case 364: // STDEVPA
			ev.aggregate(new StDevPopFunction(), n, i, true);
			return;
		case 367: // VARA
		case 366: // STDEVA
			new VarianceFunction().evaluate(ev, a, i, n);
			if (m_eFuncNum == 366 && r.isNumber())
				r.setValue(Math.sqrt(r.m_nNumber));
			return;
		case 227: // MEDIAN
		{
			double[] v = numbers(ev, a, i, n);
			if (v == null)
				return;
			int k = v.length;
			// v is sorted, so the median is the middle value or the mean of the two middle ones:
			// {1,3,5} gives 3, and {1,2,3,4} gives (2 + 3) / 2 = 2.5.
			r.setValue(k % 2 == 1 ? v[k / 2] : (v[k / 2 - 1] + v[k / 2]) / 2);
			return;
		}
		case 330: // MODE
		{
			double[] v = numbers(ev, a, i, n);
			if (v == null)
				return;
			double best = 0;
			// Because bestCount starts at 1, a value must occur at least twice to win; with no
			// repeated value the result is #N/A. Equal values sit side by side after the sort, so
			// each run is counted in one pass.
			int bestCount = 1;
			for (int k = 0; k < v.length;)
			{
				int m = k;
				while (m < v.length && v[m] == v[k])
					m++;
				// The strict comparison keeps the first run among equal counts, which is the
				// smallest value: {1,2,2,3,3} gives 2.
				if (m - k > bestCount)
				{
					bestCount = m - k;
					best = v[k];
				}
				k = m;
			}
			if (bestCount < 2)
				r.setError(CellValue.ERROR_NA);
			else
				r.setValue(best);
			return;
		}
		case 328: // PERCENTILE
		case 327: // QUARTILE
		case 331: // TRIMMEAN
		{
			Operand p = a[i + 1];
			if (!p.checkNumber(ev))
			{
				r.copy(p);
				return;
			}
			double k = p.m_nNumber;
			double[] v = numbers(ev, a, i, 1);
			if (v == null)
				return;
			if (m_eFuncNum == 331)
			{
				if (k < 0 || k >= 1)
				{
					r.setError((short) 6);
					return;
				}
				// cut values are dropped from each end. With 10 values and k = 0.25, floor(1.25) =
				// 1, so the mean of the middle 8 is taken. Since k < 1, cut is less than half the
				// count, so at least one value always remains.
				int cut = (int) Math.floor(v.length * k / 2);
				double sum = 0;
				for (int m = cut; m < v.length - cut; m++)
					sum += v[m];
				r.setValue(sum / (v.length - 2 * cut));
				return;
			}
			if (m_eFuncNum == 327)
			{
				k = Math.floor(k);
				if (k < 0 || k > 4)
				{
					r.setError((short) 6);
					return;
				}
				k /= 4;
			}
			if (k < 0 || k > 1)
			{
				r.setError((short) 6);
				return;
			}
			// Interpolates linearly between neighbours: {10,20,30,40} with k = 0.5 gives pos 1.5,
			// lo 1, and 20 + 0.5 * 10 = 25. At k = 1, pos is the last index and no value above it
			// is read.
			double pos = k * (v.length - 1);
			int lo = (int) Math.floor(pos);
			r.setValue(lo + 1 < v.length ? v[lo] + (pos - lo) * (v[lo + 1] - v[lo]) : v[lo]);
			return;
		}
		case 216: // RANK
		{
			if (!r.checkNumber(ev))
				return;
			double x = r.m_nNumber;
			boolean ascending = false;
			if (n > 2)
			{
				if (!a[i + 2].checkNumber(ev))
				{
					r.copy(a[i + 2]);
					return;
				}
				ascending = a[i + 2].m_nNumber != 0;
			}
			double[] v = numbers(ev, a, i + 1, 1);
			if (v == null)
			{
				// numbers writes its error into the slot it collects from, here a[i + 1], so that
				// error is copied into the result.
				r.copy(a[i + 1]);
				return;
			}
			int rank = 1;
			boolean found = false;
			// The rank is one plus the count of values ahead of x, so duplicates share a rank: x =
			// 3 in {5,3,3,1}, ranked descending, gives 2.
			for (int k = 0; k < v.length; k++)
			{
				if (v[k] == x)
					found = true;
				else if (ascending ? v[k] < x : v[k] > x)
					rank++;
			}
			if (found)
				r.setValue(rank);
			else
				r.setError(CellValue.ERROR_NA);
			return;
		}
		case 329: // PERCENTRANK
		{
			Operand xv = a[i + 1];
			if (!xv.checkNumber(ev))
			{
				r.copy(xv);
				return;
			}
			double x = xv.m_nNumber;
			int digits = 3;
			if (n > 2)
			{
				if (!a[i + 2].checkNumber(ev))
				{
					r.copy(a[i + 2]);
					return;
				}
				digits = (int) a[i + 2].m_nNumber;
				if (digits < 1)
				{
					r.setError((short) 6);
					return;
				}
			}
			double[] v = numbers(ev, a, i, 1);
			if (v == null)
				return;
			// A value outside the list's range gives #N/A. A single-value list ranks its value 1,
			// which also keeps the later division by v.length - 1 from dividing by zero.
			if (x < v[0] || x > v[v.length - 1])
			{
				r.setError(CellValue.ERROR_NA);
				return;
			}
			if (v.length == 1)
			{
				r.setValue(1.0);
				return;
			}
			int below = 0;
			// below counts the values smaller than x. Because x lies within the range, a
			// non-matching below is at least 1 and less than the length, so both neighbours exist.
			// An exact match ranks by its first position: x = 2 in {1,2,2,4} gives 1 / 3.
			while (below < v.length && v[below] < x)
				below++;
			double rank;
			if (below < v.length && v[below] == x)
				rank = below / (double) (v.length - 1);
			else
			{
				// between two values the rank is interpolated
				double lo = v[below - 1], hi = v[below];
				// For {1,2,4,5} and x = 3, below is 2 and the neighbours are 2 and 4, so the rank
				// is (1 + 0.5) / 3 = 0.5.
				rank = (below - 1 + (x - lo) / (hi - lo)) / (v.length - 1);
			}
			double f = Math.pow(10, digits);
			// Truncates to digits places rather than rounding, so 1/3 with 3 digits gives 0.333.
			// The small addend keeps a value computed just below an exact boundary from losing a
			// digit.
			r.setValue(Math.floor(rank * f + 1e-9) / f);
			return;
		}
		case 317: // PROB
		{
			double[] x = flat(ev, a, i, i), p = flat(ev, a, i, i + 1);
			if (x == null || p == null)
				return;
			if (!a[i + 2].checkNumber(ev) || (n > 3 && !a[i + 3].checkNumber(ev)))
			{
				r.copy(a[i + 2].isError() ? a[i + 2] : a[i + 3]);
				return;
			}
			// Without an upper bound, the range is the single value lower, so only the probability
			// of that exact value is summed.
			double lower = a[i + 2].m_nNumber, upper = n > 3 ? a[i + 3].m_nNumber : lower;
			if (x.length != p.length)
			{
				r.setError(CellValue.ERROR_NA);
				return;
			}
			double sum = 0, total = 0;
			for (int k = 0; k < x.length; k++)
			{
				// Each probability must lie in [0, 1], and together they must sum to 1 within
				// 1e-9, or the result is error 6. For x = {1,2,3}, p = {0.2,0.3,0.5} and bounds 2
				// and 3, the result is 0.8.
				if (p[k] < 0 || p[k] > 1)
				{
					r.setError((short) 6);
					return;
				}
				total += p[k];
				if (x[k] >= lower && x[k] <= upper)
					sum += p[k];
			}
			if (Math.abs(total - 1) > 1e-9)
				r.setError((short) 6);
			else
				r.setValue(sum);
			return;
		}
		case 49: // LINEST
		case 50: // TREND
		case 51: // LOGEST
		case 52: // GROWTH
		{
			// LOGEST and GROWTH fit a line to ln y, and exp turns the results back.
			boolean exponential = m_eFuncNum == 51 || m_eFuncNum == 52;
			double[] y = flat(ev, a, i, i);
			if (y == null)
				return;
			double[] x;
			if (n > 1 && !a[i + 1].isEmpty())
			{
				x = flat(ev, a, i, i + 1);
				if (x == null)
					return;
			}
			else
			{
				x = new double[y.length];
				for (int k = 0; k < x.length; k++)
					x[k] = k + 1;
			}
			// For LINEST and LOGEST the const flag follows y and x; for TREND and GROWTH it comes
			// after the new x values.
			int constArg = m_eFuncNum == 49 || m_eFuncNum == 51 ? 2 : 3;
			boolean withConst = true;
			if (n > constArg && !a[i + constArg].isEmpty())
			{
				if (!a[i + constArg].checkLogical(ev))
				{
					r.copy(a[i + constArg]);
					return;
				}
				withConst = a[i + constArg].getLogical();
			}
			if (x.length != y.length || y.length == 0)
			{
				r.setError((short) 4);
				return;
			}
			double sx = 0, sy = 0, sxx = 0, sxy = 0;
			for (int k = 0; k < y.length; k++)
			{
				double yk = y[k];
				if (exponential)
				{
					if (yk <= 0)
					{
						r.setError((short) 6);
						return;
					}
					yk = Math.log(yk);
				}
				sx += x[k];
				sy += yk;
				sxx += x[k] * x[k];
				sxy += x[k] * yk;
			}
			int count = y.length;
			double slope, intercept;
			if (withConst)
			{
				// Least squares example: x = {1,2,3} and y = {2,4,6} give sx 6, sy 12, sxx 14 and
				// sxy 28, so d = 42 - 36 = 6, slope = (84 - 72) / 6 = 2 and intercept 0. d is zero
				// when all x are equal.
				double d = count * sxx - sx * sx;
				if (d == 0)
				{
					r.setError((short) 2);
					return;
				}
				slope = (count * sxy - sx * sy) / d;
				intercept = (sy - slope * sx) / count;
			}
			else
			{
				if (sxx == 0)
				{
					r.setError((short) 2);
					return;
				}
				slope = sxy / sxx;
				intercept = 0;
			}
			if (m_eFuncNum == 49 || m_eFuncNum == 51)
			{
				CellGrid g = r.makeRWArray(1, 2);
				g.getValue(0, 0).setValue(exponential ? Math.exp(slope) : slope);
				g.getValue(0, 1).setValue(exponential ? Math.exp(intercept) : intercept);
				return;
			}
			// the values predicted for the new x, or for the known x
			double[] nx = x;
			Operand newX = n > 2 && !a[i + 2].isEmpty() ? a[i + 2] : null;
			// The result takes the shape of the new x grid. Without new x, it is a column when y
			// is a single column and a row otherwise, filled row by row.
			int rows = 1, cols = x.length;
			if (newX != null)
			{
				nx = flat(ev, a, i, i + 2);
				if (nx == null)
					return;
				rows = newX.m_roArray.getRowCount();
				cols = newX.m_roArray.getColCount();
			}
			else if (a[i].isEitherArray() && a[i].getEitherArray().getColCount() == 1)
			{
				rows = x.length;
				cols = 1;
			}
			CellGrid g = r.makeRWArray(rows, cols);
			for (int k = 0; k < nx.length; k++)
			{
				double v = intercept + slope * nx[k];
				g.getValue(k / cols, k % cols).setValue(exponential ? Math.exp(v) : v);
			}
			return;
		}
		case 83: // TRANSPOSE
		{
			if (!r.checkROArray())
				return;
			CellGrid src = r.m_roArray;
			// The transposed grid is built separately and copied into r only after every source
			// cell is read, because the source is r's own array.
			CellGrid dst = new CellGrid();
			dst.setSize(src.getColCount(), src.getRowCount());
			for (int row = 0; row < src.getRowCount(); row++)
				for (int col = 0; col < src.getColCount(); col++)
					dst.getValue(col, row).copy(src.getValue(row, col));
			r.makeRWArray().copy(dst);
			return;
		}
		case 165: // MMULT
		{
			double[][] x = matrix(ev, a, i, i), y = matrix(ev, a, i, i + 1);
			if (x == null || y == null)
				return;
			// The first matrix's column count must equal the second's row count; a 2 x 3 times a 3
			// x 1 gives a 2 x 1 result.
			if (x[0].length != y.length)
			{
				r.setError(CellValue.ERROR_VALUE);
				return;
			}
			CellGrid g = r.makeRWArray(x.length, y[0].length);
			for (int row = 0; row < x.length; row++)
				for (int col = 0; col < y[0].length; col++)
				{
					double s = 0;
					for (int k = 0; k < y.length; k++)
						s += x[row][k] * y[k][col];
					g.getValue(row, col).setValue(s);
				}
			return;
		}
		case 163: // MDETERM
		case 164: // MINVERSE
		{
			double[][] x = matrix(ev, a, i, i);
			if (x == null)
				return;
			int size = x.length;
			if (size != x[0].length)
			{
				r.setError(CellValue.ERROR_VALUE);
				return;
			}
			// Gauss-Jordan elimination with partial pivoting reduces x to the identity while
			// applying the same row steps to inv, which starts as the identity and so ends as the
			// inverse. det gathers the product of the pivots.
			double[][] inv = new double[size][size];
			for (int k = 0; k < size; k++)
				inv[k][k] = 1;
			double det = 1;
			for (int col = 0; col < size; col++)
			{
				int pivot = col;
				for (int row = col + 1; row < size; row++)
					if (Math.abs(x[row][col]) > Math.abs(x[pivot][col]))
						pivot = row;
				// A zero at the largest entry in the column means the matrix is singular: det
				// becomes 0 and elimination stops. MDETERM then returns 0, and MINVERSE gives
				// error 6.
				if (x[pivot][col] == 0)
				{
					det = 0;
					break;
				}
				if (pivot != col)
				{
					double[] t = x[pivot]; x[pivot] = x[col]; x[col] = t;
					t = inv[pivot]; inv[pivot] = inv[col]; inv[col] = t;
					// A row swap flips the sign of det. For [[2,1],[4,3]], the rows swap (det -1),
					// pivot 4 gives -4, and the second pivot -0.5 gives 2, which equals 2 * 3 - 1
					// * 4.
					det = -det;
				}
				double d = x[col][col];
				det *= d;
				for (int k = 0; k < size; k++)
				{
					x[col][k] /= d;
					inv[col][k] /= d;
				}
				for (int row = 0; row < size; row++)
					if (row != col && x[row][col] != 0)
					{
						double f = x[row][col];
						for (int k = 0; k < size; k++)
						{
							x[row][k] -= f * x[col][k];
							inv[row][k] -= f * inv[col][k];
						}
					}
			}
			if (m_eFuncNum == 163)
			{
				r.setValue(det);
				return;
			}
			if (det == 0)
			{
				r.setError((short) 6);
				return;
			}
			CellGrid g = r.makeRWArray(size, size);
			for (int row = 0; row < size; row++)
				for (int col = 0; col < size; col++)
					g.getValue(row, col).setValue(inv[row][col]);
			return;
		}
		default:
			super.evaluate(ev, a, i, n);
			return;
		}
	}

	/**
	 * The numbers of count arguments from index i, sorted upward, or null when there are none
	 * (error 6 in a[i]) or an argument is an error (that error in a[i]).
	 */
	private static double[] numbers(FormulaEvaluator ev, Operand[] a, int i, int count)
	{
		Operand target = a[i];
		new ArrayCollector().evaluate(ev, a, i, count);
		if (target.isError())
			return null;
		CellGrid g = target.getEitherArray();
		// Only row 0 of the collected grid is read, one number per column; a missing or empty grid
		// yields error 6.
		int k = g == null || g.getRowCount() == 0 ? 0 : g.getColCount();
		if (k == 0)
		{
			target.setError((short) 6);
			return null;
		}
		double[] v = new double[k];
		for (int m = 0; m < k; m++)
			v[m] = g.getValue(0, m).m_nNumber;
		// Sorting lets MEDIAN, MODE and the percentile cases index values by rank position.
		Arrays.sort(v);
		return v;
	}

	// the numbers of argument k in order, row by row; null with the error in a[i] when it holds
	// other values
	private static double[] flat(FormulaEvaluator ev, Operand[] a, int i, int k)
	{
		double[][] m = matrix(ev, a, i, k);
		if (m == null)
			return null;
		double[] v = new double[m.length * m[0].length];
		for (int row = 0; row < m.length; row++)
			System.arraycopy(m[row], 0, v, row * m[0].length, m[0].length);
		return v;
	}

	// argument k as a matrix of numbers; null with the error in a[i] when it is not one
	private static double[][] matrix(FormulaEvaluator ev, Operand[] a, int i, int k)
	{
		Operand m = a[k];
		if (!m.checkROArray())
		{
			a[i].copy(m);
			return null;
		}
		CellGrid g = m.m_roArray;
		int rows = g.getRowCount(), cols = g.getColCount();
		if (rows == 0 || cols == 0)
		{
			a[i].setError(CellValue.ERROR_VALUE);
			return null;
		}
		double[][] x = new double[rows][cols];
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++)
			{
				CellValue v = g.getValue(row, col);
				if (!v.isNumber())
				{
					// The first non-number cell decides the error: an error cell passes on its own
					// code, and any other value gives a value error.
					if (v.isError())
						a[i].setError(v.getError());
					else
						a[i].setError(CellValue.ERROR_VALUE);
					return null;
				}
				x[row][col] = v.m_nNumber;
			}
		return x;
	}
}
