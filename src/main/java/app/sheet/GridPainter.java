package app.sheet;

import app.drawing.Boundable;
import app.drawing.ClientPainter;
import app.printing.ChartSetup;
import app.richtext.DeviceContext;
import app.richtext.ExcelPalette;
import app.richtext.Frame2;
import app.richtext.IntRect;
import app.richtext.LongRect;
import app.widgets.ScrollBar;

import sheet.core.MutableText;

/**
 * Paints one pane of a sheet: the headings, the cells with their fills, borders and formatted text,
 * the grid lines and the selection frame.
 * The pane's columns and rows are laid out by two header lists; the painter turns cell ranges into
 * pixel rectangles and points back into cells through them. A painter made without a pane number
 * serves printing and off-screen rendering.
 */
public class GridPainter implements ClientPainter
{
	public HeaderList m_colList;
	public HeaderList m_rowList;

	public IntRect bounds = new IntRect();
	public IntRect headerRect = new IntRect();
	public IntRect pageRect = new IntRect();
	public IntRect printRect = new IntRect();
	public IntRect clipRect = new IntRect();

	/**
	 * 0 means not set. fontScale and makeSizers read 0 or below as 100.
	 */
	public int scale;
	public int zoomScale = 100;
	public int layoutCount;
	public int logPixelsX = 96;
	public int logPixelsY = 96;
	public int devPixelsY = 96;
	/**
	 * At least 1 device pixel. It grows by one for each 96 dpi: 192 dpi gives 2.
	 */
	public int lineWidth = 1;
	public int lineHeight = 1;
	public int x;
	public int y;
	public int headingFlags;
	public int marginX;
	public int marginY;
	public int paddingX = 2;
	public int paddingY = 1;
	public boolean monochrome;
	public boolean noCache;

	public Sheet sheet;
	public Workbook book;
	public SheetView view;
	public ExcelPalette palette;
	public DeviceContext textPainter;
	public ChartPainter chartPainter = new ChartPainter();
	public RowColSizer colSizer = new RowColSizer(0);
	public RowColSizer rowSizer = new RowColSizer(0);
	/* The row list (horizontal) sizes by rows, the column list by columns. */
	public RowColSizer primarySizer = rowSizer;
	public RowColSizer secondarySizer = colSizer;

	private final int pane;
	private DeviceContext dc;
	private boolean printing;
	private int renderFlags;
	private boolean pendingEdits;
	private final IntRect cellRect = new IntRect();
	private final IntRect selRect = new IntRect();
	/**
	 * Out slots of computeRCFromLPos, shared by every call; each result must be read before the
	 * next call.
	 */
	private final int[] rcOut = new int[1];
	private final short[] offOut = new short[1];

	public GridPainter(int pane)
	{
		this.pane = pane;
		m_colList = new HeaderList(this, false);
		m_rowList = new HeaderList(this, true);
	}

	public GridPainter()
	{
		this(3);
	}

	/* Binds the painter to a sheet and the view it paints for. */
	public void init(Sheet sheet, WorkbookViewState bookView, SheetView view, ChartSetup adapter,
			boolean printing, boolean printMode)
	{
		this.sheet = sheet;
		this.view = view;
		this.printing = printing;
		// a printed layout ends each run of cells at a page break and leaves a cell that does
		// not fit whole to the next page; a view shows the last cell in part
		m_colList.manualBreaks = printing;
		m_rowList.manualBreaks = printing;
		m_colList.overflowAllowed = printing;
		m_rowList.overflowAllowed = printing;
		if( view != null )
		{
			book = view.book;
			// A palette set earlier is kept.
			if( palette == null )
				palette = view.getPalette();
			if( !printing )
			{
				// Only an on-screen view takes the view's scale and this pane's scrolled corner.
				scale = view.getSheetViewInfo().getScale();
				m_rowList.setFirstIndex(view.getSheetViewInfo().getTopRowInPane(pane));
				m_colList.setFirstIndex(view.getSheetViewInfo().getLeftColInPane(pane));
			}
		}
		if( printing )
		{
			// a printed sheet is drawn at its print scale
			int printScale = sheet != null ? sheet.getPrintInfo().m_sScale : 0;
			// Print scales below 10, an unset 0 included, fall back to 100: 75 stays 75, 5 gives
			// 100.
			zoomScale = printScale >= 10 ? printScale : 100;
			scale = zoomScale;
		}
		// makeSizers reads the sheet, so without one the old sizers stay.
		if( sheet != null )
			makeSizers();
		// Value 1 shows column headings and 2 row headings. A print takes them from its print
		// setup, a view from its view state, and with neither both stay off.
		headingFlags = 0;
		if( printing && sheet != null )
		{
			if( sheet.getPrintInfo().isShowColHeading() )
				headingFlags |= 1;
			if( sheet.getPrintInfo().isShowRowHeading() )
				headingFlags |= 2;
		}
		else if( view != null )
		{
			if( view.getSheetViewInfo().isShowColHeading() )
				headingFlags |= 1;
			if( view.getSheetViewInfo().isShowRowHeading() )
				headingFlags |= 2;
		}
		// Any rebinding drops the layout; prepare or update must lay it out again before painting.
		invalidate();
	}

	/*
	 * Sizers of the sheet's rows and columns at the painter's scale: both axes and the headings
	 * grow and shrink with it, as the fonts do.
	 */
	private void makeSizers()
	{
		// Without a view, the sheet's headless view state supplies the scale and the panes.
		SheetViewState state = view != null ? view.getSheetViewInfo() : sheet.getHeadlessSheetViewInfo();
		HeadingVisibility headings = printing ? sheet.getPrintInfo() : state;
		// the headings show on the panes the view state gives them to
		rowSizer = new RowColSizer(pane, sheet, state, headings, true, null);
		colSizer = new RowColSizer(pane, sheet, state, headings, false, sheet.m_book.getTextLayout());
		int s = scale > 0 ? scale : 100;
		int viewScale = state.getScale() > 0 ? state.getScale() : 100;
		// At 100 on both sides the sizers fit already. Otherwise both are set up again at the
		// screen resolution times the scale: 96 dpi at 150 gives 144.
		if( s != 100 || viewScale != 100 )
		{
			// the column sizer measured the digit zero at the view's scale
			int resX = sheet.m_book.getScreenResolutionX() * s / 100;
			int resY = sheet.m_book.getScreenResolutionY() * s / 100;
			rowSizer.configure(sheet, state, headings, resX, resY, 0, true, true);
			// The character width moves from the view's scale to the painter's: 7 px at view 100
			// and painter 200 gives 14.
			colSizer.configure(sheet, state, headings, resX, resY, colSizer.charWidth * s / viewScale, false, true);
		}
		// Kept so setDeviceContext rebuilds the sizers only when the scale has changed since.
		sizerScale = s;
		// Rebound because the old sizer objects were replaced.
		primarySizer = rowSizer;
		secondarySizer = colSizer;
	}

	private int sizerScale;

	private int fontScale()
	{
		return scale > 0 ? scale : 100;
	}

	public void setDeviceContext(DeviceContext dc)
	{
		// A scale that has changed since the sizers were made rebuilds them before painting. A
		// scale of 0 never does.
		if( sheet != null && scale > 0 && scale != sizerScale )
		{
			makeSizers();
			invalidate();
		}
		this.dc = dc;
		this.textPainter = dc;
		if( dc != null )
		{
			logPixelsX = dc.getLogPixelsX();
			logPixelsY = dc.getLogPixelsY();
			devPixelsY = logPixelsY;
			// the device context stays at its own scale: the sizers and the fonts carry the painter's
			lineWidth = Math.max(1, logPixelsX / 96);
			lineHeight = Math.max(1, logPixelsY / 96);
		}
	}

	public void setClipBounds(int left, int top, int width, int height)
	{
		// Right and bottom are left + width and top + height.
		bounds.set(left, top, left + width, top + height);
		clipRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
		// The header lists lay out from the pane's left and top edges and stop at its right and
		// bottom.
		m_colList.maxPos = bounds.right;
		m_rowList.maxPos = bounds.bottom;
		m_colList.initialPos = bounds.left;
		m_rowList.initialPos = bounds.top;
	}

	public void setBounds(Frame2 rect)
	{
		// Only a real change lays out again; the same frame keeps the layout.
		if( bounds.left != rect.x || bounds.top != rect.y
				|| bounds.right != rect.right() || bounds.bottom != rect.bottom() )
		{
			setClipBounds(rect.x, rect.y, rect.width, rect.height);
			invalidate();
		}
	}

	public IntRect getRect()
	{
		return bounds;
	}

	/* The part of the pane that holds cells, without the headings. */
	public void getCellAreaClipRect(IntRect rect)
	{
		// The headings end at lastPos, so the cells begin one pixel past it.
		rect.set(m_colList.lastPos + 1, m_rowList.lastPos + 1, m_colList.maxPos, m_rowList.maxPos);
	}

	/* Lays out rows and columns as far as the flags ask before painting. */
	public void prepare(int flags)
	{
		renderFlags = flags;
		if( needsLayout(flags) )
		{
			m_colList.rebuildIfDirty();
			m_rowList.rebuildIfDirty();
			// isReady needs at least one layout.
			++layoutCount;
		}
		// Spans from the pane's corner to the first cell pixel, the heading corner included.
		headerRect.set(bounds.left, bounds.top, m_colList.lastPos + 1, m_rowList.lastPos + 1);
	}

	public boolean needsLayout(int flags)
	{
		return m_colList.isDirty() || m_rowList.isDirty();
	}

	public boolean isReady()
	{
		return sheet != null && layoutCount > 0 && !needsLayout(0);
	}

	public void endPaint()
	{
		// paint does nothing until setDeviceContext gives a new context.
		dc = null;
	}

	public void invalidate()
	{
		m_colList.invalidateLayout();
		m_rowList.invalidateLayout();
	}

	public void reset()
	{
		// isReady stays false until the next layout.
		layoutCount = 0;
		pendingEdits = false;
		m_colList.resetScroll();
		m_rowList.resetScroll();
		invalidate();
	}

	/* A new scale asks for a new layout of both axes. */
	public void rescale()
	{
		if( printing )
			scale = zoomScale;
		if( sheet != null )
			makeSizers();
		invalidate();
	}

	/* Shrinks the print scale until the print range fits the pages asked for. */
	public void fitToPage()
	{
		if( zoomScale <= 0 )
			zoomScale = 100;
		scale = zoomScale;
		rescale();
	}

	public void update()
	{
		if( needsLayout(0) )
		{
			m_colList.rebuildIfDirty();
			m_rowList.rebuildIfDirty();
			++layoutCount;
		}
	}

	public void commitScroll()
	{
		// the shown pane's scrolled corner is kept in the sheet's view state, which the next init
		// reads
		if( view.isVisiblePane(pane) )
		{
			view.getSheetViewInfo().setSplitColumns(pane, getLeftCol());
			view.getSheetViewInfo().setSplitRows(pane, getTopRow());
		}
		m_colList.scrollPosDirty = false;
		m_rowList.scrollPosDirty = false;
	}

	public boolean hasPendingEdits()
	{
		return pendingEdits;
	}

	/* Called when a header list has been laid out anew: the pane is due for a repaint. */
	public void refreshView()
	{
		pendingEdits = true;
		if( view != null )
			view.invalidateScrollPos(false);
	}

	/* Repaints the cell area of one frozen or scrolling part of the pane. */
	public void refresh(SheetView view, boolean clear, boolean scrollRows, boolean scrollCols)
	{
		// A scrolling part starts at the first cell pixel, past the headings. A frozen part starts
		// where the headings start.
		int left = scrollCols ? m_colList.lastPos + 1 : m_colList.startPos;
		int top = scrollRows ? m_rowList.lastPos + 1 : m_rowList.startPos;
		if( clear )
			pendingEdits = false;
		view.invalidate(left, top, m_colList.maxPos - left, m_rowList.maxPos - top);
	}

	public void releaseTextLayout()
	{
		textPainter = null;
	}

	public int getTopRow()
	{
		return m_rowList.getModelPos();
	}

	public int getLeftCol()
	{
		return m_colList.getModelPos();
	}

	/* Finds the cell under a point; false when the point lies outside the laid out cells. */
	public boolean locateCell(int x, int y, CellPosition cell, boolean selectRows, boolean selectCols)
	{
		// Both lists are asked, even when the first misses, so the cell gets its column and its
		// row.
		boolean inCol = m_colList.findPageAt(x, cell, selectCols);
		boolean inRow = m_rowList.findPageAt(y, cell, selectRows);
		return inCol && inRow;
	}

	public boolean pointToCell(int x, int y, CellPosition cell, boolean snapRow, boolean snapCol)
	{
		return locateCell(x, y, cell, snapRow, snapCol);
	}

	/* The pixel rectangle of a cell range in this pane; false when no part of it is shown. */
	public boolean getRangeRect(int row1, int col1, int row2, int col2, IntRect rect,
			boolean clipRows, boolean clipCols)
	{
		// left and right are set before the rows are tested, so rect holds only when this returns
		// true.
		if( !m_colList.hitRange(col1, col2, clipCols) )
			return false;
		rect.left = m_colList.hitStart;
		rect.right = m_colList.hitEnd;
		if( !m_rowList.hitRange(row1, row2, clipRows) )
			return false;
		rect.top = m_rowList.hitStart;
		rect.bottom = m_rowList.hitEnd;
		return true;
	}

	/*
	 * The whole extent of a cell range, the part outside the pane included (right and bottom
	 * exclusive); 1 when some of it shows in the pane.
	 */
	public int rangeToPixels(int row1, int col1, int row2, int col2, IntRect rect,
			boolean clipRows, boolean clipCols)
	{
		// The shown test only decides the return value. The rectangle comes from locate, which
		// covers the cells outside the pane too.
		boolean shown = getRangeRect(row1, col1, row2, col2, selRect, clipRows, clipCols);
		m_colList.locate(col1, col2, true);
		m_rowList.locate(row1, row2, true);
		// The +1 makes right and bottom exclusive: a column at pixels 100..163 gives right 164.
		rect.set((int) m_colList.getLocatedStart(), (int) m_rowList.getLocatedStart(),
				(int) m_colList.getLocatedEnd() + 1, (int) m_rowList.getLocatedEnd() + 1);
		return shown ? 1 : 0;
	}

	/* Cell positions with pixel offsets inside the cells to a rectangle. */
	public int rangeToPos(int row1, short dy1, int col1, short dx1, int row2, short dy2,
			int col2, short dx2, IntRect rect)
	{
		// Each corner cell must be in the pane. A miss returns 0 with rect partly set.
		if( !m_colList.hitRange(col1, col1, false) )
			return 0;
		rect.left = m_colList.hitStart + dx1;
		if( !m_colList.hitRange(col2, col2, false) )
			return 0;
		rect.right = m_colList.hitStart + dx2;
		if( !m_rowList.hitRange(row1, row1, false) )
			return 0;
		rect.top = m_rowList.hitStart + dy1;
		if( !m_rowList.hitRange(row2, row2, false) )
			return 0;
		rect.bottom = m_rowList.hitStart + dy2;
		return 1;
	}

	/*
	 * An object's position given in cells with fractions (column.fraction, row.fraction), laid out
	 * in the pane or not; 1 when some of it shows in the pane.
	 */
	public int rangeToPos(ObjectBounds pos, IntRect rect)
	{
		// The integer part is the cell index and the rest the fraction into it: 3.25 lies a
		// quarter into column 3.
		int c1 = (int) pos.left, r1 = (int) pos.top, c2 = (int) pos.right, r2 = (int) pos.bottom;
		rect.left = fraction(m_colList, c1, pos.left - c1);
		rect.right = fraction(m_colList, c2, pos.right - c2);
		rect.top = fraction(m_rowList, r1, pos.top - r1);
		rect.bottom = fraction(m_rowList, r2, pos.bottom - r2);
		return getRangeRect(r1, c1, r2, c2, selRect, true, true) ? 1 : 0;
	}

	private static int fraction(HeaderList list, int index, double f)
	{
		list.locate(index, index, true);
		double start = list.getLocatedStart();
		// Rounded to the nearest pixel: a cell at 100..163 with fraction 0.5 gives 100 + 31.5 +
		// 0.5 = 132.
		return (int) (start + (list.getLocatedEnd() - start) * f + 0.5);
	}

	/* Paints the headings, cell fills, grid lines, borders, cell text and selection frame that fall in the given area. */
	public void paint(int left, int top, int width, int height)
	{
		if( dc == null || sheet == null )
			return;
		int right = left + width, bottom = top + height;
		if( palette == null )
			palette = sheet.m_book.getPalette();
		int nRows = m_rowList.pageIndexCount, nCols = m_colList.pageIndexCount;
		HeaderEntry[] rowPages = m_rowList.pages, colPages = m_colList.pages;
		int cellLeft = m_colList.lastPos + 1, cellTop = m_rowList.lastPos + 1;
		// The cell area stops at the clip or one past the last laid out pixel, whichever comes
		// first.
		int cellRight = Math.min(right, m_colList.maxEnd + 1);
		int cellBottom = Math.min(bottom, m_rowList.maxEnd + 1);

		if( !printing )
			paintOutlines(nRows, nCols);
		// With no rows or columns laid out, only the headings are painted, and without selection
		// shading.
		if( nRows == 0 || nCols == 0 )
		{
			paintHeadings(nRows, nCols, cellLeft, cellTop, null);
			return;
		}

		int[] rows = new int[nRows];
		int[] cols = new int[nCols];
		for( int i = 0; i < nRows; i++ )
			rows[i] = rowPages[i].index;
		for( int j = 0; j < nCols; j++ )
			cols[j] = colPages[j].index;
		CellValue[][] cells = readCells(rows, cols);
		// Headings shade the selection only on screen, and only when the view shows this sheet.
		paintHeadings(nRows, nCols, cellLeft, cellTop,
				!printing && view != null && view.getSheet() == sheet ? view.getSelection() : null);

		// Keeps fills and text off the headings. The clip is restored at the end, with no return
		// in between.
		dc.saveClip(new IntRect(Math.max(left, cellLeft), Math.max(top, cellTop), cellRight, cellBottom));
		// the window's own background under the cells; paper is white already
		if( !printing )
			dc.fillWithColor(cellLeft, cellTop, cellRight - cellLeft, cellBottom - cellTop, WINDOW_COLOR);

		// cell fills; a filled cell hides the grid lines around it
		boolean grid = printing ? sheet.getPrintInfo().isShowGridLines()
				: view == null || view.getSheetViewInfo().isShowGridLines();
		// Every edge starts as a grid line, or as none when grid lines are off. Fills and merged
		// areas then clear the edges they cover.
		initBorderGrid(rowPages, nRows, colPages, nCols, grid);
		for( int i = 0; i < nRows; i++ )
		{
			for( int j = 0; j < nCols; j++ )
			{
				CellFormat f = cells[i][j].format;
				if( f == null )
					continue;
				CellRange2 merged = f.m_bMergeCells ? cells[i][j].list : null;
				if( merged != null )
				{
					// the grid lines inside a merged area are not drawn
					if( rows[i] < merged.getRow2() )
						borders.clearDefaultY(j, i + 1);
					if( cols[j] < merged.getCol2() )
						borders.clearDefaultX(j + 1, i);
				}
				// Merged areas hide their inner lines even without a fill. Only a filled cell
				// clears its own four edges, and monochrome painting draws no fills.
				if( f.m_nFillPattern == 0 || monochrome )
					continue;
				borders.clearDefaultX(j, i);
				borders.clearDefaultX(j + 1, i);
				borders.clearDefaultY(j, i);
				borders.clearDefaultY(j, i + 1);
				// A merged area is filled once, from its first shown cell. That is its top-left
				// cell, or the first laid out row or column when the area starts before the pane.
				if( merged != null && (rows[i] != Math.max(merged.getRow1(), rows[0])
						|| cols[j] != Math.max(merged.getCol1(), cols[0])) )
					continue;
				int cl = colPages[j].start, ct = rowPages[i].start, cr = colPages[j].end + 1, cb = rowPages[i].end + 1;
				// When the area shows, the fill covers all of it, including the parts under its
				// other cells.
				if( merged != null && getRangeRect(merged.getRow1(), merged.getCol1(), merged.getRow2(),
						merged.getCol2(), cellRect, true, true) )
				{
					cl = cellRect.left; ct = cellRect.top; cr = cellRect.right + 1; cb = cellRect.bottom + 1;
				}
				int fg = deviceColor(f.m_nFGColor, AUTO_BACKGROUND);
				// Pattern 1 takes the foreground colour alone; other patterns also take the
				// background.
				if( f.m_nFillPattern == 1 )
					dc.setFill(fg);
				else
					dc.setFill(f.m_nFillPattern, fg, deviceColor(f.m_nBGColor, AUTO_BACKGROUND));
				dc.fillRect(cl, ct, cr - cl, cb - ct);
			}
		}

		// cell borders over the grid
		for( int i = 0; i < nRows; i++ )
		{
			for( int j = 0; j < nCols; j++ )
			{
				CellFormat f = cells[i][j].format;
				// Explicit borders replace the grid lines on the same edges.
				if( f != null && f.m_border != null )
					borders.set(j, i, f.m_border);
			}
		}

		// the text of each cell, spilling into empty cells beside it: the grid lines it crosses go first
		for( int pass = 0; pass < 2; pass++ )
		{
			// Pass 0 draws nothing: it only clears the grid lines that spilling text crosses. The
			// borders are painted between the passes, so the pass 1 text lies on top.
			if( pass == 1 )
				borders.paint(dc, palette, 0, 0, nCols, nRows);
			for( int i = 0; i < nRows; i++ )
			{
				// Rows wholly outside the paint area are skipped in both passes.
				if( rowPages[i].end < top || rowPages[i].start > bottom )
					continue;
				for( int j = 0; j < nCols; j++ )
					paintCell(cells, rows, cols, i, j, pass == 1);
			}
		}

		// The frame needs the view's paint info, which readCells fills only when the view shows
		// this sheet.
		if( !printing && view != null && paintInfo != null && view.getSheet() == sheet )
			paintSelection(rowPages, nRows, colPages, nCols);
		dc.restoreClip();
	}

	/* Window background, heading colours (device colours carry their alpha in the top byte). */
	private static final int WINDOW_COLOR = 0xFFFFFFFF;
	private static final int AUTO_TEXT = 0xFF000000;
	private static final int AUTO_BACKGROUND = 0xFFFFFFFF;
	private static final int GRID_COLOR = 22;
	private static final int HEADING_FILL = 0xFFEBEBEB;
	private static final int HEADING_LINE = 0xFF9E9E9E;
	private static final int HEADING_SELECTED = 0xFFD2D2D2;
	private static final int SELECTION_COLOR = 0xFF217346;
	/* The named colours of number formats: black, blue, cyan, green, magenta, red, white, yellow. */
	private static final int[] FORMAT_COLORS = { 0x000000, 0x0000FF, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000,
			0xFFFFFF, 0xFFFF00 };

	private final app.richtext.BorderPainter borders = new app.richtext.BorderPainter();
	private SelectionBorderPainter paintInfo;
	private final sheet.core.FormatBuffer textBuffer = new sheet.core.FormatBuffer();
	private final IntRect textRect = new IntRect();

	/* A colour of a cell format as a device colour; automatic colours take the given one. */
	private int deviceColor(app.richtext.ColorValue c, int auto)
	{
		if( c == null )
			return auto;
		int rgb;
		// Index colours go through the book palette. Indexes the palette does not hold, and 64 or
		// above, count as automatic.
		if( c.isIndexOnly() )
		{
			int index = c.getIndex();
			if( !ExcelPalette.isPaletteColor(index) || index >= 64 )
				return auto;
			rgb = palette.getRGB(index);
		}
		else
			rgb = c.getRGB();
		// Always opaque: any top byte of the source colour is dropped.
		return 0xFF000000 | (rgb & 0xFFFFFF);
	}

	/* The values and formats of the laid out cells: the view's paint info when it shows this sheet. */
	private CellValue[][] readCells(int[] rows, int[] cols)
	{
		CellValue[][] cells = new CellValue[rows.length][];
		if( view != null && view.getSheet() == sheet )
		{
			// The old paint info is handed back for reuse. Formulas show as text only on screen
			// with show formulas on.
			paintInfo = view.getPaintInfo(paintInfo, rows, cols, false, false,
					!printing && view.getSheetViewInfo().isShowFormulas());
			for( int i = 0; i < rows.length; i++ )
				cells[i] = paintInfo.cellVals[i].items;
			return cells;
		}
		// Otherwise each cell is read from the sheet. A missing cell still gets a format from
		// getTmpFormat, so its fill and borders show.
		for( int i = 0; i < rows.length; i++ )
		{
			cells[i] = new CellValue[cols.length];
			Row row = sheet.getRow(rows[i]);
			for( int j = 0; j < cols.length; j++ )
			{
				CellValue v = cells[i][j] = new CellValue();
				SheetCell cell = row == null ? null : row.getCell(cols[j]);
				if( cell != null )
					v.copy(cell);
				else
				{
					v.clear();
					v.format = sheet.getTmpFormat(rows[i], cols[j], 0);
				}
				// Conditional formats apply to missing cells too; cell is null there.
				v.format = sheet.applyConditionalFormat(cell, rows[i], cols[j], v.format);
				if( v.format != null && v.format.m_bMergeCells )
					v.list = sheet.getMergedCell(rows[i], cols[j]);
			}
		}
		return cells;
	}

	/* Sets the edge positions of the border grid and the grid lines (style -1) on every edge. */
	private void initBorderGrid(HeaderEntry[] rowPages, int nRows, HeaderEntry[] colPages, int nCols, boolean grid)
	{
		// n cells have n + 1 edges. Needs nRows and nCols above 0, as paint ensures by returning
		// before this.
		borders.allocBorders(nCols + 1, nRows + 1);
		// Style -1 marks a grid line; 0 leaves the edge empty.
		short style = (short) (grid ? -1 : 0);
		for( int j = 0; j <= nCols; j++ )
		{
			// An edge lies one pixel before its cell. The last edge lies on the last cell's end
			// pixel.
			int pos = j < nCols ? colPages[j].start - 1 : colPages[nCols - 1].end;
			borders.m_borderPosX[j] = pos;
			borders.initY(j, 0, nRows - 1, pos, style, GRID_COLOR);
			borders.m_borderStylesX[nRows][j] = 0;
			borders.m_borderColorsX[nRows][j] = 0;
		}
		for( int i = 0; i <= nRows; i++ )
		{
			int pos = i < nRows ? rowPages[i].start - 1 : rowPages[nRows - 1].end;
			borders.m_borderPosY[i] = pos;
			borders.initX(i, 0, nCols - 1, pos, style, GRID_COLOR);
			borders.m_borderStylesY[i][nCols] = 0;
			borders.m_borderColorsY[i][nCols] = 0;
		}
	}

	/* The row and column headings: a shaded strip with the row numbers and column letters. */
	private void paintHeadings(int nRows, int nCols, int cellLeft, int cellTop, SelectionModel selection)
	{
		int hLeft = m_colList.startPos, hTop = m_rowList.startPos;
		// A heading shows where the other list keeps pixels before its first cell: the column
		// list's heading span holds the row numbers.
		boolean rowHeading = m_colList.lastPos >= hLeft, colHeading = m_rowList.lastPos >= hTop;
		if( !rowHeading && !colHeading )
			return;
		HeaderEntry[] rowPages = m_rowList.pages, colPages = m_colList.pages;
		// Headings stop at the last laid out column or row, or at the cell edge when there is
		// none.
		int right = nCols > 0 ? colPages[nCols - 1].end + 1 : cellLeft;
		int bottom = nRows > 0 ? rowPages[nRows - 1].end + 1 : cellTop;
		CellFormat rowFormat = sheet.getRowHeaderFormat(), colFormat = sheet.getColHeaderFormat();
		if( colHeading )
		{
			dc.fillWithColor(hLeft, hTop, right - hLeft, cellTop - hTop, HEADING_FILL);
			dc.fillWithColor(hLeft, cellTop - 1, right - hLeft, 1, HEADING_LINE);
			if( colFormat != null && colFormat.m_font != null )
				dc.setFont(colFormat.m_font, fontScale(), dc.getLogPixelsY());
			dc.setTextColor(AUTO_TEXT);
			for( int j = 0; j < nCols; j++ )
			{
				HeaderEntry e = colPages[j];
				if( isSelected(selection, e.index, false) )
					dc.fillWithColor(e.start, hTop, e.end - e.start, cellTop - 1 - hTop, HEADING_SELECTED);
				dc.fillWithColor(e.end, hTop, 1, cellTop - hTop, HEADING_LINE);
				textBuffer.clear();
				String text = sheet.getColText(e.index);
				if( text != null )
					textBuffer.append(text);
				else
					CopyUtil.formatColNr(e.index, textBuffer);
				textRect.set(e.start, hTop, e.end, cellTop - 1);
				dc.drawText(textBuffer, textRect, 0x2L | 0x20L | 0x400L);
			}
		}
		if( rowHeading )
		{
			dc.fillWithColor(hLeft, hTop, cellLeft - hLeft, bottom - hTop, HEADING_FILL);
			dc.fillWithColor(cellLeft - 1, hTop, 1, bottom - hTop, HEADING_LINE);
			if( rowFormat != null && rowFormat.m_font != null )
				dc.setFont(rowFormat.m_font, fontScale(), dc.getLogPixelsY());
			dc.setTextColor(AUTO_TEXT);
			for( int i = 0; i < nRows; i++ )
			{
				HeaderEntry e = rowPages[i];
				if( isSelected(selection, e.index, true) )
					dc.fillWithColor(hLeft, e.start, cellLeft - 1 - hLeft, e.end - e.start, HEADING_SELECTED);
				dc.fillWithColor(hLeft, e.end, cellLeft - hLeft, 1, HEADING_LINE);
				textBuffer.clear();
				String text = sheet.getRowText(e.index);
				if( text != null )
					textBuffer.append(text);
				else
					textBuffer.append(e.index + 1);
				textRect.set(hLeft, e.start, cellLeft - 1, e.end);
				dc.drawText(textBuffer, textRect, 0x2L | 0x20L | 0x400L);
			}
		}
	}

	/*
	 * The outline gutters beside the headings (row groups at the left, column groups above): a
	 * bracket along the rows or columns of a group and a button that collapses (-) or expands (+)
	 * it, each in the band of its level, where the outline tool takes the clicks.
	 */
	private void paintOutlines(int nRows, int nCols)
	{
		// The gutter lies between basePos and startPos, before the headings.
		int gLeft = m_colList.basePos, gRight = m_colList.startPos;
		int gTop = m_rowList.basePos, gBottom = m_rowList.startPos;
		if( gRight > gLeft )
		{
			dc.fillWithColor(gLeft, gTop, gRight - gLeft, Math.max(bounds.bottom, m_rowList.maxPos) - gTop, WINDOW_COLOR);
			paintOutline(m_rowList.pages, nRows, gLeft, true);
		}
		if( gBottom > gTop )
		{
			dc.fillWithColor(gLeft, gTop, Math.max(bounds.right, m_colList.maxPos) - gLeft, gBottom - gTop, WINDOW_COLOR);
			paintOutline(m_colList.pages, nCols, gTop, false);
		}
	}

	private void paintOutline(HeaderEntry[] pages, int n, int base, boolean rows)
	{
		for( int i = 0; i < n; i++ )
		{
			HeaderEntry e = pages[i];
			if( e.outlineLevel > 0 )
			{
				// Each level has a 13-pixel band after a 2-pixel margin. The bracket runs 6 pixels
				// into it: level 1 at base + 8, level 2 at base + 21.
				int band = base + 2 + 13 * (e.outlineLevel - 1) + 6;
				if( rows )
					dc.fillWithColor(band, e.start, 1, e.end - e.start + 1, HEADING_LINE);
				else
					dc.fillWithColor(e.start, band, e.end - e.start + 1, 1, HEADING_LINE);
			}
			// State 0 has no button. State 2 adds the vertical stroke that turns the minus into a
			// plus.
			if( e.collapseState == 0 )
				continue;
			// The button sits one band deeper than the entry's level: level 0 at base + 8.
			int c = base + 2 + 13 * e.outlineLevel + 6, mid = (e.start + e.end) / 2;
			int x = rows ? c : mid, y = rows ? mid : c;
			// A 9 x 9 box with a 1-pixel frame, centred on (x, y).
			dc.fillWithColor(x - 4, y - 4, 9, 9, HEADING_LINE);
			dc.fillWithColor(x - 3, y - 3, 7, 7, WINDOW_COLOR);
			dc.fillWithColor(x - 2, y, 5, 1, AUTO_TEXT);
			if( e.collapseState == 2 )
				dc.fillWithColor(x, y - 2, 1, 5, AUTO_TEXT);
		}
	}

	/* Whether a selected area takes in the row (or column): its heading is shaded. */
	private static boolean isSelected(SelectionModel selection, int index, boolean row)
	{
		if( selection == null )
			return false;
		// Any area that covers the index counts, whatever it covers on the other axis.
		for( int k = selection.getAreaCount(); k-- > 0; )
		{
			CellArea a = selection.getAreaConst(k);
			if( row ? index >= a.getRow1() && index <= a.getRow2() : index >= a.getCol1() && index <= a.getCol2() )
				return true;
		}
		return false;
	}

	/*
	 * Paints the formatted value of one cell in its font, colour and alignment. Text that does not
	 * fit spills into the empty cells beside it unless it wraps; a merged area shows the value of
	 * its first cell across the whole area.
	 */
	private void paintCell(CellValue[][] cells, int[] rows, int[] cols, int i, int j, boolean draw)
	{
		CellValue v = cells[i][j];
		CellFormat f = v.format;
		if( f == null || !v.isValue() )
			return;
		HeaderEntry[] rowPages = m_rowList.pages, colPages = m_colList.pages;
		int nCols = cols.length;
		int left = colPages[j].start, top = rowPages[i].start;
		int right = colPages[j].end, bottom = rowPages[i].end;
		CellRange2 merged = f.m_bMergeCells ? v.list : null;
		if( merged != null )
		{
			// Only the area's top-left cell paints, across the whole area.
			if( merged.getRow1() != rows[i] || merged.getCol1() != cols[j] )
				return;
			m_colList.locate(merged.getCol1(), merged.getCol2(), true);
			m_rowList.locate(merged.getRow1(), merged.getRow2(), true);
			left = (int) m_colList.getLocatedStart();
			right = (int) m_colList.getLocatedEnd();
			top = (int) m_rowList.getLocatedStart();
			bottom = (int) m_rowList.getLocatedEnd();
		}

		textBuffer.resetFormat();
		textBuffer.m_iColor = 0;
		boolean hasText;
		// Order: formulas the paint info marks, then zeros hidden on screen by the view setting,
		// then the cell's number format, else the default text.
		if( v.isFormula() && v.isText() && paintInfo != null && paintInfo.isCellMarked(i, j) )
		{
			// formulas shown as formulas: the text is already the formula
			textBuffer.append(v.m_text);
			hasText = true;
		}
		else if( v.isNumber() && v.isZero() && !printing && view != null
				&& !view.getSheetViewInfo().isShowZeroValues() )
			hasText = false;
		else if( f.m_valueFormat != null )
			hasText = f.m_valueFormat.format(sheet.getGroup(), v, textBuffer);
		else
		{
			v.getFormattedText(textBuffer, sheet.getGroup());
			hasText = true;
		}
		// A merged area never spills, so it has no pass-0 lines to clear.
		if( !hasText || textBuffer.m_nLength == 0 || textPainter == null || (!draw && merged != null) )
			return;

		if( f.m_font != null )
			dc.setFont(f.m_font, fontScale(), dc.getLogPixelsY());
		int textColor = monochrome ? AUTO_TEXT
				: f.m_font != null ? deviceColor(f.m_font.getColor(), AUTO_TEXT) : AUTO_TEXT;
		// a colour of the number format: [ColorN] is the Nth colour of the book's palette
		if( !monochrome && textBuffer.m_bIsColorIndex )
			textColor = 0xFF000000 | (palette.getRGB(textBuffer.m_iColor + 7) & 0xFFFFFF);
		else if( !monochrome && textBuffer.m_iColor > 0 && textBuffer.m_iColor < FORMAT_COLORS.length )
			textColor = 0xFF000000 | FORMAT_COLORS[textBuffer.m_iColor];
		// Palette colours are offset by 7: index 1 reads palette entry 8. Named colours take
		// indexes 1 to 7, and 0 keeps the font colour.
		dc.setTextColor(textColor);

		int h = f.getHorizontalAlignment();
		// General alignment goes by value type: text as 1 (spills right), numbers as 3 (spills
		// left), others as 2 (both sides).
		if( h == 0 )
			h = v.isText() ? 1 : v.isNumber() ? 3 : 2;
		long flags;
		switch( h )
		{
		case 2: case 6: case 7: flags = 0x2L; break;
		case 3: flags = 0x4L; break;
		case 5: flags = 0x8L | 0x100L; break;
		default: flags = 0x1L; break;
		}
		switch( f.m_eVAlignment )
		{
		case 1: flags |= 0x20L; break;
		case 2: flags |= 0x40L; break;
		default: flags |= 0x10L; break;
		}
		// A line break in the text wraps it even when the format does not.
		boolean wrap = f.m_bWrap || textBuffer.findCRLF(0) >= 0;
		if( wrap )
			flags |= 0x100L;
		if( f.m_eOrientation != 0 )
			flags |= app.richtext.DeviceContext.getRotationValue(f.m_eOrientation);

		// a number too wide for its cell shows fewer digits in General, else a row of #; a fill
		// character of the format repeats to fill the cell
		if( !v.isText() && !wrap && f.m_eOrientation == 0 )
		{
			int avail = right - left - 2 * paddingX;
			int textWidth = dc.getTextWidth(textBuffer.m_chars, 0, textBuffer.m_nLength);
			while( textWidth > avail && textBuffer.m_bIsGeneral && textBuffer.shrinkGeneralFormattedString() )
				textWidth = dc.getTextWidth(textBuffer.m_chars, 0, textBuffer.m_nLength);
			// Still too wide, the number becomes as many # as fit, at least one: 60 px of room
			// with a 7 px # gives 8.
			if( textWidth > avail && v.isNumber() )
			{
				int n = Math.max(1, avail / Math.max(1, dc.getTextWidth('#')));
				textBuffer.clear();
				for( int k = 0; k < n; k++ )
					textBuffer.append('#');
			}
			else if( textBuffer.m_cFillChar != '\0' )
			{
				// The fill character repeats over the free width: 30 px free with 6 px characters
				// inserts 5.
				int n = (avail - textWidth) / Math.max(1, dc.getTextWidth(textBuffer.m_cFillChar));
				if( n > 0 )
					textBuffer.insertFillChar(n);
			}
		}

		// a value that does not fit spills over the empty cells on the side it runs to
		int clipLeft = left, clipRight = right;
		if( merged == null && !wrap && f.m_eOrientation == 0 && (h == 1 || h == 2 || h == 3) )
		{
			// Padding counts on both sides, so spill starts once text plus 2 * paddingX exceeds
			// the cell.
			int textWidth = dc.getTextWidth(textBuffer.m_chars, 0, textBuffer.m_nLength) + 2 * paddingX;
			if( textWidth > right - left && v.isText() )
			{
				boolean toRight = h != 3, toLeft = h != 1;
				int need = textWidth - (right - left);
				// Centred text needs half the excess on each side, rounded up: 7 px over needs 4.
				if( h == 2 )
					need = (need + 1) / 2;
				// Spill stops at a cell holding a value, at a merged cell, or at the last laid out
				// column.
				for( int k = j + 1; toRight && k < nCols && clipRight - right < need; k++ )
				{
					if( cells[i][k].isValue() || (cells[i][k].format != null && cells[i][k].format.m_bMergeCells) )
						break;
					clipRight = colPages[k].end;
				}
				for( int k = j - 1; toLeft && k >= 0 && left - clipLeft < need; k-- )
				{
					if( cells[i][k].isValue() || (cells[i][k].format != null && cells[i][k].format.m_bMergeCells) )
						break;
					clipLeft = colPages[k].start;
				}
				if( h == 1 )
					right = clipRight;
				else if( h == 3 )
					left = clipLeft;
				else
				{
					// Centred text widens evenly, by the smaller free room of the two sides.
					int spare = Math.min(clipRight - right, left - clipLeft);
					left -= spare;
					right += spare;
					clipLeft = left;
					clipRight = right;
				}
			}
		}
		if( !draw )
		{
			// Clears the vertical lines the spill crosses, then returns without drawing.
			for( int x = j + 1; x < nCols && colPages[x].start <= clipRight; x++ )
				borders.clearDefaultX(x, i);
			for( int x = j; x > 0 && colPages[x - 1].end >= clipLeft; x-- )
				borders.clearDefaultX(x, i);
			return;
		}
		int indent = f.getIndent();
		// Each indent level is 3 average character widths, taken from the side the text aligns to.
		int indentWidth = indent > 0 ? indent * 3 * dc.getAverageCharWidth() : 0;
		cellRect.set(left + paddingX + (h == 1 ? indentWidth : 0), top + paddingY,
				right - paddingX - (h == 3 ? indentWidth : 0), bottom);
		// The text box is the padded cell, and the clip is the cell with its spill. Text past the
		// spill is cut off.
		textRect.set(clipLeft, top, clipRight, bottom);
		dc.saveClip(textRect);
		dc.drawText(textBuffer, cellRect, flags, v.textRuns);
		dc.restoreClip();
	}

	/* Frames the selected areas and the active cell from the view's paint info. */
	private void paintSelection(HeaderEntry[] rowPages, int nRows, HeaderEntry[] colPages, int nCols)
	{
		// Twice the line width, at least 2: 96 dpi gives 2, 192 gives 4.
		int w = Math.max(2, lineWidth * 2), hgt = Math.max(2, lineHeight * 2);
		for( int i = 0; i < nRows; i++ )
		{
			for( int j = 0; j < nCols; j++ )
			{
				// bit 0: in a selected area; the other bits tell the sides that lie inside it
				int code = paintInfo.getBorderIndex(i, j, false);
				if( (code & 1) == 0 )
					continue;
				int l = colPages[j].start - 1, t = rowPages[i].start - 1;
				int r = colPages[j].end, b = rowPages[i].end;
				// A side is framed only where the neighbour lies outside the area, so adjoining
				// selected cells show one outline.
				if( (code & 0x2) == 0 )
					dc.fillWithColor(l, t - hgt / 2 + 1, r - l + 1, hgt, SELECTION_COLOR);
				if( (code & 0x8) == 0 )
					dc.fillWithColor(l, b - hgt / 2, r - l + 1, hgt, SELECTION_COLOR);
				if( (code & 0x4) == 0 )
					dc.fillWithColor(l - w / 2 + 1, t, w, b - t + 1, SELECTION_COLOR);
				if( (code & 0x10) == 0 )
					dc.fillWithColor(r - w / 2, t, w, b - t + 1, SELECTION_COLOR);
			}
		}
	}

	/* An anchor for a rectangle of the pane: the cells under its corners with the offsets into them. */
	public Boundable getClientAnchor(Boundable previous, long left, long top, long right, long bottom)
	{
		DrawingAnchor anchor = previous instanceof DrawingAnchor
				? (DrawingAnchor) ((DrawingAnchor) previous).clone(null) : new DrawingAnchor();
		m_colList.computeRCFromLPos(left, rcOut, offOut, (short) 0);
		int col1 = rcOut[0];
		short dx1 = offOut[0];
		m_colList.computeRCFromLPos(right, rcOut, offOut, (short) 0);
		int col2 = rcOut[0];
		short dx2 = offOut[0];
		m_rowList.computeRCFromLPos(top, rcOut, offOut, (short) 0);
		int row1 = rcOut[0];
		short dy1 = offOut[0];
		// row2 and its offset are read straight from the out slots of this last call.
		m_rowList.computeRCFromLPos(bottom, rcOut, offOut, (short) 0);
		anchor.setRow1(row1);
		anchor.setCol1(col1);
		anchor.setRow2(rcOut[0]);
		anchor.setCol2(col2);
		anchor.m_nC1 = dx1;
		anchor.m_nC2 = dx2;
		anchor.m_nR1 = dy1;
		anchor.m_nR2 = offOut[0];
		return anchor;
	}

	/* The pane rectangle of an anchor; offsets are 1024ths of a column and 256ths of a row. */
	public void getRect(Boundable a, LongRect rect)
	{
		DrawingAnchor anchor = (DrawingAnchor) a;
		rect.left = edge(m_colList, anchor.getCol1(), anchor.m_nC1, 1024);
		rect.right = edge(m_colList, anchor.getCol2(), anchor.m_nC2, 1024);
		rect.top = edge(m_rowList, anchor.getRow1(), anchor.m_nR1, 256);
		rect.bottom = edge(m_rowList, anchor.getRow2(), anchor.m_nR2, 256);
	}

	private static long edge(HeaderList list, int index, int offset, int units)
	{
		list.locate(index, index, false);
		long start = (long) list.getLocatedStart();
		long size = (long) list.getLocatedEnd() - start + 1;
		// Rounded to the nearest pixel: offset 512 in a 64-pixel column gives start + 32.
		return start + (size * offset + units / 2) / units;
	}

	public void getDocBounds(IntRect rect)
	{
		getCellAreaClipRect(rect);
	}

	public void getDocBounds(LongRect rect)
	{
		rect.set(m_colList.lastPos + 1, m_rowList.lastPos + 1, m_colList.maxPos, m_rowList.maxPos);
	}

	public void getDrawingClipRect(IntRect rect)
	{
		getCellAreaClipRect(rect);
	}

	public boolean isInDrawingClient(int x, int y)
	{
		return x > m_colList.lastPos && x < m_colList.maxPos && y > m_rowList.lastPos && y < m_rowList.maxPos;
	}

	public boolean isInView(Boundable anchor, int margin, double zoom)
	{
		LongRect r = new LongRect();
		getRect(anchor, r);
		// The margin widens the pane on all sides and scales with zoom. A zoom of 0 or below
		// counts as 1.
		long m = (long) (margin * (zoom > 0 ? zoom : 1.0));
		return r.right + m > m_colList.lastPos && r.left - m < m_colList.maxPos
				&& r.bottom + m > m_rowList.lastPos && r.top - m < m_rowList.maxPos;
	}

	/* Paints the text of a text box inside its rectangle. */
	public void paintTextbox(DeviceContext dc, TextObject text, IntRect rect)
	{
		String s = text == null ? null : text.getText();
		if( dc == null || s == null || s.isEmpty() )
			return;
		cellRect.set(rect.left + paddingX, rect.top + paddingY, rect.right - paddingX, rect.bottom - paddingY);
		// Only the text's first font is used for the whole box.
		if (text.getMFText().getNumFonts() > 0)
			dc.setFont(text.getMFText().getFont(0));
		dc.saveClip(rect);
		dc.drawText(new MutableText(s), cellRect, 0L);
		dc.restoreClip();
	}

	/**
	 * Scrolls a chart sheet: the chart is moved inside the pane by whole steps, within the
	 * scrollbar's range.
	 */
	public class ChartPainter
	{
		private int scrollX;
		private int scrollY;

		public void scroll(boolean vertical, int action, int value, int step, int min, int max)
		{
			int pos = vertical ? scrollY : scrollX;
			switch( action )
			{
			case 0: pos -= step; break;
			case 1: pos += step; break;
			default: pos = value; break;
			}
			// Action 0 steps back, 1 steps forward, and anything else jumps to value. The result
			// always stays within min..max.
			pos = Math.max(min, Math.min(max, pos));
			if( vertical )
				scrollY = pos;
			else
				scrollX = pos;
			// The whole pane is repainted even when the position did not change.
			if( view != null )
				view.invalidate(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		}

		public void updateScrollbars(ScrollBar horizontal, ScrollBar vertical)
		{
			horizontal.setValue(scrollX);
			vertical.setValue(scrollY);
		}
	}
}
