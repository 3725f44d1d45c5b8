package color;

/**
 * Operations that manipulate a single channel.
 */
abstract class ChannelOperation
{
	/**
	 * Sets the channel to the specified value
	 */
	public static final ChannelOperation SET = new ChannelOperation()
	{
		public double transform(final double v, final double amount, final double min, final double max)
		{
			// The current value is ignored, and the amount itself must lie in the channel range,
			// so setting hue to 400 fails.
			if (amount < min || amount > max)
				throw new AssertionError();
			return amount;
		}
	};

	/**
	 * Shifts the channel by adding the amount to its value.
	 */
	public static final ChannelOperation SHIFT = new ChannelOperation()
	{
		public double transform(final double v, final double amount, final double min, final double max)
		{
			if (v < min || v > max)
				throw new AssertionError();
			// Negative amounts are allowed and the result is clamped, so luminance 0.7 shifted by
			// 0.6 gives 1.0.
			return Math.max(min, Math.min(max, v + amount));
		}
	};

	/**
	 * Modulates the channel by multiplying its value
	 */
	public static final ChannelOperation MODULATE = new ChannelOperation()
	{
		public double transform(final double v, final double amount, final double min, final double max)
		{
			if (amount < 0)
				throw new AssertionError();
			if (v < min || v > max)
				throw new AssertionError();
			// The result is clamped, so hue 300 modulated by 1.5 gives 360, not 450.
			return Math.max(min, Math.min(max, v * amount));
		}
	};

	abstract public double transform(/*@non_negative@*/ final double v,
									 final double amount,
									 /*@non_negative@*/ final double min,
									 /*@non_negative@*/ final double max);

	/**
	 * The private constructor limits instances to the three above.
	 */
	private ChannelOperation()
	{
	}
}
