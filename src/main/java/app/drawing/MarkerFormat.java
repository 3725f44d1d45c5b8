package app.drawing;

/**
 * The format of a series marker: the shape properties of its fill and line, with its size in
 * points, its style, and whether it takes the automatic format.
 */
public interface MarkerFormat extends ShapeProperties
{
	void setSize(double points);

	/**
	 * The size is set as a double in points but read back as a whole int.
	 */
	int getSize();

	void setStyle(short style);

	short getStyle();

	boolean isAuto();

	void setAuto();

	void setExcel2007ShapePropertiesDefaults();

	void setShadow(boolean shadow);
}
