package formula;

import numerics.BracketSolver;
import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.ValueHolder;

/**
 * This class extends BracketSolver for computing interal rate of return
 * for irregularly spaced cashflows.
 */
class XirrSolver extends BracketSolver {
private CellGrid values, abs;
public short m_error;
public double m_xirr;

/**
 * Shared holder that receives the results of evaluate().
 */
private static ValueHolder holder = new ValueHolder();

/**
 * Compute internal rate of return for irregularly spaced cashflows.
 *
 * @param values Array of monetary values.
 *
 * @param abs Array of dates for the monetary values.
 *
 * @param guess The guessed internal rate of return. If no bracket is
 *     found around it, 0.1 (10%) is tried instead.
 *
 * @return true if a rate was found and stored in m_xirr, otherwise
 *     false with m_error set.
 */
public boolean xirr(CellGrid values, CellGrid abs, double guess) {
	this.values = values;
	this.abs = abs;

	reset();

	/**
	 * First need to find two guesses of the xirr value that bracket the result,
	 * doubling the distance from the guess at each step.
	 */
	double limit = Double.MAX_VALUE - Math.abs(guess);	// max we allow for the step

	double step = .01;
	for (;;) {
		// Both ends are clamped at -.99999 so rate+1 stays positive and the fractional power in
		// evaluate stays defined.
		if (evaluate(lower_bound = Math.max(guess - step,-.99999), holder)) {
			double prevvalue = holder.m_value;
			// A bracket exists only when the two values have opposite signs; each failure doubles
			// the step, so the ends move out as .01, .02, .04 and so on.
			if (evaluate(upper_bound = Math.max(guess + step,-.99999), holder)
				&& (prevvalue * holder.m_value < 0))
				break;
		}
		step *= 2;
		// Once the step reaches the limit, the search restarts once from 0.1; if the guess already
		// was 0.1 it gives up with error 6.
		if (step >= limit) {
			if (guess == .1) {
				m_error = 6;
				return false;
			}
			guess = .1;
			step = .01;
		}
	}
	boolean r = solve(guess);
	if (r)
		m_xirr = root;
	else
		m_error = 6;
	return r;
}

/**
 * Net present value of the cashflows at the given rate, discounting each value
 * by its day offset from the first date. Fails if a date precedes the first one.
 */
@Override
protected boolean evaluate(double rate, ValueHolder val) {
	int rows = values.getRowCount(), cols = values.getColCount();
	int rowsAbs = abs.getRowCount(), colsAbs = abs.getColCount();
	int row = 0, col = 0, rowAbs = 0, colAbs = 0;
	CellValue[] values_tmp = values.getRow(row), abs_tmp = abs.getRow(rowAbs);
	// Every offset is measured from the first date cell, so the first date must be the earliest
	// one.
	int t0 = (int)abs_tmp[0].m_nNumber;
	double f = 0;
	for (;;) {
		double v = values_tmp[col].m_nNumber;
		int t = (int)abs_tmp[colAbs].m_nNumber;
		t = t - t0;
		if (t < 0)
			return false;
		// Each value is discounted over whole years of 365 days; a value 730 days after the first
		// date at rate .1 is divided by 1.1^2=1.21.
		f += v / Math.pow(rate+1,  t/365.);
		 if (++col >= cols) {
			col = 0;
			// The two grids are walked independently, and the loop stops as soon as either one
			// runs out, so the shorter grid sets how many flows count.
			if (++row >= rows)
				break;
			values_tmp = values.getRow(row);
		}
		 if (++colAbs >= colsAbs) {
		 	colAbs = 0;
		 	if (++rowAbs >= rowsAbs)
				break;
		 	abs_tmp = abs.getRow(rowAbs);
		 }
	}
	val.m_value = f;
	return true;
}

}
