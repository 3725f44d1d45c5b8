/*
 * Routes focus, keyboard and mouse input for the drawing layer, and acts only when the superclass
 * dispatcher has not already consumed the event. It keeps the drawing-mode state (mode 1 with a
 * shape type, mode 2 with a form-control factory, -1 for none) and a fixed set of tools, each
 * built with this controller. pickMouser2 tries those tools in a set priority order to choose the
 * mouse handler. When exactly one form control in private state is selected, key events go first
 * to that control's own dispatcher through getFormControlController.
 */
package app.drawing;

import app.events.InputEvent;
import app.printing.ChartSetup;
import app.printing.MouseHandler;
import app.printing.OverlayController;
import app.printing.OverlayDispatcher;
import java.awt.event.KeyEvent;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class DrawingController extends OverlayController {
	transient DrawingView drawingView;
	transient TextboxTool textboxTool;
	transient FormControlTool formControlTool;
	transient MoveTool moveTool;
	transient ResizeTracker resizeTracker;
	transient RotateTracker rotateTracker;
	transient FirstShapeTool firstShapeTool;
	transient SelectionTool selectionTool;

	/**
	 * Mode -1 means no drawing, 1 draws the shape type in drawShape, and 2 draws with
	 * formControlFactory; the getters test this value, so a field left over from another mode is
	 * never returned.
	 */
	transient short drawMode = -1;
	transient short drawShape = -1;
	transient ShapeFactory formControlFactory = null;
	transient boolean selectionMode = false;

	public DrawingController(OverlayDispatcher parent, DrawingView view) {
		super(parent, view);
		drawingView = view;

		textboxTool = new TextboxTool(this);
		formControlTool = new FormControlTool(this);
		moveTool = new MoveTool(this);
		resizeTracker = new ResizeTracker(this);
		rotateTracker = new RotateTracker(this);
		firstShapeTool = new FirstShapeTool(this);
		selectionTool = new SelectionTool(this);
	}
	@Override
	protected ResettableCopyable sharedNewInstance(CopyContext context) {
		throw new UnsupportedOperationException();
	}
	@Override
	protected void sharedCopy(ValueComparable temp, CopyContext context) {
		throw new UnsupportedOperationException();
	}
	/**
	 * Only the mode is reset; drawShape and formControlFactory keep their values but are hidden
	 * because the getters check drawMode.
	 */
	public void cancelDrawingMode() {
		drawMode = -1;
	}
	/**
	 * Each mode setter also clears the field used by the other mode, so at most one of drawShape
	 * and formControlFactory is meaningful.
	 */
	public void drawFormControl(ShapeFactory factory) {
		drawMode = 2;
		formControlFactory = factory;
		drawShape = -1;
	}
	public void drawShape(short shapeType) {
		drawMode = 1;
		drawShape = shapeType;
		formControlFactory = null;
	}

	public TextboxEditor getClientController() {
		return drawingView.getClientController();
	}
	public ShapeFactory getDrawingModeFormControlFactory() {
		return (drawMode == 2) ? formControlFactory : null;
	}
	public short getDrawingModeShape() {
		return (drawMode == 1) ? drawShape : -1;
	}
	public short getDrawingModeType() {
		return drawMode;
	}
	public boolean isSelectionMode() {
		return selectionMode;
	}
	@Override
	public boolean focusGained(InputEvent e) {
		boolean consumed = super.focusGained(e);
		if (!consumed) {
			if (getClientController().isEditTextbox(e))
				consumed = true;
		}
		return consumed;
	}
	@Override
	public boolean keyPressed(InputEvent e, int vk) {
		boolean consumed = super.keyPressed(e, vk);
		if (consumed) return true;
		
		try {
			if (getClientController().isEditTextbox(e)) {
				switch (vk) {
					case KeyEvent.VK_ESCAPE:  
					{
						getClientController().endEditTextbox(true);
						// After the edit ends, the shape at selection index 0 is selected again
						// with flag 0.
						ShapeSelection shapes = drawingView.getSelection();
						ShapeImpl v = shapes.getSelection(0);
						shapes.setSelection(v, (short)0);
						consumed = true;
					}
					break;
				}
			}
			else if (drawingView.getSelection().getSelectionCount() > 0) {
				OverlayDispatcher ctrl = getFormControlController();
				if (ctrl != null && ctrl.keyPressed(e, vk)) {
					consumed = true;
				}
				else {
					switch (vk) {
						case KeyEvent.VK_ESCAPE:  
							drawingView.getSelection().clearSelection();
							consumed = true;
							break;
						case KeyEvent.VK_DELETE:
							drawingView.deleteSelection();
							consumed = true;
							break;
					}
				}
			}
		} catch (SheetException t) {
			// A SheetException from any step makes the key count as unconsumed, even if an earlier
			// step already changed the selection or the edit.
			consumed = false;
		}
		return consumed;
	}

	@Override
	public boolean keyReleased(InputEvent e, int vk) {
		boolean consumed = super.keyReleased(e, vk);
		if (!consumed) {
			if (drawingView.getSelection().getSelectionCount() > 0) {
				OverlayDispatcher ctrl = getFormControlController();
				if (ctrl != null) {
					consumed = ctrl.keyReleased(e, vk);
				}
			}
		}
		return consumed;
	}

	@Override
	public boolean keyTyped(InputEvent e, char unicode) {
		boolean consumed = super.keyTyped(e, unicode);
		if (!consumed) {
			if (!getClientController().isEditTextbox(e)) {
				if (drawingView.getSelection().getSelectionCount() > 0) {
					OverlayDispatcher ctrl = getFormControlController();
					if (ctrl != null)
						consumed = ctrl.keyTyped(e, unicode);
					if (consumed)
						;
					else if (isControlDown() || isAltDown())
						;
					else
						consumed = true;
				}
			}
		}
		return consumed;
	}
	public void setSelectionMode(boolean cursorOn) {
		selectionMode = cursorOn;
	}

	/**
	 * Returns null unless exactly one shape is selected and its first view is a form control in
	 * private state; that view's controller is returned.
	 */
	private OverlayDispatcher getFormControlController() {
		OverlayDispatcher ctrl = null;
		ShapeSelection shapes = drawingView.getSelection();
		if (shapes.getSelectionCount() == 1) {
			ShapeImpl v = shapes.getSelection(0);
			ShapeImpl.WeakShapeViewRef w = v.getFirstShapeViewRef();
			if (w != null) {
				ShapeView sb = w.getShapeView();
				if (sb != null && sb.isFormControl() && sb.isPrivateState()) {
					ctrl = sb.getController();
				}
			}
		}
		return ctrl;
	}
	/**
	 * Walks the pane's shape views on painter layer 3 in list order, offering each form control
	 * that is unselected, or is the sole selection in private state, to pickWith. A later plain
	 * shape under the mouse resets the result, so a control covered by it loses. A paint-on-top
	 * control wins at once.
	 */
	private final boolean hitFormControl(
		OverlayDispatcher.DelegateMouserPicker picker, MouseHandler[] candidates)
	{
		boolean result = false;
		ChartSetup adapter = getAdapter();
		int selectionCount = drawingView.getSelection().getSelectionCount();
		int pane = drawingView.getPane(adapter.getMouseX(), adapter.getMouseY());
		// With no pane under the mouse (pane < 0), the method returns false and leaves candidates
		// unchanged.
		if (pane >= 0) {
			MouseHandler old = candidates[0];
			DrawingView view = drawingView;
			DrawingPaneView painter = view.getPainter(pane, 3);

			for (ShapeView sb = painter.getFirstShapeView(); sb != null; sb = sb.getNext()) 
			{
				if (sb.isFormControl()
					&& (sb.isSelected() == false
						|| (selectionCount == 1 && sb.isPrivateState()) ) ) 
				{
					if (pickWith(picker, sb.getController(), candidates)) {
						result = true;
						if (sb.isPaintOnTop()) return true;
					} 
				} else if (sb.hit(getAdapter().getMouseX(),
					getAdapter().getMouseY()) )
				{
					// a plain shape above an earlier form control hides it
					result = false;
				}
			}

			if (result) {
				;
			} else {
				// When no control wins, candidates[0] gets back the value it held on entry.
				// Example: list [control, plain shape] with the mouse over both gives true, then
				// false, so the old handler is restored.
				candidates[0] = old;
			}
		}
		return result;
	}

	@Override
	protected boolean pickMouser2(MouseHandler[] handlers) {
		boolean result = super.pickMouser2(handlers);

		if (result) {
			;
		} else {
			result = true;

			if (selectionTool.hit()) {
				handlers[0] = selectionTool;
			} else if (textboxTool.hit()) {
				handlers[0] = textboxTool;
			} else if (formControlTool.hit()) {
				handlers[0] = formControlTool;
			} else if (rotateTracker.hit()) {
				handlers[0] = rotateTracker;
			} else if (resizeTracker.hit()) {
				handlers[0] = resizeTracker;
			} else if (firstShapeTool.hit()) {
				handlers[0] = firstShapeTool;
			} else if (hitFormControl(pickerDelegate, handlers)) {
				;
			} else if (moveTool.hit()) {
				handlers[0] = moveTool;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Starts a move only when moveTool reports a hit; moveTool then overrides the current mouser
	 * and its down() gives the result.
	 */
	public boolean userClick(ShapeView sb) {
		if (moveTool.hit()) {
			overrideMouser(moveTool);
			return moveTool.down();
		} else
			return false;
	}
	/**
	 * x and y are relative to the shape and are shifted by its rectangle's left and top. For
	 * example, (5, 7) on a shape at left 100 and top 40 becomes (105, 47). moveTool is then put
	 * straight into a drag of that shape.
	 */
	public void userMove(ShapeView sb, int x, int y) {
		x += sb.getRC().left;
		y += sb.getRC().top;

		moveTool.point.set(x, y);
		moveTool.pane = sb.getPainter().m_nPane;
		moveTool.movingShape = sb;
		moveTool.dragging = true;
		overrideMouser(moveTool);
	}
}
