/*
 * Declares what the drawing layer asks of its host view, including pane geometry and splits, a
 * painter for each pane, the active drawing and its selection, lock calls, and saving and
 * restoring view state.
 */
package app.drawing;

import app.printing.ChartSetup;
import app.richtext.ExcelPalette;
import app.richtext.IntRect;
import sheet.core.DeepCopyable;
import sheet.core.EncryptionException;
import sheet.core.ValueComparable;
import sheet.core.CopyContext;

/**
 * The view that hosts a drawing: it hands out the active drawing, its panes, painters and
 * selection, and is asked before shapes are selected or pasted.
 */
public interface ClientView extends DeepCopyable
{
	void clientCopy(ValueComparable source, CopyContext copyInfo);

	ChartSetup getAdapter();

	ExcelPalette getPalette();

	void updateGUILater();

	boolean canEditPasteShapes();

	/**
	 * It returns nothing, so the declared EncryptionException is its only way to report a result
	 * to the caller.
	 */
	void checkAllowSelection(ShapeImpl shape, short flags) throws EncryptionException;

	boolean hasActiveDrawing();

	ShapeContainer getActiveDrawing();

	ShapeEventHandler getActiveDrawingClient();

	int getActivePane();

	void setActivePane(int pane);

	ClientPainter getClientPainter(int pane);

	TextboxEditor getClientController();

	ShapeSelection getDrawingSelection();

	DrawingView getDrawingView();

	void getLock();

	void releaseLock();

	int getPane(int x, int y);

	int getPane(int x, int y, boolean nearest);

	void getPaneBounds(int pane, IntRect bounds);

	boolean isVisiblePane(int pane);

	boolean isHSplit();

	boolean isVSplit();

	boolean isScrollable();

	UndoableItem getUndoableObject();

	int getViewScale();

	ShapeView newShapeView(ShapeImpl shape, ChartSetup adapter);

	void release(ShapeView view);

	/**
	 * The state is an opaque Object, so a value returned here is what restoreViewState expects to
	 * receive back.
	 */
	Object saveViewState();

	void restoreViewState(Object state);
}
