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
import sheet.core.SheetException;

/**
 * Paints one pane of a sheet: the cells with their text, the grid lines and the selection frame.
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

	public int scale;
	public int zoomScale = 100;
	public int layoutCount;
	public int logPixelsX = 96;
	public int logPixelsY = 96;
	public int devPixelsY = 96;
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
	private final CellRange2 selArea = new CellRange2();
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
	public void init(Sheet sheet, WorkbookView2 bookView, SheetView view, ChartSetup adapter,
			boolean printing, boolean printMode)
	{
		this.sheet = sheet;
		this.view = view;
		this.printing = printing;
		// a printed layout ends each run of cells at a page break
		m_colList.manualBreaks = printing;
		m_rowList.manualBreaks = printing;
		if( view != null )
		{
			book = view.book;
			if( palette == null )
				palette = view.getPalette();
			if( !printing )
			{
				scale = view.getSheetViewInfo().getScale();
				m_rowList.setFirstIndex(view.getSheetViewInfo().getTopRowInPane(pane));
				m_colList.setFirstIndex(view.getSheetViewInfo().getLeftColInPane(pane));
			}
		}
		if( printing )
			scale = zoomScale;
		if( sheet != null )
		{
			SheetViewState state = view != null ? view.getSheetViewInfo() : sheet.getHeadlessSheetViewInfo();
			HeadingVisibility headings = printing ? sheet.getPrintInfo() : state;
			rowSizer = new RowColSizer(0, sheet, state, headings, true, null);
			colSizer = new RowColSizer(0, sheet, state, headings, false, sheet.m_book.getTextLayout());
			primarySizer = rowSizer;
			secondarySizer = colSizer;
		}
		headingFlags = 0;
		if( view != null )
		{
			if( view.getSheetViewInfo().isShowColHeading() )
				headingFlags |= 1;
			if( view.getSheetViewInfo().isShowRowHeading() )
				headingFlags |= 2;
		}
		invalidate();
	}

	public void setDeviceContext(DeviceContext dc)
	{
		this.dc = dc;
		this.textPainter = dc;
		if( dc != null )
		{
			logPixelsX = dc.getLogPixelsX();
			logPixelsY = dc.getLogPixelsY();
			devPixelsY = logPixelsY;
			if( scale != 0 )
				dc.setScale(scale);
			lineWidth = Math.max(1, logPixelsX / 96);
			lineHeight = Math.max(1, logPixelsY / 96);
		}
	}

	public void setClipBounds(int left, int top, int width, int height)
	{
		bounds.set(left, top, left + width, top + height);
		clipRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
		m_colList.maxPos = bounds.right;
		m_rowList.maxPos = bounds.bottom;
	}

	public void setBounds(Frame2 rect)
	{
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
			++layoutCount;
		}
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
		dc = null;
	}

	public void invalidate()
	{
		m_colList.invalidateLayout();
		m_rowList.invalidateLayout();
	}

	public void reset()
	{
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
		if( dc != null && scale != 0 )
			dc.setScale(scale);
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

	public int rangeToPixels(int row1, int col1, int row2, int col2, IntRect rect,
			boolean clipRows, boolean clipCols)
	{
		return getRangeRect(row1, col1, row2, col2, rect, clipRows, clipCols) ? 1 : 0;
	}

	/* Cell positions with pixel offsets inside the cells to a rectangle. */
	public int rangeToPos(int row1, short dy1, int col1, short dx1, int row2, short dy2,
			int col2, short dx2, IntRect rect)
	{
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

	/* An object's position given in cells with fractions (column.fraction, row.fraction). */
	public int rangeToPos(ObjectBounds pos, IntRect rect)
	{
		int c1 = (int) pos.left, r1 = (int) pos.top, c2 = (int) pos.right, r2 = (int) pos.bottom;
		if( !m_colList.hitRange(c1, c1, false) )
			return 0;
		rect.left = fraction(m_colList, pos.left - c1);
		if( !m_colList.hitRange(c2, c2, false) )
			return 0;
		rect.right = fraction(m_colList, pos.right - c2);
		if( !m_rowList.hitRange(r1, r1, false) )
			return 0;
		rect.top = fraction(m_rowList, pos.top - r1);
		if( !m_rowList.hitRange(r2, r2, false) )
			return 0;
		rect.bottom = fraction(m_rowList, pos.bottom - r2);
		return 1;
	}

	private static int fraction(HeaderList list, double f)
	{
		return list.hitStart + (int) ((list.hitEnd - list.hitStart) * f + 0.5);
	}

	/* Paints the cells, grid lines and selection frame that fall in the given area. */
	public void paint(int left, int top, int width, int height)
	{
		if( dc == null || sheet == null )
			return;
		int right = left + width, bottom = top + height;
		int firstRow = m_rowList.getModelPos(), lastRow = m_rowList.getLastIndex();
		int firstCol = m_colList.getModelPos(), lastCol = m_colList.getLastIndex();
		int cellLeft = m_colList.lastPos + 1, cellTop = m_rowList.lastPos + 1;
		int cellRight = Math.min(right, m_colList.maxEnd + 1);
		int cellBottom = Math.min(bottom, m_rowList.maxEnd + 1);

		dc.saveClip(new IntRect(Math.max(left, cellLeft), Math.max(top, cellTop), cellRight, cellBottom));
		boolean grid = printing ? sheet.getPrintInfo().isShowGridLines()
				: view == null || view.getSheetViewInfo().isShowGridLines();
		for( int r = firstRow; r <= lastRow; r++ )
		{
			if( !m_rowList.hitRange(r, r, true) )
				continue;
			int rTop = m_rowList.hitStart, rBottom = m_rowList.hitEnd;
			if( rBottom < top || rTop > bottom )
				continue;
			for( int c = firstCol; c <= lastCol; c++ )
			{
				if( !m_colList.hitRange(c, c, true) )
					continue;
				int cLeft = m_colList.hitStart, cRight = m_colList.hitEnd;
				if( cRight < left || cLeft > right )
					continue;
				paintCell(r, c, cLeft, rTop, cRight, rBottom);
			}
			if( grid )
				dc.drawLine(cellLeft, rBottom, cellRight, rBottom);
		}
		if( grid )
		{
			for( int c = firstCol; c <= lastCol; c++ )
			{
				if( m_colList.hitRange(c, c, true) )
					dc.drawLine(m_colList.hitEnd, cellTop, m_colList.hitEnd, cellBottom);
			}
		}
		if( !printing && view != null )
			paintSelection();
		dc.restoreClip();
	}

	/* Frames each area of the pane's selection. */
	private void paintSelection()
	{
		SelectionModel sel = view.getSheetViewInfo().getSelection(pane);
		if( sel == null )
			return;
		for( int i = 0; i < sel.getAreaCount(); i++ )
		{
			sel.getArea(i, selArea);
			if( !getRangeRect(selArea.getRow1(), selArea.getCol1(), selArea.getRow2(), selArea.getCol2(),
					selRect, true, true) )
				continue;
			dc.drawLine(selRect.left, selRect.top, selRect.right, selRect.top);
			dc.drawLine(selRect.right, selRect.top, selRect.right, selRect.bottom);
			dc.drawLine(selRect.right, selRect.bottom, selRect.left, selRect.bottom);
			dc.drawLine(selRect.left, selRect.bottom, selRect.left, selRect.top);
		}
	}

	private void paintCell(int row, int col, int left, int top, int right, int bottom)
	{
		String text;
		try
		{
			text = sheet.getFormattedText(row, col);
		}
		catch( SheetException e )
		{
			// a cell whose value cannot be formatted is painted blank
			return;
		}
		if( text == null || text.isEmpty() || textPainter == null )
			return;
		cellRect.set(left + paddingX, top + paddingY, right - paddingX, bottom - paddingY);
		textPainter.drawText(new MutableText(text), cellRect, 0L);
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
			pos = Math.max(min, Math.min(max, pos));
			if( vertical )
				scrollY = pos;
			else
				scrollX = pos;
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
