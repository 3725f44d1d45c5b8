/*
 * Color defined by a packed 24-bit RGB integer. getRGB always returns that input, untransformed.
 */
package color;

public class RGBColor extends DirectColor
{
	private final int m_rgb;

	public RGBColor(/* @rgb@ */final int rgb)
    {
		this(rgb, null);
    }

	public RGBColor(final int rgb, /*@null@*/ final TransformModel transformModel)
	{
		// Without a model, OR-ing in the top byte forces alpha to 0xFF, so 0x00F79646 becomes
		// 0xFFF79646. With a model, the value is decoded, transformed and re-packed instead.
		super((transformModel != null) ? new MutableColor().setRGB(rgb).transform(transformModel).getRGBA() : rgb | 0xFF000000,
			  transformModel);
		m_rgb = rgb;
	}

	public int getRGB()
	{
		return m_rgb;
	}

	protected AbstractColor clone(final TransformModel transformModel)
	{
		return new RGBColor(m_rgb, transformModel);
	}

	public String toString()
	{
		return "RGBColor(m_rgb=0x" + ColorUtils.toHexString6(m_rgb) + ") : " + super.toString();
	}

	public static void main(/*@non_null@*/ final String[] args)
	{
		RGBColor fc = new RGBColor(0x00F79646);
		TransformModel tm = new TransformModel();
		try
		{
			// Demo: luminance is scaled by 0.4 and then raised by 0.6, each step clamped to the
			// range 0 to 1.
			tm.add(ColorOperation.LUMINANCE_MODULATION, 0.4).add(ColorOperation.LUMINANCE_OFFSET, 0.6);
			RGBColor fc2 = (RGBColor)fc.transform(tm);
			System.out.println(fc2.getRGBA());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
