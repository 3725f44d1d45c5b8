package app.drawing;

import app.richtext.ExcelPalette;
import app.sheet.FormulaVisitor;
import sheet.core.CopyClient;
import sheet.core.CopyContext;
import sheet.core.SharedContext;

/**
 * The owner of a drawing group (the workbook): it supplies the palette and the shared context,
 * makes clipboard copies of drawings and follows the drawing edits kept for undo.
 */
public interface DrawingClient extends CopyClient
{
	DrawingGroup getDrawingGroup();

	SharedContext getGroup();

	ExcelPalette getPalette();

	UndoableSource getUndoableObject();

	/**
	 * Makes a client for a clipboard copy of dg, built through the copy context xi.
	 */
	DrawingClient makeDrawingClipboardInstance(ShapeContainer dg, CopyContext xi);

	FormulaVisitor getUndoClient(PropertiesEdit edit);

	/**
	 * Releases what the client holds for its drawing group.
	 */
	void dispose();
}
