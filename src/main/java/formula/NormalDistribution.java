package formula;

/**
 * The standard normal distribution.
 */
final class NormalDistribution {
	private NormalDistribution() {
	}

	/**
	 * The probability that a standard normal value is at most z, accurate to double precision
	 * (Hart's rational approximation as arranged by G. West).
	 */
	static double normsdist(double z) {
		// The upper tail beyond |z| is computed once; the return mirrors it, giving 1 - tail for
		// positive z.
		double x = Math.abs(z);
		double tail;
		// Past 37 the tail counts as 0, so the result is exactly 0 or 1.
		if (x > 37.0) {
			tail = 0.0;
		} else {
			double e = Math.exp(-x * x / 2.0);
			if (x < 7.07106781186547) {
				double n = 3.52624965998911E-02 * x + 0.700383064443688;
				n = n * x + 6.37396220353165;
				n = n * x + 33.912866078383;
				n = n * x + 112.079291497871;
				n = n * x + 221.213596169931;
				n = n * x + 220.206867912376;
				double d = 8.83883476483184E-02 * x + 1.75566716318264;
				d = d * x + 16.064177579207;
				d = d * x + 86.7807322029461;
				d = d * x + 296.564248779674;
				d = d * x + 637.333633378831;
				d = d * x + 793.826512519948;
				d = d * x + 440.413735824752;
				tail = e * n / d;
			} else {
				double c = x + 0.65;
				c = x + 4.0 / c;
				c = x + 3.0 / c;
				c = x + 2.0 / c;
				c = x + 1.0 / c;
				tail = e / c / 2.506628274631;
			}
		}
		// At z = 0 the tail is 220.206867912376 / 440.413735824752 = 0.5, returned as is.
		return z > 0 ? 1.0 - tail : tail;
	}
}
