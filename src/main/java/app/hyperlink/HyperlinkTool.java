package app.hyperlink;

import app.sheet.SheetController;
import app.sheet.SheetView;
import app.sheet.SelectMouseTool;

public class HyperlinkTool extends SelectMouseTool 
{
	public HyperlinkTool( SheetController controller )
	{
		super( controller, (short) 12, false ) ;
	}

	
	@Override
	public boolean down() 
	{
		boolean b = super.down() ;
		// Right button and modified or popup clicks keep the normal selection behaviour.
		if(getButton()==3)
			return b;
		if(isControlDown() || isShiftDown() || ((SheetView)getView()).getAdapter().isPopupTrigger())
			return b;
		final SheetView sheetView = (SheetView) getView() ;
		// A click on a hyperlink follows it and reports the event as handled.
		if(sheetView.isHyperlink(getX(), getY()))
		{
			sheetView.followHyperlink();
			b = true;
		}
		return b;
	}

	@Override
	public boolean move() 
	{
		return true;

	}

	@Override
	public boolean hit()
	{
		final SheetView sheetView = (SheetView) getView() ;

		// The cursor is set even when the point is not on a hyperlink.
		boolean b = super.hit() && sheetView.isHyperlink(getX(), getY());
		setCursor((short) 12);

		return b;
	}
	
	@Override
	public String getToolTipText()
	{
		return ((SheetView)getView()).getHyperlinkToolTipText() ;
	}
}
