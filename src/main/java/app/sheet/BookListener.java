/*
 * Callbacks that a workbook uses to tell its host about initialisation, updates, recalculation,
 * cell changes, validation failures, errors, the end of clipboard work and auto-sizing requests,
 * and to obtain a text measurer, a palette and a book model from the host. The nested Adapter
 * gives empty defaults, so a host can override only the callbacks it needs.
 */
package app.sheet;

import app.richtext.ExcelPalette;
import app.richtext.TextMeasurer;
import sheet.core.MutableText;
import sheet.core.SheetException;

public interface BookListener extends TypedReference
{
	void bookInited();
	
	void bookUpdate(boolean isFirst) throws InterruptedException;

	void startRecalc();

	void endRecalc(boolean isCImpl);

	TextMeasurer createTextLayout();

	ExcelPalette createPalette();

	void modified(int sheet, int rowFirst, int colFirst, int rowLast, int colLast, int rowNew, int colNew, int flags);

	void modified(int sheet, int flags);

	short validationFailed(WorkSheet pWS, int r, int c, short zError, MutableText scError, MutableText scErrorTitle);

	void showError(String scParm);

	void endClipboard();

	boolean setColumnWidthAuto(WorkSheet pWS, int rowFirst, int colFirst, int rowLast, int colLast, boolean bAuto) throws SheetException;

	boolean setRowHeightAuto(WorkSheet pWS, int rowFirst, int colFirst, int rowLast, int colLast, boolean bAuto) throws SheetException;

	void setColumnWidthAuto(WorkSheet pWS, CellRange3 range) throws SheetException;

	Object getBookModel();

	/**
	 * Every method is empty or returns a neutral value: the factories and getBookModel return
	 * null, and both boolean auto-size methods return false.
	 */
	class Adapter implements BookListener
	{

		public void bookInited()
		{

		}

		public void bookUpdate(boolean isFirst) throws InterruptedException
		{

		}

		public void startRecalc()
		{

		}

		public void endRecalc(boolean isCImpl)
		{

		}

		public TextMeasurer createTextLayout()
		{
			return null;
		}

		public ExcelPalette createPalette()
		{
			return null;
		}

		public void modified(int sheet, int rowFirst, int colFirst, int rowLast, int colLast, int rowNew, int colNew, int flags)
		{

		}

		public void modified(int sheet, int flags)
		{

		}

		public short validationFailed(WorkSheet pWS, int r, int c, short zError, MutableText scError, MutableText scErrorTitle)
		{
			// Hands back the incoming error code unchanged.
			return zError;
		}

		public void showError(String scParm)
		{

		}

		public void endClipboard()
		{

		}

		public boolean setColumnWidthAuto(WorkSheet pWS, int rowFirst, int colFirst, int rowLast, int colLast,
				boolean bAuto) throws SheetException
		{
			return false;
		}

		public boolean setRowHeightAuto(WorkSheet pWS, int rowFirst, int colFirst, int rowLast, int colLast, boolean bAuto)
				throws SheetException
		{
			return false;
		}

		public void setColumnWidthAuto(WorkSheet pWS, CellRange3 range) throws SheetException
		{
		}

		public Object getBookModel()
		{
			return null;

		}
	}

}
