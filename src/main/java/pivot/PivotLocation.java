/*
 * Keeps where a pivot table is to be placed, together with its options and data source, and turns
 * those settings into a pivot range. The placement is a sheet, a top-left cell and whether a new
 * sheet is made. The object is built either from explicit arguments or from an existing range,
 * whose bounds, sheet, source and options readFrom copies in. Public getters and setters hold the
 * owning sheet's lock while they work. applyPivotRange validates the source, finds or makes the
 * target range, anchors it and prepares its cache.
 */
package pivot;

import app.sheet.CellArea;
import app.sheet.CellPosition;
import app.sheet.CellRange2;
import app.sheet.CellEntry;
import app.sheet.CopyOptions;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import app.sheet.WorkSheet;
import app.sheet.Workbook;

import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.SheetException;

public class PivotLocation implements PivotTableLocation {

    private final Sheet sheet;

    /**
     * Changed in place by the setters and used only as a single-cell anchor of row and column.
     */
    private final CellPosition location;

    /**
     * Sheet the table goes on. When it is null, the text location is empty and the location
     * formula is null.
     */
    private Sheet locationSheet;

    private PivotTableLocation.ELocationType locationType;

    private PivotRangeOptions options;

    private PivotDataSource dataSource;

    /**
     * Parsed entry kept between parseLocation calls and handed back to parseEntry each time.
     */
    private CellEntry existingSheet;

    protected PivotLocation(Sheet sheet, CellPosition location, Sheet worksheet, CellArea dataSource) {

        this.sheet = sheet;
        this.location = location;
        this.locationSheet = worksheet;
        // A given sheet means the table goes on that existing sheet. Otherwise a new sheet is made
        // when the range is applied.
        this.locationType = (this.locationSheet != null) ? PivotTableLocation.ELocationType.eExistingSheet : PivotTableLocation.ELocationType.eNewSheet;

        options = new PivotRangeOptions(this);
        this.dataSource = new PivotDataSource(this.sheet, dataSource);
    }

    protected PivotLocation(PivotRangeImpl pivotRangeImpl) {

        sheet = pivotRangeImpl.getSheet();

        options = new PivotRangeOptions(this);
        // Options and data source are created before readFrom, which loads into both of them.
        this.dataSource = new PivotDataSource(sheet, pivotRangeImpl.getBounds());

        // Placeholder anchor that readFrom replaces with the range's top-left corner.
        location = new CellPosition(-1, -1);
        readFrom(pivotRangeImpl);

    }

    public void getLock() {
        sheet.getLock();
    }

    public void releaseLock() {
        sheet.releaseLock();
    }

    protected final Sheet getSheet() {
        return sheet;
    }

    protected final Workbook getWorkbook() {
        return (Workbook) sheet.getBook();
    }

    @Override
    public PivotSource getDataSourceInfo() {
        getLock();

        PivotDataSource result = dataSource;
        releaseLock();
        return result;

    }

    @Override
    public int getLocationRow() {
        getLock();

        int row = location.getRow();
        releaseLock();
        return row;

    }

    @Override
    public int getLocationColumn() {
        getLock();

        int col = location.getCol();
        releaseLock();
        return col;

    }

    @Override
    public WorkSheet getLocationSheet() {
        getLock();

        Sheet sheet = locationSheet;
        releaseLock();
        return sheet;

    }

    private
    String formatLocation(NumberFormatSettings printSettings) {
        if (locationSheet == null) {
            return "";
        }
        return getWorkbook().getCalcEngine().unparse(getLocationFormula(),
                getWorkbook(),
                null,
                0,
                0,
                printSettings).toString();

    }

    @Override
    public String getLocation() {
        getLock();

        String locationStr = formatLocation(getWorkbook().getGroup().getBasicLocaleInfo(536870912));
        releaseLock();
        return locationStr;

    }

    @Override
    public ResolvableFormula getLocationFormula() {
        getLock();

        ResolvableFormula formula = null;
        if (locationSheet != null) {
            // Both corners are equal, so the formula names a single cell.
            CellRange2 cellRange = new CellRange2(location.getRow(), location.getCol(), location.getRow(), location.getCol());
            formula = getWorkbook().getCalcEngine().areaToFormula(locationSheet, getWorkbook(), cellRange);
        }
        releaseLock();
        return formula;

    }

    @Override
    public String getLocationLocal() {
        getLock();

        String locationStr = formatLocation(getWorkbook().getGroup().getBasicLocaleInfo());
        releaseLock();
        return locationStr;

    }

    @Override
    public PivotTableLocation.ELocationType getLocationType() {
        getLock();

        PivotTableLocation.ELocationType locationType = this.locationType;
        releaseLock();
        return locationType;

    }

    @Override
    public PivotTableOptions getOptions() {
        getLock();

        PivotTableOptions pivotOptions = options;
        releaseLock();
        return pivotOptions;

    }

    @Override
    public void setLocation(WorkSheet worksheet, int row, int col) {
        getLock();

        // A null sheet falls back to the sheet this location belongs to.
        if (worksheet == null) worksheet = getSheet();
        locationSheet = (Sheet) worksheet;
        location.setRow(row);
        location.setCol(col);
        releaseLock();

    }

    public void setLocation(ResolvableFormula formula) throws PivotTableException {
        // The check throws before the lock is taken, so no lock is held on that path.
        if (formula == null) throw new PivotTableException(PivotTableException.eGeneric);
        getLock();

        CellRange2 cellRange = new CellRange2();
        // Only the first row and column of the formula's range are used, so a formula for B3:D9
        // anchors at B3.
        formula.getRange(cellRange);
        setLocation(formula.get3dSheet(), cellRange.getRow1(), cellRange.getCol1());
        releaseLock();

    }

    private
    void parseLocation(String destination, NumberFormatSettings parseSettings) throws SheetException {
        // Parse failures surface as SheetException from parseEntry, and the callers' finally
        // blocks still release the lock.
        existingSheet = getSheet().parseEntry(destination, 0, 0, 1076887553, existingSheet, parseSettings);
        setLocation(existingSheet.getFormula());

    }

    @Override
    public void setLocation(String destination) throws SheetException {
        getLock();

        try {
            parseLocation(destination, getWorkbook().getGroup().getBasicLocaleInfo(536870912));
        } finally {
            releaseLock();
        }

    }

    @Override
    public void setLocationLocal(String destination) throws SheetException {
        getLock();

        try {
            parseLocation(destination, getWorkbook().getGroup().getBasicLocaleInfo());
        } finally {
            releaseLock();
        }

    }

    @Override
    public void setLocationType(PivotTableLocation.ELocationType locationType) {
        getLock();

        this.locationType = locationType;
        releaseLock();

    }

    @Override
    public void setOptions(PivotTableOptions pivotRangeOptionsArg) {
        getLock();
        // The cast means any options object that is not a PivotRangeOptions fails with
        // ClassCastException.
        PivotRangeOptions pivotRangeOptions = (PivotRangeOptions) pivotRangeOptionsArg;
        options = pivotRangeOptions;
        releaseLock();

    }

    /**
     * The source is validated first, so an invalid source fails before any sheet is inserted or
     * any range is touched.
     */
    protected PivotRangeImpl applyPivotRange(PivotRangeImpl oldRange) throws SheetException {
        PivotRangeImpl newRange;
        dataSource.validate();
        Workbook book = getWorkbook();
        if (locationType == PivotTableLocation.ELocationType.eNewSheet) {
            // The new sheet is inserted at index 0, and the table is anchored at row 2, column 0
            // of it.
            book.insertSheets(0, 1);
            locationSheet = (Sheet) book.getSheet(0);
            location.setRow(2);
            location.setCol(0);
        } else {
            Sheet sheet = locationSheet;
            // If the target sheet already has a range with this name, a new table switches to the
            // sheet's default name instead. An edit raises a duplicate-name error when that range
            // is some other range, and passes when it is the range being edited.
            PivotRangeImpl range = sheet.getPivotRangeImpl(new MutableText(options.getName()));
            if (range != null) {
                if (oldRange == null) {
                    options.setName(sheet.getPivotRangeDefaultName(null).toString());
                } else if (range != oldRange) {
                    throw new PivotError(PivotError.eDuplicatePivotRangeName);
                }
            }
        }
        // A range is made when there is none yet or when the table moves to another sheet. The old
        // range's content is copied across with the sheet mapping, then the old range is disposed
        // and the new one is registered on the target sheet.
        if (oldRange == null || locationSheet != oldRange.getSheet()) {
            Workbook workbook = (Workbook) locationSheet.getBook();
            newRange = new PivotRangeImpl(workbook, locationSheet);
            if (oldRange != null) {
                newRange.copy(oldRange, new CopyOptions(locationSheet, oldRange.getSheet()));
                oldRange.die(true);
            }
            newRange.initialize();
            oldRange = newRange;
            Sheet destSheet = locationSheet;
            destSheet.addPivotRange(oldRange);
        }
        // The bounds shrink to the single anchor cell before the cache is prepared.
        oldRange.setBounds(location.getRow(),
                location.getCol(),
                location.getRow(),
                location.getCol());
        // prepareCache returns the range to continue with, and the options and change marks are
        // applied to that returned range.
        PivotRangeImpl preparedRange = dataSource.prepareCache(oldRange);
        options.copyTo(preparedRange);
        preparedRange.markAllChanged();
        return preparedRange;

    }

    protected void readFrom(PivotRangeImpl pivotRangeImpl) {
        // A null range leaves every setting unchanged. A range that is read in is always treated
        // as an existing-sheet placement.
        if (pivotRangeImpl != null) {
            CellRange2 cellRange = pivotRangeImpl.getBounds();
            location.setRow(cellRange.getRow1());
            location.setCol(cellRange.getCol1());
            locationSheet = pivotRangeImpl.getSheet();
            locationType = PivotTableLocation.ELocationType.eExistingSheet;
            dataSource.loadFromRange(pivotRangeImpl);
            options.copyFrom(pivotRangeImpl);
        }
    }

}
