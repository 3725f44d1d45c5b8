/*
 * Holds a sheet index and two row and column corners of a rectangular range in mutable fields,
 * with accessors and a debug text form.
 */
package com.selnotia;

/**
 * Area of the sheet range 
 * 
 */
public class RangeArea {
	
	//sheet index
	private int sheet;
	private int row1;
	private int col1;
	private int row2;
	private int col2;
	
	/**
	 * This constructor is package-private, so only com.selnotia code creates instances; the values
	 * are stored as given and the corners are not reordered.
	 */
	RangeArea(int sheet,int row1,int col1,int row2,int col2){
		this.sheet = sheet;
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
	}

	public int getSheet() {
		return sheet;
	}

	public void setSheet(int sheet) {
		this.sheet = sheet;
	}

	public int getRow1() {
		return row1;
	}

	public void setRow1(int row1) {
		this.row1 = row1;
	}

	public int getCol1() {
		return col1;
	}

	public void setCol1(int col1) {
		this.col1 = col1;
	}

	public int getRow2() {
		return row2;
	}

	public void setRow2(int row2) {
		this.row2 = row2;
	}

	public int getCol2() {
		return col2;
	}

	public void setCol2(int col2) {
		this.col2 = col2;
	}
	
	@Override
	public String toString(){
		return "sheet:"+sheet+" Row1:"+row1+" Col1:"+col1+" Row2:"+row2+" Col2"+col2;
	}

}
