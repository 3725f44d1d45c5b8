/*
 * Stores the cell values of one data series: a name and, for each point, a three-slot array of
 * CellValues addressed by point index and component. Each setter that changes the data tells the
 * owning SeriesDataSource to invalidate its chart. Copying clones the point arrays and the name
 * through the copy context, and remaps the owning source to its destination copy.
 */
package chart;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

// -------------------------------------------------------------------------------------
//! Helper for a series data source.
// -------------------------------------------------------------------------------------
class SeriesData extends CopyableBase {
	private SeriesDataSource source;
	private ObjectArray2 points;		// per point, an array of three CellValues
	private CellValue name;


	SeriesData(SeriesDataSource source) {
		this.source = source;
		points = new ObjectArray2(ObjectArray2.class);
	}


	// ---------------------------------------------------------------------------
	// CopyableBase
	// ---------------------------------------------------------------------------

	protected SeriesData(SeriesData source, CopyContext context) {
		super(source, context);
	}


	// ---------------------------------------------------------------------------
	// ResettableCopyable
	// ---------------------------------------------------------------------------

	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		return new SeriesData(this, context);
	}


	// ---------------------------------------------------------------------------
	// ValueComparable
	// ---------------------------------------------------------------------------

	@Override
	public void copy(ValueComparable from, CopyContext context) {
		SeriesData source = (SeriesData)from;
		// Points and name are cloned before super.copy. The source is remapped afterwards to the
		// destination copy rather than shared with the original.
		points = (ObjectArray2)ChartValidator.clone(source.points, context);
		name = (CellValue)ChartValidator.clone(source.name, context);
		super.copy(from, context);
		this.source = (SeriesDataSource)ChartValidator.getDstCopy(source.source, context);
	}


	// ---------------------------------------------------------------------------
	// own methods
	// ---------------------------------------------------------------------------

	public CellValue getDataPointValue(int index, int comp) {
		// comp selects one of the three slots, 0 to 2. An index at or past the point count is not
		// grown here, unlike in setDataPointValue.
		ObjectArray2 p = getPointContainer(index);
		return (CellValue)p.getObject(comp);
	}


	public int getDataPointCount() {
		return points.getSize();
	}


	public CellValue getName() {
		return name;
	}


	public void setDataPointCount(int count) {
		int p = getDataPointCount();
		// When the count is unchanged nothing happens, not even invalidation. Shrinking drops
		// trailing points, and growing gives each new point three empty slots.
		if(p != count) {
			points.setSize(count, true);
			for(int i = p; i < count; i++) {
				ObjectArray2 a = new ObjectArray2(CellValue.class);
				a.setSize(3, true);
				points.setObject(i, a);
			}
			invalidateChart();
		}
	}


	public void setDataPointValue(
		int index,
		int comp,
		CellValue value)
	{
		// Writing past the end grows the series first. With two points, writing index 4 makes five
		// points, and points 2 and 3 get empty slots.
		if(index >= getDataPointCount())
			setDataPointCount(index + 1);
		ObjectArray2 p = getPointContainer(index);
		p.setObject(comp, value);
		// Invalidation runs on every write, even when the stored value does not change.
		invalidateChart();
	}


	public void setName(CellValue name) {
		this.name = name;
		invalidateChart();
	}


	// ---------------------------------------------------------------------------
	// private methods
	// ---------------------------------------------------------------------------

	private ObjectArray2 getPointContainer(int index) {
		return (ObjectArray2)points.getObject(index);
	}


	private void invalidateChart() {
		source.invalidateChart();
	}

}
