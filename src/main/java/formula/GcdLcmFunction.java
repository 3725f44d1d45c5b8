package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

final class GcdLcmFunction
	extends Aggregator
{
	double result;
	boolean isGcd; // flag to calc gcd (if true) or lcm (if false)
	short errorCode;
	/**
	 * Above this limit, or beyond the range where doubles hold exact integers, long conversion
	 * would lose precision, so error 7.
	 */
	final static double OVERFLOW_LIMIT = Double.longBitsToDouble(0x433FFFFFFFFFFFFFL);

	GcdLcmFunction(final boolean isGcd)
	{
		this.isGcd = isGcd;
	}

	@Override
	void init()
	{
		this.errorCode = 0;
		// GCD starts at 0 and LCM at 1 as identity values.
		this.result = this.isGcd ? 0 : 1;
	}

	@Override
	void enumerate(final FormulaEvaluator evaluator, final Operand operand)
	{
		this.enumerate(evaluator.m_calcEngine.m_group, operand);
	}

	@Override
	void enumerate(final SharedContext group, final CellValue value)
	{
		if (this.errorCode == 0)
		{
			if ((value != null) && value.checkNumber(group))
			{
				final double nr;
				if ((nr = value.m_nNumber) < 0)
				{
					// Negative arguments give error 6; later values are ignored once an error is
					// set.
					this.errorCode = 6;
				}
				else if (((long) nr) != 0)
				{
					if (this.result == 0)
					{
						// For LCM a result of 0, from a zero argument, stays 0.
						this.result = (this.isGcd) ? (long) nr : 0;
					}
					else
					{
						if ((this.result <= GcdLcmFunction.OVERFLOW_LIMIT) && (nr <= GcdLcmFunction.OVERFLOW_LIMIT))
						{
							if (this.isGcd)
							{
								this.result = gcd((long) this.result, (long) nr);
							}
							else
							{
								// Dividing before multiplying keeps the product smaller, for
								// example lcm(4,6) = 4 * (6/2) = 12.
								this.result = ((long) this.result) * (((long) nr) / gcd((long) this.result, (long) nr));
							}
						}
						else
						{
							this.errorCode = 7;
						}
					}
				}
				else if (!this.isGcd)
				{
					this.result = 0;
				}
			}
			else
			{
				this.errorCode = 3;
			}
		}
	}

	@Override
	void finish(final Operand operand)
	{
		if (!operand.isError())
		{
			if (this.errorCode != 0)
			{
				operand.setError(this.errorCode);
			}
			else if ((operand.m_evaluator.lcmAsZero) && !(this.isGcd))
			{
				operand.setValue(0.0);
			}
			else
			{
				operand.setValue(this.result);
			}
		}
	}

	/**
	 * Find the gcd of two integers a and b
	 *
	 * @param a Integer to test
	 * @param b Integer to test
	 * @return Largest integer dividing a and b, or 1 if they share no larger divisor
	 */
	static long gcd(long a, long b)
	{
		for (;;)
		{
			// Euclid on the larger mod the smaller; a remainder of 1 ends early with 1, for
			// example gcd(12,18) gives 6.
			final long r = (a <= b) ? b % a : a % b;
			if (r == 0)
			{
				return((a <= b) ? a : b);
			}
			else if (r == 1)
			{
				return(1);
			}
			else if (a > b)
			{
				a = r;
			}
			else
			{
				b = r;
			}
		}
	}
}
