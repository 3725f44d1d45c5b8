/*
 * An abstract base for measuring text in a current font. Subclasses set the font and supply
 * character widths and rotation support, while this class keeps the metrics and font settings they
 * fill in. Construction creates a TextLayout tied to this measurer and the given context. Logical
 * pixel densities come from the Preferences held for that same context.
 */
package app.richtext;

import sheet.core.CopyableBase;
import sheet.core.MutableText;
import sheet.core.SharedContext;

public abstract class TextMeasurer extends CopyableBase
{
	public int		ascent;
	public int		descent;
	public int		height;
	private IntRect m_rect = new IntRect();
	private TextLayout layout;
	protected transient Font currentFont;
	protected int fontResolution = 96;
	protected int fontScale = 100;
	private SharedContext context;
	
	public TextMeasurer (SharedContext context)
	{
		layout = new TextLayout(this, context);
		this.context = context;
	}
	
	public final int getLogPixelsX() 
	{ 
		return Preferences.getPreferences(context).getScreenResolutionX(); 
	}
	
	public final int getLogPixelsY()
	{
		return Preferences.getPreferences(context).getScreenResolutionY();
	}
	
	public void releaseFont() { }
	/**
	 * The context argument is ignored. This overload passes no device context, uses resolution as
	 * the scale, and uses the logical vertical density as the font resolution.
	 */
	public void setFont(Font f, SharedContext context, int resolution)
	{
		setFont(f, null, resolution, getLogPixelsY()); 
	}
	
	public abstract void setFont(Font f, DeviceContext dc, int scale, int fontResolution);
	public abstract int width(char c);
	/**
	 * Reads the backing character array of the MutableText directly, so start and length index
	 * that array.
	 */
	public int width(MutableText str, int start, int length) 
	{ 
		return width(str.m_chars, start, length); 
	}
	public abstract int width(char[] c, int offset, int length);
	
	public int getTextAscent()
	{
		return(ascent);
	}
	
	public int getTextHeight()
	{
		return(height);
	}
	
	public Font getCurrentFont()
	{
		return(currentFont);
	}
	
	public abstract boolean canRotateText();
	
	public int getFontRes() 
	{ 
		return(fontResolution); 
	}
	public int getFontScale() 
	{ 
		return(fontScale); 
	}
}
