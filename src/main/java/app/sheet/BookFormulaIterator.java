package app.sheet;

/**
 * Iterates over the cells of all sheets of a book and, unless only cells
 * are requested, over its defined names and validation rules.
 */
public final class BookFormulaIterator {

    private Workbook book;
    private boolean cellsOnly;

    /**
     * The -1 counts make next() return false if it is called before first().
     */
    private int sheetCount = -1;
    private int validationRuleIndex;
    private int definedNameIndex;
    private int sheetIndex;
    private int validationRuleCount = -1;
    private Sheet sheet;
    private DefinedName definedName;
    private int definedNameCount = -1;
    FormulaHolder formulaContainer;

    // Create one once and reuse.
    private SheetFormulaIterator cellIterator = new SheetFormulaIterator();


    /**
     * Returns the sheet which contains the currently iterated item or null.
     */
    public Sheet getSheet() {
        // For a defined name, the sheet is the name's m_sheet, which can be null.
        return sheet != null ? sheet : definedName != null ? definedName.m_sheet : null;
    }

    /**
     * Returns the current cell or null if the current item is not a sheet cell.
     *
     * @see #getRow()
     * @see #getCol()
     */
    public SheetCell getCell() {
        return sheet != null ? cellIterator.getCell() : null;
    }

    /**
     * Returns the current row index or -1 if the current item is not a sheet cell.
     * @return Row index 0-based.
     * 
     @see #getCol()
    */
    public int getRow() {
        return getCell() != null ? cellIterator.getRow() : -1;
    }

    /**
     * Returns the current col index or -1 if the current item is not a sheet cell.
     * @return 0-based column index.
     *
     * @see #getRow()
    */
    public int getCol() {
        return getCell() != null ? cellIterator.getCol() : -1;
    }

    /**
     * Returns the current formula container.
     */
    public FormulaHolder getFormulaContainer() {
        return sheet != null ? cellIterator.getFormulaContainer() : formulaContainer;
    }

    /**
     * Prepares (initializes) this iterator and moves to the first item.
     * @return true, if the first item was found, else false.
     */
    public boolean first(Workbook book, boolean cellsOnly) {
        this.book                 = book;
        // When cellsOnly is true, defined names and validation rules are skipped.
        this.cellsOnly            = cellsOnly;

        sheetCount                = book.getSheetCount();
        sheetIndex                = -1;
        definedNameCount          = book.getDefinedNameCount();
        definedNameIndex          = -1;
        validationRuleCount       = book.getValidationRuleCount();
        validationRuleIndex       = -1;

        return next();
    }

    /**
     * Proceeds the iteration to the next available item.
     * @return true, if a next item was found, else false.
     */
    public boolean next() {
        if (sheetIndex < sheetCount) {
            if (cellIterator.next()) { 
                return true; 
            }
            // Sheets on which cellIterator.first finds nothing are skipped.
            while (++sheetIndex < sheetCount) {
                sheet = book.getSheetImpl(sheetIndex);
                if (cellIterator.first(sheet, cellsOnly)) { 
                    return true; 
                }
            }
        }

        // After the sheet phase, sheetIndex equals sheetCount, so later calls go straight to names
        // and rules. A null sheet makes getCell, getRow and getCol return null or -1.
        sheet = null;

        if (!cellsOnly) {
            while (++definedNameIndex < definedNameCount) {
                definedName = book.getDefinedName(definedNameIndex);
                // formulaContainer is assigned before the null check, and null entries are
                // skipped.
                formulaContainer = definedName;
                if (definedName != null) {
                    return true;
                }
            }

            definedName = null;
            while (++validationRuleIndex < validationRuleCount) {
                if ((formulaContainer = book.getValidationRule(validationRuleIndex)) != null) {
                    return true;
                }
            }
        }

        return false;
    }
}
