/*
 * Runs a sheet's AutoFilter. It keeps one AutoFilterRecord per column of the database range, a
 * combo-box shape for each record in the header row, and an Anchor that follows that header row.
 * applyAutoFilters combines the matches of every filtering column and hides the data rows between
 * them, and showAll shows the rows again. extract and applyFilter run an AdvancedFilter over
 * database, criteria and extract ranges, taken from stored formulas or from the sheet's defined
 * regions. When the anchor is inserted, it sets the header row and requests a reload. The reload
 * runs later on the workbook's thread pool, under the sheet lock, and rebuilds the filter shapes.
 */
package app.filter;

import app.drawing.ShapeContainer;
import app.drawing.ShapeImpl;

import app.sheet.AnchorBase;
import app.sheet.BiffRecordReader;
import app.sheet.CellRange2;
import app.sheet.CellRange4;
import app.sheet.CellRegion;
import app.sheet.ComboShape;
import app.sheet.CopyOptions;
import app.sheet.CopyUtil;
import app.sheet.ListControlProxy;
import app.sheet.PopupListener;
import app.sheet.PasteError;
import app.sheet.RecordWriter;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import app.sheet.SheetObject;
import app.sheet.TypedReference;
import app.sheet.Workbook;

import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.GenericNumberType;
import sheet.core.MutableText;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ThreadPool;
import sheet.core.ValueComparable;

/**
 * Implements Runnable so that scheduleReload can queue this object on the thread pool, and run
 * performs the deferred reload.
 */
public class AutoFilterManager extends DstCopyable implements Runnable, TypedReference {

    transient private final Sheet sheet; // MUST NOT be DstCopied (set by ctr only)

    /**
     * Record i belongs to the i-th column from the first column of the range, because
     * createFilterShapes places shape i at col + i.
     */
    private final AutoFilterRecord.Array filters = new AutoFilterRecord.Array();
    /**
     * Spans the header row of the grown database range. Its onInserted and onDeleted callbacks
     * trigger a reload or a stop.
     */
    private final Anchor anchor;

    // hidden data
    private boolean hidingData = false;
    /**
     * Filled lazily by isHidden from the database region's first area. setHidingData resets it to
     * null so the next query looks it up again.
     */
    private CellRange2 hiddenRange;
    /**
     * Together with viewMode, holds the flags last passed to applyFilter.
     */
    private boolean showAllMode = true;
    private boolean viewMode = false;

    // grown database range cache
    private boolean cachedRangeStale = true;
    /**
     * Holds the result of sheet.growRange. It is reused until invalidateFilters sets
     * cachedRangeStale again.
     */
    private final CellRange2 cachedRange = new CellRange2();
    /**
     * The row passed to sheet.growRange and used to place the filter shapes on reload.
     * startAutoFilter, attachFilterControls and Anchor.onInserted set it.
     */
    private int headerRow;

    // reload scheduling
    private transient boolean reloadPending;
    /**
     * reloadPending means a reload was requested, and reloadScheduled means run() is already
     * queued. run clears reloadScheduled in its finally block so that later requests can queue it
     * again.
     */
    private transient boolean reloadScheduled;

    // tmp
    private transient AdvancedFilter advancedFilter;
    /**
     * These helpers are created lazily and reused between calls. sharedCopy sets them to null so
     * that a copy builds its own.
     */
    private transient RowHidingFilter rowHidingFilter;
    private transient RowIntersectFilter intersectFilter;
    private transient ResolvableFormula databaseFormula;
    private transient ResolvableFormula criteriaFormula;

    /**
     * Scratch objects shared by the region lookups and range computations, so their contents last
     * only until the next such call.
     */
    private final transient CellRegion scratchRegion = new CellRegion();
    private final transient CellRange2 tmpRange = new CellRange2();

    private transient API api;

    /**
     * Maps the sheet to its copy and creates a fresh Anchor. The remaining state comes from
     * sharedCopy.
     */
    protected AutoFilterManager(AutoFilterManager o, CopyContext ctx) {
        super(o, ctx);
        sheet = (Sheet) ObjectCopier.getDstCopy(o.sheet, ctx); // set by ctr only
        anchor = new Anchor();
    }

    public AutoFilterManager(Sheet sheet) {
        this.sheet = sheet;
        anchor = new Anchor();
    }

    @Override
    public ResettableCopyable sharedNewInstance(CopyContext ctx) {
        return new AutoFilterManager(this, ctx);
    }

    @Override
    public void sharedCopy(ValueComparable o, CopyContext ctx) {
        AutoFilterManager x = (AutoFilterManager) o;

        cachedRange.copy(x.cachedRange);
        anchor.copy(x.anchor, ctx);
        filters.copy(x.filters, ctx);
        hidingData = x.hidingData;
        showAllMode = x.showAllMode;
        viewMode = x.viewMode;
        hiddenRange = (CellRange2) ObjectCopier.clone(x.hiddenRange, ctx);
        cachedRangeStale = x.cachedRangeStale;
        headerRow = x.headerRow;

        super.sharedCopy(o, ctx);

        rowHidingFilter = null;
        advancedFilter = null;
        intersectFilter = null;
        databaseFormula = null;
        criteriaFormula = null;
    }

    protected final Sheet getSheet() {
        return sheet;
    }

    protected final Workbook getWorkbook() {
        return sheet.m_book;
    }

    /**
     * With bShowAll, returns the reused RowHidingFilter with show-rows set to bIsViewMode.
     * Otherwise returns the reused AdvancedFilter.
     */
    protected AdvancedFilter getFilterHelper(boolean bShowAll, boolean bIsViewMode) {
        AdvancedFilter filter;

        if (bShowAll) {
            if (rowHidingFilter == null) {
                rowHidingFilter = new RowHidingFilter();
            }
            rowHidingFilter.setShowRows(bIsViewMode);
            filter = rowHidingFilter;
        } else {
            if (advancedFilter == null) {
                advancedFilter = new AdvancedFilter(true);
            }
            filter = advancedFilter;
        }

        return filter;
    }

    /**
     * Saves both flags, then points the helper at its database and criteria ranges. For each, a
     * formula stored by extract takes the place of the sheet's own defined region. The filter is
     * then run with the saved view mode.
     */
    private void applyFilter(boolean bShowAll, boolean bIsViewMode) throws SheetException {
        showAllMode = bShowAll;
        viewMode = bIsViewMode;

        // The helper always gets true here. The requested view mode only reaches the filter
        // through getFilterInfo below.
        AdvancedFilter af = getFilterHelper(bShowAll, true);

        // database
        if (databaseFormula == null) {
            af.setDatabase(sheet, getDatabaseRef());
        } else {
            databaseFormula.getRange(tmpRange);
            af.setDatabase(databaseFormula.get3dSheet(), tmpRange.toString());
        }

        // criteria range
        if (criteriaFormula == null) {
            af.setCriteria(sheet, getCriteriaRef());
        } else {
            criteriaFormula.getRange(tmpRange);
            af.setCriteria(criteriaFormula.get3dSheet(), tmpRange.toString());
        }
        // extract range
        af.setExtract(sheet, getExtractRef());
        af.extract(af.getFilterInfo(false, viewMode));

        // In show-all mode, the hiding flag follows whether data was extracted. Otherwise only the
        // cached hidden range is cleared.
        if (bShowAll) {
            setHidingData(af.dataWasExtracted());
        } else {
            hiddenRange = null;
        }
    }

    public void extract(ResolvableFormula criteria, ResolvableFormula extract,
            ResolvableFormula extractArea, boolean bResizeColumns, boolean bShowAll) throws PasteError, SheetException {
        stopAutoFilter();
        if (bResizeColumns && sheet != criteria.get3dSheet()) {
            throw new PasteError();
        }

        this.databaseFormula = criteria;
        this.criteriaFormula = extract;

        criteria.get3dSheet().setDefinedNameForFilter(13, criteria);
        if (sheet == extract.get3dSheet()) {
            extract.get3dSheet().setDefinedNameForFilter(5, extract);
        }

        if (!bResizeColumns) {
            CellRegion region = new CellRegion();
            // Evaluates the extract-area formula to a region. Only a region on this sheet is
            // accepted.
            getWorkbook().m_cache.getCalcEngine().evaluate(extractArea, sheet, 0, 0, false).getRegion(region);
            if (region.m_sheet != sheet) {
                throw new SheetException("You can only copy filtered data to the active sheet.");
            }
            Sheet sheet1 = region.m_sheet;

            CellRegion databaseRegion = new CellRegion();
            criteria.get3dSheet().getDatabaseRegion(databaseRegion);
            Sheet sheet2 = databaseRegion.m_sheet;
            CellRange2 range2 = databaseRegion.getArea(0);
            int startDataRow = range2.getRow1();
            int startDataColumn = range2.getCol1();
            int endDataColumn = range2.getCol2();
            range2 = region.getArea(0);
            int startExtractRow = range2.getRow1();
            int endExtractRow = range2.getRow2();
            int startExtractColumn = range2.getCol1();
            int endExtractCount = range2.getCol2();
            // For example, an extract area over columns 5..7 gives 7 + 1 - 5 = 3 columns.
            int extractColumnCount = endExtractCount + 1 - startExtractColumn;
            int currentDataCol = startDataColumn;

            // once a header matches, every following extract header must match the database header
            boolean checkSingleCell = true;
            // Extract column i is paired with database column startDataColumn + (i -
            // startExtractColumn). For example, with the extract starting at column 10 and the
            // database at column 2, column 11 is compared with column 3.
            for (int i = startExtractColumn; i <= endExtractCount; i++, currentDataCol++) {
                SheetCell cell1 = sheet1.getCell(startExtractRow, i);

                // This test runs before the match test below, so the first matching column is
                // never rejected. Every column after it must hold a non-empty header equal to the
                // database header.
                if (!checkSingleCell && (cell1 == null || cell1.isEmpty()
                        || !cell1.equals(sheet2.getCell(startDataRow, currentDataCol))
                        )
                        ) {
                    throw new SheetException("The extract range has a missing or illegal field name.");
                }
                if (cell1 != null && sheet2.getCell(startDataRow, currentDataCol) != null && cell1.equals(sheet2.getCell(startDataRow, currentDataCol))
                        ) {
                    checkSingleCell = false;
                }
            } // no header matched: a multi-cell single-row range must span as many columns as the database
            // For example, database columns 0..3 (4 columns) with a one-row extract over columns
            // 5..7 (3 columns) and no matching header throws. A single-cell extract area passes.
            if (checkSingleCell && !range2.isSingleCell() && startExtractRow == endExtractRow && extractColumnCount != (endDataColumn + 1 - startDataColumn)) {
                throw new SheetException("The extract range has a missing or illegal field name.");
            }

            sheet.setDefinedNameForFilter(3, extractArea);
        }
        // bResizeColumns becomes applyFilter's show-all flag, and bShowAll becomes its view-mode
        // flag.
        applyFilter(bResizeColumns, bShowAll);
    }

    // === auto filter business
    public int getAutoFilterCount() {
        return filters.getSize();
    }

    public final AutoFilterRecord getAutoFilter(int idx) {
        return filters.getElement(idx);
    }

    protected int indexOfFilter(AutoFilterRecord record) {
        return filters.find(record);
    }

    /**
     * Resets the shared intersection filter and feeds it each record that is not in show-all mode,
     * skipping index exceptIdx. Each record adds its range, both criteria, its column and its
     * and/or mode. A SheetException from one record is ignored so the rest still apply. The
     * returned object is the shared instance, so it must be consumed before the next call.
     */
    protected RowIntersectFilter buildExtractFilter(int exceptIdx) {
        RowIntersectFilter result = getIntersectFilter();
        result.reset();

        for (int i = 0, mx = getAutoFilterCount(); i < mx; i++) {
            if (i != exceptIdx) {
                AutoFilterRecord afr = getAutoFilter(i);
                if (!afr.isShowAll()) {
                    try {
                        afr.initRange(tmpRange);
                        result.setDatabase(sheet, tmpRange.toString());
                        // the criteria with their operators, such as ">=20"
                        result.extract(result.getFilterInfo(
                                afr.getFirstCriteria().criteriaValue,
                                afr.getSecondCriteria().criteriaValue,
                                afr.getContext().getCellColumn(),
                                afr.isAndMode()));
                    } catch (SheetException ignored) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * Hides the data rows that fail any column's criteria and shows the others; the header row
     * stays shown.
     */
    public void applyAutoFilters() throws SheetException {
        CellRange2 database = getDatabaseRange();
        if (database == null) {
            return;
        }
        // Data rows start just below the header row, so the header is never hidden.
        int first = database.getRow1() + 1;
        int last = database.getRow2();
        // Marks every record dirty and the grown-range cache stale before the matches are
        // computed.
        invalidateFilters();
        RowIntersectFilter matches = buildExtractFilter(-1);
        // All data rows are shown first, so rows hidden by an earlier run do not stay hidden. If
        // nothing matches, the method returns with every row shown and hiding off.
        setHidingData(false);
        if (first <= last) {
            sheet.setRowHiddenDirect(first, last, false);
        }
        if (matches.isEmpty()) {
            return;
        }
        // The matching rows come in ascending order; the gaps between them are hidden.
        int next = first;
        while (matches.hasNext()) {
            int row = matches.next();
            // Matches outside the data rows are skipped and do not move next.
            if (row < first || row > last) {
                continue;
            }
            if (row > next) {
                sheet.setRowHiddenDirect(next, row - 1, true);
            }
            next = row + 1;
        }
        if (next <= last) {
            sheet.setRowHiddenDirect(next, last, true);
        }
        setHidingData(true);
    }

    private RowIntersectFilter getIntersectFilter() {
        if (intersectFilter == null) {
            intersectFilter = new RowIntersectFilter();
        }
        return intersectFilter;
    }

    public PopupListener getComboBoxListener(ComboShape.View comboView) {
        // Searches from the last record down and returns a dropdown action for the first record
        // whose shape is this view's combo box. Returns null when none matches.
        FilterDropdownAction result = null;
        for (int i = getAutoFilterCount() - 1; i >= 0; i--) {
            AutoFilterRecord filter = getAutoFilter(i);
            if (filter.getFilterShape() == comboView.m_comboBox) {
                result = new FilterDropdownAction(filter, comboView);
                break;
            }
        }

        return result;
    }

    private String getCriteriaRef() { // Returns a string specifying the criteria region, or null.

        // Only the first area of the criteria region is used.
        sheet.getCriteriaRegion(scratchRegion);

        if (scratchRegion.getAreaCount() > 0) {
            return scratchRegion.getArea(0).toString();
        }

        return null;
    }

    private String getDatabaseRef() { // Returns a string specifying the database region, or null.

        // As with the criteria, only the first area counts.
        sheet.getDatabaseRegion(scratchRegion);

        if (scratchRegion.getAreaCount() > 0) {
            return scratchRegion.getArea(0).toString();
        }
        return null;
    }

    private String getExtractRef() {  // Returns a string specifying the region where filtered data should be copied to, or null.

        // Again only the first area is used.
        sheet.getExtractRegion(scratchRegion);

        if (scratchRegion.getAreaCount() > 0) {
            return scratchRegion.getArea(0).toString();
        }

        return null;
    }

    /**
     * Writes the grown range into output. Only when the cache is stale does this ask the sheet,
     * using headerRow. Otherwise it copies the cached range.
     */
    protected void growRange(CellRange2 output) {

        if (cachedRangeStale) {
            // recompute the grown range and cache it
            sheet.growRange(output, headerRow);
            cachedRange.copy(output);
            cachedRangeStale = false;
        } else {
            output.copy(cachedRange);
        }
    }

    protected CellRange2 getDatabaseRange() { // Returns the database region's first area, or null.

        CellRange2 result = null;
        // Any further areas of the database region are ignored.
        sheet.getDatabaseRegion(scratchRegion);

        if (scratchRegion.getAreaCount() > 0) {
            result = scratchRegion.getArea(0);
        }

        return result;
    }

    public void attachFilterControls() {
        // Takes the header row from the database range, or from the active range, which also
        // places the anchor. Then it walks the drawing's shapes from last to first. For each shape
        // of type 2 and control 20 whose handler is a ComboBoxFilterHandler, it links that handler
        // and shape to a filter record. It stops once as many shapes as records have been linked,
        // then inserts the header anchor.
        CellRange2 filterRange = getDatabaseRange();
        if (filterRange != null) {
            headerRow = filterRange.getRow1();
        } else {
            // AutoFilter does NOT exist!
            CellRange4 activeRange = sheet.getActiveRange();
            headerRow = activeRange.getRow1();
            anchor.set(activeRange.getRow1(), activeRange.getCol1());
        }
        // link the combo box controls of the drawing layer to their filters
        int numAutoFilters = getAutoFilterCount();
        if (numAutoFilters > 0) {
            int count = 0;
            ShapeContainer container = sheet.getDrawingImpl();
            int cnt = container.getShapeCount();
            for (int i = cnt - 1; i >= 0; --i) {
                ShapeImpl shape = container.getShapeImpl(i);
                if (shape.m_eType == 2) {
                    SheetObject object = (SheetObject) shape;
                    if (object.m_eControl == 20) {
                        ComboShape comboview = (ComboShape) object;
                        ComboShape.Model combo = (ComboShape.Model) comboview.getModel();
                        ListControlProxy handler = combo.getHandler();
                        if (handler instanceof ComboBoxFilterHandler) {
                            ComboBoxFilterHandler cbh = (ComboBoxFilterHandler) handler;
                            // The record index is the handler's column minus the first database
                            // column. For example, column 5 with a database starting at column 3
                            // selects record 2.
                            int col = cbh.getCellColumn() - filterRange.getCol1();
                            getAutoFilter(col).setContext(cbh);
                            getAutoFilter(col).attachShape(comboview);
                            ++count;
                            if (count == numAutoFilters) {
                                break;
                            }
                        }
                    }
                }
            }

            insertHeaderAnchor();
        }
    }

    /**
     * Marks every record dirty and forces growRange to recompute on its next call.
     */
    protected void invalidateFilters() {
        int numAutoFilters = getAutoFilterCount();
        if (numAutoFilters > 0) {
            for (int i = 0; i < numAutoFilters; i++) {
                AutoFilterRecord extract = getAutoFilter(i);
                extract.markDirty();
            }
        }

        cachedRangeStale = true;
    }

    public boolean isHidden(int row) {
        // While data is hidden, reports true for any row from just below the database header to
        // its last row. For example, with rows 4..20, rows 5..20 give true and row 4 gives false.
        // The test uses the whole database range, not each row's own hidden state.
        boolean result = false;
        if (isHidingData()) {
            if (hiddenRange == null) {
                sheet.getDatabaseRegion(scratchRegion);
                if (scratchRegion.getAreaCount() > 0) {
                    hiddenRange = scratchRegion.getArea(0);
                }
            }
            result = row >= hiddenRange.getRow1() + 1 && row <= hiddenRange.getRow2();
        }

        return result;
    }

    public boolean isHidingData() {
        // When records exist, the result comes from them: true as soon as one is not in show-all
        // mode. The stored hidingData flag decides only when there are no records.
        AutoFilterRecord extract;
        boolean result = this.hidingData;
        if (getAutoFilterCount() > 0) {
            int numAutoFilters = getAutoFilterCount();
            for (int i = 0; i < numAutoFilters; i++) {

                extract = getAutoFilter(i);
                result = !extract.isShowAll();

                if (result) {
                    break;
                }
            }
        }

        return result;
    }

    public void read(BiffRecordReader in) throws Exception {
        // The first short selects the record. An index outside 0..count-1 throws before that
        // record reads any of its data.
        int index = in.getShort();
        if (index < 0 || index >= getAutoFilterCount()) {
            throw new SheetException("Invalid auto filter index: " + index);
        }
        getAutoFilter(index).readRecord(in);
    }

    public void createAutoFilters(int numExtracts) {
        // append
        for (int i = 0; i < numExtracts; i++) {
            filters.add(new AutoFilterRecord(this));
        }
    }

    protected void clearFilters() throws SheetException {

        removeFilterShapes(false);
        // clean up
        filters.clear();
    }

    private void insertHeaderAnchor() {
        // Sets the anchor to just the first row of the grown database range. It does nothing
        // without records or a database region.
        if (getAutoFilterCount() > 0) {
            CellRange2 filterRange = getDatabaseRange();
            if (filterRange != null) {
                tmpRange.copy(filterRange);
                growRange(tmpRange);
                tmpRange.setRow2(tmpRange.getRow1());
                anchor.init(tmpRange);
                anchor.insertAnchor(sheet, false);
            }
        }
    }

    private void createFilterShapes(int row, int col) {
        // Record i gets its shape at (row, col + i).
        int cnt = getAutoFilterCount();
        for (int i = 0; i < cnt; i++) {
            AutoFilterRecord extract = getAutoFilter(i);
            extract.createShape(row, col + i);
        }
    }

    private void removeFilterShapes(boolean asStaticFilter) throws SheetException {

        int numAutoFilters = getAutoFilterCount();
        for (int i = 0; i < numAutoFilters; i++) {
            AutoFilterRecord extract = getAutoFilter(i);
            extract.removeShape(asStaticFilter);
        }
    }

    /**
     * Resetting hiddenRange makes isHidden look up the database region again.
     */
    public void setHidingData(boolean hidingData) {
        this.hidingData = hidingData;
        hiddenRange = null;
    }

    public void showAll(boolean clear) throws SheetException {
        // Shows every row of the database range, including the header. With clear, each record's
        // model selection is set to 1 and applied, and after each record the rows are shown again
        // by a call with clear off.
        sheet.getDatabaseRegion(scratchRegion);
        setHidingData(false);
        if (scratchRegion.getAreaCount() > 0) {
            CellRange2 database = scratchRegion.getArea(0);
            int top = database.getRow1();
            sheet.setRowHiddenDirect(top, database.getRow2(), false);
        }
        if (clear) {
            int numAutoFilters = getAutoFilterCount();
            for (int i = 0; i < numAutoFilters; i++) {
                AutoFilterRecord extract = getAutoFilter(i);

                extract.getFilterModel().setSelection(1, false);
                extract.applySelection();
                showAll(false);
            }
        }
    }

    //-------------------------------------------------------------------
    public void startAutoFilter(CellRange2 dataRange) throws SheetException {
        // The order matters. The defined name must exist and the records must be created before
        // insertHeaderAnchor, which needs both a database range and a non-zero record count.
        // Shapes come after the anchor. For example, columns 2..6 give 6 + 1 - 2 = 5 records.
        defineDatabaseRange(dataRange);
        int topRowId = dataRange.getRow1();
        headerRow = topRowId;
        createAutoFilters(dataRange.getCol2() + 1 - dataRange.getCol1());
        insertHeaderAnchor();
        createFilterShapes(topRowId, dataRange.getCol1());
        isReversedRange(dataRange.getRow1(), dataRange.getCol1(), dataRange.getRow1(), dataRange.getCol2());
        sheet.invalidateAll(false, false);
    }

    public void initDataRange() {
        // Grows the database range into tmpRange. This refreshes the cached grown range when it is
        // stale.
        CellRange2 filterRange = getDatabaseRange();
        if (filterRange != null) {
            tmpRange.copy(filterRange);
            growRange(tmpRange);
        }
    }

    /**
     * Returns true only when col1 > col2. The row arguments are not used.
     */
    private boolean isReversedRange(int row1, int col1, int row2, int col2) {
        boolean val = false;

        if (col1 <= col2) {

            val = false;
        } else {
            val = true;

        }

        return val;

    }

    //-------------------------------------------------------------------

    //-- stop
    public void stopAutoFilter() throws SheetException {
        stopFilters(true);
    }

    protected void stopFilters(boolean deleteAnchor) throws SheetException {
        // Does nothing when there are no records. clearFilters runs first, so showAll finds no
        // records to reset and only shows the database rows. Anchor.onDeleted passes false to keep
        // the anchor.
        if (getAutoFilterCount() > 0) {
            clearFilters();
            showAll(true);
            invalidateFilters();
            if (deleteAnchor) {
                anchor.deleteAnchor(sheet, false);
            }
        }
    }

    protected void defineDatabaseRange(CellRange2 dataRange) throws SheetException {
        // Writes the kind-13 defined name only when no database range exists or it differs from
        // dataRange.
        CellRange2 filterRange = getDatabaseRange();
        if (filterRange == null || !filterRange.equals(dataRange)) {
            MutableText formula = new MutableText();
            CopyUtil.formatArea(sheet, dataRange.getRow1(), dataRange.getCol1(), dataRange.getRow2(), dataRange.getCol2(), true, true, true, true, false, formula);
            sheet.setDefinedNameForFilter(13, formula.toString());
        }

    }

    // reloads the filters on the thread pool after a pending request
    @Override
    public void run() {

        // Runs on the thread pool under the sheet lock. If reloading throws, reloadPending stays
        // true for a later run. reloadScheduled is always cleared so the next request can queue
        // again.
        Sheet sheet1 = sheet;
        sheet1.getLock();
        try {
            if (reloadPending) {
                reloadFilters();
                reloadPending = false;
            }

        } catch (SheetException dontCare) { // don't care
        } finally {
            reloadScheduled = false;
            sheet1.releaseLock();
        }
    }

    private void scheduleReload() {
        // Queues this object only when it is not already queued and the workbook group has a
        // thread pool. Without a pool, reloadPending stays set and nothing runs.
        if (!reloadScheduled) {
            ThreadPool mgr = sheet.getBook().getGroup().getThreadPool();
            if (mgr != null) {
                synchronized (this) {
                    reloadScheduled = true;
                }

                mgr.invokeLater(this);
            }
        }
    }

    private void requestReload() {
        this.reloadPending = true;
        scheduleReload();
    }

    private void reloadFilters() throws SheetException {

        removeFilterShapes(true);
        int index = -1; // index of marked place for filling the gap (insertion point)
        int lastColId = 0;
        int deltaColid = 0;
        int numAutoFilters = getAutoFilterCount();

        for (int i = 0; i < numAutoFilters; i++) {
            AutoFilterRecord extract = getAutoFilter(i);
            int firstColId = extract.getAnchorCol();
            extract.getContext().setCellColumn(firstColId);
            // fill the gap
            if (i > 0 && deltaColid == 0) { // check first 'hole'
                deltaColid = firstColId - lastColId - 1;
                if (deltaColid > 0) {
                    index = i;
                }
            }
            // deltaColid==0 means no gaps inbetween
            lastColId = firstColId;

        }

        // then fill the hole with empty filters
        for (int i = 0; i < deltaColid; i++) {
            int idx = index + i;
            AutoFilterRecord filter = new AutoFilterRecord(this);

            filters.insert(filter, idx);
        }

        createFilterShapes(headerRow, anchor.getCol1());
        invalidateFilters();
    }

    public void write(RecordWriter out) throws Exception {
        // Writes nothing when there are no records. Otherwise it writes record 157 holding the
        // count, then each record with its index.
        int numAutoFilters = getAutoFilterCount();
        if (numAutoFilters > 0) {

            out.start(157);
            out.putShort((short) numAutoFilters);
            out.write();
            for (int i = 0; i < numAutoFilters; i++) {
                getAutoFilter(i).writeRecord(out, i);
            }
        }
    }

    public void recalc() {
        invalidateFilters();
    }

    // API
    //------------------- API start
    public FilterCollection getAPI() {
        if (api == null) {
            api = new API();
        }
        return api;
    }

    public CellRange2 getAutoFilterRef() {
        return getDatabaseRange();
    }

    //------------------- API stop
    //==========================
// nested classes
    //==========================
    public class Anchor extends AnchorBase {

        Anchor() {
            super(sheet, 0, 0, 0, 0, eAutoFilter, 124);
        }

        @Override
        public app.sheet.Anchor getClonedAnchor(CopyContext ctx) {
            Anchor a;
            if (ctx.isUndo()) {
                a = this;
            } else {
                a = ((CopyOptions) ctx).getDstSheet().getDataFilter().anchor;
            }

            return a;
        }

        @Override
        protected void onInserted() { // update the header row and reload the filter shapes
            // The shapes are rebuilt later on the thread pool, not during this callback.
            int row1 = getRow1();
            headerRow = row1;
            requestReload();
        }

        @Override
        protected void onDeleted() {
            try {
                // Passes false because this anchor is already being deleted. Failures are ignored.
                stopFilters(false);
            } catch (SheetException ignored) {
            }
        }

        @Override
        public boolean diesWithCells(short flags) {
            // The anchor is removed with its cells only when the base class agrees and bit 4 of
            // flags is set.
            return super.diesWithCells(flags) && (flags & 4) != 0;
        }
    }

    protected class API extends CopyableBase implements FilterCollection {

        public final void getLock() {
            sheet.getLock();
        }

        public final void releaseLock() {
            sheet.releaseLock();
        }

        public int getNumFilters() {
            getLock();
            int numFilters = AutoFilterManager.this.getAutoFilterCount();
            releaseLock();
            return numFilters;
        }

        public AutoFilterColumn getFilter(int index) throws GenericNumberType {
            // On a bad index, the lock is released before GenericNumberType is thrown.
            getLock();

            if (index < 0 || index >= AutoFilterManager.this.getAutoFilterCount()) {
                releaseLock();
                throw new GenericNumberType();
            }
            AutoFilterColumn filterColumn = AutoFilterManager.this.getAutoFilter(index).getAPI();
            releaseLock();
            return filterColumn;
        }

        public CellRange4 getRange() {
            getLock();
            // Copies the shared tmpRange into a new CellRange4 before the lock is released, so the
            // caller never holds the scratch range.
            growRange(tmpRange);
            CellRange4 r = new CellRange4(tmpRange);
            releaseLock();
            return r;
        }

        public void stop() throws SheetException {
            getLock();
            // The finally block releases the lock even if stopping throws.
            try {
                stopAutoFilter();
            } finally {
                releaseLock();
            }
        }
    }
}
