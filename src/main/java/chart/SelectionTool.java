/*
 * Handles mouse input for chart selection and dragging. A button press in the default cursor mode
 * resets the selection handler at the pointer and draws the chart to hit-test. A special selection
 * is shown later on a pool thread through run; any other selection is committed at once. Moving
 * with button 1 held starts a drag from the last recorded position if the committed selectable
 * allows it, optionally preparing an undoable edit. Releasing the button ends the drag and fires
 * that edit. Moves without a button update the sizing cursor.
 */
package chart;

import app.edit.EditEvent;
import app.printing.MouseHandler;
import app.printing.UndoableEdit;
import app.richtext.Point3;

public class SelectionTool extends MouseHandler implements Runnable {
	ChartView2 chart;

	private SelectionDraggable dragger;
	private UndoableEdit pendingEdit;
	private Point3 lastMousePos;
	private SelectionHandler tipSelection;
	private boolean delayedShowPending;

	SelectionTool(ChartView2 chart, ChartController mouser) {
		super(mouser, (short) 0, false, ChartContext.eContextChart);
		this.chart = chart;
		lastMousePos = new Point3(-100, -100);
	}

	@Override
	public boolean dblClk() {
		switch (getButton()) {
		case 1:
			getSelectionInfo().cancelPendingSelections();
			break;
		}
		return super.dblClk();
	}

	@Override
	public boolean down() {
		if (isDefaultMode()) {
			// While a delayed show is pending, later presses skip hit-testing until run clears the
			// flag.
			if (!delayedShowPending) {
				int x = getX(), y = getY();
				SelectionHandler handler = getSelectionInfo();
				handler.reset(x, y, (short) 2);
				getChartView().drawChart(null, handler);
				if (handler.isSpecialSelection()) {
					delayedShowPending = true;
					chart.getGroup().getThreadPool().invokeLater(this);
				} else {
					handler.commitSelection(true);
				}
				// The left button on the chart itself starts a user move; the right button drops
				// any pending selections.
				switch (getButton()) {
				case 1:
					if (handler.isChartSelection())
						controller.getAdapter().userMove();
					break;
				case 3:
					handler.cancelPendingSelections();
					break;
				}
			}
			super.down();
			return true;
		}
		return false;
	}

	@Override
	public String getToolTipText() {
		if (chart.getGroup().m_bShowChartTips) {
			chart.getLock();
			// A separate handler, created lazily, receives the tooltip hit-test so the main
			// selection handler is not reset; it is dropped when tips are turned off.
			if (tipSelection == null) {
				tipSelection = new SelectionHandler(chart);
			}
			String s = chart.resetSelection(getX(), getY(), tipSelection).getSelectedTip();
			chart.releaseLock();
			return s;
		}
		tipSelection = null;
		return null;
	}

	@Override
	public boolean hit() {
		return (getChartModel().getModelSource().isChartSheet() || !isControlDown())
		    && getChartModel().isAllowSelections() && chart.getViewSource().isAllowSelection()
		    && getChartView().contains(getX(), getY());
	}

	@Override
	public boolean move() {
		int x = getX(), y = getY();

		// Events at an unchanged point are ignored, and lastMousePos is updated only after
		// processing, so a new drag starts from the previous point.
		if (!lastMousePos.equals(x, y)) {
			if (isMouseDown()) {
				if (getButton() == 1) {
					if (isDragging()) {
						dragger.drag(x, y);
					} else {
						SelectionHandler handler = getSelectionInfo();
						Selectable selectable = handler.getCommitted();
						if (selectable != null && selectable.isSelectionDraggable()) {
							dragger = selectable.createSelectionDraggable(this);
							dragger.startDrag(lastMousePos.x, lastMousePos.y);
							handler.cancelPendingSelections();
							handler.setApiSelection(false);
							if (controller.wantsUndoableEdit()) {
								// The undo text resource depends on whether the cursor was in
								// default mode or a sizing mode, and the dragger's undo id
								// supplies the string formatted into it.
								int undoTextId = isDefaultMode() ? 1073741827 : 1073741828;
								int undoID = dragger.getUndoID();
								ChartView view = getChartView();
								String editText = view.formatRscString(undoTextId, view.getRscString(undoID));
								pendingEdit = view.getModel().createUndoableEdit(editText);
							}
							dragger.drag(x, y);
						}
					}
				}
			} else {
				setCursor(getSelectionInfo().hitSizers(x, y, false));
			}
			lastMousePos.set(x, y);
		}
		return true;
	}

	// Shows the pending selection after a short delay.
	public void run() {
		try {
			// Waits half a second, then requests the update and clears the pending flag while
			// holding the chart lock.
			Thread.sleep(500);
			chart.getLock();
			chart.requestUpdate(1);
			delayedShowPending = false;
			chart.releaseLock();
		} catch (InterruptedException e) {
			delayedShowPending = false;
			chart.releaseLock();
		}
	}

	@Override
	public boolean up() {
		// A release with no drag in progress returns false.
		if (isDragging()) {
			dragger.endDrag();
			getSelectionInfo().setApiSelection(true);
			dragger = null;
			chart.refreshOtherViews();
			if (pendingEdit != null) {
				controller.fireUndoableEdit(pendingEdit);
				pendingEdit = null;
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean wantMovesWithMouseUp() {
		return true;
	}

	Chart2 getChartModel() {
		return chart.getChartBase();
	}

	ChartView2 getChart() {
		return chart;
	}

	ChartView getChartView() {
		return chart.getChartView();
	}

	SelectionHandler getSelectionInfo() {
		return chart.getSelectionInfo();
	}

	boolean isDefaultMode() {
		return getCursor() == 0;
	}

	private boolean isDragging() {
		return dragger != null;
	}

	protected EditEvent createAction(EditEvent.EAction eType) {
		return new ChartContext(this, eType);
	}
}
