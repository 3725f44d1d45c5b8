/*
 * Holds a set of chart layout and display flags plus an automatic label-rotation step. The
 * constructor fills them with defaults through init, and copy duplicates another instance field by
 * field; callers read every option through its getter.
 */
package chart;

/**
 * Layout and display options of a chart beyond the file format's own settings.
 */
public class ExtendedFeatures
{
	private boolean allowTextIntersect;
	private boolean allowExtraSpacing;
	private boolean allowMultiColVerticalLegend;
	private boolean allowDualYAxesOverlap;
	private boolean allowLegendTypeDataPointSingleSeries;
	private boolean worldFillsPlot3D;
	private boolean showMissingTextIndicator;
	private boolean showNoDataLabel;
	private int autoAxisOrientationIncrement;

	/**
	 * The constructor calls init, so a new instance and a reset one start from the same defaults.
	 */
	public ExtendedFeatures()
	{
		init();
	}

	/**
	 * Text may not overlap, extra spacing and multi-column vertical legends are on, and automatic
	 * label rotation steps by 15 degrees (a divisor of 90, so the rotation ends at vertical).
	 */
	public void init()
	{
		allowTextIntersect = false;
		allowExtraSpacing = true;
		allowMultiColVerticalLegend = true;
		allowDualYAxesOverlap = false;
		allowLegendTypeDataPointSingleSeries = true;
		worldFillsPlot3D = false;
		showMissingTextIndicator = false;
		showNoDataLabel = true;
		autoAxisOrientationIncrement = 15;
	}

	/**
	 * Assigns each of the nine fields from other, so a field added later must be copied here too;
	 * a null other throws NullPointerException.
	 */
	public void copy(ExtendedFeatures other)
	{
		allowTextIntersect = other.allowTextIntersect;
		allowExtraSpacing = other.allowExtraSpacing;
		allowMultiColVerticalLegend = other.allowMultiColVerticalLegend;
		allowDualYAxesOverlap = other.allowDualYAxesOverlap;
		allowLegendTypeDataPointSingleSeries = other.allowLegendTypeDataPointSingleSeries;
		worldFillsPlot3D = other.worldFillsPlot3D;
		showMissingTextIndicator = other.showMissingTextIndicator;
		showNoDataLabel = other.showNoDataLabel;
		autoAxisOrientationIncrement = other.autoAxisOrientationIncrement;
	}

	public boolean isAllowTextIntersect() { return allowTextIntersect; }
	/**
	 * This is the only setter, so every other option can change only through init or copy.
	 */
	public void setAllowTextIntersect(boolean b) { allowTextIntersect = b; }
	public boolean isAllowExtraSpacing() { return allowExtraSpacing; }
	public boolean isAllowMultiColVerticalLegend() { return allowMultiColVerticalLegend; }
	public boolean isAllowDualYAxesOverlap() { return allowDualYAxesOverlap; }
	public boolean isAllowLegendTypeDataPointSingleSeries() { return allowLegendTypeDataPointSingleSeries; }
	public boolean is3DWorldFillsPlot() { return worldFillsPlot3D; }
	public boolean isShowMissingTextIndicator() { return showMissingTextIndicator; }
	public boolean isShowNoDataLabel() { return showNoDataLabel; }
	/**
	 * Returns the step unchanged; init makes it 15.
	 */
	public int getAutoAxisOrientationIncrement() { return autoAxisOrientationIncrement; }
}
