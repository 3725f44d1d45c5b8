/*
 * Tool base whose hit test finds the shape under the mouse and keeps it in hitShape for
 * subclasses. When no shape is hit, it falls back to a shape whose text frame contains the point.
 */
package app.drawing;

/**
 * Mouse state inside Drawing Application
 *  
 */
public abstract class HitTestShape extends Tool
{
    /**
     * @see Tool#hit()
     */
    @Override
    public boolean hit()
    {
        // The text frame search covers only the top-level views in the pane's list, and the first
        // match wins.
        boolean result = super.hit();
        if(result)
        {
            DrawingView dv = (DrawingView)getView();
            int x = getX();
            int y = getY();
            hitShape = pane < 0 ? null : dv.getShapeView(x, y);
            result = hitShape!=null;
            if(!result && pane>=0)//check if hit shape has a TextFrame
            {
                for(ShapeView sv = dv.getPainter(pane, 3).getFirstShapeView();
                        sv != null;
                        sv = sv.getNext())
                {
                    if(sv.hitTextFrame(x, y))
                    {
                        result = true;
                        hitShape = sv;
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    protected ShapeView hitShape;
    
    HitTestShape(DrawingController host, short objUnderMouse, boolean modal)
	{
        super(host,objUnderMouse,modal);
    }

    HitTestShape(DrawingController host, short shapeId, boolean editing, Object context) {
    	super(host, shapeId, editing, context);
    }    	
}
