/*
 * Declares clipboard operations: checking whether a flavor is supported, clearing, and getting or
 * setting contents as a DataFlavorSource.
 */
package app.printing;

import sheet.core.TypedError;

public interface ClipboardAccess {
	public boolean isDataFlavorSupported(DataFlavor flavor);			 							
	public void clearContents();
	public DataFlavorSource getContents(DataFlavor flavor) throws TypedError;
	public void setContents(DataFlavorSource data);				 
}
