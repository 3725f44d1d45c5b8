package app.sheet;

import app.drawing.DrawingGroupHolder;
import app.drawing.ShapeImpl;

import sheet.core.SheetException;

/**
 * The format of a drawing object that carries text: read from a shape (get), written to it
 * (put), or merged with the settings of another selected shape (add).
 */
public interface TextObjectFormat extends DrawingGroupHolder
{
	/**
	 * Reads the shape's text format into this object; unlike put and add it throws no
	 * SheetException.
	 */
	void get(ShapeImpl shape);

	void put(ShapeImpl shape) throws SheetException;

	void add(ShapeImpl shape) throws SheetException;
}
