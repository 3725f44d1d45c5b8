/*
 * Mutable holder for a color as hue, saturation and luminance doubles.
 */
package app.sheet;

public
class	HslColor
	{
	public	double	dHue;
	public	double	dSaturation;
	public	double	dLuminance;
	}
