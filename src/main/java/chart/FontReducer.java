package chart;

import app.richtext.DeviceContext;
import numerics.MathUtil;

class FontReducer
{
    public void layout(DeviceContext dc, FontReducible az)
    {
        initFonts(dc, az);
        az.layoutWithCurrentFonts(dc);
        // The optimal percentage is used only on the first pass; later passes step down by 5.
        boolean reduceFirst = az.isOptimalFontReduction();
        while (az.doReduceFonts(dc))
        {
            // Stops once the smallest font would fall below the minimum, and calls
            // reduceFontFailed.
            if (!reduceFonts(az, reduceFirst))
            {
                az.reduceFontFailed(dc);
                break;
            }
            reduceFirst = false;
            az.layoutWithCurrentFonts(dc);
        }
    }

    private void initFonts(DeviceContext dc, FontReducible az)
    {
        int numFonts = az.getFontItemCount();
        for (int i = 0; i < numFonts; i++)
            az.initFontItem(dc, i);
    }
    
    private boolean reduceFonts(FontReducible az, boolean reduceFirst)
    {
        int fromHeight = getMinFontItemHeight(az);
        
        int minFontHeight = az.getFontHeightReduceMin();
        
        int exactPercent = reduceFirst ? az.getOptimalFontReductionPercent() : -1;
        int reducedFontHeight = getReducedHeight(fromHeight, exactPercent);
        
        if (reducedFontHeight < minFontHeight)
            return false;

        int numFonts = az.getFontItemCount();
        for (int i = 0; i < numFonts; i++) {
            fromHeight = az.getFontItemHeight(i);
            reducedFontHeight = getReducedHeight(fromHeight, exactPercent);
            // Larger fonts are clamped to the minimum, so all items keep shrinking together until
            // the smallest one reaches it.
            int adjFontHeight = MathUtil.max(reducedFontHeight, minFontHeight);
            az.setFontItemHeight(i, adjFontHeight);
        }
        return true;
    }
    
    private int getMinFontItemHeight(FontReducible az)
    {
        int fontCount = az.getFontItemCount();
        int reduceMin = fontCount > 0 ? Integer.MAX_VALUE : 0;
        for (int i = 0; i < fontCount; i++) {
            int h = az.getFontItemHeight(i);
            reduceMin = MathUtil.min(reduceMin, h);
        }
        return reduceMin;
    }
    
    private int getReducedHeight(int height, int percent)
    {
        int reducedHeight;
        // -1 means a fixed step of 5. For example, 120 becomes 115, and at 80% it becomes 96
        // before rounding to a multiple of five.
        if (percent == -1)
            reducedHeight = height - 5;
        else
            reducedHeight = height * percent / 100;
        
        // round to a multiple of five
        return MathUtil.round5(reducedHeight);
    }
}
