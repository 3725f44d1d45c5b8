/*
 * Contract for editing the shapes on a drawing layer: adding autoshapes and pictures at an anchor,
 * a drawing mode with a chosen autoshape kind, a selection mode, cut, copy and paste with matching
 * can-queries, and grouping, ungrouping and regrouping of shape collections. Most operations that
 * change shapes declare SheetException.
 */
package app.drawing;

import sheet.core.SheetException;

import java.io.InputStream;

public interface DrawingEditor extends DrawingShapes {
	/**
	 * The autoshape kind of a cell comment: a text box that shows the comment's text.
	 */
	AutoShapeImpl eShapeComment = new AutoShapeImpl((short) 4);

	ShapeImpl   addShape(AutoShapeImpl type, ShapeAnchor anchor) throws SheetException;
	/**
	 * Pictures can be added from a byte array or read from a stream.
	 */
	ShapeImpl   addPicture(byte[] imgBytes, ShapeAnchor anchor) throws SheetException;
	ShapeImpl   addPicture(InputStream is, ShapeAnchor anchor) throws SheetException;
	void  		cancelDrawingMode();
	boolean     canEditCut();
	boolean     canEditCopy();
	boolean     canEditPaste();
	void        clearSelection();
	void drawShape(AutoShapeImpl type) throws SheetException;
	void editCut() throws SheetException;
	void editCopy() throws SheetException;
	void editPaste() throws SheetException;
	ShapeImpl groupShapes(ShapeCollection shapes) throws SheetException;
	boolean isAllowNewShapes();
	boolean     isDrawingMode();
        DrawingModel getDrawingModelImpl();
	AutoShapeImpl getDrawingModeShape() throws SheetException;
	ShapeType   getDrawingModeType() throws SheetException;
	ShapeCollection getSelectedShapes();
	boolean     isSelectionMode();
	ShapeImpl regroupShapes(ShapeCollection shapes) throws SheetException;
	/**
	 * The selection can be set from a single shape or from a collection.
	 */
	void setSelection(ShapeImpl shapes) throws SheetException;
	void setSelection(ShapeCollection shapes) throws SheetException;
	void setSelectionMode(boolean b);
	void ungroupShapes(ShapeCollection shapes) throws SheetException;
}
