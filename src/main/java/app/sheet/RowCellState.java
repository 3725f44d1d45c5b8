/*
 * Plain holder of a CellValue array, head and tail values, and three short fields.
 */
package app.sheet;

class	RowCellState
{
	CellValue items[]	;
	CellValue head			;
	CellValue tail			;
	short			flags			;
	short			count			;
	short			size				;
}
