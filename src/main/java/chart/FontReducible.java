package chart;

import app.richtext.DeviceContext;

/**
 * An element whose fonts can be shrunk step by step until its layout fits.
 */
public interface FontReducible
{
	boolean doReduceFonts(DeviceContext dc);

	int getFontHeightReduceMin();

	int getFontItemCount();

	int getFontItemHeight(int item);

	int getOptimalFontReductionPercent();

	void initFontItem(DeviceContext dc, int item);

	boolean isOptimalFontReduction();

	void layoutWithCurrentFonts(DeviceContext dc);

	void reduceFontFailed(DeviceContext dc);

	void setFontItemHeight(int item, int height);
}
