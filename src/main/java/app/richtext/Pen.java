package app.richtext;

import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;

public abstract class Pen extends CopyableBase
{
    public Pen()
    {
    }

    protected Pen(Pen src, CopyContext context)
    {
        super(src, context);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext context)
    {
        // Pens cannot be created through the copy mechanism; subclasses must override this.
        throw new UnsupportedOperationException();
    }

    public abstract int getColor();
    /**
     * The meaning of a null pen is left to subclasses.
     */
    public abstract boolean isNull();

    /**
     * Width of the line in twips; 0, as here, is the thinnest line the device draws.
     */
    public int getWeight()
    {
        return 0;
    }

    /**
     * Whether the pen takes the default look of what it outlines; a plain pen does not.
     */
    public boolean isAuto()
    {
        return false;
    }
}
