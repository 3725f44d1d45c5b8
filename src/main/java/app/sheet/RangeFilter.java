package app.sheet;

import app.printing.BaseView;
import app.printing.ChartSetup;
import app.printing.OverlayDispatcher;

/**
 * Shape view of a combo box on a sheet (a form control, or the drop-down of a filter): its view
 * draws the box and its controller opens the list on a click.
 */
public class RangeFilter
		extends SheetTool {
	public RangeFilter(SheetView view, ChartSetup setup) {
		super(view, setup);
	}

	/**
	 * A filter's drop-down (type 2) allows no selection, so it is no drawing object to pick or
	 * refuse: its button takes the clicks through its controller.
	 */
	@Override
	public boolean hit(int x, int y) {
		// Short-circuits before the base hit test, so a combo shape that refuses selection reports
		// no hit at any point, whatever the base test would say.
		return !(m_fc instanceof ComboShape && !m_fc.isAllowSelection()) && super.hit(x, y);
	}

	@Override
	OverlayDispatcher createController(SheetObject obj) {
		// the combo box view makes its own controller
		return m_view.getController();
	}

	@Override
	BaseView createView(SheetObject obj) {
		return new ComboShape.View(this);
	}
}
