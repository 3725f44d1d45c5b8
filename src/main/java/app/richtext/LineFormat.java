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

	/**
	 * The width in twips (635 EMUs to the twip).
	 */
	public default int getWeight() {
		return getWidthEMUs() / 635;
	}

	/**
	 * A transparent line draws nothing.
	 */
	public default boolean isNull() {
		return isTransparent();
	}
}
