/*
 * Formula-linked title label for one axis. It keeps a reference to its owning Axis and takes its
 * parent from the plot's label. Its formula is the data source's axis-title value for that axis's
 * type and index. Copying goes through sharedNewInstance, which calls the copy constructor, and
 * then sharedCopy, which remaps the axis reference after the superclass state is copied.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

// -------------------------------------------------------------------------------------
//! The title label of an axis. Linked to a cell formula.
// -------------------------------------------------------------------------------------
public class AxisTitleLabel extends FormulaLabel {
	/**
	 * Owning axis. Its type and index select the title formula, so it has to be remapped whenever
	 * the label is copied.
	 */
	Axis axis;


	AxisTitleLabel(Axis axis) {
		super(axis.getChart());
		this.axis = axis;
	}


	// ---------------------------------------------------------------------------
	// CopyableBase
	// ---------------------------------------------------------------------------

	protected AxisTitleLabel(AxisTitleLabel source, CopyContext context) {
		super(source, context);
	}


	// ---------------------------------------------------------------------------
	// ResettableCopyable
	// ---------------------------------------------------------------------------

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context) {
		return new AxisTitleLabel(this, context);
	}


	// ---------------------------------------------------------------------------
	// ValueComparable
	// ---------------------------------------------------------------------------

	@Override
	public void sharedCopy(ValueComparable from, CopyContext context) {
		AxisTitleLabel source = (AxisTitleLabel)from;
		super.sharedCopy(from, context);
		// The axis is looked up as the destination copy of the source's axis, so the copied label
		// points into the copied chart rather than the source chart.
		axis = (Axis)ChartValidator.getDstCopy(source.axis, context);
	}


	// ---------------------------------------------------------------------------
	// AbstractResource
	// ---------------------------------------------------------------------------

	@Override
	AbstractLabel getParentLabel() {
		return getPlot().m_label;
	}


	@Override
	void resetExtras() {
		// Resetting this label also turns off the axis grid.
		axis.setGridVisible(false);
	}


	@Override
	void updateFormula() {
		formula = getDataSource().getAxisTitleValue(axis.getType(), axis.getIndex());
	}

}
