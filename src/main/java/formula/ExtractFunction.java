/*
 * Runs an advanced filter over a database range. The criteria come either from one or two fixed
 * values or from a criteria range whose first row holds column headers, and they are turned into a
 * grid of matchers. Each grid row is a group whose matchers must all succeed, and a database row
 * is kept when any group succeeds; optionally it must also differ from the rows already kept. The
 * row numbers that are kept go to a listener. The matcher grid and the row buffer stay in fields
 * and only grow, so one instance can be reused.
 */
package formula;

import app.filter.AdvancedFilter;
import app.filter.FilterInfo;
import app.filter.FilterProducer;
import app.filter.FilterResultListener;
import app.sheet.CellRange2;
import app.sheet.CellRegion;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import app.sheet.SheetEditException;
import sheet.core.CellValue;
import sheet.core.CodedError;
import sheet.core.CollatorOptions;
import sheet.core.CopyableBase;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.SheetException;
import sheet.core.SortedList;
import sheet.core.StringException;

public class ExtractFunction extends CopyableBase implements FilterProducer
{
	/**
	 * Matcher grid indexed by group row, then by column; each row in use ends with a cleared
	 * matcher.
	 */
	private FilterCriteriaMatcher[][] criteriaCells;
	/**
	 * fixedRowCount is the number of grid rows the current filter uses; the other two give the
	 * allocated size, which can be larger.
	 */
	private int fixedRowCount, criteriaRowCount, criteriaColCount;
	/**
	 * Sheet row numbers of the kept rows; only the first matchCount entries belong to the current
	 * run, and the rest may be left over from earlier runs.
	 */
	private int[] matchedRows;
	private int matchedRowCapacity, matchCount;

	public void extract(FilterResultListener filterResultListener,
			FilterInfo filterInfo) throws SheetException {
		AdvancedFilter advancedFilter = filterInfo.getDB();

		// buildCriteria sets the database's comparator count to zero, so the earlier count is
		// saved here and restored after the listener has run.
		int numComparatorsUsed = advancedFilter.getNumComparatorsUsed();

		buildCriteria(filterInfo);
		collectMatchingRows(filterInfo);

		filterResultListener.done(matchCount, matchedRows);

		advancedFilter.setNumComparatorsUsed(numComparatorsUsed);
	}

	private boolean isBlankValue(CellValue hs) {
		return (hs == null || hs.isEmpty() || (hs.isText() && hs.m_text
				.isEmpty()));
	}

	// convert the value buffers into criteria lists
	private void buildCriteria(FilterInfo filterInfo) throws CodedError,
			StringException {
		filterInfo.getDB().setNumComparatorsUsed(0);

		boolean isJoin = filterInfo.isJoin();
		CellRegion criteriaRegion = filterInfo.getCriteriaRegion();
		CellValue value1 = filterInfo.getValue1();
		CellValue value2 = filterInfo.getValue2();

		if (filterInfo.isFixedValues()) {
			// With a join, the two values sit side by side in one group and both must match;
			// without one, each value gets its own group row and either may match. For example, no
			// join and a blank second value gives 1 row and 1 column, and the dummy column raises
			// that to 2.
			int nRows = (isJoin) ? 1 : isBlankValue(value2) ? 1 : 2;
			int nColumns = (isJoin) ? isBlankValue(value2) ? 1 : 2 : 1;

			nColumns++; // Dummy last column

			ensureCriteriaSize(filterInfo, nRows, nColumns);

			fixedRowCount = nRows;

			// Clearing index nColumns - 1 gives every allocated row an end marker, even when an
			// earlier run left the grid wider.
			for (int r = 0; r < criteriaCells.length; r++)
				criteriaCells[r][nColumns - 1].clear();

			FilterCriteriaMatcher gc = criteriaCells[0][0];
			gc.clear();

			if (!isBlankValue(value1)) {
				// Both fixed values are compared against the single column the filter info names.
				gc.initFromValue(criteriaRegion.m_sheet, value1,
						(short) filterInfo.getColumn(), true);
			}

			if (!isBlankValue(value2)) {
				gc = (isJoin) ? criteriaCells[0][1] : criteriaCells[1][0];
				gc.clear();
				gc.initFromValue(criteriaRegion.m_sheet, value2,
						(short) filterInfo.getColumn(), true);
			}
		} else {
			CellRegion db = filterInfo.getDBRegion();
			CellRange2 criteriaArea = criteriaRegion.getArea(0);
			CellRange2 dbArea = db.getArea(0);

			// Initialize the criteria from an actual range
			Sheet criteriaSheet = criteriaRegion.m_sheet;
			Sheet dbSheet = db.m_sheet;

			int cRow1 = criteriaArea.getRow1();
			int cRow2 = criteriaArea.getRow2();
			int cCol1 = criteriaArea.getCol1();
			int cCol2 = criteriaArea.getCol2();
			// The header row is not counted: criteria rows 4 to 6 give 2 groups, and columns 2 to
			// 3 give 2 matchers plus the dummy column.
			int nRows = cRow2 - cRow1;
			int nColumns = (cCol2 + 1) - cCol1;
			int dbRow1 = dbArea.getRow1();
			int dbCol1 = dbArea.getCol1();

			ensureCriteriaSize(filterInfo, nRows, nColumns + 1); // Add 1 for
																	// dummy
																	// column

			for (int r = cRow1 + 1; r <= cRow2; r++) {
				int gcIndex = 0;
				for (int c = cCol1; c <= cCol2; c++) {
					SheetCell cell = criteriaSheet.getCell(r, c);
					// Empty criteria cells are skipped without using a grid slot, so the matchers
					// after them in the row move left.
					if (cell == null)
						continue;

					FilterCriteriaMatcher gc = criteriaCells[r - (cRow1 + 1)][gcIndex];

					int match = -1;
					boolean needGroupPattern = false;
					SheetCell firstRowCell = criteriaSheet.getCell(cRow1, c);

					if (!filterInfo.isFunction()) {
						// With no text header, the matcher is tied to the criteria column's own
						// index.
						if (firstRowCell == null || !firstRowCell.isText()) {
							match = c;
							needGroupPattern = true;
						} else {
							needGroupPattern = true;

							match = AdvancedFilter.match(
									firstRowCell.m_text, dbSheet, dbArea);

							// A header that does not match is accepted only when the extract
							// region is the database region itself; the slot then gets a default
							// matcher with no value.
							if (match == -1) {
								if (db.equals(filterInfo
										.getExtractRegion())) {
									gc.initFromValueDefault(criteriaSheet,
											null, (short) c);
									gcIndex++;
									continue;
								} else
									throw new CodedError(
											SheetEditException.eBadExtractRange);
							}
						}
					} else // function
					{
						if (firstRowCell != null && firstRowCell.isText()) {
							match = AdvancedFilter.match(
									firstRowCell.m_text, dbSheet, dbArea);
							if (match != -1) {
								if (cell.isFormula() && dbSheet.m_bLotusEvaluation)
									needGroupPattern = true;
							} else // CRITERIA GIVEN AS A CONSTANT
							{
								if (cell.isFormula())
									needGroupPattern = true;
								else {
									// A constant criterion with no matching header is not tested
									// per row. When m_bLotusEvaluation is off, text, an error, or
									// a number or logical equal to zero makes this group unable to
									// match; every other constant is skipped.
									if (!dbSheet.m_bLotusEvaluation) {
										if (cell.isText()
												|| ((cell.isNumber() || cell
														.isLogical()) && cell.m_nNumber == 0)
												|| cell.isError()) {
											gc.clear();
											gc.markNoMatch();
											gcIndex++;
										}
									}
									continue;
								}
							}
						} else // CRITERIA GIVEN AS A CONSTANT
						{
							if (cell.isFormula())
								needGroupPattern = true;
							else {
								if (!dbSheet.m_bLotusEvaluation) {
									if (cell.isText()
											|| ((cell.isNumber() || cell
													.isLogical()) && cell.m_nNumber == 0)
											|| cell.isError()) {
										gc.clear();
										gc.markNoMatch();
										gcIndex++;
									}
								}
								continue;
							}
						}
					}

					// A formula criterion is turned back into text using the sheet's basic locale
					// settings and parsed again against the database sheet, anchored at its first
					// data row and first column.
					if (needGroupPattern && cell.isFormula()) {
						gc.clear();
						NumberFormatSettings ni = dbSheet.m_book.getGroup()
								.getBasicLocaleInfo(536870912);

						MutableText st = criteriaSheet.unparse(cell, r, c, ni);
						gc
								.initFromReference(
										dbSheet.m_book.getCalcEngine().parse(
												st, dbSheet.m_book, dbSheet,
												dbRow1 + 1, dbCol1, 12288, null,
												ni), (short) match);
						gcIndex++;
					} else if (cell.isText() || cell.isNumber()
							|| cell.isLogical() || cell.isError()) {
						gc.initFromValueDefault(criteriaSheet, cell,
								(short) match);
						gcIndex++;
					}
				}
				// The slot after the last matcher used is cleared, which marks where this row's
				// matchers end.
				criteriaCells[r - (cRow1 + 1)][gcIndex].clear();
			}

			fixedRowCount = nRows;
		}
	}

	// Expand the number of grouping criteria and groups
	private void ensureCriteriaSize(FilterInfo filterInfo, int nRows,
			int nColumns) {
		// New rows are built at least as wide as the current rows, so every row keeps the same
		// length.
		int sizeColumns = Math.max(nColumns, criteriaColCount);

		if (nRows > criteriaRowCount) {
			FilterCriteriaMatcher[][] newGCs = new FilterCriteriaMatcher[nRows][];

			if (criteriaRowCount > 0)
				System.arraycopy(criteriaCells, 0, newGCs, 0, criteriaRowCount);

			for (int r = criteriaRowCount; r < nRows; r++) {
				FilterCriteriaMatcher[] gcRow = new FilterCriteriaMatcher[sizeColumns];
				newGCs[r] = gcRow;

				for (int c = 0; c < sizeColumns; c++) {
					if (filterInfo.isFunction())
						gcRow[c] = new ReferenceLinker(filterInfo.getDB(),
								filterInfo.getDBRegion().m_sheet.m_book
										.getGroup());
					else
						gcRow[c] = new FilterCriteriaMatcher(filterInfo.getDB(),
								filterInfo.getDBRegion().m_sheet.m_book
										.getGroup());
				}
			}

			criteriaCells = newGCs;
		}

		// Only the rows that existed before this call are widened, because rows added above
		// already have sizeColumns entries; that is why criteriaRowCount is updated last.
		if (nColumns > criteriaColCount) {
			for (int r = 0; r < criteriaRowCount; r++) {
				FilterCriteriaMatcher[] newGCRow = new FilterCriteriaMatcher[nColumns];

				if (criteriaColCount > 0)
					System.arraycopy(criteriaCells[r], 0, newGCRow, 0,
							criteriaColCount);

				for (int c = criteriaColCount; c < nColumns; c++) {
					if (filterInfo.isFunction())
						newGCRow[c] = new ReferenceLinker(filterInfo.getDB(),
								filterInfo.getDBRegion().m_sheet.m_book
										.getGroup());
					else
						newGCRow[c] = new FilterCriteriaMatcher(filterInfo.getDB(),
								filterInfo.getDBRegion().m_sheet.m_book
										.getGroup());
				}

				criteriaCells[r] = newGCRow;
			}

			criteriaColCount = nColumns;
		}

		if (nRows > criteriaRowCount) {
			criteriaRowCount = nRows;
		}
	}

	private void collectMatchingRows(FilterInfo filterInfo) {
		CellRange2 extract = filterInfo.getDBRegion().getArea(0);
		Sheet extractSheet = filterInfo.getDBRegion().m_sheet;

		int extractRow1 = extract.getRow1();
		int extractRow2 = extract.getRow2();
		int extractCol1 = extract.getCol1();
		int extractCol2 = extract.getCol2();
		SortedList uniqueValues = null;

		// The header row is excluded: a database range over rows 10 to 15 gives 5 data rows, 11
		// through 15.
		int rowCount = extractRow2 - extractRow1;

		matchCount = 0;

		// The buffer is replaced only when it is too small, so a larger earlier buffer is reused.
		if (rowCount > matchedRowCapacity) {
			matchedRows = new int[rowCount];
			matchedRowCapacity = rowCount;
		}

		if (filterInfo.isUniqueRecords()) {
			// Kept rows are recorded as comparators over the database columns, held in a sorted
			// list collated with the workbook group's settings.
			uniqueValues = new SortedList(RowCellComparator.class);
			uniqueValues.setSorted(true, false, new CollatorOptions(extractSheet.m_book
							.getGroup()));
		}

		for (int r = extractRow1 + 1; r <= extractRow2; r++) {
			boolean match = false;
			// Groups are tried in order and the first one that fully matches decides, so a row is
			// recorded at most once.
			for (int g = 0; !match && g < fixedRowCount; g++) {
				match = true;
				FilterCriteriaMatcher[] criteriaRow = criteriaCells[g];

				// The matchers within a group are combined with AND and stop at the first failure.
				for (int c = 0; match && criteriaRow[c].getOperator() != -1; c++)
					match = criteriaRow[c].matches(r, extractCol1, extractSheet);

				if (!match)
					continue; // Try next group

				boolean uniqueRecord = true;

				// If unique records are to be enumerated, check this row
				// against the previous ones
				if (uniqueValues != null) {
					RowCellComparator uniquenessTester = new RowCellComparator(
							filterInfo.getDBRegion().m_sheet, r,
							extractCol1, extractCol2);
					int matchedIndex = uniqueValues
							.findItem(uniquenessTester);

					// A row equal to a row already kept is dropped, and the break below still ends
					// the group search for it.
					if (matchedIndex == -1)
						uniqueValues.addItem(uniquenessTester);
					else {
						uniqueRecord = false;
					}
				}

				if (uniqueRecord) {
					matchedRows[matchCount++] = r;
				}

				break;
			} // for g
		} // for r
	}
}
