/*
 * Holds the shared formatting of a chart label (font, font color index, text alignment, number
 * format, location, wrap and font-reduction settings). It copies that state in from another label,
 * writes it to a SeriesFormat and reads it back. A null font or a color index of -1 means the
 * value comes from the label returned by getParentLabel, so labels form an inheritance chain.
 * Fonts that carry a size basis are rescaled against the chart's measured twip size. New fonts are
 * always registered through makeFont, which stamps this label's scale on basis fonts first.
 */
package chart;

import app.richtext.ColorValue;
import app.richtext.Font;
import app.richtext.FontSizeKey;
import app.richtext.Frame2;
import app.richtext.Point3;
import app.richtext.TextFormat;
import numerics.MathUtil;
import sheet.core.CopyContext;
import sheet.core.FormatBuffer;
import sheet.core.NumberFormatSpec;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.SortedList;
import sheet.core.ValueComparable;

public abstract class AbstractLabel extends ChartFormat {
	/**
	 * Null when this label inherits its parent's font; setFont stores null whenever the given font
	 * is the parent's own font.
	 */
	private Font font;
	/**
	 * -1 means the index is inherited from the parent label; setFontColorIndex stores -1 when the
	 * value equals the parent's.
	 */
	private int fontColorIndex;

	public boolean m_bValueFormatLinked;
	public Location m_location;
	public NumberFormatSpec m_valueFormat;
	public TextFormat m_textStyle;
	/**
	 * -1 marks font reduction as unset, which makes doReduceFont return false.
	 */
	public int m_iReduceFontHeight;
	public boolean m_bAllowCharacterWrap;
	public boolean m_bAutoWordWrap;

	AbstractLabel(Chart2 chart) {
		super(chart);
		m_location = new Location();
		m_textStyle = new TextFormat();
	}

	protected AbstractLabel(AbstractLabel label, CopyContext copyctx) {
		super(label, copyctx);
	}

	/**
	 * Location and text style are cloned through the copy context, scalars are copied directly,
	 * and the font and value format are then mapped to their destination copies by the helpers
	 * below.
	 */
	@Override public void sharedCopy(ValueComparable value, CopyContext copyctx) {
		AbstractLabel label = (AbstractLabel)value;

		m_location = (Location)ChartValidator.clone(label.m_location, copyctx);
		m_textStyle = (TextFormat)ChartValidator.clone(label.m_textStyle, copyctx);
		fontColorIndex = label.fontColorIndex;
		m_iReduceFontHeight = label.m_iReduceFontHeight;
		m_bAllowCharacterWrap = label.m_bAllowCharacterWrap;
		m_bAutoWordWrap = label.m_bAutoWordWrap;
		m_bValueFormatLinked = label.m_bValueFormatLinked;
		super.sharedCopy(value, copyctx);

		font = copyFont(label.font, copyctx);
		m_valueFormat = copyValueFormat(label.m_valueFormat, copyctx);
	}

	/**
	 * Maps the font to its destination copy when a context is given. A basis font is rebuilt only
	 * when a model source exists: it is cloned, its basis is reinitialised and it is registered
	 * again, so the copy carries this label's scale.
	 */
	private Font copyFont(Font font, CopyContext copyctx) {
		if (font != null) {
			if (copyctx != null)
				font = (Font)ChartValidator.getDstCopy(font, copyctx);
			if (font.isFontBasis() && getModelSource() != null) {
				Font newFont = cloneFont(font);
				newFont.initFontBasis();
				font = makeFont(newFont);
			}
		}
		return font;
	}

	private NumberFormatSpec copyValueFormat(NumberFormatSpec valueFormat, CopyContext copyctx) {
		if (valueFormat != null && copyctx != null)
			valueFormat = (NumberFormatSpec)ChartValidator.getDstCopy(valueFormat, copyctx);
		return valueFormat;
	}

	public boolean doReduceFont() { return !isReduceFontUnset(); }

	public boolean equals(AbstractLabel value) {
		return super.equals(value) && equalsFont(value) && equalsValueFormat(value) && equalsTextStyle(value);
	}

	public boolean equalsFont(AbstractLabel label) {
		// Compares the stored fonts by reference, so two labels that both inherit (null) count as
		// equal.
		return font == label.font && fontColorIndex == label.fontColorIndex;
	}

	public boolean equalsTextStyle(AbstractLabel label) {
		return m_textStyle.equals(label.m_textStyle);
	}

	public boolean equalsValueFormat(AbstractLabel label) {
		return m_valueFormat == label.m_valueFormat &&
		m_bValueFormatLinked == label.m_bValueFormatLinked;
	}

	public Font getFont() {
		// Falls back to the parent chain when no own font is set; a label with no parent and no
		// own font yields null.
		return isFont() ? font : getParentFont();
	}

	public int getFontColorIndex() {
		return fontColorIndex != -1 ? fontColorIndex : getParentFontColorIndex();
	}

	public int getFontHeightMinReduce() { return m_iReduceFontHeight; }

	public Location getLocation() { return m_location; }

	public TextFormat getTextStyle() { return m_textStyle; }

	public void init(boolean bAdd, boolean bClear) {
		super.init(bAdd);

		m_location.init(bClear);

		resetFont();
		// Value formats start linked to the data source, holding the model source's default
		// format.
		m_valueFormat = getDefaultValueFormat();
		m_bValueFormatLinked = true;

		m_textStyle.setHorizontalAlignment(2);
		m_textStyle.setVerticalAlignment(1);
		m_textStyle.setOrientationAuto(false);
		m_textStyle.setOrientationType(0);
		m_textStyle.setReadingOrder(0);
		m_textStyle.setTextWidthKludge(true);

		// Starts with font reduction unset.
		m_iReduceFontHeight = -1;
		m_bAllowCharacterWrap = true;
		m_bAutoWordWrap = true;
	}

	public void init(AbstractLabel label) {
		super.init(label);
		m_location.init(label.m_location);
		// The font and value format are passed through the copy helpers with no context, so no
		// destination mapping happens, but basis fonts are still re-registered.
		m_textStyle.copy(label.m_textStyle, null);
		this.font = copyFont(label.font, null);
		this.m_valueFormat = copyValueFormat(label.m_valueFormat, null);
		m_bValueFormatLinked = label.m_bValueFormatLinked;
		fontColorIndex = label.fontColorIndex;
		m_iReduceFontHeight = label.m_iReduceFontHeight;
		m_bAllowCharacterWrap = label.m_bAllowCharacterWrap;
		m_bAutoWordWrap = label.m_bAutoWordWrap;
	}

	public boolean isAllowCharacterWrap() { return m_bAllowCharacterWrap; }

	public boolean isAutoWordWrap() { return m_bAutoWordWrap; }

	public boolean isDefaultFont() {
		// Uses a reference comparison against the default font; in this class that default is
		// null, meaning an inherited font.
		return isDefaultFontColorIndex() && font == getDefaultFont();
	}

	public boolean isDefaultFontColorIndex() {
		return fontColorIndex == getDefaultFontColorIndex();
	}

	public boolean isFont() { return (font != null); }

	/**
	 * Storing null rather than the parent's font keeps the label following later changes to its
	 * parent.
	 */
	public void setFont(Font font) { this.font = font != getParentFont() ? font : null; }

	public void setFontColorIndex(int colorIndex) {
		fontColorIndex = colorIndex != getParentFontColorIndex() ? colorIndex : -1;
	}

	public FormatBuffer valueToBuffer(FormatBuffer formatBuf) {
		return formatBuf;
	}

	abstract AbstractLabel getParentLabel();

	void collectFont(SortedList fonts) {
		if (isFont()) 
			fonts.addItem(font);
	}

	void collectFonts(SortedList fonts) {
		collectFont(fonts);
	}

	/**
	 * The font color is taken from the label's color index, not the Font. The Font object may
	 * belong to the parent, so its own color is put back after registration to avoid changing it
	 * for other users.
	 */
	void addColoredFont(SeriesFormat seriesFormat) {
		Font font = getFont();
		ColorValue colorValue = font.getColor();
		font.setColor(new ColorValue(getFontColorIndex()));
		seriesFormat.addFont(font);
		font.setColor(colorValue);
	}

	/**
	 * A basis font whose size basis is established gets a new height, scaled by the aspect ratio
	 * between the basis dimensions and the current chart size. Otherwise the basis dimensions
	 * themselves are updated to the current size. A new font is made only when something changed.
	 */
	void scaleFontBasis() {
		if (isFont() && font.isFontBasis()) {				
			FontSizeKey basis = font.getFontBasis();
			if (basis.isSizeBasisEstablished()) {
				short baseWidth = basis.m_sWidth;
				short baseHeight = basis.m_sHeight;
				short baseSize = basis.m_sFontHeight; 
				Point3 dim = getScaledBasisSize(basis);
				// The aspect value is treated as a percentage. Example: base height 200 and aspect
				// 70 give 140.0, which the clamp below raises to 160; aspect 150 gives 300.0,
				// which is left as it is because it is above 280.
				double dSize = (double)baseSize * Frame2.getAspectDimensions(dim, baseWidth, baseHeight) / 100.0;
				// Keep fonts sized 160..240 near that range after scaling
				if (baseSize >= 160 && baseSize <= 240) {
					if (dSize >= 120.0)					
						dSize = Math.max(dSize, 160.0);
					if (dSize <= 280.0)
						dSize = Math.min(dSize, 240.0);
				}
				// The height is rounded with MathUtil.round5 before it is compared, so a tiny
				// change does not create a new font.
				int newHeight = MathUtil.round5(dSize);
				if (newHeight != font.m_nHeight) {
					Font newFont = cloneFont(font);
					newFont.setSize((short)newHeight);				
					setFont(makeFont(newFont));
				}
			} else {
				Point3 dim = getScaledBasisSize(basis);
				int width = dim.x;
				int height = dim.y;
				if (basis.m_sWidth != width || basis.m_sHeight != height) { 
					Font newFont = cloneFont(font);
					FontSizeKey newBasis = newFont.getFontBasis();
					newBasis.m_sWidth = (short)width;
					newBasis.m_sHeight = (short)height;	
					setFont(makeFont(newFont));
				}
			}
		}
	}

	/**
	 * Reads the effective font, so an inherited basis font is cloned without its basis and stored
	 * as this label's own font.
	 */
	void resetFontBasis() {
		Font font = getFont();
		if (font.isFontBasis()) {
			font = cloneFont(font);
			font.clearFontBasis();								
			setFont(makeFont(font));
		}
	}

	Font cloneFont(Font srcFont) {
		// The clone belongs to the chart's group, so the copy never shares state with the source
		// font.
		Font font = new Font(chart.getGroup());
		font.copy(srcFont);
		return font;
	}

	void resetFont() {
		font = getDefaultFont();
		fontColorIndex = getDefaultFontColorIndex();
	}

	ChartDataSource getDataSource() {
		return chart.getDataSource();
	}

	public Font getDefaultFont() { return null; }

	int getDefaultFontColorIndex() { return -1; }

	short getScale() {
		// Defers to the parent chain; subclasses at the top of that chain must override this.
		AbstractLabel parentLabel = getParentLabel();
		return parentLabel.getScale();
	}

	/**
	 * Uses the same color swap as addColoredFont, but writes into the series font format instead
	 * of adding the font.
	 */
	void applyFont(SeriesFormat seriesFormat) {
		Font font = getFont();
		ColorValue colorValue = font.getColor();
		font.setColor(new ColorValue(getFontColorIndex()));
		seriesFormat.fontFormat.set(font);
		font.setColor(colorValue);
	}

	void applyTextStyle(SeriesFormat seriesFormat) {
		// Any SheetException from setting the alignment is ignored, so the text style is simply
		// not written.
		try {
			seriesFormat.alignFormat.set(m_textStyle);
		} catch (SheetException e) {}
	}

	/**
	 * Both the format and its link flag are written, so a reader can tell a linked default from an
	 * explicit format.
	 */
	void applyValueFormat(SeriesFormat seriesFormat) {
		LinkableNumberFormat numberFormat = seriesFormat.numberFormat;
		numberFormat.setValueFormat(m_valueFormat);
		numberFormat.setLinkedToDataSource(m_bValueFormatLinked);
	}

	@Override void applyFormat(SeriesFormat seriesFormat) {
		super.applyFormat(seriesFormat);
		applyFont(seriesFormat);
		applyTextStyle(seriesFormat);
		applyValueFormat(seriesFormat);
	}

	/**
	 * Writes everything but the font: the line and fill, the text style and the value format.
	 */
	void applyBaseFormat(SeriesFormat seriesFormat) {
		super.applyFormat(seriesFormat);
		applyTextStyle(seriesFormat);
		applyValueFormat(seriesFormat);
	}

	ChartHost getModelSource() {
		return chart.getModelSource();
	}

	public SharedContext getGroup() {
		return chart.getGroup();
	}

	Font getParentFont() {
		AbstractLabel parentLabel = getParentLabel();
		return parentLabel != null ? parentLabel.getFont() : null;
	}

	int getParentFontColorIndex() {
		AbstractLabel parentLabel = getParentLabel();
		return parentLabel != null ? parentLabel.getFontColorIndex() : -1;
	}

	@Override void resetExtras() {}

	boolean isReduceFontUnset() { return m_iReduceFontHeight == -1; }

	public boolean isDefaultValueFormat() {
		return m_bValueFormatLinked && m_valueFormat == getDefaultValueFormat();
	}

	// Stamps this label's scale on basis fonts before registering the font with the model source
	public Font makeFont(Font font) {
		if (font.isFontBasis())
			font.getFontBasis().m_sScale = getScale();
		return getModelSource().makeFont(font);
	}

	void markFontUsed() {
		if (isFont()) 
			font.setUsed();
	}

	/**
	 * Does nothing unless the series format defines font properties. Defined properties are
	 * overlaid on a clone of the current font. The original Font color is kept because the color
	 * lives in the color index, which changes only when the color property is defined. A basis
	 * font without an established size makes the chart recompute font scales.
	 */
	void applyFontDefinition(SeriesFormat seriesFormat) {
		AutoScaleProperties fontFormat = seriesFormat.fontFormat;
		if (fontFormat.isDefined()) {
			Font font = getFont();
			Font newFont = cloneFont(font);
			fontFormat.get(newFont);
			newFont.setColor(font.getColor());
			setFont(makeFont(newFont));
			if (fontFormat.isDefineProp(AutoScaleProperties.eColor)) 
				setFontColorIndex(seriesFormat.getFontColorIndex().getIndex());
			if (newFont.isFontBasis() && !newFont.getFontBasis().isSizeBasisEstablished())
				chart.invalidateFontScale();
		}
	}

	void readTextStyle(SeriesFormat seriesFormat) {
		seriesFormat.alignFormat.get(m_textStyle);
	}

	/**
	 * A linked format always resets to the model default and ignores any explicit format. An
	 * explicit format is taken only when the format is unlinked and the format property is
	 * defined.
	 */
	void readValueFormat(SeriesFormat seriesFormat) {
		LinkableNumberFormat numberFormat = seriesFormat.numberFormat;
		if (numberFormat.isDefined()) {
			if (numberFormat.isDefineProp(LinkableNumberFormat.eLinked)) 
				m_bValueFormatLinked = numberFormat.isLinkedToDataSource();
			if (m_bValueFormatLinked) 
				m_valueFormat = getDefaultValueFormat();
			else if (numberFormat.isDefineProp(LinkableNumberFormat.eFormat))
				m_valueFormat = numberFormat.getValueFormatObject();
		}
	}

	@Override void readFormat(SeriesFormat seriesFormat) {
		super.readFormat(seriesFormat);
		applyFontDefinition(seriesFormat);
		readTextStyle(seriesFormat);
		readValueFormat(seriesFormat);
	}

	/**
	 * Reads everything but the font: the line and fill, the text style and the value format.
	 */
	void applyLayoutFormat(SeriesFormat seriesFormat) {
		super.readFormat(seriesFormat);
		readTextStyle(seriesFormat);
		readValueFormat(seriesFormat);
	}

	private NumberFormatSpec getDefaultValueFormat() {
		return getModelSource().getDefaultValueFormat();
	}

	/**
	 * Scale 1 grows the measured chart size by the plot area's growth factors, truncating to int;
	 * any other scale uses the measured chart size as it is.
	 */
	private Point3 getScaledBasisSize(FontSizeKey basis) {
		Point3 size = chart.getTwipsSize();
		chart.measureTwips(size);
		switch (basis.m_sScale) {
			case 1:
				Plot plotArea = getPlot();
				size.x = (int)((double)size.x*plotArea.m_dPlotGrowthX);
				size.y = (int)((double)size.y*plotArea.m_dPlotGrowthY);			
				break;
			default:
				break;
		}
		return size;
	}

	public void appendText(String text) {}

	public String getText() {return null;}

	public void setValueFormatLinked(boolean link) {
		m_bValueFormatLinked = link;
	}

	public void setValueFormat(NumberFormatSpec spec) {
		m_valueFormat = spec;
	}

	/**
	 * Returns true when percent coordinates already exist. Otherwise it creates them, fills them
	 * from the current position and returns false.
	 */
	public boolean checkLocation() {
		Location location = getLocation();
		if (location.hasPercentCoordinates())
			return true;
		location.createPercentCoordinates();
		updatePercentCoordinates();
		return false;
	}

	protected void updatePercentCoordinates() {
		Location location = getLocation();
		computePercentCoordinates(location, location.getPercentCoordinates());
	}

	/**
	 * Each value is a fraction of the chart's twip width or height. Example: x = 1440 in a chart
	 * 7200 wide gives 0.2. A zero chart size yields Infinity or NaN rather than an exception,
	 * because the division is done in double.
	 */
	protected void computePercentCoordinates(Location location, Location.PercentCoordinates percentCoord) {
		Frame2 twipFrame = new Frame2();
		int cx = chart.getTwipsCoordinates().width;
		int cy = chart.getTwipsCoordinates().height;
		chart.modelCoordinatesToTwips(location, twipFrame);
		percentCoord.setX((double)twipFrame.x/(double)cx);
		percentCoord.setY((double)twipFrame.y/(double)cy);
		percentCoord.setWidth((double)twipFrame.width/(double)cx);
		percentCoord.setHeight((double)twipFrame.height/(double)cy);
	}

	/**
	 * Ensures percent coordinates exist before returning the read-write view of the location.
	 */
	public Location.RWLocation createLocation() {
		getLocation().createPercentCoordinates();
		return getLocation().getRWLocation();
	}

	public void clearLocation() {
		getLocation().clearPercentCoordinates();
	}
}
