/*
 * Color given by hue, saturation and luminance. The constructor converts it to packed ARGB through
 * MutableColor, sets alpha to fully opaque, and applies the optional transform model. The HSL
 * inputs are kept so that clone and equals can work from them.
 */
package color;

public class HSLColor extends DirectColor
{
	private final double hue;
	private final double saturation;
	private final double luminance;

	public HSLColor(final double hue, final double saturation, final double luminance)
    {
		this(hue, saturation, luminance, null);
    }

	public HSLColor(final double hue, final double saturation, final double luminance,
					/*@null@*/ final TransformModel transformModel)
	{
		super(new MutableColor().setHSL(hue, saturation, luminance).transform(transformModel).getRGBA(),
			  transformModel);
		this.hue  = hue;
		this.saturation = saturation;
		this.luminance = luminance;
	}
		
	protected AbstractColor clone(final TransformModel transformModel)
	{
		return new HSLColor(hue, saturation, luminance, transformModel);
	}

	public boolean equals(final /*@non_null@*/ Object o)
	{
		if (!super.equals(o))
			return false;
		
		final HSLColor that = (HSLColor) o;
		return hue == that.hue && saturation == that.saturation && luminance == that.luminance;
	}

	public int hashCode()
	{
		// Hue is in degrees, so it dominates this sum: hue 120 adds 12000, while saturation 0.5
		// adds only 50.
		return super.hashCode() + (int)(hue * 100) + (int)(saturation * 100) + (int)(luminance * 100);
	}

	public String toString()
	{
		return "HSLColor(m_hue=" + hue + ", m_saturation=" + saturation + ", m_luminance=" + luminance + ") : " + super.toString();
	}	
}
