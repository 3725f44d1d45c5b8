package chart;

/**
 * Walks the major or minor tick values of a value or date scale. The scale sets the counts and
 * computes each value; a value that is not a finite number is skipped.
 */
class NumberCursor
{
	int index;
	double value;
	boolean major;
	int majorCount;
	int minorCount;
	double decadeBase;
	private boolean valid = true;

	void reset(boolean major)
	{
		this.major = major;
		index = 0;
		// The counts are kept; only the walk starts again.
		decadeBase = 0;
		valid = true;
	}

	int getCount()
	{
		return major ? majorCount : minorCount;
	}

	void setValue(double value)
	{
		this.value = value;
		// NaN and infinity mark the value as skipped. A later setValid call can override this.
		valid = !Double.isNaN(value) && !Double.isInfinite(value);
	}

	void setValid(boolean valid)
	{
		this.valid = valid;
	}

	boolean isSkipped()
	{
		return !valid;
	}
}
