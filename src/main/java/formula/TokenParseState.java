/*
 * Mutable state for one formula parse: workbook and sheet, the formula and its first token, the
 * origin cell, three parser-token links and three progress flags. reset must precede each use and
 * clears all of it, and copying throws UnsupportedOperationException.
 */
package formula;

import app.sheet.Sheet;
import app.sheet.TokenParser;
import app.sheet.Workbook;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

class TokenParseState extends FormulaTokens
	{
	Workbook context;
	Sheet workbook;
	FormulaRef formula;
	Token startToken;
	int row, col;
	TokenParser m_firstToken;
	TokenParser lastToken;
	TokenParser tailToken;
	// parse state data
	boolean matched;
	boolean pending;
	boolean hasGroup;

	@Override
	public final ResettableCopyable newInstance(CopyContext copyContext)
		{
		throw new UnsupportedOperationException();
		}


	@Override
	public final void copy(ValueComparable valueComparable, CopyContext copyContext)
		{
		throw new UnsupportedOperationException();
		}


	void reset(Workbook context, Sheet workbook, FormulaRef formulaRef, int row, int col)
		{
		this.context = context;
		this.workbook = workbook;
		formula = formulaRef;
		// A null formula leaves startToken null instead of failing.
		startToken = formulaRef == null ? null : formulaRef.m_firstToken;
		this.row = row;
		this.col = col;
		// Clears all three parser-token links so no tokens from a previous parse remain.
		lastToken = tailToken = m_firstToken = null;
		matched = pending = hasGroup = false;
		}


	final int getRow()
		{
		return row;
		}


	final int getCol()
		{
		return col;
		}
	}
