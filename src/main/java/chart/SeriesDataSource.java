/*
 * Holds chart data in memory: per-series data, scale values for three axis kinds (0 category, 1
 * value, 2 series), axis titles and a chart title. Readers and writers grow the arrays on demand,
 * so an index past the end enlarges the store instead of failing. The axis, title and series-count
 * setters end by invalidating the owning chart's data through ChartHost.getChart. clear empties
 * all data but keeps the owner, and it does not invalidate.
 */
package chart;

import sheet.core.CellValue;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class SeriesDataSource extends DstCopyable
	implements ChartDataSource
{

	private ObjectArray2 seriesList;
	private ObjectArray2 categoryScaleValues;
	private ObjectArray2 seriesAxisScaleValues;
	/**
	 * Holds one CellValue list per series index. Each list is created lazily by getValueScaleList,
	 * so a slot can be null until then.
	 */
	private ObjectArray2 valueScaleLists;
	/**
	 * Value-axis titles, indexed by axis. The category and series axes each use a single title
	 * field instead.
	 */
	private ObjectArray2 valueAxisTitles;
	private CellValue title;
	private CellValue categoryAxisTitle;
	private CellValue seriesAxisTitle;
	private ChartHost owner;

	public SeriesDataSource(ChartHost owner)
	{
		this.owner = owner;
		seriesList = new ObjectArray2(SeriesData.class);
		categoryScaleValues = new ObjectArray2(CellValue.class);
		seriesAxisScaleValues = new ObjectArray2(CellValue.class);
		valueScaleLists = new ObjectArray2(ObjectArray2.class);
		valueAxisTitles = new ObjectArray2(CellValue.class);
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext c)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void sharedCopy(ValueComparable src, CopyContext c)
	{
		SeriesDataSource seriesdatasource = (SeriesDataSource)src;
		// Every array and title is cloned through the copy context before the base copy runs. The
		// owner is then mapped to its counterpart in the copy.
		seriesList = (ObjectArray2)ChartValidator.clone(seriesdatasource.seriesList, c);
		categoryScaleValues = (ObjectArray2)ChartValidator.clone(seriesdatasource.categoryScaleValues, c);
		valueScaleLists = (ObjectArray2)ChartValidator.clone(seriesdatasource.valueScaleLists, c);
		seriesAxisScaleValues = (ObjectArray2)ChartValidator.clone(seriesdatasource.seriesAxisScaleValues, c);
		valueAxisTitles = (ObjectArray2)ChartValidator.clone(seriesdatasource.valueAxisTitles, c);
		title = (CellValue)ChartValidator.clone(seriesdatasource.title, c);
		categoryAxisTitle = (CellValue)ChartValidator.clone(seriesdatasource.categoryAxisTitle, c);
		seriesAxisTitle = (CellValue)ChartValidator.clone(seriesdatasource.seriesAxisTitle, c);
		super.sharedCopy(src, c);
		owner = (ChartHost)ChartValidator.getDstCopy(seriesdatasource.owner, c);
	}

	@Override
	public void clear()
	{
		seriesList.clear();
		categoryScaleValues.clear();
		valueScaleLists.clear();
		seriesAxisScaleValues.clear();
		valueAxisTitles.clear();
		title = null;
		categoryAxisTitle = null;
		seriesAxisTitle = null;
	}

	public void deleteAxisTitle(short sAxisType, int nIndex)
	{
		setAxisTitleValue(sAxisType, nIndex, null);
	}

	public void deleteSeries(int nIndex)
	{
		// Later series shift down by one, and the plot is told to remove the series with this ID.
		seriesList.delete(nIndex, 1);
		seriesList.shrink();
		getOwnerChart().m_plot.removeSeriesFromID(nIndex);
		invalidateChart();
	}

	public void deleteTitle()
	{
		setTitleValue(null);
	}

	public ObjectArray2 getAxisScaleValues(short sAxisType, int nIndex, ObjectArray2 valueList)
	{
		switch(sAxisType)
		{
		default:
			break;

		case 0:
			int iValues;
			int iDims;
			// With an X value scale, the stored category values come back as one row, or as no row
			// when none are stored. Otherwise one row sized to the chart's displayed category
			// count is always returned.
			if(getOwnerChart().isXValueScale())
			{
				iValues = categoryScaleValues.getSize();
				iDims = iValues <= 0 ? 0 : 1;
			} else
			{
				iValues = getOwnerChart().getCategoryDisplayValueCount();
				iDims = 1;
			}
			fillScaleValues(valueList, categoryScaleValues, iDims, iValues);
			break;

		case 1:
			// A series that has no list yet gives an empty result; no list is created for it.
			ObjectArray2 seriesScaleValues = (ObjectArray2)valueScaleLists.getObject(nIndex);
			iValues = seriesScaleValues != null ? seriesScaleValues.getSize() : 0;
			iDims = iValues <= 0 ? 0 : 1;
			fillScaleValues(valueList, seriesScaleValues, iDims, iValues);
			break;

		case 2:
			// One row holding one entry per series.
			int iPointCount = getSeriesCount();
			fillScaleValues(valueList, seriesAxisScaleValues, 1, iPointCount);
			break;
		}
		// For an unknown axis kind, valueList is returned untouched.
		return valueList;
	}

	public CellValue getAxisTitleValue(short sAxisIndex, int sParam)
	{
		switch(sAxisIndex)
		{
		case 0:
			return categoryAxisTitle;

		case 1:
			return (CellValue)valueAxisTitles.getObject(sParam);

		case 2:
			return seriesAxisTitle;
		}
		return null;
	}

	public CellValue getDataPointValue(int nSeries, int nPoint, int nDim)
	{
		// Reading a series beyond the current count creates it, because getSeriesData grows the
		// list.
		SeriesData ss = getSeriesData(nSeries);
		return ss.getDataPointValue(nPoint, nDim);
	}

	public int getDataPointCount(int nSeries)
	{
		SeriesData ss = getSeriesData(nSeries);
		return ss.getDataPointCount();
	}

	public int getSeriesCount()
	{
		return seriesList.getSize();
	}

	public CellValue getSeriesNameValue(int nSeries)
	{
		SeriesData ss = getSeriesData(nSeries);
		return ss.getName();
	}

	public CellValue getTitleValue()
	{
		return title;
	}

	public boolean isDataSettable()
	{
		return true;
	}

	public boolean isDataSeriesVisible(int j)
	{
		return true;
	}

	public void setAxisScaleValue(short sAxisIndex, int nSeries, int nDim, int nPoint, CellValue value)
	{
		switch(sAxisIndex)
		{
		case 0:
			// Writing past the end first grows the list to nPoint + 1 entries, which itself
			// invalidates the chart. For example, size 3 and nPoint 5 grow the list to 6.
			if(nPoint >= categoryScaleValues.getSize())
			{
				int nSize = nPoint + 1;
				setAxisScaleValueCount(sAxisIndex, nSeries, nSize);
			}
			categoryScaleValues.setObject(nPoint, value);
			break;

		case 1:
			// The per-series list is created on first use here, unlike in getAxisScaleValues.
			ObjectArray2 seriesScaleValues = getValueScaleList(nSeries);
			if(nPoint >= seriesScaleValues.getSize())
			{
				int nSize = nPoint + 1;
				setAxisScaleValueCount(sAxisIndex, nSeries, nSize);
			}
			seriesScaleValues.setObject(nPoint, value);
			break;

		case 2:
			if(nPoint >= seriesAxisScaleValues.getSize())
			{
				int nSize = nPoint + 1;
				setAxisScaleValueCount(sAxisIndex, nSeries, nSize);
			}
			seriesAxisScaleValues.setObject(nPoint, value);
			break;
		}
		invalidateChart();
	}

	public void setAxisScaleValueCount(short sAxisIndex, int nSeries, int nPoint)
	{
		switch(sAxisIndex)
		{
		case 0:
			categoryScaleValues.setSize(nPoint, true);
			break;

		case 1:
			getValueScaleList(nSeries).setSize(nPoint, true);
			break;

		case 2:
			seriesAxisScaleValues.setSize(nPoint, true);
			break;
		}
		invalidateChart();
	}

	public void setAxisTitleValue(short index, int nIndex, CellValue value)
	{
		switch(index)
		{
		case 0:
			categoryAxisTitle = value;
			break;

		case 1:
			// A title for a new axis index grows the list, leaving the skipped slots empty.
			if(nIndex >= valueAxisTitles.getSize())
				valueAxisTitles.setSize(nIndex + 1, true);
			valueAxisTitles.setObject(nIndex, value);
			break;

		case 2:
			seriesAxisTitle = value;
			break;
		}
		invalidateChart();
	}

	public void setDataPointCount(int nSeries, int nPoint)
	{
		SeriesData ss = getSeriesData(nSeries);
		// Unlike the axis and title setters, this does not call invalidateChart itself.
		ss.setDataPointCount(nPoint);
	}

	public void setDataPointValue(int nSeries, int nPoint, int nDim, CellValue value)
	{
		SeriesData ss = getSeriesData(nSeries);
		ss.setDataPointValue(nPoint, nDim, value);
	}

	public void setSeriesCount(int nIndex)
	{
		int seriesCount = getSeriesCount();
		// Nothing happens unless the count really changes. Slots from the old count upward get
		// fresh SeriesData, and shrinking drops the tail. In both cases the chart is invalidated.
		if(seriesCount != nIndex)
		{
			seriesList.setSize(nIndex, true);
			for(int j = seriesCount; j < nIndex; j++)
				seriesList.setObject(j, new SeriesData(this));

			invalidateChart();
		}
	}

	public void setSeriesNameValue(int j, CellValue name)
	{
		SeriesData ss = getSeriesData(j);
		ss.setName(name);
	}

	public void setTitleValue(CellValue value)
	{
		title = value;
		invalidateChart();
	}

	public void validateData()
	{
	}

	void invalidateChart()
	{
		getOwnerChart().invalidateData();
	}

	private Chart2 getOwnerChart()
	{
		return owner.getChart();
	}

	// Fills each of the dims rows of the destination with the first cols values of the source.
	private void fillScaleValues(ObjectArray2 array2_dest, ObjectArray2 array2_src, int dims, int cols)
	{
		setArrayOfArrays(array2_dest, CellValue.class, dims);
		for(int i = 0; i < dims; i++)
		{
			ObjectArray2 obj = (ObjectArray2)array2_dest.getObject(i);
			// Each row is resized to exactly cols entries before it is filled.
			obj.setSize(cols, true);
			for(int j = 0; j < cols; j++)
				obj.setObject(j, array2_src.getObject(j));

		}

	}

	private SeriesData getSeriesData(int nIndex)
	{
		// Growing to nIndex + 1 fills every missing slot. With 2 series, asking for index 4
		// creates series 2, 3 and 4.
		if(nIndex >= getSeriesCount())
		{
			int nSize = nIndex + 1;
			setSeriesCount(nSize);
		}
		return (SeriesData)seriesList.getObject(nIndex);
	}

	private ObjectArray2 getValueScaleList(int nIndex)
	{
		// Both the outer list and the per-series list are created on first use.
		if(nIndex >= valueScaleLists.getSize())
			valueScaleLists.setSize(nIndex + 1, true);
		if(valueScaleLists.getObject(nIndex) == null)
			valueScaleLists.setObject(nIndex, new ObjectArray2(CellValue.class));
		return (ObjectArray2)valueScaleLists.getObject(nIndex);
	}
}
