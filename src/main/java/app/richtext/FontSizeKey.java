/*
 * Holds the width, height, font height and scale that describe a font's size. compare is a test
 * for equality of those four values only, returning 0 or 1 rather than an ordering. init resets
 * the key from its font's height, and copy leaves m_font alone.
 */
package app.richtext;

public class FontSizeKey
{
	public short m_sWidth;
	public short m_sHeight;
	public short m_sFontHeight;
	public short m_sScale;
	public Font m_font;
	
	FontSizeKey(Font f)
	{
		m_font = f;
	}
	
	public int compare(FontSizeKey key)
	{
		return(m_sWidth == key.m_sWidth && m_sHeight == key.m_sHeight &&
				m_sFontHeight == key.m_sFontHeight && m_sScale == key.m_sScale ? 0 : 1);
	}
	
	public void copy(FontSizeKey key)
	{
		m_sWidth = key.m_sWidth;
		m_sHeight = key.m_sHeight;
		m_sFontHeight = key.m_sFontHeight;
		m_sScale = key.m_sScale;
	}
	
	public void init()
	{
		m_sWidth = 0;
		m_sHeight = 0;
		// Narrowed to a short, so a height above Short.MAX_VALUE wraps around.
		m_sFontHeight = (short)m_font.m_nHeight;
		m_sScale = 0;
	}
	
	/**
	 * Becomes true once copy or direct assignment gives width or height a nonzero value.
	 */
	public boolean isSizeBasisEstablished()
	{
		return(m_sWidth != 0 || m_sHeight != 0);
	}
}
