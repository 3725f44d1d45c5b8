/*
 * Acts as an invisible, horizontal axis whose value range is fixed at zero and whose index and
 * type are constants. Copies go through the copy constructor with the copy context.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class NullSeries extends Axis {

	NullSeries(AxisGroup2 axes) {
		super(axes);
	}

	protected NullSeries(NullSeries cpy, CopyContext context) {
		super(cpy, context);
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context) {
		return new NullSeries(this, context);
	}

	@Override
	public void sharedCopy(ValueComparable o, CopyContext context) {
		super.sharedCopy(o, context);
	}

	@Override
	public void createDefaultScale() {
		// Keeps an existing series scale; a missing scale, or a scale of any other kind, is
		// replaced by a category scale.
		if (m_scale == null || !isSeriesScale())
			m_scale = new CategoryAxis(this);
	}

	@Override
	public boolean getDefaultScaleReverseOrder() {
		return false;
	}

	@Override
	public int getIndex() {
		return 0;
	}

	@Override
	public short getType() {
		return 2;
	}

	@Override
	public double getValueMax(boolean expand) {
		return 0d;
	}

	@Override
	public double getValueMin(boolean expand) {
		return 0d;
	}

	@Override
	public boolean isVertical() {
		return false;
	}

	@Override
	public boolean isVisible() {
		return false;
	}
}
