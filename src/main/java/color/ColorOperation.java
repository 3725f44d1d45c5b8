package color;

/**
 * Operations that manipulate the degrees of freedom in a color space.
 */
public enum ColorOperation
{
	/**
	 * TINT blends toward white: amount 1 keeps the color and 0 gives white. Red 0.2 at amount 0.5
	 * becomes 0.1 + 0.5 = 0.6.
	 */
	TINT("TINT", 0, true)
	{
		public void transform(final MutableColor mutableColor, final double amount)
		{
			final double v = 1 - amount;
			// Reading and writing only RGB keeps that space current, so no HSL conversion happens
			// between the three writes.
			mutableColor.setRed(mutableColor.getRed() * amount + v);
			mutableColor.setGreen(mutableColor.getGreen() * amount + v);
			mutableColor.setBlue(mutableColor.getBlue() * amount + v);
		}
	},

	/**
	 * SHADE scales toward black, so amount 0 gives black.
	 */
	SHADE("SHADE", 1, true)
	{
		public void transform(final MutableColor mutableColor, final double amount)
		{
			mutableColor.setRed(mutableColor.getRed() * amount);
			mutableColor.setGreen(mutableColor.getGreen() * amount);
			mutableColor.setBlue(mutableColor.getBlue() * amount);
		}
	},

	COMPLEMENT("COMPLEMENT", 2, false)
	{
		public void transform(final MutableColor mutableColor, final double amount)
		{
			final double nR = mutableColor.getRed();
			final double nG = mutableColor.getGreen();
			final double nB = mutableColor.getBlue();
			final double nMax = Math.max(nR, Math.max(nG, nB));
			final double nMin = Math.min(nR, Math.min(nG, nB));
			// Reflecting through max + min keeps both extremes. Luminance and saturation stay the
			// same and hue turns by 180, so (1, 0.5, 0) becomes (0, 0.5, 1).
			final double nK = nMax + nMin;
			mutableColor.setRed(nK - nR);
			mutableColor.setGreen(nK - nG);
			mutableColor.setBlue(nK - nB);
		}
	},

	INVERSE("INVERSE", 3, false)
	{
		public void transform(final MutableColor mutableColor, final double amount)
		{
			mutableColor.setRed(1 - mutableColor.getRed());
			mutableColor.setGreen(1 - mutableColor.getGreen());
			mutableColor.setBlue(1 - mutableColor.getBlue());
		}
	},

	GRAYSCALE("GRAYSCALE", 4, false)
	{
		public void transform(final MutableColor mutableColor, final double amount)
		{
			// This works in HSL space. Reading red afterwards rebuilds RGB with every channel
			// equal to the luminance, so (1, 0, 0) becomes 0.5 grey.
			mutableColor.setSaturation(0.0);
		}
	},

	/**
	 * Alpha has space -1, so its steps never trigger a conversion between RGB and HSL.
	 */
	ALPHA("ALPHA", 5, ChannelOperation.SET, MutableColor.Channel.ALPHA),

	ALPHA_OFFSET("ALPHA_OFFSET", 6, ChannelOperation.SHIFT, MutableColor.Channel.ALPHA),

	ALPHA_MODULATION("ALPHA_MODULATION", 7, ChannelOperation.MODULATE, MutableColor.Channel.ALPHA),

	HUE("HUE", 8, ChannelOperation.SET, MutableColor.Channel.HUE),

	HUE_OFFSET("HUE_OFFSET", 9, ChannelOperation.SHIFT, MutableColor.Channel.HUE),

	HUE_MODULATION("HUE_MODULATION", 10, ChannelOperation.MODULATE, MutableColor.Channel.HUE),

	SATURATION("SATURATION", 11, ChannelOperation.SET, MutableColor.Channel.SATURATION),

	SATURATION_OFFSET("SATURATION_OFFSET", 12, ChannelOperation.SHIFT, MutableColor.Channel.SATURATION),

	SATURATION_MODULATION("SATURATION_MODULATION", 13, ChannelOperation.MODULATE, MutableColor.Channel.SATURATION),

	LUMINANCE("LUMINANCE", 14, ChannelOperation.SET, MutableColor.Channel.LUMINANCE),

	LUMINANCE_OFFSET("LUMINANCE_OFFSET", 15, ChannelOperation.SHIFT, MutableColor.Channel.LUMINANCE),

	LUMINANCE_MODULATION("LUMINANCE_MODULATION", 16, ChannelOperation.MODULATE, MutableColor.Channel.LUMINANCE),

	RED("RED", 17, ChannelOperation.SET, MutableColor.Channel.RED),

	RED_OFFSET("RED_OFFSET", 18, ChannelOperation.SHIFT, MutableColor.Channel.RED),

	RED_MODULATION("RED_MODULATION", 19, ChannelOperation.MODULATE, MutableColor.Channel.RED),

	GREEN("GREEN", 20, ChannelOperation.SET, MutableColor.Channel.GREEN),

	GREEN_OFFSET("GREEN_OFFSET", 21, ChannelOperation.SHIFT, MutableColor.Channel.GREEN),

	GREEN_MODULATION("GREEN_MODULATION", 22, ChannelOperation.MODULATE, MutableColor.Channel.GREEN),

	BLUE("BLUE", 23, ChannelOperation.SET, MutableColor.Channel.BLUE),

	BLUE_OFFSET("BLUE_OFFSET", 24, ChannelOperation.SHIFT, MutableColor.Channel.BLUE),

	BLUE_MODULATION("BLUE_MODULATION", 25, ChannelOperation.MODULATE, MutableColor.Channel.BLUE),

	GAMMA("GAMMA", 26, false)
	{
		public void transform(final MutableColor mutableColor, final double amount)
		{
			mutableColor.setRed(ColorUtils.linearToPerceptual(mutableColor.getRed()));
			mutableColor.setGreen(ColorUtils.linearToPerceptual(mutableColor.getGreen()));
			mutableColor.setBlue(ColorUtils.linearToPerceptual(mutableColor.getBlue()));
		}
	},

	INVERSE_GAMMA("INVERSE_GAMMA", 27, false)
	{
		public void transform(final MutableColor mutableColor, final double amount)
		{
			mutableColor.setRed(ColorUtils.perceptualToLinear(mutableColor.getRed()));
			mutableColor.setGreen(ColorUtils.perceptualToLinear(mutableColor.getGreen()));
			mutableColor.setBlue(ColorUtils.perceptualToLinear(mutableColor.getBlue()));
		}
	};

	/**
	 * Indicates whether this transform takes an amount: true for the transforms
	 * based on a color channel and for TINT and SHADE.
	 */
	private final boolean m_channelBased;

	/**
	 * If the color transform is based on a color channel this field indicates
	 * the operation applied to this channel.
	 */
	private final ChannelOperation m_operation;

	/**
	* If the color transform is based on a color channel this field indicates
	* the index of this channel in the MutableColor class.
	*/
	private final int m_channelIndex;

	/**
	 * If the color transform is based on a color channel this field indicates
	 * the color space in which this channel is defined.
	 */
	private final int m_colorSpaceIndex;

	/**
	 * If the color transform is based on a color channel this field indicates
	 * the minimum value of this channel.
	 */
	private final double m_minimum;

	/**
	 * If the color transform is based on a color channel this field indicates
	 * the maximum value of this channel.
	 */
	private final double m_maximum;

	/**
	 * These fields are separate from the built-in name() and ordinal(). Here the ordinals follow
	 * declaration order, 0 to 27.
	 */
	String name;
    int ordinal;
	
	/**
	 * Returns whether or not this transform takes an amount.
	 */
	boolean isChannelBased()
	{
		return m_channelBased;
	}

	/**
	 * Applies a non parametric operation.
	 */
	void apply(final MutableColor mutableColor)
	{
		// The amount is always 0, so apply on TINT yields white and on SHADE yields black.
		transform(mutableColor, 0.0);
	}

	/**
	 * Applies a parametric operation on a color channel. For example, modulating
	 * a channel corresponds to multiplying its value by the specified amount.
	 * The actual operation is defined by the channel operation.
	 */
	public void transform(final MutableColor mutableColor, final double amount)
	{
		// This body is only valid for channel-based constants, because m_operation is null for the
		// rest and each of those overrides this method. The channel is read and written in its own
		// space.
		mutableColor.setChannel(m_channelIndex, m_colorSpaceIndex,
								m_operation.transform(mutableColor.getChannel(m_channelIndex, m_colorSpaceIndex),
													  amount, m_minimum, m_maximum));
	}

	private ColorOperation(String name, int ordinal, final ChannelOperation operation, final MutableColor.Channel channel)
	{
		this.name = name;
		this.ordinal = ordinal;
		
		m_channelBased = true;
		m_operation = operation;
		m_channelIndex = channel.ordinal;
		// Space and range come from the channel, so hue steps clamp to [0, 360] and all other
		// steps to [0, 1].
		m_colorSpaceIndex = channel.getSpace();
		m_minimum = channel.getMinValue();
		m_maximum = channel.getMaxValue();
	}

	private ColorOperation(String name, int ordinal, boolean nonChannelBased)
	{	
		this.name = name;
		this.ordinal = ordinal;
		
		// The flag is stored as given: TINT and SHADE pass true because they take an amount.
		m_channelBased = nonChannelBased;
		m_operation = null;
		m_channelIndex = m_colorSpaceIndex = 0;
		m_minimum = m_maximum = 0.0;
	}
}
