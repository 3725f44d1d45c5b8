/*
 * Shares one ObjectBase with subclasses and reads that base's palette on every call, so colour
 * lookups follow whatever palette the base currently holds. toPaletteIndex fills in the missing
 * half of a ColorValue.
 */
package app.richtext;

import sheet.core.CopyContext;
import sheet.core.ObjectCopier;
import sheet.core.PropertyStateBase;
import sheet.core.ValueComparable;

/**
 * The base class for controlling color indexes.
 */
public abstract class PaletteStateBase extends PropertyStateBase
{
    protected final ObjectBase base;
    
    protected PaletteStateBase(PaletteStateBase path, CopyContext context)
    {
        super(path, context);
        // The copy points at the destination copy of the source's base.
        base = (ObjectBase)ObjectCopier.getDstCopy(path.base, context);
    }
    
    public PaletteStateBase(ObjectBase pBase)
    {
        super(pBase);
        base = pBase;
    }

    public final int getRGB(int color)
    {
        return base.getPalette().getRGB(color);
    }

    @Override
    public void copy(ValueComparable src, CopyContext context)
    {
        super.copy(src, context);
    }

    public final ExcelPalette getPalette()
    {
        return base.getPalette();
    }

    /**
     * An index-only value gets its RGB from the palette; any other value gets the index
     * asPaletteIndex returns for its RGB.
     */
    public void toPaletteIndex(ColorValue colorVal)
    {
        if (colorVal.isIndexOnly())
        {
            colorVal.setRGB(getPalette().getRGB(colorVal.getIndex()));
        }
        else
        {
            colorVal.setIndex(getPalette().asPaletteIndex(colorVal.getRGB(), 1));
        }
    }
}
