/*
 * Holds a rectangular range reference inside a parsed formula as two corners, and each corner's
 * row and column can be relative or absolute on its own. look and evaluate resolve the relative
 * parts by adding the evaluator's offsets. They then pass the range on either as a value operand
 * or as a range, chosen by bit 1 of m_flags. unparse resolves against the unparser's row and
 * column before formatting text. write emits the stored coordinates unresolved. The constructor
 * and setOperandType keep bit 1 in step with the operand type.
 */
package formula;

import app.sheet.CopyOptions;
import app.sheet.CopyUtil;
import sheet.core.MutableText;

public class AreaReferenceToken extends Token
	{
	public boolean m_bCol1Relative;

	public boolean m_bCol2Relative;

	public boolean m_bRow1Relative;

	public boolean m_bRow2Relative;

	public short m_iCol1;

	public short m_iCol2;

	public int m_iRow1;

	public int m_iRow2;

	public byte m_flags; // bit 1: value operand, bit 2: local col0/row0

	@Override
	public Token clone(CopyOptions copyOptions)
		{
		// The copy goes through the ten-argument constructor, so its m_flags bit 2 starts clear
		// and bit 1 is derived again from the operand type.
		return new AreaReferenceToken(m_iRow1, m_iCol1, m_iRow2, m_iCol2, m_bRow1Relative, m_bCol1Relative,
			m_bRow2Relative, m_bCol2Relative, getToken(), getAttributes());
		}


	@Override
	public boolean equals(Token other)
		{
		if (!super.equals(other))
			return false;

		AreaReferenceToken cb = (AreaReferenceToken) other;
		// Only the corners and the relative flags are compared; m_flags takes no part.
		return m_iRow1 == cb.m_iRow1 && m_iCol1 == cb.m_iCol1 && m_iRow2 == cb.m_iRow2 && m_iCol2 == cb.m_iCol2
			&& m_bRow1Relative == cb.m_bRow1Relative && m_bCol1Relative == cb.m_bCol1Relative
			&& m_bRow2Relative == cb.m_bRow2Relative && m_bCol2Relative == cb.m_bCol2Relative;
		}


	@Override
	public void evaluate(FormulaEvaluator evaluator) throws InterruptedException
		{
		// The evaluator is pointed at the following token before the range is pushed.
		evaluator.m_calcToken = m_next;
		if ((m_flags & 1) != 0)
			{
			// Each relative part is (stored + offset) & mask, because + binds tighter than &. Rows
			// keep 30 bits and columns 15 bits. For example, row 5 with offset 10 gives 15, while
			// row 0 with offset -1 wraps to 0x3fffffff.
			evaluator.getAreaV(m_bRow1Relative ? m_iRow1 + evaluator.m_iRelativeRowOffset & 0x3fffffff : m_iRow1,
				m_bCol1Relative ? m_iCol1 + evaluator.m_iRelativeColOffset & 0x7fff : m_iCol1, m_bRow2Relative ? m_iRow2
					+ evaluator.m_iRelativeRowOffset & 0x3fffffff : m_iRow2, m_bCol2Relative ? m_iCol2
					+ evaluator.m_iRelativeColOffset & 0x7fff : m_iCol2);
			}
		else
			evaluator.setRange(m_bRow1Relative ? m_iRow1 + evaluator.m_iRelativeRowOffset & 0x3fffffff : m_iRow1,
				m_bCol1Relative ? m_iCol1 + evaluator.m_iRelativeColOffset & 0x7fff : m_iCol1, m_bRow2Relative ? m_iRow2
					+ evaluator.m_iRelativeRowOffset & 0x3fffffff : m_iRow2, m_bCol2Relative ? m_iCol2
					+ evaluator.m_iRelativeColOffset & 0x7fff : m_iCol2);
		}


	/**
	 * adjustTokenArea is skipped only when all of these hold: bit 2 is set, the bottom row sits
	 * directly above srcRow1, the columns lie within srcCol1..srcCol2, and inAreaPass is true.
	 */
	@Override
	public void fixup(FormulaEngine visitor)
		{
		// fast bail
		if ((m_flags & 2) == 0 || m_iRow2 != visitor.srcRow1 - 1 || m_iCol1 < visitor.srcCol1 || m_iCol2 > visitor.srcCol2
			|| !visitor.inAreaPass)
			// slow update
			visitor.adjustTokenArea(this);
		}


	@Override
	public int getFormulaFlags()
		{
		// Returns 32 when all four parts are relative, 48 when some but not all are, and 16 when
		// none are. The non-short-circuit & and | work here as boolean AND and OR.
		return m_bRow1Relative & m_bCol1Relative & m_bRow2Relative & m_bCol2Relative ? 32
			: (byte) (m_bRow1Relative | m_bCol1Relative | m_bRow2Relative | m_bCol2Relative ? 48
				: 16);
		}


	@Override
	public void hashCode(FormulaRef hash)
		{
		// Only coordinates are hashed, so tokens that differ just in relativity share a hash but
		// still compare unequal.
		super.hashCode(hash);
		hash.addHash(m_iCol1);
		hash.addHash(m_iCol2);
		hash.addHash(m_iRow1);
		hash.addHash(m_iRow2);
		}


	@Override
	public void look(FormulaEvaluator evaluator) throws InterruptedException
		{
		evaluator.m_lookToken = m_next;
		// Same resolution as evaluate. The value-operand branch also passes the evaluator's
		// current sheet.
		if ((m_flags & 1) != 0)
			evaluator.checkArea3dV(evaluator.m_sheet, m_bRow1Relative ? m_iRow1 + evaluator.m_iRelativeRowOffset & 0x3fffffff
				: m_iRow1, m_bCol1Relative ? m_iCol1 + evaluator.m_iRelativeColOffset & 0x7fff : m_iCol1,
				m_bRow2Relative ? m_iRow2 + evaluator.m_iRelativeRowOffset & 0x3fffffff : m_iRow2,
				m_bCol2Relative ? m_iCol2 + evaluator.m_iRelativeColOffset & 0x7fff : m_iCol2);
		else
			evaluator.checkRange(m_bRow1Relative ? m_iRow1 + evaluator.m_iRelativeRowOffset & 0x3fffffff : m_iRow1,
				m_bCol1Relative ? m_iCol1 + evaluator.m_iRelativeColOffset & 0x7fff : m_iCol1,
				m_bRow2Relative ? m_iRow2 + evaluator.m_iRelativeRowOffset & 0x3fffffff : m_iRow2,
				m_bCol2Relative ? m_iCol2 + evaluator.m_iRelativeColOffset & 0x7fff : m_iCol2);
		}


	@Override
	public void setOperandType(short val)
		{
		super.setOperandType(val);
		// 254 clears only bit 1, leaving the bit 2 marker intact.
		if (isValueOperand())
			m_flags |= 1;
		else
			m_flags &= 254;
		}


	public AreaReferenceToken(int iRow1, // range
		int iCol1, int iRow2, int iCol2, boolean bRow1Relative, boolean bCol1Relative, boolean bRow2Relative,
		boolean bCol2Relative,
		short bandAndTokenType, int attributes)
		{
		this(iRow1, iCol1, iRow2, iCol2, bRow1Relative, bCol1Relative, bRow2Relative, bCol2Relative, bandAndTokenType,
			attributes, false);
		}


	/**
	 * Columns are narrowed to short, so values above 32767 turn negative. bLocal_Col0Row0 is
	 * recorded as bit 2, which fixup reads.
	 */
	public AreaReferenceToken(int iRow1, int iCol1, int iRow2, int iCol2, boolean bRow1Relative, boolean bCol1Relative,
		boolean bRow2Relative, boolean bCol2Relative, short bandAndTokenType, int attributes, boolean bLocal_Col0Row0)
		{
		super(bandAndTokenType, attributes);
		m_iRow1 = iRow1;
		m_iCol1 = (short) iCol1;
		m_iRow2 = iRow2;
		m_iCol2 = (short) iCol2;
		m_bRow1Relative = bRow1Relative;
		m_bCol1Relative = bCol1Relative;
		m_bRow2Relative = bRow2Relative;
		m_bCol2Relative = bCol2Relative;
		m_flags = 0;
		if (isValueOperand())
			m_flags |= 1;
		if (bLocal_Col0Row0)
			m_flags |= 2;
		}


	@Override
	public void unparse(FormulaUnparser buf)
		{
		// Pre-increment claims a fresh buffer slot for this operand's text.
		MutableText text = buf.m_bufs[++buf.m_iBuf];
		// Resolution here uses narrower masks than evaluation: 20 bits for rows and 14 for
		// columns. The negated flags are passed because the formatter takes absolute markers.
		CopyUtil.formatArea(m_bRow1Relative ? m_iRow1 + buf.getRow() & 0xfffff : m_iRow1,
			m_bCol1Relative ? m_iCol1 + buf.getCol() & 0x3fff : m_iCol1,
			m_bRow2Relative ? m_iRow2 + buf.getRow() & 0xfffff : m_iRow2,
			m_bCol2Relative ? m_iCol2 + buf.getCol() & 0x3fff : m_iCol2,
			!m_bRow1Relative, !m_bCol1Relative, !m_bRow2Relative, !m_bCol2Relative, true, text);
		}


	@Override
	public void write(RecordBuffer writer)
		{
		short tok = getToken();
		// When option bit 0x2000 is clear, the written code is getToken() + 8; otherwise it is
		// written unchanged.
		writer.putOperandToken((writer.options & 0x2000) == 0 ? tok + 8
			: tok);
		writer.setArea(m_iRow1, m_iCol1, m_iRow2, m_iCol2, m_bRow1Relative, m_bCol1Relative, m_bRow2Relative, m_bCol2Relative,
			-1, (short) 43);
		}


	@Override
	public int getCol1()
		{
		return m_iCol1;
		}


	@Override
	public int getCol2()
		{
		return m_iCol2;
		}


	@Override
	public int getRow1()
		{
		return m_iRow1;
		}


	@Override
	public int getRow2()
		{
		return m_iRow2;
		}


	@Override
	boolean isRelative()
		{
		// Returns true whatever the four flags hold; relativity per corner is read through
		// isRow1Relative and its siblings.
		return true;
		}


	@Override
	public boolean isCol1Relative()
		{
		return m_bCol1Relative;
		}


	@Override
	public boolean isCol2Relative()
		{
		return m_bCol2Relative;
		}


	@Override
	public boolean isRow1Relative()
		{
		return m_bRow1Relative;
		}


	@Override
	public boolean isRow2Relative()
		{
		return m_bRow2Relative;
		}


	@Override
	public boolean isReference()
		{
		return true;
		}


	@Override
	public boolean isAreaToken()
		{
		return true;
		}


	/**
	 * Narrowing cast, as in the constructor.
	 */
	@Override
	void setCol1(int val)
		{
		m_iCol1 = (short) val;
		}


	@Override
	void setCol2(int val)
		{
		m_iCol2 = (short) val;
		}


	@Override
	void setRow1(int val)
		{
		m_iRow1 = val;
		}


	@Override
	void setRow2(int val)
		{
		m_iRow2 = val;
		}
	}
