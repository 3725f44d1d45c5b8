/*
 * A RangeFilter whose shape is a FieldButton: the chart is read from that button, and the view and
 * controller built for a sheet object are the FieldButton pair.
 */
package app.sheet;

import app.printing.BaseView;
import app.printing.ChartSetup;
import app.printing.OverlayDispatcher;
import chart.Chart2;

public class ChartFieldShape
		extends RangeFilter {
	public ChartFieldShape(SheetView view, ChartSetup setup) {
		super(view, setup);
	}

	public Chart2 getChart() {
		return getFcFieldButton().getChart();
	}

	public FieldButton getFcFieldButton() {
		return (FieldButton) getShape();
	}

	@Override
	OverlayDispatcher createController(SheetObject obj) {
		return new FieldButton.Controller((FieldButton.View) m_view);
	}

	@Override
	BaseView createView(SheetObject obj) {
		return new FieldButton.View(this);
	}
}
