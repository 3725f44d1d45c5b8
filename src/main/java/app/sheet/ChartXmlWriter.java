/*
 * Serializes one chart object into DrawingML chart XML rooted at c:chartSpace, appending text to a
 * StringWriter. SerializeChart is the entry point: it fills the instance fields (chart,
 * dataSource, workbook, plot3D) and then walks the model in output order: title, 3D view and
 * walls, plot area with each chart group and its series, axes, legend, then chart-level shape,
 * text, print and pivot settings. Most helpers read those fields, so they only work after
 * SerializeChart has set them. Many writers come in pairs, one writing raw strings and one using
 * an XmlWriter wrapped around the same buffer, and the order of calls fixes the order of elements
 * in the result.
 */
package app.sheet;

import app.drawing.ShapeProperties;

import chart.ShapeFormat;
import chart.View3DOptions;
import chart.Axis;
import chart.DateAxis;
import chart.Location;
import chart.ChartAxis;
import chart.Legend;
import chart.ChartFormat;
import chart.Series;
import chart.SeriesPoint;
import chart.Plot;
import chart.ChartDataSource;
import chart.AbstractLabel;
import chart.DataLabel;
import chart.Marker;
import chart.BarChartGroup;
import chart.AxisGroup2;
import chart.TrendLine;
import chart.ErrorBar;
import chart.LineFormat;
import chart.FormulaLabel;
import chart.NumericAxis;
import chart.LegendEntry;
import chart.CategoryAxis;
import chart.CategoryAxis2;
import chart.StockBar;
import chart.PrintSettings;

import app.richtext.FillFormat;

import pivot.PivotRange;

import sheet.core.SheetException;
import sheet.core.XmlWriter;
import sheet.core.NumberFormatSpec;
import sheet.core.MutableText;
import sheet.core.SharedContext;
import sheet.core.CellValue;
import sheet.core.CellGrid;
import sheet.core.StringUtils;

import com.selnotia.enums.GradientStops;
import com.selnotia.enums.GradientFillWriter;

import java.io.StringWriter;

/**
 * Holds per-chart state in instance fields that each SerializeChart call overwrites, so one
 * instance serializes one chart at a time.
 */
public class ChartXmlWriter {
	/**
	 * Set by SerializeChart; colorHex reads its palette to turn colour indexes into RGB values.
	 */
	private ChartObject2 chart;
	/**
	 * Created fresh for each chart; supplies series names, range formulas, literal value arrays,
	 * item types and chart and axis titles.
	 */
	private ChartDataSourceImpl dataSource;
	/**
	 * Taken from the sheet that owns the chart's drawing; handed to every TextBodyWriter this
	 * class creates.
	 */
	private Workbook workbook;
	/**
	 * Whether the plot is drawn in 3D. It selects view3D and the floor and walls, the 3D pie and
	 * line elements and the line gapDepth, and it suppresses dLblPos for data labels.
	 */
	private boolean plot3D;
	/**
	 * Indexed by a data label's stored position minus one, so positions 1 to 9 map to these names;
	 * for example position 3 gives "ctr". Position 0 writes no dLblPos at all.
	 */
	private static String[] POSITION_NAMES = new String[] { "outEnd", "inEnd", "ctr", "inBase", "t", "b", "l", "r", "bestFit" };

	/**
	 * Axis selectors passed to axisId, writeAxis and axisPosition, cast to short for getAxisTitle,
	 * and compared with Axis.getType in writeCrosses.
	 */
	static int AXIS_X = 0, AXIS_Y = 1, AXIS_Z = 2;
	public ChartXmlWriter() {
	}

	/**
	 * Sets the instance fields first, because the later writers read dataSource, plot3D, workbook
	 * and the chart palette, then writes the XML declaration, the root element and its children in
	 * a fixed order.
	 */
	public void SerializeChart(StringWriter sb, ChartObject2 chartObject) {
		// The workbook is reached through the sheet that owns the chart's drawing client.
		Sheet sheet = Sheet.fromDrawingClient(chartObject.m_dg.getClient());
		workbook = (Workbook) sheet.getBook();
		dataSource = new ChartDataSourceImpl(chartObject);
		// prepare() must run before any series data, literal or title is read.
		dataSource.prepare();
		// The model is readied for saving before plot3D or any other chart property is read below.
		chartObject.getChart().prepareForFile();
		this.chart = chartObject;
		plot3D = chart.getChart().getPlot().do3Dimensional();
		
		sb.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		
		sb.write("<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">");

		
		// A style of 0 writes no c:style element.
		int style = chartObject.getStyle();
		if (style != 0)
			sb.write("<c:style val=\"" + style + "\" />");
		
		writeAlternateContent(chartObject, sb);
		writePivotSource(chartObject, sb);
		writeChartBody(chartObject, sb);

		// The chart-level label carries the shape and text properties of the whole chart space,
		// written after c:chart.
		writeLabelShape(chartObject.getChart().m_label, sb);
		writeTxPr(chartObject.getChart().m_label, sb);

		writePrintSettings(chartObject.getChart().getPrintInfo(), sb);
		writePivotOptions(chartObject, sb);
		writeUserShapes(chartObject, sb);
		
		sb.write("</c:chartSpace>");
	}

	/**
	 * Any stored alternate content is written verbatim, without XML encoding; null writes nothing.
	 */
	private void writeAlternateContent(ChartObject2 chartObject, StringWriter sb) {
		String removedText = chartObject.getChart().getAlternateContent();
		if (removedText != null)
			sb.write(removedText);
	}
	/**
	 * The relationship id is fixed at rId1, so the relationship to the user shapes part has to be
	 * registered under that id.
	 */
	private void writeUserShapes(ChartObject2 chartObject, StringWriter sb) {
		if (chartObject.getChart().getUserShapeRel() != null )
			sb.write("<c:userShapes r:id=\"rId1\"/>");
	}
	/**
	 * Write the pivot table formula, if there is a pivot table source
	 * @param chartObject
	 * @param sb
	 */
	private void writePivotSource(ChartObject2 chartObject, StringWriter sb) {
		// Stored pivot source text is written verbatim first, and the c:pivotSource element is
		// written as well when a pivot range is set, so both can appear.
		String pivotSourceText = chartObject.getChart().getPivotSourceText();
		if (pivotSourceText != null)
			sb.write(pivotSourceText);
		PivotRange pt = chartObject.getChart().getPivotSource();
		Sheet sheet = Sheet.fromDrawingClient(chartObject.m_dg.getClient());
		if (pt != null) {
			// Builds "[0]" plus sheet name, "!" and pivot name; for example sheet Data and pivot
			// P1 give "[0]Data!P1". Neither name is quoted or XML-encoded here.
			String formula = "[0]" + sheet.getName() + "!" +
			  pt.getName();
			sb.write("<c:pivotSource><c:name>"+ formula + "</c:name></c:pivotSource>");
		}
	}
	/**
	 * Write the pivot table options
	 * @param chartObject
	 * @param sb
	 */
	private void writePivotOptions(ChartObject2 chartObject, StringWriter sb) {
		PivotRange pt = chartObject.getChart().getPivotSource();
		// With a pivot source the extension block turns on every drop zone filter and their
		// visibility with fixed values; without one nothing is written.
		if (pt != null)
	      sb.write("<c:extLst><c:ext uri=\"{781A3756-C4B2-4CAC-9D66-4F8BD8637D16}\" " +
			"xmlns:c14=\"http://schemas.microsoft.com/office/drawing/2007/8/2/chart\"><c14:pivotOptions><c14:dropZoneFilter val=\"1\" />" +
			"<c14:dropZoneCategories val=\"1\" /><c14:dropZoneData val=\"1\" />" +
			"<c14:dropZoneSeries val=\"1\" /><c14:dropZonesVisible val=\"1\" /></c14:pivotOptions></c:ext></c:extLst>");
	}
	/**
	 * Write the pivot table text format option that is after the title.
	 * @param chartObject
	 * @param sb
	 */
	private void writePivotFormats(ChartObject2 chartObject, StringWriter sb) {
		// Stored pivot format text is written verbatim, placed after the title and
		// autoTitleDeleted by writeChartBody.
		String text = chartObject.getChart().getPivotFmtsText();
		if (text != null)
		  sb.write(text);
	}
	
	/**
	 * printSettings is always written, with margins before the page setup.
	 */
	private void writePrintSettings(PrintSettings prop, StringWriter sb) {
		sb.write("<c:printSettings>");
		writePageMargins(prop, sb);
		writePageSetup(prop, sb);
		sb.write("</c:printSettings>");
	}
	private void writePageMargins(PrintSettings prop, StringWriter sb) {
		// Each margin is written exactly as the getter returns it, with no unit conversion.
		sb.write("<c:pageMargins ");
		sb.write("b=\""+ prop.getBottomMargin() +"\" ");
		sb.write("l=\""+ prop.getLeftMargin() +"\" ");
	    sb.write("r=\""+ prop.getRightMargin() +"\" ");
	    sb.write("t=\""+ prop.getTopMargin() +"\" ");
	    sb.write("header=\""+ prop.getHeaderMargin()+"\" ");
	    sb.write("footer=\""+ prop.getFooterMargin()+"\" ");
	    sb.write("/>"); 		
	}
	private void writePageSetup(PrintSettings prop, StringWriter sb) {
		sb.write("<c:pageSetup ");
		
		// Letter size is left out; any other paper size code is written as a number.
		short paper = prop.getPaperSize();
		if (paper != PrintSettings.kPaperLetter)
			sb.write("paperSize=\""+ paper +"\" ");
		int startPage = prop.getStartPageNumber();
		// A start page of 0 or 1 writes nothing; only values above 1 are written.
		if (startPage > 1)
			sb.write("firstPageNumber=\""+ startPage +"\" ");		
		// Landscape writes no orientation attribute; only portrait is written.
		if (!prop.isLandscape())
			sb.write("orientation=\"portrait\" ");		
		if (prop.isNoColor())
			sb.write("blackAndWhite=\"1\" ");
		// useFirstPageNumber is set exactly when automatic page numbering is off.
		if (!prop.isAutoPageNumbering())
			sb.write("useFirstPageNumber=\"1\" ");
		
		// Resolutions of 0 or less are left out, horizontal and vertical separately.
		short hres = prop.m_sRes;
		if (hres> 0)
			sb.write("horizontalDpi=\""+ hres +"\" ");
		short vres = prop.m_sVRes;
		if (vres> 0)
			sb.write("verticalDpi=\""+ vres +"\" ");
		int numCopies = prop.getNumCopies();
		// A single copy writes nothing; only counts above 1 are written.
		if (numCopies > 1)
			sb.write("copies=\""+ numCopies +"\" ");
		sb.write("/>");
	}
	
	/**
	 * Writes c:chart in the order title, autoTitleDeleted, pivot formats, 3D view and walls, plot
	 * area, legend, plotVisOnly, dispBlanksAs.
	 */
	private void writeChartBody(ChartObject2 chartObject, StringWriter sb) {
		sb.write("<c:chart>");
		
		// The data source's title text is passed to writeTitle as the formula used when the title
		// label is a formula.
		String chartTitle = ((ChartTitleSource)dataSource).getTitle();
		writeTitle(chartObject.getChart().getTitle(), sb, chartTitle);
		// autoTitleDeleted depends only on the data source title being null or empty, so it is
		// written even when writeTitle wrote a c:title for a visible label.
		if (StringUtils.isNullOrEmpty(((ChartTitleSource) dataSource).getTitle(), false)) {
			sb.write("<c:autoTitleDeleted val=\"1\"/>");
		}
		writePivotFormats(chartObject, sb);
		// Floor, side wall and back wall are written only for a 3D plot; both walls are formatted
		// from the one walls format.
		if (plot3D) {
			writeView3D(chartObject.getChart().getPlot().getThreed(), sb);
			sb.write("<c:floor>");
			writeBackDropShape(chartObject.getChart().getPlot().getFloor(), sb);
			sb.write("</c:floor>");
			sb.write("<c:sideWall>");
			writeBackDropShape(chartObject.getChart().getPlot().getWalls(), sb);
			sb.write("</c:sideWall>");
			sb.write("<c:backWall>");
			writeBackDropShape(chartObject.getChart().getPlot().getWalls(), sb);
			sb.write("</c:backWall>");
		}
		writePlotArea(chartObject.getChart().getPlot(), sb);
		writeLegend(chartObject.getChart().getLegend(), sb);
		
		if (chartObject.getChartModel().isPlotVisibleValuesOnly())
			sb.write("<c:plotVisOnly val=\"1\"/>");
		// The plot-empty type 0, 1 or 2 maps to gap, zero or span through dispBlanksName.
		sb.write("<c:dispBlanksAs val=\""+ dispBlanksName(chartObject.getChartModel().getPlotEmptyValuesType())+ "\"/>");
		sb.write("</c:chart>");
	}
	/**
	 * Maps the stored blank-cell handling to its attribute value; codes other than 0 to 2 return
	 * null.
	 */
	private String dispBlanksName(int type) {
		switch (type) {
		case 0:
			return "gap";
		case 1:
			return "zero";
		case 2:
			return "span";
		default:
			return null;
		}
	}
	/**
	 * A title is written when the data source supplies non-empty text or the label is visible;
	 * inside, the order is tx, layout, overlay, then spPr.
	 */
	private void writeTitle(FormulaLabel label, StringWriter sb, String chartTitle) {
		if ((chartTitle != null && chartTitle.length() > 0) || label.isVisible()) {
			XmlWriter writer = new XmlWriter(sb);
			writer.startElement("c:title");
		    writeTitleText(label, writer, chartTitle);
			writeLayout(label, writer);
			// bOverLay is a Boolean where null means unset, and then no c:overlay element is
			// written.
			if (label.bOverLay  != null ) {
				writer.startElement("c:overlay");
				writer.writeAttribute("val", label.bOverLay.booleanValue());
				writer.finishElement();
			}	
			writeElevation(label, writer);
			writer.finishElement();
		}
	}

	/**
	 * Writes the plot layout, one element per chart group, the axes unless a pie-like group was
	 * seen, the plot shape and any data table.
	 */
	private void writePlotArea(Plot plot, StringWriter sb) {
		sb.write("<c:plotArea>");
		// Cleared by pie, of-pie and doughnut groups; once any group clears it, no axes are
		// written for the whole plot.
		boolean writeAxes = true;
		writeLayout(plot.m_label, sb);

		int size = plot.getPlotGroups(false).getSize();
		for (int i = 0; i < size; i++) {
			// Group types 0 and 4 are bars, with 0 written as columns; 1 is line or stock, 2 and 3
			// area, 6 pie, 7 doughnut, 8 scatter, 9 bubble and 10 of-pie. Any other type writes
			// nothing.
			BarChartGroup series = (BarChartGroup) plot.getPlotGroups(false).getObject(i);
			switch (series.getType()) {
			case 0:
			case 4:
				writeBarChart(series, sb, series.getType() == 0);
				break;
			case 1:
				writeLineChart(series, sb);
				break;
			case 2:
			case 3:
				writeAreaChart(series, sb);
				break;
			case 6:
				writeAxes = false;
				writePieChart(series, sb);
				break;
			case 8:
				writeScatterChart(series, sb);
				break;
			case 9:
				writeBubbleChart(series, sb);
				break;
			case 10:
				writeAxes = false;
				writeOfPieChart(series, sb);
				break;
			case 7:
				writeAxes = false;
				writeDoughnutChart(series, sb);
				break;
			}
		}
		if (writeAxes) {
			// Axis group 0 is always written here, and group 1 only when the plot has more than
			// one.
			writeAxes(plot.getAxesImpl(0), sb);
			if (plot.getAxesCount() > 1)
				writeAxes(plot.getAxesImpl(1), sb);
		}
		// The plot area's own shape is written only when its backdrop differs from the default.
		if (!plot.m_label.isDefaultBackDropFormat(false))
		  writeLabelShape(plot.m_label, sb);
		writeDataTable(plot.m_chart, sb);
		
		sb.write("</c:plotArea>");
	}
	/**
	 * Write the stored data table text, if present.
	 * @param writer
	 */
	private void writeDataTable(chart.Chart2 m, StringWriter writer) {
		// Stored data table text is written verbatim; null writes nothing.
		String text = m.getDTableTextText();
		if (text != null)
		  writer.write(text);
		
	}
	/**
	 * Writes c:manualLayout only when location and size are not both automatic. With offsets only
	 * x and y are written; otherwise edge-mode x and y follow, plus w and h when the size is
	 * fixed. Example: automatic location with fixed size gives xMode, yMode, x, y, w and h.
	 */
	private void writeLayout(AbstractLabel label, StringWriter sb) {
		sb.write("<c:layout>");
		// checkLocation is read before the location is fetched; when it returns false the label's
		// location is cleared after writing, which changes the model.
		boolean writeSize = label.checkLocation();
		Location.RWLocation location = label.getLocation().getRWLocation();
		if (!(location.isAutoLocation() && location.isAutoSize())) {
			sb.write("<c:manualLayout>");
			if (location.usesOffset()) {
				sb.write("<c:x val=\"" + location.getXOffset() + "\"/>");
				sb.write("<c:y val=\"" + location.getYOffset() + "\"/>");
			} else {
				if (location.isInner())
					sb.write("<c:layoutTarget val=\"inner\"/>");
				// The enclosing test already holds here, so the edge-mode position is always
				// written in this branch.
				if (!(location.isAutoLocation() && location.isAutoSize())) {
					sb.write("<c:xMode val=\"edge\"/>");
					sb.write("<c:yMode val=\"edge\"/>");
					sb.write("<c:x val=\"" + location.getX() + "\"/>");
					sb.write("<c:y val=\"" + location.getY() + "\"/>");
				}
				if (!location.isAutoSize()) {
					sb.write("<c:w val=\"" + location.getWidth() + "\"/>");
					sb.write("<c:h val=\"" + location.getHeight() + "\"/>");
				}
			}
			sb.write("</c:manualLayout>");
		}
		// Clearing happens only after the layout has been written, so this output still reflects
		// the old location.
		if (!writeSize) {
			label.clearLocation();
		}
		sb.write("</c:layout>");
	}
	/**
	 * Same layout rules as the StringWriter version, built element by element through the
	 * XmlWriter.
	 */
	private void writeLayout(AbstractLabel label, XmlWriter writer) {
		
		writer.startElement("c:layout");
		boolean writeSize = label.checkLocation();
		Location.RWLocation location = label.getLocation().getRWLocation();
		if (!(location.isAutoLocation() && location.isAutoSize())) {
			writer.startElement("c:manualLayout");
			if (location.usesOffset()) {
				writer.startElement("c:x");
				writer.writeAttribute("val", location.getXOffset());
				writer.finishElement();
				writer.startElement("c:y");
				writer.writeAttribute("val", location.getYOffset());
				writer.finishElement();
			} else {
				if (location.isInner()) {
					writer.startElement("c:layoutTarget");
					writer.writeAttribute("val", "inner");
					writer.finishElement();
				}
				if (!(location.isAutoLocation() && location.isAutoSize())) {
					writer.startElement("c:xMode");
					writer.writeAttribute("val", "edge");
					writer.finishElement();
					writer.startElement("c:yMode");
					writer.writeAttribute("val", "edge");
					writer.finishElement();
					writer.startElement("c:x");
					writer.writeAttribute("val", location.getX());
					writer.finishElement();
					writer.startElement("c:y");
					writer.writeAttribute("val", location.getY());
					writer.finishElement();
				}
				if (!location.isAutoSize()) {
					writer.startElement("c:w");
					writer.writeAttribute("val", location.getWidth());
					writer.finishElement();
					writer.startElement("c:h");
					writer.writeAttribute("val", location.getHeight());
					writer.finishElement();
				}
			}
			writer.finishElement();
		}
		if (!writeSize) {
			label.clearLocation();
		}
		writer.finishElement();
	}
	/**
	 * The scatter style is always lineMarker, and axis ids follow the series so the group links to
	 * its axes.
	 */
	private void writeScatterChart(BarChartGroup series, StringWriter sb) {
		sb.write("<c:scatterChart>");
		sb.write("<c:scatterStyle val=\""
				+ "lineMarker"
				+ "\"/>");
		writeVaryColors(series, sb);
		writeSeries(series, sb);
		writeAxIds(series, sb);
		sb.write("</c:scatterChart>");
	}

	/**
	 * Doughnut groups write no axis ids; the first slice angle and hole size come straight from
	 * the group.
	 */
	private void writeDoughnutChart(BarChartGroup series, StringWriter sb) {
		sb.write("<c:doughnutChart>");
		writeVaryColors(series, sb);
		writeSeries(series, sb);
		sb.write("<c:firstSliceAng val=\"" + series.getStartAngle() + "\"/>");
		sb.write("<c:holeSize val=\"" + series.getDoughnutPercent() + "\"/>");
		sb.write("</c:doughnutChart>");
	}
	
	/**
	 * 
	 * @param series - read attributes from
	 * @param sb - write to 
	 */
	private void writeBubbleChart(BarChartGroup series, StringWriter sb) {
		// Bubble scale comes from the group, and showNegBubbles is always written as 1.
		sb.write("<c:bubbleChart>");
		writeVaryColors(series, sb);
		writeSeries(series, sb);
		sb.write("<c:bubbleScale val=\"" + series.getBubbleSize() + "\"/>");
		sb.write("<c:showNegBubbles val=\"1\"/>");
		writeAxIds(series, sb);
		sb.write("</c:bubbleChart>");
	}

	/**
	 * Writes a pie-of-pie or bar-of-pie chart.
	 * 
	 * @param series
	 * @param sb
	 */
	private void writeOfPieChart(BarChartGroup series, StringWriter sb) {
	 // When the split is not automatic, the stored split type picks what is written. Types 0 to 2
	 // write a single splitPos. Type 3 lists every point of series 0 flagged as custom split; for
	 // example, flagged points 2 and 5 give two secondPiePt entries, 2 and 5. Type 3 therefore
	 // needs series 0 to exist.
	 boolean isAutoSplit = series.isBOPPOPAutoSplit();
	 sb.write("<c:ofPieChart>");
	 
	 // The group's bar flag chooses a bar-of-pie or pie-of-pie secondary plot.
	 sb.write("<c:ofPieType val=\""+ (series.isBOPPOPTypeBar() ? "bar" : "pie") + "\"></c:ofPieType>");
	 
	  writeVaryColors(series, sb);
	  writeSeries(series, sb);
	 
	  writeGapWidth(series, sb);
	  short splitType = series.getBOPPOPSplitType(); 
	  // An automatic split writes "auto" and no further split data; otherwise the stored type is
	  // named by splitTypeName.
	  sb.write("<c:splitType val=\""+  (isAutoSplit ? "auto" : splitTypeName(splitType)) + "\"></c:splitType>");
		  
	  if (!isAutoSplit) {
		  switch (splitType) {
		  case 0:
			  sb.write("<c:splitPos val=\""+ series.getBOPPOPSplitPosition() + "\"></c:splitPos>");
			  break;
		  case 1:
			  sb.write("<c:splitPos val=\""+ series.getBOPPOPSplitValue() + "\"></c:splitPos>");
			  break;
		  case 2:
			  sb.write("<c:splitPos val=\""+ series.getBOPPOPSplitPercent() + "\"></c:splitPos>");
			  break;
		  case 3:
			  sb.write("<c:custSplit>");
			  int count = series.getSeries(0).getDataPointCount();
			  for (int i = 0; i < count; i++) {
				  if (series.isCustomSplit(i))
					  sb.write("<c:secondPiePt val=\""+ i +"\"></c:secondPiePt>");
			  }
			  sb.write("</c:custSplit>");
			  break;
		  }
		  
	  }
	  // The second plot's size percent and the series lines close the element after the split
	  // settings.
	  sb.write("<c:secondPieSize val=\""+ series.getBOPPOPSizePercent() + "\"></c:secondPieSize>");
	  writeLineElement("c:serLines", series.getSeriesLines(), sb);
	 
	  sb.write("</c:ofPieChart>");
	}
	/**
	 * Maps split types 0 to 3 to pos, val, percent and cust; other values return null.
	 */
	private String splitTypeName(int type) {
		switch (type) {
		  case 0:
				return "pos";
		  case 1:
				return "val";
		  case 2:
				return "percent";
		  case 3:
				return "cust";
		  }
		  return null;
	}
	private void writePieChart(BarChartGroup series, StringWriter sb) {
	  // Pie uses the plot-wide 3D flag, while area and bar groups use their own do3Dimensional;
	  // the first slice angle is written only for the 2D pie.
	  boolean is3D = plot3D;
	  sb.write(is3D ? "<c:pie3DChart>" : "<c:pieChart>");
	  writeVaryColors(series, sb);
	  writeSeries(series, sb);
	  if (!is3D) 
	    sb.write("<c:firstSliceAng val=\""+series.getStartAngle()+"\"></c:firstSliceAng>");
	  sb.write(is3D ? "</c:pie3DChart>" : "</c:pieChart>");
	}
	/**
	 * Writes a line chart, or a stock chart when the group is flagged as one.
	 * @param series
	 * @param sb
	 */
	private void writeLineChart(BarChartGroup series, StringWriter sb) {
		boolean is3D = plot3D;
		// The group's doPercent result is what selects a stock chart here; stock charts skip
		// grouping, varyColors and the marker flag.
		boolean isStockChart = series.doPercent();
		sb.write(isStockChart ? "<c:stockChart>" : (is3D ? "<c:line3DChart>" : "<c:lineChart>") );
		if (!isStockChart)
		  writeGrouping(series, sb);
		if (!isStockChart)
	          writeVaryColors(series, sb);
		writeSeries(series, sb);
		// The marker flag is written only for a 2D line chart that is not a stock chart.
		if (!is3D && !isStockChart)
		  sb.write("<c:marker val=\"1\"></c:marker>");
	    // Drop lines are written only when their line format is visible, as writeLineElement
	    // checks.
	    writeLineElement("c:dropLines", series.getStockDropLines(), sb);
		if (is3D)
		  sb.write("<c:gapDepth val=\"" + series.getGapDepth() + "\"></c:gapDepth>");
		
	    // High-low lines depend on the group's own 3D flag, not on plot3D, so the two tests can
	    // disagree.
	    if (series.do3Dimensional() == false)
	      writeLineElement("c:hiLowLines", series.getStockHighLowLines(), sb);
	    // Up and down bars follow the lines and precede the axis ids.
	    writeUpDownBars(series, sb);
	    writeAxIds(series, sb);
	    sb.write(isStockChart ? "</c:stockChart>" : (is3D ? "</c:line3DChart>" : "</c:lineChart>") );
	}

	private void writeAreaChart(BarChartGroup series, StringWriter sb) {
		// Area charts take 3D from the group itself; gapDepth is written only in that case.
		boolean is3D = series.do3Dimensional();
		 sb.write(is3D ? "<c:area3DChart>" : "<c:areaChart>");

			writeGrouping(series, sb);
	        writeVaryColors(series, sb);
	          writeSeries(series, sb);
		    writeLineElement("c:dropLines", series.getStockDropLines(), sb);
		if (is3D)
			sb.write("<c:gapDepth val=\"" + series.getGapDepth()+ "\"></c:gapDepth>");
		   
		writeAxIds(series, sb);
	    sb.write(is3D ? "</c:area3DChart>" : "</c:areaChart>");
	}

	private void writeBarChart(BarChartGroup series, StringWriter sb, boolean vertical) {
		boolean doCharts3D = series.do3Dimensional();
		sb.write(doCharts3D ? "<c:bar3DChart>" : "<c:barChart>");
	    // Type 0 arrives here with vertical true and writes col; type 4 writes bar.
	    sb.write((vertical ? "<c:barDir val=\"col\"" : "<c:barDir val=\"bar\"") + " />");
		// Stacking wins over clustering, and percent counts only when stacked; for example stacked
		// plus percent gives percentStacked, and neither flag gives standard.
		String gtype="standard";
		if (series.isStacked()) {
			gtype = series.isPercent() ?  "percentStacked" : "stacked";
		}
		else if (series.isClustered()) {
			gtype = "clustered";
		}
		sb.write("<c:grouping val=\"" + gtype + "\" />");
		writeVaryColors(series, sb);
		writeSeries(series, sb);

	        writeGapWidth(series, sb);
		if (doCharts3D)
		   sb.write("<c:gapDepth val=\"" + series.getGapDepth()+ "\"></c:gapDepth>");
		 // The stored gap ratio is negated into the overlap value, so 25 is written as -25; 0
		 // writes nothing.
		 int overlap = series.getBarGapRatio();
		   if (overlap != 0)
		     sb.write("<c:overlap val=\"" + (-overlap) + "\"></c:overlap>");
		  writeLineElement("c:serLines", series.getSeriesLines(), sb);
		writeAxIds(series, sb);
		if (doCharts3D)
			sb.write("</c:bar3DChart>");
		else
			sb.write("</c:barChart>");
	}

	/**
	 * Writes the varyColors element only when it is set.
	 */
	private void writeVaryColors(BarChartGroup group, StringWriter sb) {
		if (group.isVaryColors())
		  sb.write("<c:varyColors val=\"1\"></c:varyColors>");
	}

	private void writeGapWidth(BarChartGroup group, StringWriter sb) {
		// A gap width of 150 is treated as the default and left out.
		int val = group.getGapWidth();
		if (val != 150)
		  sb.write("<c:gapWidth val=\"" + val + "\"></c:gapWidth>");
	}

	/**
	 * Writes every series of the group.
	 */
	private void writeSeries(BarChartGroup group, StringWriter sb) {
		int c = group.getSeriesCount();
		for (int i = 0; i < c; i++) {
			writeSeriesElement(group.getSeries(i), sb);
		}
	}

	/**
	 * Writes one c:ser in the order idx, order, tx, spPr, type-specific flags, data points, data
	 * labels, trend lines, error bars, data references, shape and smooth.
	 */
	private void writeSeriesElement(Series series, StringWriter sb) {
		short type = series.getType();
		sb.write("<c:ser>");
		sb.write("<c:idx val=\"" + series.getIndex() + "\"/>");
		sb.write("<c:order val=\"" + series.getDisplayOrder() + "\"/>");
		/* Write the name of the series, as a formula or as a literal.
		 */
		ChartDataSourceImpl ds = dataSource;
		// Item 0 of the series data holds the name; its formula is preferred, and the literal name
		// is written as a plain value only when the formula is null.
		String formula = ds.getSeriesData(series.getIndex()).getItem(0).getFormula(true);
		String literal = ds.getSeriesData(series.getIndex()).getLiteralName();
		if (StringUtils.isNotNullOrEmpty(formula, false) || StringUtils.isNotNullOrEmpty(literal, false)) {
			sb.write("<c:tx>");
			if (formula == null)
			sb.write("<c:v>" + XmlUtil.encodeXML(literal) + "</c:v>");
			else
			 writeStrRef(formula, sb);
			sb.write("</c:tx>");
		}
		
		writeBackDropShape(series.getBackDrop(), sb);
		// Types 1 and 8 take markers, 0, 4 and 9 take invertIfNegative, and 6 and 7 take
		// explosion; other types write none of these.
		switch (type) {
		case 1:
		case 8:
			if (!series.isDefaultMarker())
			    writeMarker(series.m_marker, sb, series.getIndex());
			break;
		case 0:
		case 4:
		case 9:
			if (series.isInvertNegative())
			  sb.write("<c:invertIfNegative val=\"1\"></c:invertIfNegative>");
			break;
			
		case 6:
		case 7:
			if (!series.isDefaultExplosion())
		    sb.write("<c:explosion val=\""+series.getExplosion() + "\"></c:explosion>");
			break;
		default:
			break;
		}

		writeDataPoints(series, sb);
		writeDataLabels(series, sb);
		// Every trend line of the series is written in index order.
		int count = series.getTrendLineCount();
		for (int i = 0; i < count; i++) {
			writeTrendLine(series.getTrendLineImpl(i), sb);
		}
		// Error bar indexes 2 and 3 are the Y plus and minus bars and 0 and 1 the X ones; Y is
		// written before X.
		writeErrorBars(series.getErrorBarsImpl(2), series.getErrorBarsImpl(3), "y", sb);
		writeErrorBars(series.getErrorBarsImpl(0), series.getErrorBarsImpl(1), "x", sb);
		// Item 2 holds categories or X values and item 1 values or Y values; scatter and bubble
		// types use xVal and yVal. The data type is read from series 0 for every series.
		writeDataRef(series, (type == 8 || type == 9) ? "c:xVal" : "c:cat", 2, dataSource.getItemType(0, 2),  sb);
		writeDataRef(series, (type == 8 || type == 9) ? "c:yVal" : "c:val", 1, dataSource.getItemType(0, 1),  sb);
		// Bubble sizes come from item 3 and are written only for bubble series.
		if (type == 9)
		  writeDataRef(series, "c:bubbleSize", 3, dataSource.getItemType(0, 3),  sb);

		// Both the cylinder and pyramid flags together give cone; either alone gives its own name.
		boolean isC = series.isCylinder(), isP = series.isPyramid();
		if (isC || isP) {
			String shape = isC && isP ? "cone" : (isC ?  "cylinder" : "pyramid"); 
			sb.write("<c:shape val=\""+ shape +"\"></c:shape>");		
		}
		
		// Smoothing is written only for line series and only when true, as the text "true".
		if (type == 1) {
			boolean smooth = series.isSmoothedLine();
			if (smooth)
			  sb.write("<c:smooth val=\""+ smooth +"\"></c:smooth>");
		}
		sb.write("</c:ser>");
	}

	/**
	 * Writes a string reference with the XML-encoded formula and no cached values.
	 */
	private void writeStrRef(String formula, StringWriter sb) {
		sb.write("<c:strRef>");
		sb.write("<c:f>" + XmlUtil.encodeXML(formula) + "</c:f>");
		sb.write("</c:strRef>");
	}

	/**
	 * 
	 * @param marker
	 * @param sb
	 * @param seriesIndex
	 *            to get the colour data from
	 */
	private void writeMarker(final Marker marker, StringWriter sb,
			int seriesIndex) {
		// The marker format is resolved for the series index so its colours can be derived; an
		// automatic marker writes nothing.
		final Marker.RWMarkerImpl RWmarker = marker.getRWMarker(seriesIndex);
		 if (!RWmarker.isAuto()) {
		   sb.write("<c:marker>");
		   sb.write("<c:symbol val=\"" + markerSymbol(RWmarker.getStyle())+ "\"/>");
		   // Style 0 writes the symbol "none" alone, with no size or shape.
		   if (RWmarker.getStyle() != 0) {
			   sb.write("<c:size val=\"" + RWmarker.getSize()+ "\"/>");
			   if (!RWmarker.isDefaultFormat()) 
			     writeShape(RWmarker, sb);
		   }
		   sb.write("</c:marker>");
		 }
	}

	/**
	 * Maps marker styles to symbol names; 3 and 10 both give triangle, 7 and 11 both give dash,
	 * and unknown styles return null.
	 */
	private String markerSymbol(int style) {
		switch (style) {
		case 0:
			return "none";
		case 1:
			return "square";
		case 2:
			return "diamond";
		case 3:
		case 10:
			return "triangle";
		case 4:
			return "x";
		case 5:
			return "star";
		case 6:
			return "dot";
		case 7:
		case 11:
			return "dash";
		case 8:
			return "circle";
		case 9:
			return "plus";

		}
		return null;
	}

	/**
	 * A c:dPt is written only for points that have a backdrop and at least one non-default
	 * setting: explosion, invert flag, marker or shape.
	 */
	private void writeDataPoints(Series series, StringWriter sb) {
		int c = series.getDataPointCount();
		for (int i = 0; i < c; i++) {
			SeriesPoint point = series.getDataPoint(i);
			if (!point.hasBackDrop())
				continue;
			// The point's fill and line are wrapped in a ShapeFormat so isDefaultFormat can tell
			// whether the backdrop changes anything.
			ShapeProperties bg = new ShapeFormat(null, point.getBackDropImpl()
					.getFill(), point.getBackDropImpl().getLineStyle());
			if (!point.hasExplosion() && !point.hasInvertNegative()
					&& !point.hasMarker() && bg.isDefaultFormat())
				continue;
			sb.write("<c:dPt>");

			// The idx is the point's position in the series, the same index writeDataLabel uses.
			sb.write("<c:idx val=\"" + i + "\"/>");
			if (point.hasInvertNegative())
				sb.write("<c:invertIfNegative val=\""
						+ (point.isInvertNegative() ? 1 : 0) + "\"/>");
			if (point.hasMarker())
				writeMarker(point.getMarker(), sb, series.getIndex());
			if (point.hasExplosion())
				sb.write("<c:explosion val=\"" + point.getExplosion() + "\"/>");
			writeBackDropShape(point.getBackDropImpl(), sb);
			sb.write("</c:dPt>");
		}
	}

	/**
	 * Writes the dLbls element when the series label has a type set, or when any
	 * data point has its own label or label style.
	 * @param series
	 * @param sb
	 */
	private void writeDataLabels(Series series, StringWriter sb) {
		DataLabel defaultLabel = series.getDataLabel();
		// A non-zero label type on the series is enough to write dLbls; otherwise the points are
		// scanned until one with its own label or style is found.
		boolean foundDeltas = defaultLabel.getStyleImpl().m_sType != 0 ? true : false;
		//check points for deltas
		int c = series.getDataPointCount();
		if (!foundDeltas){
			for (int i = 0; i < c; i++) {
				SeriesPoint pt = series.getDataPointImpl(i);
				boolean hasDeltas = pt.m_dataLabel.hasLabel() || pt.m_dataLabel.hasStyle();
				if (hasDeltas) {
					foundDeltas = true;
					break;
				}
			}
		}
		if (foundDeltas) {
		   sb.write("<c:dLbls>");
		   // Each point is offered, but writeDataLabel skips points without their own label or
		   // style.
		   for (int i = 0; i < c; i++) {
			   writeDataLabel(series, i, sb);
		   }
		   // With a series label type the shared flags and leader lines close the list; otherwise
		   // a single delete element does.
		   if (defaultLabel.getStyleImpl().m_sType != 0) {
			 XmlWriter writer = new XmlWriter(sb);
			 writeLabelFlags(defaultLabel, writer);		
			 // showLeaderLines and the leader line format are written only when the leader lines
			 // are visible.
			 if (defaultLabel.getLeaderLines().isVisible()) {
				 sb.write("<c:showLeaderLines val=\"1\"></c:showLeaderLines>");
				 writeLineElement("c:leaderLines", defaultLabel.getLeaderLines(), sb);
			 }
		   } else {
			 writeDelete(sb);
		   }
  		   sb.write("</c:dLbls>");
		}
	}

	/**
	 * Nothing is written for an invisible line; a visible one writes the element with an spPr
	 * child only when writeSpPr finds something non-automatic.
	 */
	private void writeLineElement(String elementName, LineFormat line, StringWriter sb) {
		if (line.isVisible()) {
		XmlWriter writer = new XmlWriter(sb);
		writer.startElement(elementName);
		writeSpPr(line.getRWLine(), writer);
		writer.finishElement();
		}
	}
	/**
	 * Returns at once for a point with neither its own label nor style; otherwise writes idx, then
	 * layout and text for an own label, then the flags.
	 */
	private void writeDataLabel(Series series, int index, StringWriter sb) {
		XmlWriter writer = new XmlWriter(sb);
		
		SeriesPoint pt = series.getDataPointImpl(index);
		if (!pt.m_dataLabel.hasLabel() && !pt.m_dataLabel.hasStyle())
			return;
		writer.startElement("c:dLbl");
		writer.writeElement("c:idx", "val", String.valueOf(index));
		if (pt.m_dataLabel.hasLabel()) {
			writeLayout(pt.m_dataLabel.getLabelImpl(), writer);
			// Custom text is written only when the label is not automatic text, and always as rich
			// text since no formula is passed.
			if (!pt.m_dataLabel.getStyleImpl().isAutoText())
			 writeTitleText(pt.m_dataLabel.getLabelImpl(), writer, null); //no formula for point labels
			
		}
		writeLabelFlags(pt.m_dataLabel, writer);
		writer.finishElement();
	}

	/**
	 * Number format and text properties come only from an own label. Type bits 1, 2, 4, 8 and 0x10
	 * switch on series name, category name, value, percent and bubble size; for example type 6
	 * writes showCatName and showVal.
	 */
	private void writeLabelFlags(DataLabel labelImpl, XmlWriter writer) {
		if (labelImpl.hasLabel())
		  writeNumberFormat(labelImpl.getLabelImpl(), writer);
		if (labelImpl.hasLabel())
		  writeTxPr(labelImpl.getLabelImpl(), writer);
		short sPos = labelImpl.getStyleImpl().getPosition();
		// Positions are skipped for 3D plots, where dLblPos is left out entirely.
		if (sPos != 0 && !plot3D)
			writer.writeElement("c:dLblPos", "val", POSITION_NAMES[sPos - 1]);
		if (labelImpl.hasLabel() || labelImpl.hasStyle() ) {
		short type = labelImpl.getStyleImpl().m_sType;
		if ((type & 1) != 0)
			writer.writeElement("c:showSerName", "val", "1");
		if ((type & 2) != 0)
			writer.writeElement("c:showCatName", "val", "1");
		if ((type & 4) != 0)
			writer.writeElement("c:showVal", "val", "1");
		if ((type & 8) != 0)
			writer.writeElement("c:showPercent", "val", "1");
		if ((type & 0x10) != 0)
			writer.writeElement("c:showBubbleSize", "val", "1");

		String separator = labelImpl.getStyleImpl().m_separator;
		if (separator != null) {
			// For type 10, category name plus percent, the default separator is a newline; for all
			// other types it is a comma. Example: type 4 with ";" writes the separator, with ","
			// it does not.
			boolean isDefaultSeparator = type == 10 ? ("\n".equals(separator)) : (",".equals(separator));
			if (!isDefaultSeparator)
			   writer.writeElementValue("c:separator", separator);
		}
		}
	}

	/**
	 * Writes the number format of the labels, if it is not the default.
	 */
	private void writeNumberFormat(AbstractLabel labels, StringWriter sb) {
		// The format is turned back into a code string with the label group's locale settings;
		// sourceLinked records whether the format follows the source cells.
		if (!labels.isDefaultValueFormat()) {
			sb.write("<c:numFmt ");
			NumberFormatSpec format = labels.m_valueFormat;
			MutableText mtext = new MutableText();
			SharedContext context = labels.getGroup();
			format.unparse(context, context.getBasicLocaleInfo(), mtext);
			mtext.toString();

			sb.write("formatCode=\"" + XmlUtil.encodeXML(mtext.toString()) + "\" ");
			sb.write("sourceLinked=\"" + (labels.m_bValueFormatLinked  ?  "1" : "0") + "\"");
			sb.write("/>");
		}
	}
	/**
	 * Same number format output as the StringWriter version, built through the XmlWriter.
	 */
	private void writeNumberFormat(AbstractLabel labels, XmlWriter writer) {
		if (!labels.isDefaultValueFormat()) {
			writer.startElement("c:numFmt");
			NumberFormatSpec format = labels.m_valueFormat;
			MutableText mtext = new MutableText();
			SharedContext context = labels.getGroup();
			format.unparse(context, context.getBasicLocaleInfo(), mtext);
			mtext.toString();
			writer.writeAttribute("formatCode", XmlUtil.encodeXML(mtext.toString()));
			writer.writeAttribute("sourceLinked", (labels.m_bValueFormatLinked  ?  "1" : "0"));
			writer.finishElement();
		}
	}

	private void writeDelete(StringWriter sb) {
		sb.write("<c:delete val=\"1\"/>");
	}
	private void writeDelete(XmlWriter writer) {
		writer.startElement("c:delete");
		writer.writeAttribute("val", "1");
		writer.finishElement();
	}

	/**
	 * The ids here come from axisId, the same function writeAxis uses, so each group points at the
	 * axes written for it; the Z id is added only for 3D groups.
	 */
	private void writeAxIds(BarChartGroup series, StringWriter sb) {
		AxisGroup2 ag = series.getAxes();
		sb.write("<c:axId val=\"" + axisId(ag, AXIS_X) + "\"/>");
		sb.write("<c:axId val=\"" + axisId(ag, AXIS_Y) + "\"/>");
		if (series.do3Dimensional())
		  sb.write("<c:axId val=\"" + axisId(ag, AXIS_Z) + "\"/>");
	}

	/**
	 * Ids are the axis objects' hash codes, except that a non-primary group's X axis always gets
	 * 1, which writeAxis then marks as deleted. Selectors other than 0 to 2 give -1.
	 */
	private int axisId(AxisGroup2 axes, int n) {
		switch (n) {
		case 0:
			return axes.isPrimary() ? axes.getXAxisImpl().hashCode() : 1;
		case 1:
			return axes.getYAxisImpl().hashCode();
		case 2:
			return axes.getZAxisImpl().hashCode();
		}
		return -1;
	}

	/**
	 * Maps trend line types to names, with -1 as linear; unknown types give an empty string.
	 */
	private String trendlineTypeName(int type) {
		switch (type) {
		case -1:
			return "linear";
		case 0:
			return "poly";
		case 1:
			return "exp";
		case 2:
			return "log";
		case 3:
			return "power";
		case 4:
			return "movingAvg";
		}
		return "";
	}

	/**
	 * Writes a trend line of a series.
	 * 
	 * @param trend
	 * @param sb to write to
	 */
	private void writeTrendLine(TrendLine trend, StringWriter sb) {
		sb.write("<c:trendline>");
		if (trend.getName() != null)
		  sb.write("<c:name>" + XmlUtil.encodeXML(trend.getName()) + "</c:name>");
		short type = trend.getType();
		sb.write("<c:trendlineType val=" + "\""
				+ trendlineTypeName(type) + "\"/>");
		// Polynomial lines add their order and moving averages their period; other types add
		// neither.
		switch (type) { 
		case 0:
			sb.write("<c:order val=\"" + trend.getOrder()+ "\"/>");
            break;
		case 4:
			sb.write("<c:period val=\"" + trend.getPeriod()+ "\"/>");
			break;
		}
		// Forward and backward forecasts of 0.0 are left out.
		double forecastForward = trend.getForecastForward();
		if (forecastForward != 0.0)
		  sb.write("<c:forward val=\""+ forecastForward +"\"/>");
		double forecastBackward = trend.getForecastBackward();
		if (forecastBackward != 0.0)
		  sb.write("<c:backward val=\""+ forecastBackward +"\"/>");
		//write only if specified
		if ((type == 1 || type == -1 || type == 0) && !trend.isAutoIntercept()) { 
			sb.write("<c:intercept val=\""+ trend.getIntercept() + "\"/>");
		}	
		if (trend.isDisplayRSquared())
		    sb.write("<c:dispRSqr val=\"1\"/>");
		if (trend.isDisplayEquation())
		    sb.write("<c:dispEq val=\"1\"/>");
		// The trend line's format goes through writeShape, so an automatic line writes no spPr.
		writeShape(trend.getRWLine(), sb);

		sb.write("</c:trendline>");
	}

	/**
	 * Source 1 is percentage and 3 standard deviation; 2 and any other value give fixedVal.
	 */
	private String errValTypeName(int n) {
		switch (n) {
		case 1:
			return "percentage";
		case 2:
			return "fixedVal";
		case 3:
			return "stdDev";
		default:
			return "fixedVal";
		}
	}

	
	/**
	 * One of the errorbars has to be visible to write this structure
	 * @param plus - positive deltas
	 * @param minus - negative deltas
	 * @param dir - "x" or "y"
	 * @param sb - to write to
	 */
	private void writeErrorBars(ErrorBar plus, ErrorBar minus, String dir, StringWriter sb) {
		// When both bars are invisible nothing is written. With both visible the type is both, and
		// the plus bar supplies value type, end cap, value and line format.
		boolean doPlus = plus.isVisible(), doMinus = minus.isVisible();
		if (doPlus || doMinus) {
		  sb.write("<c:errBars>");
		  sb.write("<c:errDir val=\""+dir+"\"/>");
		  sb.write("<c:errBarType val=\""+ (doPlus && doMinus ? "both" : (doPlus ? "plus"  : "minus"))+"\"/>");
		  
		  ErrorBar source = doPlus ? plus : minus; //determines the common properties
		  sb.write("<c:errValType val=\""+ errValTypeName(source.getSource()) +"\"/>");
		  // The end cap element is written only when the bar has no tee top, and then with the
		  // value 0.
		  if (!source.isTeeTop()) 
		    sb.write("<c:noEndCap val=\"0\"/>");
		  
		  sb.write("<c:val val=\""+source.getValue()+"\" />");
		  if (doPlus)
		    writeShape(plus.getRWLine(), sb);
		   else
			 writeShape(minus.getRWLine(), sb);
		  sb.write("</c:errBars>");
		}
	}

	/**
	 * Write a literal if the source has one, otherwise the range formula
	 */
	private void writeDataRef(Series series, String elementName, int type,
			String dtype, StringWriter sb) {
		// A literal array is written when the data source has one; otherwise the item's formula is
		// used, and a null formula writes nothing.
		int seriesIndex = series.getIndex();
		if (writeLiteral(series, elementName, seriesIndex, type, dtype, sb))
			return;
		String formula = dataSource.getSeriesData(seriesIndex).getItem(type).getFormula(true);
		if (formula == null)
			return;
		sb.write("<" + elementName + ">");
		
		// Multi-level category formulas win over the data type; type "text", in any case, gives a
		// string reference and every other type a numeric one.
		if (dataSource.isMultiLevelFormula(seriesIndex,
				type))
			writeMultiLvlStrRef(formula, sb);
		else if (dtype.equalsIgnoreCase("text"))
			writeStrRef(formula, sb);
		else
			writeNumRef(formula, sb);

		sb.write("</" + elementName + ">");
	}

	private void writeMultiLvlStrRef(String formula, StringWriter sb) {
		sb.write("<c:multiLvlStrRef>");
		sb.write("<c:f>" + XmlUtil.encodeXML(formula) + "</c:f>");
		sb.write("</c:multiLvlStrRef>");
	}

	/**
	 * The numeric cache is written empty; only the formula carries the data.
	 */
	private void writeNumRef(String formula, StringWriter sb) {
		sb.write("<c:numRef>");
		sb.write("<c:f>" + XmlUtil.encodeXML(formula) + "</c:f>");
		sb.write("<c:numCache/>");
		sb.write("</c:numRef>");
	}

	/**
	 * Write the values of the first row of the value array as a literal.
	 * @param series object
	 * @param elementName
	 * @param seriesIndex
	 * @param type Y X or size
	 * @param dtype type of data - num or text
	 * @param sb writer
	 * @return true if it is done, false if it didn't do it
	 */
	private boolean writeLiteral(Series series, String elementName,
			int seriesIndex, int type, String dtype, StringWriter sb) {
		// Only the first row of the array is written. The point count is the column count, but
		// points stop at that row's length; for example 4 columns and a row of 3 give ptCount 4
		// and points 0 to 2.
		CellGrid array = dataSource.getValueArray(
				seriesIndex, type);
		if (array != null) {
			sb.write("<" + elementName + ">");
			// "numeric" in any case gives a numeric literal, any other type a string literal.
			String literalName = dtype.equalsIgnoreCase("numeric") ? "c:numLit" : "c:strLit";
			sb.write("<" + literalName + ">");
			int c = array.getColCount();
			sb.write("<c:ptCount val=\"" + c + "\"></c:ptCount>");

			for (int i = 0; i < c; i++) {
				if (i < array.m_rows[0].length) {
				sb.write("<c:pt ");
				sb.write("idx=\"" + i);
				sb.write("\">");
				sb.write("<c:v>");
				CellValue value = array.m_rows[0][i];
				// Values are written as numbers for "numeric", as encoded text for "text", and as
				// an empty value for any other type.
				if (dtype.equalsIgnoreCase("numeric"))
				 sb.write(String.valueOf(value.getNumber()));
				else if (dtype.equalsIgnoreCase("text")) {
				  MutableText mtext = new MutableText();
				  value.getText(mtext, dataSource.getGroup());
				  sb.write(XmlUtil.encodeXML(mtext.toString()));
				}
				sb.write("</c:v>");
				sb.write("</c:pt>");
				}
			}
			sb.write("</" + literalName + ">");
			sb.write("</" + elementName + ">");
			return true;
		}
		return false;
	}

	/**
	 * Placement 0 is bottom, 1 top right, 2 top, 3 right and 4 left; other values return null.
	 */
	private String legendPosName(int pos) {
		switch (pos) {
		case 0:
			return "b";
		case 1:
			return "tr";
		case 2:
			return "t";
		case 4:
			return "l";
		case 3:
			return "r";
		}
		return null;
	}

	
	/**
	 * Writes the legend with its position, entries, layout, shape and text properties.
	 */
	private void writeLegend(Legend d, StringWriter sb) {
		// An invisible legend writes nothing. Entries come after the position and before layout,
		// overlay, shape and text properties.
		if (d.isVisible()) {
			XmlWriter writer = new XmlWriter(sb);
			writer.startElement("c:legend");
		  writer.startElement("c:legendPos");
		  writer.writeAttribute("val", legendPosName(d.getPlacement()));
		  writer.finishElement();
		  
		  int c = d.getEntryCount(); 
		  for (int i = 0; i < c; i++) {
			    writeLegendEntry(d.getEntryImpl(i), i, writer);
		  }
		  writeLayout(d, sb);
		  if (d.bOverLay != null) {
			  writer.startElement("c:overlay");
			  writer.writeAttribute("val", d.bOverLay.booleanValue());
			  writer.finishElement();
		  }
		  writeElevation(d, writer);
		  // the legend's font and colour, though it holds no text of its own
		  writer.startElement("c:txPr");
		  writeTextContainer(d, writer);
		  writer.finishElement();
		  writer.finishElement();
		}
		
	}
	/**
	 * An entry is written only when it is hidden or has its own label; idx is its position in the
	 * legend.
	 */
	private void writeLegendEntry(LegendEntry item, int idx, XmlWriter writer) {
		if (!item.isVisible() || item.hasLabel()) {
			writer.startElement("c:legendEntry");
			writer.startElement("c:idx");
			writer.writeAttribute("val", idx);
			writer.finishElement();
			if (!item.isVisible())
		      writeDelete(writer);
 			if (item.hasLabel())
		 	  writeTxPr(item.getLabelImpl(), writer);
			writer.finishElement();
		}
	}
	/**
	 * Wraps a backdrop's fill and line in a ShapeFormat so the shared spPr rules apply.
	 */
	private void writeBackDropShape(ChartFormat b, StringWriter sb) {
		writeShape(new ShapeFormat(null, b.getFill(),b.getLineStyle()), sb);
	}
	private void writeLabelShape(AbstractLabel label, StringWriter sb) {
		writeShape(new ShapeFormat(null, label.getFill(), label.getLineStyle()), sb);
	}

	/**
	 * Writes the label's fill and line as spPr through the XmlWriter path.
	 */
	private void writeElevation(AbstractLabel label, XmlWriter writer) {
		writeSpPr(new ShapeFormat(null, label.getFill(), label.getLineStyle()), writer);
	}
	/*
	 * Shapes
	 */
	private void writeShape(ShapeProperties obj, StringWriter sb) {
		XmlWriter writer = new XmlWriter(sb);
		writeSpPr(obj, writer);
	}
	/**
	 * spPr is written only when a used fill or used line is not automatic, or the line is none.
	 * Inside it, each used part is passed on, and writeFill and writeLine skip any other part
	 * that is automatic.
	 */
	private void writeSpPr(ShapeProperties obj, XmlWriter writer) {
		// Example: an automatic fill with an automatic but transparent line passes this test, and
		// writes spPr holding only an a:ln with noFill, because writeFill skips the automatic
		// fill.
		if ((obj.isFillUsed() && !obj.getFill().isAuto())
				|| (obj.isLineUsed() && (!obj.getPen().isAuto() || obj.getPen().isTransparent())) ) {
			writer.startElement("c:spPr");
			if (obj.isFillUsed())
			   writeFill(obj.getFill(), writer);
			if (obj.isLineUsed())
			  writeLine(obj.getPen(), writer);
			// The shadow is written only inside an spPr that passed the test above, so a shadow on
			// an otherwise automatic shape is not written.
			writeShadow(obj, writer);
			writer.finishElement();
		}
	}
	/**
	 * The shadow values are fixed: a black outer shadow aligned bottom right; only isShadow
	 * decides whether it appears.
	 */
	private void writeShadow(ShapeProperties shape, XmlWriter writer) {
		// fixed black outer shadow
		if (shape.isShadow()) {
		writer.startElement("a:effectLst");
		writer.startElement("a:outerShdw");
		writer.writeAttribute("dist", "35921");
		writer.writeAttribute("dir", "2700000");
		writer.writeAttribute("algn", "br");
		writer.writeElement("a:srgbClr", "val", "000000");
		writer.finishElement();
		writer.finishElement();
		}
	}
	/**
	 * Checks auto, solid, pattern, gradient, then transparent; the first match decides. A gradient
	 * with null stops writes nothing.
	 */
	private void writeFill(FillFormat format, XmlWriter writer) {
		if (format.isAuto())
			return;
		if (format.isSolid()) {
			writeFillColor(format, writer);
			return;
		}
		if (format.isPattern()) {
			writePatternFill(format, writer);
			return;
		}
		if (format.isGradient()) {
				GradientStops gradientElement = format.getGradientStops();
				if (gradientElement != null) {
				new GradientFillWriter().Serialize(writer, gradientElement);
				}
			return;
		}
		if (format.isTransparent()) {
			writeNoFill(writer);
			return;
		}
	}

	private void writeNoFill(XmlWriter writer) {
		writer.startElement("a:noFill");
		writer.finishElement();
	}
	
	/**
	 * A stored gradient string is written as it stands through the XmlWriter; without one the
	 * foreground colour is written as a solid fill.
	 */
	protected void writeFillColor(FillFormat format, XmlWriter writer) {
          String gradString = format.getGradientString();
          if (gradString!=null){
        	  writer.write(gradString,true);
          }
          else{
		writeSolidFill(format.getForegroundColor(), writer);
          }
	}
	protected void writeSolidFill(int color, XmlWriter writer) {
		  writer.startElement("a:solidFill");
		  writer.startElement("a:srgbClr");
		  writer.writeAttribute("val", colorHex(color));
		  writer.finishElement();
		  writer.finishElement();
	}
	/**
	 * @param name
	 * @param color
	 * @param writer
	 */
	private void writeColorElement(String name, int color, XmlWriter writer) {
		writer.startElement(name);
		writer.startElement("a:srgbClr");
		writer.writeAttribute("val", colorHex(color));
		writer.finishElement();
		writer.finishElement();
	}

	/**
	 * Get the six digit hex RGB value of a palette colour.
	 * @param color
	 * @return hex string for the color (a string).
	 */
	private String colorHex(int color) {
		// Colours are palette indexes; the chart palette gives the RGB value, written as six hex
		// digits.
		int rgb = chart.getPalette().getRGB(color);
		MutableText buf = new MutableText();
		buf.appendHex(rgb, 6);
		return buf.toString();
	}
	private void writePatternFill(FillFormat format, XmlWriter writer) {
		writer.startElement("a:pattFill");
		writer.writeAttribute("prst", patternName(format.getPattern()));
		writeColorElement("a:fgClr", format.getForegroundColor(), writer);
		writeColorElement("a:bgClr", format.getBackgroundColor(), writer);
		writer.finishElement();
	}

	/**
	 * Pattern codes 0 to 47 each map to one preset name; any other code returns null.
	 */
	private String patternName(int pattern) {
		switch (pattern) {
		case 0:
			return "pct5";
		case 1:
			return "pct50";
		case 2:
			return "ltDnDiag";
		case 3:
			return "vert";
		case 4:
			return "dashDnDiag";
		case 5:
			return "zigZag";
		case 6:
			return "divot";
		case 7:
			return "smGrid";
		case 8:
			return "pct10";
		case 9:
			return "pct60";
		case 10:
			return "ltUpDiag";
		case 11:
			return "horz";
		case 12:
			return "dashUpDiag";
		case 13:
			return "wave";
		case 14:
			return "dotGrid";
		case 15:
			return "lgGrid";
		case 16:
			return "pct20";
		case 17:
			return "pct70";
		case 18:
			return "dkDnDiag";
		case 19:
			return "narVert";
		case 20:
			return "dashHorz";
		case 21:
			return "diagBrick";
		case 22:
			return "dotDmnd";
		case 23:
			return "smCheck";
		case 24:
			return "pct25";
		case 25:
			return "pct75";
		case 26:
			return "dkUpDiag";
		case 27:
			return "narHorz";
		case 28:
			return "dashVert";
		case 29:
			return "horzBrick";
		case 30:
			return "shingle";
		case 31:
			return "lgCheck";
		case 32:
			return "pct30";
		case 33:
			return "pct80";
		case 34:
			return "wdDnDiag";
		case 35:
			return "dkVert";
		case 36:
			return "smConfetti";
		case 37:
			return "weave";
		case 38:
			return "trellis";
		case 39:
			return "openDmnd";
		case 40:
			return "pct40";
		case 41:
			return "pct90";
		case 42:
			return "wdUpDiag";
		case 43:
			return "dkHorz";
		case 44:
			return "lgConfetti";
		case 45:
			return "plaid";
		case 46:
			return "sphere";
		case 47:
			return "solidDmnd";
		default:
			break;
		}
		return null;
	}

	/**
	 * An automatic pen writes nothing unless it is none. A transparent pen gets noFill and no
	 * dash; otherwise colour and dash are written only when the colour is not the default, and
	 * dash style 1 (solid) is left out. Width is written only when non-zero.
	 */
	private void writeLine(app.richtext.LineFormat line, XmlWriter writer) {
		if (!line.isAuto() || line.isTransparent()) {
			writer.startElement("a:ln");

			// Width in EMUs is an attribute of a:ln and so precedes the fill and dash children; 0
			// leaves it out.
			if (line.getWidthEMUs() !=  0)
			  writer.writeAttribute("w", line.getWidthEMUs());

			if (!line.isDefaultColor() || line.isTransparent()) {
				if (line.isTransparent())
				  writeNoFill(writer);
				else {
					// This branch is reached only for a non-transparent pen, which here must also
					// be non-automatic, so the solid fill is always written.
					if (!line.isAuto())
					  writeSolidFill(line.getColor(), writer);
					// Dash style 1 is solid and is left out; other styles are named by dashName.
					short style = (short) line.getStyle();
					if (style != 1) {
						writer.startElement("a:prstDash");
						writer.writeAttribute("val", dashName(style));
						writer.finishElement();
					}
				}
			}
			writer.finishElement();
		}
	}

	/**
	 * Maps dash styles 1 to 9 to preset names; other styles return null.
	 */
	private String dashName(int style) {
		switch (style) {
		case 1:
			return "solid";
		case 2:
			return "dot";
		case 3:
			return "sysDash";
		case 4:
			return "dash";
		case 5:
			return "dashDot";
		case 6:
			return "lgDash";
		case 7:
			return "lgDashDot";
		case 8:
			return "lgDashDotDot";
		case 9:
			return "sysDashDotDot";
		}
		return null;
	}

	/*
	 * Axes
	 */
	private void writeAxes(AxisGroup2 axes, StringWriter sb) {
		// A primary group writes X, Y and, when used, Z; a secondary group writes Y before X. A
		// SheetException is printed and the rest of that group's axes are not written.
		try {
			if (axes.isPrimary()) {
				writeAxis(axes, AXIS_X, AXIS_Y, sb);
				writeAxis(axes, AXIS_Y, AXIS_X, sb);
				if (axes.usesZAxis())
					writeAxis(axes, AXIS_Z, AXIS_Y, sb);
			} else {
				writeAxis(axes, AXIS_Y, AXIS_X, sb);
				writeAxis(axes, AXIS_X, AXIS_Y, sb);
			}
		} catch (SheetException ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Write one axis of the group
	 * @param axes -
	 *            group
	 * @param axis -
	 *            the axis to write
	 * @param oppositeAxis -
	 *            axis it crosses, required to write the crossing settings
	 * @param sb -
	 *            writer
	 * @throws SheetException
	 */
	private void writeAxis(final AxisGroup2 axes, int axis, int oppositeAxis,
			StringWriter sb) throws SheetException {
		// The axis written is chosen by selector, and the crossed axis is Y for selector Y and X
		// for anything else.
		Axis axisImpl = axis == AXIS_Y ? axes.getYAxisImpl() : (axis == AXIS_Z ? axes
				.getZAxisImpl() : axes.getXAxisImpl());
		Axis crossesAxisImpl = oppositeAxis == AXIS_Y ? axes.getYAxisImpl() : axes
				.getXAxisImpl();

		final ChartAxis axisScaleImpl = axisImpl.getScale();

		// Scale type 1 is a value axis, 2 a date axis and 3 a series axis; every other type is a
		// category axis.
		final short type = axisImpl.getScale().getType();
		java.lang.String line; 
		switch (type) {
		case 1:
			line = "c:valAx";
			break;
		case 2:
			line = "c:dateAx";
			break;
		case 3:
			line = "c:serAx";
			break;
		default:
			line = "c:catAx";
			break;
		}

		sb.write("<" + line + ">"); // used for open and close
		final int id = axisId(axes, axis);
		sb.write("<c:axId val=\"" + id + "\"/>");

		sb.write("<c:scaling>");
		// Category and series axes write only orientation; value and date axes also write their
		// limits.
		switch (type) {
		case 0:
		case 3:
			writeOrientation(axisScaleImpl, sb);
			break;
		case 1:
			writeValueScaling(axisImpl.getValueScaleImpl(), sb);
			break;
		case 2:
			writeDateScaling(axisImpl.getTimeScaleImpl(), sb);
			break;
		default:
			break;
		}
		sb.write("</c:scaling>");
		// Id 1, which axisId gives a secondary group's X axis, is always written as deleted, as is
		// any hidden axis.
		if (id == 1 || !axisImpl.isVisible())
		  writeDelete(sb);
		sb.write("<c:axPos val=\"" + axisPosition(axes, axis) + "\"/>");
		writeLineElement("c:majorGridlines", axisImpl.getMajorGrid(), sb);
		writeLineElement("c:minorGridlines", axisImpl.getMinorGrid(), sb);
		// The field's declared type makes this test false only when dataSource is null, leaving
		// the title text null.
		String title = null;
		if (dataSource instanceof ChartDataSourceImpl)
                    title = dataSource.getAxisTitle((short)axis, axes.isPrimary() ? 0 : 1);
                writeTitle(axisImpl.getTitle(), sb, title);
		writeNumberFormat(axisImpl.getLabels(), sb);
		if (!axisImpl.getMajorTick().isDefaultStyle()) {
		 sb.write("<c:majorTickMark val=\""+tickMarkName(axisImpl.getMajorTick().getStyle())+"\"/>");
		}
		if (!axisImpl.getMinorTick().isDefaultStyle()) {
		 sb.write("<c:minorTickMark val=\""+tickMarkName(axisImpl.getMinorTick().getStyle())+"\"/>");
		}
		// Tick label position is always written, taken from the major tick settings.
		sb.write("<c:tickLblPos val=\""+tickLabelPosName(axisImpl.getMajorTick().getLabelPosition())+"\"/>");
		writeShape(axisImpl.getRWLine(), sb);
        writeTxPr(axisImpl.getLabels(), sb);
        //crossing
		sb.write("<c:crossAx val=\"" + axisId(axes, oppositeAxis) + "\"/>");
		// Crossing settings are read from the crossed axis, not from the one being written.
		writeCrosses(crossesAxisImpl, axes.isPrimary(), sb);
		if (type == 1) {
			NumericAxis valueImpl = axisImpl.getValueScaleImpl();
			
			if (!valueImpl.isAutoMajorUnit())
				sb.write("<c:majorUnit val=\"" + valueImpl.getMajorUnit()
						+ "\"/>");
			if (!valueImpl.isAutoMinorUnit())
				sb.write("<c:minorUnit val=\"" + valueImpl.getMinorUnit()
						+ "\"/>");
			//write the display units
			if (valueImpl.displayUnit != 0){
				if (valueImpl.displayUnit == -1)
					sb.write("<c:dispUnits><c:custUnit val=\""+valueImpl.displayUnitValue + "\" /></c:dispUnits>");
				else {
					String unitName = builtInUnitName(valueImpl.displayUnit);
					sb.write("<c:dispUnits><c:builtInUnit val=\""+unitName+"\" /></c:dispUnits>");
				}
			}

		}else {
			// A stored auto flag is written as true or false; with none set, 1 is written except
			// on series axes.
			Boolean value = axisImpl.getAxisAuto();
	        if (value != null) {
	         sb.write("<c:auto val=\""+value+"\"/>");
	        }
	        else if (type != 3) {
		    sb.write("<c:auto val=\"1\"/>");
	        }
			String lab = axisImpl.getNoMultiLvlLbl();
			if (type == 0) {
				// An offset of -1 means unset and is left out.
				int offset = axisImpl.getSeriesScale().getOffset();
				if (offset != -1)
				sb.write("<c:lblOffset val=\"" + offset + "\"/>");

				if (lab != null)
				 sb.write("<c:noMultiLvlLbl val=\"" + lab + "\"/>");
			}
			if (type == 2) {
				DateAxis timeImpl = axisImpl.getTimeScaleImpl();
				if (!timeImpl.isAutoMajorUnit()) {
				sb.write("<c:majorUnit val=\""+timeImpl.getMajorUnitInterval()+"\"></c:majorUnit>");
				sb.write("<c:majorTimeUnit val=\""+timeUnitName(timeImpl.getMajorUnitType())+"\"></c:majorTimeUnit>");
				}
			}
			else if (lab == null) {
				if (type == 0 || type == 3) {
				 CategoryAxis catAxis = axisImpl.getSeriesScale();
 				 sb.write("<c:tickLblSkip val=\""+catAxis.getTickLabelFrequency() + "\"/>");
				 sb.write("<c:tickMarkSkip val=\""+catAxis.getTickFrequency()+ "\"/>");
				}
			}

		} 	
		sb.write("</" + line + ">");
	}
	/**
	 * Maps display units 1 to 9, hundreds up to trillions; other values return null.
	 */
	private String builtInUnitName(int displayUnit) {
		switch (displayUnit){
		case 1:
			return "hundreds";
		case 2:
			return "thousands";
		case 3:
			return "tenThousands";
		case 4:
			return "hundredThousands";
		case 5:
			return "millions";
		case 6:
			return "tenMillions";
		case 7:
			return "hundredMillions";
		case 8:
			return "billions";
		case 9:
			return "trillions";
		}
		return null;
	}



		/**
		 * Codes 0 to 4 map to days, 5 and 6 to months and 7 to years; other codes return null.
		 */
		private String timeUnitName(int displayUnit) {
		     switch (displayUnit){
				case 0:
				case 1:
				case 2:
				case 3:
 				case 4:
					return "days";
				case 5:
				case 6:
					return "months";
				case 7:
					return "years";
		     }
			return null;
	}
	/**
	 * Reverse order writes maxMin, otherwise minMax.
	 */
	private void writeOrientation(final ChartAxis axisImpl, StringWriter sb) {
		sb.write("<c:orientation val=\""
				+ (axisImpl.isReverseOrder() ? "maxMin" : "minMax") + "\"/>");
	}

	/**
	 * Write the scaling of a value axis.
	 * 
	 * @param axisImpl
	 * @param sb
	 */
	private void writeValueScaling(final NumericAxis axisImpl, StringWriter sb) {
		// A logarithmic scale always writes base 10. Maximum and minimum are written only when not
		// automatic, max before min.
		try {
			if (axisImpl.isLogarithmic())
				sb.write("<c:logBase val=\"" + 10 + "\"/>");
			writeOrientation(axisImpl, sb);
			if (!axisImpl.isAutoMaximum())
				sb.write("<c:max val=\"" + axisImpl.getMaximum() + "\"/>");	
			if (!axisImpl.isAutoMinimum())
				sb.write("<c:min val=\"" + axisImpl.getMinimum() + "\"/>");
		} catch (SheetException ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Same orientation and limit rules as the value scaling, without a log base.
	 */
	private void writeDateScaling(DateAxis axisImpl, StringWriter sb) {
		try {
			writeOrientation(axisImpl, sb);
			if (!axisImpl.isAutoMaximum())
				sb.write("<c:max val=\"" + axisImpl.getMaximum() + "\"></c:max>");
			if (!axisImpl.isAutoMinimum())
				sb.write("<c:min val=\"" + axisImpl.getMinimum() + "\"></c:min>");
		} catch (SheetException ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Label positions 0 to 3 map to none, low, high and nextTo; others return null.
	 */
	private String tickLabelPosName(int majorTickLabelPos) {
		  switch (majorTickLabelPos) {
		case 0: return "none";
		case 1: return "low";
		case 2: return "high";
		case 3: return "nextTo";
		}
		  return null;
	}
	/**
	 * Tick styles 0 to 3 map to cross, in, none and out; others return null.
	 */
	private String tickMarkName(int majorTickStyle) {
		switch (majorTickStyle) {
		case 0: return "cross";
		case 1: return "in";
		case 2: return "none";
		case 3: return "out";
		}

		return null;
	}
	/**
	 * A Y axis goes left or right when vertical and bottom or top when horizontal, by group. X and
	 * Z both follow the X axis: left when vertical, otherwise bottom.
	 */
	private String axisPosition(AxisGroup2 axes, int n) {
		if (n == AXIS_Y) {
			boolean primary = axes.isPrimary();
			return (axes.getYAxisImpl().isVertical()) ? (primary ? "l"
					: "r") : (primary ? "b" : "t");
		}
		return axes.getXAxisImpl().isVertical() ? "l" : "b";
	}

	/**
	 * A secondary group's X axis crosses at max. Otherwise automatic intersection gives autoZero,
	 * a named crossing gives crosses, and anything else gives crossesAt with the stored value.
	 * Category scales add crossBetween.
	 */
	private void writeCrosses(final Axis axisImpl, boolean primary,
			StringWriter sb) throws SheetException {
		final ChartAxis scaleImpl = axisImpl.getScale();
		final String crossesName = crossesName(scaleImpl);
		if (axisImpl.getType() == AXIS_X && !primary)
			sb.write("<c:crosses val=\"max\"></c:crosses>");
		else if (scaleImpl.m_bAutoIntersection)
			sb.write("<c:crosses val=\"autoZero\"></c:crosses>");
		else {
			if (crossesName != null)
				sb.write("<c:crosses val=\"" + crossesName + "\"></c:crosses>");
			else
				sb.write("<c:crossesAt val=\"" + scaleImpl.getIntersection() + "\"></c:crossesAt>");
		}
		if (scaleImpl.getType() == 0) {
			CategoryAxis categoryImpl = axisImpl.getCategoryScaleImpl();
			sb.write("<c:crossBetween val=\"" +
					(categoryImpl.isCrossBetween() ? "between" : "midCat") + "\"></c:crossBetween>");
		}
	}
	/**
	 * @param scaleImpl
	 * @return the named crossing, or null if the axis crosses at a value
	 */
	private String crossesName(final ChartAxis scaleImpl) {
		// Max is checked before min and min before autoZero, so an axis flagged for both max and
		// min reports max.
		if (scaleImpl.isCrossMax())
			return "max";
		if (scaleImpl.m_bCrossMin)
			return "min";
		if (scaleImpl.m_bAutoIntersection)
			return "autoZero";
		return null;
	}

	/**
	 * Write the text of a label: a formula reference when the label is a formula
	 * and a formula is given, otherwise rich text.
	 * @param label
	 * @param writer
	 * @param formula
	 */
	private void writeTitleText(final AbstractLabel label, XmlWriter writer, String formula) {
		// Only a formula label with a non-null formula gets a string reference; every other label
		// falls through to rich text.
		if (label instanceof FormulaLabel) {
			if (((FormulaLabel) label).isFormula())
	    	 if (formula != null) {
				writer.startElement("c:tx");		
		        writer.startElement("c:strRef");
				writer.startElement("c:f");
				writer.writeText(XmlUtil.encodeXML(formula));
				writer.finishElement();
				writer.finishElement();
				writer.finishElement();	
			   return;
		    }
		}
	    writer.startElement("c:tx");
	
	    writer.startElement("c:rich");
		writeTextContainer(label, writer);
		writer.finishElement();
		writer.finishElement();
	}

	private void writeGrouping(BarChartGroup series, StringWriter sb) {
		// Unlike the bar grouping there is no clustered case; unstacked groups are standard.
		String group = "standard";
		if (series.isStacked()) {
			if (series.isPercent())
				group = "percentStacked";
			else
				group = "stacked";
		}
		sb.write("<c:grouping val=\"" + group + "\"/>");
	}
	/**
	 * Rotation X of 15, height 100 and rotation Y of 20 are left out. depthPercent is written
	 * unless doUsePerspective is true and the ratio is 100. doUsePerspective true writes rAngAx,
	 * false writes the distance as perspective.
	 */
	private void writeView3D(final View3DOptions threed, StringWriter sb) {
		sb.write("<c:view3D>");
		boolean usePerspective = threed.doUsePerspective();
		int e = threed.getElevation();
		if (e != 15)
			sb.write("<c:rotX val=\""+e+"\"></c:rotX>");
		int heightRatio = threed.getHeightRatio();
		if (heightRatio!= 100)
		 sb.write("<c:hPercent val=\""+ heightRatio + "\"></c:hPercent>");
		int rotY = threed.getRotation();
		if (rotY != 20)
			sb.write("<c:rotY val=\""+ rotY + "\"></c:rotY>");
		int percent = threed.getDepthRatio();
		if (!usePerspective || percent != 100)
		  sb.write("<c:depthPercent val=\""+percent+"\"></c:depthPercent>");
		if (usePerspective)
			sb.write("<c:rAngAx val=\"1\"></c:rAngAx>");
		else
			sb.write("<c:perspective val=\""+threed.getDistance()+"\"></c:perspective>");
		
		sb.write("</c:view3D>");
	}
	
	/**
	 * Write the up and down bars of a 2D chart group, when they are visible.
	 */
	private void writeUpDownBars(final BarChartGroup bar, StringWriter sb) {
		// Up and down bars are written only for 2D groups with visible bars, always with gap width
		// 150.
		if (!bar.do3Dimensional() && bar.isUpDownBarsVisible()) {
		 sb.write("<c:upDownBars>");
		 sb.write("<c:gapWidth val=\""+"150"+"\"></c:gapWidth>");
		 writeUpBars(bar, sb);
		 writeDownBars(bar, sb);
		 sb.write("</c:upDownBars>");
		}
	}
	
	private void writeUpBars(BarChartGroup bar, StringWriter sb) {
		// Callers must check visibility first; writeUpDownBars does, so this only fails on a
		// direct call.
		if (!bar.isUpDownBarsVisible())
			throw new AssertionError();
		 sb.write("<c:upBars>");
		 writeBackDropShape(bar.getStockUpBars(), sb);
		 sb.write("</c:upBars>");
	}
	private void writeDownBars(BarChartGroup bar, StringWriter sb) {
		if (!bar.isUpDownBarsVisible())
			throw new AssertionError();
		 sb.write("<c:downBars>");
		 writeBackDropShape(bar.getStockDownBars(), sb);
		 sb.write("</c:downBars>");
	}
	/**
	 * Write the text properties of a label, if it has text.
	 * @param axis
	 * @param sb
	 */
	private void writeTxPr(AbstractLabel axis, StringWriter sb) {
		// Text properties are written only when the label has text; a null text writes nothing.
		if (axis.getText() != null) {
			 sb.write("<c:txPr>");
			 writeTextContainer(axis, sb);
			 sb.write("</c:txPr>");
		}
	}

	private void writeTxPr(AbstractLabel obj, XmlWriter writer) {
		if (obj.getText() != null) {
			 writer.startElement("c:txPr");
			 writeTextContainer(obj, writer);
			 writer.finishElement();
		}
	}
	/**
	 * Write the text body of a label.
	 * @param label
	 * @param sb
	 */
	private void writeTextContainer(AbstractLabel label, StringWriter sb) {
		// Each call creates a TextBodyWriter bound to the workbook and this writer, which renders
		// the label's text body.
		XmlWriter writer = new XmlWriter(sb);
		TextBodyWriter bodyWriter = new TextBodyWriter(workbook, this);
		bodyWriter.writeTextContainer(label, writer);
	}
	private void writeTextContainer(AbstractLabel label, XmlWriter writer) {
		TextBodyWriter bodyWriter = new TextBodyWriter(workbook, this);
		bodyWriter.writeTextContainer(label, writer);
	}
}
