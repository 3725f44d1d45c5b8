package app.sheet;

import chart.AbstractLabel;
import chart.Axis;
import chart.BarChartGroup;
import chart.CategoryAxis2;
import chart.Chart2;
import chart.Legend;
import chart.FillFormat;
import chart.FormulaLabel;
import chart.LineStyle;
import chart.Marker;
import chart.NumericAxis;
import chart.Plot;
import chart.PlotHolder;
import chart.Series;
import chart.View3DOptions;

import sheet.core.ObjectArray2;

/**
 * Writes a chart as the records of a BIFF8 chart substream: its size, its series with their
 * linked formulas, the chart properties, the axes with their scales and titles, per chart
 * group the group's type record, 3-D view and legend, and the chart title, in the form
 * ChartBiffReader reads. An embedded chart gets its own BOF and EOF; a chart sheet's substream is
 * opened and closed by the sheet writer.
 */
class ChartBiffWriter
{
	private static final int EOF = 10;
	private static final int UNITS = 4097;
	private static final int CHART = 4098;
	private static final int SERIES = 4099;
	private static final int DATAFORMAT = 4102;
	private static final int LINEFORMAT = 4103;
	private static final int MARKERFORMAT = 4105;
	private static final int AREAFORMAT = 4106;
	private static final int SERIESTEXT = 4109;
	private static final int CHARTFORMAT = 4116;
	private static final int LEGEND = 4117;
	private static final int BAR = 4119;
	private static final int LINE = 4120;
	private static final int PIE = 4121;
	private static final int AREA = 4122;
	private static final int SCATTER = 4123;
	private static final int CHARTLINE = 4124;
	private static final int AXIS = 4125;
	private static final int VALUERANGE = 4127;
	private static final int CATSERRANGE = 4128;
	private static final int AXISLINEFORMAT = 4129;
	private static final int TEXT = 4133;
	private static final int FONTX = 4134;
	private static final int OBJECTLINK = 4135;
	private static final int BEGIN = 4147;
	private static final int FRAME = 4146;
	private static final int END = 4148;
	private static final int CHART3D = 4154;
	private static final int AXISPARENT = 4161;
	private static final int SHTPROPS = 4164;
	private static final int SERTOCRT = 4165;
	private static final int AXESUSED = 4166;
	private static final int AI = 4177;
	private static final int PLOTGROWTH = 4196;

	private final ChartObject2 chart;
	private final BiffWorkbookWriter writer;
	private final boolean chartSheet;

	ChartBiffWriter(ChartObject2 chart, BiffWorkbookWriter writer, boolean chartSheet)
	{
		this.chart = chart;
		this.writer = writer;
		this.chartSheet = chartSheet;
	}

	void writeChart() throws Exception
	{
		Chart2 model = chart.chart;
		// the series follow the linked data once it is validated
		Plot plot = model.getPlotAPI();
		ObjectArray2 groups = plot.getPlotGroups(false);

		if (!chartSheet)
			writer.writeBOF((short) 0x20, false);

		writer.start(UNITS);
		writer.putShort((short) 0);
		writer.write();

		writer.start(CHART);
		writer.putInt(0);
		writer.putInt(0);
		// The twips size becomes points and then 16.16 fixed point. For example, 7200 twips is 360
		// points, written as 360 * 65536 = 23592960.
		writer.putInt(toFixed(model.m_twipsCoordinates.width / 20.0));
		writer.putInt(toFixed(model.m_twipsCoordinates.height / 20.0));
		writer.write();

		begin();

		writer.start(PLOTGROWTH);
		// 0x10000 is 1.0 in 16.16 fixed point, written for both directions.
		writer.putInt(0x10000);
		writer.putInt(0x10000);
		writer.write();

		writeFrame(model.m_label);

		for (int g = 0; g < groups.getSize(); g++)
		{
			// Every plot group is taken to be a BarChartGroup, here and in the loops below.
			BarChartGroup group = (BarChartGroup) groups.getObject(g);
			for (int s = 0; s < group.getSeriesCount(); s++)
				writeSeries(group.getSeries(s), g);
		}

		// Bit 0x10 is always set; 0x4 is set when the chart does not size with its window.
		int flags = (chart.isPlotVisibleValuesOnly() ? 0x2 : 0) | (chart.isSizeWith() ? 0 : 0x4) | 0x10;
		writer.start(SHTPROPS);
		writer.putShort((short) flags);
		writer.putShort(plot.m_sEmptyValuesType);
		writer.write();

		writer.start(AXESUSED);
		writer.putShort((short) 1);
		writer.write();

		writer.start(AXISPARENT);
		writer.putShort((short) 0);
		writer.putZeros(16);
		writer.write();
		// This block is closed by the first end() after the group loop.
		begin();
		RangeChartData data = chart.getRangeData();
		if (hasAxes(groups))
		{
			writeAxis(0, plot.getXAxisImpl(0));
			writeAxis(1, plot.getYAxisImpl(0));
			if (data != null)
			{
				// The X axis title links as the category axis (3) and the Y axis title as the
				// value axis (2). Titles are written only when range data exists.
				writeTitle(3, data.xAxisTitleData, plot.getXAxisImpl(0).m_title);
				writeTitle(2, data.getYAxisTitleData(0), plot.getYAxisImpl(0).m_title);
			}
		}
		for (int g = 0; g < groups.getSize(); g++)
			writeChartGroup((BarChartGroup) groups.getObject(g), g, plot);
		end();
		// The chart title is written after the axis-parent block closes, but still inside the
		// chart's block.
		if (data != null)
			writeTitle(1, data.chartTitleData, model.getTitle());

		end();

		if (!chartSheet)
		{
			writer.start(EOF);
			writer.write();
		}
	}

	/** One series: the formulas of its name, values, categories and bubble sizes, its format and its group. */
	private void writeSeries(Series series, int groupIndex) throws Exception
	{
		RangeChartData data = chart.getRangeData();
		int index = series.getIndex();
		// A series whose index lies beyond the range data gets no formulas and a point count of 0.
		RangeChartData.SeriesData seriesData = data != null && index < data.getSeriesCount() ? data.series.get(index) : null;
		int count = data != null && seriesData != null ? data.getDataPointCount(index) : 0;

		writer.start(SERIES);
		writer.putShort((short) 1);// categories: numbers
		writer.putShort((short) 1);// values: numbers
		writer.putShort((short) count);
		writer.putShort((short) count);
		writer.putShort((short) 1);
		writer.putShort((short) 0);
		writer.write();
		begin();
		// There are four slots in a fixed order: name, values, categories and bubble sizes.
		for (int slot = 0; slot < 4; slot++)
		{
			ResolvableFormula formula = seriesData != null ? seriesData.getSegment(slot) : null;
			writeLinkedFormula(slot, formula);
			// A literal name is written only after the name slot's AI record, and only when that
			// slot has no formula.
			if (slot == RangeChartData.NAME && formula == null && seriesData != null && seriesData.getName() != null)
				writeSeriesText(seriesData.getName());
		}
		// the format of the whole series (no point index), which also tells its index and order
		writer.start(DATAFORMAT);
		writer.putShort((short) -1);
		writer.putShort((short) index);
		writer.putShort((short) index);
		writer.putShort((short) 0);
		writer.write();
		begin();
		writeLineFormat(series.m_backDrop.m_line);
		writeAreaFormat(series.m_backDrop.m_fill);
		writeMarkerFormat(series.m_marker);
		end();
		// The group index given here must match the index that writeChartGroup puts in
		// CHARTFORMAT. Both loops walk the groups in the same order for that reason.
		writer.start(SERTOCRT);
		writer.putShort((short) groupIndex);
		writer.write();
		end();
	}

	/** A linked formula: its slot, whether it refers to the sheet (2) or is a text (1) or neither (0). */
	private void writeLinkedFormula(int slot, ResolvableFormula formula) throws Exception
	{
		writer.start(AI);
		writer.put((byte) slot);
		if (formula == null)
		{
			writer.put((byte) (slot == RangeChartData.NAME ? 1 : 0));
			writer.putShort((short) 0);
			writer.putShort((short) 0);
			writer.putShort((short) 0);
		}
		else
		{
			writer.put((byte) 2);
			writer.putShort((short) 0);
			writer.putShort((short) 0);
			// prepareFormula yields the token length, which has to be written before writeFormula
			// appends the tokens.
			writer.putShort((short) writer.prepareFormula(formula, 0, 0, 0));
			writer.writeFormula();
		}
		writer.write();
	}

	private void writeSeriesText(String text) throws Exception
	{
		writer.start(SERIESTEXT);
		writer.putShort((short) 0);
		// The string is capped at 255 characters, so its length fits the single byte written
		// before it.
		int length = writer.prepareString(text, 255);
		writer.put((byte) length);
		writer.writeString();
		writer.write();
	}

	/** Pies and doughnuts have no axes. */
	private static boolean hasAxes(ObjectArray2 groups)
	{
		for (int g = 0; g < groups.getSize(); g++)
		{
			short type = ((BarChartGroup) groups.getObject(g)).getType();
			// A single group of type 6, 7 or 10 drops the axes for the whole chart.
			if (type == 6 || type == 7 || type == 10)
				return false;
		}
		// With no groups at all there are no axes either.
		return groups.getSize() > 0;
	}

	private void writeAxis(int axisType, Axis axis) throws Exception
	{
		writer.start(AXIS);
		writer.putShort((short) axisType);
		writer.putZeros(16);
		writer.write();
		begin();
		if (axis.isValueScale())
			writeValueRange(axis.getValueScaleImpl());
		else
			writeCatSerRange((CategoryAxis2) axis.getScale());
		writeGridlines(1, axis.m_majorGrid.m_line);
		writeGridlines(2, axis.m_minorGrid.m_line);
		end();
	}

	/** Shown gridlines, major (1) or minor (2): automatic, or their style, weight and colour. */
	private void writeGridlines(int id, LineStyle line) throws Exception
	{
		// A line that is none writes no records.
		if (line.isNone())
			return;
		writer.start(AXISLINEFORMAT);
		writer.putShort((short) id);
		writer.write();
		writeLineFormat(line);
	}

	/** A line: automatic, or none, or its style, weight and colour. */
	private void writeLineFormat(LineStyle line) throws Exception
	{
		writer.start(LINEFORMAT);
		writer.putInt(0);
		writer.putShort(LineStyle.penToExcelStyle(line.getStyle()));
		// a width between the file's weights takes the nearest one, one under half the thinnest a hairline
		int weight = line.getWeight();
		// Widths of 8 and up snap to a multiple of 15 by rounding up from 8 over, capped at 45.
		// For example, 20 gives 27 / 15 * 15 = 15, 23 gives 30, and 60 gives 45. Widths under 8
		// pass through unchanged.
		writer.putShort(LineStyle.penToExcelWeight(weight < 8 ? weight : Math.min(45, (weight + 7) / 15 * 15)));
		// A line that is none is never flagged automatic.
		writer.putShort((short) (line.isAuto() && !line.isNone() ? 1 : 0));
		writer.putShort((short) line.getColor());
		writer.write();
	}

	/** The frame of the chart area: its border and its fill, automatic, none or solid. */
	private void writeFrame(AbstractLabel label) throws Exception
	{
		writer.start(FRAME);
		writer.putShort((short) (label.m_line.isShadow() ? 4 : 0));
		writer.putShort((short) 3);// sized and placed automatically
		writer.write();
		begin();
		writeLineFormat(label.m_line);
		writeAreaFormat(label.m_fill);
		end();
	}

	/** A fill: automatic, or none, or solid in its colours. */
	private void writeAreaFormat(FillFormat fill) throws Exception
	{
		writer.start(AREAFORMAT);
		writer.putInt(0);
		writer.putInt(0);
		// A fill that is none is written as 0, and any other fill as 1.
		writer.putShort((short) (fill.isNone() ? 0 : 1));
		// A fill that is none is never flagged automatic.
		writer.putShort((short) (fill.isAuto() && !fill.isNone() ? 1 : 0));
		writer.putShort((short) fill.getForeColor());
		writer.putShort((short) fill.getBackColor());
		writer.write();
	}

	/** A marker: its style, automatic flag, line and fill colours (none when -1) and size. */
	private void writeMarkerFormat(Marker marker) throws Exception
	{
		writer.start(MARKERFORMAT);
		writer.putInt(0);
		writer.putInt(0);
		writer.putShort(marker.m_sStyle);
		// A colour of -1 sets its flag and is still written, cast to a short.
		writer.putShort((short) ((marker.m_bAuto ? 1 : 0) | (marker.m_iBackground == -1 ? 0x10 : 0)
			| (marker.m_iForeground == -1 ? 0x20 : 0)));
		writer.putShort((short) marker.m_iForeground);
		writer.putShort((short) marker.m_iBackground);
		writer.putInt(marker.m_iSize);
		writer.write();
	}

	/** The scale of a value axis: its bounds, units and crossing, and which of them are automatic. */
	private void writeValueRange(NumericAxis scale) throws Exception
	{
		int flags = (scale.m_bAutoMin ? 1 : 0) | (scale.m_bAutoMax ? 2 : 0) | (scale.m_bAutoMajor ? 4 : 0)
			| (scale.m_bAutoMinor ? 8 : 0) | (scale.m_bAutoIntersection ? 0x10 : 0) | (scale.m_bLogarithmic ? 0x20 : 0)
			| (scale.m_bReverseOrder ? 0x40 : 0) | (scale.m_bCrossMax ? 0x80 : 0);
		writer.start(VALUERANGE);
		writer.putDouble(scale.m_dMinimum);
		writer.putDouble(scale.m_dMaximum);
		writer.putDouble(scale.m_dMajorUnit);
		writer.putDouble(scale.m_dMinorUnit);
		writer.putDouble(scale.m_dIntersection);
		writer.putShort((short) flags);
		writer.write();
	}

	/**
	 * The scale of a category axis: the category the value axis crosses at, the label and tick
	 * spacing, and whether it crosses between categories, at the last one, and runs reversed.
	 */
	private void writeCatSerRange(CategoryAxis2 scale) throws Exception
	{
		writer.start(CATSERRANGE);
		// The crossing is a double and is truncated here, so 2.7 is written as 2.
		writer.putShort((short) scale.m_dIntersection);
		writer.putShort((short) scale.m_iLabelFrequency);
		writer.putShort((short) scale.m_iTickFrequency);
		writer.putShort((short) ((scale.m_bCrossBetween ? 1 : 0) | (scale.m_bCrossMax ? 2 : 0) | (scale.m_bReverseOrder ? 4 : 0)));
		writer.write();
	}

	/**
	 * A title given as text or as a formula, linked to the chart (1), the value axis (2) or the
	 * category axis (3).
	 */
	private void writeTitle(int link, RangeChartData.CalcData title, FormulaLabel label) throws Exception
	{
		// An empty title writes no records at all, not even its text block.
		if (title.isEmpty())
			return;
		// writeText opens a block and leaves it open. The linked formula, the literal text and the
		// OBJECTLINK fall inside it, and the end() below closes it.
		writeText(label);
		writeLinkedFormula(RangeChartData.NAME, title.formula);
		if (title.formula == null)
			writeSeriesText(title.text);
		writer.start(OBJECTLINK);
		writer.putShort((short) link);
		writer.putShort((short) 0);
		writer.putShort((short) 0);
		writer.write();
		end();
	}

	/**
	 * The text record of a label and the begin of its block: an upright label (orientation 2) is
	 * turned 90 degrees counter-clockwise, and a label with a font of its own refers to that font.
	 */
	private void writeText(AbstractLabel label) throws Exception
	{
		writer.start(TEXT);
		writer.put((byte) 2);// centred
		writer.put((byte) 2);
		writer.putShort((short) 1);// transparent
		writer.putInt(0);
		writer.putZeros(16);
		boolean upright = label.getTextStyle().getOrientationType() == 2;
		boolean autoColor = label.isDefaultFontColorIndex();
		// An upright label with the automatic colour gives 0x281; a flat label with its own colour
		// gives 0x80.
		writer.putShort((short) ((upright ? 0x280 : 0x80) | (autoColor ? 1 : 0)));// automatic background, and colour unless its own
		writer.putShort((short) (autoColor ? 77 : label.getFontColorIndex()));
		writer.putShort((short) 0);
		writer.putShort((short) (upright ? 90 : 0));
		writer.write();
		begin();
		if (label.isFont())
		{
			writer.start(FONTX);
			writer.putShort((short) label.getFont().getLegacyNewIndex());
			writer.write();
		}
	}

	/**
	 * A chart group: its format record, then the record of its type, the 3-D view and, in the
	 * first group, the legend.
	 */
	private void writeChartGroup(BarChartGroup group, int index, Plot plot) throws Exception
	{
		writer.start(CHARTFORMAT);
		writer.putZeros(16);
		writer.putShort((short) (group.m_bVaryColors ? 1 : 0));
		writer.putShort((short) index);
		writer.write();
		begin();
		int stackFlags = (group.m_bStacked ? 1 : 0) | (group.m_bPercent ? 2 : 0);
		switch (group.getType())
		{
			case 0:
			case 4:
				writer.start(BAR);
				writer.putShort((short) group.m_iBarGapRatio);
				writer.putShort((short) group.m_iXGapRatio);
				// Bit 0 is set only for type 4, and the stacked and percent flags sit one bit
				// higher. For example, a stacked percent bar gives 0x6, and a stacked type 4 gives
				// 0x3.
				writer.putShort((short) ((group.getType() == 4 ? 1 : 0) | stackFlags << 1));
				break;
			case 2:
			case 3:
				writer.start(AREA);
				writer.putShort((short) stackFlags);
				break;
			case 6:
			case 7:
			case 10:
				writer.start(PIE);
				writer.putShort((short) group.m_iStartAngle);
				// The doughnut hole size is written only for type 7; the other pie types write 0.
				writer.putShort((short) (group.getType() == 7 ? group.m_iDoughnutPercent : 0));
				writer.putShort((short) 0);
				break;
			case 8:
			case 9:
				writer.start(SCATTER);
				writer.putShort((short) group.m_iBubbleSize);
				writer.putShort((short) 1);
				// The last field is 1 only for type 9.
				writer.putShort((short) (group.getType() == 9 ? 1 : 0));
				break;
			// Every type not listed above, including 1 and 5, is written as a line group.
			default:
				writer.start(LINE);
				writer.putShort((short) stackFlags);
				break;
		}
		writer.write();
		// Each group repeats the 3-D view when the plot is three-dimensional.
		if (plot.is3Dimensional())
		{
			View3DOptions view = plot.m_threed;
			writer.start(CHART3D);
			writer.putShort((short) view.m_iRotation);
			writer.putShort((short) view.m_iElevation);
			writer.putShort((short) view.m_iDistance);
			writer.putShort((short) view.m_iHeightRatio);
			writer.putShort((short) view.m_iDepthRatio);
			writer.putShort((short) view.m_iZGapRatio);
			writer.putShort((short) ((view.m_bUsePerspective ? 1 : 0) | (view.m_bClustered ? 2 : 0)
				| (view.m_bAutoScaling ? 4 : 0) | (view.m_b2DWallsGridLines ? 0x20 : 0)));
			writer.write();
		}
		Legend legend = chart.chart.m_legend;
		// Only the first group carries the legend, and only when the legend is visible.
		if (index == 0 && legend.isVisible())
		{
			writer.start(LEGEND);
			writer.putZeros(16);
			writer.put((byte) legend.getPlacement());
			writer.put((byte) 1);
			writer.putShort((short) (0xD | (legend.isVertical() ? 0x10 : 0)));// placed automatically
			writer.write();
			begin();
			writeText(legend);
			end();
			// The first end() closes the block writeText opened; this one closes the legend's own
			// block.
			end();
		}
		// Chart lines are written after the type record, 3-D view and legend, and only when shown.
		writeChartLine(0, group.m_stock.m_dropLines);
		writeChartLine(1, group.m_stock.m_highLowLines);
		writeChartLine(2, group.m_seriesLines);
		end();
	}

	/** Shown drop lines (0), high-low lines (1) or series lines (2), with their line. */
	private void writeChartLine(int id, PlotHolder lines) throws Exception
	{
		if (!lines.isVisible())
			return;
		writer.start(CHARTLINE);
		writer.putShort((short) id);
		writer.write();
		writeLineFormat(lines.m_line);
	}

	private void begin() throws Exception
	{
		writer.start(BEGIN);
		writer.write();
	}

	private void end() throws Exception
	{
		writer.start(END);
		writer.write();
	}

	/** A length in points as a 16.16 fixed-point number. */
	private static int toFixed(double value)
	{
		// Rounding keeps the nearest fixed-point value; for example, 0.5 points becomes 32768.
		return (int) Math.round(value * 65536.0);
	}
}
