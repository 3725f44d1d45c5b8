/*
 * Stores the MouseHandler and SheetController given to its protected constructor, plus row and
 * column cursors that both start at -1.
 */
package app.sheet;

import app.printing.MouseHandler;

public class CellIterator {  

	MouseHandler range;
	protected SheetController listener;
	private int rowIndex = -1; 
	private int colIndex = -1; 
  

	protected CellIterator(MouseHandler range,  SheetController listener ) { 
		this.range = range;  
		this.listener = listener;
	} 

	 

}
