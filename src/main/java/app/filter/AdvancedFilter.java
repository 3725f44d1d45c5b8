/*
 * Runs an advanced filter over a spreadsheet database range and copies the selected records into
 * an extract range. The set and setLocal methods turn range text into single-area regions.
 * extract() packs the three regions into a reused FilterInfo, checks that database and criteria
 * share a context, and hands it to a lazily created FilterProducer, which reports chosen database
 * rows back through done() on this object. done() matches extract header labels to database header
 * columns, clears the old output, and copies each chosen row's matching columns beneath the
 * extract header. Subclasses override validate and done to hide rows or intersect results instead.
 */
package app.filter;

import app.sheet.CellRange2;
import app.sheet.CellRegion;
import app.sheet.DataCache;
import app.sheet.FilterSource;
import app.sheet.SheetEditException;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import app.sheet.WorkSheet;

import sheet.core.CellValue;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringComparator;
import sheet.core.StringException;

public class AdvancedFilter implements FilterSource, FilterResultListener {
	/**
	 * Scratch ranges reused by done() for every copyRange call, so each call overwrites them.
	 */
	private final CellRange2 sourceRange;
	private final CellRange2 targetRange;
	private CellRegion databaseRegion;
	private CellRegion criteriaRegion;
	private CellRegion extractRegion;
	private FilterProducer filterProducer;
	/**
	 * A single FilterInfo refilled and returned by extract() and both getFilterInfo overloads; a
	 * caller holding it sees it change on the next such call.
	 */
	private FilterInfo cachedFilterInfo;
	private String databaseRange;
	private String criteriaRange;
	private String extractRange;
	/**
	 * For each extract column, the database column its header matched, or -1; after run grouping
	 * only the slots that start a run are read.
	 */
	private int[] matchedCols;
	/**
	 * Allocated length of matchedCols and runLengths; they only grow, so entries past the current
	 * extract width are leftovers from wider calls.
	 */
	private int matchCapacity;
	private int[] runLengths;
	private int fieldCount;
	private int rowsSelected;
	private StringComparator[] comparators;
	private int numComparatorsUsed;
	/**
	 * Read only in done(): when set, an extract header row with no cells is first filled from the
	 * database header row.
	 */
	private boolean useFilterProducer;
	/**
	 * Cleared by validate and read through dataWasExtracted(); subclasses change it through
	 * setDataWasExtracted.
	 */
	private boolean dataExtracted;

	public AdvancedFilter(){
		cachedFilterInfo = new FilterInfo();
		comparators = null;
		databaseRange = null;
		criteriaRange = null;
		extractRange = null;
		databaseRegion = new CellRegion();
		criteriaRegion = new CellRegion();
		extractRegion = new CellRegion();
		matchedCols = null;
		matchCapacity = 0;
		runLengths = null;
		sourceRange = new CellRange2();
		targetRange = new CellRange2();
		useFilterProducer = false;
		dataExtracted = false;
	}
	/**
	 * Same as the default constructor except for the header-copy switch used in done().
	 */
	public AdvancedFilter(final boolean useFilterProducer){
		cachedFilterInfo = new FilterInfo();
		comparators = null;
		databaseRange = null;
		criteriaRange = null;
		extractRange = null;
		databaseRegion = new CellRegion();
		criteriaRegion = new CellRegion();
		extractRegion = new CellRegion();
		matchedCols = null;
		matchCapacity = 0;
		runLengths = null;
		sourceRange = new CellRange2();
		targetRange = new CellRange2();
		this.useFilterProducer = useFilterProducer;
		dataExtracted = false;
	}

	/**
	 * Rejects the request unless both the database and criteria regions have a sheet and those
	 * sheets' books return the same non-null group; dataExtracted is reset first, so a failed
	 * check leaves it false.
	 */
	protected void validate(final FilterInfo filterinfo) throws StringException {
		dataExtracted = false;
		final CellRegion cellregion = filterinfo.getDBRegion();
		final CellRegion cellregion1 = filterinfo.getCriteriaRegion();
		final SharedContext sharedcontext = cellregion.m_sheet != null
				? cellregion.m_sheet.m_book.getGroup() : null;
		if (cellregion.m_sheet == null || cellregion1.m_sheet == null
				|| sharedcontext == null
				|| sharedcontext != cellregion1.m_sheet.m_book.getGroup())
			throw new StringException(StringException.eGeneric);
		else
			return;
	}

	@Override
	public void extract(final FilterInfo filterinfo) throws SheetException {
		validate(filterinfo);
		// Saved before and restored after the producer call, so a change made during it through
		// setNumComparatorsUsed does not outlast this extract.
		final int i = numComparatorsUsed;
		// Passes this object as the listener, so the producer's results arrive in done() or a
		// subclass override of it.
		getFilterProducer().extract(this, filterinfo);
		numComparatorsUsed = i;
	}

	public int getNumComparatorsUsed() {
		return numComparatorsUsed;
	}

	public void setNumComparatorsUsed(final int i) {
		numComparatorsUsed = i;
	}

	public int getNumComparators() {
		return comparators != null ? comparators.length : 0;
	}

	public StringComparator getComparator(final int i) {
		// No bounds or null check: comparators must have been set and i must be below
		// getNumComparators().
		return comparators[i];
	}

	public StringComparator[] getComparators() {
		return comparators;
	}

	public void setComparators(final StringComparator[] astringcomparator) {
		comparators = astringcomparator;
	}

	protected final CellRegion getDatabaseRegion() {
		return databaseRegion;
	}

	protected final CellRegion getCriteriaRegion() {
		return criteriaRegion;
	}

	protected final int getFieldCount() {
		return fieldCount;
	}

	protected final int setFieldCount(final int i) {
		return fieldCount = i;
	}

	protected final void setCriteriaRange(final String s) {
		criteriaRange = s;
	}

	protected final void setDatabaseRange(final String s) {
		databaseRange = s;
	}

	protected FilterInfo getCachedFilterInfo() {
		return cachedFilterInfo;
	}

	@Override
	public FilterInfo getFilterInfo(final boolean flag,
			final boolean flag1) {
		// The two flags become the info's function and uniqueRecords values; fixedValues is
		// cleared and the value fields are left untouched.
		cachedFilterInfo.initFromRegions(this, databaseRegion,
				criteriaRegion, extractRegion, flag, flag1);
		return cachedFilterInfo;
	}

	@Override
	public FilterInfo getFilterInfo(final CellValue cellvalue,
			final CellValue cellvalue1, final int i, final boolean flag) {
		// Builds a fixed-values request in which criteria and extract both repeat the database
		// region; i is stored as the column and flag as join.
		cachedFilterInfo.initFromValues(this, databaseRegion,
				cellvalue, cellvalue1, i, flag);
		return cachedFilterInfo;
	}

	public FilterProducer getFilterProducer() {
		// Created on first use from the calc engine of the database sheet's book, so a database
		// range must be set before the first call; later calls reuse it even if the database is
		// moved to another book.
		if (filterProducer == null)
			filterProducer = databaseRegion.m_sheet.m_book
					.getCalcEngine().createFilterProducer();
		return filterProducer;
	}

  public void extract()
    throws SheetException
  {
    // Both flags false, so function and uniqueRecords are off for this run.
    cachedFilterInfo.initFromRegions(this, databaseRegion, criteriaRegion, extractRegion, false, false);
    extract(cachedFilterInfo);
  }

  public int getCountLastRowsSelected()
  {
    return rowsSelected;
  }

  protected void setRowsSelected(int rows)
  {
    rowsSelected = rows;
  }

  public boolean dataWasExtracted()
  {
    return dataExtracted;
  }

  protected void setDataWasExtracted(boolean flag)
  {
    dataExtracted = flag;
  }

  public String getCriteriaRange() { return criteriaRange; }
  public String getDatabaseRange() { return databaseRange; }
  public String getExtractRange() { return extractRange; }

  public void setCriteria(WorkSheet sheet, String criteria) throws SheetException
  {
    // Passes a fixed argument to getBasicLocaleInfo; setCriteriaLocal differs only in using the
    // no-argument form.
    applyCriteria((Sheet)sheet, criteria, sheet.getBook().getGroup().getBasicLocaleInfo(536870912));
  }

  public void setCriteriaLocal(WorkSheet sheet, String criteria) throws SheetException
  {
    applyCriteria((Sheet)sheet, criteria, sheet.getBook().getGroup().getBasicLocaleInfo());
  }

  private void applyCriteria(Sheet sheet, String criteria, NumberFormatSettings nfs) throws SheetException {
    // Clears the old criteria first, so null or empty text leaves no criteria sheet and an empty
    // range string.
    criteriaRegion.m_sheet = null;
    criteriaRange = "";
    if ((criteria == null) || (criteria.length() == 0)) return;
    criteriaRegion = copyRange(sheet, criteria, nfs);
    // The range text is stored only after the region passes the single-area check.
    if (criteriaRegion.getAreaCount() != 1) throw new SheetException((short)14);
    criteriaRange = criteria;
  }

  public void setDatabase(WorkSheet sheet, String database) throws SheetException
  {
    // Same locale choice as setCriteria; clear() does the parsing and single-area check for the
    // database.
    clear((Sheet)sheet, database, sheet.getBook().getGroup().getBasicLocaleInfo(536870912));
  }

  public void setDatabaseLocal(WorkSheet sheet, String database) throws SheetException
  {
    clear((Sheet)sheet, database, sheet.getBook().getGroup().getBasicLocaleInfo());
  }

  private void clear(Sheet sheet, String database, NumberFormatSettings nfs)
    throws SheetException
  {
    databaseRegion.m_sheet = null;
    databaseRange = "";
    if ((database == null) || (database.length() == 0)) return;
    databaseRegion = copyRange(sheet, database, nfs);
    if (databaseRegion.getAreaCount() != 1) throw new SheetException((short)14);
    databaseRange = database;
  }

  public void setExtract(WorkSheet sheet, String extract) throws SheetException
  {
    compare((Sheet)sheet, extract, sheet.getBook().getGroup().getBasicLocaleInfo(536870912));
  }

  public void setExtractLocal(WorkSheet sheet, String extract) throws SheetException
  {
    compare((Sheet)sheet, extract, sheet.getBook().getGroup().getBasicLocaleInfo());
  }

  /**
   * Same reset, parse and single-area check as applyCriteria, applied to the extract region.
   */
  private void compare(Sheet sheet, String extract, NumberFormatSettings nfs) throws SheetException {
    extractRegion.m_sheet = null;
    extractRange = "";
    if ((extract == null) || (extract.length() == 0)) return;
    extractRegion = copyRange(sheet, extract, nfs);
    if (extractRegion.getAreaCount() != 1) throw new SheetException((short)14);
    extractRange = extract;
  }

  /**
   * Evaluates the range text as a formula anchored at row 0, column 0 of the given sheet; it must
   * yield a region on a sheet of the same book, otherwise SheetException code 7 is thrown.
   */
  CellRegion copyRange(Sheet sheet, String range, NumberFormatSettings nfs) throws SheetException {
    DataCache dc = sheet.m_book.getCalcEngine().evaluate(range, sheet, 0, 0, false, nfs);
    CellRegion region = new CellRegion();
    if ((!dc.getRegion(region)) || (region.m_sheet == null) || (region.m_sheet.getBook() != sheet.getBook())) throw new SheetException((short)7); return region;
  }

  /**
   * Returns the first database column, scanning left to right along the header row, whose text
   * cell compares equal under the group's comparison; with headers Name, Age, Name in columns
   * 2..4, the text Name gives 2.
   */
  public static int match(MutableText text, Sheet db, CellRange2 databaseRange)
  {
    int row1 = databaseRange.getRow1();
    int col2 = databaseRange.getCol2();
    int col1 = databaseRange.getCol1();
    for (int col = col1; col <= col2; col++) {
      SheetCell cell = db.getCell(row1, col);
      if ((cell != null) && (cell.isText()) && 
        (text.compare(db.getBook().getGroup(), cell.m_text) == 0)) return col;
    }
    return -1;
  }

  @Override
  public void done(final int rows, final int[] results) throws SheetException
  {
    // Only area 0 of each region is used; the setters accept only single-area regions.
    final CellRange2 databaseRange = databaseRegion.getArea(0);
    final Sheet db = databaseRegion.m_sheet;
    final SharedContext ctx = db != null ? db.getBook().getGroup() : null;
    final int row1 = databaseRange.getRow1();
    final int col1 = databaseRange.getCol1();
    final int col2 = databaseRange.getCol2();

    final CellRange2 extractRange = extractRegion.getArea(0);
    final Sheet extract = extractRegion.m_sheet;
    // Output goes ahead only when both regions have sheets whose books share the same non-null
    // group; otherwise StringException.
    if ((db != null) && (extract != null) && (db.getBook().getGroup() != null) && (ctx == extractRegion.m_sheet.m_book.getGroup())) {
      final int row2 = extractRange.getRow1();
      int row3 = extractRange.getRow2();
      int col3 = extractRange.getCol1();
      int col4 = extractRange.getCol2();
      // A single-cell extract is widened to the database width: database columns 2..5 and an
      // extract cell at column 10 give col4 = 10 + 5 - 2 = 13, four columns.
      if (extractRange.isSingleCell()) {
        col4 = col3 + col2 - col1;
      }
      final int size = col4 + 1 - col3;
      // A one-row extract range gets the constant 1073741823 as its last row, which then bounds
      // both the clear and the row clamp below.
      if (row3 == row2) {
        row3 = 1073741823;
      }
      if (useFilterProducer) {
        boolean emptyExtractRow = true;
        for (int col = col3; col <= col4; col++) {
          if (extract.getCell(row2, col) != null) {
            emptyExtractRow = false;
            break;
          }
        }
        if (emptyExtractRow) {
          sourceRange.set(row2, col3, row2, col4);
          targetRange.set(row1, col1, row1, col2);
          extract.copyRange(sourceRange, db, targetRange, null, (short)0, false, (short)6, false);
        }
      }
      // Everything below the extract header within the output columns is cleared before rows are
      // written, so a shorter result leaves no stale rows.
      extract.clear(row2 + 1, col3, row3, col4, false, (short)0, (short)7, false);

      // Arrays only grow; a narrower extract reuses them and ignores entries at index size and
      // beyond.
      if (size > matchCapacity) {
        matchedCols = new int[size];
        runLengths = new int[size];
        matchCapacity = size;
      }
      int col = col3;
      // Header cells that are not text or match no database header get -1 and receive no data.
      for (int i = 0; col <= col4; ++i, ++col) {
        final SheetCell cell = extract.getCell(row2, col);
        if ((cell != null) && (cell.isText()))
          matchedCols[i] = match(cell.m_text, db, databaseRange);
        else
          matchedCols[i] = -1;
      }
      // Group extract columns into runs that map onto consecutive database columns.
      int startIdx = 0;
      // Afterwards runLengths[k] is the length of a run starting at extract index k and 0
      // elsewhere. For matchedCols [3,4,7,-1,5]: index 0 starts a run, 4 follows 3 so it grows to
      // 2, 7 breaks it and starts a run at 2, -1 at 3 is skipped so index 4 starts fresh, and 5
      // starts a run, giving runLengths [2,0,1,0,1].
      for (int idx = 0; idx < size; idx++) {
        if (idx == startIdx) {
          if (matchedCols[idx] == -1) {
            runLengths[startIdx] = 0;
          } else {
            runLengths[startIdx] = 1;
          }
        }
        else if ((matchedCols[idx] >= 0) && (matchedCols[idx] == matchedCols[(idx - 1)] + 1)) {
          runLengths[startIdx]++;
          runLengths[idx] = 0;
        } else if (matchedCols[idx] == -1) {
          // Moves startIdx past idx, blanking each skipped slot to length 0 and column -1, so the
          // next column begins a new run.
          if (startIdx + 1 <= idx)
            do {
              startIdx++;
              runLengths[startIdx] = 0;
              matchedCols[startIdx] = -1;
            }while (startIdx + 1 <= idx);
          startIdx++;
        }
        else {
          // Moves startIdx up to idx, blanking skipped slots, and then opens a new run of length 1
          // at idx.
          if (startIdx + 1 < idx) {
            do
            {
              startIdx++;
              runLengths[startIdx] = 0;
              matchedCols[startIdx] = -1;
            }
            while (startIdx + 1 < idx);
          }
          startIdx++;
          runLengths[startIdx] = 1;
        }
      }
      // Result rowi lands on extract row row2 + 1 + rowi. If that overruns row3 only the rows that
      // fit are written: row2 = 10, row3 = 11, rows = 3 gives r1 = 13, clamped to 11 with rowi =
      // 1, so only results[0] is copied.
      int r1 = row2 + rows;
      int rowi = rows;
      if (r1 > row3) {
        rowi -= r1 - row3;
        r1 = row3;
      }
      // Walks results and extract rows from the bottom up, and extract columns from right to left,
      // so col21 always equals col3 + k.
      while (rowi-- > 0) {
        int col21 = col4;
        int k = size;
        while (k-- > 0) {
          final int ci = runLengths[k];
          if (ci > 0) {
            sourceRange.set(r1, col21, r1, col21 + ci - 1);
            // Pairs extract columns col21 onward with the same-width span of database columns
            // starting at matchedCols[k] in database row results[rowi]; a run of length 2 moves
            // two adjacent cells in one copy.
            targetRange.set(results[rowi], matchedCols[k], results[rowi], matchedCols[k] + ci - 1);
            extract.copyRange(sourceRange, db, targetRange, null, (short)0, false, (short)6, false);
          }
          col21--;
        }
        r1--;
      }
      if (r1 > row3) {
        throw new SheetEditException(SheetEditException.ePasteOverflowsSheet);
      }
      // Stores the count the producer reported, which getCountLastRowsSelected returns.
      rowsSelected = rows;
    }
    else {
      throw new StringException(StringException.eGeneric);
    }
  }
}
