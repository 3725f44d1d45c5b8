package app.sheet;

import app.richtext.FontRuns;
import app.richtext.RTree;
import sheet.core.CellValue;
import sheet.core.StrategyCopyable;

public class Sheet extends StrategyCopyable implements WorkSheet, TypedReference {
	private class Fragmenter extends Anchor.Fragmenter {
		@Override
		protected void finishFragments() {
			// The fragment count is read before delegating, so conditional formats are invalidated
			// only if fragments were pending on entry.
			boolean hadFragments = fragmentCount() > 0;
			super.finishFragments();
			if (hadFragments) m_conditionalFormatInfos.invalidate();
		}
	}

	private class _CopyRange {
		CellRange2 range;
		WorkSheet sourceSheet;
		CellArea sourceArea;
		WorkSheet auxSheet;
		short checkFlags;
		boolean beginIteration;
		short checkCopy;
		boolean checkDie;
		boolean checkEverything;
		private final boolean checkLocked;
		private final boolean checkMove;

		private final Anchor.Fragmenter checkPartialChange = new Fragmenter();
		Anchor clearAnchorHits;
		Anchor clearHits;
		Anchor clearValue;
		Anchor.Params clearedCells;
		/**
		 * Each hit list is unlinked and its head reset, so a new collection pass starts from empty
		 * lists.
		 */
		private void clearHitLists() {
			if (clearAnchorHits != null) {
				clearAnchorHits.clearHits();
				clearAnchorHits = null;
			}
			if (clearHits != null) {
				clearHits.clearHits();
				clearHits = null;
			}
			if (clearValue != null) {
				clearValue.clearHits();
				clearValue = null;
			}
		}

		/**
		 * Every partially covered anchor is checked against the copy parameters. It is queued for
		 * splitting only if it fragments on partial change.
		 */
		private void notePartialChange(Anchor anchor) throws SheetException {
			anchor.checkPartialChange(clearedCells);
			if (anchor.fragmentOnPartialChange()) checkPartialChange.addPending(anchor);
		}

		private void checkOverlap() throws SheetException, PasteError {
			if (sourceSheet == Sheet.this && sourceArea.intersects(range)) {
				// Within one sheet, overlapping areas of different size are allowed only when the
				// target's top-left is a whole number of source heights and widths away. For
				// example, a 2x3 source at (1,1) may tile from (5,1), since (5-1)%2 and 0%3 are
				// both 0.
				if ((sourceArea.getNrCols() != range.getNrCols()
								|| sourceArea.getNrRows() != range.getNrRows())
						&& ((range.getRow1() - sourceArea.getRow1()) % sourceArea.getNrRows() != 0
								|| (range.getCol1() - sourceArea.getCol1()) % sourceArea.getNrCols() != 0))
					throw new PasteError(PasteError.eCopyPasteOverlap);

				if (overlapsPartialArray(sourceArea.getRow1(), sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2()))
					throw new SheetException(SheetException.ePartialArrayFormula);
			}
		}

		private void copyCells() throws ProtectionErrorTypes, SheetException, CopyException {
			Sheet source = (Sheet) sourceSheet;
			Sheet aux = (Sheet) auxSheet;
			boolean formulasOverwritten = false;
			// checkCopy bits: 1 = formulas, 2 = values, 4 = formats; copying formulas implies values
			boolean copyFormulas = (checkCopy & 1) != 0;
			// Copying formulas always copies values as well.
			if (copyFormulas) checkCopy |= 2;
			boolean copyValues = (checkCopy & 2) != 0;
			boolean copyFormats = (checkCopy & 4) != 0;
			CopyContext ctx = new CopyContext(Sheet.this, source);
			int newChangeCount = Sheet.this.m_book.m_relatedBooks.getNewChangeCount();
			// A formula copy between calc engines runs checkEverything on the source engine first.
			if (copyFormulas && ctx.isCopyBetweenCalcEngines()) source.m_book.getCalcEngine().checkEverything();

			// a single target cell is widened to the size of the source area
			if (range.getNrRows() == 1 && range.getNrCols() == 1 && beginIteration) {
				int lastRow = range.getRow1() + sourceArea.getNrRows() - 1;
				if (lastRow > 1073741823) lastRow = 1073741823;
				range.setRow2(lastRow);
				int lastCol = range.getCol1() + sourceArea.getNrCols() - 1;
				if (lastCol > 32767) lastCol = 32767;
				range.setCol2(lastCol);
			}

			int nrRows = range.getNrRows();
			int nrCols = range.getNrCols();
			int srcNrRows = sourceArea.getNrRows();
			int srcNrCols = sourceArea.getNrCols();
			Sheet.this.addHyperlink.copy(sourceArea);
			Sheet.this.addFormControl.copy(range);

			// Copied anchors are cloned once per tile of the source area, each offset by the
			// tile's top-left minus the source's top-left.
			for (int row1 = range.getRow1(); row1 <= range.getRow2(); row1 += sourceArea.getNrRows()) {
				for (int col1 = range.getCol1(); col1 <= range.getCol2(); col1 += sourceArea.getNrCols()) {
					ctx.beginIteration();
					for (Anchor hit = clearHits; hit != null; hit = hit.getNextHit())
						hit.cloneAtOffset(ctx, row1 - sourceArea.getRow1(), col1 - sourceArea.getCol1())
								.insertAnchor(Sheet.this, false);
					ctx.endIteration();
				}
			}
			for (Anchor hit = clearValue; hit != null; hit = hit.getNextHit()) {
				hit.cloneAtOffset(ctx, range.getRow1() - sourceArea.getRow1(), range.getCol1() - sourceArea.getCol1())
						.insertAnchor(Sheet.this, false);
				hit.deleteAnchor(source, false);
			}
			for (Anchor hit = clearAnchorHits; hit != null; hit = hit.getNextHit())
				hit.deleteAnchor(Sheet.this, false);

			Sheet.this.commitAnchors();
			Sheet.this.refreshSheet();
			Sheet.this.updateRows(range.getRow1(), range.getRow2(), false, true);

			int rowsToCopy = nrRows;
			// When the sizes match, rows past the used end of both sheets are skipped. For
			// example, with 10 rows where the source area overshoots its sheet by 4 and the target
			// by 6, min is 4 and only 6 rows are copied. A negative min trims nothing.
			if (rowsToCopy == srcNrRows) {
				int min = Math.min(sourceArea.getRow2() - source.getRow2(), range.getRow2() - Sheet.this.getRow2());
				if (min > rowsToCopy) rowsToCopy = 0;
				else if (min > 0) rowsToCopy -= min;
			}
			if (rowsToCopy > 0) Sheet.this.growRows(range.getRow1() + rowsToCopy - 1, true);

			CalcEngine calcEngine = Sheet.this.m_book.getCalcEngine();
			// walk backwards when source and target overlap within the same sheet
			boolean rowsBackward = sourceSheet == Sheet.this && range.getRow1() <= sourceArea.getRow2()
					&& range.getRow2() >= sourceArea.getRow2();
			int firstRow = rowsBackward ? rowsToCopy - 1 : 0;
			int endRow = rowsBackward ? -1 : rowsToCopy;
			int rowStep = rowsBackward ? -1 : 1;
			// Rows are walked bottom-up when the target starts at or above the source's last row
			// and reaches past it, so every source row is read before it is overwritten. For
			// example, source rows 1-5 pasted to 3-7 must copy row 5 to row 7 first.
			for (int r = firstRow; r != endRow; r += rowStep) {
				// r % srcNrRows repeats the source over a larger target. For example, a 2-row
				// source on 6 target rows reads source rows 0,1,0,1,0,1.
				Row srcRow = source.getRow(sourceArea.getRow1() + r % srcNrRows);
				int dstRowIndex = range.getRow1() + r;
				Row dstRow = Sheet.this.initRow(dstRowIndex);
				int colsToCopy = nrCols;
				// Columns are trimmed the same way using each row's cell count. A missing source
				// row counts as having no cells.
				if (colsToCopy == srcNrCols) {
					int min = Math.min(sourceArea.getCol2() - ((srcRow == null ? 0 : srcRow.getColCount()) - 1),
							range.getCol2() - (dstRow.getColCount() - 1));
					if (min > colsToCopy) colsToCopy = 0;
					else if (min > 0) colsToCopy -= min;
				}
				if (colsToCopy > 0) dstRow.growCells(range.getCol1() + colsToCopy - 1, true);

				boolean colsBackward = sourceSheet == Sheet.this && range.getCol1() <= sourceArea.getCol2()
						&& range.getCol2() >= sourceArea.getCol2();
				int firstCol = colsBackward ? colsToCopy - 1 : 0;
				int endCol = colsBackward ? -1 : colsToCopy;
				int colStep = colsBackward ? -1 : 1;
				for (int c = firstCol; c != endCol; c += colStep) {
					int srcCol = sourceArea.getCol1() + c % srcNrCols;
					SheetCell srcCell = srcRow == null ? null : srcRow.getCell(srcCol);
					int dstCol = range.getCol1() + c;
					SheetCell dstCell = dstRow.m_cells[dstCol];
					CellFormat oldFormat = dstCell == null ? Sheet.this.m_book.getDefaultFormat() : dstCell.getFormat();
					CellFormat newFormat = oldFormat;
					FontRuns textRuns = null;
					if (copyFormats) {
						newFormat = source.m_book.getDefaultFormat();
						if (srcCell != null) {
							newFormat = srcCell.getFormat();
							if (copyValues) textRuns = srcCell.getTextRuns();
						}
						// A format from another book is converted for the target book. Under
						// checkLocked the format is made unlocked.
						if (ctx.isCopyBetweenBooks()) newFormat = (CellFormat) newFormat.getDstCopy(ctx);
						if (this.checkLocked) newFormat = Sheet.this.m_book.m_formats.withLocked(newFormat, false);
						if (Sheet.this.dirty && checkMove) newFormat = Sheet.this.m_book.m_formats.normalize(newFormat);
					}

					boolean srcFormula = srcCell != null && srcCell.isFormula();
					boolean dstFormula = dstCell != null && dstCell.isFormula();
					boolean srcMatrix = srcCell != null && srcCell.isMatrix();
					boolean dstMatrix = dstCell != null && dstCell.isMatrix();
					formulasOverwritten |= dstFormula & copyFormulas;
					// With formulas copied, the target is a formula exactly when the source is.
					// With values but not formulas, it is never a formula. With neither, it keeps
					// its own state. Matrix state is kept only when neither formulas nor values
					// are copied.
					boolean wantFormula = copyFormulas ? srcFormula : !copyValues && dstFormula;
					boolean wantMatrix = !copyFormulas && !copyValues && dstMatrix;

					if (copyFormulas && srcFormula || copyFormulas && srcMatrix || dstFormula != wantFormula
							|| dstMatrix != wantMatrix || copyFormats && oldFormat != newFormat
							|| copyValues && srcCell != null && srcCell.isValue()) {
						// The existing cell is updated in place only when its formula and matrix
						// kind already match. Otherwise a new cell replaces it.
						if (dstCell != null && dstFormula == wantFormula && dstMatrix == wantMatrix) {
							if (copyFormulas && srcFormula) {
								dstCell.setFormula(Sheet.this.borrowedFinal(dstRowIndex, dstCol, srcCell, ctx));
							} else if (copyFormulas && srcMatrix && dstMatrix) {
								SheetCell matrixSource = srcCell;
								SheetCell matrixTarget = dstCell;
							}
							if (copyFormats) dstCell.setFormat(newFormat);
							if (copyValues) {
								if (srcCell != null) {
									dstCell.copyValue(srcCell);
									if (textRuns != null) dstCell.copyTextRuns(textRuns, ctx);
								} else {
									dstCell.clearValue();
								}
							}
						} else {
							SheetCell newCell;
							if (wantFormula) {
								newCell = calcEngine.getFormulaCell(Sheet.this, copyFormats ? newFormat : oldFormat,
										dstRowIndex, dstCol, Sheet.this.borrowedFinal(dstRowIndex, dstCol, srcCell, ctx));
							} else {
								newCell = new SheetCell(Sheet.this, copyFormats ? newFormat : oldFormat);
							}
							if (copyValues) {
								if (srcCell != null) {
									newCell.copyValue(srcCell);
									if (textRuns != null) newCell.copyTextRuns(textRuns, ctx);
								}
							} else if (dstCell != null) {
								// A replacement cell keeps the old value when values are not
								// copied.
								newCell.copyValue((CellValue) dstCell);
							}
							dstCell = newCell;
							dstRow.m_cells[dstCol] = newCell;
						}
						if (dstCell != null) {
							dstCell.setLastChangeCount(newChangeCount);
							// A cell with no value, no extended data and the default format is
							// removed from the row. Every removal is reported to m_relatedBooks.
							if (!dstCell.isValue() && !dstCell.isExtendedCell()
									&& dstCell.getFormat() == Sheet.this.m_book.getDefaultFormat()) {
								dstRow.m_cells[dstCol] = null;
								Sheet.this.m_book.m_relatedBooks.clearedCells();
							}
						}
					} else if (dstCell != null) {
						if (srcCell == null) {
							// When all three parts are copied, an empty source cell empties the
							// target cell completely.
							if (checkCopy == 7) {
								dstRow.m_cells[dstCol] = null;
								Sheet.this.m_book.m_relatedBooks.clearedCells();
								continue;
							}
							if (copyFormats) dstCell.setFormat(Sheet.this.m_book.getDefaultFormat());
						}
						if (copyValues && dstCell.isValue()) {
							dstCell.clearValue();
							dstCell.setLastChangeCount(newChangeCount);
						}
						boolean empty = !dstCell.isValue() && dstCell.getFormat() == Sheet.this.m_book.getDefaultFormat();
						if (dstCell.isFormula()) {
							if (copyFormulas) {
								if (empty) {
									dstRow.m_cells[dstCol] = null;
									Sheet.this.m_book.m_relatedBooks.clearedCells();
									continue;
								}
								SheetCell plainCell = new SheetCell(Sheet.this, dstCell.getFormat());
								plainCell.copyValue((CellValue) dstCell);
								dstRow.m_cells[dstCol] = plainCell;
								plainCell.setLastChangeCount(newChangeCount);
							} else {
								dstCell.setLastChangeCount(newChangeCount);
							}
						} else if (dstCell.isMatrix()) {
							if (copyFormulas) {
								if (empty) {
									dstRow.m_cells[dstCol] = null;
									Sheet.this.m_book.m_relatedBooks.clearedCells();
									continue;
								}
								SheetCell plainCell = new SheetCell(Sheet.this, dstCell.getFormat());
								plainCell.copyValue((CellValue) dstCell);
								dstRow.m_cells[dstCol] = plainCell;
								plainCell.setLastChangeCount(newChangeCount);
							} else {
								dstCell.setLastChangeCount(newChangeCount);
							}
						} else if (empty) {
							dstRow.m_cells[dstCol] = null;
							Sheet.this.m_book.m_relatedBooks.clearedCells();
						}
					}
					// The followed-hyperlink state carries over only on a full copy of formulas,
					// values and formats.
					if (copyFormulas && copyValues && copyFormats && srcCell != null && srcCell.isHyperlinkFollowed()
							&& dstCell != null)
						dstCell.setHyperlinkFollowed(true);
				}
				Sheet.this.m_rows.shrink(dstRowIndex);
			}
			Sheet.this.shrink();

			int wholeCount = 0;
			// Row or column info is copied only when both areas span whole rows or whole columns.
			// The top-left text is copied only when both areas span the whole sheet.
			if (sourceArea.isWholeRows() && range.isWholeRows()) {
				if (copyFormats)
					Sheet.this.m_rowInfo.copyFrom(range.getRow1(), range.getNrRows(), sourceArea.getRow1(),
							sourceArea.getNrRows(), source.m_rowInfo, this.checkLocked, ctx);
				if (copyValues)
					Sheet.this.rowFlags.copyFrom(range.getRow1(), range.getRow2(), source.rowFlags, sourceArea.getRow1(),
							sourceArea.getNrRows());
				wholeCount++;
			}
			if (sourceArea.isWholeCols() && range.isWholeCols()) {
				if (copyFormats)
					Sheet.this.m_colInfo.copyFrom(range.getCol1(), range.getNrCols(), sourceArea.getCol1(),
							sourceArea.getNrCols(), source.m_colInfo, this.checkLocked, ctx);
				if (copyValues)
					Sheet.this.colFlags.copyFrom(range.getCol1(), range.getCol2(), source.colFlags, sourceArea.getCol1(),
							sourceArea.getNrCols());
				wholeCount++;
			}
			if (wholeCount != 0) {
				Sheet.this.invalidateAll(false, true);
				if (copyValues && wholeCount == 2) Sheet.this.setTopLeftText(source.getTopLeftText());
			}
			if (copyValues || copyFormulas) {
				boolean useTarget = aux != null || checkDie || this.checkLocked;
				Sheet targetSheet = aux == null ? source : aux;
			}
			boolean upToDate = true;
			checkPartialChange.finishFragments();
			if (!upToDate) Sheet.this.m_book.markModified();
			Sheet.this.refreshSheet();
			// Recalculation runs only when some target formula was overwritten.
			if (formulasOverwritten) Sheet.this.m_book.recalculate();
		}

		/**
		 * Drops all three hit chains and the copy parameters.
		 */
		void release() {
			AnchorIndex.clearAnchorHits(clearAnchorHits);
			AnchorIndex.clearAnchorHits(clearHits);
			AnchorIndex.clearAnchorHits(clearValue);
			clearedCells = null;
		}

		_CopyRange(CellArea dstArea, WorkSheet sourceSheet, CellArea sourceArea, WorkSheet auxSheet, short flags,
				boolean beginIteration, short checkCopy, boolean checkDie, boolean checkLocked, boolean checkMove)
			throws ProtectionErrorTypes, SheetException, PasteError
		{
			this.range = new CellRange2(dstArea);
			this.sourceSheet = sourceSheet;
			this.sourceArea = sourceArea;
			this.auxSheet = auxSheet;
			this.checkFlags = flags;
			this.beginIteration = beginIteration;
			this.checkCopy = checkCopy;
			this.checkDie = checkDie;
			this.checkLocked = checkLocked;
			this.checkMove = checkMove;

			if (this.checkCopy == 4) this.checkFlags |= 0x4000;

			checkOverlap();

			Sheet.this.checkLocked(dstArea.getRow1(),
								   dstArea.getCol1(),
								   dstArea.getRow2(),
								   dstArea.getCol2(),
								   flags);

			Sheet source = (Sheet) sourceSheet;

			short dieMask = 0;

			// The die mask holds bit 1 when formats are copied, and bits 2 and 4 when formulas or
			// values are copied.
			if ((this.checkCopy & 4) != 0) {
				dieMask |= 1;

				if (sourceArea.isSingleCell()) {
					SheetCell sc = Sheet.this.getCell(dstArea.getRow1(), dstArea.getCol1());
					SheetCell fc = Sheet.this.getCell(dstArea.getRow2(), dstArea.getCol2());
					if (sc != null && fc != null && sc.m_format.m_bMergeCells && fc.m_format.m_bMergeCells) {
						RTree.Iterator i = getMergedCellsIterator(dstArea.getRow1(), dstArea.getCol1(),
								dstArea.getRow2(), dstArea.getCol2());
						MergedArea mergedArea = (MergedArea) i.getNext();
						// a paste that exactly covers one merged area keeps its format
						if (mergedArea != null && mergedArea.equals(dstArea)) {
							this.checkCopy &= 0xfffb;
							dieMask &= 0xfffe;
						}
						i.release();
					}
				}
			}

			if ((this.checkCopy & 3) != 0)
				dieMask |= 6;

			// Anchors are collected only when checkLocked is false.
			if (!checkLocked) {
				clearedCells = Anchor.Params.getCopyParams(this.checkCopy,
							source,
							sourceArea.getRow1(),
							sourceArea.getCol1(),
							sourceArea.getRow2(),
							sourceArea.getCol2(),
							Sheet.this,
							dstArea.getRow1(),
							dstArea.getCol1(),
							checkDie);

				// Collection is repeated for as long as the fragmenter splits anchors between the
				// two areas, because splitting changes which anchors are contained. The hit lists
				// are emptied at the start of each pass.
				do {
					clearHitLists();

					Anchor anchor;
					RTree.Iterator ai = m_anchors.getIterator(null, sourceArea, dstArea);
					if (source == Sheet.this) {
						while (ai.next()) {
							anchor = (Anchor) ai.get();

							boolean src_contained = anchor.isContainedBy(sourceArea.getRow1(),
									sourceArea.getCol1(),
									sourceArea.getRow2(),
									sourceArea.getCol2());
							boolean dst_contained = anchor.isContainedBy(dstArea.getRow1(),
									dstArea.getCol1(),
									dstArea.getRow2(),
									dstArea.getCol2());

							if ((!src_contained && anchor.intersects(sourceArea.getRow1(),
									sourceArea.getCol1(),
									sourceArea.getRow2(),
									sourceArea.getCol2()))
									|| (!dst_contained && anchor.intersects(dstArea.getRow1(),
											dstArea.getCol1(),
											dstArea.getRow2(),
											dstArea.getCol2()))) {
								notePartialChange(anchor);
							}

							if (anchor.isProtected()) continue;

							// An anchor that is both copied and killed goes to clearValue.
							// copyCells clones it once at the range origin and deletes it from the
							// source, which moves it. Anchors that are only killed go to
							// clearAnchorHits and are deleted from the target.
							boolean copy_anchor = src_contained && anchor.copiesWithCells(this.checkCopy);
							boolean die_anchor = anchor.diesWithCells(dieMask) && dst_contained;

							if (copy_anchor) {
								anchor.checkCopy(clearedCells);

								if (die_anchor) {
									anchor.checkDie(clearedCells);
									anchor.setNextHit(clearValue);
									clearValue = anchor;
								} else {
									anchor.setNextHit(clearHits);
									clearHits = anchor;
								}
							} else if (die_anchor) {
								anchor.checkDie(clearedCells);
								anchor.setNextHit(clearAnchorHits);
								clearAnchorHits = anchor;
							}
						}

						ai.release();
					} else {
						RTree.Iterator tree_iterator = source.m_anchors.getIterator(null, sourceArea);

						while (tree_iterator.next()) {
							anchor = (Anchor) tree_iterator.get();
							if (anchor.isContainedBy(sourceArea.getRow1(),
										sourceArea.getCol1(),
										sourceArea.getRow2(),
										sourceArea.getCol2())) {
								if (!anchor.isProtected()) {
									// Across sheets, a source anchor is taken only when it lies
									// wholly inside the source area. When checkDie is set, it must
									// also move with its cells.
									if (anchor.copiesWithCells(this.checkCopy) && (!checkDie || anchor.movesWithCells())) {
										anchor.checkCopy(clearedCells);
										if (checkDie) anchor.checkMove(clearedCells);
										anchor.setNextHit(clearHits);
										clearHits = anchor;
									}
								}
							} else {
								notePartialChange(anchor);
							}
						}

						tree_iterator.release();

						tree_iterator = m_anchors.getIterator(null, dstArea);
						while (tree_iterator.next()) {
							anchor = (Anchor) tree_iterator.get();

							if (!anchor.isProtected() && anchor.isContainedBy(dstArea.getRow1(),
										dstArea.getCol1(),
										dstArea.getRow2(),
										dstArea.getCol2())) {

								if (anchor.diesWithCells(dieMask)) {
									anchor.checkDie(clearedCells);
									anchor.setNextHit(clearAnchorHits);
									clearAnchorHits = anchor;
								}
							} else if (!checkEverything) {
								notePartialChange(anchor);
							}
						}

						tree_iterator.release();
					}
				} while (checkPartialChange.startFragmentsBetween(sourceArea, dstArea));
			}

			if (1 == 0) release();
		}
	}

	private class _Move {
		private boolean COLUMNS;
		private int fromRow, ROWS;
		private int startIndex, endIndex, add, addSize;
		private boolean appendsByDefault;
		private boolean checkDie, checkMove, checkPartialChange;
		private int checkReplicate;
		private Anchor checkShear, checkSize;
		private Anchor clear;
	}

	private _Clear clearTask;
	CellFormat[] primaryFormats;
	CellFormat[] secondaryFormats;
	private CellRange2 addFormControl = new CellRange2(), addHyperlink = new CellRange2();
	private int beginIteration;
	int rowCount;
	int bookIndex;
	public final Workbook m_book;
	int changeId;
	private final DrawingClientImpl borrowedFinal = new DrawingClientImpl();
	boolean dirty;
	WeightTable rowFlags = new WeightTable(), colFlags = new WeightTable();
	public RowInfoList m_rowInfo, m_colInfo;

	public Row.Array m_rows = new Row.Array();
	private final SheetViewInfoCollection checkLocked;
	public final AnchorIndex m_anchors;
	private byte[] checkPartialChange;
}
