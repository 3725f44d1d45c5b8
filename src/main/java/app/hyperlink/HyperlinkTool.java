/*
 * Mouse tool that keeps the normal selection behaviour and follows the hyperlink under the pointer
 * on a click that is not button 3, has no Control or Shift, and is not a popup trigger. Hit
 * testing and tooltips are answered by the sheet view.
 */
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
		boolean handled = super.down() ;
		if(getButton()==3)
			return handled;
		if(isControlDown() || isShiftDown() || ((SheetView)getView()).getAdapter().isPopupTrigger())
			return handled;
		final SheetView sheetView = (SheetView) getView() ;
		if(sheetView.isHyperlink(getX(), getY()))
		{
			sheetView.followHyperlink();
			handled = true;
		}
		return handled;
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

		// Reports a hit only over a link, but sets the cursor in either case.
		boolean onLink = super.hit() && sheetView.isHyperlink(getX(), getY());
		setCursor((short) 12);

		return onLink;
	}
	
	@Override
	public String getToolTipText()
	{
		return ((SheetView)getView()).getHyperlinkToolTipText() ;
	}
}
