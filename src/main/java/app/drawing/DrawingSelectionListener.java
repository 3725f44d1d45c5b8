/*
 * Listener called with no arguments when a selection changes; it also supplies its ShapeContainer.
 */
package app.drawing;

import sheet.core.DstCopyable2;

public interface DrawingSelectionListener extends DstCopyable2
{
	public void drawingSelectionChanged();

	public ShapeContainer getDrawing();
}
