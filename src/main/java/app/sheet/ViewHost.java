package app.sheet;

import app.drawing.DrawingAdapter;
import app.printing.RightClickListener;
import chart.ChartViewListener;
import editor.Axis;

/**
 * Host side of a sheet view: makes chart listeners, combo popups and text editors for in-cell and
 * edit-bar input.
 */
public interface ViewHost extends DrawingAdapter {
	public ChartViewListener getChartViewListener();
	public ListPopup createComboBoxPopup(ComboShape.View view);
	public Axis createInCellTextArea(SheetView view, RightClickListener listener, int primaryStacked, boolean popup);
	public EditableWindow createEditBarTextArea(EditBar editBar);
}
