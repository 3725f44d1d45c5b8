package color;

/**
 * The goal of this class is to allow multiple transformations to be applied
 * to the same color without repetitively converting that color between the
 * various color spaces.
 */
public final class MutableColor
{
	/*
	 * Ordinals are important - do not change unless you know what you are doing.
	 */
	static final int redIndex        = Channel.RED.ordinal;
	/**
	 * These indexes are the Channel ordinal fields and address m_channels directly.
	 */
	static final int greenIndex      = Channel.GREEN.ordinal;
	static final int blueIndex       = Channel.BLUE.ordinal;
	static final int hueIndex        = Channel.HUE.ordinal;
	static final int saturationIndex = Channel.SATURATION.ordinal;
	static final int luminanceIndex  = Channel.LUMINANCE.ordinal;
	static final int alphaIndex		 = Channel.ALPHA.ordinal;

	/**
	 * m_computed[0] marks the RGB values as valid and m_computed[1] the HSL values. Alpha belongs
	 * to neither and is never converted.
	 */
	private final boolean[] m_computed = new boolean[2];
	private final double[] m_channels = new double[Channel.values().length];
	/**
	 * This is the space last written through a setter, or -1 once the other space has been derived
	 * by a read. While it equals i, only m_computed[i] is true.
	 */
	private int m_currentIndex = -1;

	public MutableColor()
	{
	}

	/**
	 * o must be non-null. Colors compare by rounded ARGB, so channels that round to the same byte
	 * are equal.
	 */
	public boolean equals(/*@non_null@*/ final Object o)
	{
		return getClass() == o.getClass() && (getRGBA() == ((MutableColor)o).getRGBA());
	}

	public int hashCode()
	{
		return getRGBA();
	}

	/**
	 *  Returns a color converted to an integer sRGB color.
	 */
	public int getRGBA()
	{
		// Expects every channel in [0, 1], since each is scaled and rounded to a byte but not
		// masked. Red 0.5 gives (int)(127.5 + 0.5) = 128, which is 0x80. A fresh instance gives 0.
		ensureComputed(0, false);
		return (((int)(m_channels[alphaIndex] * 255.0 + 0.5)) << 24)
			 | (((int)(m_channels[redIndex] * 255.0 + 0.5)) << 16)
			 | (((int)(m_channels[greenIndex] * 255.0 + 0.5)) << 8)
			 | (int)(m_channels[blueIndex] * 255.0 + 0.5);
	}

	/**
	 *	Sets the color from an integer encoded sRGB color.
	 */
	public MutableColor setRGB(final int rgb)
	{
		// The top byte is ignored and alpha becomes 1.0. For 0x00F79646, red is 247 / 255, about
		// 0.969.
		return setRGB(((rgb & 0x00FF0000) >>> 16) / 255.0,
					  ((rgb & 0x0000FF00) >>> 8) / 255.0,
					  ((rgb & 0x000000FF)) / 255.0);
	}

	/**
	 *  Sets the color from three fractional sRGB values.
	 */
	public MutableColor setRGB(final double r, final double g, final double b)
	{
		return setRGBA(r, g, b, 1.0);
	}

	/**
	 *  Sets the color from three fractional sRGB values and an alpha value.
	 */
	public MutableColor setRGBA(final double r, final double g, final double b, double a)
	{
		m_channels[redIndex] = r;
		m_channels[greenIndex] = g;
		m_channels[blueIndex] = b;
		m_channels[alphaIndex] = a;
		setComputed(0, true);
		return this;
	}

	/**
	 *  Sets the color from hue, saturation and luminance values.
	 */
	public MutableColor setHSL(/*@non_negative@*/  final double h,
							   /*@non_negative@*/  final double s,
							   /*@non_negative@*/  final double l)
	{
		// Hue is in degrees from 0 to 360; saturation and luminance are in [0, 1]. Alpha is reset
		// to opaque.
		m_channels[hueIndex] = h;
		m_channels[saturationIndex] = s;
		m_channels[luminanceIndex] = l;
		m_channels[alphaIndex] = 1;
		setComputed(1, true);
		return this;
	}

	/**
	 *  Applies a series of transformations (possibly empty) to this color.
	 */
	public MutableColor transform(/*@null@*/ final TransformModel model)
	{
		if (model != null)
			model.transform(this);
		return this;
	}

	/**
	 *  Applies a single transformation to this color.
	 */
	public MutableColor transform(/*@non_null@*/ final ColorOperation operation)
	{
		operation.apply(this);
		return this;
	}

	/**
	 *  Returns a channel value, computing its color space first if needed.
	 */
	double getChannel(/*@non_negative@*/ int index, /*@non_negative@*/ final int space)
	{
		ensureComputed(space, false);
		return m_channels[index];
	}

	/**
	 *  Sets a channel value, making its color space the current one.
	 */
	void setChannel(/*@non_negative@*/ int index, /*@non_negative@*/ final int space, final double v)
	{
		// Passing true makes this space current, so the other space is marked stale before the
		// write.
		ensureComputed(space, true);
		m_channels[index] = v;
	}

	public double getRed()
	{
		return getChannel(redIndex, 0);
	}

	public void setRed(final double v)
	{
		 setChannel(redIndex, 0, v);
	}

	public double getGreen()
	{
		return getChannel(greenIndex, 0);
	}

	public void setGreen(final double v)
	{
		 setChannel(greenIndex, 0, v);
	}

	public double getBlue()
	{
		return getChannel(blueIndex, 0);
	}

	public void setBlue(final double v)
	{
		setChannel(blueIndex, 0, v);
	}

	public void setSaturation(final double v)
	{
		setChannel(saturationIndex, 1, v);
	}

	/**
	 * With keepValues, currentIndex becomes the only valid space. Without it the values were
	 * derived, so the source space stays valid too and no space is current.
	 */
	private void setComputed(final int currentIndex, final boolean keepValues)
	{
		if (currentIndex != -1 && m_currentIndex != currentIndex)
		{
			if (keepValues)
			{
				for (int i = 0; i < m_computed.length; i++)
					m_computed[i] = false;
				m_currentIndex = currentIndex;
			}
			else
				m_currentIndex = -1;
			m_computed[currentIndex] = true;
		}
	}

	private void ensureComputed(final int index, final boolean keepValues)
	{
		// Index -1 is the alpha space, which needs no conversion.
		if (index != -1)
		{
			if (!m_computed[index])
			{
				switch (index)
				{
				case 0:
					computeRgb(keepValues);
					break;
				case 1:
					computeHsl(keepValues);
					break;
				}
			}
			else if (keepValues && m_currentIndex != index)
				setComputed(index, keepValues);
		}
	}

	public enum Channel
	{
		/**
		* The red channel in RGB32B format.
		*/
		RED("RED", 0, 0),

		/**
		* The green channel in RGB32B format.
		*/
		GREEN("GREEN", 1, 0),

		/**
		* The blue channel in RGB32B format.
		*/
		BLUE("BLUE", 2, 0),

		/**
		* The hue in HSL format.
		*/
		HUE("HUE", 3, 1, 0.0, 360.0),

		/**
		* The saturation in HSL format.
		*/
		SATURATION("SATURATION", 4, 1),

		/**
		* The luminance in HSL format.
		*/
		LUMINANCE("LUMINANCE", 5, 1),

		/**
		* Special channel used for tranparency control. This channel is used as an
		* index for arrays but is not used as a degree of freedom (hence its space
		* index of -1).
		*/
		ALPHA("ALPHA", 6, -1);

		/**
		 * The index of the color space for this channel. Value 0 corresponds to
		 * RGB32B, value 1 corresponds to HSL.
		 */
		private final int space;


		/**
		 * The minimum value for this channel.
		 */
		private final double minValue;

		/**
		 * The maximum value for this channel.
		 */
		private final double maxValue;
		
		/**
		 * This ordinal field, not the built-in one, indexes m_channels. It must run 0 to 6 in
		 * declaration order because the array is sized by values().length.
		 */
		String name;
	    int ordinal;

		int getSpace()
		{
			return space;
		}

		public double getMinValue()
		{
			return minValue;
		}
	
		public double getMaxValue()
		{
			return maxValue;
		}


		private Channel(String name, int ordinal, final int space,
						final double minValue, final double maxValue)
		{
			this.name = name;
			this.ordinal = ordinal;
			this.space = space;
			this.minValue = minValue;
			this.maxValue = maxValue;
		}

		private Channel(String name, int ordinal, final int space)
		{
		    this(name, ordinal, space, 0.0, 1.0);
		}
	}

	private void computeHsl(final boolean keepValues)
	{
		final double fR = m_channels[redIndex];
		final double fG = m_channels[greenIndex];
		final double fB = m_channels[blueIndex];
		final double fMax = Math.max(fR, Math.max(fG, fB));
		final double fMin = Math.min(fR, Math.min(fG, fB));

		// Hue stays within [0, 360): when red is the maximum and blue exceeds green, 360 is added.
		// For (1, 0, 0.5) that gives -30 + 360 = 330. Grey gives 0.
		m_channels[hueIndex] = !(fMax == fMin) ?
				  (fMax == fR && !(fG < fB)) ? 60.0 * (fG - fB) / (fMax - fMin)
				: (fMax == fR && !(fG >= fB)) ? 60.0 * (fG - fB) / (fMax - fMin) + 360.0
				: (fMax == fG) ? 60.0 * (fB - fR) / (fMax - fMin) + 120.0
				: 60.0 * (fR - fG) / (fMax - fMin) + 240.0
				: 0.0;

		m_channels[luminanceIndex] = 0.5 * (fMax + fMin);

		// Saturation is zero for grey, which also avoids dividing by fMax + fMin for black. Pure
		// red (1, 0, 0) gives luminance 0.5 and saturation 1.
		m_channels[saturationIndex] = (m_channels[luminanceIndex] == 0.0 || fMax == fMin) ? 0.0
					: (m_channels[luminanceIndex] > 0.5) ? (fMax - fMin)/(2.0 - (fMax + fMin))
					: (fMax - fMin) / (fMax + fMin);
		setComputed(1, keepValues);
	}

	private void computeRgb(final boolean keepValues)
	{
		double q;
		final double s = m_channels[saturationIndex];
		if (s == 0)
		{
			m_channels[redIndex] = m_channels[blueIndex] = m_channels[greenIndex] = m_channels[luminanceIndex];
		}
		else
		{
			final double l = m_channels[luminanceIndex];
			q = (l >= 0.5) ?  l + s - l * s : l * (1.0 + s);
			final double p = 2 * l - q;
			// Hue becomes a fraction of a turn, with red a third ahead and blue a third behind.
			// For h 0, s 1, l 0.5: q is 1 and p is 0, giving (1, 0, 0).
			final double fk = m_channels[hueIndex] / 360.0;
			m_channels[redIndex] = hueToRgb(fk + 1.0/3.0, p, q);
			m_channels[greenIndex] = hueToRgb(fk, p, q);
			m_channels[blueIndex] = hueToRgb(fk - 1.0/3.0, p, q);
		}
		setComputed(0, keepValues);
	}

	private double hueToRgb(double f, double p, double q)
	{
		// A single wrap is enough, because hue in [0, 360] keeps f within [-1/3, 4/3].
		if (f < 0.0)
			f += 1.0;
		else if (f > 1.0)
			f -= 1.0;
		return (f >= 1.0/6.0) ? (f >= 1.0/2.0) ? (f >= 2.0/3.0) ? p
												: p + (q - p) * 6.0 * (2.0/3.0 - f)
							   : q
							   : p + (q - p) * 6.0 * f;
	}
}
