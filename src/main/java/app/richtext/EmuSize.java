package app.richtext;

/**
 * Width and height in EMUs (914400 to the inch, 12700 to the point).
 */
public class EmuSize
{
	/**
	 * cx is the width and cy the height. One point is 12700.
	 */
	public long cx;
	public long cy;

	public EmuSize()
	{
	}

	public EmuSize(long cx, long cy)
	{
		set(cx, cy);
	}

	public void set(long cx, long cy)
	{
		this.cx = cx;
		this.cy = cy;
	}
}
