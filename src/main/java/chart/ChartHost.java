/*
 * The set of services a chart's container provides to chart code. It gives access to the shared
 * context, number formats, fonts, the palette, the data source and the pivot source. The container
 * is also told about shape events: add, delete, placing and placed, group and ungroup, and
 * initialisation of a new shape. It exposes sizing and plotting flags and a modified notification.
 * As a DeepCopyable it takes part in deep copies of the chart.
 */
package chart;

import app.drawing.DrawingGroup;
import app.drawing.PropertiesEdit;
import app.drawing.ShapeImpl;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.sheet.ChartDataSeries;
import app.sheet.FormulaVisitor;
import sheet.core.DeepCopyable;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.SharedContext;

public interface ChartHost
	extends DeepCopyable
{

	public abstract SharedContext getGroup();

	public abstract String[] getValueFormats(int i, NumberFormatSettings numberformatsettings);

	public abstract int getValueFormatCount();

	public abstract Font makeFont(Font font);

	public abstract Font getDefaultFont();

	public abstract NumberFormatSpec makeValueFormat(NumberFormatSpec numberformatspec);

	public abstract NumberFormatSpec getDefaultValueFormat();

	public abstract ChartWrapper getChartModel();

	/**
	 * SeriesDataSource is one implementation a container can hand back here; setDataSource
	 * replaces it.
	 */
	public abstract ChartDataSource getDataSource();

	public abstract ChartDataSeries getPivotGraphSource();

	public abstract FormulaVisitor getUndoClient(PropertiesEdit propertiesedit);

	public abstract void onAddShape(ShapeImpl shapeimpl);

	public abstract void onDeleteShape(ShapeImpl shapeimpl);

	public abstract void onPlacingShape(ShapeImpl shapeimpl);

	public abstract void onPlacedShape(ShapeImpl shapeimpl);

	public abstract void onGroupShape(ShapeImpl shapeimpl);

	public abstract void onUngroupShape(ShapeImpl shapeimpl);

	public abstract void initNewShape(ShapeImpl shapeimpl);

	public abstract boolean isChartSheet();

	public abstract boolean isSizeWithWindow();

	public abstract boolean isResizable();

	public abstract boolean isPlotVisibleValuesOnly();

	public abstract boolean isPivotGraph();

	public abstract void setSizeWithWindow(boolean flag);

	public abstract void setPlotVisibleValuesOnly(boolean flag);

	public abstract void setDataSource(ChartDataSource chartdatasource);

	public abstract void modified();

	public abstract ExcelPalette getPalette();

	/**
	 * SeriesDataSource reaches its chart through this, both to invalidate chart data and to remove
	 * a deleted series from the plot.
	 */
	public abstract Chart2 getChart();

	public abstract DrawingGroup getDrawingGroupImpl();

	public abstract boolean isDrawingClient();
}
