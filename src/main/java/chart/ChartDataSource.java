package chart;

import sheet.core.CellValue;
import sheet.core.ObjectArray2;

/**
 * The data a chart draws: a title, axis titles and scale values, and series of data points, each
 * point holding one value per dimension. Series are numbered from 0.
 */
public interface ChartDataSource
{
	void deleteAxisTitle(short axisType, int index);

	void deleteSeries(int index);

	void deleteTitle();

	ObjectArray2 getAxisScaleValues(short axisType, int index, ObjectArray2 values);

	CellValue getAxisTitleValue(short axisType, int index);

	/**
	 * Dimension selects one of the point's values; series and point are indices as in the count
	 * methods.
	 */
	CellValue getDataPointValue(int series, int point, int dimension);

	int getDataPointCount(int series);

	int getSeriesCount();

	CellValue getSeriesNameValue(int series);

	CellValue getTitleValue();

	boolean isDataSettable();

	boolean isDataSeriesVisible(int series);

	/**
	 * Argument order is series, dimension, point, unlike setDataPointValue, which takes series,
	 * point, dimension.
	 */
	void setAxisScaleValue(short axisType, int series, int dimension, int point, CellValue value);

	void setAxisTitleValue(short axisType, int index, CellValue value);

	void setDataPointCount(int series, int count);

	void setDataPointValue(int series, int point, int dimension, CellValue value);

	void setSeriesCount(int count);

	void setSeriesNameValue(int series, CellValue name);

	void setTitleValue(CellValue value);

	void validateData();
}
