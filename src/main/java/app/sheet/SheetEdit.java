/*
 * Edit event for sheet actions that carries the workbook and a CellRange3 for the affected cells.
 */
package app.sheet;

import app.edit.EditEvent;
import app.printing.MouseHandler;
import app.richtext.IntRect;

public class SheetEdit extends EditEvent {

	// edit contexts
	public static final EditEvent.EContext
		eContextCells = new EContext(), 
		eContextRows = new EContext(), 
		eContextCols = new EContext(), 
		eContextDragCells = new EContext(), 
		eContextFillCells = new EContext(), 
		eContextSheetTabs = new EContext(), 
		eContextAutoFilterTopTen = new EContext(),
		eContextAutoFilterCustom = new EContext(),
		eContextPivotRange = new EContext(),
		eContextPivotRangeFilter = new EContext(); 
	
	
	protected Workbook book;
	protected CellRange3 copy;
	
	
	/**
	 * Casts the handler to SheetMouseHandler to reach the view's workbook and group, so other
	 * handler types fail here.
	 */
	private SheetEdit(MouseHandler message, EditEvent.EAction action) {
		super(message, action);
		SheetMouseHandler view = (SheetMouseHandler)message;
		book = view.getSSView().getBook();
		copy = new CellRange3(view.getSSView().getGroup());
	}
	
	/**
	 * Fills copy from rng with the workbook's null copy info.
	 */
	public SheetEdit(MouseHandler view, EditEvent.EAction action, CellRange3 rng) {
		this(view, action);
		copy.copy(rng, book.getNullCopyInfo());
	}
	
	/**
	 * Uses the general event form; book and copy stay null on this path.
	 */
	public SheetEdit(Object source, EditEvent.EAction action,
			EditEvent.EContext context, int index, int depth, IntRect boundary) {
		
		super(source, action, context, index, depth, boundary);
		
	}
}
