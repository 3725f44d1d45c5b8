/*
 * Prints one worksheet page by page. The constructor collects the print area, print titles and
 * page overlays while the shared sheet view is switched to this sheet. calculatePageCount splits
 * each print area into column and row spans that fit inside the margins, and print then selects
 * one page's spans, draws header and footer, paints the cells and finishes with the overlays.
 * calculatePageCount must run before getPageCount, getNumPages or print, because pageCount starts
 * at -1 and the page spans are only built there. Header and footer text is parsed from an
 * ampersand code string into left, center and right sections, each with its own font runs.
 */
package app.sheet;

import app.drawing.ClientPainter;
import app.drawing.ClientPainterHost;
import app.drawing.Renderer;

import app.printing.DocumentPrintJob;
import app.printing.PageOverlay;
import app.printing.PrintDriverSettings;

import app.richtext.DeviceContext;
import app.richtext.Font;
import app.richtext.FontRuns;
import app.richtext.IntRect;

import sheet.core.CellValue;
import sheet.core.ExcelDateTime;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.SheetException;
import sheet.core.StringParser;

import java.util.ArrayList;

public class WorkSheetPrinter implements ClientPainterHost, PrintableSheet {

	/**
	 * Locks the sheet view and points it at this sheet while the painter and overlays are built;
	 * the finally block restores the previous sheet and releases the lock even when a step throws.
	 * An explicit range replaces the sheet's own print region.
	 */
	protected WorkSheetPrinter(SheetPrintSettings settings, Sheet sheet, CellRange2 range) throws SheetException {
		this.settings = settings;
		this.sheet = sheet;
		painter = new GridPainter();

		SheetView sheetView = settings.getSheetView();
		sheetView.getLock();
		Sheet lastSheet = sheetView.getSheet();
		sheetView.setSheet(this.sheet);

		try {
		printArea.clear();

		if (range != null) {
			printArea.add(range);

		} else {
			this.sheet.getPrintRegion(printArea, settings.isPrinting());
		}

		this.sheet.getPrintTitles(printTitles);
		painter.init(this.sheet, sheetView.getBookViewInfo(), sheetView, sheetView.getAdapter(), true, true);

		// The sheet's print settings override the painter's colour mode and zoom; with fit-to-page
		// a zero scale becomes 100, the value calculatePageCount then lowers step by step.
		painter.monochrome = this.sheet.getPrintInfo().m_bNoColor;
		painter.zoomScale = this.sheet.getPrintInfo().m_sScale;

		if (this.sheet.getPrintInfo().m_bFitToPage) {
			painter.fitToPage();
			if (painter.zoomScale == 0) {
				painter.zoomScale = 100;
			}
		}

		sheetView.createOverlaysForPrinter();

		PageOverlay sig;

		// Each view overlay may supply a printer for this job; an overlay that returns null takes
		// no part in printing.
		for (int i = sheetView.overlayIter(); i >= 0; i = sheetView.overlayIter(i)) {
			if ((sig = sheetView.getOverlay(i).createPrinter(
				this.sheet.getPrintInfo(),
				settings.isUsingInches(),
				settings.getPrintTarget(),
				this)) != null) {

				overlays.add(sig);
			}
		}

		} finally {
		sheetView.setSheet(lastSheet);
		sheetView.releaseLock();
		}
	}

	public WorkSheet getSheet() { return sheet; }

	public int getNumPages(Renderer r) {
		return getPageCount();
	}

	public ClientPainter getClientPainter() {
		return painter;
	}

	public IntRect getPrintRect() {
		return painter.printRect;
	}

	public IntRect getPrintClipRect() {
		return clipRect;
	}

	public PrintDriverSettings getPrintInfo() {
		return sheet.getPrintInfo();
	}

	public boolean isChartSheet() {
		return false;
	}

	public int getPageCount() {
		// pageCount starts at -1, so this fails until calculatePageCount has stored a count.
		if (pageCount < 0) {
			throw new AssertionError("assertion:page count not initialized");
		}

		return pageCount;
	}

	public void calculatePageCount(Renderer renderer) {
		if (painter == null) {
			throw new AssertionError();
		}

		// Page counts of all areas are summed: an area two column spans wide and three row spans
		// tall adds six. No print area, or margins leaving no width or height, gives zero pages.
		if (printArea.getAreaCount() == 0) {
			pageCount = 0;
			return;
		}

		measurePage(renderer);

		if (marginRect.left >= marginRect.right || marginRect.top >= marginRect.bottom) {
			pageCount = 0;
			return;
		}

		// The usable width and height between the margins become both the painter's print
		// rectangle and the maxPos limits of the column and row layouts.
		painter.printRect.right = painter.m_colList.maxPos = marginRect.right - marginRect.left;
		painter.printRect.bottom = painter.m_rowList.maxPos = marginRect.bottom - marginRect.top;

		for (;;) {
			int pageCount = 0, rowCount = 0, colCount = 0;

			// A fresh array on each pass gives every area new span lists, so spans built at an
			// earlier zoom never carry over.
			areaPages = new PrintAreaPages[printArea.getAreaCount()];

			// register the print title rows and columns

			CellRange2 range;

			for (int i = 0; i < printTitles.getAreaCount(); i++) {
				range = printTitles.getArea(i);

				// Whole-row titles are registered as the row layout's repeat range and
				// whole-column titles as the column layout's; a title range that is neither is
				// ignored.
				if (range.isWholeRows()) {
					painter.m_rowList.setRepeatRange(range.getRow1(), range.getNrRows());

				} else if (range.isWholeCols()) {
					painter.m_colList.setRepeatRange(range.getCol1(), range.getNrCols());
				}
			}

			// loop through the discontiguous print areas

			for (int i = 0; i < printArea.getAreaCount(); i++) {
				PrintAreaPages region = areaPages[i];

				if (region == null) {
					areaPages[i] = region = new PrintAreaPages();
				}

				range = printArea.getArea(i);

				try {
					fillPageRange(painter.m_colList, region.colSpans, range.getCol1(), range.getCol2());
					fillPageRange(painter.m_rowList, region.rowSpans, range.getRow1(), range.getRow2());

				} catch (SheetException e) {
					throw new AssertionError("assertion: exception when calculating print page count");
				}

				// rowCount and colCount keep the largest span counts of any single area, which the
				// fit-to-page check compares with the requested page height and width.
				if (region.rowSpans.getSize() > rowCount) {
					rowCount = region.rowSpans.getSize();
				}

				if (region.colSpans.getSize() > colCount) {
					colCount = region.colSpans.getSize();
				}

				region.pageCount = region.colSpans.getSize() * region.rowSpans.getSize();
				pageCount += region.pageCount;
			}

			// if fit to select pages > available paper, shrink a little and try again

			if (painter.zoomScale > 10 && this.sheet.getPrintInfo().m_bFitToPage &&
				((this.sheet.getPrintInfo().m_iFitHeight >= 1 && rowCount > this.sheet.getPrintInfo().m_iFitHeight) ||
				(this.sheet.getPrintInfo().m_iFitWidth >= 1 && colCount > this.sheet.getPrintInfo().m_iFitWidth))) {

				// Example: fit to 1 page wide with an area needing 2 column spans lowers the scale
				// by one, rescales and recomputes everything; the loop ends once the spans fit or
				// the scale has dropped to 10.
				painter.zoomScale--;
				painter.rescale();
				continue;
			}

			// Only the final pass stores its total in the field; inside the loop the local
			// pageCount shadows it.
			this.pageCount = pageCount;
			break;
		}
	}

	// Split a print area into pages

	private void fillPageRange(PageBreakLayout layout, PageSpanList list, int start, int end) throws SheetException {
		// Walks from start to end, skipping indexes the layout reports as not visible. For each
		// visible start it relays out from there, records one span from the model index to the
		// last break, then continues after that break. A break before start would not advance the
		// walk, so it fails; an out-of-range or reversed range fails too.
		if (start >= 0 && end <= layout.lastIndex && start <= end) {
			layout.setModelLimit(end);

			while (start <= end) {
				if (!layout.isVisibleRow(start)) {
					start++;
					continue;
				}

				layout.markDirtyFrom(start);
				layout.rebuildPages();
				list.addSpan(layout.model.getIndex(), layout.lastBreakIdx);

				if (layout.lastBreakIdx < start) {
					throw new AssertionError();
				}

				start = layout.lastBreakIdx + 1;
			}

		} else {
			throw new AssertionError();
		}
	}

	public int print(Renderer renderer, int iPage, int nPages) {
		// The view lock is released in finally whatever happens while drawing.
		settings.lockView();

		try {
			settings.getSheetView().layoutView();

			try {
				// Any failure of this row height query is swallowed so printing continues.
				settings.getWorkbookView().getRowHeight(0);

			} catch (Throwable e) { }

			// The sheet view points at this sheet only while the page and its overlays are drawn,
			// then goes back to the previous sheet.
			Sheet lastSheet = settings.getSheetView().getSheet();

			settings.getSheetView().setSheet(sheet);
			int result = printSheet(renderer, iPage, nPages);
			printOverlays(renderer, iPage);

			settings.getSheetView().setSheet(lastSheet);

			return result;
		}
		finally {
			settings.unlockView();
		}
	}

	private void printOverlays(DeviceContext dc, int page) {

		for (PageOverlay overlay : (ArrayList<PageOverlay>) overlays) {
			overlay.print(dc, page);
		}
	}

	/**
	 * Measures the page and selects its spans, then draws the header at the header margin (at
	 * least 0) and the footer at page height minus the footer margin (at most page height) before
	 * painting cells from the margin origin. Returns 0 in every case.
	 */
	private int printSheet(Renderer renderer, int iPage, int nPages) {
		measurePage(renderer);
		positionPage(iPage);

		int y;

		y = DocumentPrintJob.inch2DevY(renderer, sheet.getPrintInfo().getHeaderMargin());
		if (y < 0) {
			y = 0;
		}
		int lastPage = settings.getEndPage();
		drawHeaderFooter(pageRect, true, y, this.sheet.getPrintInfo().header, nPages, lastPage + 1);
		y = pageHeight - DocumentPrintJob.inch2DevY(renderer, this.sheet.getPrintInfo().getFooterMargin());

		if (y > pageHeight) {
			y = pageHeight;
		}

		drawHeaderFooter(pageRect, false, y, this.sheet.getPrintInfo().footer, nPages, lastPage + 1);

		painter.prepare(71);

		// rect covers the painted grid up to the layouts' maxEnd; centering adds half the gap to
		// the print rectangle, e.g. print width 1000 and grid width 800 shift x by 100.
		IntRect rect = new IntRect(0, 0, painter.m_colList.maxEnd + 1, painter.m_rowList.maxEnd + 1);
		int x;

		x = marginRect.left;
		y = marginRect.top;

		// center if needed

		if (this.sheet.getPrintInfo().m_bHCenter) {
			x += (painter.printRect.right - rect.right) / 2;
		}

		if (this.sheet.getPrintInfo().m_bVCenter) {
			y += (painter.printRect.bottom - rect.bottom) / 2;
		}

		renderer.setViewportOrg(x, y);

		// The clip starts as the grid; with headings shown its left or top edge moves to one past
		// the layout's lastPos.
		clipRect.copy(rect);

		if (this.sheet.getPrintInfo().isShowRowHeading()) {
			clipRect.left = painter.m_colList.lastPos + 1;
		}

		if (this.sheet.getPrintInfo().isShowColHeading()) {
			clipRect.top = painter.m_rowList.lastPos + 1;
		}

		painter.paint(painter.printRect.left, painter.printRect.top, painter.printRect.getWidth(), painter.printRect.getHeight());

		// when gridlines or headings are shown, frame the printed area

		if (this.sheet.getPrintInfo().isShowGridLines() || this.sheet.getPrintInfo().isShowRowHeading() || this.sheet.getPrintInfo().isShowColHeading()) {
			// Four filled bars frame the grid: top and bottom take the vertical margin as
			// thickness, left and right the horizontal one, each starting half a margin outside
			// the grid and trimmed by the padding.
			int mX = painter.marginX, mY = painter.marginY, pX = painter.paddingX, pY = painter.paddingY;

			// draw the page border

			renderer.blackness(rect.left - mX / 2, rect.top - mY / 2,
				rect.right - rect.left + (mX - pX), mY);

			renderer.blackness(rect.left - mX / 2, rect.bottom - pY,
				rect.right - rect.left + (mX - pX), mY);

			renderer.blackness(rect.left - mX / 2, rect.top - mY / 2,
				mX, rect.bottom - rect.top + (mY - pY));

			renderer.blackness(rect.right - pX, rect.top - mY / 2,
				mX, rect.bottom - rect.top + (mY - pY));
		}

		return 0;
	}

	// select the column and row spans of the given page

	private void positionPage(int nPage) {
		if (painter == null) {
			throw new AssertionError();
		}

		// find the proper print area and get page offset within it

		int iRegion = 0;

		// Subtracts each area's page count until the index falls inside one, e.g. areas of 4 and 6
		// pages put page 5 at index 1 of the second area.
		while (!(nPage < areaPages[iRegion].pageCount)) {
			nPage -= areaPages[iRegion].pageCount;
			iRegion++;
		}

		// calculate the row_index and the column_index

		PrintAreaPages pages = areaPages[iRegion];

		int nRowIndex;
		int nColIndex;

		// Left-to-right order runs across the column spans first: with 3 column spans, index 4 is
		// row span 1, column span 1; otherwise pages run down the row spans first.
		if (this.sheet.getPrintInfo().m_bLeftToRight) {
			nRowIndex = nPage / pages.colSpans.getSize();
			nColIndex = nPage % pages.colSpans.getSize();

		} else {/* top-to-bottom */
			nRowIndex = nPage % pages.rowSpans.getSize();
			nColIndex = nPage / pages.rowSpans.getSize();
		}

		// now position output on the page

		PageSpan span = pages.colSpans.getSpan(nColIndex);
		// Each layout is relaid out from the span's first index and limited to its last, so the
		// following paint covers this page's columns and rows.
		painter.m_colList.markDirtyFrom(span.first);
		painter.m_colList.setModelLimit(span.last);

		span = pages.rowSpans.getSpan(nRowIndex);
		painter.m_rowList.markDirtyFrom(span.first);
		painter.m_rowList.setModelLimit(span.last);
	}

	private void drawHeaderFooter(IntRect rect, boolean bHeader, int y, String pszToken, int nPages, int nMaxPages) {
		// Page numbers start at 1 when auto numbering is on, otherwise at the configured first
		// page number.
		// A range given last page first is numbered from its lower end, as PrintJob prints it.
		int first = settings.getEndPage() >= 0 ? Math.min(settings.getStartPage(), settings.getEndPage()) : settings.getStartPage();
		// Example: nPages 2 with a first page of 0 gives 3 under auto numbering, or 12 with a
		// start page number of 10.
		int nPage = nPages - first +
			(this.sheet.getPrintInfo().isAutoPageNumbering() ? 1 : this.sheet.getPrintInfo().getStartPageNumber());

		StringParser parser = this.sheet.getBook().getGroup().getStringParser(pszToken);

		// Buffers are allocated once and refilled on each call; each section's runs start from a
		// copy of the book's default font.
		if (fontRuns == null) {
			textBuffers = new MutableText[3];
			fontRuns = new FontRuns[3];
		}

		for (int i=0; i < 3; i++) {
			textBuffers[i] = new MutableText();
			fontRuns[i] = new FontRuns();
			fontRuns[i].setFont((Font)this.sheet.getBook().getDefaultFont().clone(this.sheet.getBook().getNullCopyInfo()));
		}

		boolean mustGet = true;
		char t;
		int nSection;

		// Text before any &L, &C or &R goes to the center section; switching section clears
		// lastFont, so font toggles restart from the default.
		nSection = 1;					// middle section
		pendingFont = null;
		lastFont = null;

		for (;;) {
			// A NUL character ends the string, an ampersand starts a code, and any other character
			// is appended to the current section.
			t = parser.getNextChar();

			switch (t) {
				case '\0':
					break;

				case '&':
					char command = Character.toUpperCase(parser.getNextChar());
					String itemName;

					switch (command) {
						case '\0':			// get more
							// Backing up makes the next read see the NUL again, which ends the
							// loop.
							parser.backup();
							continue;

						case '\"':
							// In a quoted code each comma ends the font name, and the text after
							// the last comma up to the closing quote is the style; a style other
							// than Regular, Bold, Italic or Bold Italic changes nothing.
							int nStart = parser.m_nNext;		// keep position of next

							// loop until the closing ", an intermediate , ends the font name

							for (;;) {
								t = parser.getNextChar();
								if (t == '\0') {		// EOL, bomb out

								} else if (t == ',') {	// item separator: the text so far is the font name

									if (mustGet) {
										setFontName(parser.getString(nStart, parser.m_nNext - nStart - 1));
									}

									nStart = parser.m_nNext;
									continue;

								} else if (t == '\"') { // done, get the last string

								} else {
									continue;
								}
								break;
							}

							if (t == '\"' && mustGet) {
								// the last item is the font style

								itemName = parser.getString(nStart, parser.m_nNext - nStart - 1);

								if (itemName.equalsIgnoreCase("Regular")) {
									setBold(false);
									setItalic(false);

								} else if (itemName.equalsIgnoreCase("Bold")) {
									setBold(true);
									setItalic(false);

								} else if (itemName.equalsIgnoreCase("Italic")) {
									setBold(false);
									setItalic(true);

								} else if (itemName.equalsIgnoreCase("Bold Italic")) {
									setBold(true);
									setItalic(true);
								}
							}
							break;

						// literal ampersand

						case '&':
							// Field codes (&&, &A, &D, &T, &F, &P) clear mustGet, after which font
							// codes in the same section are ignored until &L, &C or &R sets it
							// again; plain characters and &N leave it unchanged.
							mustGet = false;
							append(nSection, "&");
							break;

						case 'A':			// worksheet name
							append(nSection, this.sheet.getName());
							mustGet = false;
							break;

						case 'B':			// bold
							if (mustGet) {
								// Bold, italic, strikeout and underline toggle against the font of
								// the last appended run, or switch on when the section has none
								// yet.
								setBold(lastFont != null ? !lastFont.m_bBold : true);
							}
							break;

						case 'C':			// center block
							mustGet = true;
							nSection = 1;
							lastFont = null;
							break;

						case 'D':			// date
						case 'T':			// time
							ExcelDateTime dt = new ExcelDateTime();
							NumberFormatSpec format;

							// The current date or time is turned into a serial number and
							// formatted with a workbook value format before being appended.
							if (command == 'D') {					// date
								dt.getDate(
									this.sheet.getBook().getGroup());
								dt.dateToNumber();
								format = ((Workbook)this.sheet.getBook()).getValueFormat(14);

							} else {/* time */
								dt.getTime(
									this.sheet.getBook().getGroup());
								dt.timeToNumber(true);
								format = ((Workbook)this.sheet.getBook()).getValueFormat(
									this.sheet.getBook().getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(false));
							}
							CellValue cellValue = new CellValue();
							cellValue.setValue(dt.m_nNumber);
							FormatBuffer formatBuffer = new FormatBuffer();
							format.format(this.sheet.getBook().getGroup(), cellValue, formatBuffer);
							append(nSection, formatBuffer.toString());
							mustGet = false;
							break;

						case 'E':			// double underline
							break;

						case 'F':			// workbook name
							append(nSection, this.sheet.getBook().getName());
							mustGet = false;
							break;

						case 'H':			// shadow
							break;

						case 'I':			// italics
							if (mustGet) {
								setItalic(lastFont != null ? !lastFont.m_bItalic : true);
							}
							break;

						case 'L':			// left aligned text
							mustGet = true;
							nSection = 0;
							lastFont = null;
							break;

						case 'N':			// total nr of pages
							append(nSection, Integer.toString(nMaxPages));
							break;

						case 'O':			// outline
							break;

						case 'P':
							t = parser.getNextCharWithoutAdvance();
							// An optional signed offset follows: page 3 written as &P+2 prints 5.
							int delta = nPage;
							// an optional signed offset follows the page number code
							if ((t == '-' || t == '+') && parser.clipInt()) {
								delta += parser.m_nInt;
							}
							append(nSection, Integer.toString(delta));
							mustGet = false;
							break;

						case 'R':			// right aligned text
							mustGet = true;
							nSection = 2;
							lastFont = null;
							break;

						case 'S':			// strike through
							if (mustGet) {
								setStrikeout(lastFont != null ? !lastFont.m_bStrikeout : true);
							}
							break;

						case 'U':			// single underline
							if (mustGet) {
								setUnderline(lastFont != null ? !lastFont.m_bUnderline : true);
							}
							break;

						case 'X':			// superscript
							break;

						case 'Y':			// subscript
							break;

						default:			// font size in points
							// Any other code is read back as a number and stored as the point size
							// times 20, so &12 gives a height of 240.
							parser.backup();
							if (parser.clipInt() && mustGet) {
								getPendingFont().m_nHeight = parser.m_nInt * 20;
							}
							break;
					}
					continue;

				default:
					append(nSection, Character.toString(t));
					continue;
			}
			break;
		}

		this.sheet.getBook().getGroup().release(parser);

		// now we have all of the text, draw items

		long nAlign;
		IntRect rectIn;

		// Each non-empty section is drawn inside the page less clipMargin on every side, aligned
		// by its section index; headers take y as their top and footers as their bottom.
		for (int i = 0; i < 3; i++) {
			if (textBuffers[i].getLength() == 0) {
				continue;
			}

			rectIn = new IntRect(rect.left + clipMargin, rect.top + clipMargin, rect.right - clipMargin, rect.bottom - clipMargin);

			switch (i) {
				case 0:
					nAlign = 1L;
					break;

				case 1:
					nAlign = 2L;
					break;

				default:
				case 2:
					nAlign = 4L;
					break;
			}

			if (bHeader) {
				rectIn.top = y;
				nAlign |= 0x10L;

			} else {
				rectIn.bottom = y;
				nAlign |= 0x40L;
			}

			painter.textPainter.drawText(textBuffers[i], rectIn, nAlign | 0x100L, fontRuns[i]);
		}
	}

	private Font getPendingFont() {
		// Created only when a font code needs it, as a copy of the last run's font or of the book
		// default, so a toggle builds on the current formatting.
		if (pendingFont == null) {
			if (lastFont == null) {
				pendingFont = (Font)this.sheet.getBook().getDefaultFont().clone(null);

			} else {
				pendingFont = (Font)lastFont.clone(null);
			}
		}

		return pendingFont;
	}

	private void setBold(boolean b) {
		getPendingFont().setBold(b);
	}

	private void setItalic(boolean b) {
		getPendingFont().setItalic(b);
	}

	private void setUnderline(boolean b) {
		getPendingFont().m_bUnderline = b;
	}

	private void setStrikeout(boolean b) {
		getPendingFont().setStrikeout(b);
	}

	private void setFontName(String name) {
		getPendingFont().setName(name);
	}

	/**
	 * Text appended while a font is pending gets that font as a run over just the new characters,
	 * e.g. 4 characters after a 6-character buffer give a run at 6 of length 4; the pending font
	 * then becomes lastFont.
	 */
	private void append(int nSection, String pszText) {
		if (pszText != null) {
			textBuffers[nSection].append(pszText);
			if (pendingFont != null) {
				int nPos = textBuffers[nSection].length();
				int nLen = pszText.length();

				int nStart = nPos - nLen;

				fontRuns[nSection].setFont(pendingFont, nStart, nLen, nPos);
				lastFont = pendingFont;
				pendingFont = null;
			}
		}
	}

	private void measurePage(Renderer dc) {
		// Converts paper size and margins from points into device units and clamps the margin
		// rectangle to the page, so a negative left margin starts at 0; clipMargin is three
		// quarters of an inch.
		clipMargin = DocumentPrintJob.inch2DevX(dc, .75);

		int nPageRight = DocumentPrintJob.pts2DevX(dc, settings.getPaperWidth());

		pageHeight = DocumentPrintJob.pts2DevY(dc, settings.getPaperHeight());
		pageRect.set(0, 0, nPageRight, pageHeight);
		marginRect.left = DocumentPrintJob.pts2DevX(dc, settings.getLeftMargin());
		marginRect.top = DocumentPrintJob.pts2DevY(dc, settings.getTopMargin());
		marginRect.right = nPageRight - DocumentPrintJob.pts2DevX(dc, settings.getRightMargin());
		marginRect.bottom = pageHeight - DocumentPrintJob.pts2DevY(dc, settings.getBottomMargin());

		if (marginRect.left < 0) {
			marginRect.left = 0;
		}

		if (marginRect.top < 0) {
			marginRect.top = 0;
		}

		if (marginRect.right > nPageRight) {
			marginRect.right = nPageRight;
		}

		if (marginRect.bottom > pageHeight) {
			marginRect.bottom = pageHeight;
		}

		painter.setDeviceContext(dc);

		painter.printRect.right = painter.m_colList.maxPos = marginRect.right - marginRect.left;
		painter.printRect.bottom = painter.m_rowList.maxPos = marginRect.bottom - marginRect.top;
	}

	public int getNumPages(DeviceContext dc) {
		return getNumPages((Renderer) dc);
	}

	private SheetPrintSettings settings;
	private GridPainter painter;
	private Sheet sheet;

	/**
	 * Print areas to page through; printTitles holds the title ranges registered on each pass of
	 * calculatePageCount.
	 */
	private CellRegion printArea = new CellRegion();
	private CellRegion printTitles = new CellRegion();

	// rectangles to keep track of parts of the page in DP's

	private IntRect marginRect = new IntRect();		// maximum space for main body of content
	private IntRect pageRect = new IntRect();			// page rectangle
	private IntRect clipRect = new IntRect();

	private int pageHeight;							// page height
	private PrintAreaPages[] areaPages;				// page spans per print area
	private int clipMargin;

	private MutableText[] textBuffers;				// text of the left, center and right sections
	private FontRuns[] fontRuns;		// font runs per section

	private int pageCount = -1;

	// current font used to append text

	private Font pendingFont = null;
	private Font lastFont = null;

	/**
	 * Printers taken from view overlays, drawn after the cells of each page.
	 */
	private ArrayList overlays = new ArrayList();
}
