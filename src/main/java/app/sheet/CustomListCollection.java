package app.sheet;

import sheet.core.SheetResources;
import sheet.core.CollationWeightTable;
import sheet.core.DelimitedItems;
import sheet.core.LocaleUtils;
import sheet.core.ObjectArray2;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;

public class CustomListCollection extends ObjectArray2
{
	SheetBook book;
	
	public void addItems(String list) {
		setItems(getSize(), list);
	}
	public void setItems(int entry, String list) {
		// Items are split on the locale's auto-fill separator and compared with the book's
		// collation weights.
		DelimitedItems wc = new DelimitedItems(CollationWeightTable.getWeightTable(book.getGroup()), LocaleUtils.getDefaultBasicLocaleInfo().m_ctAutoFillSeparator);
		
		wc.setItems(list);
		
		// Grows the array so that index entry exists, then replaces whatever was stored there.
		growSize(1 + entry);
		clear(entry);
		elements[entry] = wc;
	}
	
	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		// When copying between books, the copy is bound to the destination book.
		SheetBook book = ((CopyOptions) context).isCopyBetweenBooks()? ((CopyOptions) context).getDstBook() : this.book;

		return new CustomListCollection(book);
	}
	
	CustomListCollection(SheetBook book) {
		super(DelimitedItems.class);
		
		this.book  = book;
		
		SheetResources resources = SheetResources.getResources(book.getGroup(), 0);
		int[] listIds = {1073741870, 1073741871, 1073741872, 1073741873, 1073741874, 1073741875, 1073741876, 1073741877,
				1073741878, 1073741879, 1073741880, 1073741881};
		
		for (int i=0; i<listIds.length; i++) {
			String list = resources.getString(listIds[i]);
			// Resources holding just ";" are skipped and add no list.
			if (!list.equals( ";"))
				addItems(list);
		}
	}
	
	/**
	 * Fills cells with the items of the list that matches the cells
	 * before the fill range.
	 * <br>
	 * @param sheet         sheet to fill
	 * @param row           row of the last source cell
	 * @param col           column of the last source cell
	 * @param rowSteps      number of rows to fill
	 * @param colSteps      number of columns to fill
	 * @param rowsPerItem   passed on to <code>findListMatch()</code>
	 * @param colsPerItem   passed on to <code>findListMatch()</code>
	 * @param nrItems       minimum number of matching source cells
	 */
	void fillSeries(WorkSheet sheet, int row, int col, int rowSteps, int colSteps, int rowsPerItem, int colsPerItem, int nrItems) throws SheetException {
		DelimitedItems[] listRef = {null};
		int[] items = {0};
		
		int[] autoNrs = {0};
		
		// Fails unless at least nrItems consecutive source cells match one list.
		if (!findListMatch(sheet, row, col, listRef, items, autoNrs, rowsPerItem, colsPerItem) || autoNrs[0] < nrItems) {
			throwSXException((short) 1);
			return;
		}
		
		int srcItems = listRef[0].getNrItems();
		
		do {
			if (rowSteps > 0) {
				++row;
				--rowSteps;
			}
			else {
				++col;
				--colSteps;
			}
			
			sheet.setText(row, col, listRef[0].getItem(items[0]));
			
			// Cycles through the list, wrapping after its last item.
			++items[0]; items[0] %= srcItems;
		} while ((rowSteps | colSteps) != 0);
	}
	
	/**
	 * Checks whether the text of a cell, and of the cells before it,
	 * equals an ordered set of elements of one of the lists.<br>
	 * @param listRef             (call by reference) receives the best matching list
	 * @param itemsRef            (call by reference) receives the index of the
	 *                            item following the match
	 * @param nrreturn            (call by reference, may be null) receives the
	 *                            number of matching cells
	 * @return                    <code>true</code>, if a match has
	 *                            been found, <code>false</code> otherwise
	 */
	boolean findListMatch(WorkSheet sheet, int row, int col, DelimitedItems[] listRef, int[] itemsRef, int[] nrreturn, int rowsPerItem, int colsPerItem) throws SheetException
	{
		SheetCell cell = sheet.getCell(row, col);

		DelimitedItems longestItem = null;
		int longestMatch = 0;
		int longestFirstItem = 0;
		
		if (cell != null && cell.isText()) {
			
			for (int i=0; i < getSize(); ++i) {
				
				DelimitedItems items = (DelimitedItems) elements[i];
				
				int nrItems = items.getNrItems();
				
				for (int j=0; j<nrItems; ++j) {
					if (items.equalsItem(cell.m_text, j)) {
						int thisMatch = 1;

						// At most max(rowsPerItem, colsPerItem) earlier cells are checked, walking
						// up when rowsPerItem is not 0, otherwise walking left.
						int counter = rowsPerItem <= colsPerItem? colsPerItem : rowsPerItem;
						int nextItem = j;
						int nextRow = row;
						int nextCol = col;

						while (thisMatch < nrItems && --counter >= 0) {
							if (rowsPerItem != 0)
								--nextRow;
							else
								--nextCol;

							SheetCell nextCell = sheet.getCell(nextRow, nextCol);
	
							if (nextCell == null || !nextCell.isText())
								break;

							// Walking backwards through the list wraps from its first item to its
							// last.
							if (--nextItem < 0)
								nextItem = nrItems - 1;
		
							if (!items.equalsItem(nextCell.m_text, nextItem))
								break;

							thisMatch++;
						}
						
						if (thisMatch > longestMatch) {
							longestMatch = thisMatch;
							// The fill continues with the item after the matched one, wrapping at
							// the end of the list.
							longestFirstItem = (j + 1) % nrItems;
							longestItem = items;
						}
						// Only the first equal item in each list is tried.
						break;
					}
				}
			}
		}
		if(nrreturn != null)
			nrreturn[0] = longestMatch;
		listRef[0] = longestItem;
		itemsRef[0] = longestFirstItem;
		
		return longestMatch != 0;
	}	
}
