/*
 * Lets the user drag the edit bar's cell-reference box to a new width. hit accepts a press inside
 * cellRefRect, and down records the start x and the current width. Each move sets the width to
 * that start width plus the horizontal drag, and a double click clears the layout.
 */
package app.sheet;

import app.printing.MouseHandler;
import app.printing.OverlayDispatcher;

class ScrollDragTool extends MouseHandler implements TypedReference
	{
	private int dragStartX, startWidth;
	
	@Override
	public boolean down()
		{
		this.dragStartX = this.getX();
		EditBar e = (EditBar)this.getView();
		this.startWidth = e.getPositionWidth();
		return true;
		}

	@Override
	public boolean hit()
		{
		OverlayDispatcher barController = this.controller;
		EditBar e = (EditBar)this.getView();

		return (e.cellRefRect.contains(this.getX(), this.getY()));
		}

	@Override
	public boolean move()
		{
		EditBar e = (EditBar)this.getView();

		// For example, a start width of 120 dragged from x = 50 to x = 30 gives 100. A negative
		// result is clamped to 0.
		int nNewPos = this.startWidth + this.getX() - this.dragStartX;
		e.setPositionWidth(Math.max(nNewPos, 0));
		return true;
		}

	@Override
	public boolean dblClk()
		{
		EditBar e = (EditBar)this.getView();
		e.clearLayout();
		return true;
		}

	ScrollDragTool(OverlayDispatcher controller)
		{
		super(controller, (short)3, true);
		}
	}
