package com.selnotia;

import pivot.PivotFieldContainer;

/**
 * Allows to get pivot field from pivot field area.
 */
public class BookPivotArea {
	private PivotFieldContainer pivotArea;

	/**
	 * Every call below goes straight through to this container.
	 */
	BookPivotArea(PivotFieldContainer pivotArea) {

		this.pivotArea = pivotArea;
	}

	PivotFieldContainer getPivotArea() {

		return pivotArea;
	}

	/**
	 * Add pivot field to this Area. PivotField can be moved from one Area to
	 * another.
	 * 
	 * @param field
	 *            pivot tabel field
	 */
	public void addField(BookPivotField field) throws Exception {

		// The underlying field, not the wrapper, is passed to the container.
		pivotArea.addField(field.getPivotField());
	}

	/**
	 * Gets the pivot field and its position of the area
	 * 
	 * @param index
	 *            field position
	 * @return BookPivotField
	 */
	public BookPivotField getField(int index) throws Exception {

		// Each call makes a new wrapper, so two calls for one index give distinct objects.
		return new BookPivotField(pivotArea.getField(index));
	}

	/**
	 * Get the number of the pivot fields in the area
	 * 
	 * @return int
	 */
	public int getFieldCount() {

		return pivotArea.getFieldCount();
	}

}
