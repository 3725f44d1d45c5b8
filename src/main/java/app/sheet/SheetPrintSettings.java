/*
 * Gathers print options for a workbook view and drives a print job over one printer object per
 * sheet, or per sheet and selected area. filePrint locks the view, builds the printer list from
 * the print scope and hands control to the job. The job then calls getNumPages, which sizes every
 * printer, and print or selectPage, which map a page index across the printers' page counts. Paper
 * size, margins and orientation come from the current printer's print info unless a setter has
 * stored an override; all values go in and come out in points.
 */
package app.sheet;

import app.drawing.Renderer;
import app.printing.PrintConfig;
import app.printing.PrintJobBase;
import app.richtext.DeviceContext;

import com.selnotia.SpreadsheetView;

import sheet.core.SheetException;

import java.util.ArrayList;
import java.util.Iterator;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Settings for printing a sheet.
 * This class maintains the state of all the printing settings of a sheet, and
 * provides methods for altering these setting.
 *
 */

public class SheetPrintSettings implements PrintConfig
{
	/**
	 * Underlying rangeRendering object.
	 */
	private SpreadsheetView rangeRenderer;

	/**
	 * Underlying document view.
	 */
	private SheetView sheetView;

	/**
	 * Supplies the sheets to print and the recalculation run before printing.
	 */
	private Workbook book;

	/**
	 * Null until collectSheetPrinters runs. getNumPages, print and selectPage iterate it, so
	 * filePrint must come first.
	 */
	private ArrayList sheetPrinters;

	/**
	 * Chooses a preview job instead of a print job in the constructor.
	 */
	private boolean usingInches = false;

	/**
	 * Target handed to the print job.
	 */
	private Object printTarget;

	private PrintJobBase printJob;

	/**
	 * Source of the paper size, margins and orientation the getters report. filePrint sets it to
	 * the first printer, and calculatePages, print and selectPage move it, so the getters fail
	 * while it is still null.
	 */
	private PrintableSheet currentPrinter;

	/**
	 * Print scope: 1 all sheets, 0 selected sheets, 3 selected areas.
	 */
	private int printScope = 1;

	/**
	 * Printing flag.
	 */
	private boolean printing = false;

	/**
	 * Starting page to print.
	 */
	private int startPage = -1;

	/**
	 * Last page to print.
	 */
	private int endPage = -1;

	/**
	 * The print job is created here, so this object is handed to the job before any printers
	 * exist.
	 */
	public SheetPrintSettings(SpreadsheetView rangeRenderer, boolean usingInches, Object printTarget)
	{
		this.sheetView = rangeRenderer.getSSView();
		this.rangeRenderer = rangeRenderer;
		book = sheetView.getBook();
		this.usingInches = usingInches;
		this.printTarget = printTarget;
		if (usingInches)
		{
			printJob = sheetView.getAdapter().createPreviewJob(this);
		}
		else
		{
			printJob = sheetView.getAdapter().createPrintJob(this, printTarget);
		}
	}

	/**
	 * Always builds a real print job, with the given scope replacing the default of all sheets.
	 */
	public SheetPrintSettings(SpreadsheetView rangeRenderer, Object printTarget, int printScope)
	{
		this(rangeRenderer, false, printTarget);
		this.printScope = printScope;
	}

	private boolean modified;
	private int numCopies = 1;
	/**
	 * -1 means no override. Margins are held in inches and paper sizes in twips, each converted
	 * from the points the setters receive.
	 */
	private double topMarginOverride = -1, bottomMarginOverride = -1, leftMarginOverride = -1,
			rightMarginOverride = -1, paperWidthOverride = -1, paperHeightOverride = -1;
	/**
	 * -1 means the orientation follows the current printer's print info.
	 */
	private int orientation = -1;

	boolean isPrinting()
	{
		return printing;
	}

	/**
	 * The view stays locked while printers are collected, the book is recalculated and the job
	 * runs. The finally block releases the lock even when no printer was found and the
	 * AssertionError is thrown.
	 */
	public void filePrint(PrintRequestAttributeSet printAttributes) throws SheetException
	{
		lockView();
		try
		{
			collectSheetPrinters();
			if (sheetPrinters.size() <= 0)
			{
				throw new AssertionError();
			}
			currentPrinter = ((PrintableSheet) sheetPrinters.get(0));
			book.checkRecalc();
			printJob.filePrint(false, true, printAttributes);
		}
		finally
		{
			unlockView();
		}
	}

	SheetView getSheetView()
	{
		return sheetView;
	}

	SpreadsheetView getWorkbookView()
	{
		return rangeRenderer;
	}

	/**
	 * Recounts every printer's pages and sums them, for example 3 + 2 = 5. startPage and endPage
	 * are filled in only while still negative, here 0 and 4, so a range set earlier is kept.
	 * currentPrinter is left on the last printer.
	 */
	public int getNumPages(DeviceContext printContext)
	{
		if (!(printContext instanceof Renderer))
		{
			throw new AssertionError();
		}
		calculatePages((Renderer) printContext);
		int numPages = 0;
		for (Iterator itr = sheetPrinters.iterator(); itr.hasNext();)
		{
			PrintableSheet printer = (PrintableSheet) itr.next();
			int count = printer.getPageCount();
			numPages += count;
		}
		if (startPage < 0)
		{
			startPage = 0;
		}
		if (endPage < 0)
		{
			endPage = numPages - 1;
		}
		return numPages;
	}

	boolean isUsingInches()
	{
		return usingInches;
	}

	Object getPrintTarget()
	{
		return printTarget;
	}

	/**
	 * Builds the list only once; later calls reuse it even if the selection has changed. With
	 * scope 3, each selected sheet gets one printer per area, so 2 sheets and 3 areas give 6
	 * printers. Any other scope value leaves the list empty.
	 */
	private void collectSheetPrinters()
	{
		if (sheetPrinters == null)
		{
			sheetPrinters = new ArrayList();
			if (printScope == 1)
			{
				int sheetCount = book.getSheetCount();
				for (int i = 0; i < sheetCount; i++)
				{
					addSheetPrinter((Sheet) book.getSheet(i), null);
				}
			}
			else
			{
				if (printScope == 0)
				{
					Sheet[] sheets = sheetView.getSelectedRange(null).getSheets();
					for (int i = 0; i < sheets.length; i++)
					{
						Sheet sheet = sheets[i];
						addSheetPrinter(sheet, null);
					}
				}
				else if (printScope == 3)
				{
					CellRange3 rng = sheetView.getSelectedRange(null);
					Sheet[] sheets = sheetView.getSelectedRange(null).getSheets();
					for (int i = 0; i < sheets.length; i++)
					{
						Sheet sheet = sheets[i];
						for (Iterator iter = rng.getAreas().iterator(); iter.hasNext();)
						{
							CellRange2 rgn = (CellRange2) iter.next();
							addSheetPrinter(sheet, rgn);
						}
					}
				}
			}
		}
	}

	/**
	 * A chart sheet without a chart adds nothing. Any exception or error while building a printer
	 * is turned into an AssertionError.
	 */
	private void addSheetPrinter(Sheet sheet, CellRange2 printArea)
	{
		try
		{
			if (sheet.isChartSheet())
			{
				ChartObject2 fcChartImpl = sheet.getChartSheetFcChartImpl();
				if (fcChartImpl != null)
				{
					ChartSheetPrinter printer = new ChartSheetPrinter(this, fcChartImpl);
					sheetPrinters.add(printer);
				}
			}
			else
			{
				WorkSheetPrinter printer = new WorkSheetPrinter(this, sheet, printArea);
				sheetPrinters.add(printer);
			}
			return;
		}
		catch (Throwable t)
		{
			throw new AssertionError("assertion: exception occurred when creating sheet printer");
		}
	}

	private void calculatePages(Renderer printContext)
	{
		for (Iterator itr = sheetPrinters.iterator(); itr.hasNext();)
		{
			PrintableSheet printer = (PrintableSheet) itr.next();
			currentPrinter = printer;
			printer.calculatePageCount(printContext);
		}
	}

	/**
	 * With page counts 3 and 2, index 4 skips the first printer (4 is not below 3) and prints page
	 * 1 of the second, still passing 4 as the overall index. An index past the total prints
	 * nothing.
	 */
	public void print(DeviceContext printContext, int pageIndex)
	{
		if (!(printContext instanceof Renderer))
		{
			throw new AssertionError();
		}
		// This local running offset hides the startPage field, which print neither reads nor
		// changes.
		int startPage = 0;
		for (Iterator itr = sheetPrinters.iterator(); itr.hasNext();)
		{
			PrintableSheet printer = (PrintableSheet) itr.next();
			int count = printer.getPageCount();
			if (pageIndex < startPage + count)
			{
				currentPrinter = printer;
				printer.print((Renderer) printContext, pageIndex - startPage, pageIndex);
				break;
			}
			startPage += count;
		}
	}

	/**
	 * The printer of the sheet that prints the given page becomes current, so the paper, margins
	 * and orientation read next are that sheet's.
	 */
	public void selectPage(int pageIndex)
	{
		// With page counts 3 and 2, index 4 drops to 1 after the first printer and selects the
		// second. An index past the total leaves the current printer unchanged.
		for (Iterator itr = sheetPrinters.iterator(); itr.hasNext();)
		{
			PrintableSheet printer = (PrintableSheet) itr.next();
			if (pageIndex < printer.getPageCount())
			{
				currentPrinter = printer;
				break;
			}
			pageIndex -= printer.getPageCount();
		}
	}

	/**
	 * lockView and unlockView must be paired; filePrint does so with try/finally.
	 */
	void lockView()
	{
		this.sheetView.getLock();
	}

	void unlockView()
	{
		this.sheetView.releaseLock();
	}

	/**
	 * Ignores the outcome; filePrint releases the view lock itself.
	 */
	public void finished(Throwable th)
	{
	}

	public void setStartPage(int startPage)
	{
		this.startPage = startPage;
	}

	public void setEndPage(int endPage)
	{
		this.endPage = endPage;
	}

	public void setNumCopies(int numCopies)
	{
		this.numCopies = numCopies;
	}

	public void setTopMargin(double margin)
	{
		this.topMarginOverride = convertPointsToInches(margin);
	}

	public void setBottomMargin(double margin)
	{
		this.bottomMarginOverride = convertPointsToInches(margin);
	}

	public void setLeftMargin(double margin)
	{
		this.leftMarginOverride = convertPointsToInches(margin);
	}

	public void setRightMargin(double margin)
	{
		this.rightMarginOverride = convertPointsToInches(margin);
	}

	/**
	 * Stored in twips rounded to the nearest whole number, so 10.03 points becomes 201 twips and
	 * reads back as 10.05.
	 */
	public void setPaperWidth(double width) throws SheetException
	{
		this.paperWidthOverride = convertPointstoTwips(width);
	}

	public void setPaperHeight(double height) throws SheetException
	{
		this.paperHeightOverride = convertPointstoTwips(height);
	}

	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}

	public void setModified(boolean val)
	{
		this.modified = val;
	}

	public int getStartPage()
	{
		return startPage;
	}

	public int getEndPage()
	{
		return endPage;
	}

	public int getNumCopies()
	{
		return numCopies;
	}

	public double getLeftMargin()
	{
		double margin = currentPrinter.getPrintInfo().getLeftMargin();
		// An override of 0 is accepted, since the check is >= 0. For example, setLeftMargin(36)
		// stores 0.5 and this returns 36.
		if (this.leftMarginOverride >= 0)
		{
			margin = this.leftMarginOverride;
		}
		return convertInchesToPoints(margin);
	}

	public double getRightMargin()
	{
		double margin = currentPrinter.getPrintInfo().getRightMargin();
		if (this.rightMarginOverride >= 0)
		{
			margin = this.rightMarginOverride;
		}
		return convertInchesToPoints(margin);
	}

	public double getTopMargin()
	{
		double margin = currentPrinter.getPrintInfo().getTopMargin();
		if (this.topMarginOverride >= 0)
		{
			margin = this.topMarginOverride;
		}
		return convertInchesToPoints(margin);
	}

	public double getBottomMargin()
	{
		double margin = currentPrinter.getPrintInfo().getBottomMargin();
		if (this.bottomMarginOverride >= 0)
		{
			margin = this.bottomMarginOverride;
		}
		return convertInchesToPoints(margin);
	}

	public double getPaperWidth()
	{
		double width;
		// Only a positive override counts, so 0 falls back to the print info. In landscape, the
		// print info's height is reported as the width, and the same swap happens in
		// getPaperHeight.
		if (this.paperWidthOverride > 0)
		{
			width = this.paperWidthOverride;
		}
		else if (currentPrinter.getPrintInfo().isLandscape())
		{
			width = currentPrinter.getPrintInfo().getHeight();
		}
		else
		{
			width = currentPrinter.getPrintInfo().getWidth();
		}
		return convertTwipsToPoints(width);
	}

	public double getPaperHeight()
	{
		double height;
		if (this.paperHeightOverride > 0)
		{
			height = this.paperHeightOverride;
		}
		else if (currentPrinter.getPrintInfo().isLandscape())
		{
			height = currentPrinter.getPrintInfo().getWidth();
		}
		else
		{
			height = currentPrinter.getPrintInfo().getHeight();
		}
		return convertTwipsToPoints(height);
	}

	public int getOrientation()
	{
		boolean bLandscape = currentPrinter.getPrintInfo().isLandscape();
		// With no override, landscape reads as 1 and portrait as 0.
		if (orientation < 0)
		{
			return bLandscape ? 1 : 0;
		}
		return orientation;
	}

	public boolean isModified()
	{
		return modified;
	}

	double paperWidth()
	{
		return getPaperWidth();
	}

	double paperHeight()
	{
		return getPaperHeight();
	}

	/**
	 * 72 points per inch and 20 twips per point.
	 */
	public static final double INCHES_TO_POINTS_SCALING = 72;

	public static final double TWIPS_TO_POINT_SCALING = 20;

	public static double convertInchesToPoints(double margin)
	{
		return margin * INCHES_TO_POINTS_SCALING;
	}

	public static double convertPointsToInches(double margin)
	{
		return margin / INCHES_TO_POINTS_SCALING;
	}

	public static double convertTwipsToPoints(double width)
	{
		return width / TWIPS_TO_POINT_SCALING;
	}

	public static int convertPointstoTwips(double width)
	{
		// Adds 0.5 before truncating, so non-negative values round to nearest.
		return (int) (width * TWIPS_TO_POINT_SCALING + .5);
	}
}
