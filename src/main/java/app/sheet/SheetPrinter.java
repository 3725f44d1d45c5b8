/*
 * Prints a worksheet's print region page by page through the DocumentPrintJob base class. init
 * must run first: it reads the print region and the print titles, and it prepares the shared
 * GridPainter. getNumPages then lays out pages by splitting each print area into column and row
 * spans; under fit-to-page it lowers the zoom until the page counts fit. print maps a page number
 * back to one area's column and row span, draws the header and footer parsed from &-codes, and
 * then paints the grid and its border lines. filePrint, getNumPages and print hold the lock while
 * they work.
 */
package app.sheet;

import app.drawing.ClientPainter;
import app.drawing.ClientPainterHost;
import app.printing.DocumentPrintJob;
import app.richtext.DeviceContext;
import app.richtext.Font;
import app.richtext.FontRuns;
import app.richtext.IntRect;
import sheet.core.CellValue;
import sheet.core.ExcelDateTime;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;
import sheet.core.NumberFormatSpec;
import sheet.core.PrintException;
import sheet.core.SheetException;
import sheet.core.StringParser;

import javax.print.attribute.PrintRequestAttributeSet;

public class SheetPrinter extends DocumentPrintJob implements ClientPainterHost
{
	// transient attributes

	private transient GridPainter painter;
	private transient Workbook book;
	private transient Sheet sheet;
	private transient CellRegion printRegion;
	private transient CellRegion printTitles;

	private transient int numPages; // total number of pages
	private transient IntRect marginRect = new IntRect(); // area inside margins
	private transient IntRect paperRect = new IntRect(); // extent of paper
	private transient IntRect printClipRect = new IntRect(); // clip rect for print

	private transient int topOffset;
	private transient int bottomOffset;
	private transient int paperWidthDev; // paper width in device units
	private transient int paperHeightDev; // paper height in device units

	/**
	 * Has one entry per print-region area, in the region's order. Each entry holds that area's
	 * column spans, row spans and page count, and positionPage walks the entries in this order.
	 */
	private transient PrintAreaPages[] areaPages;

	/**
	 * Indexes 0, 1 and 2 are the sections selected by &L, &C and &R. drawHeaderFooter rebuilds
	 * these arrays for every header and footer it draws.
	 */
	private transient MutableText[] sectionTexts;
	private transient FontRuns[] sectionLayouts;

	// internal attributes

	SheetView sheetView;

	/**
	 * Font changes parsed from header codes wait in pendingFont until the next appended text.
	 * baseFont is the font last applied in the current section, and the &B, &I, &S and &U toggles
	 * work relative to it.
	 */
	private Font pendingFont = null;
	private Font baseFont = null;

	private int margin; // header and footer inset, set in setupPage()

	public SheetPrinter(SheetView sheetView, boolean customPageSize, Object printSetup)
	{
		// call base-class (DocumentPrintJob)
		super(sheetView.getAdapter(), sheetView, sheetView.getSheet().getPrintInfo(),
				customPageSize, printSetup);

		this.sheetView = sheetView;
		book = sheetView.getBook();
		sheet = sheetView.getSheet();
	}

	/**
	 * The lock is released in finally, so a failure in init, such as an empty print region, does
	 * not leave the lock held.
	 */
	public void filePrint(boolean msgBox, PrintRequestAttributeSet attrs) throws SheetException
	{
		getLock();
		try
		{
			activateAdapter();
			enableRecalc();

			init();
			super.filePrint(msgBox, true, attrs);
		}
		finally
		{
			releaseLock();
		}
	}
	public void init() throws PrintException
	{
		// An empty print region stops printing here with eNothingToPrint, before the painter is
		// touched.
		sheet.getPrintRegion(printRegion = new CellRegion());
		if(printRegion.getAreaCount() == 0)
			throw new PrintException(PrintException.eNothingToPrint);
		sheet.getPrintTitles(printTitles = new CellRegion());

		// setup the painter
		GridPainter painter = getPainter();
		// getPainter creates the painter on first use and stores it in the field. getPrintRect,
		// getNumPages and print read that field directly, so they need init to have run.
		painter.init(sheet,
			sheetView.getBookViewInfo(),
			sheetView, sheetView.getAdapter(),
			true, true);
		painter.monochrome = sheet.getPrintInfo().m_bNoColor;

		if(sheet.getPrintInfo().m_bFitToPage)
			painter.fitToPage();
	}
	public ClientPainter getClientPainter()
	{
		return getPainter();
	}
	public IntRect getPrintClipRect()
	{
		return printClipRect;
	}
	public IntRect getPrintRect()
	{
		return painter.pageRect;
	}
	public int getNumPages(DeviceContext dc)
	{
		// setup the painter
		getLock();
		// The zoom is reset from the print settings on every call, so a fit-to-page shrink left
		// over from an earlier layout starts again from the configured scale.
		painter.zoomScale = sheet.getPrintInfo().m_sScale;
		try
		{
			layoutPages(dc); // may throw SheetException
			releaseLock();
		}
		catch(SheetException ex)
		{
			// A layout failure is reported as zero pages instead of being passed on to the caller.
			numPages = 0;
			releaseLock();
		}
		return numPages;
	}
	@Override
	public void print(DeviceContext dc, int pageNum)
	{
		getLock();

		// setup the page
		setupPage(dc);
		// pageNum is zero-based across all print areas. positionPage needs the areaPages filled by
		// an earlier getNumPages layout.
		positionPage(pageNum);

		// draw header and footer
		int y;

		// The header line is the header margin converted to device units and clamped to the top of
		// the paper. The footer below mirrors this from the bottom edge and is clamped to the
		// paper height.
		y = inch2DevY(dc, sheet.getPrintInfo().getHeaderMargin()) - topOffset;
		if(y < 0)
			y = 0;
		drawHeaderFooter(dc, paperRect, true, y, sheet.getPrintInfo().header, pageNum, numPages);

		y = paperHeightDev - inch2DevY(dc, sheet.getPrintInfo().getFooterMargin()) + bottomOffset;
		if(y > paperHeightDev)
			y = paperHeightDev;
		drawHeaderFooter(dc, paperRect, false, y, sheet.getPrintInfo().footer, pageNum, numPages);

		painter.prepare(71);
		IntRect rectAll = new IntRect(0, 0,
			painter.m_colList.maxEnd + 1, painter.m_rowList.maxEnd + 1);
		int x = marginRect.left;

		y = marginRect.top;
		// Centering shifts the origin by half of the unused page extent. For example, with
		// pageRect.right 1000 and a grid width of 600, x moves right by 200.
		if(sheet.getPrintInfo().m_bHCenter)
		{
			x += (painter.pageRect.right - rectAll.right) / 2;
		}
		if(sheet.getPrintInfo().m_bVCenter)
		{
			y += (painter.pageRect.bottom - rectAll.bottom) / 2;
		}
		dc.setViewportOrg(x, y);
		// now get a rectangle with origin at 0,0
		printClipRect.copy(rectAll);
		// When headings are shown, the clip starts at lastPos + 1, past the heading column or row,
		// so the clip rectangle leaves them out.
		if(sheet.getPrintInfo().isShowRowHeading())
			printClipRect.left = painter.m_colList.lastPos + 1;
		if(sheet.getPrintInfo().isShowColHeading())
			printClipRect.top = painter.m_rowList.lastPos + 1;

		painter.paint(painter.pageRect.left, painter.pageRect.top,
			painter.pageRect.getWidth(), painter.pageRect.getHeight());

		// draw print range
		super.print(dc, pageNum);

		// paint the border lines over the print range
		if(sheet.getPrintInfo().isShowGridLines() ||
			sheet.getPrintInfo().isShowRowHeading() ||
			sheet.getPrintInfo().isShowColHeading())
		{
			// These bars are drawn after the base class has printed the range, so they lie on top
			// of it. Each bar is offset by half the margin width and sized using the difference
			// between margin and padding.
			int mx = painter.marginX, my = painter.marginY;
			int px = painter.paddingX, py = painter.paddingY;

			// top line
			dc.blackness(rectAll.left - mx / 2, rectAll.top - my / 2,
				rectAll.right - rectAll.left + (mx - px),
				my);
			// bottom line
			dc.blackness(rectAll.left - mx / 2, rectAll.bottom - py,
				rectAll.right - rectAll.left + (mx - px),
				my);
			// left divider
			dc.blackness(rectAll.left - mx / 2, rectAll.top - my / 2,
				mx,
				rectAll.bottom - rectAll.top + (my - py));
			// right divider
			dc.blackness(rectAll.right - px, rectAll.top - my / 2,
				mx,
				rectAll.bottom - rectAll.top + (my - py));
		}
		painter.releaseTextLayout();

		releaseLock();
	}

	// internal variables

	GridPainter getPainter()
	{
		// The painter is created lazily, then reused for every page and every layout pass.
		if(painter == null)
		{
			// create the painter
			painter = new GridPainter();
		}
		return painter;
	}
	/**
	 * Splits groups grp to grp2 of one axis into page spans. Hidden groups are skipped. At each
	 * visible group the layout is rebuilt, lastBreakIdx gives the last group on that page, and
	 * that becomes the span's end. Scanning resumes after it. If grp is greater than grp2, no span
	 * is added.
	 */
	private void collectRange(PageBreakLayout layout,
		PageSpanList list, int grp, int grp2) throws SheetException
	{
		layout.setModelLimit(grp2);
		while(grp <= grp2)
		{
			if(layout.isVisibleRow(grp) == false)
			{
				grp++;
			}
			else
			{
				// group is visible, so add pages that it contains
				layout.markDirtyFrom(grp);
				layout.rebuildPages();
				int diff = layout.lastBreakIdx;
				list.addSpan(layout.getModelPos(), diff);
				grp = diff + 1;
			}
		}
	}
	/**
	 * Fills areaPages and numPages for the current device. Margins that leave no width or height
	 * give zero pages.
	 */
	private void layoutPages(DeviceContext dc) throws SheetException
	{
		// setup the page
		setupPage(dc);

		if(marginRect.left >= marginRect.right ||
			marginRect.top >= marginRect.bottom)
		{
			numPages = 0; // margins guarantee no paintable area
			return;
		}
		painter.pageRect.right = painter.m_colList.maxPos = marginRect.right - marginRect.left;
		painter.pageRect.bottom = painter.m_rowList.maxPos = marginRect.bottom - marginRect.top;

		// Each pass rebuilds every span from scratch. Under fit-to-page the zoom drops by one and
		// the layout repeats until it stops: either the widest and tallest areas fit m_iFitWidth
		// and m_iFitHeight, or the zoom reaches 10. A fit value below 1 leaves that axis free. For
		// example, a fit width of 1 with an area three column-pages wide keeps shrinking the zoom.
		for(;;)
		{
			numPages = 0;
			int maxRows = 0, maxCols = 0;

			areaPages = new PrintAreaPages[printRegion.getAreaCount()];
			int k;

			// Whole-row title areas set the rows repeated on each page, and whole-column ones set
			// the repeated columns. Title areas of any other shape are ignored.
			for(k = 0; k < printTitles.getAreaCount(); k++)
			{
				CellRange2 range = printTitles.getArea(k);
				if(range.isWholeRows())
					painter.m_rowList.setRepeatRange(range.getRow1(), range.getNrRows());
				else if(range.isWholeCols())
					painter.m_colList.setRepeatRange(range.getCol1(), range.getNrCols());
			}
			for(k = 0; k < printRegion.getAreaCount(); k++)
			{
				PrintAreaPages pages = areaPages[k];
				if(pages == null)
				{
					pages = areaPages[k] = new PrintAreaPages();
				}
				CellRange2 range = printRegion.getArea(k);

				collectRange(painter.m_colList, pages.colSpans,
					range.getCol1(), range.getCol2());
				collectRange(painter.m_rowList, pages.rowSpans,
					range.getRow1(), range.getRow2());
				if(pages.rowSpans.getSize() > maxRows)
					maxRows = pages.rowSpans.getSize();
				if(pages.colSpans.getSize() > maxCols)
					maxCols = pages.colSpans.getSize();

				// For example, an area with 3 column spans and 2 row spans yields 6 pages.
				pages.pageCount = pages.colSpans.getSize() * pages.rowSpans.getSize();
				numPages += pages.pageCount;
			}

			if(painter.zoomScale <= 10 ||
					sheet.getPrintInfo().m_bFitToPage == false)
				break; // ok
			if((sheet.getPrintInfo().m_iFitHeight < 1 || maxRows <= sheet.getPrintInfo().m_iFitHeight) &&
					(sheet.getPrintInfo().m_iFitWidth < 1 || maxCols <= sheet.getPrintInfo().m_iFitWidth))
				break; // ok
			// scale and try again
			painter.zoomScale--;
			painter.rescale();
		}
	}
	/**
	 * Maps a zero-based page number to a print area and to one column span and one row span, then
	 * limits the painter's lists to those spans. For example, with areas of 4 and 3 pages, page 5
	 * falls in the second area as its page 1.
	 */
	private void positionPage(int grp)
	{
		int diff;
		// find the print area
		PrintAreaPages pages;
		int e;

		for(e = 0; grp >= areaPages[e].pageCount; e++)
			grp -= areaPages[e].pageCount;
		// now, find vertical and horizontal index within that print area
		pages = areaPages[e];
		// Left to right walks columns first: with 3 column spans, area page 5 is column span 2,
		// row span 1. Otherwise rows come first: with 3 row spans, area page 5 is column span 1,
		// row span 2.
		if(sheet.getPrintInfo().m_bLeftToRight)
		{
			diff = grp % pages.colSpans.getSize();
			grp /= pages.colSpans.getSize();
		}
		else
		{
			diff = grp / pages.rowSpans.getSize();
			grp %= pages.rowSpans.getSize();
		}
		// now, select cols and rows here
		PageSpan select;

		select = pages.colSpans.getSpan(diff);
		painter.m_colList.markDirtyFrom(select.first);
		painter.m_colList.setModelLimit(select.last);

		select = pages.rowSpans.getSpan(grp);
		painter.m_rowList.markDirtyFrom(select.first);
		painter.m_rowList.setModelLimit(select.last);
	}

	/**
	 * Tells the view's adapter that a child is active.
	 */
	private void activateAdapter()
	{
		sheetView.getAdapter().childIsActive();
	}
	private void enableRecalc()
	{
		book.checkRecalc(true /*enable it*/);
	}

	// font stuff

	private Font ensurePendingFont()
	{
		// Starts from a copy of baseFont, or of the book's default font when no font has been
		// applied yet. The setters therefore change only the copy, and successive setters
		// accumulate on one pending font.
		if(pendingFont == null)
		{
			if(baseFont == null)
				pendingFont = (Font)book.getDefaultFont().clone((CopyOptions)null);
			else
				pendingFont = (Font)baseFont.clone((CopyOptions)null);
		}
		return pendingFont;
	}
	private void setBold(boolean val)
	{
		ensurePendingFont().m_bBold = val;
	}
	private void setItalic(boolean val)
	{
		ensurePendingFont().m_bItalic = val;
	}
	private void setUnderline(boolean val)
	{
		ensurePendingFont().m_bUnderline = val;
	}
	private void setStrikeout(boolean val)
	{
		ensurePendingFont().m_bStrikeout = val;
	}
	private void setFontName(String name)
	{
		ensurePendingFont().setFontName(name);
	}

	/**
	 * Appends text to a section.  If a font change is pending, it is
	 * applied to the appended text and becomes the base font; the
	 * pending font is then cleared.
	 */
	private void appendText(int section, String text)
	{
		// Null text is ignored and leaves any pending font still waiting. The pending font covers
		// only the text just appended: with 5 characters already in the section and text of length
		// 1, it runs from offset 5 for 1 character.
		if(text != null)
		{
			// append the text to the records
			sectionTexts[section].append(text);

			if(pendingFont != null)
			{
				int len = sectionTexts[section].length();
				int val = text.length();

				sectionLayouts[section].setFont(pendingFont,
						len - val, val, len);
				baseFont = pendingFont;
				pendingFont = null;
			}
		}
	}
	/**
	 * Parses one header or footer string of &-codes into left, center and right sections, then
	 * draws each non-empty section at y. Text that comes before any &L, &C or &R goes to the
	 * center section.
	 */
	private void drawHeaderFooter(DeviceContext dc,
		IntRect rectPrint, boolean top, int y,
		String parseStr, int pg, int totPg)
	{
		// Inserting a field such as the date, page number or file name clears this flag. From then
		// on, font codes are ignored until the next section switch. Plain text and &N leave the
		// flag set.
		boolean validSelection = true;

		int section = 1;
		boolean done = false;
		StringParser strParser;
		// pg is zero-based, so with auto numbering the first page prints as 1. Otherwise the
		// configured start number is added to pg.
		int pageNum = pg + (sheet.getPrintInfo().isAutoPageNumbering() ? 1 :
				sheet.getPrintInfo().getStartPageNumber());

		strParser = book.getGroup().getStringParser(parseStr);

		// clear all between-print parameters
		if(sectionLayouts == null)
		{
			sectionTexts = new MutableText[3];
			sectionLayouts = new FontRuns[3];
		}
		// Every call starts from three empty sections, each holding a copy of the book's default
		// font.
		for(int sec = 0; sec < 3; sec++)
		{
			sectionTexts[sec] = new MutableText();
			sectionLayouts[sec] = new FontRuns();
			sectionLayouts[sec].setFont(
					(Font)(book.getDefaultFont().clone(book.getNullCopyInfo())));
		}
		pendingFont = null;
		baseFont = null;

		char fmtId;

		while(!done)
		{
			char ch = strParser.getNextChar();

			switch(ch)
			{
			case 0:
				done = true;
				continue;
			case '&':
				ch = strParser.getNextChar();
				switch(fmtId = Character.toUpperCase(ch))
				{
				// A trailing & backs up, so the outer loop reads the terminator and stops.
				case 0: // done
					strParser.backup();
					continue;
				case 'D':
				case 'T':
					{
						ExcelDateTime wdt = new ExcelDateTime();
						NumberFormatSpec fmt;

						if(fmtId == 'D')
						{
							wdt.getDate(book.getGroup());
							wdt.dateToNumber();
							fmt = book.getValueFormat(14);
						}
						else
						{
							wdt.getTime(book.getGroup());
							wdt.timeToNumber(true);
							// locale's preferred time format
							fmt = book.getValueFormat(sheet.getBook().getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(false));
						}

						CellValue cv = new CellValue();
						cv.setValue(wdt.m_nNumber);
						FormatBuffer str1 = new FormatBuffer();
						fmt.format(book.getGroup(), cv, str1);
						appendText(section, str1.toString());
						validSelection = false;
						continue;
					}
				case 'P':
					int pnum;
					char id;

					id = strParser.getNextCharWithoutAdvance();
					// &P+n and &P-n offset the page number when clipInt reads a number; for
					// example, page 3 with m_nInt 2 prints 5. Otherwise the plain page number is
					// used.
					if((id == '-' || id == '+') && strParser.clipInt())
						pnum = pageNum + strParser.m_nInt;
					else
						pnum = pageNum;

					String pageStr = Integer.toString(pnum);

					// append to section
					appendText(section, pageStr);
					validSelection = false;
					continue;
				case 'N':
					String totPage = Integer.toString(totPg);
					appendText(section, totPage);
					continue; // keep same state
				// Switching section clears baseFont, so a toggle in the new section starts by
				// switching its style on.
				case 'L':
					section = 0;
					validSelection = true;
					baseFont = null;
					continue;
				case 'C':
					section = 1;
					validSelection = true;
					baseFont = null;
					continue;
				case 'R':
					section = 2;
					validSelection = true;
					baseFont = null;
					continue;
				case 'F':
					String title = book.getName();
					appendText(section, title);
					validSelection = false;
					continue;
				case 'A':
					String sheetTitle = sheet.getName();
					appendText(section, sheetTitle);
					validSelection = false;
					continue;
				case 'E':
				case 'O':
				case 'H':
				case 'X':
				case 'Y':
					continue; // not implemented
				case '"':
					// Inside &"...", a comma ends the font name and the closing quote ends the
					// style word. The length m_nNext - eLast - 1 drops the delimiter just read.
					// For example, &"Arial,Bold" sets the font name to Arial, then turns bold on
					// and italic off. An unknown style word changes nothing.
					for(int eLast = strParser.m_nNext;;)
					{
						ch = strParser.getNextChar();
						if(ch == 0)
							break;
						if(ch == '"')
						{
							if(validSelection)
							{
								String str2 = strParser.getString(eLast,
										strParser.m_nNext - eLast - 1);
								if(str2.equalsIgnoreCase("Regular"))
								{
									setBold(false);
									setItalic(false);
								}
								else if(str2.equalsIgnoreCase("Bold"))
								{
									setBold(true);
									setItalic(false);
								}
								else if(str2.equalsIgnoreCase("Italic"))
								{
									setBold(false);
									setItalic(true);
								}
								else if(str2.equalsIgnoreCase("Bold Italic"))
								{
									setBold(true);
									setItalic(true);
								}
							}
							break;
						}
						if(ch == ',')
						{
							// font name ends here
							if(validSelection)
								setFontName(strParser.getString(eLast,
											strParser.m_nNext - eLast - 1));
							eLast = strParser.m_nNext;
						}
					}
					continue;
				case 'I':
					// Toggles relative to the font last applied to text in this section. With no font
					// applied yet, the style is switched on.
					if(validSelection)
						setItalic(baseFont != null ? !baseFont.m_bItalic : true);
					continue;
				case 'B':
					if(validSelection)
						setBold(baseFont != null ? !baseFont.m_bBold : true);
					continue;
				case 'S':
					if(validSelection)
						setStrikeout(baseFont != null ? !baseFont.m_bStrikeout : true);
					continue;
				case 'U':
					if(validSelection)
						setUnderline(baseFont != null ? !baseFont.m_bUnderline : true);
					continue;
				case '&': // &&
					appendText(section, "&");
					validSelection = false; // not a valid font-selection any more
					continue;
				// Any other character is backed up and read as a number that sets the font size,
				// stored times 20: &12 gives m_nHeight 240. If no number parses, nothing changes.
				default: // numbers - clip a number
					strParser.backup();
					if(strParser.clipInt())
					{ // set font size of current selection
						if(validSelection)
							ensurePendingFont().m_nHeight = strParser.m_nInt * 20;
					}
					continue;
				}
			default:
				// regular text!
				appendText(section, Character.toString(ch));
				continue;
			}
		}
		// done parsing - output strings and clean up parser
		for(int sec = 0; sec < 3; sec++)
		{
			// Each non-empty section is drawn in the paper rectangle inset by margin on every
			// side. y replaces the top edge for a header and the bottom edge for a footer, and the
			// section index picks the alignment flag.
			if(sectionTexts[sec].getLength() != 0) // non-empty section
			{
				IntRect rc = new IntRect(rectPrint.left + margin,
						rectPrint.top + margin,
						rectPrint.right - margin,
						rectPrint.bottom - margin);
				long mode = 0;

				// alignment flag of the section
				switch(sec)
				{
				case 0:
					mode = 1L;
					break;
				case 1:
					mode = 2L;
					break;
				case 2:
					mode = 4L;
					break;
				}
				if(top)
				{
					rc.top = y;
					mode |= 0x10L;
				}
				else
				{
					rc.bottom = y;
					mode |= 0x40L;
				}

				painter.textPainter.drawText(sectionTexts[sec], rc,
					mode | 0x100L,
					sectionLayouts[sec]);
			}
		}
		// Hands the parser obtained at the start back to the group.
		book.getGroup().release(strParser);
	}
	/**
	 * Converts the paper size and margins to device units for dc and clips the margin rectangle to
	 * the paper. For example, paper 850 wide with left and right margins of 75 gives marginRect 75
	 * to 775, a page width of 700. margin comes from 0.75 converted by inch2DevX.
	 */
	private void setupPage(DeviceContext dc)
	{
		margin = inch2DevX(dc, 0.75);
		paperWidthDev = pts2DevX(dc, getPaperWidth());
		paperHeightDev = pts2DevY(dc, getPaperHeight());

		topOffset = 0;
		bottomOffset = 0;
		paperRect.set(0, 0, paperWidthDev, paperHeightDev);

		marginRect.left = pts2DevX(dc, getLeftMargin()) - topOffset;
		marginRect.top = pts2DevY(dc, getTopMargin()) - bottomOffset;
		marginRect.right = paperWidthDev -
			pts2DevX(dc, getRightMargin()) + topOffset;
		marginRect.bottom = paperHeightDev -
			pts2DevY(dc, getBottomMargin()) + bottomOffset;

		// clip the rect to the paper
		if(marginRect.left < 0)
			marginRect.left = 0;
		if(marginRect.top < 0)
			marginRect.top = 0;
		if(marginRect.right > paperWidthDev)
			marginRect.right = paperWidthDev;
		if(marginRect.bottom > paperHeightDev)
			marginRect.bottom = paperHeightDev;

		// now make sure that all's set up for drawing
		painter.setDeviceContext(dc);
		// The painter's page extent and list limits equal the size of the margin rectangle,
		// measured from origin 0,0.
		painter.pageRect.right = painter.m_colList.maxPos = marginRect.right - marginRect.left;
		painter.pageRect.bottom = painter.m_rowList.maxPos = marginRect.bottom - marginRect.top;
	}
}
