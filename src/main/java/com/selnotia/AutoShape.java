/*
 * Wraps a shape object as an auto shape whose text is read and written through the shape
 * implementation reached from the inherited grObject.
 */
package com.selnotia;

import app.sheet.ShapeObject;

public class AutoShape
    extends ShapeObj
{
    public static final short Rectangle = 0;
    public static final short Oval = 1;
    public static final short Line = 2;
    public static final short TextBox = 3;
    AutoShape(ShapeObject m, short objtype)
    {
        super(m, objtype);
    }
    
    int textEditLevel=20;
    
    /**
     * Get AutoShape or TextBox range text.
     * @return text
     */
    public String getText()
    {
        return grObject.getShapeImpl().getText();
    }

  
    public void setText(String sText)
    {
       // Writes only when textEditLevel equals 20; with any other value the call returns without
       // changing the text.
       if(textEditLevel!=20)
            return;
        grObject.getShapeImpl().setText(sText);

    }
    

    
 
    
    
    
}
