/*
 * Drives one tab-strip scroll arrow: hover and pressed flags follow the pointer, and a press
 * scrolls once.
 */
package app.printing;

class TabScrollHandler extends MouseHandler {
	final AbstractTabStrip tabView;
	final int arrow;
	long pressTime;
	
	TabScrollHandler(ToolSet tool,int arrow) {
		super(tool,(short)0,false);
		tabView=(AbstractTabStrip)tool.getView();
		this.arrow=arrow;		
	}
	
	public boolean hit() {
		int x=getX(),y=getY();
		return tabView.isOverArrowButton(x,y,arrow);
	}
	
	public void beginFocus(MouseHandler prev) {
		tabView.setHoverFlag(arrow,true);
	}
	
	public void endFocus(MouseHandler next) {
		tabView.setHoverFlag(arrow,false);
	}
	
	public boolean wantDblClk() {
		return false;
	}
	public boolean down() {
		tabView.setPressedFlag(arrow,true);
		tabView.scrollTabs(arrow);
		pressTime=System.currentTimeMillis();
		return true;
	}
	
	public boolean up() {
		tabView.setPressedFlag(arrow,false);
		return true;
	}
	
	public boolean move() {
		boolean hit=hit();
		tabView.setPressedFlag(arrow,hit);
		// Holding the press over the arrow scrolls again on each move once more than 250 ms have
		// passed since the press; moving off clears the pressed flag.
		if(hit && System.currentTimeMillis() > pressTime+250)
			tabView.scrollTabs(arrow);
		return true;
	}
	
}
