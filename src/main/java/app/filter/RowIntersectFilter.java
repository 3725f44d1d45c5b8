/*
 * Collects the row sets of several filter runs and keeps only rows found in all of them, offering
 * the result through hasNext and next.
 */
package app.filter;

import app.sheet.FormulaException;

import sheet.core.SheetException;

public class RowIntersectFilter extends AdvancedFilter {
	private int[] indices;
	private int size;
	private int cursor;

	RowIntersectFilter() {
	}

	/**
	 * Performs no region checks, so any FilterInfo reaches the producer.
	 */
	@Override
	protected void validate(final FilterInfo filterinfo)
			throws FormulaException {
	}

	/**
	 * Call before a new series of runs; otherwise done() intersects with the previous series.
	 */
	protected void reset() {
		indices = null;
		size = 0;
		cursor = 0;
	}

	protected boolean hasNext() {
		return cursor < size;
	}

	protected int next() {
		return indices[cursor++];
	}

	/**
	 * True only before the first done() after reset; an empty intersection still leaves a non-null
	 * array.
	 */
	protected boolean isEmpty() {
		return indices == null;
	}

  // Keeps only the row indices present in both the stored and the new sorted result.
  @Override
  public void done(int rows, int[] results) throws SheetException {
    // The first result is stored as given.
    if (indices == null) {
      indices = new int[rows];
      size = rows;
      System.arraycopy(results, 0, indices, 0, rows);
      return;
    }
    int[] oldIndices = new int[size + rows];
    int oldPos = 0;
    int newPos = 0;
    int pos = 0;
    // Two-pointer merge that requires both lists ascending: stored [1,3,5,7] and new [3,4,7] keep
    // [3,7].
    while ((oldPos < size) && (newPos < rows)) {
      if (results[newPos] < indices[oldPos])
        newPos++;
      else if (indices[oldPos] < results[newPos])
        oldPos++;
      else {
        oldIndices[pos] = results[(newPos++)];
        oldPos++;
        pos++;
      }
    }
    size = pos;
    indices = new int[pos];
    System.arraycopy(oldIndices, 0, indices, 0, pos);
  }
}
