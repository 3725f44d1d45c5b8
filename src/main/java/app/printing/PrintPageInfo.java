/*
 * Reports a page count for a device context and the print and clip rectangles.
 */
package app.printing;

import app.richtext.DeviceContext;
import app.richtext.IntRect;

public interface PrintPageInfo {
	public int getNumPages(DeviceContext dc); 
	public IntRect getPrintRect();
	public IntRect getPrintClipRect();
}
