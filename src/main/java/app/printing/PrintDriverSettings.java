/*
 * Keeps a printout's page setup in public fields and turns paper size codes into twips through a
 * table of inch and millimetre sizes. A paper set by code takes its width and height from the
 * table; one set by width and height gets back the first code of matching size, or 0. API setters
 * pass through changed(), which clears m_bNew and then calls the modified() hook a subclass
 * overrides. Neither init, which restores the defaults, nor copy, which takes every field from
 * another instance, marks a change.
 */
package app.printing;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.NumberFormatSettings;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.ValueComparable;

/**
 * Page setup of a printout: paper (a size code and its width and height in twips), orientation,
 * margins in inches, scaling or fitting to pages, centring, page order, colour, copies and the
 * number of the first page. The setters of the page-setup dialog and the API mark the owner
 * modified; those the file readers use (setXxxPageMargin, setNumberOfCopies, ...) only store.
 */
public class PrintDriverSettings extends CopyableBase {
    /**
     * Each size code indexes PAPER_SIZES at code - 1, so the 41 codes run from 1 to 41; 0 stands
     * for a custom size with no code, and paperTwips returns -1 for any value outside 1..41.
     */
    public static final short kPaperLetter = 1;
    public static final short kPaperLetterSmall = 2;
    public static final short kPaperTabloid = 3;
    public static final short kPaperLedger = 4;
    public static final short kPaperLegal = 5;
    public static final short kPaperStatement = 6;
    public static final short kPaperExecutive = 7;
    public static final short kPaperA3 = 8;
    public static final short kPaperA4 = 9;
    public static final short kPaperA4Small = 10;
    public static final short kPaperA5 = 11;
    public static final short kPaperB4 = 12;
    public static final short kPaperB5 = 13;
    public static final short kPaperFolio = 14;
    public static final short kPaperQuarto = 15;
    public static final short kPaper10x14 = 16;
    public static final short kPaper11x17 = 17;
    public static final short kPaperNote = 18;
    public static final short kPaperEnv9 = 19;
    public static final short kPaperEnv10 = 20;
    public static final short kPaperEnv11 = 21;
    public static final short kPaperEnv12 = 22;
    public static final short kPaperEnv14 = 23;
    public static final short kPaperCSheet = 24;
    public static final short kPaperDSheet = 25;
    public static final short kPaperESheet = 26;
    public static final short kPaperEnvDL = 27;
    public static final short kPaperEnvC5 = 28;
    public static final short kPaperEnvC3 = 29;
    public static final short kPaperEnvC4 = 30;
    public static final short kPaperEnvC6 = 31;
    public static final short kPaperEnvC65 = 32;
    public static final short kPaperEnvB4 = 33;
    public static final short kPaperEnvB5 = 34;
    public static final short kPaperEnvB6 = 35;
    public static final short kPaperEnvItaly = 36;
    public static final short kPaperEnvMonarch = 37;
    public static final short kPaperEnvPersonal = 38;
    public static final short kPaperFanfoldUS = 39;
    public static final short kPaperFanfoldStdGerman = 40;
    public static final short kPaperFanfoldLglGerman = 41;

    /**
     * 1440 twips to the inch, so TWIPS_PER_MM is about 56.69; it converts the millimetre sizes,
     * which the table stores as negative numbers.
     */
    private static final double TWIPS_PER_INCH = 1440;
    private static final double TWIPS_PER_MM = TWIPS_PER_INCH / 25.4;

    /**
     * Width and height of each paper size code, in inches (negative: millimetres), indexed by
     * code - 1.
     */
    private static final double[][] PAPER_SIZES = {
        {8.5, 11}, {8.5, 11}, {11, 17}, {17, 11}, {8.5, 14}, {5.5, 8.5}, {7.25, 10.5},
        {-297, -420}, {-210, -297}, {-210, -297}, {-148, -210}, {-250, -354}, {-182, -257},
        {8.5, 13}, {-215, -275}, {10, 14}, {11, 17}, {8.5, 11}, {3.875, 8.875}, {4.125, 9.5},
        {4.5, 10.375}, {4.75, 11}, {5, 11.5}, {17, 22}, {22, 34}, {34, 44}, {-110, -220},
        {-162, -229}, {-324, -458}, {-229, -324}, {-114, -162}, {-114, -229}, {-250, -353},
        {-176, -250}, {-176, -125}, {-110, -230}, {3.875, 7.5}, {3.625, 6.5}, {14.875, 11},
        {8.5, 12}, {8.5, 13},
    };

    /**
     * copy() takes each of these fields one for one, so a field added to this class has to be
     * added there as well.
     */
    public boolean m_bLandscape;
    public boolean m_bNoColor;
    public boolean m_bFitToPage;
    public boolean m_bHCenter;
    public boolean m_bVCenter;
    public boolean m_bLeftToRight;
    /**
     * True while the settings are as init() left them.
     */
    public boolean m_bNew = true;
    /**
     * Print scale, 100 by default; it is a short, so setScale narrows its int argument, and 40000
     * would be stored as -25536.
     */
    public short m_sScale = 100;
    public short m_sPaperSize = kPaperLetter;
    public short m_sRes;
    public short m_sVRes;
    /**
     * Number of pages wide and tall to fit the printout into; both are 1 after init.
     */
    public int m_iFitWidth = 1;
    public int m_iFitHeight = 1;
    /**
     * Starts as letter: 8.5 × 1440 = 12240 twips wide and 11 × 1440 = 15840 high. getPaperWidth
     * and getPaperHeight read these only when the size code has no table entry.
     */
    public int m_iPaperWidth = paperTwips(kPaperLetter, 0);
    public int m_iPaperHeight = paperTwips(kPaperLetter, 1);
    public int m_iNumCopies = 1;
    /**
     * setFirstPageNumber changes this only for a non-negative number.
     */
    public int m_iPageStart = 1;
    public boolean m_bAutoPageNumbering = true;
    public double m_dLeftMargin = 0.75;
    public double m_dRightMargin = 0.75;
    public double m_dTopMargin = 1;
    public double m_dBottomMargin = 1;
    public double m_dHeaderMargin = 0.5;
    public double m_dFooterMargin = 0.5;

    public PrintDriverSettings() {
    }

    /**
     * Used by newInstance to make a copy of source within the given copy context.
     */
    protected PrintDriverSettings(PrintDriverSettings source, CopyContext context) {
        super(source, context);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext context) {
        return new PrintDriverSettings(this, context);
    }

    @Override
    public void copy(ValueComparable value, CopyContext context) {
        // The cast is unchecked, so value must be a PrintDriverSettings. Every field is copied,
        // m_bNew included, and neither changed() nor modified() is called, so copying does not
        // mark the owner modified.
        PrintDriverSettings src = (PrintDriverSettings)value;
        m_bLandscape = src.m_bLandscape;
        m_bNoColor = src.m_bNoColor;
        m_bFitToPage = src.m_bFitToPage;
        m_bHCenter = src.m_bHCenter;
        m_bVCenter = src.m_bVCenter;
        m_bLeftToRight = src.m_bLeftToRight;
        m_bNew = src.m_bNew;
        m_sScale = src.m_sScale;
        m_sPaperSize = src.m_sPaperSize;
        m_sRes = src.m_sRes;
        m_sVRes = src.m_sVRes;
        m_iFitWidth = src.m_iFitWidth;
        m_iFitHeight = src.m_iFitHeight;
        m_iPaperWidth = src.m_iPaperWidth;
        m_iPaperHeight = src.m_iPaperHeight;
        m_iNumCopies = src.m_iNumCopies;
        m_iPageStart = src.m_iPageStart;
        m_bAutoPageNumbering = src.m_bAutoPageNumbering;
        m_dLeftMargin = src.m_dLeftMargin;
        m_dRightMargin = src.m_dRightMargin;
        m_dTopMargin = src.m_dTopMargin;
        m_dBottomMargin = src.m_dBottomMargin;
        m_dHeaderMargin = src.m_dHeaderMargin;
        m_dFooterMargin = src.m_dFooterMargin;
    }

    /**
     * Back to the default page: portrait letter at 100%, margins 0.75" at the sides, 1" at top
     * and bottom, 0.5" for header and footer, one copy, pages numbered from 1.
     */
    public void init(NumberFormatSettings settings) {
        // Unlike the setters, init sets m_bNew back to true and never calls modified().
        m_bLandscape = m_bNoColor = m_bFitToPage = m_bHCenter = m_bVCenter = m_bLeftToRight = false;
        m_bNew = true;
        m_sScale = 100;
        m_sPaperSize = kPaperLetter;
        m_iPaperWidth = paperTwips(kPaperLetter, 0);
        m_iPaperHeight = paperTwips(kPaperLetter, 1);
        m_iFitWidth = m_iFitHeight = 1;
        m_iNumCopies = 1;
        m_iPageStart = 1;
        m_bAutoPageNumbering = true;
        m_dLeftMargin = m_dRightMargin = 0.75;
        m_dTopMargin = m_dBottomMargin = 1;
        m_dHeaderMargin = m_dFooterMargin = 0.5;
    }

    /**
     * Called after each change made through the API; a subclass marks its owner modified.
     */
    public void modified() {
    }

    /**
     * Every API setter passes through here; m_bNew is cleared before the hook runs, so a
     * modified() override already sees the settings as changed.
     */
    private void changed() {
        m_bNew = false;
        modified();
    }

    /**
     * Width (which 0) or height (which 1) in twips of the paper with the given code, or -1 for an
     * unknown code.
     */
    public static int paperTwips(short code, int which) {
        // Codes of 0 or below, and codes past the end of the table, give -1 rather than an
        // exception; callers test for a negative result.
        if (code < 1 || code > PAPER_SIZES.length) return -1;
        double v = PAPER_SIZES[code - 1][which];
        // Negative entries are millimetres. For A4, {-210, -297}, the width is 210 × 56.69 ≈
        // 11905.5, rounded to 11906, and the height 297 × 56.69 ≈ 16837.8, rounded to 16838.
        // Letter, in inches, gives 8.5 × 1440 = 12240.
        return (int)Math.round(v < 0 ? -v * TWIPS_PER_MM : v * TWIPS_PER_INCH);
    }

    // ---- paper

    public short getPaperSize() {
        return m_sPaperSize;
    }

    /**
     * Sets a paper by its code; its width and height follow from the code.
     */
    public void setPaperSize(short code) throws SheetException {
        // The code is checked before any field is set, so an unknown code throws and leaves the
        // settings and m_bNew as they were.
        if (paperTwips(code, 0) < 0) throw new StringException();
        m_sPaperSize = code;
        m_iPaperWidth = paperTwips(code, 0);
        m_iPaperHeight = paperTwips(code, 1);
        changed();
    }

    /**
     * Sets a paper by its width and height in twips; the code becomes the size code of that size
     * when there is one, else 0.
     */
    public void setPaperSize(int width, int height) {
        m_iPaperWidth = width;
        m_iPaperHeight = height;
        // The code starts as 0 (custom) and takes the first code in table order whose width and
        // height each lie within 20 twips. Sizes shared by several codes resolve to the lowest:
        // 12240 × 15840 gives letter (1), not letter small (2) or note (18). Order matters: 24480
        // × 15840 matches ledger (4), not tabloid (3).
        m_sPaperSize = 0;
        for (short code = 1; code <= PAPER_SIZES.length; code++) {
            if (Math.abs(paperTwips(code, 0) - width) <= 20 && Math.abs(paperTwips(code, 1) - height) <= 20) {
                m_sPaperSize = code;
                break;
            }
        }
        changed();
    }

    /**
     * Width of the paper in twips: that of its size code, or the custom width for code 0.
     */
    public int getPaperWidth() {
        // The table wins over the stored width whenever the code is known: after
        // setPaperSize(12250, 15840) the code is letter, and this returns 12240, not 12250.
        int w = paperTwips(m_sPaperSize, 0);
        return w >= 0 ? w : m_iPaperWidth;
    }

    public int getPaperHeight() {
        int h = paperTwips(m_sPaperSize, 1);
        return h >= 0 ? h : m_iPaperHeight;
    }

    /**
     * Width of the paper in twips, as it is fed (not turned by the orientation).
     */
    public int getWidth() {
        return getPaperWidth();
    }

    public int getHeight() {
        return getPaperHeight();
    }

    public boolean isLandscape() {
        return m_bLandscape;
    }

    /**
     * Only the flag changes; the paper width and height stay as fed, so getWidth and getHeight are
     * not swapped.
     */
    public void setLandscape(boolean landscape) {
        m_bLandscape = landscape;
        changed();
    }

    // ---- margins, in inches

    public double getLeftMargin() {
        return m_dLeftMargin;
    }

    /**
     * The margin is stored as given, with no check against the paper size and none for negative
     * values.
     */
    public void setLeftMargin(double margin) {
        m_dLeftMargin = margin;
        changed();
    }

    public void setLeftPageMargin(double margin) {
        m_dLeftMargin = margin;
    }

    public double getRightMargin() {
        return m_dRightMargin;
    }

    public void setRightMargin(double margin) {
        m_dRightMargin = margin;
        changed();
    }

    public void setRightPageMargin(double margin) {
        m_dRightMargin = margin;
    }

    public double getTopMargin() {
        return m_dTopMargin;
    }

    public void setTopMargin(double margin) {
        m_dTopMargin = margin;
        changed();
    }

    public void setTopPageMargin(double margin) {
        m_dTopMargin = margin;
    }

    public double getBottomMargin() {
        return m_dBottomMargin;
    }

    public void setBottomMargin(double margin) {
        m_dBottomMargin = margin;
        changed();
    }

    public void setBottomPageMargin(double margin) {
        m_dBottomMargin = margin;
    }

    public double getHeaderMargin() {
        return m_dHeaderMargin;
    }

    public void setHeaderMargin(double margin) {
        m_dHeaderMargin = margin;
        changed();
    }

    public void setHeaderPageMargin(double margin) {
        m_dHeaderMargin = margin;
    }

    public double getFooterMargin() {
        return m_dFooterMargin;
    }

    public void setFooterMargin(double margin) {
        m_dFooterMargin = margin;
        changed();
    }

    public void setFooterPageMargin(double margin) {
        m_dFooterMargin = margin;
    }

    // ---- scaling

    public int getScale() {
        return m_sScale;
    }

    public void setScale(int scale) {
        m_sScale = (short)scale;
        changed();
    }

    public boolean isFitToPage() {
        return m_bFitToPage;
    }

    /**
     * Only the flag changes; m_sScale and the fit page counts keep their values while fitting is
     * on.
     */
    public void setFitToPage(boolean fit) {
        m_bFitToPage = fit;
        changed();
    }

    public int getFitWidth() {
        return m_iFitWidth;
    }

    public void setFitWidth(int pages) {
        m_iFitWidth = pages;
        changed();
    }

    public void setFitToWidth(int pages) {
        m_iFitWidth = pages;
    }

    public int getFitHeight() {
        return m_iFitHeight;
    }

    public void setFitHeight(int pages) {
        m_iFitHeight = pages;
        changed();
    }

    public void setFitToHeight(int pages) {
        m_iFitHeight = pages;
    }

    // ---- placement and order

    public boolean isHCenter() {
        return m_bHCenter;
    }

    public void setHCenter(boolean center) {
        m_bHCenter = center;
        changed();
    }

    public void setHorizontalCentered(boolean center) {
        m_bHCenter = center;
    }

    public boolean isVCenter() {
        return m_bVCenter;
    }

    public void setVCenter(boolean center) {
        m_bVCenter = center;
        changed();
    }

    public void setVerticalCentered(boolean center) {
        m_bVCenter = center;
    }

    public boolean isLeftToRight() {
        return m_bLeftToRight;
    }

    public void setLeftToRight(boolean leftToRight) {
        m_bLeftToRight = leftToRight;
        changed();
    }

    public boolean isNoColor() {
        return m_bNoColor;
    }

    public void setNoColor(boolean noColor) {
        m_bNoColor = noColor;
        changed();
    }

    // ---- copies and page numbers

    public int getNumCopies() {
        return m_iNumCopies;
    }

    public void setNumCopies(int copies) {
        m_iNumCopies = copies;
        changed();
    }

    public void setNumberOfCopies(int copies) {
        m_iNumCopies = copies;
    }

    public int getStartPageNumber() {
        return m_iPageStart;
    }

    /**
     * m_bAutoPageNumbering is left as it is, so setting a start number does not turn automatic
     * numbering off.
     */
    public void setStartPageNumber(int number) {
        m_iPageStart = number;
        changed();
    }

    /**
     * First page number as a file stores it; a negative number means automatic numbering.
     */
    public void setFirstPageNumber(int number) {
        // -1 turns automatic numbering on and keeps the current start page; 5 turns it off and
        // sets the start page to 5.
        m_bAutoPageNumbering = number < 0;
        if (number >= 0) m_iPageStart = number;
    }

    public boolean isAutoPageNumbering() {
        return m_bAutoPageNumbering;
    }

    /**
     * Unlike setFirstPageNumber, this leaves m_iPageStart untouched and goes through changed().
     */
    public void setAutoPageNumbering(boolean auto) {
        m_bAutoPageNumbering = auto;
        changed();
    }
}
