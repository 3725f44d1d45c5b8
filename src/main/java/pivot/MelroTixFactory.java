/*
 * Builds and caches the ConditionalFormat objects that style the cells of a pivot view, each one
 * tied to the pivot range read from the view settings at construction. Every create method ends in
 * one private createStyle, which turns font, color, alignment and rotation choices into flags and
 * values on a new format. The many wrappers only fill in defaults such as no size, automatic
 * colors, no alignment and no rotation. Static border helpers add edge or inside borders to a
 * format made this way. The get-style methods build a format on their first call and hand back
 * that same object afterwards, and subclasses append PivotRule items through the inherited list.
 */
package pivot;

import app.richtext.AlignmentStyle;
import app.richtext.BorderStyle;
import app.richtext.ColorValue;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ShortValue;
import sheet.core.ValueComparable;

/**
 * Provides methods to get the cell styles used to show a pivot view.
 */
public abstract class MelroTixFactory extends SupersedeList {

    /**
     * Layout options fixed at construction; this class only reads them back through the getters
     * and never branches on them itself.
     */
    private final boolean indented;
    private final boolean topSubtotals;
    private final EBlankLines blankLines;
    /**
     * Range that every ConditionalFormat built here is created against.
     */
    private final PivotRangeImpl pivotRange;

    /**
     * Lazily built shared styles: each stays null until its getter first runs, then that one
     * instance is returned on every later call, so a caller that changes it changes it for all
     * users.
     */
    private  ConditionalFormat automaticStyle;
    private  ConditionalFormat centerStyle;
    private  ConditionalFormat leftStyle;
    private  ConditionalFormat rightStyle;
    private  ConditionalFormat plainStyle;
    private  ConditionalFormat centerAlignedStyle;
    private  ConditionalFormat leftAlignedStyle;
    private  ConditionalFormat rightAlignedStyle;

    
    /**
     * Reads the pivot range from the settings once and keeps it; the settings must be non-null
     * because getPivotRange is called on them straight away.
     */
    protected MelroTixFactory(PivotViewSettings desiredPivotViewXMLSettings,
                                boolean indented, boolean topSubtotals,
                                EBlankLines blankLines) {
        this.pivotRange = desiredPivotViewXMLSettings.getPivotRange();
        this.indented = indented;
        this.topSubtotals = topSubtotals;
        this.blankLines = blankLines;
    }

    /**
     * Leaves indented and top subtotals off.
     */
    protected MelroTixFactory(PivotViewSettings desiredPivotViewXMLSettings, EBlankLines blankLines) {
        this(desiredPivotViewXMLSettings, false, false, blankLines);
    }
    
    /**
     * Chains through the two-argument form, so a call with only settings ends as (settings, false,
     * false, EBlankLines.firstRow).
     */
    protected MelroTixFactory(PivotViewSettings desiredPivotViewXMLSettings) {
        this(desiredPivotViewXMLSettings, EBlankLines.firstRow);
    }
    
    /**
     * Copying through the CopyContext hooks is refused outright; both hooks are final and throw,
     * so no subclass can turn copying back on.
     */
    @Override
    protected final ResettableCopyable sharedNewInstance(CopyContext copyContext) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Same refusal as sharedNewInstance, for the step that copies state from a source object.
     */
    @Override
    protected final void sharedCopy(ValueComparable sourceObject, CopyContext copyContext) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Appends a rule of the layout.
     */
    protected final void addRule(PivotRule rule) {
        // Delegates to the inherited addItem; the PivotRule parameter limits what subclasses can
        // add through this path.
        addItem(rule);
    }

    public final PivotRangeImpl getPivotRange() {
        return this.pivotRange;
    }
    
    public boolean isIndented() {
        return this.indented;
    }

    public boolean wantTopSubtotals() {
        return this.topSubtotals;
    }
    
    public EBlankLines getBlankLines() {
        return this.blankLines;
    }
    
    protected static void setTopBorder(ConditionalFormat eb, EBorderStyle eLineStyle,
            EBorderColor eLineColor) {
        // Marks the border block and this edge as defined, then writes the style code and a new
        // ColorValue built from the color index into the BorderStyle that getBorder returns; the
        // left, bottom and right helpers follow the same steps for their own edge.
        eb.setIsBorderDefined(true);
        eb.setIsTopBorderDefined(true);
        BorderStyle ms = eb.getBorder();
        // The code comes straight from the constant, e.g. EBorderStyle.thin writes 1 and
        // EBorderStyle.none writes 0.
        ms.m_nTopStyle = eLineStyle.getStyleCode();
        ms.m_nTopColor = new ColorValue(eLineColor.getColorIndex());
    }
    
    protected static void setLeftBorder(ConditionalFormat eb, EBorderStyle eLineStyle,
            EBorderColor eLineColor) {
        eb.setIsBorderDefined(true);
        eb.setIsLeftBorderDefined(true);
        BorderStyle ms = eb.getBorder();
        ms.m_nLeftStyle = eLineStyle.getStyleCode();
        ms.m_nLeftColor = new ColorValue(eLineColor.getColorIndex());
    }
    
    protected static void setBottomBorder(ConditionalFormat eb, EBorderStyle eLineStyle,
            EBorderColor eLineColor) {
        eb.setIsBorderDefined(true);
        eb.setIsBottomBorderDefined(true);
        BorderStyle ms = eb.getBorder();
        ms.m_nBottomStyle = eLineStyle.getStyleCode();
        ms.m_nBottomColor = new ColorValue(eLineColor.getColorIndex());
    }
    
    protected static void setRightBorder(ConditionalFormat eb, EBorderStyle eLineStyle,
            EBorderColor eLineColor) {
        eb.setIsBorderDefined(true);
        eb.setIsRightBorderDefined(true);
        BorderStyle ms = eb.getBorder();
        ms.m_nRightStyle = eLineStyle.getStyleCode();
        ms.m_nRightColor = new ColorValue(eLineColor.getColorIndex());
    }
    
    protected static void setHorizontalInsideBorder(ConditionalFormat eb, EBorderStyle eLineStyle,
                                                  EBorderColor eLineColor) {
        // Inside borders go through setters on the format itself rather than BorderStyle fields,
        // and they take the raw color index instead of a ColorValue.
        eb.setIsBorderDefined(true);
        eb.setHorizontalInsideBorderDefined(true);
        eb.setHorizontalBorderStyle(eLineStyle.getStyleCode());
        eb.setHorizontalBorderColor(eLineColor.getColorIndex());
    }

    protected static void setVerticalInsideBorder(ConditionalFormat eb, EBorderStyle eLineStyle,
                                                  EBorderColor eLineColor) {
        eb.setIsBorderDefined(true);
        // Vertical counterpart of the horizontal inside border, with its own defined flag.
        eb.setIsVerticalInsideBorderDefined(true);
        eb.setVerticalBorderStyle(eLineStyle.getStyleCode());
        eb.setVerticalBorderColor(eLineColor.getColorIndex());
    }
    
    private ConditionalFormat createStyle(EFontSize eFontSize, boolean bold, boolean italic,
            EFontColor eFontColor, EBackgroundColor eBackColor,
            EHorzAlign eHAlignment, AlignmentStyle.EOrientation eOrientation) {
        // A fresh format on every call, so a caller may change the result without touching any
        // other style.
        ConditionalFormat eb = new ConditionalFormat(this.pivotRange);
        if (eFontSize != null) { // don't set font size if EFontSize.none is passed
            eb.setIsFontDefined(true);
            eb.setIsFontSizeDefined(true);
            // Points come from the size constant, e.g. EFontSize.big gives 11.
            eb.setFontSizePoints(eFontSize.getPoints());
        }
        // Bold and italic only ever switch on; passing false leaves the flag as the new format had
        // it. The font-style flag is set only when at least one of the two is requested.
        if (bold || italic) {
            eb.setIsFontDefined(true);
            eb.setIsFontStyleDefined(true);
            if (bold) {
                eb.setIsFontBold(true);
            }
            if (italic) {
                eb.setIsFontItalic(true);
            }
        }
        // Tested by reference against the automatic instance, so automatic never writes a color.
        // The font color goes through getValue because EFontColor has no getColorIndex.
        if (eFontColor != EFontColor.automatic) {
            eb.setIsFontColorDefined(true);
            eb.setFontColor(new ColorValue(eFontColor.getValue()));
        }
        // A background is written as fill pattern code 1 with the chosen color as pattern
        // foreground; automatic is skipped by reference, so nothing is written for it.
        if (eBackColor != EBackgroundColor.automatic) {
            eb.setIsFillPatternDefined(true);
            eb.setFillPattern((byte) 1);
            eb.setIsPatternFGDefined(true);
            eb.setFGColor(new ColorValue(eBackColor.getColorIndex()));
        }
        // EHorzAlign.none is null, so this is a null check, and a null alignment leaves alignment
        // undefined.
        if (eHAlignment != EHorzAlign.none) {
            eb.setIsAlignDefined(true);
            eb.setIsHAlignDefined(true);
            eb.setHAlignment(eHAlignment.getValue());
        }
        // Rotation shares the alignment-defined flag with horizontal alignment, so setting either
        // one marks alignment as defined.
        if (eOrientation != AlignmentStyle.eOrientationNone) {
            eb.setIsAlignDefined(true);
            eb.setIsRotateDefined(true);
            eb.setRotation(eOrientation.getValue());
        }
        return eb;
    }
    
    protected final ConditionalFormat createPivotRangeButton(boolean pivotRangeButton) {
        // Only the pivot range button flag is written, with none of createStyle's font, fill or
        // alignment settings.
        ConditionalFormat eb = new ConditionalFormat(this.pivotRange);
        eb.setIsPivotRangeButton(pivotRangeButton);
        return eb;
    }
    
    protected final ConditionalFormat createPlainStyle(EFontSize eFontSize, EFontColor eFontColor,
            EBackgroundColor eBackColor, EHorzAlign eHAlignment,
            AlignmentStyle.EOrientation eOrientation) {
        // Plain family, neither bold nor italic. Each wrapper below fixes one more argument to its
        // unset value: createDefaultStyle runs createSizedStyle(none), then
        // createAlignedStyle(none, none), then createColoredStyle(none, automatic, automatic,
        // none), then this with eOrientationNone. createStyle then skips every branch, and the
        // result holds only what the ConditionalFormat constructor sets.
        return createStyle(eFontSize, false, false, eFontColor, eBackColor, eHAlignment,
                eOrientation);
    }
    
    protected final ConditionalFormat createColoredStyle(EFontSize eFontSize, EFontColor eFontColor,
                                                  EBackgroundColor eBackColor,
                                                  EHorzAlign eHAlignment) {
        return createPlainStyle(eFontSize, eFontColor, eBackColor, eHAlignment, AlignmentStyle.eOrientationNone);
    }

    protected final ConditionalFormat createAlignedStyle(EFontSize eFontSize,
            EHorzAlign eHAlignment) {
        return createColoredStyle(eFontSize, EFontColor.automatic, EBackgroundColor.automatic, eHAlignment);
    }

    protected final ConditionalFormat createSizedStyle(EFontSize eFontSize) {
        return createAlignedStyle(eFontSize, EHorzAlign.none);
    }
    
    protected final ConditionalFormat createDefaultStyle() {
        return createSizedStyle(EFontSize.none);
    }
    
    protected final ConditionalFormat createBoldStyle(EFontSize eFontSize, EFontColor eFontColor,
            EBackgroundColor eBackColor, EHorzAlign eHAlignment,
            AlignmentStyle.EOrientation eOrientation) {
        // Bold family. Every Oriented wrapper routes through here, so those methods yield bold
        // styles.
        return createStyle(eFontSize, true, false, eFontColor, eBackColor, eHAlignment,
                eOrientation);
    }
    
    protected final ConditionalFormat createColoredOrientedStyle(EFontSize eFontSize, EFontColor eFontColor,
                                                          EBackgroundColor eBackColor,
                                                          EHorzAlign eHAlignment) {
        // Gives the same result as createBoldColoredStyle: bold with no rotation.
        return createBoldStyle(eFontSize, eFontColor, eBackColor, eHAlignment, AlignmentStyle.eOrientationNone);
    }

    protected final ConditionalFormat createOrientedAlignedStyle(EFontSize eFontSize,
            EHorzAlign eHAlignment, AlignmentStyle.EOrientation eOrientation) {
        // Apart from the four base methods, the only method here that passes a caller's rotation
        // through; the colors stay automatic.
        return createBoldStyle(eFontSize, EFontColor.automatic, EBackgroundColor.automatic, eHAlignment,
                eOrientation);
    }

    protected final ConditionalFormat createOrientedStyle(EFontSize eFontSize,
                                                       EHorzAlign eHAlignment) {
        return createOrientedAlignedStyle(eFontSize, eHAlignment, AlignmentStyle.eOrientationNone);
    }
    
    protected final ConditionalFormat createOrientedSizedStyle(EFontSize eFontSize) {
        return createOrientedStyle(eFontSize, EHorzAlign.none);
    }
    
    protected final ConditionalFormat createOrientedDefaultStyle() {
        return createOrientedSizedStyle(EFontSize.none);
    }
    
    protected final ConditionalFormat createItalicStyle(EFontSize eFontSize, EFontColor eFontColor,
            EBackgroundColor eBackColor, EHorzAlign eHAlignment,
            AlignmentStyle.EOrientation eOrientation) {
        // Italic family, which follows the plain chain step for step with italic on and bold off.
        return createStyle(eFontSize, false, true, eFontColor, eBackColor, eHAlignment,
                eOrientation);
    }

    protected final ConditionalFormat createItalicColoredStyle(EFontSize eFontSize, EFontColor eFontColor,
                                                      EBackgroundColor eBackColor,
                                                      EHorzAlign eHAlignment) {
        return createItalicStyle(eFontSize, eFontColor, eBackColor, eHAlignment, AlignmentStyle.eOrientationNone);
    }

    protected final ConditionalFormat createItalicAlignedStyle(EFontSize eFontSize,
            EHorzAlign eHAlignment) {
        return createItalicColoredStyle(eFontSize, EFontColor.automatic, EBackgroundColor.automatic, eHAlignment);
    }

    protected final ConditionalFormat createItalicSizedStyle(EFontSize eFontSize) {
        return createItalicAlignedStyle(eFontSize, EHorzAlign.none);
    }

    protected final ConditionalFormat createItalicDefaultStyle() {
        return createItalicSizedStyle(EFontSize.none);
    }

    /**
     * Builds styles that are both bold and italic.
     */
    protected final ConditionalFormat createBoldItalicStyle(EFontSize eFontSize, EFontColor eFontColor,
            EBackgroundColor eBackColor, EHorzAlign eHAlignment,
            AlignmentStyle.EOrientation eOrientation) {
        // The only path that sets both flags; it has no wrappers with defaults, so callers supply
        // every argument.
        return createStyle(eFontSize, true, true, eFontColor, eBackColor, eHAlignment,
                eOrientation);
    }
    
    protected final ConditionalFormat createBoldColoredStyle(EFontSize eFontSize, EFontColor eFontColor,
                                                      EBackgroundColor eBackColor,
                                                      EHorzAlign eHAlignment) {
        // Bold chain with defaults, parallel to the plain one: colored fixes no rotation, aligned
        // adds automatic colors, sized adds no alignment, and default adds no size.
        return createBoldStyle(eFontSize, eFontColor, eBackColor, eHAlignment, AlignmentStyle.eOrientationNone);
    }

    protected final ConditionalFormat createBoldAlignedStyle(EFontSize eFontSize,
            EHorzAlign eHAlignment) {
        return createBoldColoredStyle(eFontSize, EFontColor.automatic, EBackgroundColor.automatic, eHAlignment);
    }

    protected final ConditionalFormat createBoldSizedStyle(EFontSize eFontSize) {
        return createBoldAlignedStyle(eFontSize, EHorzAlign.none);
    }
    
    protected final ConditionalFormat createBoldDefaultStyle() {
        return createBoldSizedStyle(EFontSize.none);
    }
        
    protected  ConditionalFormat getAutomaticStyle() {
        if (this.automaticStyle == null) {
            // Same content as createDefaultStyle: no property set. It is built once and kept.
            this.automaticStyle = createSizedStyle(EFontSize.none);
        }
        return this.automaticStyle;
    }
    
    protected  ConditionalFormat getCenterStyle() {
        if (this.centerStyle == null) {
            // Centered and not bold, with no font size.
            this.centerStyle = createAlignedStyle(EFontSize.none, EHorzAlign.center);
        }
        return this.centerStyle;
    }
    
    protected  ConditionalFormat getLeftStyle() {
        if (this.leftStyle == null) {
            // Left-aligned and not bold, with no font size.
            this.leftStyle = createAlignedStyle(EFontSize.none, EHorzAlign.left);
        }
        return this.leftStyle;
    }
    
    protected  ConditionalFormat getRightStyle() {
        if (this.rightStyle == null) {
            // Passes null for the size, which equals EFontSize.none, so this differs from the left
            // and center styles only in its alignment.
            this.rightStyle = createAlignedStyle(null, EHorzAlign.right);
        }
        return this.rightStyle;
    }
    
    protected  ConditionalFormat getPlainStyle() {
        if (this.plainStyle == null) {
            // Built through the Oriented chain, so the cached plain style is bold with nothing
            // else set.
            this.plainStyle = createOrientedSizedStyle(EFontSize.none);
        }
        return this.plainStyle;
    }
    
    protected  ConditionalFormat getCenterAlignedStyle() {
        if (this.centerAlignedStyle == null) {
            // Bold and centered, and cached apart from getCenterStyle, which is not bold.
            this.centerAlignedStyle = createOrientedStyle(EFontSize.none, MelroTixFactory.EHorzAlign.center);
        }
        return this.centerAlignedStyle;
    }
    
    protected  ConditionalFormat getLeftAlignedStyle() {
        if (this.leftAlignedStyle == null) {
            // Bold and left-aligned, the bold counterpart of getLeftStyle.
            this.leftAlignedStyle = createOrientedStyle(EFontSize.none, MelroTixFactory.EHorzAlign.left);
        }
        return this.leftAlignedStyle;
    }
    
    protected  ConditionalFormat getRightAlignedStyle() {
        if (this.rightAlignedStyle == null) {
            // Bold and right-aligned, with the size left undefined through EFontSize.none.
            this.rightAlignedStyle = createOrientedStyle(EFontSize.none, MelroTixFactory.EHorzAlign.right);
        }
        return this.rightAlignedStyle;
    }
    
    /**
     * Enum class holder for the blank line settings.
     */
    public static class EBlankLines {
        
        /**
         * Three distinct instances with no state, told apart only by reference; firstRow is the
         * value the shorter constructors pass.
         */
        public static final EBlankLines none = new EBlankLines();
        public static final EBlankLines firstRow = new EBlankLines();
        public static final EBlankLines all = new EBlankLines();
    }
    
    /**
     * Enum class holder for the font sizes supported by MelroTixFactory.
     */
    protected static class EFontSize {

        /**
         * none is null rather than an instance, which is what the null check in createStyle relies
         * on; the other constants hold sizes in points.
         */
        public static final EFontSize none = null;
        public static final EFontSize small = new EFontSize(9);
        public static final EFontSize normal = new EFontSize(10);
        public static final EFontSize big = new EFontSize(11);
        public static final EFontSize huge = new EFontSize(12);
        public static final EFontSize gigantic = new EFontSize(16);
        /**
         * Read through getPoints, which is private yet still callable from the enclosing factory
         * under Java's nested class rules.
         */
        final double points;
        private double getPoints() {
            return points;
        }
        EFontSize(double points) {
            this.points = points;
        }
    }
    
    /**
     * Enum class holder for the font colors supported by MelroTixFactory.
     */
    protected static class EFontColor extends ShortValue {

        /**
         * Each value is narrowed to byte and widened to short for ShortValue. All listed values
         * are below 128, so none turns negative. automatic holds 0 here but 1 for backgrounds and
         * borders.
         */
        public static final EFontColor automatic = new EFontColor((byte) 0);
        public static final EFontColor black = new EFontColor((byte) 4);
        public static final EFontColor blue = new EFontColor((byte) 64);
        public static final EFontColor white = new EFontColor((byte) 5);
        public static final EFontColor red = new EFontColor((byte) 6);
        public static final EFontColor green = new EFontColor((byte) 7);
        public static final EFontColor gray = new EFontColor((byte) 65);
        public static final EFontColor lightGray = new EFontColor((byte) 66);
        public static final EFontColor darkRed = new EFontColor((byte) 16);
        public static final EFontColor darkBlue = new EFontColor((byte) 18);
        public static final EFontColor darkYellow = new EFontColor((byte) 19);
        public static final EFontColor ivory = new EFontColor((byte) 26);
        public static final EFontColor iceBlue = new EFontColor((byte) 31);
        public static final EFontColor gold = new EFontColor((byte) 51);
        public static final EFontColor blueGray = new EFontColor((byte) 54);
        public static final EFontColor gray40 = new EFontColor((byte) 55);
        public static final EFontColor darkTeal = new EFontColor((byte) 56);
        public static final EFontColor darkGreen = new EFontColor((byte) 58);
        public static final EFontColor oliveGreen = new EFontColor((byte) 59);
        public static final EFontColor brown = new EFontColor((byte) 60);
        public static final EFontColor indigo = new EFontColor((byte) 62);
        public static final EFontColor darkGray = new EFontColor((byte) 63);
        EFontColor(byte colorIndex) {
        	super((short) colorIndex);
        }
    }
    
    /**
     * Enum class holder for the different background fill colors supported by MelroTixFactory.
     * 
     */
    protected static class EBackgroundColor extends ShortValue {

        /**
         * Skipped by reference in createStyle, so this value is never written as a fill color.
         */
        public static final EBackgroundColor automatic = new EBackgroundColor((byte) 1);
        public static final EBackgroundColor black = new EBackgroundColor((byte) 4);
        public static final EBackgroundColor white = new EBackgroundColor((byte) 5);
        public static final EBackgroundColor red = new EBackgroundColor((byte) 6);
        public static final EBackgroundColor green = new EBackgroundColor((byte) 7);
        public static final EBackgroundColor gray = new EBackgroundColor((byte) 65);
        public static final EBackgroundColor lightGray = new EBackgroundColor((byte) 66);
        public static final EBackgroundColor darkRed = new EBackgroundColor((byte) 16);
        public static final EBackgroundColor darkBlue = new EBackgroundColor((byte) 18);
        public static final EBackgroundColor darkYellow = new EBackgroundColor((byte) 19);
        public static final EBackgroundColor ivory = new EBackgroundColor((byte) 26);
        public static final EBackgroundColor iceBlue = new EBackgroundColor((byte) 31);
        public static final EBackgroundColor gold = new EBackgroundColor((byte) 51);
        public static final EBackgroundColor blueGray = new EBackgroundColor((byte) 54);
        public static final EBackgroundColor gray40 = new EBackgroundColor((byte) 55);
        public static final EBackgroundColor darkTeal = new EBackgroundColor((byte) 56);
        public static final EBackgroundColor darkGreen = new EBackgroundColor((byte) 58);
        public static final EBackgroundColor oliveGreen = new EBackgroundColor((byte) 59);
        public static final EBackgroundColor brown = new EBackgroundColor((byte) 60);
        public static final EBackgroundColor indigo = new EBackgroundColor((byte) 62);
        public static final EBackgroundColor darkGray = new EBackgroundColor((byte) 63);

        /**
         * Narrows the stored short back to a byte for ColorValue.
         */
        protected byte getColorIndex() {
            return (byte) this.getValue();
        }
        EBackgroundColor(byte colorIndex) {
        	super((short) colorIndex);
        }
    }
    
    /**
     * Enum class holder for the different borderline colors supported by MelroTixFactory.
     */
    protected static class EBorderColor extends ShortValue {

        /**
         * Unlike the font and background automatic, this one has no special case: the border
         * helpers write its index 1 like any other color.
         */
        public static final EBorderColor automatic = new EBorderColor((byte) 1);
        public static final EBorderColor black = new EBorderColor((byte) 4);
        public static final EBorderColor white = new EBorderColor((byte) 5);
        public static final EBorderColor red = new EBorderColor((byte) 6);
        public static final EBorderColor green = new EBorderColor((byte) 7);
        public static final EBorderColor gray = new EBorderColor((byte) 65);
        public static final EBorderColor lightGray = new EBorderColor((byte) 66);
        public static final EBorderColor darkRed = new EBorderColor((byte) 16);
        public static final EBorderColor darkBlue = new EBorderColor((byte) 18);
        public static final EBorderColor darkYellow = new EBorderColor((byte) 19);
        public static final EBorderColor ivory = new EBorderColor((byte) 26);
        public static final EBorderColor iceBlue = new EBorderColor((byte) 31);
        public static final EBorderColor gold = new EBorderColor((byte) 51);
        public static final EBorderColor blueGray = new EBorderColor((byte) 54);
        public static final EBorderColor gray40 = new EBorderColor((byte) 55);
        public static final EBorderColor darkTeal = new EBorderColor((byte) 56);
        public static final EBorderColor darkGreen = new EBorderColor((byte) 58);
        public static final EBorderColor oliveGreen = new EBorderColor((byte) 59);
        public static final EBorderColor brown = new EBorderColor((byte) 60);
        public static final EBorderColor indigo = new EBorderColor((byte) 62);
        public static final EBorderColor darkGray = new EBorderColor((byte) 63);
        /**
         * Narrows the stored short back to a byte, used both for ColorValue and for the inside
         * border color setters.
         */
        protected byte getColorIndex() {
            return (byte) this.getValue();
        }
        EBorderColor(byte colorIndex) {
        	super((short) colorIndex);
        }
    }
    
    
    /**
     * Enum class holder for the different borderline styles supported by MelroTixFactory.
     */
    protected static class EBorderStyle extends ShortValue {

        /**
         * Codes pass unchanged into the BorderStyle fields or the inside border setters. none is a
         * real code 0 and still sets the defined flags, so it does not leave a border undefined.
         */
        public static final EBorderStyle none = new EBorderStyle((byte) 0);
        public static final EBorderStyle thin = new EBorderStyle((byte) 1);
        public static final EBorderStyle medium = new EBorderStyle((byte) 2);
        public static final EBorderStyle dashed = new EBorderStyle((byte) 3);
        public static final EBorderStyle dotted = new EBorderStyle((byte) 4);
        public static final EBorderStyle thick = new EBorderStyle((byte) 5);
        public static final EBorderStyle doubleThick = new EBorderStyle((byte) 6);
        public static final EBorderStyle hair = new EBorderStyle((byte) 7);
        public static final EBorderStyle mediumDashed = new EBorderStyle((byte) 8);
        public static final EBorderStyle dashDot = new EBorderStyle((byte) 9);
        public static final EBorderStyle mediumDashDot = new EBorderStyle((byte) 10);
        public static final EBorderStyle dashDotDot = new EBorderStyle((byte) 11);
        public static final EBorderStyle mediumDashDotDot = new EBorderStyle((byte) 12);
        public static final EBorderStyle slantedDashDot = new EBorderStyle((byte) 13);
        
        /**
         * Private, yet the enclosing factory's border helpers call it, which nested class access
         * allows.
         */
        private byte getStyleCode() {
            return (byte) this.getValue();
        }
        EBorderStyle(byte code) {
        	super((short) code);
        }
    }
    
    
    /**
     * Enum class holder for the horizontal alignment settings supported by MelroTixFactory.
     */
    protected static class EHorzAlign extends ShortValue {

        // none leaves the horizontal alignment undefined in the created style
        public static final EHorzAlign none = null;
        /**
         * normal is an explicit value 0 and, unlike none, does mark horizontal alignment as
         * defined.
         */
        public static final EHorzAlign normal = new EHorzAlign(0);
        public static final EHorzAlign left = new EHorzAlign(1);
        public static final EHorzAlign center = new EHorzAlign(2);
        public static final EHorzAlign right = new EHorzAlign(3);
        
        /**
         * Takes an int but stores a short; only the four constants above are created.
         */
        EHorzAlign(int value) {
        	super((short) value);
        }

    }
}
