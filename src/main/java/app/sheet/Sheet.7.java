package app.sheet;

import app.drawing.ShapeContainer;
import app.drawing.ShapeImpl;
import app.filter.FilterCollection;
import app.hyperlink.Hyperlink;
import app.richtext.ColorValue;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.richtext.RTree;
import pivot.PivotRangeImpl;
import pivot.PivotResources;
import pivot.PivotTable2;
import sheet.core.InvalidStateError;
import sheet.core.MutableText;
import sheet.core.ObjectArray2;
import sheet.core.ObjectHolder;
import sheet.core.StrategyCopyable;
import sheet.core.TypedError;

public class Sheet extends StrategyCopyable
        implements WorkSheet, TypedReference {

    /**
     * The default visitor never stops the walk. It checks only anchors that the area covers in
     * part.
     */
    public static class CheckAnchorVisitor {
        protected boolean visit(Anchor anchor, Anchor.Params params) throws SheetException {
            if (!anchor.isContainedBy(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2())) {
                anchor.checkPartialChange(params);
            }
            return true;
        }
    }

    public CellRange2 m_tmpArea = new CellRange2();

    CellFormat[] styles;

    private CellRange2 addHyperlink = new CellRange2();

    private int beginIteration;

    int displayFlags;

    public void addHyperlink(Hyperlink hl) {
        checkForInterrupt(hl, false);
    }

    public final Workbook m_book;
    int sheetIndex;
    public RowInfoList m_rowInfo;
    public RowInfoList m_colInfo;

    int rowCount;

    private ObjectHolder checkAnchors;
    /** Pivot ranges of this sheet. */
    private ObjectArray2 checkEditCut;
    private ObjectHolder checkForInterrupt;
    private boolean checkInvalidSheetName;
    private final SheetViewInfoCollection checkLocked;

    public final ObjectArray2 m_shapes;
    public final AnchorIndex m_anchors;
    public final AnchorIndex m_anchorsEx;

    public void pixelsToRange(PackedArea area, long x1, long y1, long x2, long y2) {
        // Each calc call overwrites currentRow and currentOffset. Each result must be read before
        // the next call, and the offsets are narrowed to short.
        m_rowInfo.calcRCFromLPosPixels(y1);
        area.setRow1(m_rowInfo.currentRow);
        area.m_nR1 = (short) m_rowInfo.currentOffset;
        m_rowInfo.calcRCFromLPosPixels(y2);
        area.setRow2(m_rowInfo.currentRow);
        area.m_nR2 = (short) m_rowInfo.currentOffset;
        m_colInfo.calcRCFromLPosPixels(x1);
        area.setCol1(m_colInfo.currentRow);
        area.m_nC1 = (short) m_colInfo.currentOffset;
        m_colInfo.calcRCFromLPosPixels(x2);
        area.setCol2(m_colInfo.currentRow);
        area.m_nC2 = (short) m_colInfo.currentOffset;
    }

    public void emusToRange(PackedArea area, long x1, long y1, long x2, long y2) {
        // Positions come in as EMUs and are rounded to the nearest twip, since 635 EMUs make one
        // twip (914400 per inch against 1440). For example, 6350 gives 10 and 6667 gives 10.5,
        // which rounds to 11.
        x1 = (long) (x1 / 635.0 + 0.5);
        x2 = (long) (x2 / 635.0 + 0.5);
        y1 = (long) (y1 / 635.0 + 0.5);
        y2 = (long) (y2 / 635.0 + 0.5);

        m_rowInfo.calcRCFromLPosTwips(y1);
        area.setRow1(m_rowInfo.currentRow);
        area.m_nR1 = (short) m_rowInfo.currentOffset;
        m_rowInfo.calcRCFromLPosTwips(y2);
        area.setRow2(m_rowInfo.currentRow);
        area.m_nR2 = (short) m_rowInfo.currentOffset;
        m_colInfo.calcRCFromLPosTwips(x1);
        area.setCol1(m_colInfo.currentRow);
        area.m_nC1 = (short) m_colInfo.currentOffset;
        m_colInfo.calcRCFromLPosTwips(x2);
        area.setCol2(m_colInfo.currentRow);
        area.m_nC2 = (short) m_colInfo.currentOffset;
    }

    public long convertColWidth(long width, boolean forExport) {
        // Widths are either twips or units of 1/256 of the default character width, and the two
        // branches are exact inverses. At 96 dpi and a 7-pixel character, 1440 twips become 96
        // pixels, which is 3511 units; exporting 3511 gives back 1440.
        return forExport ? (long) (defaultCharWidth / 256.0 / (dpiX / 1440.0) * width + 0.5) :
                (long) (dpiX / 1440.0 / (defaultCharWidth / 256.0) * width + 0.5);
    }

    int defaultCharWidth = 7;
    int dpiX = 96;
    int dpiY = 96;

    /**
     * Calls may nest. Only the outermost call, made while the depth is zero, prepares the floating
     * anchors from (r1, c1) onward; inner calls only raise the depth.
     */
    void beginFixup(boolean bR, boolean bRAtBottom, int r1, int c1) throws SheetException {
        if (beginIteration == 0) {
            // Two calls to m_anchors.getIterator pass 1073741824 as the row bound. In this one it
            // is the fourth argument, and the column bound 32768 is the fifth.
            RTree.Iterator iter = m_anchors.getIterator(null, r1, c1, 1073741824, 32768);
            while (iter.next()) {
                Anchor anchor = (Anchor) iter.get();
                if ((anchor.floatsOverCells()) && (
                        (bR && !anchor.sizesWithCells(false)
                        ) || (bRAtBottom && !anchor.sizesWithCells(true)))
                ) {
                    anchor.prepareForFixup(bR, bRAtBottom, r1, c1);
                }
            }
            iter.release();
        }
        beginIteration++;
    }


    /**
     * Only the outermost call, at depth 1, applies the fixup, so nested begin/end pairs move each
     * anchor once.
     */
    void endFixup(boolean bR, boolean bRAtBottom, int row, int col) {
        if (beginIteration == 1) {
            RTree.VolatileIterator iter = m_anchors.getVolatileIterator(null, col, row, 32767L,
                    1073741823L);
            Object item = null;
            while (iter.next()) {
                Anchor anchor = (Anchor) iter.get();
                if (anchor.floatsOverCells() && ((bR && !anchor.sizesWithCells(false)
                ) || (bRAtBottom && !anchor.sizesWithCells(true)))) {
                    // Fixup changes the anchor's bounds, which the index is keyed on. The anchor
                    // is taken out before it moves and put back after, and the tree is changed
                    // while it is walked.
                    m_anchors.delete(anchor);
                    anchor.fixup(bR, bRAtBottom, row, col);
                    m_anchors.insert(anchor);
                }
            }
        }
        beginIteration--;
    }

    private void checkInvalidSheetName(int r1, int c1, int r2, int c2)
            throws ProtectionErrorTypes, SheetException, FormulaException, sheet.core.SheetException {
        // The format is built once and cached in checkMultiSheetCellEdit. It starts with no
        // attribute marked used and then gets only the underlined default font.
        if (checkMultiSheetCellEdit == null) {
            Font font = new Font(m_book.getGroup());
            font.copy(m_book.getDefaultFont());
            ExcelPalette pal1 = m_book.getPalette();
            font.setColor(new ColorValue(pal1.getNearestPaletteIndex(pal1.getRGB(64), 8)));
            font.m_bUnderline = true;
            checkMultiSheetCellEdit = new CellFormat3(m_book);
            checkMultiSheetCellEdit.setAllUsed(false);
            checkMultiSheetCellEdit.setFont(font);
        }
        checkMultiSheetCellEdit.setCellFormats(this, r1, c1, r2, c2);
    }

    public ChartObject2 getChartSheetFcChartImpl() {
        if (isChartSheet() && hasDrawing()) {
            try {
                // On a chart sheet the chart is shape 0. Any failure to get it yields null.
                return (ChartObject2) getDrawingImpl().getShapeImpl(0);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public void setSizingInfo(int charWidth, int dpix, int dpiy) {
        defaultCharWidth = charWidth;
        dpiX = dpix;
        dpiY = dpiy;
    }

    public ShapeImpl getShape(int index) {
        return (ShapeImpl) m_shapes.getObject(index);
    }

    public void rcVisibilityChanged() {
        if (hasDrawing()) {
            ShapeContainer sc = getDrawingImpl();
            for (int i = 0;i < sc.getShapeCount();i++)   {
                ShapeImpl sh = sc.getShapeImpl(i);
                if (sh instanceof SheetObject)
                    ((SheetObject)sh).initState();
            }
        }
    }

    public CellFormat3 getCellFormat(int r1, int c1, int r2, int c2) throws sheet.core.SheetException {
        return getCellFormat(new CellRange2(r1, c1, r2, c2));
    }

    public CellFormat3 getCellFormat(CellArea area) throws sheet.core.SheetException {
       // The area lies on this sheet, so both ends use the same sheet index.
       return m_book.getCellFormat(sheetIndex, area.getRow1(), area.getCol1(), sheetIndex,
               area.getRow2(), area.getCol2());
    }

    public void addPivotRange(PivotRangeImpl range) {
        checkEditCut.add(range);
    }

    public void removePivotRange(PivotRangeImpl range) {
        checkEditCut.remove(range);
    }

    public PivotRangeImpl getPivotRangeImpl(int index) {
        return (PivotRangeImpl) checkEditCut.getObject(index);
    }

    /**
     * The match ignores case. The search runs from the newest range back, so with duplicate names
     * the one added last is returned. A null name gives null.
     */
    public PivotRangeImpl getPivotRangeImpl(MutableText name) {
        if (name == null) {
            return null;
        }
        int i = checkEditCut.getSize();
        while (--i >= 0) {
            PivotRangeImpl range = (PivotRangeImpl) checkEditCut.getObject(i);
            if (range.getName().equalsIgnoreCase(name)) {
                return range;
            }
        }
        return null;
    }

    public PivotTable2 getPivotRange(int index) {
        return getPivotRangeImpl(index).getAPI();
    }

    public int getPivotRangeCount() {
        return checkEditCut.getSize();
    }

    public PivotRangeImpl getPivotRange(CellArea area) {
        // A range anchored over the area wins. Failing that, page areas are searched from the
        // newest range back.
        PivotRangeImpl found = PivotRangeImpl.fromAnchor((Anchor) m_anchors.findItem(area, Anchor.ePivotRange));
        if (found != null) {
            return found;
        }
        int i = checkEditCut.getSize();
        while (--i >= 0) {
            PivotRangeImpl range = (PivotRangeImpl) checkEditCut.getObject(i);
            if (range.pageAreaContains(area)) {
                return range;
            }
        }
        return null;
    }

    public PivotRangeImpl getPivotRange(PivotSource source) {
        int i = checkEditCut.getSize();
        while (--i >= 0) {
            PivotRangeImpl range = (PivotRangeImpl) checkEditCut.getObject(i);
            if (range.isUsing(source)) {
                return range;
            }
        }
        return null;
    }

    /**
     * Ranges are appended newest first, and result is not cleared beforehand.
     */
    public void getPivotRanges(ObjectArray2 result) {
        int i = checkEditCut.getSize();
        while (--i >= 0) {
            result.add((PivotRangeImpl) checkEditCut.getObject(i));
        }
    }

    public MutableText getPivotRangeDefaultName(MutableText name) {
        // A name is returned as given only when no range uses it. Otherwise base+"1", base+"2" and
        // so on are tried in turn. If base+"1" is taken, base+"2" is returned.
        if (name != null && getPivotRangeImpl(name) == null) {
            return name;
        }
        MutableText base = new MutableText(PivotResources.getResources(getBook().getGroup()).getString(1073741825));
        MutableText candidate = new MutableText(base);
        // append the first number that gives a name no pivot range uses yet
        int i = 1;
        do {
            candidate.copy(base);
            candidate.append(i++);
        } while (getPivotRangeImpl(candidate) != null);
        return candidate;
    }

    public void editCopy(int r1, int c1, int r2, int c2) throws SheetException {
        RTree.Iterator iter = m_anchors.getIterator(null, r1, c1, r2, c2);
        m_book.beginEdit();
        Anchor.Params editCopyParams = Anchor.Params.getEditCopyParams(this, r1, c1, r2, c2);
        while (iter.next()) {
            Anchor anchor = (Anchor) iter.get();
            // Anchors wholly inside the copied area go with the copy only if they copy with cells.
            // Anchors that straddle the edge are checked and may throw before the clipboard is
            // filled.
            if (anchor.isContainedBy(r1, c1, r2, c2)) {
                if (anchor.copiesWithCells((short) 7)) {
                    anchor.checkEditCopy(editCopyParams);
                }
                continue;
            }
            anchor.checkPartialChange(editCopyParams);
        }
        m_book.m_cache.clipboard.copy(this, r1, c1, r2, c2);
        m_book.endEdit();
        iter.release();
    }

    public void editCut(int r1, int c1, int r2, int c2) throws SheetException, sheet.core.SheetException {
        RTree.Iterator iter = m_anchors.getIterator(null, r1, c1, r2, c2);
        m_book.beginEdit();
        // Protection is checked before any anchor is touched or the clipboard is changed.
        checkLocked(r1, c1, r2, c2, (short) 15);
        Anchor.Params editCutParams = Anchor.Params.getEditCutParams(this, r1, c1, r2, c2);
        while (iter.next()) {
            Anchor anchor = (Anchor) iter.get();
            if (anchor.isContainedBy(r1, c1, r2, c2)) {
                if (anchor.movesWithCells()) {
                    anchor.checkEditCut(editCutParams);
                }
                continue;
            }
            anchor.checkPartialChange(editCutParams);
        }
        m_book.m_cache.clipboard.cut(this, r1, c1, r2, c2);
        m_book.endEdit();
        iter.release();
    }

    public void editPaste(int r1, int c1, int r2, int c2, boolean cancelAfter)
            throws ProtectionErrorTypes, SheetException, FormulaException, sheet.core.SheetException {
        m_book.beginEdit();
        BookCache.Clipboard clipboard = m_book.m_cache.clipboard;
        boolean handled = false;
        RTree.Iterator iter = m_anchorsEx.getIterator(null, clipboard.getRow1(), clipboard.getCol1(),
                clipboard.getRow2(), clipboard.getCol2());
        // Paste listeners over the clipboard's source area get the paste first. The loop stops at
        // the first one that returns true, and then no cells are copied or moved.
        for (; !handled && iter.next();
             handled = ((PasteListener) iter.get()).onEditPaste(r1, c1, r2, c2, cancelAfter)) {}
        iter.release();
        switch (clipboard.getMode()) {
            case 1:
                // copied range
                if (!handled) {
                    // A paste within the same sheet onto a different range that overlaps the
                    // source overwrites the source, so the clipboard is cancelled afterwards. An
                    // exact same-range paste keeps it.
                    if (!cancelAfter && clipboard.getSheet() == this) {
                        m_tmpArea.set(r1, c1, r2, c2);
                        if (!m_tmpArea.equals(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(),
                                clipboard.getCol2())) {
                            cancelAfter = m_tmpArea.intersects(clipboard.getRow1(), clipboard.getCol1(),
                                    clipboard.getRow2(), clipboard.getCol2());
                        }
                    }
                    copyRange(r1, c1, r2, c2, clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(),
                            clipboard.getRow2(), clipboard.getCol2(), true, (short) 7, false, true);
                }
                if (cancelAfter) {
                    clipboard.cancel();
                }
                break;
            case 2:
                // cut range
                if (!handled) {
                    if (clipboard.getSheet() == this) {
                        // The lock check covers the target at the clipboard's size, not the size
                        // passed in.
                        checkLocked(r1, c1, r1 + clipboard.getNrRows() - 1, c1 + clipboard.getNrCols() - 1,
                                (short) 15);
                        move(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(),
                                r1 - clipboard.getRow1(), c1 - clipboard.getCol1(), false, false, true, true, 0);
                    } else {
                        // Pasting a cut from another sheet is a copy followed by clearing the
                        // source. With rows 5..9 pasted at row 1073741820, the last row would be
                        // 1073741824 and the paste is refused.
                        int lastRow = clipboard.getRow2() - clipboard.getRow1() + r1;
                        int lastCol = clipboard.getCol2() - clipboard.getCol1() + c1;
                        if (lastRow > 1073741823 || lastCol > 32767) {
                            throw new SheetException(SheetException.ePasteOverflowsSheet);
                        }
                        copyRange(r1, c1, lastRow, lastCol, clipboard.getSheet(), clipboard.getRow1(),
                                clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), false, (short) 7,
                                true, true);
                        clipboard.getSheet()
                                .clearRange(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(),
                                        clipboard.getCol2(), false, (short) 0, (short) 7, false, true, true, true);
                    }
                }
                // A cut can be pasted only once, whether or not a listener handled it.
                clipboard.cancel();
                break;
            default:
                // Mode 0, an empty clipboard, is rejected here after beginEdit has run.
                throw new InvalidStateError();
        }
        m_book.endEdit();
    }

    public void editPasteSpecial(int r1, int c1, int r2, int c2, short what)
            throws ProtectionErrorTypes, SheetException, FormulaException, sheet.core.SheetException {
        // Only the three low bits may be set in what. Anything else is rejected before the edit
        // begins.
        if ((what & ~7) != 0) {
            throw new FormulaException(TypedError.eGeneric);
        }
        m_book.beginEdit();
        BookCache.Clipboard clipboard = m_book.m_cache.clipboard;
        boolean handled = false;
        RTree.Iterator iter = m_anchorsEx.getIterator(null, clipboard.getRow1(), clipboard.getCol1(),
                clipboard.getRow2(), clipboard.getCol2());
        for (; !handled && iter.next();
             handled = ((PasteListener) iter.get()).onEditPasteSpecial(r1, c1, r2, c2, what)) {}
        iter.release();
        switch (clipboard.getMode()) {
            case 1:
                if (!handled) {
                    copyRange(r1, c1, r2, c2, clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(),
                            clipboard.getRow2(), clipboard.getCol2(), true, what, false, true);
                }
                m_book.endEdit();
                return;
            default:
                throw new InvalidStateError();
        }
    }

    /**
     * Returns false, leaving the area alone, when the clipboard is empty or its size already
     * matches. Otherwise it rewrites row2 and col2 and returns true.
     */
    public boolean adjustPasteRange(CellRange2 area) throws SheetException {
        BookCache.Clipboard clipboard = m_book.m_cache.clipboard;
        if (clipboard.getMode() != 0) {
            int nrRows = clipboard.getRow2() - clipboard.getRow1() + 1;
            int nrCols = clipboard.getCol2() - clipboard.getCol1() + 1;
            if (area.getNrRows() != nrRows || area.getNrCols() != nrCols) {
                int newRows = nrRows;
                int newCols = nrCols;
                // a copied range may be repeated to fill the target
                if (clipboard.getMode() == 1 && nrRows < area.getNrRows()) {
                    // A copied block is tiled only in whole copies. A 3-row copy pasted over 10
                    // rows gives 9 rows. A smaller target, or any cut, is resized to exactly the
                    // clipboard size.
                    newRows = area.getNrRows() - area.getNrRows() % nrRows;
                }
                if (clipboard.getMode() == 1 && nrCols < area.getNrCols()) {
                    newCols = area.getNrCols() - area.getNrCols() % nrCols;
                }
                // The resized range must end on or before the last row (1073741823) and the last
                // column (32767).
                if (area.getRow1() + newRows <= 1073741824 && area.getCol1() + newCols <= 32768) {
                    area.setRow2(area.getRow1() + newRows - 1);
                    area.setCol2(area.getCol1() + newCols - 1);
                    return true;
                }
                throw new SheetException(SheetException.ePasteOverflowsSheet);
            }
        }
        return false;
    }

    public boolean canEditPaste() {
        return m_book.m_cache.clipboard.getMode() != 0;
    }

    public boolean canEditPasteSpecial() {
        return m_book.m_cache.clipboard.getMode() == 1;
    }

    public void cancelClipboard() {
        m_book.m_cache.clipboard.cancel();
    }

    /**
     * @param cav the visitor to visit
     * @param p params containing area
     * @throws SheetException
     */
    public void checkAnchors(int r1, int c1, int r2, int c2) throws SheetException {
        checkAnchors(new CheckAnchorVisitor(), r1, c1, r2, c2);
    }

    public void checkAnchors(CheckAnchorVisitor cav, int r1, int c1, int r2, int c2)
            throws SheetException {
        checkAnchors(cav, Anchor.Params.getClearParams((short) 6, this, r1, c1, r2, c2));
    }

    /**
     * @param cav the visitor to visit
     * @param p params containing area
     * @throws SheetException
     */
    public void checkAnchors(CheckAnchorVisitor cav, Anchor.Params p)
            throws SheetException {
        // The walk ends early when the visitor returns false.
        RTree.Iterator iter = m_anchors.getIterator(null,
                p.getRow1(), p.getCol1(),
                p.getRow2(), p.getCol2());
        while (iter.next()) {
            if (!cav.visit((Anchor) iter.get(), p)) {
                break;
            }
        }
        iter.release();
    }

    public CellRange getRange(int firstRow, int firstCol, int lastRow, int lastCol) {
        return checkMultiSheetCellEdit(firstRow, firstCol, lastRow, lastCol).getRangeAPI();
    }

    public FilterCollection getAutoFilter() {
        if (hasDataFilter()) {
            FilterCollection coll = getDataFilter().getAPI();
            // A data filter that holds no filters is reported as no auto filter.
            return coll.getNumFilters() == 0 ? null : coll;
        } else {
            return null;
        }
    }

    public boolean hasAutoFilter() {
        return getAutoFilter() != null;
    }

    public boolean isFiltering() {
        return hasDataFilter() && getDataFilter().isHidingData();
    }

    public void showAllData() throws sheet.core.SheetException {
        if (hasDataFilter()) {
            getDataFilter().showAll(true);
        }
    }

    public CellDecoration getCellDecoration(int row, int col) {
        RTree.Iterator iter = m_anchors.getIterator(null, row, col, row, col);
        while (iter.next()) {
            CellDecoration result = ((Anchor) iter.get()).getCellDecoration();
            if (result != null) {
                // The index yields anchors whose bounds touch the cell. hit() makes the exact
                // test, and the first match wins.
                if (result.hit(row, col)) {
                    iter.release();
                    return result;
                }
            }
        }
        iter.release();
        return null;
    }

    public void setAttentionFlag(CellRange3 area, boolean set) {
        int i = area.getAreaCount();
        while (i-- > 0) {
            CellArea areaR1C1 = area.getAreaConst(i);
            // Loops stop at the last used row and at each row's last used column, so whole-column
            // or whole-sheet areas do not walk to the sheet limits.
            int endRow = Math.min(getLastRow(), areaR1C1.getRow2());
            for (int row = areaR1C1.getRow1(); row <= endRow; row++) {
                int endCol = Math.min(getLastColForRow(row), areaR1C1.getCol2());
                for (int col = areaR1C1.getCol1(); col <= endCol; col++) {
                    SheetCell sc = getCell(row, col);
                    if (sc != null) {
                        sc.setNeedsAttention(set);
                    }
                }
            }
        }
    }

    /**
     * Test if ALL of the cells in some CellArea are empty, skipping the given position.
     */
    private boolean checkLocked(CellArea theArea, CellPosition exception) {
        int row2 = theArea.getRow2();
        int col1 = theArea.getCol1();
        int col2 = theArea.getCol2();
        for (int row = theArea.getRow1(); row <= row2; row++) {
            for (int col = col1; col <= col2; col++) {
                if (exception == null || (row != exception.row || col != exception.col)) {
                    SheetCell ce = getCell(row, col);
                    if (ce != null) {
                        if (!ce.isEmpty()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Test if ALL of the cells in some CellArea are empty.
     */
    public boolean allCellsInRangeAreEmpty(CellArea theArea) {
        return checkLocked(theArea, null);
    }

    public boolean isLoneSingleCell(CellPosition pos) {
        // The 3x3 block around pos is clipped at the sheet edges, so (0,0) checks rows 0..1 and
        // columns 0..1. pos itself is skipped, so only the neighbours must be empty.
        int row1 = pos.row != 0 ? pos.row - 1 : pos.row;
        int col1 = pos.col != 0 ? pos.col - 1 : pos.col;
        int row2 = pos.row != 1073741823 ? pos.row + 1 : pos.row;
        int col2 = pos.col != 32767 ? pos.col + 1 : pos.col;
        return checkLocked(new CellRange2(row1, col1, row2, col2), pos);
    }

    public void growRange(CellRange2 area, int minRow) {
        int rowEnd = getLastRow();
        int colEnd = getLastCol();
        int row1 = area.getRow1();
        int col1 = area.getCol1();
        // The far edge is pulled back to the last used row or column, but only when that is not
        // before the start. Each pass then scans a one-cell ring around the area and grows it to
        // take in any non-empty cell. This repeats until a ring holds none. The top edge never
        // goes above minRow.
        int row2 = area.getRow2() > rowEnd && rowEnd >= row1 ? rowEnd : area.getRow2();
        int col2 = area.getCol2() > colEnd && colEnd >= col1 ? colEnd : area.getCol2();
        boolean done;
        do {
            done = true;
            int r1 = row1;
            int c1 = col1;
            int r2 = row2;
            int c2 = col2;
            r1 = r1 <= minRow ? minRow : r1 - 1;
            r2 = r2 >= 1073741823 ? r2 : r2 + 1;
            c1 = c1 <= 0 ? 0 : c1 - 1;
            c2 = c2 >= 32767 ? c2 : c2 + 1;
            for (int r = r1; r <= r2; r++) {
                for (int c = c1; c <= c2; c++) {
                    if (r >= row1 && r <= row2 && c >= col1 && c <= col2) {
                        continue;
                    }
                    SheetCell ce = getCell(r, c);
                    if (ce == null || ce.isEmpty()) {
                        continue;
                    }
                    if (r < row1) {
                        row1 = r;
                        done = false;
                    } else if (r > row2) {
                        row2 = r;
                        done = false;
                    }
                    if (c < col1) {
                        col1 = c;
                        done = false;
                    } else if (c > col2) {
                        col2 = c;
                        done = false;
                    }
                }
            }
        } while (!done);
        area.setRow1(row1);
        area.setCol1(col1);
        area.setRow2(row2);
        area.setCol2(col2);
    }

    CellRange3 checkMultiSheetCellEdit(int r1, int c1, int r2, int c2) {
        // m_tmpArea is shared scratch, also set by editPaste.
        m_tmpArea.set(r1, c1, r2, c2);
        return new CellRange3(this, m_tmpArea);
    }

    CellFormat3 checkMultiSheetCellEdit;
}
