package app.printing;

/**
 * Tool of the new-tab slot after the last tab: highlights it while the mouse is over it and adds
 * a tab when it is clicked.
 */
class NewTabHandler extends MouseHandler {
	final AbstractTabStrip tabView;
	boolean pressed;

	NewTabHandler(ToolSet tool) {
		// Not interactive, so the view does not auto-scroll while a press on the slot is dragged
		// away.
		super(tool,(short)0,false);
		tabView=(AbstractTabStrip)tool.getView();
	}

	public boolean hit() {
		return tabView.isInNewTab(getX(),getY());
	}

	public void beginFocus(MouseHandler prev) {
		tabView.setNewTabHighlight(true);
	}

	public void endFocus(MouseHandler next) {
		tabView.setNewTabHighlight(false);
	}

	public boolean wantDblClk() {
		return false;
	}

	public boolean down() {
		// Only button 1 arms the add. Other buttons are still taken, so no other tool gets the
		// press.
		pressed=getButton()==1;
		return true;
	}

	public boolean up() {
		// The tab is added only when the press is released over the slot.
		if(pressed && hit())
			((ToolSet)tool).onNewTab();
		// Cleared in every case, so each add needs its own press and release.
		pressed=false;
		return true;
	}

	public boolean move() {
		// The highlight tracks whether the mouse is over the slot, whether it moves with the
		// button up or down.
		tabView.setNewTabHighlight(hit());
		return true;
	}
}
