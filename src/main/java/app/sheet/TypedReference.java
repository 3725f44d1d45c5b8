/*
 * Declares a marker type that adds nothing to PrinterPaperSizes.
 */
package app.sheet;

import app.printing.PrinterPaperSizes;

public interface TypedReference extends PrinterPaperSizes {
}
