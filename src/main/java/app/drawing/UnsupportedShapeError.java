/*
 * Defines an unsupported-operation error for shapes, with three EType constants keyed to
 * DrawingResources. The constant passed to the constructor chooses which case is reported: single
 * object, shape range or grouped shape.
 */
package app.drawing;

import sheet.core.UnsupportedError;
import sheet.core.SheetException;

public class UnsupportedShapeError extends UnsupportedError {
	public static final SheetException.EType eNotSupportedByObject = new SheetException.EType(
		DrawingResources.class, 1073741835);
	public static final SheetException.EType eNotSupportedByGroupedShape = new SheetException.EType(
		DrawingResources.class, 1073741837);
	public static final SheetException.EType eNotSupportedByShapeRange = new SheetException.EType(
		DrawingResources.class, 1073741836);

	public UnsupportedShapeError(SheetException.EType type) {
		super(type);
	}
}
