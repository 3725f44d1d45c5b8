package app.richtext;

/**
 * Line settings: color, style and width in EMUs, each with a default or automatic state.
 */
public interface LineFormat {
	public int getColor();

	public void setColor(int color);

	public boolean isDefaultColor();
	
	public boolean isTransparent();
	
	public void setTransparent();	
	
	public boolean isAuto();

	public int getStyle();

	public void setStyle(int style);

	public int getWidthEMUs();

	public void setWidthEMUs(int emus);

	public boolean isDefaultWidth();
	
	public void setDefaultColor(int color);
}
