/*
 * Filters in place by hiding database rows the producer did not select instead of copying records
 * out. Its filter info names the database region as the extract region too, and done() walks the
 * ascending result rows in runs, hiding the gaps before, between and after them.
 */
package app.filter;

import app.sheet.CellRange2;
import app.sheet.CellRegion;
import app.sheet.FormulaException;
import app.sheet.Sheet;

import sheet.core.SharedContext;
import sheet.core.SheetException;

public class RowHidingFilter extends AdvancedFilter {
	/**
	 * When set, done() also unhides every selected run; otherwise selected rows keep their current
	 * hidden state.
	 */
	private boolean showRows;

	protected void setShowRows(final boolean flag) {
		showRows = flag;
	}

	@Override
	public FilterInfo getFilterInfo(final boolean flag,
			final boolean flag1) {
		final FilterInfo filterinfo = getCachedFilterInfo();
		filterinfo.initFromRegions(this, getDatabaseRegion(),
				getCriteriaRegion(), getDatabaseRegion(), flag, flag1);
		return filterinfo;
	}

	@Override
	protected void validate(final FilterInfo filterinfo)
			throws FormulaException {
		// Unlike the base class, marks data as extracted before checking, and throws
		// FormulaException on failure.
		setDataWasExtracted(true);
		final CellRegion cellregion = filterinfo.getDBRegion();
		final CellRegion cellregion1 = filterinfo.getCriteriaRegion();
		final SharedContext sharedcontext = cellregion.m_sheet != null
				? cellregion.m_sheet.m_book.getGroup() : null;
		if (cellregion.m_sheet == null || cellregion1.m_sheet == null
				|| sharedcontext == null
				|| sharedcontext != cellregion1.m_sheet.m_book.getGroup())
			throw new FormulaException(FormulaException.eGeneric);
		else
			return;
	}

  @Override
  public void done(int rows, int[] results)
    throws SheetException
  {
    final Sheet db = getDatabaseRegion().m_sheet;
    final CellRange2 databaseRange = getDatabaseRegion().getArea(0);
    int endRow = databaseRange.getRow1();
    // Example: header row 0, data rows 1..6, results [2,3,5]: hides 1, keeps 2..3, hides 4, keeps
    // 5, and the check after the loop hides 6.
    for (int row = 0; row < rows; row++) {
      final int startHiddenRow = results[row];
      if (startHiddenRow != endRow + 1)
        db.setRowHidden(endRow + 1, startHiddenRow - 1, true);
      int j = row + 1;
      int k = startHiddenRow;
      // Consumes following results that continue the run by moving row forward, so each run is
      // handled once.
      while ((j < rows) && (k + 1 == results[j])) {
        k++; row = j++;
      }
      if (showRows)
        db.setRowHidden(startHiddenRow, k, false);
      endRow = k;
    }

    if (endRow != databaseRange.getRow2())
      db.setRowHidden(endRow + 1, databaseRange.getRow2(), true);

    setRowsSelected(rows);
    setDataWasExtracted(rows < databaseRange.getNrRows() - 1);
  }
}
