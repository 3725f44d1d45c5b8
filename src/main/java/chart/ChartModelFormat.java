package chart;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Rectangle whose coordinates are not model coordinates.
 */
public class ChartModelFormat extends ResizableRect
{


    @Override
    public ResettableCopyable newInstance(CopyContext ctxSrc)
    {
        // The new instance is empty; copy supplies its geometry.
        return new ChartModelFormat();
    }


    /*
     * @param src Other object
     */
    @Override
    public void copy (ValueComparable src, CopyContext ctxSrc)
    {
        // Copies only the rectangle via the base copy; the context is not used.
        super.copy ((ChartModelFormat)src);
    }


    /**
     * @return false: these are not model coordinates
     */
    @Override
    public boolean isModelCoordinates()
    {
        return false;
    }
}
