/*
 * Parses a textual cell reference such as A1, $B$2, A1:C3, A1..C3, A:C or 3:5 from a StringParser
 * into this range. cvtArea reads a first reference into slot 0 with parseCellRef, then an optional
 * separator and a second reference into slot 1. It can normalize the corners and checks that
 * missing rows or columns match on both ends before calling set. parseCellRef builds each
 * reference from parseColumn and parseRow and fills the slot's row, column and flags. On failure
 * the parser position is restored.
 */
package app.sheet;

import sheet.core.CollationTable;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.StringParser;
import sheet.core.ValueComparable;

public class CellRangeRef extends CellRange2
	{

	boolean isArea;
	// per reference: 1 = absolute column, 2 = absolute row,
	// 4 = row missing, 8 = column missing
	byte[] flags = new byte[2];
	int[] rows = new int[2], cols = new int[2];

	public boolean cvtArea(StringParser t, CellRange2 r, boolean normalize)
		{
		if (cvtArea(t, normalize))
			{
			r.copy(this);
			return true;
			}
		return false;
		}

	public boolean cvtArea(StringParser t, boolean normalize)
		{
		int z;
		boolean range = false;
		isArea = false;
		int i0 = t.m_nNext;

		if (parseCellRef(t, 0))
			{
			int i = t.m_nNext;
			if (!t.atEnd())
				{
				// A ':' or '.' separator introduces a second reference. A doubled ".." is consumed
				// whole, while a single '.' sets range, which later demands two complete cell
				// references.
				short w = t.m_weights[t.m_nNext];
				if (w == ':' || w == '.')
					{
					t.m_nNext++;
					if (!t.atEnd())
						{
						if (w == '.')
							{
							if (t.m_weights[t.m_nNext] == '.')
								t.m_nNext++;
							else
								range = true;
							}

						if (parseCellRef(t, 1))
							{
							if (normalize)
								{
								// normalize the ranges so that topleft & bottomright:
								if (rows[0] > rows[1])
									{
									// swap: 
									z = rows[0];
									rows[0] = rows[1];
									rows[1] = z;
									// swap flags:
									z = (flags[0] ^ flags[1]) & 2;
									flags[0] ^= z;
									flags[1] ^= z;
									}
								if (cols[0] > cols[1])
									{
									// swap:
									z = cols[0];
									cols[0] = cols[1];
									cols[1] = z;
									// swap flags:
									z = (flags[0] ^ flags[1]) & 1;
									flags[0] ^= z;
									flags[1] ^= z;
									}
								}
							isArea = true;
							}
						}
					}
				}
			// (flags & 12) == 0 means the reference has both a row and a column. A lone "A" or "5"
			// is therefore rejected, while an area only needs both ends to lack the same parts.
			if(!isArea)
				{
				// a single reference must be a complete cell reference
				if((flags[0] & 12) == 0)
					{
                    // A single cell becomes a one-cell range by copying slot 0 into slot 1.
                    flags[1] = flags[0];
                    rows[1] = rows[0];
                    cols[1] = cols[0];
					// Rewinds to just after the first reference, because a separator may have been
					// consumed before a second reference failed to parse.
					t.m_nNext = i;
					set(rows[0], cols[0], rows[1], cols[1]);
					return true;
					}
				}
			else if (((flags[0] & 12) == (flags[1] & 12)) && (!range || ((flags[0] & 12) == 0)))
				{
				set(rows[0], cols[0], rows[1], cols[1]);
				return true;
				}
			}
		// Any failure rewinds to where parsing began, leaving this object's slots partly
		// overwritten.
		t.m_nNext = i0;
		return false;
		}

	public boolean isCol1Relative()
		{
		// Bit 1 clear means the column had no '$', so it is relative.
		return ((flags[0] & 1) == 0);
		}

	public boolean isCol2Relative()
		{
		return ((flags[1] & 1) == 0);
		}

	public boolean isArea()
		{
		return this.isArea;
		}

	public boolean isRow1Relative()
		{
		return ((flags[0] & 2) == 0);
		}

	public boolean isRow2Relative()
		{
		return ((flags[1] & 2) == 0);
		}

	@Override
	public ResettableCopyable newInstance(CopyContext cc)
		{
		throw new UnsupportedOperationException();
		}

	@Override
	public void copy(ValueComparable source, CopyContext cc)
		{
		throw new UnsupportedOperationException();
		}

	/// @returns true on success; parser is advanced
	boolean parseCellRef(StringParser m, int k)
		{
		CollationTable wt = m.m_wt;
		int old = m.m_nNext;
		int col, row, flg = 0;
		// let's try to read a column
		boolean abs = m.clipChar((short)'$');
		col = parseColumn(m);
		if (col >= 0)
			{
			if (abs)
				flg |= 0x01;
			abs = m.clipChar((short)'$');
			}
		else
			flg |= 0x09;
		row = parseRow(m);
		if (row >= 0)
			{
			if (abs)
				flg |= 0x02;
			}
		else
			{
			// A '$' after the column with no row following discards the column as well, so "A$"
			// fails the check below.
			if (abs)
				col = -1;
			// With no row the flags become 0x06: row missing plus the absolute-row bit.
			flg |= 0x06;
			}
		// do we have a correct row/col reference?
		if ((row < 0) && (col < 0))
			{
			m.m_nNext = old;
			return false;
			}
		// validating the ref - the char behind can't be any digit or character!
		if (!wt.isLetterOrDigit(m.getNextWeightWithoutAdvance())
			&& (m.getNextWeightWithoutAdvance() != '_')
			&& (m.getNextWeightWithoutAdvance() != '\\')
			&& (m.getNextWeightWithoutAdvance() != '?') 
			&& (m.getNextWeightWithoutAdvance() != '!')
			&& !wt.isCombiningChar(m.getNextWeightWithoutAdvance()))
			{
			// everything is okay:
			this.flags[k] = (byte)flg;
			// A missing part becomes 0 in the start slot and the largest index in the end slot
			// (1073741823 rows, 32767 columns), so "A:C" covers every row.
			this.rows[k] = row < 0 ? (k != 0 ? 1073741823 : 0) : row;
			this.cols[k] = col < 0 ? (k != 0 ? 32767 : 0) : col;
			return true;
			}
		m.m_nNext = old;
		return false;
		}

	/// @returns col-1; m advanced
	static int parseColumn(StringParser m)
		{
		// Reads uppercase letters in bijective base 26, so "AB" gives 1*26 + 2 = 28 and returns
		// 27. A value of 0 or above 32768 leaves the parser in place and returns -1.
		long col = 0;
		int i = m.m_nNext;
		while (i < m.m_nLength)
			{
			short w = m.m_weights[i];
			if (w > 'Z' || w < 'A')
				break;
			col = col * 26 + (w - 'A') + 1;
			i++;
			}
		// if there was a column number, return it
		if (col <= 0 || col > 1<<15)
			col = 0;
		else
			m.m_nNext = i;
		return (int)col - 1;
		}

	/// @returns row-1; m advanced
	static int parseRow(StringParser m)
		{
		// Reads an unsigned integer bounded by 1 and 2^30 and returns it zero-based. For example,
		// "5" gives 4, and no number gives -1.
		return (m.clipIntWithoutSign(1, 1<<30) == false)
			? -1 : m.m_nInt - 1;
		}
	}
