/*
 * Declares what a printable sheet offers: sheet access, print settings, page counting, a
 * chart-sheet check and printing pages to a renderer.
 */
package app.sheet;

import app.drawing.Renderer;
import app.printing.PrintDriverSettings;

/**
 * Interface PrintableSheet.
 * Provides printing of an entire sheet.
 */
public interface PrintableSheet {

	public boolean isChartSheet();
   public WorkSheet getSheet();
   public int print(Renderer device, int toPage, int startPage);
   public PrintDriverSettings getPrintInfo();
   public void calculatePageCount(Renderer device);
   public int     getPageCount();
}
