package formula;

// Finishes with (sumXY - sumY * sumX / count) / count; an empty count
// sets error 2
class Covariance extends Correlation {


@Override
void finish(Operand pc) {
	// An error already set while accumulating is kept, not replaced by a value.
	if (!pc.isError()) {
		if (matchCount <= 0)
			pc.setError((short) 2);
		else
			pc.setValue((sumXY - sumY * sumX / matchCount) / matchCount);
	}
}
}
