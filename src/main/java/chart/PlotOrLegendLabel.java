/*
 * Label whose parent is chosen by a stored target. Target 1 makes the chart's legend its parent,
 * and any other value makes the plot's label its parent. The copy constructor leaves the target to
 * sharedCopy, which sets it directly before the superclass copies the rest.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

// -------------------------------------------------------------------------------------
//! A label that is the child of either the plot label or legend label.
// -------------------------------------------------------------------------------------
public class PlotOrLegendLabel extends AbstractLabel {
	/**
	 * Target selector read only by getParentLabel: 1 means legend, and every other value means
	 * plot label.
	 */
	private short labelTarget;


	PlotOrLegendLabel(Chart2 model, short target) {
		super(model);
		labelTarget = target;
	}


	// ---------------------------------------------------------------------------
	// CopyableBase
	// ---------------------------------------------------------------------------

	protected PlotOrLegendLabel(PlotOrLegendLabel source, CopyContext context) {
		super(source, context);
	}


	// ---------------------------------------------------------------------------
	// ResettableCopyable
	// ---------------------------------------------------------------------------

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context) {
		return new PlotOrLegendLabel(this, context);
	}


	// ---------------------------------------------------------------------------
	// ValueComparable
	// ---------------------------------------------------------------------------

	@Override
	public void sharedCopy(ValueComparable from, CopyContext context) {
		// The target is a plain value and is copied directly rather than remapped through the
		// context.
		labelTarget = ((PlotOrLegendLabel)from).labelTarget;
		super.sharedCopy(from, context);
	}


	// ---------------------------------------------------------------------------
	// AbstractResource
	// ---------------------------------------------------------------------------

	@Override
	AbstractLabel getParentLabel() {
		switch(labelTarget) {
			case 1:
				return chart.m_legend;

			default:
				return chart.m_plot.m_label;
		}
	}

}
