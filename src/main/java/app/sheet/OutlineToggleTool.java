/*
 * Handles a press in a sheet pane's outline heading bands: it either expands or collapses the
 * outline group of the column or row under the pointer, or, when no column or row is there, passes
 * the clicked level to the whole outline. down does the work, and hit reports whether a point lies
 * in a heading band; both take band edges and base positions from the pane's GridPainter.
 */
package app.sheet;

import app.printing.MouseHandler;

class OutlineToggleTool extends MouseHandler
{
	/**
	 * Reused on every press and reset to -1,-1 before locateCell, so a press that finds no cell
	 * leaves negative indices.
	 */
	CellPosition cell = new CellPosition();

	OutlineToggleTool( SheetController controller )
	{
		super( controller, (short) 0, false );
	}
	
	@Override
    public boolean down()
	{
		SheetView  view = (SheetView) getView();
		SheetController controller = (SheetController)view.getController();
		Sheet sheet = view.getSheet();

		int  pane;
		int  x, y, d, o;
		GridPainter  painter;
		short  f;

		try
		{

			// A protected sheet without this permission shows an error and nothing changes; down
			// returns true on this path and on every other, and any Throwable thrown below is
			// caught and ignored.
			if( !sheet.isAllowed( 1073741824 ) )
			{
				view.showError( new ProtectionErrorTypes( ProtectionErrorTypes.eSheetIsProtected ) );
				return true;
			}	
			
			if( controller.isEditing() )
				return true;

			view.requestFocus();
			view.getSelection();
			x = getX();
			y = getY();
			pane = view.getPane( x, y );
			painter = view.getPainter( pane, 127 );
			cell.set( -1, -1 );
			painter.locateCell( x, y, cell, false, false );

			if( x >= painter.m_colList.lastPos + 1 && y < painter.m_rowList.lastPos + 1 )
			{
				// toggle column heading outline
				o = (y - painter.m_rowList.basePos - 2) / 13;
				// o is the level band that was hit: bands are 13 units apart, starting 2 past
				// basePos, so y = basePos + 30 gives 28 / 13 = 2. Only a press on the band equal
				// to the column's own outline level, with a nonzero collapse state, toggles that
				// group.
				if( cell.col >= 0 )
				{
					f = sheet.m_colInfo.getCollapseState( cell.col );
					if( o == sheet.getColOutlineLevel(cell.col) && f != 0 )
					{						
						d = sheet.m_colInfo.showOutline( cell.col, f == 1 );
						sheet.invalidateAll( false, true );

						// For collapse state 2, each visible pane that can be painted gets its
						// first column set to the index showOutline returned, then back to the
						// clicked column, with a paint pass around each change.
						if( f == 2 )
						{
							for( pane = 0; pane < 4; pane++ )
							{
								if( view.isVisiblePane(pane) && view.paintPane( pane, null, 127 ) )
								{
									painter = view.getPainter( pane, 127 );
									view.endPaintPane( pane );
									painter.m_colList.setFirstIndex( d );										
									if( view.paintPane(pane, null, 127) )
									{
										view.endPaintPane( pane );
										painter.m_colList.setFirstIndex( cell.col );
									}
								}
							}
						}
					}
				}
				else
				{
					// With no column under the pointer, level o goes to setOutlineVisible instead
					// of a single group.
					sheet.m_colInfo.setOutlineVisible( o );
					sheet.invalidateAll( false, true );
				}
			}
			else if( y >= painter.m_rowList.lastPos + 1 && x < painter.m_colList.lastPos + 1 )
			{
				// toggle row heading outline
				o = (x - painter.m_colList.basePos - 2) / 13;
				// Same as the column case, with x measured along the row heading strip.
				if( cell.row >= 0 )
				{
					f = sheet.m_rowInfo.getCollapseState( cell.row );
					if( o == sheet.getRowOutlineLevel(cell.row) && f != 0 )
					{						
						d = sheet.m_rowInfo.showOutline( cell.row, f == 1 );
						sheet.invalidateAll( false, true );

						if( f == 2 )
						{
							for( pane = 0; pane < 4; pane++ )
							{
								if( view.isVisiblePane(pane) && view.paintPane( pane, null, 127 ) )
								{
									painter = view.getPainter( pane, 127 );
									view.endPaintPane( pane );
									painter.m_rowList.setFirstIndex( d );										
									if( view.paintPane(pane, null, 127) )
									{
										view.endPaintPane( pane );
										painter.m_rowList.setFirstIndex( cell.row );
									}
								}
							}
						}
					}
				}
				else
				{
					sheet.m_rowInfo.setOutlineVisible( o );
					sheet.invalidateAll( false, true );
				}
			}
		}
		catch( Throwable t )
		{				
		}
		return true;
	}
	
	@Override
    public boolean hit()
	{
		SheetView  view = (SheetView) getView();
		int pane = view.getPane( getX(), getY() );
		
		// A point is a hit when it lies left of the column list's end or above the row list's end;
		// outside every pane it is never a hit.
		if( pane >= 0 )
			return getX() < view.getPainter( pane, 127 ).m_colList.lastPos + 1 ||
				   getY() < view.getPainter( pane, 127 ).m_rowList.lastPos + 1;
		else
			return false;
	}

}
