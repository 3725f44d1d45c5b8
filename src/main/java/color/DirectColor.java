/*
 * Base for colors whose packed ARGB value is computed once at construction, with any
 * transformations already applied; both getRGBA methods then return that stored value, ignoring
 * the palette and model arguments.
 */
package color;

import app.richtext.ExcelPalette;

public abstract class DirectColor extends AbstractColor
{
	protected final int rgba;

	protected DirectColor(int rgba, final TransformModel transformModel)
	{
		super(transformModel);
		this.rgba = rgba & ~0;
	}

	public int getRGBA()
	{
		return rgba;
	}

	protected int getRGBA(ExcelPalette palette, TransformModel transformModel)
	{
		return rgba;
	}

	public boolean equals(/*@non_null@*/ final Object o)
	{
		return super.equals(o) && rgba == ((DirectColor) o).rgba;
	}

	public int hashCode()
	{
		return super.hashCode() ^ rgba;
	}

	public String toString()
	{
		return "DirectColor(m_rgba=0x" + ColorUtils.toHexString8(rgba) + ") : " + super.toString();
	}	
}
