/*
 * Reads a chart's binary record stream from the shared workbook reader and builds the chart model
 * from it: print settings, chart groups, series, axes, labels, legend, formats, trend lines and
 * error bars. readChart dispatches on each record type, keeping local "current target" references
 * such as the series record, axis, label, fill, line and marker, which later format records write
 * into. Begin and end records track nesting depth and clear those targets. BifSeries holds each
 * series while it is built, remembering which formats it received directly so that shared formats
 * do not overwrite them, and caching point values that become formulas at the end-of-chart record.
 * The class also acts as the ShapeReader for embedded drawing records, passing most calls on to
 * the workbook reader; model, plot, owner, flag and palette are inherited from the base class.
 */
package app.sheet;

import chart.AbstractLabel;
import chart.Axis;
import chart.AxisGroup2;
import chart.BarChartGroup;
import chart.CategoryAxis;
import chart.CategoryAxis2;
import chart.Series;
import chart.ChartValidator;
import chart.DataLabel;
import chart.Legend;
import chart.DateAxis;
import chart.ErrorBar;
import chart.FillFormat;
import app.drawing.ColorConverter;
import app.drawing.PropertySet;
import chart.FormulaLabel;
import chart.Location;
import chart.LabelText;
import chart.LegendEntry;
import chart.LineStyle;
import chart.Marker;
import chart.NumericAxis;
import chart.PlotHolder;
import chart.PrintSettings;
import chart.ResizableRect;
import chart.SeriesPoint;
import chart.SeriesSplitFormat;
import chart.StockBar;
import chart.StockBarsGroup;
import chart.TrendLine;
import chart.View3DOptions;

import app.drawing.Boundable;
import app.drawing.ShapeContainer;
import app.drawing.ShapeEventHandler;
import app.drawing.ShapeImpl;
import app.drawing.ShapeReader;
import app.drawing.ShapeRecordReader;

import app.richtext.Font;
import app.richtext.FontSizeKey;
import app.richtext.TextFormat;

import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.ExcelDateTime;
import sheet.core.ObjectArray;
import sheet.core.ObjectArray2;
import sheet.core.SheetException;

import java.util.ArrayList;

/**
 * Callers position the workbook reader at the chart records and call readChart, which returns once
 * the end-of-chart record has been handled and every registered series has written out its cached
 * values.
 */
class ChartBiffReader extends RenderContext implements ShapeReader
{
	/**
	 * Import state for one series. A series record creates it, setSeriesType adds it to
	 * seriesList, and seriesRec keeps pointing at it until the end record that brings the depth
	 * back to 1.
	 */
	class BifSeries
	{
		/** series index used to find the series from other records */
		int index;
		/** only if range data */
		RangeChartData.SeriesData seriesData;

		/**
		 * Created by the data format record through createSeriesImpl; it stays null, and the
		 * series is never registered, if no such record arrives.
		 */
		Series seriesImpl;
		/**
		 * The last trend line created for this series; getLegendEntry uses it for the series-level
		 * entry once it exists.
		 */
		TrendLine trendLine;

		/** cached point values, written back as formulas at the end */
		CellGrid catGrid, valGrid, trendGrid;
		/**
		 * The chart-format value handed to setSeriesType; only series whose value matches the
		 * current one take shared formats or join a new chart group.
		 */
		short formulaR;
		/**
		 * created, bkdSet, lineSet and magSet become true once this series has its own label type,
		 * fill, line or marker, and the matching apply method then ignores shared formats.
		 */
		boolean created, bkdSet, lineSet, magSet;
		/**
		 * Set only when a name is recorded with range data; getSeriesName returns null without it.
		 */
		boolean hasTraceName;

		/**
		 * The series is registered only if a data format record already created seriesImpl.
		 * Registration follows a fixed order: place it in the plot's series array, register its
		 * range data under the plot index, append to seriesList, then remember formulaR.
		 */
		void setSeriesType(short formulaR)
		{
			if (seriesImpl != null)
			{
				attachSeries();
				if (owner.isRangeData() && seriesData != null)
					owner.getRangeData().registerSeries(seriesData, seriesImpl.getIndex());
				seriesList.add(this);
				this.formulaR = formulaR;
			}
		}

		/**
		 * The slot is the number of series registered so far, because this series is appended to
		 * seriesList only afterwards. With two series registered and a plot count of 2, the array
		 * grows to 3 and this series goes into slot 2.
		 */
		void attachSeries()
		{
			final int nSeries = getSeriesCount();
			ObjectArray2 seriesArr = plot.getSeriesArray();
			if (nSeries >= plot.getSeriesCount())
				seriesArr.setSize(nSeries + 1, true);
			seriesArr.setObject(nSeries, seriesImpl);
		}

		/**
		 * Gives the series the shared label type only when it has none of its own and its formulaR
		 * matches.
		 */
		void applyErrorBars(short seriesLabelType, short formulaR)
		{
			if (!created && formulaR == this.formulaR)
				setLabelType(seriesLabelType);
		}

		/**
		 * Like applyMarker and applyLine below, this applies a shared format only when the series
		 * has no format of that kind yet and belongs to the chart format with the given formulaR.
		 */
		void applyBackDrop(FillFormat fill, short formulaR)
		{
			if (!bkdSet && formulaR == this.formulaR)
				setBackDrop(fill);
		}

		void applyMarker(Marker mag, short formulaR)
		{
			if (!magSet && formulaR == this.formulaR)
				setMarker(mag);
		}

		void applyLine(LineStyle ls, short formulaR)
		{
			if (!lineSet && formulaR == this.formulaR)
				setLine(ls);
		}

		/**
		 * Without range data the name is dropped. hasTraceName is set even when segment 0 already
		 * holds a linked formula, and in that case the formula is kept and the text is not stored.
		 */
		void setSeriesName(String seriesName)
		{
			if (owner.isRangeData())
			{
				ensureData();
				hasTraceName = true;
				if (seriesData.getSegment(0) == null)
					seriesData.setName(seriesName);
			}
		}

		/**
		 * Only series of the chart format currently being read join the group.
		 */
		void addToGroup(BarChartGroup grp, short formulaR)
		{
			if (formulaR == this.formulaR)
				grp.addSeries(seriesImpl);
		}

		/**
		 * Replaces any earlier seriesImpl. index starts as the file's series index and can later
		 * be overwritten by the series index record.
		 */
		Series createSeriesImpl(int seriesType, int seriesIndex)
		{
			seriesImpl = plot.createSeriesImpl(seriesType);
			index = seriesIndex;
			return seriesImpl;
		}

		/**
		 * Creates the range-data holder on first use, so callers must check isRangeData before
		 * calling.
		 */
		void ensureData()
		{
			if (seriesData == null)
				seriesData = owner.getRangeData().newSeriesData();
		}

		/**
		 * valType -1 selects the series' own legend entry, or the trend line's entry once a trend
		 * line exists; any other value selects the entry of the data point with that index.
		 */
		LegendEntry getLegendEntry(int valType)
		{
			if (valType == -1)
				return trendLine == null?seriesImpl.m_legendItem:trendLine.m_legendItem;
			return seriesImpl.getDataPointImpl(valType).m_legendItem;
		}

		String getSeriesName()
		{
			return hasTraceName?seriesData.getName():null;
		}

		/**
		 * Type 1 selects the value grid, 2 the category grid and 3 the trend grid, and any other
		 * type returns null. Each grid is created once as a single row of numPoints cells and is
		 * never resized later, so callers check indexes against its real length.
		 */
		CellGrid getValuesFor(short valType, int numPoints)
		{
			CellGrid grid = null;
			switch(valType)
			{
				case 1:
				{
					grid = valGrid;
					if (grid == null)
					{
						grid = valGrid = new CellGrid();
						grid.setSize(1, numPoints);
					}
					break;
				}
				case 2:
				{
					grid = catGrid;
					if (catGrid == null)
					{
						grid = catGrid = new CellGrid();
						grid.setSize(1, numPoints);
					}
					break;
				}
				case 3:
				{
					grid = trendGrid;
					if (trendGrid == null)
					{
						grid = trendGrid = new CellGrid();
						grid.setSize(1, numPoints);
					}
					break;
				}
			}
			return grid;
		}

		/**
		 * The error bars go on whichever registered series has this index, which may be another
		 * BifSeries, and fall back to this one. init still binds them to this seriesImpl, and they
		 * are always made visible.
		 */
		ErrorBar createErrorBars(short barType)
		{
			Series realPt = findSeriesByIndex(index);
			if (realPt == null) // fallback to the trace that the call came from
				realPt = seriesImpl;
			ErrorBar err = realPt.getErrorBarsImplFromType(barType);
			err.m_bVisible = true;
			err.init(seriesImpl);
			return err;
		}

		/**
		 * Looks up the owning series the same way createTrendLine's error-bar counterpart does.
		 * The trend line takes the recorded series name, and the second argument to setName is
		 * true when no name was recorded.
		 */
		TrendLine createTrendLine()
		{
			Series realPt = findSeriesByIndex(index);
			if (realPt == null) // fallback to the trace that the call came from
				realPt = seriesImpl;
			int trendIndex = realPt.addTrendLineNoCheck();
			trendLine = realPt.getTrendLineImpl(trendIndex);
			trendLine.init(seriesImpl);
			trendLine.setName(getSeriesName(), !hasTraceName, false);
			return trendLine;
		}

		/**
		 * Each set method writes into seriesImpl and then raises its flag. The matching mark
		 * method only raises the flag, and is used when the format already went into a single data
		 * point.
		 */
		void setLabelType(short labelType)
		{
			seriesImpl.m_dataLabel.getStyleImpl().m_sType = labelType;
			markCreated();
		}

		void markCreated()
		{
			created = true;
		}

		void setBackDrop(FillFormat bdColor)
		{
			seriesImpl.m_backDrop.m_fill.init(bdColor);
			markBackDropSet();
		}

		void markBackDropSet()
		{
			bkdSet = true;
		}

		void setLine(LineStyle line)
		{
			seriesImpl.m_backDrop.m_line.init(line);
			markLineSet();
		}

		void markLineSet()
		{
			lineSet = true;
		}

		void setMarker(Marker mag)
		{
			seriesImpl.m_marker.init(mag);
			markMarkerSet();
		}

		void markMarkerSet()
		{
			magSet = true;
		}

		/**
		 * Stores segment i only when the chart uses range data, creating the holder first if
		 * needed.
		 */
		void setRangeValue(int i, ResolvableFormula segment)
		{
			if (owner.isRangeData())
			{
				ensureData();
				seriesData.setSegment(i, segment);
			}
		}

		/**
		 * Returns null when there is no range data.
		 */
		ResolvableFormula getRangeValue(int i)
		{
			if (!owner.isRangeData())
				return null;
			return seriesData.getSegment(i);
		}

		/**
		 * Trailing empty cells are trimmed before the grid becomes an array formula stored under
		 * formulaType. For example, [1, 2, 3, empty, empty] counts 2 blanks and is cut to 3 cells.
		 * Grids exist only for series whose seriesData was non-null when point values arrived, so
		 * seriesData is set here.
		 */
		void writeGrid(short formulaType, CellGrid grid) throws SheetException
		{
			if (grid == null)
				return;

			int blanksAtEnd = 0;
			for (int i = grid.m_rows[0].length-1; i >=0; i--)
			{
				if (grid.m_rows[0][i].isEmpty())
					++blanksAtEnd;
				else
					break;
			}
			if (blanksAtEnd > 0)
				grid.setSize(1, grid.m_rows[0].length-blanksAtEnd);
			seriesData.setFormula(formulaType, biffReader.getCalcEngine().arrayToFormula(grid));
		}

		/**
		 * Writes categories under type 2, values under 1 and the trend grid under 3; grids that
		 * were never filled are skipped.
		 */
		void flushTrendLines() throws SheetException
		{
			writeGrid((short) 2, catGrid);
			writeGrid((short) 1, valGrid);
			writeGrid((short) 3, trendGrid);
		}
	}

	/**
	 * Source of all record bytes, the read offset and the current record type. Every read in this
	 * class advances its offset.
	 */
	BiffWorkbookReader biffReader;
	/**
	 * Holds only series that passed setSeriesType, in registration order, which is also their
	 * index in the plot's series array.
	 */
	ObjectArray seriesList;
	/**
	 * Stays -1 until the first chart group is created; createChartGroup compares later group types
	 * against it.
	 */
	short chartType;
	/**
	 * Created on first use by getDrawingClient.
	 */
	ShapeRecordReader drawingClient;

	ChartBiffReader(ChartObject2 owner, BiffWorkbookReader biffReader, boolean reader)
	{
		super(owner, reader);
		this.biffReader = biffReader;
		seriesList = new ObjectArray(BifSeries.class);
		// -1 marks that no chart group has been seen yet.
		chartType = -1;
	}

	// ====================== ShapeReader interface implementation =============
	public Object getFileRecoveryCookie()
	{
		// Apart from the anchor reader and the empty initDrawingClient, these ShapeReader
		// callbacks pass straight through to the workbook reader.
		return biffReader.getFileRecoveryCookie();
	}
	public int getMoreBytes(Object cookie) throws Exception
	{
		return biffReader.getMoreBytes(cookie);
	}
	public void initDrawingClient(ShapeEventHandler drawing, ShapeContainer sp)
	{
	}
	public Boundable readClientAnchor(Object cookie, byte[] data, int offset, int length) throws Exception
	{
		// The anchor is 18 bytes: a 2-byte flag word, then left, top, right and bottom as 4-byte
		// integers at offsets 2, 6, 10 and 14; shorter data is rejected as a corrupt file. Bit
		// 0x0002 of the flags sets m_bDontSize.
		if (length < 18) BiffWorkbookReader.throwCorruptFile();
		int flags = biffReader.getInt(data, offset, 2);
		ResizableRect client = new ResizableRect();
		client.m_bDontSize = (flags & 0x0002) != 0;
		client.left = biffReader.getInt(data, offset+2, 4);
		client.top = biffReader.getInt(data, offset+6, 4);
		client.right = biffReader.getInt(data, offset+10, 4);
		client.bottom = biffReader.getInt(data, offset+14, 4);
		return client;
	}
	public ShapeImpl readClientData(Object cookie, ShapeImpl sp, byte[] data, int offset, int length) throws Exception
	{
		return biffReader.readClientData(cookie, sp, data, offset, length);
	}
	public void readClientTextbox(Object cookie, ShapeImpl sp, byte[] data, int offset, int length) throws Exception
	{
		biffReader.readClientTextbox(cookie, sp, data, offset, length);
	}
	ShapeRecordReader getDrawingClient()
	{
		// Built with this object as its ShapeReader, so client anchors inside drawing records come
		// back to readClientAnchor.
		if (drawingClient == null)
			drawingClient = new ShapeRecordReader(biffReader.getDrawingReader(), this);
		return drawingClient;
	}

	// ======================================= Helper Methods ======================= //
	int fixColor(int xlColor, int colorQuery)
	{
		return BiffWorkbookReader.fixClr(xlColor, colorQuery);
	}

	int toPenStyle(int xlPenStyle)
	{
		return LineStyle.excelToPenStyle(xlPenStyle);
	}

	int toPenWeight(int xlPenStyle)
	{
		return LineStyle.excelToPenWeight(xlPenStyle);
	}

	int toAngle(int xlTextRot)
	{
		// 255 maps to 91. Values above 90 become 90 minus the value, so 135 gives -45, and 0 to 90
		// pass through unchanged.
		if (xlTextRot == 255)
			return 91;
		return xlTextRot > 90?90-xlTextRot:xlTextRot;
	}

	short mapMarkerType(short xlMarkerUnit)
	{
		// 0 becomes 3, 1 becomes 5 and 2 becomes 7; any other unit is returned as it is.
		switch(xlMarkerUnit)
		{
			case 0: return 3;
			case 1: return 5;
			case 2: return 7;
			default: return xlMarkerUnit;

		}
	}

	double toSerialDate(double xlDate, short unitType)
	{
		// For unit 1 the value counts months from the start of 1900: 25 gives month 25 % 12 + 1 =
		// 2 and year 25 / 12 + 1900 = 1902, so the first of February 1902 is turned into a serial
		// number. For unit 2 the value counts years, so 5 gives the first of January 1905. Any
		// other unit returns the value unchanged.
		switch(unitType)
		{
			case 1: // months
			{
				ExcelDateTime dt = new ExcelDateTime();
				dt.setDate( ((int) (xlDate % 12.0))+1, 1, ((int) (xlDate / 12.0))+1900);
				dt.dateToNumber();
				xlDate = dt.m_nNumber;
				break;
			}
			case 2: // years
			{
				ExcelDateTime dt = new ExcelDateTime();
				dt.setDate(1, 1, (int) (xlDate + 1900.0));
				dt.dateToNumber();
				xlDate = dt.m_nNumber;
				break;
			}
		}
		return xlDate;
	}

	double fixedToDouble(int longFrac)
	{
		// Reads the int as an unsigned 16.16 fixed-point number: 0x00018000 is 98304 / 65536 =
		// 1.5, and a negative int such as 0xFFFF0000 gives 65535.0 instead of a negative value.
		return (((long) longFrac) & 0xffffffffL)/65536.0;
	}

	int readInt24() throws Exception
	{
		byte[] buf = biffReader.m_buf;
		int offset = biffReader.offset;

		biffReader.checkBuf(4);
		// Combines three bytes with the first byte as the highest, so 01 02 03 gives 0x010203. The
		// offset still advances by 4, so the fourth byte is skipped.
		int res = ((buf[offset] & 0xff) << 16) | ((buf[offset+1] & 0xff) << 8) | (buf[offset+2] & 0xff);
		biffReader.offset += 4;
		return res;
	}

	/**
	 * Walks records until the end-of-chart record. Records that set a target (data format, axis,
	 * frame, text and others) must come before the format records that fill it, and end or
	 * data-table records clear the targets again.
	 */
	void readChart() throws Exception
	{
		// labelBolder_styleImpl is the label being built from a text record; it waits for the
		// object-link record that attaches it to a title or data label.
		DataLabel labelBolder_styleImpl = null;
		DataLabel dataLabelImpl = null;
		SeriesPoint dataPoint = null;
		AxisGroup2 axesImpl = null;
		Axis axis = null;
		// m_label is the object the next frame record formats; the chart-size, legend and
		// plot-area records set it.
		AbstractLabel m_label = null;
		AbstractLabel labelStyle = null;
		Legend legend = null;
		LegendEntry legendEntry = null;
		BarChartGroup grp = null;
		Marker marker = null;
		// labelClient is the location that the next position record and object link apply to.
		Location labelClient = null;
		FillFormat bkdColor = null;
		LineStyle bkdLine = null;
		// Non-null only between a series record and the end record that brings the depth back to
		// 1.
		BifSeries seriesRec = null;
		// labelText and seriesName hold a pending linked formula or literal text for the next
		// object link.
		ResolvableFormula labelText = null;
		String seriesName = null;
		// Taken from the chart-format record, and kept across end records until the next one
		// arrives.
		short formulaR = 0;
		boolean pieVaryColors = false;
		// traceSet, magSet and globalPropsSet tell whether the current formats belong to one data
		// point, to a whole series, or are shared by all series; format records check them in that
		// order.
		boolean traceSet = false, magSet = false, globalPropsSet = false;
		boolean plotAreaAuto = false;
		// Cleared by a default-text record so that text and object-link records inside it do not
		// build new labels.
		boolean labelChanged = true;
		boolean useDefaultText = false;
		boolean legendSet = false;
		int depth = 0;
		// Point count from record 512, capped at 0x10000; point values at or above it are ignored.
		int seriesValues = 0; // size of number of points
		// Chosen by record 4197; selects which cached grid the point-value records fill.
		short gridType = 0;

		for(;;)
		{
			// Loads the next record, so each case reads only its own fields starting from the
			// record's start.
			biffReader.restoreSavedRecord();
			switch(biffReader.recordType)
			{
				case 10: // end of the chart records
				{
					// Only registered series flush their grids; a series never registered through
					// setSeriesType keeps nothing.
					final int nSeries = getSeriesCount();
					for (int i=0;i < nSeries;i++)
					{
						BifSeries ser = getSeries(i);
						ser.flushTrendLines();
					}
					return;
				}
				// Cases 38 to 41 and 51 store page margins and print size straight into the
				// model's print settings.
				case 38: model.m_printInfo.m_dLeftMargin = biffReader.getDouble(); break;
				case 39: model.m_printInfo.m_dRightMargin = biffReader.getDouble(); break;
				case 40: model.m_printInfo.m_dTopMargin = biffReader.getDouble(); break;
				case 41: model.m_printInfo.m_dBottomMargin = biffReader.getDouble(); break;
				case 51: model.m_printInfo.m_sPrintSize = biffReader.getShort(); break;
				case 93:
				{
					// Drawing objects are read only when the inherited flag is set; otherwise the
					// record's bytes are left unread.
					if (flag)
						biffReader.readObjectRecords(getDrawingClient().m_sp);
					break;
				}
				case 131: model.m_printInfo.m_bHCenter = biffReader.getShortBoolean(); break;
				case 132: model.m_printInfo.m_bVCenter = biffReader.getShortBoolean(); break;
				case 160: if (flag) biffReader.readZoom(owner.m_sheet); break;
				case 161: // print setup
				{
					PrintSettings printSetup = model.m_printInfo;
					// Every field is read in a fixed order even when it is then dropped, so the
					// offset stays aligned. Page start and fit sizes are always kept, and the rest
					// only when bit 4 is clear. For example, flags 0x03 give left-to-right true,
					// landscape false and new false.
					short paperSize = biffReader.getShort(), scaling = biffReader.getShort();
					printSetup.m_iPageStart = biffReader.getWord();
					printSetup.m_iFitWidth = biffReader.getWord();
					printSetup.m_iFitHeight = biffReader.getWord();
					int flags = biffReader.getWord();
					short resolution = biffReader.getShort(), vResolution = biffReader.getShort();
					printSetup.m_dHeaderMargin = biffReader.getDouble();
					printSetup.m_dFooterMargin = biffReader.getDouble();
					int copies = biffReader.getWord();
					printSetup.m_bNew = (flags & 4) != 0;
					if (!printSetup.m_bNew)
					{
						printSetup.m_sPaperSize = paperSize;
						printSetup.m_sScale = scaling;
						printSetup.m_bLeftToRight = (flags & 1) != 0;
						printSetup.m_bLandscape = (flags & 2) == 0;
						printSetup.m_bNoColor  = (flags & 8) != 0;
						printSetup.m_sRes = resolution;
						printSetup.m_sVRes = vResolution;
						printSetup.m_iNumCopies = copies;
						printSetup.m_bAutoPageNumbering = (flags & 0x80) == 0;
					}
					break;
				}
				case 236: // drawing records
				{
					int drawingStart = biffReader.offset;
					// Moving the offset to the record end keeps the drawing bytes from being read
					// as chart fields when flag is clear.
					biffReader.offset = biffReader.m_nRecordLength;
					biffReader.continueRecordType = 236;
					if (flag)
					{
						Sheet sheet = owner.m_sheet;
						biffReader.offset = biffReader.m_nRecordLength;
						sheet.setDrawing((ShapeDrawing) biffReader.getDrawingReader()
								.readDrawing(sheet, sheet.getDrawingClient(), biffReader.m_buf, drawingStart,
								biffReader.m_nRecordLength), biffReader);
						sheet.getDrawingImpl().addShape(owner, 0);
						// continueRecordType is set again after readDrawing returns, so the value
						// 236 holds from then on.
						biffReader.continueRecordType = 236;
					}
					break;
				}
				case 512:
				{
					// The first int is read and dropped; the second is clamped, so -5 becomes 0
					// and 70000 becomes 65536.
					biffReader.getInt();
					// point indexes are 16-bit words, so no more points can be addressed
					seriesValues = Math.max(0, Math.min(biffReader.getInt(), 0x10000));
					break;
				}
				case 515: // number value
				case 516: // text value
				{
					int pointIndex = biffReader.getWord();
					int serIndex = biffReader.getWord();
					// A value is kept only when the series is registered, has range data and has
					// no stored grid of the current type. A point index must be below both
					// seriesValues and the grid's length; the third word and the value are read
					// only when the value can be kept.
					BifSeries ser = serIndex < getSeriesCount()?getSeries(serIndex):null;
					if (ser != null && ser.seriesData != null && ser.seriesData.getGrid(gridType) == null)
					{
						biffReader.getWord();
						CellValue tempVal = new CellValue();
						if (biffReader.recordType == 515)
							tempVal.setValue(biffReader.getDouble());
						else if (biffReader.recordType == 516)
							tempVal.setText(biffReader.readString());
						if (pointIndex < seriesValues)
						{
							CellGrid values = ser.getValuesFor(gridType, seriesValues);
							if (values != null && pointIndex < values.m_rows[0].length)
								values.m_rows[0][pointIndex] = tempVal;
						}
					}
					break;
				}
				case 574: if (flag) biffReader.readSheetView(owner.m_sheet.m_book, owner.m_sheet); break;
				case 2134:
				{
					// Applies only to a category or time axis; the two shorts around freq are
					// skipped. Bit 1 of the flags sets automatic label frequency.
					if (axis != null && (axis.isCategoryScale() || axis.isTimeScale()))
					{
						biffReader.skip(2);
						short freq = biffReader.getShort();
						biffReader.getShort();
						boolean autoLabelText = (biffReader.getShort() & 1) != 0;
						CategoryAxis2 cat = axis.getCategoryScaleImpl();
						cat.m_bAutoLabelFrequency = autoLabelText;
						cat.m_sLabelOffset = freq;
					}
					break;
				}
				case 2135:
				{
					// Applies only to a value axis: it stores the display unit, its custom value
					// and the show-labels byte.
					if (axis != null && axis.isValueScale())
					{
						biffReader.skip(2);
						short disp = biffReader.getShort();
						double dVal = biffReader.getDouble();
						byte showLabels = biffReader.getByte();
						NumericAxis numAxis = axis.getValueScaleImpl();
						numAxis.displayUnit = disp;
						numAxis.displayUnitValue = dVal;
						numAxis.isShowLabels = showLabels;
					}
					break;
				}
				case 2155: // data label type and separator
				{
					if (dataLabelImpl != null)
					{
						LabelText styleImpl = dataLabelImpl.createStyleImpl();
						biffReader.skip(2);
						biffReader.getInt();
						biffReader.getInt();
						styleImpl.m_sType = biffReader.getShort();
						int cb = biffReader.getWord(); // string length
						// A length of 0 leaves the separator null rather than empty.
						styleImpl.m_separator = cb <= 0?null:biffReader.readString(cb);
					}
					break;
				}
				case 4098: // chart size
				{
					// The first two fixed values are read only to move past them. Width and height
					// are multiplied by 20, so 480.0 becomes 9600.
					fixedToDouble(biffReader.getInt());
					fixedToDouble(biffReader.getInt());
					double width = fixedToDouble(biffReader.getInt());
					double height = fixedToDouble(biffReader.getInt());
					model.m_twipsCoordinates.setSize((int) (width*20),(int) (height*20));
					// The chart's own label becomes the frame target, with fill and line cleared
					// first so that only a following frame record gives them a style.
					m_label = model.m_label;
					m_label.m_fill.setNone();
					m_label.m_line.setNone();
					break;
				}
				case 4099: // series
				{
					// The series is not usable until a data format record creates its seriesImpl
					// and record 4165 registers it.
					seriesRec = new BifSeries();
					break;
				}
				case 4102: // data format
				{
					// Each data format record starts a new format scope, so the three scope flags
					// are cleared before the new one is chosen.
					globalPropsSet = false;
					magSet = false;
					traceSet = false;
					short pointIndex = biffReader.getShort();
					short seriesIndex = biffReader.getShort();
					short seriesType = biffReader.getShort();
					boolean xl4Format = (biffReader.getShort() & 1) != 0;
					if (seriesType == -3)
					{
						// formats shared by all series
						globalPropsSet = seriesRec == null;
						// Shared formats count only outside a series. They are written into new
						// scratch objects and copied to each matching series by the apply methods.
						if (globalPropsSet)
						{
							bkdColor = new FillFormat(model);
							bkdLine = new LineStyle();
							marker = new Marker();
						}
						break;
					}
					if (seriesRec != null)
					{
						// Point-level formats write directly into that data point's backdrop and
						// marker, creating the series on first use.
						if (pointIndex >= 0)
						{
							traceSet = true;
							if (seriesRec.seriesImpl == null)
								seriesRec.createSeriesImpl(seriesType, seriesIndex);
							dataPoint = seriesRec.seriesImpl.getDataPointImpl(pointIndex);
							bkdColor = dataPoint.createBackDrop().m_fill;
							bkdLine = dataPoint.createBackDrop().m_line;
							marker = dataPoint.createMarker();
						}
						else if (pointIndex == -1)
						{
							// Series-level formats create a new seriesImpl each time, replacing
							// any earlier one, and write into its backdrop and marker. Other
							// negative point indexes change no targets.
							magSet = true;
							Series ser = seriesRec.createSeriesImpl(seriesType, seriesIndex);
							bkdColor = ser.m_backDrop.m_fill;
							bkdLine = ser.m_backDrop.m_line;
							marker = ser.m_marker;
						}
					}
					break;
				}
				case 4103: // line format
				{
					if (bkdLine != null)
					{
						// A 3-byte colour value is read and dropped; the colour index read later
						// is the one used.
						readInt24();
						int penStyle = toPenStyle(biffReader.getShort());
						int penWeight = toPenWeight(biffReader.getShort());
						short flags = biffReader.getShort();
						boolean auto = (flags & 1) != 0;
						int color = fixColor(biffReader.getShort(), 0);
						// Bit 1 makes the line automatic; otherwise style, colour and weight are
						// set explicitly.
						if (auto)
							bkdLine.setAuto();
						else
						{
							bkdLine.set(penStyle, color, penWeight, false);
							bkdLine.setAuto(false);
						}
						// Point formats are already stored, so the series is only marked. Series
						// formats are copied into the series. Shared formats go to every
						// registered series without its own line.
						if (traceSet)
							seriesRec.markLineSet();
						else if (magSet)
							seriesRec.setLine(bkdLine);
						else if (globalPropsSet)
						{
							final int nSeries = getSeriesCount();
							for (int i=0;i < nSeries;i++)
								getSeries(i).applyLine(bkdLine, formulaR);
						}
						else if (axis != null && axis.m_line == bkdLine)
							axis.setVisible((flags & 4) != 0);
					}
					break;
				}
				case 4105: // marker format
				{
					if (marker != null)
					{
						readInt24();
						readInt24();
						short markerType = biffReader.getShort();
						short flags = biffReader.getShort();
						int lineColor = fixColor(biffReader.getShort(), 0);
						int fillColor = fixColor(biffReader.getShort(), 1);
						int size = biffReader.getInt();
						// Bit 0x10 clears the fill colour and bit 0x20 clears the line colour,
						// both to -1; bit 1 becomes the last argument of set.
						if ((flags & 0x10) != 0)
							fillColor = -1;
						if ((flags & 0x20) != 0)
							lineColor = -1;
						marker.set(lineColor, fillColor, size, markerType, (flags & 1) != 0);
						if (traceSet)
							seriesRec.markMarkerSet();
						else if (magSet)
							seriesRec.setMarker(marker);
						else if (globalPropsSet)
						{
							final int nSeries = getSeriesCount();
							for (int i=0;i < nSeries;i++)
								getSeries(i).applyMarker(marker, formulaR);
						}
					}
					break;
				}
				case 4106: // area format
				{
					if (bkdColor != null)
					{
						readInt24();
						readInt24();
						short pattern = biffReader.getShort();
						short flags = biffReader.getShort();
						// Bit 1 makes the fill automatic and pattern 0 removes it; bit 2 turns on
						// inverting for negative values.
						boolean auto = (flags & 1) != 0;
						boolean invertNegative = (flags & 2) != 0;
						int foreColor = fixColor(biffReader.getShort(), 1);
						int backColor = fixColor(biffReader.getShort(), 1);
						if (auto)
							bkdColor.setAuto();
						else if (pattern == 0)
							bkdColor.setNone();
						else if (pattern == 1)
							bkdColor.setSolid(foreColor, backColor);
						else
							bkdColor.setSolid(foreColor, backColor);
						bkdColor.setInvertNegative(invertNegative);
						if (traceSet)
							seriesRec.markBackDropSet();
						else if (magSet)
							seriesRec.setBackDrop(bkdColor);
						else if (globalPropsSet)
						{
							final int nSeries = getSeriesCount();
							for (int i=0;i < nSeries;i++)
								getSeries(i).applyBackDrop(bkdColor, formulaR);
						}
					}
					break;
				}
				case 4107: // explosion
				{
					// Point scope explodes just that point, while series or shared scope sets the
					// plot-wide explosion.
					short explosion = biffReader.getShort();
					if (traceSet)
						dataPoint.setExplosionDirect(explosion);
					else if (magSet || globalPropsSet)
						plot.m_iExplosion = explosion;
					break;
				}
				case 4108: // data label type
				{
					short flags = biffReader.getShort();
					int labelType = 0;
					// The first matching bit wins: flags 0x06 have bit 2 set, giving 8, and bit 4
					// is never checked. With none of the bits set the type is 0.
					if ((flags & 1) != 0)
						labelType = 4;
					else if ((flags & 2) != 0)
						labelType = 8;
					else if ((flags & 4) != 0)
						labelType = 10;
					else if ((flags & 0x10) != 0)
						labelType = 2;
					else if ((flags & 0x20) != 0)
						labelType = 16;
					if (traceSet)
						seriesRec.markCreated();
					else if (magSet)
						seriesRec.setLabelType((short) labelType);
					else if (globalPropsSet)
					{
						final int nSeries = getSeriesCount();
						for (int i=0;i < nSeries;i++)
							getSeries(i).applyErrorBars((short) labelType, formulaR);
					}
					break;
				}
				case 4109: // series text
				{
					biffReader.skip(2);
					// The length is one byte. Outside a series the text waits in seriesName for
					// the next object link.
					int length = biffReader.get();
					String text = biffReader.readString(length);
					if (seriesRec != null)
						seriesRec.setSeriesName(text);
					else
						seriesName = text;
					break;
				}
				case 4116: // chart format
				{
					// The first 16 bytes are skipped. The vary-colours bit and formulaR then apply
					// to the groups and formats that follow.
					biffReader.skip(16);
					pieVaryColors = (biffReader.getShort() & 1) != 0;
					formulaR = biffReader.getShort();
					break;
				}
				case 4117: // legend
				{
					// The legend becomes the target for the frame, text, font and position records
					// that follow, and its bounds come from the four ints.
					if (!legendSet)
					{
						legend = model.m_legend;
						m_label = legend;
						labelClient = legend.m_location;
						legend.m_bVisible = true;
						int x = biffReader.getInt();
						int y = biffReader.getInt();
						int width = biffReader.getInt();
						int height = biffReader.getInt();
						short placement = (short) biffReader.get();
						short spacing = (short) biffReader.get();
						short flags = biffReader.getShort();
						boolean autoPosition = (flags & 1) != 0;
						boolean autoSeries = (flags & 2) != 0;
						boolean autoPosX = (flags & 4) != 0;
						boolean autoPosY = (flags & 8) != 0;
						boolean vertical = (flags & 0x10) != 0;
						legend.setPlacement(placement);
						legend.m_bVertical = vertical;
						labelClient.setBounds(x, y, width, height);
					}
					break;
				}
				case 4119: // bar group
				{
					short gapL = biffReader.getShort(), overlapL = biffReader.getShort();
					short val = biffReader.getShort();
					// Bit 1 chooses type 4 over 0, bit 2 sets stacked and bit 4 sets percent.
					int barType = (val & 1) == 0?0:4;
					boolean stackBar = (val & 2) != 0, sBar100 = (val & 4) != 0;
					grp = createChartGroup(axesImpl, (short) barType, formulaR, pieVaryColors);
					grp.m_iBarGapRatio = gapL;
					grp.m_iXGapRatio = overlapL;
					grp.m_bStacked = stackBar;
					grp.m_bPercent = sBar100;
					break;
				}
				case 4120:
				{
					// Creates a type 1 group; bit 1 sets stacked and bit 2 sets percent.
					grp = createChartGroup(axesImpl, (short) 1, formulaR, pieVaryColors);
					short val = biffReader.getShort();
					grp.m_bStacked = (val & 1) != 0;
					grp.m_bPercent = (val & 2) != 0;
					break;
				}
				case 4121: // pie group
				{
					short angle = biffReader.getShort(), doughnutSize = biffReader.getShort();
					// A non-zero doughnut size chooses type 7 with that hole percent, and zero
					// chooses type 6. Bit 2 of the following short shows the plot's data label
					// lines.
					grp = createChartGroup(axesImpl, doughnutSize != 0?(short) 7:(short) 6, formulaR, pieVaryColors);
					grp.m_iStartAngle = angle;
					if (doughnutSize != 0)
						grp.m_iDoughnutPercent = doughnutSize;
					boolean showLines = (biffReader.getShort() & 2) != 0;
					plot.m_dataLabelLines.setVisible(showLines);
					break;
				}
				case 4122:
				{
					short val = biffReader.getShort();
					// Creates a type 2 group with the same stacked and percent bits.
					grp = createChartGroup(axesImpl, (short) 2, formulaR, pieVaryColors);
					grp.m_bStacked = (val & 1) != 0;
					grp.m_bPercent = (val & 2) != 0;
					break;
				}
				case 4123: // scatter group
				{
					short size = biffReader.getShort();
					biffReader.skip(2);
					// Bit 1 of the third short chooses type 9 over 8; the first short becomes the
					// bubble size.
					grp = createChartGroup(axesImpl, (biffReader.getShort() & 1) == 0?(short) 8:(short) 9, formulaR, pieVaryColors);
					grp.m_iBubbleSize = size;
					break;
				}
				case 4124: // chart lines
				{
					// Needs grp from an earlier group record. Value 0 shows drop lines, 1 high-low
					// lines and 2 series lines, and the chosen line becomes the target of the next
					// line format; other values change nothing.
					switch(biffReader.getShort())
					{
						case 0:
						{
							PlotHolder lineSetObj = grp.m_stock.m_dropLines;
							lineSetObj.setVisible(true);
							bkdLine = lineSetObj.m_line;
							break;
						}
						case 1:
						{
							PlotHolder lineSetObj = grp.m_stock.m_highLowLines;
							lineSetObj.setVisible(true);
							bkdLine = lineSetObj.m_line;
							break;
						}
						case 2:
						{
							PlotHolder lineSetObj = grp.m_seriesLines;
							lineSetObj.setVisible(true);
							bkdLine = lineSetObj.m_line;
							break;
						}
						default:
							break;
					}
					break;
				}
				case 4125: // axis
				{
					short axisType = biffReader.getShort();
					biffReader.skip(16);
					if (axisType == 0)
						axis = axesImpl.getIndex() != 0?null:axesImpl.getXAxisImpl();
					else if (axisType == 1)
						axis = axesImpl.getYAxisImpl();
					else if (axisType == 2)
						axis = axesImpl.getZAxisImpl();
					break;
				}
				case 4126: // tick marks and axis labels
				{
					if (axis != null)
					{
						// Tick styles and label position are single bytes, followed by a reserved
						// byte, a 3-byte colour, and 16 skipped bytes.
						axis.m_majorTick.m_sStyle = (short) biffReader.get();
						axis.m_minorTick.m_sStyle = (short) biffReader.get();
						axis.m_majorTick.m_sLabelPosition = (short) biffReader.get();
						biffReader.get(); // reserved
						readInt24();
						biffReader.skip(16);
						short flags = biffReader.getShort();
						boolean autoColor = (flags & 1) != 0;
						int fontColor = 0;
						short color = biffReader.getShort();
						if (!autoColor)
							fontColor = fixColor(color, 0);
						axis.m_labels.setFontColorIndex(fontColor);
						boolean autoOrientation = (flags & 0x20) != 0;
						// Orientation is taken from bits 2 to 4 and reading order from bits 14 and
						// 15: flags 0x4008 give orientation 2 and reading order 1.
						int orientation = (flags & 0x001c) >> 2;
						int readingOrder = (flags & 0xc000) >> 14;
						axis.m_labels.m_textStyle.setOrientationAuto(autoOrientation);
						axis.m_labels.m_textStyle.setOrientationType(orientation);
						axis.m_labels.m_textStyle.setReadingOrder(readingOrder);
						int angle = toAngle(biffReader.getShort());
						axis.m_labels.m_textStyle.setOrientationValue(angle);
					}
					break;
				}
				case 4127: // value axis scale
				{
					if (axis != null)
					{
						// The axis is switched to a value scale before its scale object is read.
						axis.updateScaleType((short) 1);
						NumericAxis numAxis = axis.getValueScaleImpl();
						double min,max, major, minor, intersection;
						min = biffReader.getDouble();
						max = biffReader.getDouble();
						major = biffReader.getDouble();
						minor = biffReader.getDouble();
						intersection = biffReader.getDouble();
						short flags = biffReader.getShort();
						numAxis.m_bAutoMin = (flags & 1) != 0;
						numAxis.m_bAutoMax = (flags & 2) != 0;
						numAxis.m_bAutoMajor = (flags & 4) != 0;
						numAxis.m_bAutoMinor = (flags & 8) != 0;
						numAxis.m_bAutoIntersection = (flags & 0x10) != 0;
						numAxis.m_bLogarithmic = (flags & 0x20) != 0;
						numAxis.m_bReverseOrder = (flags & 0x40) != 0;
						numAxis.m_bCrossMax = (flags & 0x80) != 0;

						// Each limit is stored only when its auto bit is clear; all five doubles
						// are read either way to keep the offset aligned.
						if (!numAxis.m_bAutoMin)
							numAxis.m_dMinimum = min;
						if (!numAxis.m_bAutoMax)
							numAxis.m_dMaximum = max;
						if (!numAxis.m_bAutoMajor)
							numAxis.m_dMajorUnit = major;
						if (!numAxis.m_bAutoMinor)
							numAxis.m_dMinorUnit = minor;
						if (!numAxis.m_bAutoIntersection)
							numAxis.m_dIntersection = intersection;
					}
					break;
				}
				case 4128: // category or series axis scale
				{
					if (axis != null)
					{
						short intersection = biffReader.getShort(), valueAxisStep = biffReader.getShort(), catStep = biffReader.getShort();
						short flags = biffReader.getShort();
						boolean crossBetweenCategories = (flags & 1) != 0, crossAtMax = (flags & 2) != 0, reverseCatOrder = (flags & 4) != 0;
						CategoryAxis s = axis.getSeriesScaleImpl();
						// The crossing point is always stored and made non-automatic.
						// Cross-between is kept only when the axis has a category scale.
						s.m_dIntersection = intersection;
						s.m_bAutoIntersection = false;
						s.m_iLabelFrequency = valueAxisStep;
						s.m_iTickFrequency = catStep;
						s.m_bCrossMax = crossAtMax;
						s.m_bReverseOrder = reverseCatOrder;
						if (axis.isCategoryScale())
						{
							CategoryAxis2 cat = axis.getCategoryScaleImpl();
							cat.m_bCrossBetween = crossBetweenCategories;
						}
					}
					break;
				}
				case 4129: // axis line or gridlines
				{
					if (axis != null)
					{
						short lineId = biffReader.getShort();
						// Line id 0 targets the axis line, 1 the major gridlines and 2 the minor
						// gridlines. Id 3 targets the walls for axis type 0 or the floor for type
						// 1, including their fill; other ids change no target.
						if (lineId == 0)
							bkdLine = axis.m_line;
						else if (lineId == 1)
							bkdLine = axis.m_majorGrid.m_line;
						else if (lineId == 2)
							bkdLine = axis.m_minorGrid.m_line;
						else if (lineId == 3)
						{
							short type = axis.getType();
							if (type == 0)
							{
								bkdLine = plot.m_walls.m_line;
								bkdColor = plot.m_walls.m_fill;
							}
							else if (type == 1)
							{
								bkdLine = plot.m_floor.m_line;
								bkdColor = plot.m_floor.m_fill;
							}
						}
					}
					break;
				}
				case 4132: // default text
				{
					labelChanged = false;
					short target = biffReader.getShort();
					// Target 2 styles the chart's own label and 3 the plot's; other targets leave
					// labelStyle unchanged until the end record.
					if (target == 2)
						labelStyle = model.m_label;
					else if (target == 3)
						labelStyle = plot.m_label;
					break;
				}
				case 4133: // text
				{
					short horzAlign = (short) biffReader.get();
					short vertAlign = (short) biffReader.get();
					biffReader.getShort();
					readInt24();
					int x = biffReader.getInt();
					int y = biffReader.getInt();
					int width = biffReader.getInt();
					int height = biffReader.getInt();
					short flags = biffReader.getShort();
					boolean autoColor = (flags & 1) != 0;
					boolean showKey = (flags & 2) != 0;
					boolean showValue = (flags & 4) != 0;
					boolean vertical = (flags & 8) != 0;
					useDefaultText = (flags & 0x10) != 0;
					boolean generated = (flags & 0x20) != 0;
					boolean deleted = (flags & 0x40) != 0;
					boolean autoMode = (flags & 0x80) != 0;
					// Rotation is taken from bits 8 to 10, so flags 0x0300 give 3. Colour 0 stands
					// for automatic colour.
					int rotation = (flags & 0x700) >> 8;
					boolean showLabelAndPercent = (flags & 0x800) != 0;
					boolean showPercent = (flags & 0x1000) != 0;
					boolean showBubbleSize = (flags & 0x2000) != 0;
					boolean showLabel = (flags & 0x4000) != 0;
					int color = fixColor(biffReader.getShort(), 0);
					int fontColor;
					if (autoColor)
						fontColor = 0;
					else
						fontColor = color;
					short position = (short) (biffReader.getShort() & 0xf);
					int angle = toAngle(biffReader.getShort());
					// Legend, legend entry and default-text contexts take only the font colour. A
					// full label is built only when none of them is active and no default-text
					// record came before.
					if (legend != null)
						legend.setFontColorIndex(fontColor);
					else if (legendEntry != null)
						legendEntry.createLabelImpl().setFontColorIndex(fontColor);
					else if (labelStyle != null)
						labelStyle.setFontColorIndex(fontColor);
					else if (labelChanged)
					{
						labelBolder_styleImpl = getBorderStyle();
						m_label = labelBolder_styleImpl.getLabelImpl();
						labelClient = getModelSource();
						labelClient.setBounds(x, y, width, height);
						LabelText styleImpl = labelBolder_styleImpl.getStyleImpl();
						AbstractLabel labelImpl = labelBolder_styleImpl.getLabelImpl();
						if (!deleted)
						{
							// Label-and-percent wins over percent, then value, label and bubble
							// size, so showPercent together with showValue gives 8. A deleted
							// label keeps its earlier type.
							int labelType = 0;
							if (showLabelAndPercent)
								labelType = 10;
							else if (showPercent)
								labelType = 8;
							else if (showValue)
								labelType = 4;
							else if (showLabel)
								labelType = 2;
							else if (showBubbleSize)
								labelType = 16;
							styleImpl.m_sType = (short) labelType;
						}
						labelImpl.m_textStyle.setHorizontalAlignment(TextFormat.fixHorzAlignment(horzAlign));
						labelImpl.m_textStyle.setVerticalAlignment(TextFormat.fixVertAlignment(vertAlign));
						labelImpl.setFontColorIndex(fontColor);
						labelImpl.m_textStyle.setOrientationType(rotation);
						short labelPosition = position;
						// Only the low 4 bits are kept, so a value of 10 to 15 falls back to 0.
						if (labelPosition < 0 || labelPosition > 9)
							labelPosition = 0;
						styleImpl.m_sPosition = labelPosition;
						labelImpl.m_textStyle.setOrientationValue(angle);
					}
					break;
				}
				case 4134: // font
				{
					short texId = biffReader.getShort();
					Font font = biffReader.getFileFont(texId);
					// The font goes to the first active target in this order: axis, legend, legend
					// entry, default text, pending text label.
					if (axis != null)
						axis.m_labels.setFont(font);
					else if (legend != null)
						legend.setFont(font);
					else if (legendEntry != null)
						legendEntry.createLabelImpl().setFont(font);
					else if (labelStyle != null)
						labelStyle.setFont(font);
					else if (labelBolder_styleImpl != null)
						labelBolder_styleImpl.getLabelImpl().setFont(font);
					else
						font.clearFontBasis();
					break;
				}
				case 4135: // object link
				{
					short dataSetType = biffReader.getShort();
					int seriesIndex = biffReader.getWord();
					short pointIndex = biffReader.getShort();
					// Types 1, 2, 3 and 7 attach the pending label to the chart title or to the Y,
					// X or Z axis title; type 4 attaches it to a data label.
					switch(dataSetType)
					{
						case 1:
						case 2:
						case 3:
						case 7:
						{
							RangeChartData rangeData = owner.getRangeData();
							FormulaLabel title;
							RangeChartData.CalcData data;
							if (dataSetType == 1)
							{
								title = model.m_title;
								data = rangeData == null?null:rangeData.chartTitleData;
								useDefaultText = false;
							}
							else if (dataSetType == 2)
							{
								title = axesImpl.getYAxisImpl().m_title;
								data = rangeData == null?null:rangeData.getYAxisTitleData(axesImpl.getIndex());
							}
							else if (dataSetType == 3)
							{
								title = axesImpl.getXAxisImpl().m_title;
								data = rangeData == null?null:rangeData.xAxisTitleData;
							}
							else
							{
								title = axesImpl.getZAxisImpl().m_title;
								data = rangeData == null?null:rangeData.zAxisTitleData;
							}
							title.init(labelBolder_styleImpl.getLabelImpl());
							// Axis titles are always made visible; the chart title keeps its own
							// visibility.
							if (dataSetType != 1)
								title.setVisible(true);
							if (labelClient != null)
								title.m_location.init(labelClient);
							if (data != null)
							{
								// The title's text source is picked in this order: a linked
								// formula, the text from the series text record, or the default
								// resource string when the text record asked for default text.
								if (labelText != null)
									data.setSegment(labelText);
								else if (seriesName != null)
									data.setText(seriesName);
								else if (useDefaultText)
									data.setText(model.getRscString(1073741850));
							}
							break;
						}
						case 4:
						{
							// Inside a default-text block no data label is attached.
							if (!labelChanged)
								break;
							if (pointIndex >= 0)
							{
								// A point index of 0 or more targets that point's label in the
								// series found by index; -1 targets the whole series label. Other
								// values and unknown series attach nothing.
								Series newbie = findSeriesByIndex(seriesIndex);
								if (newbie == null)
									break;
								DataLabel pointLabel = newbie.getDataPointImpl(pointIndex).m_dataLabel;
								dataLabelImpl = pointLabel;
								if (labelBolder_styleImpl != null)
									pointLabel.init(labelBolder_styleImpl);
								if (labelClient != null)
									pointLabel.createLabelImpl().m_location.init(labelClient);
								if (seriesName != null)
									pointLabel.createStyleImpl().setText(seriesName, false);
								break;
							}
							if (pointIndex != -1)
								break;
							Series newbie = findSeriesByIndex(seriesIndex);
							if (newbie != null)
							{
								DataLabel seriesLabel = newbie.m_dataLabel;
								dataLabelImpl = seriesLabel;
								seriesLabel.init(labelBolder_styleImpl);
							}
							break;
						}
						default:
							break;
					}
					// we might not get a formula record to reset
					useDefaultText = false;
					seriesName = null;
					labelBolder_styleImpl = null;
					labelClient = null;
					labelText = null;
					break;
				}
				case 4146: // frame
				{
					if (m_label != null)
					{
						// The frame formats the current m_label's line and fill. Frame type 4 adds
						// a shadow, and clearing m_label means only the first frame after a target
						// takes effect.
						bkdLine = m_label.m_line;
						bkdColor = m_label.m_fill;
						short frameType = biffReader.getShort();
						short flags = biffReader.getShort();
						boolean autoSize = (flags & 1) != 0;
						boolean autoPosition = (flags & 2) != 0;
						bkdLine.setShadow(frameType == 4);
						m_label = null;
					}
					break;
				}
				case 4147: // begin
					depth++;
					break;
				case 4148: // end
				{
					// Depth 1 is the level where series records sit, so leaving a series block
					// ends seriesRec. grp, axesImpl, formulaR, labelClient and m_label survive the
					// end record.
					if (--depth == 1) // was series depth
						seriesRec = null;
					axis = null;
					labelStyle = null;
					dataLabelImpl = null;
					dataPoint = null;
					legend = null;
					legendEntry = null;
					marker = null;
					bkdColor = null;
					bkdLine = null;
					labelChanged = true;
					useDefaultText = false;
					legendSet = false;
					globalPropsSet = false;
					magSet = false;
					traceSet = false;
					pieVaryColors = false;
					break;
				}
				case 4149: // plot area
					// The plot's label becomes the target of the next frame record.
					m_label = plot.m_label;
					break;
				case 4154: // 3-D view
				{
					short rotation = biffReader.getShort();
					short elevation = biffReader.getShort();
					short distance = biffReader.getShort();
					short heightRatio = biffReader.getShort();
					short depthRatio = biffReader.getShort();
					short gapRatio = biffReader.getShort();
					short flags = biffReader.getShort();
					boolean perspective = (flags & 1) != 0;
					boolean clustered = (flags & 2) != 0;
					boolean autoScaling = (flags & 4) != 0;
					boolean walls2D = (flags & 0x20) != 0;
					// The plot is made 3-D before its 3-D options are written.
					plot.check3Dimensional(true);
					View3DOptions threed = plot.m_threed;
					threed.m_iRotation = rotation;
					threed.m_iElevation = elevation;
					threed.m_iDistance = distance;
					threed.m_iHeightRatio = heightRatio;
					threed.m_iDepthRatio = depthRatio;
					threed.m_iZGapRatio = gapRatio;
					threed.m_bClustered = clustered;
					threed.m_bAutoScaling = autoScaling;
					threed.m_bUsePerspective = perspective;
					threed.m_b2DWallsGridLines = walls2D;
					break;
				}
				case 4157: // up or down bars, the first one read is the up bars
				{
					StockBarsGroup stock = grp.m_stock;
					// m_bOpenCloseBarsVisible is false before the first such record, so the first
					// picks the up bars and the second the down bars. Both also overwrite the
					// group's gap ratio.
					StockBar bars = stock.m_bOpenCloseBarsVisible?stock.m_downBars:stock.m_upBars;
					stock.m_bOpenCloseBarsVisible = true;
					grp.m_iXGapRatio = biffReader.getShort();
					bkdColor = bars.m_fill;
					bkdLine = bars.m_line;
					break;
				}
				case 4158:
					// Cases 4158, 4159 and 4160 create type 1 or type 2 groups and take bit 1 of
					// their short as the named flag.
					grp = createChartGroup(axesImpl, (short) 1, formulaR, pieVaryColors);
					grp.m_bRadarAxisLabels = (biffReader.getShort() & 1) != 0;
					break;
				case 4159:
					grp = createChartGroup(axesImpl, (short) 2, formulaR, pieVaryColors);
					grp.m_bSurfaceFill = (biffReader.getShort() & 1) != 0;
					break;
				case 4160:
					grp = createChartGroup(axesImpl, (short) 2, formulaR, pieVaryColors);
					grp.m_bRadarAxisLabels = (biffReader.getShort() & 1) != 0;
					break;
				case 4161: // axes group
				{
					short axesIndex = biffReader.getShort();
					// Later group, axis and object-link records act on this axes group. Index 0
					// with the automatic plot-area flag from record 4164 makes the plot label's
					// location the next position target, so 4164 must come first.
					axesImpl = plot.getAxesImpl(axesIndex);
					int x = biffReader.getInt();
					int y = biffReader.getInt();
					int width = biffReader.getInt();
					int height = biffReader.getInt();
					axesImpl.getLocation().setBounds(x, y, width, height);
					if (axesIndex == 0 && plotAreaAuto)
						labelClient = plot.m_label.m_location;
					break;
				}
				case 4163: // legend entry
				{
					if (seriesRec != null)
					{
						// Point index -1 selects the series or trend-line entry and other values a
						// data point's entry; bit 1 hides it.
						short pointIndex = biffReader.getShort();
						short flags = biffReader.getShort();
						boolean deleted = (flags & 1) != 0;
						boolean formatted = (flags & 2) != 0;
						legendEntry = seriesRec.getLegendEntry(pointIndex);
						legendEntry.m_bVisible = !deleted;
					}
					break;
				}
				case 4164: // chart properties
				{
					short flags = biffReader.getShort();
					short emptyValuesType = 0;
					// The empty-values type may be 2 bytes, 1 byte or absent, in which case it
					// stays 0.
					if (biffReader.bytesLeft() >= 2)
						emptyValuesType = biffReader.getShort();
					else if (biffReader.bytesLeft() == 1)
						emptyValuesType = (short) biffReader.get();
					boolean manualSeries = (flags & 1) != 0;
					boolean plotVisibleOnly = (flags & 2) != 0;
					boolean notSizeWithWindow = (flags & 4) != 0;
					boolean manualPlotArea = (flags & 8) != 0;
					plotAreaAuto = (flags & 0x10) != 0;
					owner.plotVisibleValuesOnly = plotVisibleOnly;
					owner.sizeWithWindow = !notSizeWithWindow;
					plot.m_sEmptyValuesType = emptyValuesType;
					// Series indexes are reordered and the owner invalidated after these settings
					// change.
					plot.reorderSeriesIndexes();
					owner.invalidate();
					break;
				}
				case 4165:
					if (seriesRec != null)
						seriesRec.setSeriesType(biffReader.getShort());
					break;
				case 4166:
					plot.setAxesCount(biffReader.getShort());
					break;
				// The stored index is one less than the record's value, so 3 becomes 2, matching
				// the indexes used by object links.
				case 4170: if (seriesRec != null) seriesRec.index = biffReader.getShort() - 1; break;
				case 4171: // trend line
				{
					if (seriesRec != null)
					{
						TrendLine trend = seriesRec.createTrendLine();
						short trendType = (short) biffReader.get();
						short order = (short) biffReader.get();
						switch(trendType)
						{
							case 0:
								// Type 0 with order 1 becomes type -1 without storing an order.
								// Type 0 with another order keeps that order, and type 4 uses the
								// value as its period.
								if (order == 1)
								{
									trendType = -1;
									break;
								}
								trend.m_iOrder = order;
								break;
							case 4:
								trend.m_iPeriod = order;
								break;
							default:
								break;
						}
						trend.m_sType = trendType;
						trend.m_dIntercept = biffReader.getDouble();
						trend.m_bDisplayEquation = biffReader.get() == 1;
						trend.m_bDisplayRSquared = biffReader.get() == 1;
						trend.m_dForecastForward = biffReader.getDouble();
						trend.m_dForecastBackward = biffReader.getDouble();
					}
					break;
				}
				case 4174: // number format
				{
					if (axis != null)
					{
						// The axis gets its own number format, so it is no longer linked to the
						// source data.
						axis.m_labels.m_valueFormat = biffReader.workbook.makeValueFormat(biffReader.getWord(), 0, true);
						axis.m_labels.m_bValueFormatLinked = false;
					}
					break;
				}
				case 4175: // position
				{
					biffReader.getShort();
					short mode = biffReader.getShort();
					int x = biffReader.getInt();
					int y = biffReader.getInt();
					int cx = biffReader.getInt();
					int cy = biffReader.getInt();
					boolean keepClient = false;
					// For the plot area, auto layout is turned off and the bounds are set.
					if (labelClient == plot.m_label.m_location)
					{
						model.setAutoLayout(false);
						labelClient.setBounds(x, y, cx, cy);
					}
					else if (legend != null && labelClient == legend.m_location)
					{
						// For the legend, mode 2 turns on auto-size, and its size is multiplied by
						// 20: cx 100 becomes 2000.
						labelClient.setAutoSize(mode == 2);
						legend.m_twipsCoordinates.setSize(cx*20, cy*20);
					}
					else if (legend == null && labelClient != null)
					{
						// Other labels take an offset, and any non-zero offset turns off automatic
						// location; only this case keeps labelClient for the object link that
						// follows.
						labelClient.setOffset(x, y);
						if (x != 0 || y != 0)
							labelClient.setAutoLocation(false);
						keepClient = true;
					}
					if (!keepClient)
						labelClient = null;
					break;
				}
				case 4177: // linked formula
				{
					int listIndex = biffReader.get();
					biffReader.get();
					short flags = biffReader.getShort();
					int formatIndex = biffReader.getWord();
					int nListLen = biffReader.getWord();
					// a text (or nothing) has no formula
					ResolvableFormula segment = nListLen == 0 ? null : biffReader.readFormula(owner.m_sheet, 0, 0, biffReader.offset, nListLen, biffReader.bytesLeft(), 0);
					// Formulas inside a default-text block for the chart's own label are ignored.
					if (labelStyle == model.m_label)
						break;
					if (seriesRec != null)
					{
						// Within a series the formula becomes range segment listIndex, except
						// inside a legend entry.
						if (legendEntry == null) // block legend text
							seriesRec.setRangeValue(listIndex, segment);
						break;
					}
					if (labelBolder_styleImpl != null)
					{
						// Outside a series the formula waits in labelText for the next object
						// link. The format stays linked when bit 1 is clear.
						labelText = segment;
						AbstractLabel labelImpl = labelBolder_styleImpl.getLabelImpl();
						labelImpl.m_valueFormat = biffReader.workbook.makeValueFormat(formatIndex, 0, true);
						labelImpl.m_bValueFormatLinked = (flags & 1) == 0;
					}
					break;
				}
				case 4187: // error bars
				{
					if (seriesRec != null)
					{
						short barType = (short) biffReader.get();
						short source = (short) biffReader.get();
						boolean teeTop = biffReader.get() == 1;
						biffReader.skip(1);
						double value = biffReader.getDouble();
						biffReader.getShort();
						// Sources 1 to 3 take the fixed value. Source 4 also takes the series'
						// range segment 1 as its formula, and other sources create no error bars.
						// All fields are read either way.
						if (source == 1 || source == 2 || source == 3)
						{
							ErrorBar err = seriesRec.createErrorBars(barType);
							err.m_sSource = source;
							err.m_bTeeTop = teeTop;
							err.m_dValue = value;
						}
						if (source == 4)
						{
							ErrorBar err = seriesRec.createErrorBars(barType);
							err.calcformula = seriesRec.getRangeValue(1);
							err.m_sSource = source;
							err.m_bTeeTop = teeTop;
							err.m_dValue = value;
						}
					}
					break;
				}
				case 4189: // smoothed line
				{
					// Applies only in series scope, where seriesRec and its seriesImpl are set.
					if (magSet)
					{
						short flags = biffReader.getShort();
						seriesRec.seriesImpl.m_bSmoothedLine = (flags & 1) != 0;
					}
					break;
				}
				case 4191: // bar shape
				{
					if (!traceSet && magSet)
					{
						int shape = biffReader.get();
						int taper = biffReader.get();
						// A non-zero shape gives 48 sides, otherwise 4; a non-zero taper gives top
						// ratio 1, otherwise 100.
						int numSides = shape != 0?48:4;
						int topRatio = taper != 0?1:100;
						seriesRec.seriesImpl.m_iNumSides = numSides;
						seriesRec.seriesImpl.m_iTopRatio = topRatio;
					}
					break;
				}
				case 4192: // font basis
				{
					short width = biffReader.getShort();
					short height = biffReader.getShort();
					short fontHeight = biffReader.getShort();
					short scale = biffReader.getShort();
					short fontIndex = biffReader.getShort();
					// The basis is attached to the workbook font given by the record's font index.
					FontSizeKey basis = biffReader.workbook.makeFont(fontIndex).createFontBasis();
					basis.m_sWidth = width;
					basis.m_sHeight = height;
					basis.m_sFontHeight = fontHeight;
					basis.m_sScale = scale;
					break;
				}
				case 4193: // bar of pie or pie of pie
				{
					grp = createChartGroup(axesImpl, (short) 10, formulaR, pieVaryColors);
					SeriesSplitFormat split = grp.m_boppop;
					short pieType = (short) biffReader.get();
					boolean autoSplit = (short) biffReader.get() == 1;
					short splitType = biffReader.getShort();
					short splitPosition = biffReader.getShort();
					short splitPercent = biffReader.getShort();
					short sizePercent = biffReader.getShort();
					short gapRatio = biffReader.getShort();
					double splitValue = biffReader.getDouble();
					boolean hasShadow = biffReader.getShort() == 1;
					// Pie type 2 sets m_bBarOfPie; all values are read in order even when they are
					// not stored.
					split.m_bBarOfPie = pieType == 2;
					split.m_bAutoSplit = autoSplit;
					split.m_sSplitType = splitType;
					split.m_iSplitPosition = splitPosition;
					split.m_iSplitPercent = splitPercent;
					split.m_dSplitValue = splitValue;
					split.m_iSizePercent = sizePercent;
					split.m_iGapRatio = gapRatio;
					break;
				}
				case 4194: // date axis
				{
					if (axis != null)
					{
						// All dates are read as unsigned words. Nothing is applied unless bit 0x10
						// is set.
						double min = biffReader.getWord();
						double max = biffReader.getWord();
						int majorInterval = biffReader.getWord();
						short majorUnit = biffReader.getShort();
						int minorInterval = biffReader.getWord();
						short minorUnit = biffReader.getShort();
						short baseUnit = biffReader.getShort();
						double crossDate = biffReader.getWord();
						short flags = biffReader.getShort();
						int baseInterval = 1;
						boolean autoMin = (flags & 1) != 0;
						boolean autoMax = (flags & 2) != 0;
						boolean autoMajor = (flags & 4) != 0;
						boolean autoMinor = (flags & 8) != 0;
						boolean dateAxis = (flags & 0x10) != 0;
						boolean autoBase = (flags & 0x20) != 0;
						boolean autoCross = (flags & 0x40) != 0;
						boolean autoDate = (flags & 0x80) != 0;
						if (dateAxis)
						{
							CategoryAxis2 cat = axis.getCategoryScaleImpl();
							// The category scale is read first so the new time scale can copy it
							// after the switch to scale type 2.
							axis.updateScaleType((short) 2);
							DateAxis timeScale = axis.getTimeScaleImpl();
							timeScale.init(cat);
							timeScale.m_bAutoMin = autoMin;
							if (!autoMin)
								timeScale.m_dMinimum = toSerialDate(min, baseUnit);
							timeScale.m_bAutoMax = autoMax;
							if (!autoMax)
								timeScale.m_dMaximum = toSerialDate(max, baseUnit);
							timeScale.m_bAutoIntersection = autoCross;
							if (!autoCross)
								timeScale.m_dIntersection = crossDate;
							timeScale.m_bAutoMajor = autoMajor;
							if (!autoMajor)
							{
								timeScale.m_iMajorUnitInterval = majorInterval;
								timeScale.m_sMajorUnit = mapMarkerType(majorUnit);
							}
							timeScale.m_bAutoMinor = autoMinor;
							if (!autoMinor)
							{
								timeScale.m_iMinorUnitInterval = minorInterval;
								timeScale.m_sMinorUnit = mapMarkerType(minorUnit);
							}
							timeScale.m_bAutoBase = autoBase;
							if (!autoBase)
							{
								// The base interval is always 1; only the unit comes from the
								// record.
								timeScale.m_iBaseUnitInterval = baseInterval;
								timeScale.m_sBaseUnit = mapMarkerType(baseUnit);
							}
						}
					}
					break;
				}
				case 4195: // data table, its records are kept as raw bytes
				{
					ArrayList dTableBiffs = model.getDTableBiffs();
					dTableBiffs.clear();
					// The data table's own records, with their nested begin and end, are copied
					// raw from the current record. collectRecords takes up those begin/end pairs,
					// so the same targets as an end record are cleared afterwards.
					collectRecords(0, dTableBiffs);
					axis = null;
					labelStyle = null;
					dataLabelImpl = null;
					dataPoint = null;
					legend = null;
					legendEntry = null;
					marker = null;
					bkdColor = null;
					bkdLine = null;
					labelChanged = true;
					useDefaultText = false;
					legendSet = false;
					globalPropsSet = false;
					magSet = false;
					traceSet = false;
					pieVaryColors = false;
					break;
				}
				case 4196: // plot growth
				{
					double growthX = fixedToDouble(biffReader.getInt());
					double growthY = fixedToDouble(biffReader.getInt());
					plot.m_dPlotGrowthX = growthX;
					plot.m_dPlotGrowthY = growthY;
					break;
				}
				case 4197:
					// Selects which cached grid later point-value records fill.
					gridType = biffReader.getShort();
					break;
				case 4198: // gel frame
				{
					if (bkdColor != null)
					{
						// the gel frame's fill colour is kept as a solid fill
						PropertySet gelFrame = new PropertySet();
						getDrawingClient().readGelFrame(gelFrame, model, biffReader.m_buf, biffReader.offset,
								biffReader.m_nRecordLength);
						// The colour read from the property set is turned into RGB, and -1 from
						// that lookup leaves the fill unchanged; otherwise the fill becomes the
						// nearest palette index.
						int gelColor = ColorConverter.getRGB(palette, gelFrame.getInt((short) 385), -1);
						if (gelColor != -1)
							bkdColor.setSolid(palette.getNearestPaletteIndex(gelColor, 8));
						// The new fill then follows the same point, series or shared scope rules
						// as an area format.
						if (traceSet)
							seriesRec.markBackDropSet();
						else if (magSet)
							seriesRec.setBackDrop(bkdColor);
						else if (globalPropsSet)
						{
							final int nSeries = getSeriesCount();
							for (int i=0;i < nSeries;i++)
								getSeries(i).applyBackDrop(bkdColor, formulaR);
						}
					}
					break;
				}
				case 4199: // custom split points, one bit per point
				{
					short count = biffReader.getShort();
					if (count <= 0)
						break;
					// The bits are read in reverse: the last byte's bit 0 is the last point. For
					// count 10 there are 2 bytes; bits[1] bits 0 to 7 set points 9 down to 2, and
					// bits[0] bits 0 and 1 set points 1 and 0. Math.pow(2, bit) is the mask for
					// that bit.
					int nBytes = (count - 1) / 8 + 1;
					int[] bits = new int[nBytes];
					for (int i = 0; i < nBytes; i++)
						bits[i] = biffReader.get();
					SeriesSplitFormat split = grp.m_boppop;
					int point = count - 1;
					for (int i = nBytes - 1; i >= 0; i--)
					{
						for (int bit = 0; bit < 8; bit++)
						{
							split.setSplitCustom(point, (bits[i] & (int) Math.pow(2.0, bit)) != 0);
							if (--point < 0)
								break;
						}
					}
					break;
				}
				case 32313:
					// Only consumes a short.
					biffReader.getShort();
					break;
				default:
					break;
			}
		}
	}

    BarChartGroup createChartGroup(AxisGroup2 axesImpl, short chartType, short formulaR, boolean varyColorsByPoint)
    {
        // The first group's type becomes the chart type. Any later group of a different type
        // switches the model to type 5, while this.chartType keeps the first type, so bar type 0
        // followed by type 1 gives 5.
        if (this.chartType != chartType)
        {
	        if (this.chartType == -1)
	        {
		    	this.chartType = chartType;
	        	model.setChartType(this.chartType, false, true);
	        }
	        else
	        	model.setChartType((short) 5, false, true);
        }

        // In a combination chart, a type that fails ChartValidator's check is replaced by 0.
        if (model.isCombination() && !ChartValidator.checkValidCombinationType(chartType))
            chartType = 0;

        BarChartGroup barSet = axesImpl.makePlotGroup(chartType);
	    barSet.m_bVaryColors = varyColorsByPoint;
	    // a chart lines record that follows shows the series lines
	    barSet.m_seriesLines.setVisible(false);
	    final int nSeries = getSeriesCount();
	    // Only series already in seriesList with a matching formulaR join the group, so series
	    // must be registered before their group record.
	    for (int i=0;i < nSeries;i++)
	    {
		    BifSeries series = getSeries(i);
		    series.addToGroup(barSet, formulaR);
	    }
        return barSet;
    }

    BifSeries getSeries(int i)
    {
		return (BifSeries) seriesList.getObject(i);
    }

    int getSeriesCount()
    {
        return seriesList.getSize();
    }

	Series findSeriesByIndex(int index)
	{
		// Returns the first registered series with that index, or null; unregistered series are
		// never found.
		for (int i=0, nSeries = getSeriesCount();i < nSeries;i++)
		{
			BifSeries ser = getSeries(i);
			if (ser.index == index)
				return ser.seriesImpl;
		}
		return null;
	}

	void collectRecords(int depth, ArrayList v) throws Exception
	{
		int recordType = biffReader.recordType;
		int recordLength = biffReader.m_nRecordLength;
		int offset = biffReader.offset;
		// A font record also becomes the data table font. Its index is read and the offset is
		// stepped back 2, leaving the offset where it was.
		if (recordType == 4134)
		{
			short f = biffReader.getShort();
			biffReader.offset -= 2;
            Font font = biffReader.getFileFont(f);
			model.dTableFont = font;
		}
		// Begin and end records change the depth, so the copy stops where the data table's nesting
		// closes.
		if (recordType == 4147)
			++depth;
		else if (recordType == 4148)
			--depth;
		// Each copy is a 4-byte header, with the type and length each as 2 little-endian bytes,
		// followed by the body copied from the start of the reader's buffer. For example, type
		// 4134 with length 2 gives 0x26 0x10 0x02 0x00.
		byte[] rec_arr = new byte[recordLength + 4];
		// write recordType
		rec_arr[0] = (byte) recordType;
		rec_arr[1] = (byte) (recordType >> 8);
		// write reclen
		rec_arr[2] = (byte) recordLength;
		rec_arr[3] = (byte) (recordLength >> 8);
		System.arraycopy(biffReader.m_buf, 0, rec_arr, 4, recordLength);
		v.add(rec_arr);
		// The first record alone never stops the copy. Stopping needs depth 0 and at least two
		// records, as with table, begin, ..., end.
		if (depth == 0 && v.size() > 1)
			return;
		biffReader.restoreSavedRecord();
		// Each further record adds one level of recursion.
		collectRecords(depth, v);
	}
}
