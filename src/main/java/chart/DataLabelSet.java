/*
 * Holds four LayoutBox labels for one ChartView and measures them. It lays them out again when the
 * view's repaint flag is set, and paints or resizes them against a selection.
 */
package chart;

import app.richtext.DeviceContext;
import sheet.core.ObjectArray;
import sheet.core.ObjectArray2;

public class DataLabelSet {
	private ChartView view;
	private ObjectArray labels;


	DataLabelSet(ChartView view) {
		this.view = view;
		labels = new ObjectArray2(LayoutBox.class);
		labels.setSize(4, true);
		// The four boxes are created once and indexed 0 to 3.
		for(int i = 0; i < 4; i++)
			labels.setObject(i, new LayoutBox(view));
	}


	void measure(DeviceContext dc) {
		for(int i = 0, n = getLabelCount(); i < n; i++)
			getLabel(i).measure(dc);
	}


	void updateIfDirty(DeviceContext dc) {
		// The repaint flag is shared with the view and is cleared here once the labels have been
		// laid out again.
		if(view._bRepaint) {
			updateLabels(dc);
			view._bRepaint = false;
		}
	}


	void layoutAll(DeviceContext dc, SelectionHandler sel) {
		// Without a device context the layout pass is skipped and only paintOrResize runs.
		if(dc != null)
			updateIfDirty(dc);
		for(int i = 0, n = getLabelCount(); i < n; i++)
			getLabel(i).paintOrResize(dc, sel);
	}


	ObjectArray getLabelSet() {
		return labels;
	}


	int getLabelCount() {
		return labels.getSize();
	}


	LayoutBox getLabel(int index) {
		return (LayoutBox)labels.getObject(index);
	}


	LayoutBox getPrimaryLabel() {
		Legend legend = view.getLegend();
		legend.validate();
		// The legend is validated first so its type is current. Type 1 selects box 0, and every
		// other type selects box 3.
		switch(legend.getType()) {
			case 1:
				return getLabel(0);

			default:
				return getLabel(3);
		}
	}


	private void updateLabels(DeviceContext dc) {
		for(int i = 0, n = getLabelCount(); i < n; i++)
			getLabel(i).layoutPosition(dc);
	}

}
