/*
 * Keeps a fill's back and fore colours, pattern, fill type and visibility, and records each change
 * with setDefineProp. The public setters first make the fill visible, then store the value; the
 * NoSetVisible variants skip that step. addPattern merges an incoming pattern code and colour
 * pair: for a property where isUseProp holds, its defined flag survives only if the values match,
 * and otherwise the value is applied. Short codes map as 0 for no fill, 1 for solid and 2 to 18
 * for patterns.
 */
package app.richtext;

import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;

public class FillFormatImpl extends PaletteStateBase implements FillProperties, PaletteMarker {
	/**
	 * Both colours start as index-only 0; init changes only their indices, so they stay
	 * index-only.
	 */
	protected ColorValue backColor = new ColorValue(0);

	protected ColorValue foreColor = new ColorValue(0);

	protected EPattern pattern;

	protected EType fillType;

	protected boolean visible;

	protected FillFormatImpl(FillFormatImpl source, CopyContext ctx) {
		super(source, ctx);
	}

	public FillFormatImpl(ObjectBase parent) {
		super(parent);
	}

	@Override
	public void init() {
		super.init();
		visible = false;
		fillType = eFillSolid;
		backColor.setIndex(4);
		foreColor.setIndex(5);
	}

	
	@Override
	public ColorValue getBackColor() {
		// Runs toPaletteIndex on the stored colour, then returns the field itself rather than a
		// copy, so edits by the caller change this fill.
		toPaletteIndex(backColor);
		return backColor;
	}

	
	@Override
	public ColorValue getBackColorIndex() {
		toPaletteIndex(backColor);
		return backColor;
	}

	
	@Override
	public ColorValue getForeColor() {
		toPaletteIndex(foreColor);
		return foreColor;
	}

	
	@Override
	public ColorValue getForeColorIndex() {
		toPaletteIndex(foreColor);
		return foreColor;
	}

	
	@Override
	public EPattern getPattern() {
		return pattern;
	}

	
	@Override
	public EType getType() {
		return fillType;
	}

	
	@Override
	public boolean isAuto() {
		// Auto depends only on the foreground's index byte being 0, whatever its RGB.
		return foreColor.getIndex() == 0;
	}

	
	@Override
	public boolean isBackColorIndex() {
		// An index-only colour counts as a palette colour; otherwise its RGB is checked against
		// the palette.
		if (backColor.isIndexOnly())
			return true;
		else {
			int rgbVal = backColor.getRGB();
			return ExcelPalette.isPaletteColor(rgbVal);
		}
	}

	
	@Override
	public boolean isForeColorIndex() {
		if (foreColor.isIndexOnly())
			return true;
		else {
			int rgbVal = foreColor.getRGB();
			return ExcelPalette.isPaletteColor(rgbVal);
		}
	}

	
	@Override
	public boolean isSolid() {
		return fillType == eFillSolid;
	}

	
	@Override
	public boolean isVisible() {
		return visible;
	}

	
	@Override
	public void setAuto(boolean fillAuto) {
		// With fillAuto the foreground becomes index 0. Turning auto off while it is on re-stores
		// the current foreground through setForeColor, which forces alpha to 0xFF and clears
		// index-only.
		setVisible(true);
		if (fillAuto)
		{
			ColorValue aValue = new ColorValue(0);
			setForeColorIndex(aValue);
		}
		else if (isAuto())
		{
			ColorValue aValue = getForeColorIndex();
			setForeColor(aValue);
		}
		setDefineProp(eAuto, true);
	}

	
	@Override
	public void setBackColor(ColorValue rgbColor) {
		setVisible(true);
		setBackColorNoSetVisible(rgbColor);
	}

	
	@Override
	public void setBackColorIndex(ColorValue backClr) {
		setVisible(true);
		setBackColorIndexNoSetVisible(backClr);
	}

	
	@Override
	public void setForeColor(ColorValue rgbColor) {
		setVisible(true);
		int rgbVal = rgbColor.getRGB();
		// Alpha is forced to 0xFF on the caller's object, which is then kept by reference.
		int alphaVal = rgbVal | 0xFF000000;
		rgbColor.setRGB(alphaVal);
		foreColor = rgbColor;
		setDefineProp(eForeColor, true);
	}

	
	@Override
	public void setForeColorIndex(ColorValue foreClr) {
		setVisible(true);
		foreColor = foreClr;
		setDefineProp(eForeColor, true);
	}

	
	@Override
	public void setPattern(EPattern value) {
		setVisible(true);
		pattern = value;
		fillType = eFillPatterned;
		setDefineProp(eFillType, true);
	}

	
	@Override
	public void setSolid() {
		setVisible(true);
		pattern = null;
		fillType = eFillSolid;
		setDefineProp(eFillType, true);
	}

	
	@Override
	public void setVisible(boolean fillVisible) {
		// Hiding stores back colour index 1. Showing a hidden fill looks up the back index in the
		// palette and stores it as an RGB colour, unless it is a system colour.
		if (!fillVisible)
		{
			ColorValue aValue = new ColorValue(1);
			setBackColorIndexNoSetVisible(aValue);
		}
		else if (!visible)
		{
			ColorValue aValue = getBackColorIndex();
			byte index = aValue.getIndex();
			if (!ExcelPalette.isExcelSystemColor(index))
			{
				ExcelPalette excelPalette = getPalette();
				int rgb = excelPalette.getRGB(index);
				aValue = new ColorValue(rgb, index);
				setBackColorNoSetVisible(aValue);
			}
		}
		// visible changes only after the colour work, because the !visible test above must see the
		// old state.
		visible = fillVisible;
		setDefineProp(eVisible, true);
	}

	private void applyPattern(EPattern pattern, ColorValue foreClr,
			ColorValue backClr) {
		// If the fill type is in use, visibility and fill type stay defined only when the fill is
		// visible and keeps this same pattern object; otherwise the pattern is simply set.
		applyColors(foreClr, backClr);
		if (isUseProp(eFillType))
		{
			boolean flag = isDefineProp(eFillType);
			boolean flag1 = (flag && this.pattern == pattern) && visible;
			setDefineProp(eVisible, flag1);
			setDefineProp(eFillType, flag1);
		}
		else
		{
			setPattern(pattern);
		}
	}

	
	public void addPattern(short value, ColorValue foreClr, ColorValue backClr)
			throws StringException {
		// Code 0 means no fill: the colours are merged, then visibility stays defined only if this
		// fill is also invisible. On first use the fill is hidden.
		if (value == 0)
		{
			applyColors(foreClr, backClr);
			if (isUseProp(eVisible))
			{
				boolean flag = isDefineProp(eVisible);
				flag = !visible && flag;
				setDefineProp(eVisible, flag);
				setDefineProp(eFillType, flag);
			}
			else
			{
				setVisible(false);
				setDefineProp(eFillType, true);
			}
		}
		else
		{
			// Code 1 gives null and is treated as solid. getEPattern throws for codes SolidBrush
			// rejects, and any accepted code outside 2 to 18 also returns null and becomes solid.
			EPattern pattern = value != 1 ? getEPattern(value) : null;
			if (pattern == null)
			{
				applyColors(foreClr, backClr);
				if (isUseProp(eFillType))
				{
					boolean flag1 = isDefineProp(eFillType);
					flag1 = flag1 && fillType == eFillSolid && visible;
				
					setDefineProp(eVisible, flag1);
					setDefineProp(eFillType, flag1);
				}
				else
				{
					setSolid();
				}
			}
			else
			{
				applyPattern(pattern, foreClr, backClr);
			}
		}
	}

	
	public void setBackColorNoSetVisible(ColorValue rgbColor) {
		int rgbVal = rgbColor.getRGB();

		//
		// Set alpha to 255
		//
		int alphaVal = rgbVal | 0xFF000000;
		rgbColor.setRGB(alphaVal);
		backColor = rgbColor;
		setDefineProp(eBackColor, true);
	}

	
	public void setBackColorIndexNoSetVisible(ColorValue backClr) {
		backColor = backClr;
		setDefineProp(eBackColor, true);
	}

	
	public void setForeColorNoSetVisible(ColorValue rgbColor) {
		int rgbVal = rgbColor.getRGB();
		// Same alpha forcing as setForeColor, written as 0xFF << 24.
		rgbVal = rgbVal | (0xFF << 24);
		rgbColor.setRGB(rgbVal);
		foreColor = rgbColor;
		setDefineProp(eForeColor, true);
	}

	
	public void setForeColorIndexNoSetVisible(ColorValue foreClr) {
		foreColor = foreClr;
		setDefineProp(eForeColor, true);
	}

	
	public void setPattern(EPattern value, ColorValue foreClr, ColorValue backClr) {
		setPattern(value);
		setColorIndexes(foreClr, backClr);
	}

	
	/**
	 * Same code mapping as addPattern, but without merging: 0 hides the fill, 1 or an unmapped
	 * code gives solid, and any other code gives its pattern.
	 */
	public void setPattern(short value) throws StringException {
		if (value == 0)
		{
			setVisible(false);
			setDefineProp(eFillType, true);
		}
		else
		{
			EPattern patternType = value != 1 ? getEPattern(value) : null;
			if (patternType == null)
			{
				setSolid();
			}
			else
			{
				setPattern(patternType);
			}
		}
	}

	
	public void setPattern(short value, ColorValue foreClr, ColorValue backClr)
			throws StringException {
		if (value == 0)
		{
			setVisible(false, foreClr, backClr);
			setDefineProp(eFillType, true);
		}
		else
		{
			EPattern patternType = value != 1 ? getEPattern(value) : null;
			if (patternType == null)
			{
				setSolid(foreClr, backClr);
			}
			else
			{
				setPattern(patternType, foreClr, backClr);
			}
		}
	}

	
	public void setSolid(ColorValue foreClr, ColorValue backClr) {
		setSolid();
		setColorIndexes(foreClr, backClr);
	}

	
	public void setVisible(boolean fillVisible, ColorValue foreClr,
			ColorValue backClr) {
		// The colours are stored first, which makes the fill visible. With fillVisible false,
		// setVisible then replaces the back colour with index 1.
		setColorIndexes(foreClr, backClr);
		setVisible(fillVisible);
	}

	
	
	public String toString() {
		
		return super.toString();
	}

	
	@Override
	public void validateProperty(PropertyFlags.EProperty property) throws StringException {
		// Only properties declared in FillProperties are accepted; any other kind throws.
		if (!(property instanceof FillProperties.EProperty))
		{
			throw new StringException();
		}
	}

	/**
	 * Applies the same palette conversion that the colour getters run, to both colours at once.
	 */
	public void values2Indexes()
	{
		toPaletteIndex(foreColor);
		toPaletteIndex(backColor);
	}
	
	
	public EPattern getEPattern(short value) throws StringException
	{
		if (!SolidBrush.isValidPattern(value))
			throw new StringException();

		// Each code maps to the constant built with that same code. For example, 7 gives
		// ePatternDarkDownwardDiagonal, which is created with 7.
		switch (value)
		{
		case 2:
			return ePattern50Percent;
		case 3:
			return ePattern70Percent;
		case 4:
			return ePattern25Percent;
		case 5:
			return ePatternDarkHorizontal;
		case 6:
			return ePatternDarkVertical;
		case 7:
			return ePatternDarkDownwardDiagonal;
		case 8:
			return ePatternDarkUpwardDiagonal;
		case 9:
			return ePatternSmallCheckerBoard;
		case 10:
			return ePatternTrellis;
		case 11:
			return ePatternLightHorizontal;
		case 12:
			return ePatternLightVertical;
		case 13:
			return ePatternLightDownwardDiagonal;
		case 14:
			return ePatternLightUpwardDiagonal;
		case 15:
			return ePatternSmallGrid;
		case 16:
			return ePattern30Percent;
		case 17:
			return ePattern20Percent;
		case 18:
			return ePattern10Percent;
		default:
			return null;
		}
	}
	
	protected void applyColors(ColorValue foreClr, ColorValue backClr)
	{
		// For each colour in use, the defined flag stays only while equalsColor finds the stored
		// and incoming colours equal. A colour not yet in use is stored without touching
		// visibility.
		if (isUseProp(eForeColor))
		{
			boolean flag = isDefineProp(eForeColor);
			flag = flag && foreColor.equalsColor(foreClr);
			setDefineProp(eForeColor, flag);
		}
		else
		{
			setForeColorIndexNoSetVisible(foreClr);
		}
		if (isUseProp(eBackColor))
		{
			boolean flag1 = isDefineProp(eBackColor);
			flag1 = flag1 && backColor.equalsColor(backClr);
			setDefineProp(eBackColor, flag1);
		}
		else
		{
			setBackColorIndexNoSetVisible(backClr);
		}
	}

	protected void setColorIndexes(ColorValue foreClr, ColorValue backClr)
	{
		// Both setters call setVisible(true), so a hidden fill is shown as a side effect.
		setForeColorIndex(foreClr);
		setBackColorIndex(backClr);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext ctx) {
		return new FillFormatImpl(this, ctx);
	}

	/**
	 * The colour objects are shared with the source rather than duplicated, and the base class
	 * copies its part afterwards.
	 */
	public void copy(ValueComparable value, CopyContext ctx) {
		FillFormatImpl that = (FillFormatImpl) value;
		fillType = that.fillType;
		foreColor = that.foreColor;
		backColor = that.backColor;
		pattern = that.pattern;
		visible = that.visible;
		//
		// Continue the tree copy at the parent.
		//
		super.copy(value, ctx);
	}

	public int compare(ValueComparable value, CopyContext ctx) {
		int comparison;

		//
		// Start the compare with the parent.
		//
		if ((comparison = super.compare(value, ctx)) != 0)
			return comparison;

		FillFormatImpl that = (FillFormatImpl) value;

		// Colours and pattern are compared by reference, so distinct ColorValue objects with equal
		// values give 1. The result is only ever 0 or 1 and gives no ordering.
		if (!(this.fillType == that.fillType && this.foreColor == that.foreColor
				&& this.backColor == that.backColor
				&& this.pattern == that.pattern && this.visible == that.visible))
			return 1;
		//
		// Objects compare equal.
		//
		return 0;
	}


	
}
