/*
 * Color built from fractional red, green and blue components, each in 0 to 1, with alpha fixed at
 * fully opaque. The raw fractions are kept so that clone can rebuild the color under a different
 * model, and so that equals can compare them.
 */
package color;

public class FractionalRGBColor extends DirectColor
{
	private final double red;
	private final double green;
	private final double blue;

	/**
	 * Constructor: param->red: [0-1]
	 */
	public FractionalRGBColor(final double red, final double green, final double blue)
    {
		this(red, green, blue, null);
    }

	public FractionalRGBColor(final double red, final double green, final double blue,
							  /*@null@*/ final TransformModel transformModel)
	{
		// GAMMA runs before the model, so every model step sees gamma-converted channels rather
		// than the raw fractions given here.
		super(new MutableColor().setRGB(red, green, blue).transform(ColorOperation.GAMMA).transform(transformModel).getRGBA(),
			  transformModel);
		this.red  = red;
		this.green = green;
		this.blue = blue;
	}
		
	protected AbstractColor clone(final TransformModel transformModel)
	{
		return new FractionalRGBColor(red, green, blue, transformModel);
	}

	public boolean equals(final /*@non_null@*/ Object o)
	{
		if (!super.equals(o))
			return false;
		
		final FractionalRGBColor that = (FractionalRGBColor) o;
		return red == that.red && green == that.green && blue == that.blue;
	}

	public int hashCode()
	{
		// Each component adds its value times 100, truncated toward zero; for example, red 0.5
		// adds 50.
		return super.hashCode() + (int)(red * 100) + (int)(green * 100) + (int)(blue * 100);
	}

	public String toString()
	{
		return "FractionalRGBColor(m_red=" + red + ", m_green=" + green + ", m_blue=" + blue + ") : " + super.toString();
	}	
}
