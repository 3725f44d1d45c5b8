/*
 * Declares what a drawing host adds to DrawingEditor: building a shape anchor from two coordinate
 * pairs, adding form controls and charts at an anchor, drawing a form control of a type, and
 * reporting the form-control drawing mode.
 */
package app.sheet;

import app.drawing.DrawingEditor;
import app.drawing.ShapeImpl;
import sheet.core.EncryptionException;
import sheet.core.SheetException;

public interface DrawingHost
    extends DrawingEditor
{
    public abstract ShortValue getDrawingModeFormControl()
	    throws SheetException;

    public abstract ShapeImpl addFormControl(ShortValue type, ShapeAnchor anchor)
	    throws EncryptionException;

    public abstract ChartObject2 addChart(ShapeAnchor anchor)
	    throws EncryptionException;

    public abstract ShapeAnchor createShapeAnchor(double x1, double y1,
	    double x2, double y2);

    public abstract void drawFormControl(ShortValue type)
	    throws EncryptionException;
}
