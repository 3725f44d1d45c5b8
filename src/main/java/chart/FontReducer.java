/*
 * Shrinks fonts step by step until a layout fits or a minimum height is reached. layout sets up
 * every font item and lays out once; then, while doReduceFonts asks for more, it reduces all items
 * and lays out again. The first pass may use an optimal percentage, and each later pass subtracts
 * five. If the smallest font would drop below the minimum, reduceFontFailed is called and the loop
 * ends.
 */
package chart;

import app.richtext.DeviceContext;
import numerics.MathUtil;

class FontReducer
{
    public void layout(DeviceContext dc, FontReducible reducible)
    {
        initFonts(dc, reducible);
        reducible.layoutWithCurrentFonts(dc);
        boolean reduceFirst = reducible.isOptimalFontReduction();
        while (reducible.doReduceFonts(dc))
        {
            if (!reduceFonts(reducible, reduceFirst))
            {
                reducible.reduceFontFailed(dc);
                break;
            }
            reduceFirst = false;
            reducible.layoutWithCurrentFonts(dc);
        }
    }

    private void initFonts(DeviceContext dc, FontReducible reducible)
    {
        int numFonts = reducible.getFontItemCount();
        for (int i = 0; i < numFonts; i++)
            reducible.initFontItem(dc, i);
    }
    
    private boolean reduceFonts(FontReducible reducible, boolean reduceFirst)
    {
        int fromHeight = getMinFontItemHeight(reducible);
        
        int minFontHeight = reducible.getFontHeightReduceMin();
        
        int exactPercent = reduceFirst ? reducible.getOptimalFontReductionPercent() : -1;
        int reducedFontHeight = getReducedHeight(fromHeight, exactPercent);
        
        // Only the smallest font is tested here; larger fonts are still reduced in the loop below
        // but are clamped at the minimum.
        if (reducedFontHeight < minFontHeight)
            return false;

        int numFonts = reducible.getFontItemCount();
        for (int i = 0; i < numFonts; i++) {
            fromHeight = reducible.getFontItemHeight(i);
            reducedFontHeight = getReducedHeight(fromHeight, exactPercent);
            int adjFontHeight = MathUtil.max(reducedFontHeight, minFontHeight);
            reducible.setFontItemHeight(i, adjFontHeight);
        }
        return true;
    }
    
    private int getMinFontItemHeight(FontReducible reducible)
    {
        int fontCount = reducible.getFontItemCount();
        // With no font items the result is 0 rather than MAX_VALUE.
        int reduceMin = fontCount > 0 ? Integer.MAX_VALUE : 0;
        for (int i = 0; i < fontCount; i++) {
            int h = reducible.getFontItemHeight(i);
            reduceMin = MathUtil.min(reduceMin, h);
        }
        return reduceMin;
    }
    
    private int getReducedHeight(int height, int percent)
    {
        int reducedHeight;
        // -1 means a fixed step, so 120 becomes 115; otherwise 120 at 80 percent becomes 96 before
        // rounding.
        if (percent == -1)
            reducedHeight = height - 5;
        else
            reducedHeight = height * percent / 100;
        
        // round to a multiple of five
        return MathUtil.round5(reducedHeight);
    }
}
