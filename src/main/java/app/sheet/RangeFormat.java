/*
 * Reads the combined formatting of cell ranges into six part objects (alignment, fill, font,
 * number, border, protection) plus two direct fill colours, and can write that formatting back
 * onto ranges. Reading runs from the constructors through add and addCell: the first cell sets
 * each property and marks it used and defined, and a later cell that differs clears only its
 * defined flag. Writing runs through setCellFormats, which checks locks, calls values2Indexes,
 * then lets an Applier copy only the defined properties into each cell format. Borders depend on
 * position both ways: cells on the range's edge map to the outer edges, other cells to the inside
 * edges.
 */
package app.sheet;

import app.richtext.AbstractStyle;
import app.richtext.AlignmentStyle;
import app.richtext.ArtifactFormat;
import app.richtext.CellFont;
import app.richtext.ColorValue;
import app.richtext.ExcelPalette;
import app.richtext.FillFormatImpl;
import app.richtext.Font;

import sheet.core.CellNumberFormat;
import sheet.core.CopyContext;
import sheet.core.NumberFormatSpec;
import sheet.core.PropertyFlags;
import sheet.core.PropertyStateBase;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.ValueComparable;

/**
 * The format of a range of cells: font, alignment, borders, pattern, number format and
 * protection, each a group of properties with used and defined flags. Read from a range, a
 * property is defined when every cell of the range agrees on it; written to a range, only the
 * defined properties change the cells.
 */
public class RangeFormat extends ArtifactFormat
{
    /** Property names of the parts held here beyond those of ArtifactFormat. */
    public static final short kValueFormat = 16;
    public static final short kLocked = 17;
    public static final short kHidden = 18;
    public static final short kMergeCells = 24;
    public static final short kIndent = 26;
    public static final short kPivotRangeButton = 27;
    /**
     * In findProperty each border name maps to a BorderProperties edge, and in getPropertyHolder
     * all six resolve to borderFormat.
     */
    public static final short kBorderLeft = 28;
    public static final short kBorderRight = 29;
    public static final short kBorderTop = 30;
    public static final short kBorderBottom = 31;
    public static final short kBorderInsideHoriz = 32;
    public static final short kBorderInsideVert = 33;

    /**
     * Supplies the group, palette, default font and the pooled fonts and value formats used when
     * writing; it is null when built from a range that has no sheets.
     */
    private final Workbook book;

    /**
     * The parts are created only by initFormats, from the constructors, each with this format as
     * its parent, and are never replaced afterwards, so references handed out by align, fill and
     * the other accessors stay valid.
     */
    private CellAlignment alignFormat;
    private CellFillFormat fillFormat;
    private CellFont fontFormat;
    private CellNumberFormat numberFormat;
    private BorderStyles borderFormat;
    private CellProtection2 protectionFormat;

    /** Direct fill colours of a conditional format, null when none is set. */
    private ColorValue fgColor;
    private ColorValue bgColor;

    /** Cells merged in since the format was read. */
    private int cellsAdded;

    /**
     * The parts are created empty here and init is not called; their values arrive through
     * sharedCopy.
     */
    protected RangeFormat(RangeFormat source, CopyContext context)
    {
        super(source, context);
        book = source.book;
        initFormats();
    }

    /**
     * An empty format of the book: nothing used, nothing defined.
     */
    public RangeFormat(Workbook book)
    {
        // initFormats must run before init, because init resets borderFormat and protectionFormat
        // and would find them null otherwise.
        this.book = book;
        initFormats();
        init();
    }

    /**
     * The format of every area of the range on every sheet of the range.
     */
    public RangeFormat(CellRange3 range) throws SheetException
    {
        // The book is taken from the first sheet; with no sheets the loop runs zero times and the
        // format stays empty. Every area on every sheet goes through the same merge, so a property
        // stays defined only if all sheets agree on it.
        this(range.getSheetCount() > 0 ? range.getSheet(0).m_book : null);
        for (int s = 0; s < range.getSheetCount(); s++)
        {
            Sheet sheet = range.getSheet(s);
            for (int a = 0; a < range.getAreaCount(); a++)
            {
                CellArea area = range.getAreaConst(a);
                add(sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
            }
        }
    }

    /**
     * The format of one cell of the range's first sheet.
     */
    public RangeFormat(CellRange3 range, int row, int col) throws SheetException
    {
        // Only the first sheet of the range is read, and only the one cell at row, col, which
        // becomes top, bottom, left and right edge at once.
        this(range.getSheet(0).m_book);
        add(range.getSheet(0), row, col, row, col);
    }

    /**
     * The format of the selection on every selected sheet of the action's view.
     */
    public RangeFormat(SheetAction action) throws SheetException
    {
        this(action.sheetView.getBook());
        // The loop has no update step: each getNext call advances the action, and action.sheet and
        // action.selection are read for the step it moved to.
        for (action.start(); action.getNext();)
        {
            for (int a = 0; a < action.selection.getAreaCount(); a++)
            {
                CellArea area = action.selection.getAreaConst(a);
                add(action.sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
            }
        }
    }

    /**
     * The format of a range spanning the sheets sheet1 to sheet2 of the book.
     */
    public RangeFormat(Workbook book, int row1, int col1, int row2, int col2, int sheet1, int sheet2)
        throws SheetException
    {
        // sheet1 and sheet2 are inclusive; with sheet1 greater than sheet2 nothing is added and
        // the format stays empty.
        this(book);
        for (int s = sheet1; s <= sheet2; s++)
            add(book.getSheetImpl(s), row1, col1, row2, col2);
    }

    private void initFormats()
    {
        alignFormat = new CellAlignment(this);
        fillFormat = new CellFillFormat(this);
        fontFormat = new CellFont(this);
        numberFormat = new CellNumberFormat(this);
        borderFormat = new BorderStyles(this);
        protectionFormat = new CellProtection2(this, false);
    }

    //
    // copying
    //

    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext context)
    {
        // Copies through the copy constructor, which builds empty parts that sharedCopy then
        // fills.
        return new RangeFormat(this, context);
    }

    @Override
    protected void sharedCopy(ValueComparable other, CopyContext context)
    {
        // The superclass copies first, then each part copies from its counterpart; the cast throws
        // ClassCastException if other is not a RangeFormat. The colours are rebuilt as new
        // ColorValue objects, and cellsAdded is not carried over.
        super.sharedCopy(other, context);
        RangeFormat that = (RangeFormat) other;
        alignFormat.copy(that.alignFormat, context);
        fillFormat.copy(that.fillFormat, context);
        fontFormat.copy(that.fontFormat, context);
        numberFormat.copy(that.numberFormat, context);
        borderFormat.copy(that.borderFormat, context);
        protectionFormat.copy(that.protectionFormat, context);
        fgColor = that.fgColor != null ? new ColorValue(that.fgColor) : null;
        bgColor = that.bgColor != null ? new ColorValue(that.bgColor) : null;
    }

    //
    // owner
    //

    public Workbook getBook()
    {
        return book;
    }

    public SharedContext getGroup()
    {
        return book.getGroup();
    }

    public ExcelPalette getPalette()
    {
        return book.getPalette();
    }

    //
    // parts
    //

    public CellAlignment align()
    {
        return alignFormat;
    }

    public CellFillFormat fill()
    {
        return fillFormat;
    }

    public CellFont font()
    {
        return fontFormat;
    }

    public CellNumberFormat number()
    {
        return numberFormat;
    }

    public BorderStyles border()
    {
        return borderFormat;
    }

    public CellProtection protection()
    {
        return protectionFormat;
    }

    /**
     * These four overrides give the superclass the same part objects that align, fill, font and
     * number return, so what the superclass reads or sets through them is what this format holds.
     */
    @Override
    public AbstractStyle getAlignFormat()
    {
        return alignFormat;
    }

    @Override
    protected FillFormatImpl getFillFormat()
    {
        return fillFormat;
    }

    @Override
    public CellFont getFontFormat()
    {
        return fontFormat;
    }

    @Override
    public CellNumberFormat getNumberFormat()
    {
        return numberFormat;
    }

    public BorderStyles getBorderFormat()
    {
        return borderFormat;
    }

    //
    // flags of all parts
    //

    @Override
    public void init()
    {
        // Beyond the superclass reset, borders and protection are reset, both direct colours
        // cleared and the cell count restarted, so a reused format treats the next cell it reads
        // as the first.
        super.init();
        borderFormat.init();
        protectionFormat.init();
        fgColor = null;
        bgColor = null;
        cellsAdded = 0;
    }

    @Override
    public boolean isAnythingUsed()
    {
        // Border and protection are checked here because they are held only by this class; the
        // superclass covers the remaining parts.
        return borderFormat.isUsed() || protectionFormat.isUsed() || super.isAnythingUsed();
    }

    @Override
    public boolean isAnythingDefined()
    {
        return borderFormat.isDefined() || protectionFormat.isDefined() || super.isAnythingDefined();
    }

    @Override
    public void setAllDefined(boolean defined)
    {
        // Border and protection flags are set here and the remaining parts through the superclass,
        // so one call reaches all six parts.
        borderFormat.setAllDefined(defined);
        protectionFormat.setAllDefined(defined);
        super.setAllDefined(defined);
    }

    @Override
    public void setAllUsed(boolean used)
    {
        borderFormat.setAllUsed(used);
        protectionFormat.setAllUsed(used);
        super.setAllUsed(used);
    }

    @Override
    public void values2Indexes()
    {
        // Called by setCellFormats before applying. The number format's value object is replaced
        // by the book's own instance from newValueFormat, but only when the part is used and has
        // an object.
        super.values2Indexes();
        borderFormat.values2Indexes();
        if (numberFormat.isUsed() && getValueFormatObject() != null)
            numberFormat.setValueFormatObject(book.newValueFormat(getValueFormatObject()));
    }

    @Override
    protected PropertyFlags.EProperty findProperty(short name) throws StringException
    {
        // Maps the names added by this class to property keys; any other name is resolved by the
        // superclass, which throws StringException for names it does not know.
        switch (name)
        {
        case kValueFormat:
            return CellNumberFormat.eFormat;
        case kLocked:
            return CellProtection.eLocked;
        case kHidden:
            return CellProtection.eHidden;
        case kMergeCells:
            return CellAlignmentProps.eMergeCells;
        case kIndent:
            return CellAlignmentProps.eIndent;
        case kPivotRangeButton:
            return PivotRangeButtonHolder.ePivotRangeButton;
        case kBorderLeft:
            return BorderProperties.eBorderLeft;
        case kBorderRight:
            return BorderProperties.eBorderRight;
        case kBorderTop:
            return BorderProperties.eBorderTop;
        case kBorderBottom:
            return BorderProperties.eBorderBottom;
        case kBorderInsideHoriz:
            return BorderProperties.eBorderInsideHoriz;
        case kBorderInsideVert:
            return BorderProperties.eBorderInsideVert;
        default:
            return super.findProperty(name);
        }
    }

    @Override
    protected PropertyStateBase getPropertyHolder(short name)
    {
        // Pairs with findProperty: the same name picks the part that keeps the property's flags,
        // so the pivot button belongs to the fill part and merge and indent to the alignment part.
        switch (name)
        {
        case kValueFormat:
            return numberFormat;
        case kLocked:
        case kHidden:
            return protectionFormat;
        case kMergeCells:
        case kIndent:
            return alignFormat;
        case kPivotRangeButton:
            return fillFormat;
        case kBorderLeft:
        case kBorderRight:
        case kBorderTop:
        case kBorderBottom:
        case kBorderInsideHoriz:
        case kBorderInsideVert:
            return borderFormat;
        default:
            return super.getPropertyHolder(name);
        }
    }

    //
    // lines: a cell draws its lines as borders, so the line is the format's outline
    //

    public short getLineStyle()
    {
        // A cell range has no single line, so the left edge stands for all; setLineStyle writes
        // the same style to the four outer edges but leaves both inside edges alone.
        return getLeftBorder();
    }

    public void setLineStyle(short style) throws SheetException
    {
        setLeftBorder(style);
        setRightBorder(style);
        setTopBorder(style);
        setBottomBorder(style);
    }

    public int getLineWeight()
    {
        // The weight is derived from the left style only: 0 when that edge has no line, 1
        // otherwise.
        return getLeftBorder() == 0 ? 0 : 1;
    }

    public void setLineWeight(int weight) throws SheetException
    {
        // Only a negative weight is refused; any other weight changes nothing, since getLineWeight
        // derives the weight from the style.
        if (weight < 0)
            throwBadArgument();
    }

    public int getLineColorIndex()
    {
        // Reads the left edge's colour index; the other edges may differ.
        return borderFormat.getColorIndex(BorderProperties.eBorderLeft).getIndex();
    }

    public void setLineColorIndex(int color)
    {
        // The index is narrowed to a byte before it is wrapped, and only the four outer edges take
        // it; the inside edges keep theirs.
        ColorValue value = new ColorValue((byte) color);
        borderFormat.setColorIndex(BorderProperties.eBorderLeft, value);
        borderFormat.setColorIndex(BorderProperties.eBorderRight, value);
        borderFormat.setColorIndex(BorderProperties.eBorderTop, value);
        borderFormat.setColorIndex(BorderProperties.eBorderBottom, value);
    }

    public int getLineColor()
    {
        return getLeftBorderColor();
    }

    public void setLineColor(int color)
    {
        // Each outer edge gets its own ColorValue built from color twice; the top and bottom go
        // straight to the border part, which is what their public setters do as well.
        setLeftBorderColor(new ColorValue(color, color));
        setRightBorderColor(new ColorValue(color, color));
        borderFormat.setColor(BorderProperties.eBorderTop, new ColorValue(color, color));
        borderFormat.setColor(BorderProperties.eBorderBottom, new ColorValue(color, color));
    }

    public boolean isLineAuto()
    {
        // Cell borders have no automatic state here, so this always reports false and setLineAuto
        // ignores its argument.
        return false;
    }

    public void setLineAuto(boolean auto)
    {
    }

    public String getPatternURL()
    {
        // Cells hold no pattern picture, so the URL is always null and setting it does nothing.
        return null;
    }

    public void setPatternURL(String url)
    {
    }

    //
    // alignment of cells
    //

    public boolean isMergeCells()
    {
        // Merging is held in the alignment part, where setMergeCells also marks it defined.
        return alignFormat.isMergeCells();
    }

    public void setMergeCells(boolean merge)
    {
        alignFormat.setMergeCells(merge);
    }

    //
    // fill
    //

    public ColorValue getFG()
    {
        return fgColor;
    }

    public void setFG(ColorValue color)
    {
        // A new ColorValue is built from the given one, and null clears the direct colour; getFG
        // returns the held object itself.
        fgColor = color != null ? new ColorValue(color) : null;
    }

    public ColorValue getBG()
    {
        return bgColor;
    }

    public void setBG(ColorValue color)
    {
        bgColor = color != null ? new ColorValue(color) : null;
    }

    public boolean isPivotRangeButton()
    {
        // The pivot button flag lives in the fill part, matching getPropertyHolder.
        return fillFormat.isPivotRangeButton();
    }

    public void setPivotRangeButton(boolean button)
    {
        fillFormat.setPivotRangeButton(button);
    }

    //
    // font
    //

    /**
     * Lays the defined font properties over the given font.
     */
    public void getFont(Font font)
    {
        // The given font is changed in place; properties this format does not define keep the
        // values the font already had.
        fontFormat.get(font);
    }

    /**
     * Takes every property of the given font.
     */
    public void setFont(Font font)
    {
        fontFormat.set(font);
    }

    //
    // protection
    //

    public boolean isLocked()
    {
        return protectionFormat.isLocked();
    }

    public void setLocked(boolean locked)
    {
        protectionFormat.setLocked(locked);
    }

    public boolean isHidden()
    {
        return protectionFormat.isHidden();
    }

    public void setHidden(boolean hidden) throws StringException
    {
        protectionFormat.setHidden(hidden);
    }

    //
    // borders
    //

    private short getBorder(BorderProperties.EProperty edge)
    {
        // A missing style reads as 0, the value getLineWeight treats as no line.
        BorderProperties.EStyle style = borderFormat.getStyle(edge);
        return style != null ? style.getValue() : 0;
    }

    private int getBorderColor(BorderProperties.EProperty edge)
    {
        // Gives the edge colour as RGB, where getLineColorIndex gives a palette index.
        return borderFormat.getColor(edge).getRGB();
    }

    private void setBorder(BorderProperties.EProperty edge, short style) throws SheetException
    {
        try
        {
            // A style the border part refuses raises StringException, which is turned into the
            // SheetException from throwBadArgument.
            borderFormat.setStyle(edge, style);
        }
        catch (StringException e)
        {
            throwBadArgument();
        }
    }

    public short getLeftBorder()
    {
        return getBorder(BorderProperties.eBorderLeft);
    }

    public void setLeftBorder(short style) throws SheetException
    {
        setBorder(BorderProperties.eBorderLeft, style);
    }

    public int getLeftBorderColor()
    {
        return getBorderColor(BorderProperties.eBorderLeft);
    }

    public void setLeftBorderColor(ColorValue color)
    {
        borderFormat.setColor(BorderProperties.eBorderLeft, color);
    }

    public short getRightBorder()
    {
        return getBorder(BorderProperties.eBorderRight);
    }

    public void setRightBorder(short style) throws SheetException
    {
        setBorder(BorderProperties.eBorderRight, style);
    }

    public int getRightBorderColor()
    {
        return getBorderColor(BorderProperties.eBorderRight);
    }

    public void setRightBorderColor(ColorValue color)
    {
        borderFormat.setColor(BorderProperties.eBorderRight, color);
    }

    public short getTopBorder()
    {
        return getBorder(BorderProperties.eBorderTop);
    }

    public void setTopBorder(short style) throws SheetException
    {
        setBorder(BorderProperties.eBorderTop, style);
    }

    public int getTopBorderColor()
    {
        return getBorderColor(BorderProperties.eBorderTop);
    }

    public void setTopBorderColor(ColorValue color) throws SheetException
    {
        borderFormat.setColor(BorderProperties.eBorderTop, color);
    }

    public short getBottomBorder()
    {
        return getBorder(BorderProperties.eBorderBottom);
    }

    public void setBottomBorder(short style) throws SheetException
    {
        setBorder(BorderProperties.eBorderBottom, style);
    }

    public int getBottomBorderColor()
    {
        return getBorderColor(BorderProperties.eBorderBottom);
    }

    public void setBottomBorderColor(ColorValue color)
    {
        borderFormat.setColor(BorderProperties.eBorderBottom, color);
    }

    public short getHorizontalInsideBorder()
    {
        return getBorder(BorderProperties.eBorderInsideHoriz);
    }

    public void setHorizontalInsideBorder(short style) throws SheetException
    {
        setBorder(BorderProperties.eBorderInsideHoriz, style);
    }

    public int getHorizontalInsideBorderColor()
    {
        return getBorderColor(BorderProperties.eBorderInsideHoriz);
    }

    public void setHorizontalInsideBorderColor(ColorValue color)
    {
        borderFormat.setColor(BorderProperties.eBorderInsideHoriz, color);
    }

    public short getVerticalInsideBorder()
    {
        return getBorder(BorderProperties.eBorderInsideVert);
    }

    public void setVerticalInsideBorder(short style) throws SheetException
    {
        setBorder(BorderProperties.eBorderInsideVert, style);
    }

    public int getVerticalInsideBorderColor()
    {
        return getBorderColor(BorderProperties.eBorderInsideVert);
    }

    public void setVerticalInsideBorderColor(ColorValue color)
    {
        borderFormat.setColor(BorderProperties.eBorderInsideVert, color);
    }

    //
    // reading a range
    //

    /**
     * Merges the formats of the cells of a range in: the first cell sets each property, a later
     * one that differs leaves it undefined. Whole rows and columns are read up to the last cell.
     */
    void add(Sheet sheet, int row1, int col1, int row2, int col2) throws SheetException
    {
        // Reading is clipped to the sheet's last used row and column but never above the range
        // start. Example: rows 0 to 1048575 on a sheet whose last row is 9 read rows 0 to 9; rows
        // 20 to 30 there read only row 20, since max(20, 9) is 20.
        int lastRow = Math.min(row2, Math.max(row1, sheet.getLastRow()));
        int lastCol = Math.min(col2, Math.max(col1, sheet.getLastCol()));
        for (int row = row1; row <= lastRow; row++)
        {
            for (int col = col1; col <= lastCol; col++)
            {
                CellFormat format = sheet.getTmpFormat(sheet.getCell(row, col), row, col, 0);
                // Bottom and right are also true at the clipped last row and column, so a
                // whole-column read takes row 9 in the example above as the bottom edge.
                addCell(format, row == row1, row == row2 || row == lastRow, col == col1, col == col2 || col == lastCol);
            }
        }
    }

    private void addCell(CellFormat format, boolean top, boolean bottom, boolean left, boolean right)
        throws SheetException
    {
        try
        {
            // Each part merges its own values, so font, alignment, value format and pattern follow
            // the same first-sets, later-compares rule inside those parts.
            fontFormat.add(format.getFont());
            addAlignment(format.getHorizontalAlignment(), format.m_eVAlignment, format.getOrientation(),
                format.isWrap(), (short) format.getIndent());
            // The current merge flag is read before addFlag runs, so the comparison is against the
            // value from earlier cells.
            addFlag(alignFormat, CellAlignmentProps.eMergeCells, format.m_bMergeCells, alignFormat.isMergeCells());
            // Shrink-to-fit goes by the cell count instead of a use flag: the first cell sets it,
            // which also marks it defined, and any later cell that differs clears the defined
            // flag.
            if (cellsAdded == 0)
                alignFormat.setShrinkToFit(format.m_bShrinkToFit);
            else if (alignFormat.isShrinkToFit() != format.m_bShrinkToFit)
                alignFormat.setDefineProp(CellAlignmentProps.eShrinkToFit, false);
            // An indent stays defined only while every cell matches the one already held. When it
            // is taken from a cell, CellAlignment.setIndent clamps it to 0 through 250, and a
            // non-zero indent turns a defined horizontal alignment other than left or right to
            // left, since addAlignment runs first.
            if (alignFormat.isUseProp(CellAlignmentProps.eIndent))
                alignFormat.setDefineProp(CellAlignmentProps.eIndent,
                    alignFormat.isDefineProp(CellAlignmentProps.eIndent) && alignFormat.getIndent() == format.getIndent());
            else
                alignFormat.setIndent(format.getIndent());
            addValueFormat(format.getValueFormat());
            fillFormat.addPattern(format.m_nFillPattern, format.m_nFGColor, format.m_nBGColor);
            addFlag(fillFormat, PivotRangeButtonHolder.ePivotRangeButton, format.m_isPivotRangeButton,
                fillFormat.isPivotRangeButton());
            // Locked and hidden follow the same rule as the indent: the first cell sets the value,
            // and a later mismatch clears the defined flag.
            if (protectionFormat.isUseProp(CellProtection.eLocked))
                protectionFormat.setDefineProp(CellProtection.eLocked,
                    protectionFormat.isDefineProp(CellProtection.eLocked) && protectionFormat.isLocked() == format.m_bLocked);
            else
                protectionFormat.setLocked(format.m_bLocked);
            if (protectionFormat.isUseProp(CellProtection.eHidden))
                protectionFormat.setDefineProp(CellProtection.eHidden,
                    protectionFormat.isDefineProp(CellProtection.eHidden) && protectionFormat.isHidden() == format.m_bHidden);
            else
                protectionFormat.setHidden(format.m_bHidden);

            // Outer edges come from the cells on the range's edge, inner edges from the cells
            // inside it.
            app.richtext.BorderStyle b = format.m_border;
            // Example for a 3 by 3 range: the middle cell gives its top side to the inside
            // horizontal edge and its left side to the inside vertical edge, and its bottom and
            // right sides are not read at all.
            addBorder(top ? BorderProperties.eBorderTop : BorderProperties.eBorderInsideHoriz, b.m_nTopStyle, b.m_nTopColor);
            if (bottom)
                addBorder(BorderProperties.eBorderBottom, b.m_nBottomStyle, b.m_nBottomColor);
            addBorder(left ? BorderProperties.eBorderLeft : BorderProperties.eBorderInsideVert, b.m_nLeftStyle, b.m_nLeftColor);
            if (right)
                addBorder(BorderProperties.eBorderRight, b.m_nRightStyle, b.m_nRightColor);
            // The count rises only when the cell was merged in without an exception, so a failing
            // first cell leaves shrink-to-fit to be taken from the next one.
            cellsAdded++;
        }
        catch (StringException e)
        {
            throwBadArgument();
        }
    }

    /**
     * Handles only the merge flag and the pivot button: any other property would be cast to
     * CellFillFormat. current is read by the caller before this call, so it holds the value from
     * earlier cells.
     */
    private static void addFlag(PropertyStateBase part, PropertyFlags.EProperty property, boolean value, boolean current)
        throws StringException
    {
        if (part.isUseProp(property))
            part.setDefineProp(property, part.isDefineProp(property) && current == value);
        else
        {
            part.setDefineProp(property, true);
            if (property == CellAlignmentProps.eMergeCells)
                ((CellAlignment) part).setMergeCells(value);
            else
                ((CellFillFormat) part).setPivotRangeButton(value);
        }
    }

    private void addBorder(BorderProperties.EProperty edge, int style, ColorValue color) throws StringException
    {
        if (borderFormat.isUseProp(edge))
        {
            // The colour is compared only when the style is not 0, so two cells without a line on
            // that edge agree even if their stored colours differ.
            boolean same = borderFormat.isSameStyle(edge, (short) style)
                && (style == 0 || borderFormat.getColorIndex(edge).Equal(color));
            borderFormat.setDefineProp(edge, borderFormat.isDefineProp(edge) && same);
        }
        else
            borderFormat.setStyleAndColorIndex(edge, (short) style, color != null ? color : new ColorValue(0));
    }

    //
    // writing a range
    //

    /**
     * Applies the defined properties to every area of the range on every sheet of the range.
     */
    public void setCellFormats(CellRange3 range) throws SheetException
    {
        // Sheets form the outer loop and areas the inner one, so each area is written on every
        // sheet of the range.
        for (int s = 0; s < range.getSheetCount(); s++)
        {
            for (int a = 0; a < range.getAreaCount(); a++)
            {
                CellArea area = range.getAreaConst(a);
                setCellFormats(range.getSheet(s), area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
            }
        }
    }

    /**
     * Applies the defined properties to the selection of every selected sheet of the action's
     * view.
     */
    public void setCellFormats(SheetAction action) throws SheetException
    {
        for (action.start(); action.getNext();)
        {
            for (int a = 0; a < action.selection.getAreaCount(); a++)
            {
                CellArea area = action.selection.getAreaConst(a);
                setCellFormats(action.sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
            }
        }
    }

    /**
     * Applies the defined properties to a range spanning the sheets sheet1 to sheet2 of a book.
     */
    public void setCellFormats(SheetBook book, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
        throws SheetException
    {
        // book.getSheet is cast to Sheet; sheet1 and sheet2 are inclusive, and with sheet1 greater
        // than sheet2 nothing is written.
        for (int s = sheet1; s <= sheet2; s++)
            setCellFormats((Sheet) book.getSheet(s), row1, col1, row2, col2);
    }

    /**
     * Applies the defined properties to a range of a sheet. A protected sheet refuses to format
     * its locked cells.
     */
    public void setCellFormats(Sheet sheet, int row1, int col1, int row2, int col2) throws SheetException
    {
        // The lock check runs before any cell changes, so a refusal leaves the sheet as it was.
        // values2Indexes then makes sure the fonts and value formats written are those of this
        // book.
        sheet.checkLocked(row1, col1, row2, col2, (short) 1);
        values2Indexes();
        new Applier(sheet, new CellRange2(row1, col1, row2, col2)).apply(true);
        // Merging follows the format writing and happens only when merge is defined and on, the
        // range covers more than one cell and it is not merged already; a one-cell range such as
        // 3, 3 to 3, 3 is never merged.
        if (alignFormat.isDefineProp(CellAlignmentProps.eMergeCells) && alignFormat.isMergeCells()
            && (row1 != row2 || col1 != col2) && !sheet.hasMergedCells(row1, col1, row2, col2))
            sheet.mergeCellsDirect(row1, col1, row2, col2, true);
    }

    /**
     * Changes each cell format of the range by the defined properties of this format.
     */
    private class Applier extends RangeFormatter
    {
        /**
         * As an inner class it writes the parts of the enclosing format, so one format object can
         * serve several calls without copying.
         */
        Applier(Sheet sheet, CellRange2 range)
        {
            super(sheet, range);
            // the borders depend on where a cell lies in the range
            m_bCheckEveryFormat = borderFormat.isDefined();
        }

        @Override
        public void changeFormat(CellFormat format)
        {
            // The cell's own font, or the book default when it has none, is copied, the defined
            // properties are laid over it, and the book's pooled font replaces it; undefined font
            // properties keep the cell's values.
            if (fontFormat.isDefined())
            {
                Font font = new Font(book.getGroup());
                font.copy(format.getFont() != null ? format.getFont() : book.getDefaultFont());
                fontFormat.get(font);
                format.setFont(book.newFont(font));
                format.m_bUseFont = true;
            }
            if (alignFormat.isDefined())
            {
                // Each alignment property is written only when defined, taking the value from the
                // superclass getters or the alignment part; the use flag is set once any alignment
                // property is defined.
                if (alignFormat.isDefineProp(AlignmentStyle.eHorizontalAlignment))
                    format.setHorizontalAlignment(getHorizontalAlignment());
                if (alignFormat.isDefineProp(CellAlignmentProps.eIndent))
                    format.setIndent(alignFormat.getIndent());
                if (alignFormat.isDefineProp(AlignmentStyle.eVerticalAlignment))
                    format.m_eVAlignment = getVerticalAlignment();
                if (alignFormat.isDefineProp(AlignmentStyle.eOrientation))
                    format.m_eOrientation = getOrientation();
                if (alignFormat.isDefineProp(AlignmentStyle.eWordWrap))
                    format.m_bWrap = isWordWrap();
                if (alignFormat.isDefineProp(CellAlignmentProps.eShrinkToFit))
                    format.m_bShrinkToFit = alignFormat.isShrinkToFit();
                if (alignFormat.isDefineProp(AlignmentStyle.eReadingOrder))
                    format.m_eReadingOrder = getReadingOrder();
                if (alignFormat.isDefineProp(CellAlignmentProps.eMergeCells))
                    format.m_bMergeCells = alignFormat.isMergeCells();
                format.m_bUseAlignmentAndWrap = true;
            }
            // A defined number format is written only when there is a value object, so a defined
            // but empty number part leaves the cell's format and use flag alone.
            if (numberFormat.isDefined() && getValueFormatObject() != null)
            {
                format.setValueFormat(book.newValueFormat(getValueFormatObject()));
                format.m_bUseFormat = true;
            }
            if (fillFormat.isDefined())
            {
                // The pattern is written when either visibility or fill type is defined, and the
                // colours are written as new ColorValue objects built from the pattern indexes.
                if (fillFormat.isDefineProp(FillFormatImpl.eVisible) || fillFormat.isDefineProp(FillFormatImpl.eFillType))
                    format.m_nFillPattern = (byte) getPattern();
                if (fillFormat.isDefineProp(FillFormatImpl.eForeColor))
                    format.m_nFGColor = new ColorValue(getPatternFGIndex());
                if (fillFormat.isDefineProp(FillFormatImpl.eBackColor))
                    format.m_nBGColor = new ColorValue(getPatternBGIndex());
                if (fillFormat.isDefineProp(PivotRangeButtonHolder.ePivotRangeButton))
                    format.m_isPivotRangeButton = fillFormat.isPivotRangeButton();
                format.m_bUsePattern = true;
            }
            if (borderFormat.isDefined())
            {
                app.richtext.BorderStyle b = format.m_border;
                // Position is measured against the full range given to the Applier, not the
                // clipped rows and columns used when reading.
                boolean top = curRow == range.getRow1();
                boolean bottom = curRow == range.getRow2();
                boolean left = curCol == range.getCol1();
                boolean right = curCol == range.getCol2();
                BorderProperties.EProperty edge;
                // Each side picks an outer or inside edge by position. In a 3-row range the first
                // row's top takes the top edge and its bottom the inside horizontal edge, while
                // the middle row takes the inside horizontal edge on both sides.
                edge = top ? BorderProperties.eBorderTop : BorderProperties.eBorderInsideHoriz;
                if (borderFormat.isDefineProp(edge))
                {
                    // getBorder turns a missing style into 0, so a defined edge without a style
                    // clears the line.
                    b.m_nTopStyle = (byte) getBorder(edge);
                    b.m_nTopColor = new ColorValue(borderFormat.getColorIndex(edge));
                }
                edge = bottom ? BorderProperties.eBorderBottom : BorderProperties.eBorderInsideHoriz;
                if (borderFormat.isDefineProp(edge))
                {
                    b.m_nBottomStyle = (byte) getBorder(edge);
                    b.m_nBottomColor = new ColorValue(borderFormat.getColorIndex(edge));
                }
                edge = left ? BorderProperties.eBorderLeft : BorderProperties.eBorderInsideVert;
                if (borderFormat.isDefineProp(edge))
                {
                    b.m_nLeftStyle = (byte) getBorder(edge);
                    b.m_nLeftColor = new ColorValue(borderFormat.getColorIndex(edge));
                }
                edge = right ? BorderProperties.eBorderRight : BorderProperties.eBorderInsideVert;
                if (borderFormat.isDefineProp(edge))
                {
                    b.m_nRightStyle = (byte) getBorder(edge);
                    b.m_nRightColor = new ColorValue(borderFormat.getColorIndex(edge));
                }
                format.m_bUseBorder = true;
            }
            if (protectionFormat.isDefined())
            {
                // Locked and hidden are written separately, so defining one leaves the other as
                // the cell had it.
                if (protectionFormat.isDefineProp(CellProtection.eLocked))
                    format.m_bLocked = protectionFormat.isLocked();
                if (protectionFormat.isDefineProp(CellProtection.eHidden))
                    format.m_bHidden = protectionFormat.isHidden();
                format.m_bUseLockedAndHidden = true;
            }
        }

        @Override
        public void dontChangeFormat(CellFormat format)
        {
            // For a cell whose format is not changed, no values are written; the use flags are
            // only ORed with the parts this format defines, so earlier use flags are never
            // cleared.
            format.m_bUseFont |= fontFormat.isDefined();
            format.m_bUseAlignmentAndWrap |= alignFormat.isDefined();
            format.m_bUseFormat |= numberFormat.isDefined();
            format.m_bUsePattern |= fillFormat.isDefined();
            format.m_bUseBorder |= borderFormat.isDefined();
            format.m_bUseLockedAndHidden |= protectionFormat.isDefined();
        }
    }
}
