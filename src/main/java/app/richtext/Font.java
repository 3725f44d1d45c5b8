package app.richtext;

import app.printing.ChartSetup;
import sheet.core.CollatorOptions;
import sheet.core.CopyContext;
import sheet.core.IndexedCopy;
import sheet.core.LocaleUtils;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

public class Font extends IndexedCopy {

	public static int adjustHeight(int fontSize, int uiLocale) {
		// Rounds half up: size 10 with scale 1.25 gives 12.5, and adding 0.5 before truncating
		// gives 13.
		return (int) (fontSize * LocaleUtils.getFontScale(uiLocale) + 0.5);
	}

	public static int adjustHeight(int fontSize,  SharedContext sharedContext) {
		return adjustHeight(fontSize, sharedContext.getUILocale());
	}

	protected Font(Font otherFont, CopyContext copyContext) {
		super(otherFont, copyContext);
		color = new ColorValue(4);
	}

	public Font(SharedContext sharedContext) {
		super();
		color = new ColorValue(4);
		if (sharedContext != null) {
			// With no context, the char set stays 0.
			m_iCharSet = LocaleUtils.getCharSet(LocaleUtils.getCodePage(sharedContext.getUILocale()));
		}
	}

	public static Font getLocalSansSerif(ChartSetup chartSetup, int fontSize, boolean bold, boolean italic) {

		final SharedContext sharedContext = chartSetup.getGroup();
		final int uiLocale = sharedContext.getUILocale();

		return new Font(chartSetup, LocaleUtils.getDocFontSansSerif(uiLocale), adjustHeight(fontSize, uiLocale), bold, italic);
	}

	public static Font getLocalSansSerif(SharedContext sharedContext, int fontSize, boolean bold, boolean italic) {

		final int uiLocale = sharedContext.getUILocale();
		return new Font(sharedContext,LocaleUtils.getDocFontSansSerif(uiLocale), adjustHeight(fontSize, uiLocale), bold, italic);
	}

	public Font(Font pFont) {
		super();
		color = new ColorValue(4);
		copy(pFont);
	}

	public Font(SharedContext sharedContext, String fontName, int nHeight, boolean bBold, boolean bItalic)	{

		this(sharedContext);

		setFont(nHeight, fontName, bBold, bItalic);
	}

	public Font(ChartSetup chartWindow, String fontName, int nHeight, boolean bBold, boolean bItalic)	{

		this(chartWindow.getGroup());

		setFont(nHeight, fontName, bBold, bItalic);
	}

	@Override
	protected ResettableCopyable sharedNewInstance(CopyContext copyContext) {
		return new Font(this, copyContext);
	}

	@Override
	public int compare( ValueComparable object,  CollatorOptions compareOptions) {
		if (compareOptions == null || compareOptions.isCompareValues()) {
			return compare(object);
		}
		// When values are not being compared, fonts are ordered by their index instead.
		final int r1 = getLegacyNewIndex();
		final int r2 = ((Font) object).getLegacyNewIndex();
		return r1 < r2 ? -1 : (r1 > r2 ? 1 : 0);
	}

	@Override
	public int compare(ValueComparable object) {
		Font pF = (Font)object;

		// Returns only 0 or 1, so this is an equality test and gives no ordering. A font marked
		// with m_bNeverEverUse never compares equal, even to itself. The name is compared without
		// regard to case and must not be null.
		boolean bDiff =  m_nHeight != pF.m_nHeight ||
				m_bBold != pF.m_bBold  		||
				m_bItalic != pF.m_bItalic  ||
				m_bUnderline != pF.m_bUnderline ||
				m_bSubscript != pF.m_bSubscript ||
				m_bSuperscript != pF.m_bSuperscript ||
				m_bStrikeout != pF.m_bStrikeout ||
				m_bOutline != pF.m_bOutline 	||
				m_bShadow != pF.m_bShadow  	||
				!color.Equal(pF.color) ||
				!m_name.equalsIgnoreCase(pF.m_name) ||
				m_iCharSet != pF.m_iCharSet ||
				m_iFamily != pF.m_iFamily ||
				m_iScheme != pF.m_iScheme ||
				m_iUnderline != pF.m_iUnderline ||
				m_bNeverEverUse || pF.m_bNeverEverUse;

		int result = bDiff ? 1 : 0;
		if (result == 0) {
			// Only use the font basis when the other members compare equally.
			final boolean basisOther = pF.isFontBasis();
			if (isFontBasis()) {
				// A font with a basis never equals one without a basis.
				result = basisOther ? fontBasis.compare(pF.fontBasis) : 1;
			} else {
				if (basisOther) {
					result = 1;
				}
			}
		}
		return result;
	}

	public void copy( Font orgVal) {
		copy(orgVal, null);
	}

	@Override
	protected void sharedCopy( final ValueComparable valueOriginal, CopyContext copyContext) {
		final Font original = (Font) valueOriginal;
		m_nHeight = original.m_nHeight;
		m_bBold = original.m_bBold;
		m_bItalic  = original.m_bItalic ;
		m_bSubscript = original.m_bSubscript;
		m_bSuperscript = original.m_bSuperscript;
		m_bUnderline = original.m_bUnderline;
		m_bStrikeout = original.m_bStrikeout;
		m_bOutline = original.m_bOutline;
		m_bShadow = original.m_bShadow;
		// The color object is shared with the original rather than rebuilt, so changing it in
		// place affects both fonts.
		color = original.color;
		m_name = original.m_name;
		m_scheme = original.m_scheme;
		m_iCharSet = original.m_iCharSet;
		m_iFamily = original.m_iFamily;
		m_iScheme = original.m_iScheme;
		m_iUnderline = original.m_iUnderline;

		if (original.isFontBasis()) {
			// Gives this font its own basis object, which is then filled with the original's
			// values.
			final FontSizeKey copyFormatBasis = createFontBasis();
			final FontSizeKey originalFormatBasis = original.fontBasis;
			copyFormatBasis.copy(originalFormatBasis);
		} else {
			clearFontBasis();
		}
	}

	/**
	 * Access the font basis or allocate one if the Font does not have one.
	 */
	public FontSizeKey createFontBasis() {
		if (!isFontBasis()) {
			fontBasis = new FontSizeKey(this);
		}
		// Runs init even on an existing basis, so its previous state is reset.
		fontBasis.init();
		return fontBasis;
	}

	public void clearFontBasis() {
		fontBasis = null;
	}

	/** Gets the bold-status of this font
	 * 
	 * @return the bold-status of this font
	 */
	public boolean getBold() {
		return(m_bBold);
	}
	/** Sets the bold-status of this font
	 * 
	 * @param b the new boldness of the font
	 */
	public void setBold(boolean b) {
		m_bBold=b;
	}
	public FontSizeKey getFontBasis() {
		return fontBasis;
	}
	public int getHeight() {
		return(m_nHeight);
	}

	/** Gets the italic-status of this font
	 * 
	 * @return the italic-status of this font 
	 */
	public boolean getItalic() {
		return(m_bItalic);
	}
	/** Sets the italic-status of this font
	 * 
	 * @param b The desired new italic status of the font
	 */
	public void setItalic(boolean b) {
		m_bItalic=b;
	}

	/** Gets the name of this font 
	 * 
	 * @return the name of this font 
	 */
	public String getName() {
		return(m_name);
	}

	/** Sets the name of this font
	 * 
	 * @param s The name of the font
	 */
	public void setName(String s) {
		m_name=s;
	}

	/** Gets the strikeout-status of this font 
	 * 
	 * @return the strikeout-status of this font 
	 */
	public boolean getStrikeout() {
		return(m_bStrikeout);
	}
	/** Sets the strikeout-status of this font
	 * 
	 * @param b The desired new strikeout status of the font  
	 */
	public void setStrikeout(boolean b) {
		m_bStrikeout=b;
	}

	/** Gets the underline-status of this font  
	 * 
	 * @return the underline status of this font 
	 */
	public boolean getUnderline() {
		return(m_bUnderline);
	}

	/** Gets the CharSet of this font  
	 * 
	 * @return the CharSet for this font 
	 */
	public int getCharSet() {
		return(m_iCharSet);
	}

	public void initFontBasis() {
		if (isFontBasis()) {
			fontBasis.init();
		}
	}

	public boolean isFontBasis() {
		return fontBasis != null;
	}

	public void setFont(int nHeight, boolean bBold, boolean bItalic, int nUnderlineStyle, boolean bStrikeout, boolean bOutline, boolean bShadow,
			int nIndex, String fontName, int iCharSet) {
		this.m_iUnderline = nUnderlineStyle;
		// Underline is on for any style above 0. The style is stored before this call because the
		// overload below does not set it.
		setFont(nHeight, bBold, bItalic, nUnderlineStyle > 0, bStrikeout, bOutline, bShadow, nIndex, fontName, iCharSet);
	}

	public void setFont(int nHeight,
			boolean bBold, boolean bItalic, boolean bUnderLine, boolean bStrikeOut, boolean bOutLine, boolean bShadow,
			int nIndex, String fontName, int iCharSet) 	{

		m_nHeight = nHeight;
		m_bBold = bBold;
		m_bItalic = bItalic;
		m_bUnderline = bUnderLine;
		m_bStrikeout = bStrikeOut;
		m_bOutline = bOutLine;
		m_bShadow = bShadow;
		// Replaces the color object rather than changing it, so fonts that share the old color are
		// not affected.
		color = new ColorValue(nIndex);
		m_name = fontName;
		m_iCharSet = iCharSet;
	}

	public void setFont(int nHeight, String fontName, boolean bBold, boolean bItalic) {
		setFont(nHeight, bBold, bItalic, false, false, false, false, 0, fontName, 0);
	}
	public void setFontName(String s) {
		m_name=s;
	}

	public void setSize(short nSize) {
		if (nSize >= 0) {
			m_nHeight = nSize;
		} else {
			// A negative size is multiplied by 20: -12 gives a height of 240.
			m_nHeight = 20*-nSize;
		}
	}
	public void setCharSet(int scs) {
		m_iCharSet=scs;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Marks the font used, so that it is kept when the font table is written.
	 */
	public void setUsed() {
		setUsedIndexFlag();
	}

	public ColorValue getColor() {
		return color;
	}
	public void setColor(ColorValue color) {
		this.color = color;
	}
	public boolean m_bBold;
	public boolean m_bUnderline;
	public boolean m_bStrikeout;
	public boolean m_bItalic ;
	public boolean m_bSubscript;
	public boolean m_bSuperscript;
	public boolean m_bOutline ;
	public boolean m_bShadow;

	public int m_nHeight;
	public int m_iCharSet;

	public String m_name;
	ColorValue color = new ColorValue(0);

	public int m_iFamily;
	public int m_iScheme;
	public int m_iUnderline;
	public String m_scheme;

	public boolean m_bNeverEverUse;

	// cached font basis, if any
	private FontSizeKey fontBasis;
}
