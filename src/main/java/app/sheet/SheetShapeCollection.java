/*
 * Extends DrawingShapes with factories that add a chart or a form control at a ShapeAnchor; either
 * may throw EncryptionException.
 */
package app.sheet;

import app.drawing.DrawingShapes;
import app.drawing.ShapeImpl;
import sheet.core.EncryptionException;

public interface SheetShapeCollection extends DrawingShapes {
 
	ChartObject2 addChart( ShapeAnchor anchor) throws EncryptionException;
	ShapeImpl addFormControl( ShortValue control, ShapeAnchor anchor)throws EncryptionException;
 
}
