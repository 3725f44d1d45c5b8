package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;
import sheet.core.StringParser;

//--------------------------------------------------------------------------
// Tool to parse criteria and match if cell data qualifies

class CriteriaMatcher
	{
	// data
	CellValue result = new CellValue();
	short operator;
	StringParser tokenizer;
	SharedContext sharedContext;
	final static short[][] operatorTokens =
		{
			{60, 61},
			{62, 61},
			{60, 62},
			{60},
			{61},
			{62}
		};

	CriteriaMatcher(SharedContext sharedContext)
		{
		this.tokenizer = new StringParser(sharedContext);
		this.sharedContext = sharedContext;
		}


	// parse operator and criteria value and remember result
	void parseCriteria(Operand criteria)
		{
		// Equality is the default, matching case 4 in matches().
		operator = 4; // default
		if (criteria.isNumber())
			result.setValue(criteria.m_nNumber);
		else if (criteria.isLogical())
			result.setValue(criteria.getLogical());
		else
			{
			tokenizer.init(criteria.m_text);
			// check for a comparison operator: <=, >=, <>, <, =, > (exactly in that order)
			for (short i = 0; i < 6; i++)
				{
				// The order of the table matters: two-character operators are tried first, so "<="
				// is not clipped as "<" leaving "=" in the value.
				if (tokenizer.clipToken(operatorTokens[i]))
					{
					operator = i;
					break;
					}
				}
			// compute value of rest of operand, as number if possible
			if (!result.stringToNumber(sharedContext, tokenizer, null))
				{
				// Leftover text, or a text value already set, stays a string criterion; otherwise
				// the criterion is empty.
				if (result.m_text != null || tokenizer.getNrCharsLeft() != 0)
					result.setValue(tokenizer);
				else
					result.setEmpty();
				}
			}
		}


	// match criteria to cell, return if it qualifies
	boolean matches(CellValue val, boolean lotusEvaluation)
		{
		if (val.isEmpty())
			return false; // an empty cell never matches
		// checkNumber may change the cell's type. It is restored before every return, so the
		// caller's cell is left unchanged.
		byte oldType = val.m_eType;
		if (result.isNumber())
			val.checkNumber(sharedContext);
		// differently typed values are not equal, and have no order
		if (val.m_eType != result.m_eType)
			{
			boolean ret = false;
			if (lotusEvaluation)
				{
				// In Lotus mode, only "<>" with these two specific type codes counts a type
				// mismatch as a match.
				if (operator == 2 && result.m_eType == 1 && oldType == 2)
					ret = true;
				}
			else
				ret = operator == 2;
			val.m_eType = oldType;
			return ret;
			}
		// compare values
		int cmp = val.compare(sharedContext, result);
		switch (operator)
			{
			case 0:
				{
				boolean ret = cmp <= 0;
				val.m_eType = oldType;
				return ret;
				}
			case 1:
				{
				boolean ret = cmp >= 0;
				val.m_eType = oldType;
				return ret;
				}
			case 2:
				{
				boolean ret = cmp != 0;
				val.m_eType = oldType;
				return ret;
				}
			case 3:
				{
				boolean ret = cmp < 0;
				val.m_eType = oldType;
				return ret;
				}
			case 4:
				{
				boolean ret = cmp == 0;
				val.m_eType = oldType;
				return ret;
				}
			}
		boolean ret = cmp > 0;
		val.m_eType = oldType;
		return ret;
		}
	}
