/*
 * Lets the user drag the new-tab button to change the tab strip's ratio, and double-click to reset
 * it to 0.6.
 */
package app.printing;

class TabRatioHandler extends MouseHandler {
	final AbstractTabStrip tabView;
	int dragOffset;
	
	TabRatioHandler(ToolSet tool) {
		super(tool,(short)31,false);
		tabView=(AbstractTabStrip)tool.getView();		
	}
	
	public boolean dblClk() { 
		if(tabView.getTabModel().getTabRatio() != 0.6) {
			tabView.getTabModel().setTabRatio(0.6);
			tabView.invalidateLayout();		
		}
		return true;
	}
	
	public boolean down() {
		dragOffset=getX()-tabView.newTabButtonRect.x;
		return true;
	}
	
	public boolean hit() {
		int x=getX(),y=getY();
		return tabView.getShowTabs2() != 0 && tabView.newTabButtonRect.contains(x,y);
	}	
	public boolean move() {
		// The grab offset from down keeps the button under the same point; with width 400 and x
		// minus offset 240, the ratio is 0.6, clamped to 0..1.
		double ratio=(double)(getX()-dragOffset)/tabView.topTabRect.width;
		if(ratio < 0) ratio=0;
		else if(ratio > 1) ratio=1;
		if(tabView.getTabModel().getTabRatio() != ratio) {
			tabView.getTabModel().setTabRatio(ratio);
			tabView.invalidateLayout();
		}
		return true;
	}	
}
