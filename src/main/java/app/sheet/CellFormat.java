/*
 * Describes how a spreadsheet cell looks: number format, font, alignment, borders, fill colors and
 * protection. compare and sharedCopy let the copy framework find or build a matching format,
 * either inside one book or from another book's shared font, value format, validation rule and
 * palette. mergeFrom overlays only the attribute groups a source marks with its use flags. The
 * alignment setters keep horizontalAlignment and indent consistent with each other.
 */
package app.sheet;

import app.richtext.BorderStyle;
import app.richtext.ColorValue;
import app.richtext.ExcelPalette;
import app.richtext.Font;

import sheet.core.CopyContext;
import sheet.core.IndexedCopy;
import sheet.core.NumberFormatSpec;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Represents a set of formatting attributes that can be applied to a
 * spreadsheet cell's contents.  This class acts as the internal data structure
 * that holds all the information about how a cell's data appears on-screen,
 * including font properties, alignment, borders, background color, etc.
 */
public class CellFormat extends IndexedCopy
{
	/** in-use flag */
	boolean inUse;

	/** pending flag */
	boolean pending;

	/**
	 * Copied by sharedCopy but left out of compare, like copyIndex, so two formats that differ
	 * only in these fields compare as equal.
	 */
	short Equal;

	/**
	 * Set from the oldEntry argument of initialize and carried across unchanged by sharedCopy.
	 */
	short copyIndex;

	/**
	 * Reset to 0 by initialize and taken along with the value format by mergeFrom. compare checks
	 * it only when the copy stays inside one book.
	 */
	short sharedIndex;

	/**
	 * Part of the pattern group with the two colors; setPattern and mergeFrom change all three
	 * together.
	 */
	public byte m_nFillPattern;

	/**
	 * Held by reference: sharedCopy, mergeFrom and setPattern store the source's ColorValue object
	 * rather than a copy. A copy between books may replace it with a new ColorValue for a
	 * destination palette index.
	 */
	public ColorValue m_nFGColor;

	public ColorValue m_nBGColor;

	//**** variables for alignment ***
	private short horizontalAlignment;
	/**
	 * Kept consistent with horizontalAlignment by the setters: setHorizontalAlignment may clear
	 * it, and a nonzero setIndent may change the alignment.
	 */
	private int indent;

	/** vertical alignment. */
	public short m_eVAlignment;

	/** text orientation. */
	public short m_eOrientation;

	/** reading order of cell */
	public short m_eReadingOrder;

	/** is it a merged cell */
	public boolean m_bMergeCells;

	/** border array */
	public BorderStyle m_border;

	/** cell lock */
	public boolean m_bLocked;

	/** cell hidden */
	public boolean m_bHidden;

	/**
	 * initialize never sets it; mergeFrom takes it as part of the alignment group rather than with
	 * lock and hidden.
	 */
	public boolean m_bShrinkToFit;

	/**
	 * Set from the isExtFormat argument of initialize.
	 */
	boolean styleFormat;
	private boolean copyFlag;

	public byte[] m_extData = null;
	public int gradientStyle;
	public int gradientVar;

	public boolean m_bExtXF = false;

	/**
	 * cell wrap
	 */
	public boolean m_bWrap;

	public boolean m_isPivotRangeButton;

	/**
	 * Each use flag marks one attribute group that mergeFrom takes from a source. mergeFrom only
	 * sets these flags to true and never clears them.
	 */
	public boolean m_bUseFormat;
	public boolean m_bUseFont;
	public boolean m_bUseAlignmentAndWrap;
	public boolean m_bUseBorder;
	public boolean m_bUsePattern;
	public boolean m_bUseLockedAndHidden;

	public Font m_font;

	/**
	 * The font to use on followed hyperlinks.
	 */
	public CellFormat m_hyperlinkFollowedFormat;

	/**
	 * Compared by identity inside one book and by equals across books. A copy between books swaps
	 * it for the destination book's matching entry.
	 */
	public NumberFormatSpec m_valueFormat;

	/**
	 * Travels with the value format: mergeFrom takes both under m_bUseFormat.
	 */
	transient FormulaRecord validationRule;

	/**
	 * sharedCopy stores the destination copy of the source's base rather than the base itself.
	 * compare matches it against the destination copy of the other format's base.
	 */
	CellFormat baseFormat;

	public boolean IsFirstSymbolApostrophe = false;

	// cache
	transient CellFormat cachedCopy;
	/**
	 * sharedCopy resets both caches after every copy, so nothing cached for the old contents is
	 * kept.
	 */
	transient CellFormat cachedSourceCopy;

	/**
	 * Each new format gets its own BorderStyle, which this class only fills through copy or set
	 * and never replaces, and colors at index 0.
	 */
	CellFormat()
	{
		super();
		m_nFGColor = new ColorValue(0);
		m_nBGColor = new ColorValue(0);
		m_border = new BorderStyle();
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext context)
	{
		// Returns a format that still holds the constructor defaults until sharedCopy or
		// initialize fills it.
		return new CellFormat();
	}

	/**
	 * Returns 0 when the two formats match and 1 otherwise, never a negative value, so it tests
	 * equality rather than order. Inside one book, the font, value format, validation rule and
	 * followed-hyperlink format must be the same objects and sharedIndex must match. Across books,
	 * these are compared with equals and sharedIndex is ignored; this format is treated as the
	 * destination-book side and val as the source-book side.
	 */
	@Override
	public int compare(ValueComparable val, CopyContext ctx)
	{
		CopyOptions opt = (CopyOptions) ctx;
		CellFormat o = (CellFormat) val;
		// A null context counts as a copy inside one book.
		boolean isCopyBetweenBook = opt != null && opt.isCopyBetweenBooks();

		// sameHyperlinkFormat is false whenever the copy stays inside one book, but the identity
		// branch below never reads it.
		boolean sameHyperlinkFormat = isCopyBetweenBook
				&& ((m_hyperlinkFollowedFormat == null && o.m_hyperlinkFollowedFormat == null) || (m_hyperlinkFollowedFormat != null
						&& o.m_hyperlinkFollowedFormat != null && m_hyperlinkFollowedFormat.equals(o.m_hyperlinkFollowedFormat)));

		// Across books, colors match by RGB rather than by index. This format's index is looked up
		// in the destination palette and o's index in the source palette, so indexes 5 and 9 match
		// when both give the same RGB.
		return ((isCopyBetweenBook ? m_font.equals(o.m_font) && sameHyperlinkFormat && m_valueFormat.equals(o.m_valueFormat)
				&& (validationRule == null ? o.validationRule == null : validationRule.equals(o.validationRule)) : m_font == o.m_font && m_hyperlinkFollowedFormat == o.m_hyperlinkFollowedFormat
				&& m_valueFormat == o.m_valueFormat && validationRule == o.validationRule && sharedIndex == o.sharedIndex)
				&& m_bLocked == o.m_bLocked && m_bHidden == o.m_bHidden && m_bShrinkToFit == o.m_bShrinkToFit
				&& styleFormat == o.styleFormat && copyFlag == o.copyFlag
				&& baseFormat == CopyUtil.getDstCopy(o.baseFormat, ctx) && m_bWrap == o.m_bWrap
				&& m_isPivotRangeButton == o.m_isPivotRangeButton && horizontalAlignment == o.horizontalAlignment
				&& indent == o.indent && m_eVAlignment == o.m_eVAlignment && m_eOrientation == o.m_eOrientation
				&& m_eReadingOrder == o.m_eReadingOrder && m_bMergeCells == o.m_bMergeCells
				&& m_bUseFormat == o.m_bUseFormat && m_bUseFont == o.m_bUseFont
				&& m_bUseAlignmentAndWrap == o.m_bUseAlignmentAndWrap && m_bUseBorder == o.m_bUseBorder
				&& m_bUsePattern == o.m_bUsePattern && m_bUseLockedAndHidden == o.m_bUseLockedAndHidden
				&& m_nFillPattern == o.m_nFillPattern // pattern
				&& (isCopyBetweenBook ? opt.getDstBook().getPalette().getRGB(m_nFGColor.getIndex()) == opt.getSrcBook().getPalette().getRGB(o.m_nFGColor.getIndex())
						&& opt.getDstBook().getPalette().getRGB(m_nBGColor.getIndex()) == opt.getSrcBook().getPalette().getRGB(o.m_nBGColor.getIndex())
						: m_nFGColor.Equal(o.m_nFGColor) && m_nBGColor.Equal(o.m_nBGColor)) && m_border.equals(o.m_border)
				&& gradientStyle == o.gradientStyle && gradientVar == o.gradientVar) ? 0 : 1;// gradient
	}

	@Override
	public void sharedCopy(ValueComparable oth, CopyContext ctx)
	{
		CellFormat right = (CellFormat) oth;
		CopyOptions opt = (CopyOptions) ctx;

		// The shared references are taken as they are, except the followed-hyperlink format, which
		// goes to its destination copy as the base format does. For a copy between books the others
		// are swapped for destination-book equivalents further down.
		m_font = right.m_font;
		m_hyperlinkFollowedFormat = right.m_hyperlinkFollowedFormat != null
				? (CellFormat) right.m_hyperlinkFollowedFormat.getDstCopy(ctx) : null;
		m_valueFormat = right.m_valueFormat;
		validationRule = right.validationRule;
		sharedIndex = right.sharedIndex;

		// fill pattern
		m_nFillPattern = right.m_nFillPattern;

		// gradient
		gradientStyle = right.gradientStyle;
		gradientVar = right.gradientVar;

		// colors
		m_nFGColor = right.m_nFGColor;
		m_nBGColor = right.m_nBGColor;

		// alignment
		horizontalAlignment = right.horizontalAlignment;
		indent = right.indent;
		m_eVAlignment = right.m_eVAlignment;
		m_eOrientation = right.m_eOrientation;
		m_eReadingOrder = right.m_eReadingOrder;
		m_bMergeCells = right.m_bMergeCells;

		// others
		m_border.copy(right.m_border);
		Equal = right.Equal;
		m_bLocked = right.m_bLocked;
		m_bHidden = right.m_bHidden;
		m_bShrinkToFit = right.m_bShrinkToFit;
		styleFormat = right.styleFormat;
		copyFlag = right.copyFlag;
		copyIndex = right.copyIndex;
		baseFormat = right.baseFormat != null ? (CellFormat) right.baseFormat.getDstCopy(ctx) : null;
		m_bWrap = right.m_bWrap;
		m_isPivotRangeButton = right.m_isPivotRangeButton;

		// usage flags
		m_bUseFormat = right.m_bUseFormat;
		m_bUseFont = right.m_bUseFont;
		m_bUseAlignmentAndWrap = right.m_bUseAlignmentAndWrap;
		m_bUseBorder = right.m_bUseBorder;
		m_bUsePattern = right.m_bUsePattern;
		m_bUseLockedAndHidden = right.m_bUseLockedAndHidden;

		// The font, value format and validation rule copied above still belong to the source book.
		// Each is swapped for the entry the destination book's collection returns for it.
		if (opt.isCopyBetweenBooks())
		{
			// need to map between workbooks
			m_font = (Font) opt.getDstBook().m_fonts.getCopy(opt.getSrcBook().m_fonts, m_font, opt);
			m_valueFormat = (NumberFormatSpec) opt.getDstBook().m_valFormats.getCopy(opt.getSrcBook().m_valFormats,
					m_valueFormat, opt);
			validationRule = (FormulaRecord) opt.getDstBook().m_validationRules.getCopy(
					opt.getSrcBook().m_validationRules, validationRule, opt);
			ExcelPalette dstPalette = opt.getDstBook().getPalette();
			ExcelPalette srcPalette = opt.getSrcBook().getPalette();

			// A color keeps its index when the destination palette has the source RGB at that same
			// index. Otherwise it becomes a new ColorValue holding whatever index
			// getNearestPaletteIndex returns for that RGB.
			int color = srcPalette.getRGB(m_nFGColor.getIndex());
			if (dstPalette.getRGB(m_nFGColor.getIndex()) != color)
			{
				m_nFGColor = new ColorValue((byte) dstPalette.getNearestPaletteIndex(color, 1));
			}

			color = srcPalette.getRGB(m_nBGColor.getIndex());
			if (dstPalette.getRGB(m_nBGColor.getIndex()) != color)
			{
				m_nBGColor = new ColorValue((byte) dstPalette.getNearestPaletteIndex(color, 0));
			}
		}
		cachedCopy = null;
		cachedSourceCopy = null;
	}

	public boolean isUseLockedAndHidden()
	{
		return m_bUseLockedAndHidden;
	}

	public NumberFormatSpec getValueFormat()
	{
		return m_valueFormat;
	}

	public Font getFont()
	{
		return m_font;
	}

	public boolean isLocked()
	{
		return m_bLocked;
	}

	public boolean isWrap()
	{
		return m_bWrap;
	}

	public short getOrientation()
	{
		return m_eOrientation;
	}

	public short getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	public int getIndent()
	{
		return indent;
	}

	/**
	 * Marking this format also marks its followed-hyperlink format. The self check stops a format
	 * that points at itself from recursing.
	 */
	@Override
	public void setUsedIndexFlag()
	{
		super.setUsedIndexFlag();

		// set flag for hyperlink followed format
		if (m_hyperlinkFollowedFormat != null && m_hyperlinkFollowedFormat != this)
		{
			m_hyperlinkFollowedFormat.setUsedIndexFlag();
		}
	}

	/**
	 * Resets every group from the arguments: the followed-hyperlink format is dropped, sharedIndex
	 * goes to 0, and the border is zeroed with fresh zero colors. fillPattern, fgColor and bgColor
	 * are narrowed to byte, so values outside -128..127 wrap. Shrink-to-fit and the gradient
	 * fields are left as they were.
	 */
	void initialize(Font font, NumberFormatSpec valueFormat, FormulaRecord validationFmla, boolean locked,
			boolean hidden, boolean isExtFormat, boolean copyFormat, int oldEntry, CellFormat baseFormat,
			short halign, int indent, boolean wrap, short valign, short orient, boolean mergecells, short rdorder,
			boolean useFormat, boolean useFont, boolean useAlignmentAndWrap, boolean useBorder, boolean usePattern,
			boolean useLockedAndHidden, int fillPattern, int fgColor, int bgColor, boolean isPivotRangeButton)
	{
		m_font = font;
		m_hyperlinkFollowedFormat = null;
		m_valueFormat = valueFormat;
		validationRule = validationFmla;
		sharedIndex = 0;
		m_bLocked = locked;
		m_bHidden = hidden;
		styleFormat = isExtFormat;
		copyFlag = copyFormat;
		copyIndex = (short) oldEntry;
		this.baseFormat = baseFormat;
		horizontalAlignment = halign;

		// indentation
		this.indent = indent;
		m_bWrap = wrap;
		m_isPivotRangeButton = isPivotRangeButton;

		// vertical alignment
		m_eVAlignment = valign;

		// orientation
		m_eOrientation = orient;

		// merged marker
		m_bMergeCells = mergecells;

		// reading order
		m_eReadingOrder = rdorder;
		m_bUseFormat = useFormat;
		m_bUseFont = useFont;
		m_bUseAlignmentAndWrap = useAlignmentAndWrap;
		m_bUseBorder = useBorder;
		m_bUsePattern = usePattern;
		m_bUseLockedAndHidden = useLockedAndHidden;

		m_nFillPattern = (byte) fillPattern;
		m_nFGColor = new ColorValue((byte) fgColor);
		m_nBGColor = new ColorValue((byte) bgColor);
		m_border.set(0, 0, 0, 0, 0, new ColorValue(0), new ColorValue(0), new ColorValue(0), new ColorValue(0),
				new ColorValue(0), false, false);
	}

	/**
	 * An explicit nonzero alignment is returned unchanged. With alignment 0, orientation 91 gives
	 * 2, a negative orientation such as -45 gives 3, any other nonzero orientation such as 30
	 * gives 1, and orientation 0 keeps 0.
	 */
	short getEffectiveHorizontalAlignment()
	{
		short calc_align = horizontalAlignment;

		// with no explicit alignment, derive one from the orientation
		if (calc_align == 0)
		{
			if (m_eOrientation != 0)
			{
				if (m_eOrientation == 91)
				{
					calc_align = 2;
				}
				else if (m_eOrientation < 0)
				{
					calc_align = 3;
				}
				else
				{
					calc_align = 1;
				}
			}
		}
		return calc_align;
	}

	/**
	 * True only without wrap and at orientation 0, for alignments up to 2 (including negatives) or
	 * exactly 6. Alignment 1 is general but not explicit.
	 */
	boolean isGeneralAlignment()
	{
		return (!m_bWrap
				&& m_eOrientation == 0
				&& (horizontalAlignment <= 2 || horizontalAlignment == 6));
	}

	/**
	 * Same wrap and orientation conditions as isGeneralAlignment, but for alignments 2, 3 and 6
	 * only. Alignment 3 is explicit but not general.
	 */
	boolean isExplicitAlignment()
	{
		return (!m_bWrap
				&& m_eOrientation == 0
				&& (horizontalAlignment == 2
						|| horizontalAlignment == 3 || horizontalAlignment == 6));
	}

	/**
	 * Each group is taken from src only when src's use flag for it is set; this format's flag is
	 * then also set. Groups src does not flag keep this format's values. Colors are shared by
	 * reference, while the border is copied into this format's own BorderStyle.
	 */
	void mergeFrom(CellFormat src)
	{
		if (src.m_bUseFormat)
		{
			m_bUseFormat = true;
			m_valueFormat = src.m_valueFormat;
			validationRule = src.validationRule;
			sharedIndex = src.sharedIndex;
		}
		if (src.m_bUseFont)
		{
			m_bUseFont = true;
			m_font = src.m_font;
		}
		if (src.m_bUseAlignmentAndWrap)
		{
			m_bUseAlignmentAndWrap = true;
			m_bWrap = src.m_bWrap;
			horizontalAlignment = src.horizontalAlignment;
			indent = src.indent;
			m_eVAlignment = src.m_eVAlignment;
			m_eOrientation = src.m_eOrientation;
			m_bMergeCells = src.m_bMergeCells;
			m_eReadingOrder = src.m_eReadingOrder;
			m_bShrinkToFit = src.m_bShrinkToFit;
		}
		if (src.m_bUseBorder)
		{
			m_bUseBorder = true;
			m_border.copy(src.m_border);
		}
		if (src.m_bUsePattern)
		{
			m_bUsePattern = true;
			m_nFillPattern = src.m_nFillPattern;
			m_nFGColor = src.m_nFGColor;
			m_nBGColor = src.m_nBGColor;
		}
		if (src.m_bUseLockedAndHidden)
		{
			m_bUseLockedAndHidden = true;
			m_bLocked = src.m_bLocked;
			m_bHidden = src.m_bHidden;
		}
	}

	public void setFont(Font font)
	{
		m_font = font;
	}

	/**
	 * Indent survives only alignments 1 and 3. Setting the indent first and then alignment 2 (or
	 * 7, which setIndent itself accepts) clears the indent, so the order of the two setters
	 * matters.
	 */
	public void setHorizontalAlignment(short hAlignment)
	{
		horizontalAlignment = hAlignment;
		if (horizontalAlignment != 1
				&& horizontalAlignment != 3)
		{
			indent = 0;
		}
	}

	/**
	 * A nonzero indent under an alignment other than 1, 3 or 7 switches the alignment to 1. For
	 * example, alignment 2 with setIndent(2) becomes alignment 1 with indent 2. An indent of 0
	 * never changes the alignment.
	 */
	public void setIndent(int indent)
	{
		this.indent = indent;
		if (this.indent != 0 && horizontalAlignment != 1
				&& horizontalAlignment != 3
				&& horizontalAlignment != 7)
		{
			horizontalAlignment = 1;
		}
	}

	/**
	 * Same effect as setValueFormat; neither touches m_bUseFormat.
	 */
	void assignValueFormat(NumberFormatSpec valueFormat)
	{
		this.m_valueFormat = valueFormat;
	}

	public void setValidationRule(FormulaRecord formulas)
	{
		this.validationRule = formulas;
	}

	/**
	 * The first argument is narrowed to a byte and stored as the fill pattern. Both ColorValue
	 * objects are kept by reference.
	 */
	public void setPattern(int backgroundcolor, ColorValue fillpatternForeColor, ColorValue fillpatternBackColor)
	{
		m_nFillPattern = (byte) backgroundcolor;
		m_nFGColor = fillpatternForeColor;
		m_nBGColor = fillpatternBackColor;
	}

	public void setValueFormat(NumberFormatSpec valueFormat)
	{
		this.m_valueFormat = valueFormat;
	}

	public FormulaRecord getValidationRule()
	{
		return validationRule;
	}

	/**
	 * The in-use and pending markers are only set and cleared here; this class does not read them
	 * for anything else.
	 */
	void clearInUse()
	{
		this.inUse = false;
	}

	final boolean isInUse()
	{
		return inUse;
	}

	void markInUse()
	{
		this.inUse = true;
	}

	void clearPending()
	{
		this.pending = false;
	}

	final boolean isPending()
	{
		return pending;
	}

	void markPending()
	{
		this.pending = true;
	}

	/**
	 * Set from copyFormat in initialize, matched in compare and carried by sharedCopy.
	 */
	boolean isCopyFlag()
	{
		return copyFlag;
	}

	void setCopyFlag(boolean copyFlag)
	{
		this.copyFlag = copyFlag;
	}

}
