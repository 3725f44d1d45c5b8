/*
 * Turns spreadsheet cell and area references into zero-based positions by scanning a MutableText
 * with a shared cursor, position. getArea and getCell reset both fields and then call parseCol and
 * parseRow. These read letters or digits from the cursor, store the zero-based result and report
 * whether anything was read. Leftover input or a missing part raises FileException. getHexInt is a
 * separate helper for hexadecimal strings.
 */
package sheet.core;

import app.sheet.CellPosition;
import app.sheet.CellRange2;
import app.sheet.RowColTarget;

public class RangeParser {

	int position = 0;
	MutableText text;

	/**
	 * Prints the stack trace and returns null when the class cannot be found.
	 */
	public static Class classForName(final String name) {
		Class klass = null;
		try {
			klass = Class.forName(name);
		} catch (final ClassNotFoundException e) {
			e.printStackTrace();
		}
		return klass;
	}

	/**
	 * Legge la rappresentazione testuale di un'area (esempio: "A1:C5", "A:C",
	 * "1:5" o "F2") e la traduce nel valore.
	 *
	 * @param rangeString
	 *            Rappresentazione testuale dell'area.
	 * @return L'area corrispondente alla rappresentazione testuale.
	 */
	public final CellRange2 getArea(final String rangeString) throws FileException {
		position = 0;
		boolean isCol, isRow;
		final CellRange2 range = new CellRange2();
		text = new MutableText(rangeString);
		isCol = parseCol(range, 0);
		isRow = parseRow(range, 0);
		// Without a colon the reference is a single cell, so both letters and digits are required,
		// and the end equals the start.
		if (position >= text.m_nLength || text.m_chars[position] != ':') {
			if ((!isRow) || (!isCol)) {
				throw new FileException();
			} else {
				range.setRow2(range.getRow1());
				range.setCol2(range.getCol1());
			}
		} else {
			// With a colon, the second side must have the same parts as the first. A missing part
			// spans its whole axis, so 1:5 gives columns 0 to 32767 and rows 0 to 4.
			if ((!isRow) && (!isCol)) {
				throw new FileException();
			}
			position++;
			if (isCol) {
				if (!parseCol(range, 1)) {
					throw new FileException();
				}
			} else {
				range.setCols(0, 32767);
			}
			if (isRow) {
				if (!parseRow(range, 1)) {
					throw new FileException();
				}
			} else {
				range.setRows(0, 1073741823);
			}
		}
		if (position < text.m_nLength) {
			throw new FileException();
		}
		return range;
	}

	/**
	 * Legge la rappresentazione textuale della cella (esempio: "F2") e la traduce
	 * nel valore.
	 *
	 * @param cellString
	 *            Rappresentazione testuale della cella.
	 * @return La posizione di cella corrispondente alla rappresentazione testuale.
	 */
	public final CellPosition getCell(final String cellString) throws FileException {
		final CellPosition range = new CellPosition();
		text = new MutableText(cellString);
		position = 0;
		if (parseCol(range, 0)) {
			if (parseRow(range, 0)) {
				if (position >= text.m_nLength) {
					return range;
				}
			}
		}
		throw new FileException();
	}

	private boolean parseRow(final RowColTarget out, final int index) {
		int val = 0;
		int offset = position;
		char ch;
		// Stores the value minus one, so 5 becomes row 4. With no digits it stores -1 and returns
		// false.
		while (position < text.m_nLength && (ch = text.m_chars[position]) <= '9' && ch >= '0') {
			val = val * 10 + (ch - '0');
			position++;
		}
		out.setRow(index, val - 1);
		return position > offset;
	}

	private boolean parseCol(final RowColTarget out, final int index) {
		int val = 0;
		int offset = position;
		char ch;
		// Reads letters case-insensitively as bijective base 26, then makes the result zero-based.
		// For example, AB gives 1*26+2 = 28, stored as column 27.
		while (position < text.m_nLength && (((ch = text.m_chars[position]) >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))) {
			if (ch >= 'A' && ch <= 'Z') {
				val *= 26;
				val += (ch - 'A');
				++val;
				position++;
			} else if (ch >= 'a' && ch <= 'z') {
				val *= 26;
				val += (ch - 'a');
				++val;
				position++;
			}
		}
		out.setCol(index, val - 1);
		return position > offset;
	}

	/**
	 * Skips any character that is not a hex digit, so 1F and 1-F both give 31.
	 */
	public static int getHexInt(final String integer) {
		final MutableText buffer = new MutableText(integer);
		char ch;
		int dec = 0;
		for (int i = 0; i < buffer.length(); i++) {
			ch = buffer.charAt(i);
			if (ch <= '9' && ch >= '0') {
				dec = dec * 16 + ch - 48;
			} else if (ch <= 'F' && ch >= 'A') {
				dec = dec * 16 + ch - 65 + 10;
			} else if (ch <= 'f' && ch >= 'a') {
				dec = dec * 16 + ch - 97 + 10;
			}
		}
		return dec;
	}
}
