package app.sheet;

import app.richtext.BorderStyle;
import app.richtext.ColorValue;

/**
 * Range formatter that clears the border sides on which the cells
 * beyond both ends of the range disagree.
 */
class OuterBorderFormat extends RangeFormatter {
	/** makes a difference if it's a horizontal or vertical border */
	boolean horizontal;

	OuterBorderFormat(Sheet sheet,
			CellRange2 corange,
			boolean horizontal) {
		super(sheet, corange);
		m_bCheckEveryFormat = true;
		m_bFill = false;

		this.horizontal = horizontal;
	}

	@Override
    public void dontChangeFormat(CellFormat fs) {
    
        // Cells left unchanged keep their border in use.
        fs.m_bUseBorder = true;
    }
    
// RangeFormatter interface: process each cell/line to produce a new format
	@Override
    public void changeFormat(CellFormat fs) {
		// Only cells whose border is in use are changed, and only while processing is set.
		if (fs.m_bUseBorder && processing) {
			int row = curRow;
			int col = curCol;

			CellFormat sideFs;
			CellFormat bgFs;
			// Horizontal compares the cells just above the first row and just below the last row
			// in this column; vertical compares the cells just left of the first column and right
			// of the last column in this row.
			if (horizontal) {
				// cells above and below the range
				sideFs = sheetData.getTmpFormat(sheetData.getCell(range.getRow1() - 1, col),
                        range.getRow1() - 1, col,
						1);
                bgFs = sheetData.getTmpFormat(sheetData.getCell(range.getRow2() + 1, col),
                        range.getRow2() + 1, col,
						2);
            } else {
				// cells left and right of the range
				sideFs = sheetData.getTmpFormat(sheetData.getCell(row, range.getCol1() - 1),
                        row, range.getCol1() - 1,
						1);
                bgFs = sheetData.getTmpFormat(sheetData.getCell(row, range.getCol2() + 1),
                        row, range.getCol2() + 1,
						2);
            }
			BorderStyle side = sideFs.m_border;
			BorderStyle bg = bgFs.m_border;
			BorderStyle def = fs.m_border;

			// clear each side whose style or color differs between the two neighbours

			if ((bg.m_nTopStyle != side.m_nTopStyle)
                    || (!bg.m_nTopColor.Equal(side.m_nTopColor))) {
				// A side whose neighbours match keeps its current style and color.
				def.m_nTopStyle = 0;
				def.m_nTopColor = new ColorValue(0);
            }
			if ((bg.m_nLeftStyle != side.m_nLeftStyle)
                    || (!bg.m_nLeftColor.Equal(side.m_nLeftColor))) {
				def.m_nLeftStyle = 0;
				def.m_nLeftColor = new ColorValue(0);
            }
			if ((bg.m_nBottomStyle != side.m_nBottomStyle)
                    || (!bg.m_nBottomColor.Equal(side.m_nBottomColor))) {
				def.m_nBottomStyle = 0;
				def.m_nBottomColor = new ColorValue(0);
            }
			if ((bg.m_nRightStyle != side.m_nRightStyle)
                    || (!bg.m_nRightColor.Equal(side.m_nRightColor))) {
				def.m_nRightStyle = 0;
				def.m_nRightColor = new ColorValue(0);
            }

			// no border left at all
			if ((def.m_nTopStyle
                    | def.m_nTopColor.getIndex()
					| def.m_nLeftStyle
                    | def.m_nLeftColor.getIndex()
					| def.m_nBottomStyle
                    | def.m_nBottomColor.getIndex()
					| def.m_nRightStyle
                    | def.m_nRightColor.getIndex())
					== 0) {
				// The border is dropped only when every style and every color index is zero.
				fs.m_bUseBorder = false;
            }
        }
    }
}
