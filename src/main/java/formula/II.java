/*
 * Evaluates the probability distributions, their inverses, the tests built on them, and COMBIN and
 * PERMUT for the numbers in NUMBERS, building copies of registered entries as HC does. ZTEST,
 * CHITEST, FTEST and TTEST are handled in evaluate from their array arguments. Every other
 * function first has all n arguments checked as numbers; compute then returns its value, and a NaN
 * or infinite result becomes error 6. compute relies on shared helpers: gammaLn, the regularized
 * incomplete gamma gammaP, the incomplete beta betaI, normsinv, and bisection in invert for
 * inverses with no closed form.
 */
package formula;

import sheet.core.CellValue;

/**
 * The probability distributions and their inverses, the tests built on them, and the counting
 * functions COMBIN and PERMUT. Loaded on first use of one of them; it replaces the registered
 * entries with its own.
 */
class II
	extends FormulaFunction2
{
	private static final int[] NUMBERS = {
		270, 271, 272, 273, 274, 275, 276, 277, 278, 280, 281, 282, 283, 284, 286, 287, 289, 290,
		291, 292, 293, 294, 295, 296, 297, 299, 300, 301, 302, 306, 310, 316, 324, 332
	};

	II()
	{
		for (int i = 0; i < NUMBERS.length; i++)
		{
			FormulaFunction2 original = m_funcs[NUMBERS[i]];
			if (original != null)
				new II(original);
		}
	}

	private II(FormulaFunction2 original)
	{
		super(original.m_eFuncNum);
		isArrayCopy = original.isArrayCopy;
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
		Operand r = a[i];
		switch (m_eFuncNum)
		{
		case 324: // ZTEST
		{
			// Every argument after the first must be a number. A given third argument must be
			// positive, and it also sets isSample.
			ZTestFunction z = new ZTestFunction();
			for (int k = 1; k < n; k++)
				if (!a[i + k].checkNumber(ev))
				{
					r.copy(a[i + k]);
					return;
				}
			z.hypothesizedMean = a[i + 1].m_nNumber;
			if (n > 2)
			{
				z.isSample = true;
				z.stdDev = a[i + 2].m_nNumber;
				if (z.stdDev <= 0)
				{
					r.setError((short) 6);
					return;
				}
			}
			ev.aggregateNumeric(z, 1, i);
			return;
		}
		case 306: // CHITEST
		{
			ChiSquareFunction chi = new ChiSquareFunction();
			chi.evaluate(ev, a, i);
			if (r.isError())
				return;
			if (chi.errorCode != 0)
			{
				r.setError(chi.errorCode);
				return;
			}
			// For a true table the degrees of freedom are (rows - 1) * (cols - 1), so 2 x 3 gives
			// 2. For a single row or column they are cells - 1, so 1 x 4 gives 3. A single cell
			// leaves none and gives #N/A.
			int df = chi.rowsA > 1 && chi.colsA > 1 ? (chi.rowsA - 1) * (chi.colsA - 1)
				: chi.rowsA * chi.colsA - 1;
			if (df < 1)
			{
				r.setError(CellValue.ERROR_NA);
				return;
			}
			// The p-value is the upper tail of the chi-square distribution, 1 - P(df / 2,
			// chi-square / 2).
			r.setValue(1 - gammaP(df / 2.0, chi.chiSquare / 2));
			return;
		}
		case 310: // FTEST
		case 316: // TTEST
		{
			// Only numeric cells are kept, so blanks and text drop out, and paired samples pair by
			// position among the numbers that remain.
			double[] x = numbers(ev, a, i, i), y = numbers(ev, a, i, i + 1);
			if (x == null || y == null)
				return;
			if (m_eFuncNum == 310)
			{
				// Each sample needs two values and nonzero variance; otherwise the result is error
				// 2.
				if (x.length < 2 || y.length < 2)
				{
					r.setError((short) 2);
					return;
				}
				double vx = variance(x), vy = variance(y);
				if (vx == 0 || vy == 0)
				{
					r.setError((short) 2);
					return;
				}
				double f = vx / vy, d1 = x.length - 1, d2 = y.length - 1;
				// betaI gives the upper tail of F = vx / vy with x.length - 1 and y.length - 1
				// degrees of freedom; doubling the smaller tail gives a two-sided p-value.
				double upper = betaI(d2 / 2, d1 / 2, d2 / (d2 + d1 * f));
				r.setValue(2 * Math.min(upper, 1 - upper));
				return;
			}
			for (int k = 2; k < 4; k++)
				if (!a[i + k].checkNumber(ev))
				{
					r.copy(a[i + k]);
					return;
				}
			int tails = (int) a[i + 2].m_nNumber, type = (int) a[i + 3].m_nNumber;
			// tails must be 1 or 2. type must be 1 (paired differences), 2 (pooled variance) or 3
			// (separate variances); anything else gives error 6.
			if ((tails != 1 && tails != 2) || type < 1 || type > 3)
			{
				r.setError((short) 6);
				return;
			}
			double t, df;
			if (type == 1)
			{
				if (x.length != y.length)
				{
					r.setError(CellValue.ERROR_NA);
					return;
				}
				double[] d = new double[x.length];
				for (int k = 0; k < d.length; k++)
					d[k] = x[k] - y[k];
				if (d.length < 2)
				{
					r.setError((short) 2);
					return;
				}
				// The paired test divides the mean difference by its standard error, with one
				// degree of freedom fewer than the number of pairs.
				t = mean(d) / Math.sqrt(variance(d) / d.length);
				df = d.length - 1;
			}
			else
			{
				int nx = x.length, ny = y.length;
				if (nx < 2 || ny < 2)
				{
					r.setError((short) 2);
					return;
				}
				double vx = variance(x), vy = variance(y);
				if (type == 2)
				{
					df = nx + ny - 2;
					double pooled = ((nx - 1) * vx + (ny - 1) * vy) / df;
					t = (mean(x) - mean(y)) / Math.sqrt(pooled * (1.0 / nx + 1.0 / ny));
				}
				else
				{
					double sx = vx / nx, sy = vy / ny;
					t = (mean(x) - mean(y)) / Math.sqrt(sx + sy);
					// Separate variances use the Welch-Satterthwaite degrees of freedom, which
					// need not be a whole number.
					df = (sx + sy) * (sx + sy) / (sx * sx / (nx - 1) + sy * sy / (ny - 1));
				}
			}
			// Zero variance makes t infinite or NaN (0 / 0), and this is reported as error 2.
			if (Double.isNaN(t) || Double.isInfinite(t))
			{
				r.setError((short) 2);
				return;
			}
			double p = betaI(df / 2, 0.5, df / (df + t * t));
			r.setValue(tails == 1 ? p / 2 : p);
			return;
		}
		default:
			break;
		}
		// The first argument that is not a number becomes the result.
		double[] x = new double[n];
		for (int k = 0; k < n; k++)
		{
			Operand v = a[i + k];
			if (!v.checkNumber(ev))
			{
				r.copy(v);
				return;
			}
			x[k] = v.m_nNumber;
		}
		double y = compute(x, n);
		// compute marks bad input with NaN, and an overflow to infinity, such as a huge COMBIN, is
		// reported the same way.
		if (Double.isNaN(y) || Double.isInfinite(y))
			r.setError((short) 6);
		else
			r.setValue(y);
	}

	// the value of the function for numeric arguments x; NaN stands for error 6
	private double compute(double[] x, int n)
	{
		// Each case reads x by fixed position up to the function's argument count, so n must cover
		// it; only BETADIST and BETAINV read n, for their optional bounds.
		final double nan = Double.NaN;
		switch (m_eFuncNum)
		{
		case 294: // NORMSDIST
			return NormalDistribution.normsdist(x[0]);
		case 293: // NORMDIST
		{
			double sd = x[2];
			if (sd <= 0)
				return nan;
			double z = (x[0] - x[1]) / sd;
			// A nonzero fourth argument requests the cumulative value; otherwise the density is
			// returned, about 0.3989 at z = 0 with sd 1.
			return x[3] != 0 ? NormalDistribution.normsdist(z) : Math.exp(-z * z / 2) / (sd * Math.sqrt(2 * Math.PI));
		}
		case 296: // NORMSINV
			return normsinv(x[0]);
		case 295: // NORMINV
			return x[2] <= 0 ? nan : x[1] + x[2] * normsinv(x[0]);
		case 297: // STANDARDIZE
			return x[2] <= 0 ? nan : (x[0] - x[1]) / x[2];
		case 290: // LOGNORMDIST
			return x[0] <= 0 || x[2] <= 0 ? nan : NormalDistribution.normsdist((Math.log(x[0]) - x[1]) / x[2]);
		case 291: // LOGINV
			return x[2] <= 0 ? nan : Math.exp(x[1] + x[2] * normsinv(x[0]));
		case 283: // FISHER
			return Math.abs(x[0]) >= 1 ? nan : 0.5 * Math.log((1 + x[0]) / (1 - x[0]));
		case 284: // FISHERINV
		{
			double e = Math.exp(2 * x[0]);
			return (e - 1) / (e + 1);
		}
		case 277: // CONFIDENCE
			return x[0] <= 0 || x[0] >= 1 || x[1] <= 0 || x[2] < 1 ? nan
				: normsinv(1 - x[0] / 2) * x[1] / Math.sqrt(Math.floor(x[2]));
		case 276: // COMBIN
		{
			double nn = Math.floor(x[0]), k = Math.floor(x[1]);
			// Works through log-gamma so the factorials do not overflow, and rint removes the
			// approximation error: COMBIN(5, 2) = 10. PERMUT below takes n! / (n - k)! the same
			// way.
			return nn < 0 || k < 0 || nn < k ? nan : Math.rint(Math.exp(lnCombin(nn, k)));
		}
		case 299: // PERMUT
		{
			double nn = Math.floor(x[0]), k = Math.floor(x[1]);
			return nn <= 0 || k < 0 || nn < k ? nan : Math.rint(Math.exp(gammaLn(nn + 1) - gammaLn(nn - k + 1)));
		}
		case 271: // GAMMALN
			return x[0] <= 0 ? nan : gammaLn(x[0]);
		case 280: // EXPONDIST
			return x[0] < 0 || x[1] <= 0 ? nan
				: x[2] != 0 ? 1 - Math.exp(-x[1] * x[0]) : x[1] * Math.exp(-x[1] * x[0]);
		case 300: // POISSON
		{
			double k = Math.floor(x[0]), mean = x[1];
			if (k < 0 || mean < 0)
				return nan;
			// The mass k ln(mean) - mean - ln k! is computed in logs; the cumulative case uses P(X
			// <= k) = 1 - P(k + 1, mean).
			if (x[2] == 0)
				return Math.exp(k * Math.log(mean) - mean - gammaLn(k + 1));
			return 1 - gammaP(k + 1, mean);
		}
		case 273: // BINOMDIST
		{
			double k = Math.floor(x[0]), trials = Math.floor(x[1]), p = x[2];
			if (k < 0 || k > trials || p < 0 || p > 1)
				return nan;
			if (x[3] == 0)
				return binom(k, trials, p);
			double sum = 0;
			// Sums the masses for 0 to k; min stops rounding from pushing the sum past 1.
			for (int m = 0; m <= k; m++)
				sum += binom(m, trials, p);
			return Math.min(sum, 1);
		}
		case 278: // CRITBINOM
		{
			double trials = Math.floor(x[0]), p = x[1], alpha = x[2];
			if (trials < 0 || p < 0 || p > 1 || alpha <= 0 || alpha >= 1)
				return nan;
			double sum = 0;
			// Returns the smallest count whose cumulative probability reaches alpha, or trials if
			// rounding keeps the sum below alpha.
			for (int m = 0; m <= trials; m++)
			{
				sum += binom(m, trials, p);
				if (sum >= alpha)
					return m;
			}
			return trials;
		}
		case 292: // NEGBINOMDIST
		{
			double f = Math.floor(x[0]), s = Math.floor(x[1]), p = x[2];
			if (f < 0 || s < 1 || p < 0 || p > 1)
				return nan;
			// The probability of f failures before success number s is C(f + s - 1, s - 1) p^s (1
			// - p)^f.
			return Math.exp(lnCombin(f + s - 1, s - 1)) * Math.pow(p, s) * Math.pow(1 - p, f);
		}
		case 289: // HYPGEOMDIST
		{
			double k = Math.floor(x[0]), draws = Math.floor(x[1]), good = Math.floor(x[2]), all = Math.floor(x[3]);
			// These checks keep every count passed to lnCombin between 0 and its total, for
			// C(good, k) C(all - good, draws - k) / C(all, draws).
			if (k < 0 || k > draws || k > good || draws > all || good > all || draws - k > all - good)
				return nan;
			return Math.exp(lnCombin(good, k) + lnCombin(all - good, draws - k) - lnCombin(all, draws));
		}
		case 302: // WEIBULL
		{
			double v = x[0], alpha = x[1], beta = x[2];
			if (v < 0 || alpha <= 0 || beta <= 0)
				return nan;
			double e = Math.exp(-Math.pow(v / beta, alpha));
			return x[3] != 0 ? 1 - e : alpha / Math.pow(beta, alpha) * Math.pow(v, alpha - 1) * e;
		}
		case 286: // GAMMADIST
		{
			double v = x[0], alpha = x[1], beta = x[2];
			if (v < 0 || alpha <= 0 || beta <= 0)
				return nan;
			if (x[3] != 0)
				return gammaP(alpha, v / beta);
			return Math.exp((alpha - 1) * Math.log(v) - v / beta - gammaLn(alpha) - alpha * Math.log(beta));
		}
		case 287: // GAMMAINV
		{
			final double alpha = x[1], beta = x[2];
			if (x[0] < 0 || x[0] >= 1 || alpha <= 0 || beta <= 0)
				return nan;
			// Has no closed form, so it bisects on [0, alpha * beta * 100 + 100], a range that
			// reaches far past the mean alpha * beta.
			return invert(x[0], 0, alpha * beta * 100 + 100, new Cdf() {
				public double at(double v) { return gammaP(alpha, v / beta); }
			});
		}
		case 274: // CHIDIST
		{
			double df = Math.floor(x[1]);
			return x[0] < 0 || df < 1 ? nan : 1 - gammaP(df / 2, x[0] / 2);
		}
		case 275: // CHIINV
		{
			final double df = Math.floor(x[1]);
			if (x[0] <= 0 || x[0] > 1 || df < 1)
				return nan;
			// The argument is a right-tail probability, so the left-tail cdf is solved for 1 - p.
			return invert(1 - x[0], 0, df * 100 + 1000, new Cdf() {
				public double at(double v) { return gammaP(df / 2, v / 2); }
			});
		}
		case 301: // TDIST
		{
			double t = x[0], df = Math.floor(x[1]), tails = Math.floor(x[2]);
			if (t < 0 || df < 1 || (tails != 1 && tails != 2))
				return nan;
			double p = betaI(df / 2, 0.5, df / (df + t * t));
			return tails == 1 ? p / 2 : p;
		}
		case 332: // TINV
		{
			final double df = Math.floor(x[1]);
			if (x[0] <= 0 || x[0] > 1 || df < 1)
				return nan;
			return invert(1 - x[0], 0, 1e6, new Cdf() {
				// at(t) is the probability that |T| < t, so solving it for 1 - p gives the
				// two-tailed inverse; FINV below uses the left-tail F in the same way.
				public double at(double t) { return 1 - betaI(df / 2, 0.5, df / (df + t * t)); }
			});
		}
		case 281: // FDIST
		{
			double f = x[0], d1 = Math.floor(x[1]), d2 = Math.floor(x[2]);
			if (f < 0 || d1 < 1 || d2 < 1)
				return nan;
			return betaI(d2 / 2, d1 / 2, d2 / (d2 + d1 * f));
		}
		case 282: // FINV
		{
			final double d1 = Math.floor(x[1]), d2 = Math.floor(x[2]);
			if (x[0] <= 0 || x[0] > 1 || d1 < 1 || d2 < 1)
				return nan;
			return invert(1 - x[0], 0, 1e6, new Cdf() {
				public double at(double f) { return 1 - betaI(d2 / 2, d1 / 2, d2 / (d2 + d1 * f)); }
			});
		}
		case 270: // BETADIST
		{
			// The bounds default to [0, 1]; x is rescaled into the unit range for betaI, and
			// BETAINV scales its result back.
			double lo = n > 3 ? x[3] : 0, hi = n > 4 ? x[4] : 1;
			if (x[1] <= 0 || x[2] <= 0 || x[0] < lo || x[0] > hi || lo == hi)
				return nan;
			return betaI(x[1], x[2], (x[0] - lo) / (hi - lo));
		}
		case 272: // BETAINV
		{
			final double alpha = x[1], beta = x[2];
			double lo = n > 3 ? x[3] : 0, hi = n > 4 ? x[4] : 1;
			if (x[0] <= 0 || x[0] > 1 || alpha <= 0 || beta <= 0 || lo >= hi)
				return nan;
			double v = invert(x[0], 0, 1, new Cdf() {
				public double at(double p) { return betaI(alpha, beta, p); }
			});
			return lo + v * (hi - lo);
		}
		default:
			return nan;
		}
	}

	// the numbers of argument k; null with the error in a[i] when it is no array of numbers
	private static double[] numbers(FormulaEvaluator ev, Operand[] a, int i, int k)
	{
		// Unlike the numbers helper in HC, this keeps row order unsorted, skips non-numeric cells
		// and may return an empty array; any error cell stops it.
		Operand v = a[k];
		if (!v.checkROArray())
		{
			a[i].copy(v);
			return null;
		}
		sheet.core.CellGrid g = v.m_roArray;
		java.util.ArrayList<Double> list = new java.util.ArrayList<Double>();
		for (int row = 0; row < g.getRowCount(); row++)
			for (int col = 0; col < g.getColCount(); col++)
			{
				sheet.core.CellValue c = g.getValue(row, col);
				if (c.isError())
				{
					a[i].setError(c.getError());
					return null;
				}
				if (c.isNumber())
					list.add(c.m_nNumber);
			}
		double[] x = new double[list.size()];
		for (int m = 0; m < x.length; m++)
			x[m] = list.get(m);
		return x;
	}

	private static double mean(double[] x)
	{
		double s = 0;
		for (double v : x)
			s += v;
		return s / x.length;
	}

	// the sample variance
	private static double variance(double[] x)
	{
		double m = mean(x), s = 0;
		for (double v : x)
			s += (v - m) * (v - m);
		// Divides by length - 1: {1,2,3} has mean 2 and squared deviations summing to 2, so the
		// variance is 1.
		return s / (x.length - 1);
	}

	private static double binom(double k, double trials, double p)
	{
		// p of 0 or 1 is handled separately, because log(0) is -infinity and multiplying it by 0
		// would give NaN for the certain outcome.
		if (p == 0)
			return k == 0 ? 1 : 0;
		if (p == 1)
			return k == trials ? 1 : 0;
		return Math.exp(lnCombin(trials, k) + k * Math.log(p) + (trials - k) * Math.log(1 - p));
	}

	private static double lnCombin(double nn, double k)
	{
		// Computes ln C(n, k) from three log-gamma values so that large n does not overflow.
		return gammaLn(nn + 1) - gammaLn(k + 1) - gammaLn(nn - k + 1);
	}

	/** ln Γ(x) for x &gt; 0 (Lanczos). */
	static double gammaLn(double x)
	{
		final double[] c = { 76.18009172947146, -86.50532032941677, 24.01409824083091,
			-1.231739572450155, 0.1208650973866179e-2, -0.5395239384953e-5 };
		double y = x, tmp = x + 5.5;
		tmp -= (x + 0.5) * Math.log(tmp);
		double ser = 1.000000000190015;
		for (int j = 0; j < 6; j++)
			ser += c[j] / ++y;
		return -tmp + Math.log(2.5066282746310005 * ser / x);
	}

	/** The regularized lower incomplete gamma function P(s, x). */
	static double gammaP(double s, double x)
	{
		if (x <= 0)
			return 0;
		// The series converges quickly for x < s + 1, and runs up to 1000 terms, stopping once a
		// term falls below 1e-16 of the sum. Beyond that, a continued fraction for 1 - P is used.
		// For example, P(1, x) = 1 - exp(-x).
		if (x < s + 1)
		{
			double sum = 1 / s, del = sum, ap = s;
			for (int k = 0; k < 1000; k++)
			{
				del *= x / ++ap;
				sum += del;
				if (Math.abs(del) < Math.abs(sum) * 1e-16)
					break;
			}
			return sum * Math.exp(-x + s * Math.log(x) - gammaLn(s));
		}
		// Uses modified Lentz evaluation, where 1e-300 replaces any near-zero divisor so the
		// recurrences never divide by zero.
		double b = x + 1 - s, c = 1 / 1e-300, d = 1 / b, h = d;
		for (int k = 1; k < 1000; k++)
		{
			double an = -k * (k - s);
			b += 2;
			d = an * d + b;
			if (Math.abs(d) < 1e-300)
				d = 1e-300;
			c = b + an / c;
			if (Math.abs(c) < 1e-300)
				c = 1e-300;
			d = 1 / d;
			double del = d * c;
			h *= del;
			if (Math.abs(del - 1) < 1e-16)
				break;
		}
		return 1 - Math.exp(-x + s * Math.log(x) - gammaLn(s)) * h;
	}

	/** The regularized incomplete beta function I_x(a, b). */
	static double betaI(double a, double b, double x)
	{
		if (x <= 0)
			return 0;
		if (x >= 1)
			return 1;
		double bt = Math.exp(gammaLn(a + b) - gammaLn(a) - gammaLn(b) + a * Math.log(x) + b * Math.log(1 - x));
		// Below (a + 1) / (a + b + 2) the continued fraction converges directly; above it, the
		// symmetry I_x(a, b) = 1 - I_(1-x)(b, a) is used instead.
		if (x < (a + 1) / (a + b + 2))
			return bt * betaCf(a, b, x) / a;
		return 1 - bt * betaCf(b, a, 1 - x) / b;
	}

	private static double betaCf(double a, double b, double x)
	{
		double qab = a + b, qap = a + 1, qam = a - 1, c = 1, d = 1 - qab * x / qap;
		if (Math.abs(d) < 1e-300)
			d = 1e-300;
		d = 1 / d;
		double h = d;
		// Each pass applies one even and one odd term of the fraction, stopping when a step
		// changes h by less than 1e-16 or after 1000 passes.
		for (int m = 1; m <= 1000; m++)
		{
			int m2 = 2 * m;
			double aa = m * (b - m) * x / ((qam + m2) * (a + m2));
			d = 1 + aa * d;
			if (Math.abs(d) < 1e-300)
				d = 1e-300;
			c = 1 + aa / c;
			if (Math.abs(c) < 1e-300)
				c = 1e-300;
			d = 1 / d;
			h *= d * c;
			aa = -(a + m) * (qab + m) * x / ((a + m2) * (qap + m2));
			d = 1 + aa * d;
			if (Math.abs(d) < 1e-300)
				d = 1e-300;
			c = 1 + aa / c;
			if (Math.abs(c) < 1e-300)
				c = 1e-300;
			d = 1 / d;
			double del = d * c;
			h *= del;
			if (Math.abs(del - 1) < 1e-16)
				break;
		}
		return h;
	}

	/** The inverse of the standard normal distribution (Acklam, refined by one Newton step). */
	static double normsinv(double p)
	{
		if (p <= 0 || p >= 1)
			return Double.NaN;
		final double[] a = { -3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02,
			1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00 };
		final double[] b = { -5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02,
			6.680131188771972e+01, -1.328068155288572e+01 };
		final double[] c = { -7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00,
			-2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00 };
		final double[] d = { 7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00,
			3.754408661907416e+00 };
		double q, x;
		// Uses three regions: a rational fit in q = sqrt(-2 ln p) for the lower tail, one in p -
		// 0.5 for the middle, and the lower-tail fit mirrored for the upper tail.
		if (p < 0.02425)
		{
			q = Math.sqrt(-2 * Math.log(p));
			x = (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
				/ ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
		}
		else if (p <= 1 - 0.02425)
		{
			q = p - 0.5;
			double r = q * q;
			x = (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q
				/ (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
		}
		else
		{
			q = Math.sqrt(-2 * Math.log(1 - p));
			x = -(((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
				/ ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
		}
		// The error of normsdist(x) against p, scaled by the normal density, corrects x once.
		double e = NormalDistribution.normsdist(x) - p;
		double u = e * Math.sqrt(2 * Math.PI) * Math.exp(x * x / 2);
		return x - u / (1 + x * u / 2);
	}

	/** A cumulative distribution that grows with its argument. */
	private interface Cdf
	{
		/**
		 * Bisection needs at to be non-decreasing in its argument.
		 */
		double at(double x);
	}

	// the argument where cdf reaches p, between lo and hi, by bisection
	private static double invert(double p, double lo, double hi, Cdf cdf)
	{
		// Halves the interval up to 300 times, stopping once it is narrower than 1e-15 times the
		// larger of 1 and |hi|. cdf(lo) stays below p and cdf(hi) at or above it, provided they
		// start that way; for at(x) = x on [0, 1] and p = 0.5 the result is 0.5.
		for (int k = 0; k < 300 && hi - lo > 1e-15 * Math.max(1, Math.abs(hi)); k++)
		{
			double mid = (lo + hi) / 2;
			if (cdf.at(mid) < p)
				lo = mid;
			else
				hi = mid;
		}
		return (lo + hi) / 2;
	}
}
