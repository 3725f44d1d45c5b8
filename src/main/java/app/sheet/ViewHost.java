/*
 * Extends DrawingAdapter with methods that supply a ChartViewListener, a ListPopup for a combo
 * view, an in-cell TextArea and an EditableWindow for an edit bar.
 */
package app.sheet;

import app.drawing.DrawingAdapter;
import app.printing.RightClickListener;
import chart.ChartViewListener;
import ui.TextArea;

public interface ViewHost extends DrawingAdapter {
	public ChartViewListener getChartViewListener();
	public ListPopup createComboBoxPopup(ComboShape.View view);
	public TextArea createInCellTextArea(SheetView view, RightClickListener listener, int primaryStacked, boolean popup);
	public EditableWindow createEditBarTextArea(EditBar editBar);
}
