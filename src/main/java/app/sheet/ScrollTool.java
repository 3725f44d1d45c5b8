/*
 * Mouse tool for scroll mode: it claims a hit only while the sheet view is in scroll mode, and it
 * accepts every down, move and up event.
 */
package app.sheet;

import app.printing.MouseHandler;

class ScrollTool extends MouseHandler
	implements TypedReference
{
    @Override
    public boolean down() {
	return true;
    }

    @Override
    public boolean hit() {
	SheetController controller = (SheetController) owner;
        return ((SheetView)getView()).m_bInScrollMode;
    }

    @Override
    public boolean move() {
	return true;
    }

    @Override
    public boolean up()	{
        return true;
    }

    ScrollTool(SheetController controller){
	super(controller,(short)0x13,true);
    }
}
