/*
 * Turns mouse presses and drags in a sheet pane into cell, row and column selections, and picks
 * the context menu type for popup clicks. down maps the press to selectionRange and m_hitCell,
 * updates the SelectionModel according to Ctrl and Shift, and sets selectRows and selectCols,
 * which move later hands to locateCell so a drag stays in the band first clicked. up clears the
 * menu type, hit chooses the cursor, and createAction wraps the current selection in a SheetEdit.
 */
package app.sheet;

import app.events.MouseEventAware;
import app.edit.EditEvent;

public class SelectMouseTool extends SheetMouseHandler
{
	CellRange2 selectionRange = new CellRange2();
	CellPosition m_hitCell = new CellPosition();
	// false after a click in the row (column) header band, so a drag keeps whole rows (columns)
	boolean selectRows;
	boolean selectCols;
	
	public SelectMouseTool( SheetController controller, short cursor, boolean bStopAtEdge )
	{
		super( controller, cursor, bStopAtEdge );
	}

	SelectMouseTool( SheetController controller )
	{
		this(controller, (short) 22, true);
	}

	@Override
    public boolean down()
	{
		// Cleared first, so a menu type left over from an earlier press cannot make this press
		// call super.down.
		m_eContextType = null;
		
		SheetView view = (SheetView) getView();
		SheetController controller = (SheetController) view.getController();
		boolean bAwt = view.getAdapter().getMouseComponent() instanceof MouseEventAware;
				
		// Selection runs when no edit is in progress, or when the mouse component is not
		// MouseEventAware.
		if( !controller.isEditing() || !bAwt )
		{
			view.requestFocus();
			SelectionModel selection = view.getSelection();

			int pane, x, y;
			int nArea, colSel = -1, rowSel = -1;
			GridPainter painter;
			x = getX(); 
			y = getY();
			
			pane = view.getPane( x, y );
			
			if( pane >= 0 )
			{
				view.setPaneActiveCell( pane, m_hitCell );
				painter = view.getPainter( pane, 127 );
				selectCols = true;
				selectRows = true;
				// Popup shortcut: a press inside an existing selected area shows the menu for that
				// area without changing the selection.
				if( view.getAdapter().isPopupTrigger() && selection.getObjectCount() == 0 &&
					selection.getAreaCount() > 0 )
				{
					// do context menu part

					// Find the column under the cursor
					if( x < painter.headerRect.left || x > painter.m_colList.lastPos )
					{
						// colSel and rowSel stay -1 when the press is in the row or column heading
						// band, so the loop below tests only the index that is known.
						if( !painter.m_colList.findPageAt(x, m_hitCell, false) )
							return true;
						colSel = m_hitCell.getCol();
					}

					// Find the row under the cursor
					if( y > painter.m_rowList.lastPos )
					{
						if( !painter.m_rowList.findPageAt(y, m_hitCell, false) )
							return true;
					
						rowSel = m_hitCell.getRow();
					}

					// test if click is inside of an area or near
					// a header if whole column/rows are selected
					for( nArea = 0; nArea < selection.getAreaCount(); nArea++ )
					{
						CellArea area = selection.getAreaConst( nArea );
						boolean bSelRows = area.isWholeRows();
						boolean bSelCols = area.isWholeCols();
						
						// When both indices are known the press is among cells: an area of whole
						// rows 3 to 7 pressed at row 5, column 2 gives eContextRows. A press on
						// the top-left corner leaves both at -1 and matches no area.
						if( colSel > -1 && rowSel > -1 )
						{
							// left and top headers appear
							if( colSel >= area.getCol1() && colSel <= area.getCol2() && rowSel >= area.getRow1() &&	rowSel <= area.getRow2() )
							{
								if (bSelRows && bSelCols) {
									m_eContextType = SheetEdit.eContextCells;
								}else if (bSelRows){
									m_eContextType = SheetEdit.eContextRows;
								}else if (bSelCols){
									m_eContextType = SheetEdit.eContextCols;
								}else{
									if( view.hasPivotRangeView() && view.getPivotRangeView().getSelectedPivotRange() != null )
										m_eContextType = SheetEdit.eContextPivotRange;
									else
										m_eContextType = SheetEdit.eContextCells;
								}
								break;
							}
						}
						else
						{ 
							// only the column header or row header is displayed
							if( bSelRows && rowSel >= area.getRow1() && rowSel <= area.getRow2() )
							{
								m_eContextType = SheetEdit.eContextRows;
								break;
							}
							
							if( bSelCols && colSel >= area.getCol1() && colSel <= area.getCol2() )
							{
								m_eContextType = SheetEdit.eContextCols;
								break;
							}
						}
					}

					if( m_eContextType != null )
					{
						// Selection changes are switched off, so the existing selection stays in
						// place while the menu is shown.
						view.getAdapter().setAllowChangeSelection( false );
						super.down();
						return true;
					}
				}

				// A press in the row heading band selects the whole row, spanning columns 0 to
				// 32767, with the hit column taken from the column list's model position.
				if( x >= painter.headerRect.left && x <= painter.m_colList.lastPos )
				{
					selectionRange.setCols( 0, 32767 );
					m_hitCell.setCol( painter.m_colList.getModelPos() );
					selectCols = false;
				}
				else
				{
					// If no column is found under x, the press ends with nothing changed.
					if( !painter.m_colList.findPageAt(x, m_hitCell, false) )
						return true;
					selectionRange.setCols(m_hitCell.getCol());
				}

				// Likewise, a press in the column heading band spans rows 0 to 1073741823 and
				// clears selectRows.
				if( y <= painter.m_rowList.lastPos )
				{
					selectionRange.setRows( 0, 1073741823 );
					m_hitCell.setRow( painter.m_rowList.getModelPos() );
					selectRows = false;
				}
				else
				{
					if( !painter.m_rowList.findPageAt(y, m_hitCell, false) )
						return true;
					selectionRange.setRows(m_hitCell.getRow());
				}

				// While printing, the range always replaces the selection, with false as the last
				// argument.
				if( SheetView.isPrinting() )
				{
					view.setSelectionRange(selectionRange.getRow1(), selectionRange.getCol1(),
											selectionRange.getRow2(), selectionRange.getCol2(),
											m_hitCell.getRow(), m_hitCell.getCol(),
											m_hitCell.getRow(), m_hitCell.getCol(), false);
				}
				else
				{
					boolean bSelRows, bSelCols;
 
					bSelRows = selectionRange.isWholeRows();
					bSelCols = selectionRange.isWholeCols();
					// Ctrl+Shift on a heading marks the header as selected instead of changing any
					// range; a range of whole rows and whole columns marks the top-left corner.
					if( super.isControlDown() && super.isShiftDown() && (bSelRows || bSelCols) )
					{
						if (bSelRows) {
							if (bSelCols)
								selection.setTopLeftHeaderSelected(true);
							else
								selection.setRowHeaderSelected(true);
						}else{
							selection.setColHeaderSelected(true);
						}
					}
					else
					{
						boolean bSelectThis = true;
						if( !super.isControlDown() && !super.isShiftDown() )
						{
							// A plain click clears the selection unless it holds exactly one area,
							// which setSelectionRange then replaces.
							if( selection.getAreaCount() != 1 )
								selection.clear();
						}
						else if( selection.getAreaCount() > 0 )
						{
							bSelectThis = false;
							// Shift extends to the range's top-left cell, and Ctrl adds the range
							// as a new area with the hit cell active. With a modifier but no
							// areas, the range is set just as a plain click would set it.
							if( super.isShiftDown() )
								selection.extend( selectionRange.getRow1(), selectionRange.getCol1() );
							else
							{
								selection.add(selectionRange);
								selection.setActiveCell( m_hitCell.getRow(), m_hitCell.getCol(), selection.getCurArea());
							}
						}

						if( bSelectThis )
							view.setSelectionRange(selectionRange.getRow1(), selectionRange.getCol1(),
											selectionRange.getRow2(), selectionRange.getCol2(),
											m_hitCell.getRow(), m_hitCell.getCol(),
											m_hitCell.getRow(), m_hitCell.getCol(), true);	
					}

					if( isPopupTrigger() )
					{
						// For a popup press, several areas or a range of whole rows and columns
						// give the cells menu, whole rows or whole columns give their own menus,
						// and no area gives none.
						if( bSelRows && bSelCols || selection.getAreaCount() > 1 )
							m_eContextType = SheetEdit.eContextCells;
						else if( bSelRows )
							m_eContextType = SheetEdit.eContextRows;
						else if( bSelCols )
							m_eContextType = SheetEdit.eContextCols;
						else if( selection.getAreaCount() > 0 )
						{
							if( view.hasPivotRangeView() && view.getPivotRangeView().getSelectedPivotRange() != null )
								m_eContextType = SheetEdit.eContextPivotRange;
							else
								m_eContextType = SheetEdit.eContextCells;
						}
						else
						{
							m_eContextType = null;
						}
					}
				}
			}
		}

		// super.down runs only when a menu type has been chosen.
		if( m_eContextType != null )
			super.down();
		
		return true;		
	}

	
	@Override
    public boolean up()
	{
		boolean bret = super.up();
		m_eContextType = null;
		return bret;
	}	
	
	@Override
    public boolean move()
	{
		SheetView view = (SheetView) getView();
		SelectionModel selection = view.getSelection();
		boolean bAwt = view.getAdapter().getMouseComponent() instanceof MouseEventAware;
		
		// Drags are ignored while a matrix section is being edited, while editing with a
		// MouseEventAware component, with no selection, or while printing.
		if( !((SheetController)controller).isEditingMatrixSection() && (!((SheetController)controller).isEditing() || !bAwt) && selection.getAreaCount() != 0 && !SheetView.isPrinting() )
		{
			// A copy of the selection extent is located, using the nearest pane so that a drag
			// past a pane edge still finds a cell; selectRows and selectCols from down restrict
			// locateCell.
			CellPosition cell = selection.extent.cloneTCell();
			int x = getX(), y = getY();
			int pane = view.findNearestPane( x, y );
			GridPainter painter = view.getPainter( pane, 127 );
			painter.locateCell( x, y, cell, selectRows, selectCols );
			((SheetController)controller).moveActiveCell( cell.getRow(), cell.getCol(), true, false, false );
		}
		
		return true;
	}	
	
	@Override
    public boolean hit()
	{
		if( !super.hit() )
			return false;

		SheetView view = (SheetView) getView();
        int x = getX();
        int y = getY();
        int pane = view.getPane(x, y);
		GridPainter painter;

		// The corner, or the row heading band with Ctrl+Shift, gets cursor 22; the rest of the row
		// heading band gets 26; the column heading band without Ctrl+Shift gets 27; cells get 22.
		// Outside every pane the cursor is left unchanged, but true is still returned.
		if (pane >= 0) {
			painter = view.getPainter(pane, 127);
			if (x <= painter.m_colList.lastPos) {
				if ( y <= painter.m_rowList.lastPos || isControlDown() && isShiftDown()) {
					setCursor( (short) 22 );
				}else{
					setCursor( (short) 26 );
				}
			}else {
				if ( y <= painter.m_rowList.lastPos && (!isControlDown() || !isShiftDown())) {
					setCursor( (short) 27 );
				}else{
					setCursor( (short) 22 );
				}
			}
		}
		return true;
	}	
	
	@Override
	protected EditEvent createAction( EditEvent.EAction eType )
	{
		// Each action built here carries the view's current selection.
		return new SheetEdit( this, eType, getSSView().getSelection() );
	}
}
