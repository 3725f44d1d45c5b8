/*
 * Handles mouse input on a tab strip: a press selects tabs (plain, Shift range or Ctrl toggle),
 * and dragging selected tabs shows an insertion indicator and, on release inside the tab area,
 * moves them, or copies them when Ctrl is held. State carried across calls is the pressed tab, the
 * press point, whether a drag began and the current insertion index.
 */
package app.printing;

import app.richtext.DeviceContext;

class TabDragHandler extends MouseHandler {
	final AbstractTabStrip tabView;
	int tabIndex;
	boolean down=false;
	boolean inTabArea=false;	
	int insertionIndex;
	boolean dragging=false;
	boolean copying=false;
	int pressX;
	int pressY;
	
	TabDragHandler(ToolSet tool) {
		super(tool,(short)0,false);
		tabView=(AbstractTabStrip)tool.getView();
	}
	
	public boolean dblClk() {
		m_eContextType=((ToolSet)tool).getContext(); 
		if(m_eContextType!=null && super.dblClk()) return true;
		// Any button other than the first consumes the double click without action.
		if(getButton()!=1) return true;
		// Double-clicking a tab that is not current is treated as a fresh press on it.
		if (tabIndex != tabView.getTabModel().getCurrentTab()) {
			return down();
		}
		((ToolSet)tool).onDblClickTab(tabIndex);		
		return true;
	}
	
	public boolean down() {
		tabView.ensureVisibleTab(tabIndex);
		if(isPopupTrigger()) {
			tabView.getTabModel().setCurrentTab(tabIndex);
			m_eContextType=((ToolSet)tool).getContext(); 
			if(m_eContextType!=null) super.down(); 
		}
		else if(getButton()==1) { 		
			if(isShiftDown()) {
				int end=tabView.getTabModel().getCurrentTab();
				int i;
				// The range runs between the current tab and the clicked one in either order; with
				// current 2 and a click on 5, tabs 2 to 5 end up selected. tabIndex is left
				// holding the lower end.
				if (tabIndex > end) {
					i = tabIndex;
					tabIndex = end;
					end = i;
				}
				for(i=0;i<tabView.getTabModel().getTabCount();i++) {					
					tabView.getTabModel().setTabSelected(i,i>=tabIndex && i<=end); 					
				}
			}
			else if(isControlDown()) {
				tabView.toggleTabSelection(tabIndex);				 
			}
			else tabView.getTabModel().setCurrentTab(tabIndex); 
			down=true;
			inTabArea=true;
			pressX=getX();
			pressY=getY();
		}
		return true;
	}
	
	public boolean hit() {
		int x=getX(),y=getY(),tab=tabView.getTab(x,y);
		// tabIndex keeps the last tab hit, so a miss leaves it unchanged.
		if(tab!=-1) tabIndex=tab;
		if(!dragging)
			setCursor((short)0);
		return tab!=-1;
	}

	public boolean move() {
		if(down) {
			int x=getX(),y=getY();
			if(dragging) {
				boolean old=inTabArea;
				// Leaving or re-entering the tab area toggles the indicator; outside it the strip
				// may scroll and the insertion index is not updated.
				inTabArea=tabView.isDraggingInTabArea(x);
				if(inTabArea != old) invert();
				if(!inTabArea) {
					tabView.checkTabScrolling(x);
					return true;
				}
			}
			int last=insertionIndex;			
			insertionIndex=tabView.getTabInsertionIndex(x,y);
			// While dragging, invert(last) erases the indicator at the old index and draws it at
			// the new one. Otherwise a drag starts only for a selected tab in a strip that allows
			// dragging, once the pointer moves more than 2 pixels on either axis; from a press at
			// (10,5), a move to (13,5) starts it.
			if(dragging)		
				invert(last);				
			else if(tabView.getTabModel().isDraggableTabs() && tabView.getTabModel().isTabSelected(tabIndex)
					&& (Math.abs(x-pressX)>2 || Math.abs(y-pressY)>2)
					) {
				dragging=true;	
				invert();   // Draws drag indicator	
			}
			if(dragging) {  // Dragging, so set the proper cursor
				// Ctrl is read on each move, so its state at the last move decides between copying
				// and moving.
				copying=isControlDown();
				setCursor(copying? (short)38:(short)37);	
			}					
		}
		return true;
	}
	public boolean up() {		
		if(inTabArea && dragging) {
			invert();	// Remove prev drag indicator
			setCursor((short)0);
			if(copying)
				((ToolSet)tool).onCopyTabs(insertionIndex);
			else
				((ToolSet)tool).onMoveTabs(insertionIndex);
		}
		// down and dragging are cleared on every release, whether or not tabs were dropped.
		dragging=false;
		down=false;
		return true;
	}
	public boolean wantMovesWithMouseUp() {
		return true;
	}
	
	public boolean wantViewAutoScrolling() {
		return false;
	}
	
	public void invert() { 
		DeviceContext dc=tabView.getDC();
		invert(dc);
		tabView.release(dc);					
	}
	
	public void invert(int insertion) { 
		// Same index means nothing to redraw; drawing twice at one place would remove the mark, as
		// up() relies on.
		if (insertion == insertionIndex)
		 return;
		DeviceContext dc=tabView.getDC();
		invert(dc,insertion);
		invert(dc);
		tabView.release(dc);					
	}
	
	public void invert(DeviceContext dc,int insertion) { 
		tabView.drawDragIndicator(dc,insertion); 			
	}
	
	public void invert(DeviceContext dc) { 
		invert(dc, insertionIndex);
	}
	
}
