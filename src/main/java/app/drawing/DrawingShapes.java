/*
 * Declares operations on a set of shapes: adding an auto shape, or a picture from a byte array or
 * a stream, at a ShapeAnchor, and getting shapes back by int, name, int array or index.
 */
package app.drawing;

import sheet.core.SheetException;
import sheet.core.StringException;

import java.io.InputStream;

public interface DrawingShapes
{
	ShapeImpl addShape(AutoShapeImpl o, ShapeAnchor anchor) throws SheetException;

	ShapeImpl addPicture(byte[] buf, ShapeAnchor anchor) throws SheetException;

	ShapeImpl addPicture(InputStream in, ShapeAnchor anchor) throws SheetException;

	ShapeCollection getAllShapes();

	ShapeImpl findShape(int z) throws StringException;

	ShapeImpl findShape(String name) throws StringException;

	ShapeCollection findShapes(int[] zs) throws StringException;

	ShapeImpl getShape(int i);

	int getShapeCount();
}
