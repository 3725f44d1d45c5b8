/*
 * Sends evaluation to one of the tokens in m_tokens, chosen by a 1-based index. In default mode
 * one index is read from the value stack. In the other mode each cell of an array operand is read
 * as an index, and the lowest selected branch runs first, with this token stored in
 * operand.scratch. An index outside 1..m_tokens.length gives #VALUE, and failure continues at
 * m_goto.
 */
package formula;

import app.sheet.CopyOptions;
import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.MutableText;

public class ChooseFunction
	extends JumpToken
{
	public Token[] m_tokens;
	short mode;

	@Override
	public Token clone(final CopyOptions options)
	{
		// The array is new but holds the same token objects, so replaceToken on the copy leaves
		// the original's array unchanged.
		final ChooseFunction copy = new ChooseFunction();
		copy.m_goto = this.m_goto;
		final int n = this.m_tokens.length;
		copy.m_tokens = new Token[n];
		for (int i = 0; i < n; i++)
		{
			copy.m_tokens[i] = this.m_tokens[i];
		}
		copy.mode = this.mode;
		return(copy);
	}

	@Override
	public void evaluate(final FormulaEvaluator evaluator)
		throws InterruptedException
	{
		if (this.mode != JumpToken.MODE_DEFAULT)
		{
			final Operand operand = evaluator.m_val;
			operand.checkRWArray();
			final CellGrid array = operand.m_rwArray;
			MutableText selected = operand.m_text;
			if (selected == null)
			{
				selected = (operand.m_text = new MutableText());
			}
			// Bit i marks index i as chosen; allocating length + 1 bits leaves bit 0 unused, so
			// indexes 1..n map directly to bits.
			selected.allocBits(this.m_tokens.length + 1);
			// An entry that is not a valid index ends the scan and falls through to the single-index path
			scan:
			{
				for (int k = array.getRowCount(); k-- > 0;)
				{
					final CellValue[] rowValues = array.getRow(k);
					for (int col = array.getColCount(); col-- > 0;)
					{
						final CellValue value = rowValues[col];
						if (value.checkNumber(evaluator.m_calcEngine.m_group))
						{
							final int index = (int) value.m_nNumber;
							if ((index > 0) && (index <= this.m_tokens.length))
							{
								selected.setBit(index, true);
								continue;
							}
							operand.setError(CellValue.ERROR_VALUE);
							break scan;
						}
						operand.copy(value);
						break scan;
					}
				}
				// Example: cells {3, 2} with five choices set bits 2 and 3. Bit 1 is clear, so
				// setZero is called once and evaluation continues at m_tokens[1].
				int firstSelected = 1;
				while (!(selected.getBit(firstSelected)))
				{
					firstSelected++;
					evaluator.getPreIncVal().setZero();
				}
				operand.scratch = this;
				evaluator.m_calcToken = this.m_tokens[firstSelected - 1];
				return;
			}
		}
		final Operand indexValue = evaluator.getPostDecVal();
		if (indexValue.checkInt(evaluator))
		{
			final int i = (int) indexValue.m_nNumber;
			if ((i > 0) && (i <= this.m_tokens.length))
			{
				evaluator.m_calcToken = this.m_tokens[i - 1];
				return;
			}
			// When checkInt accepts the value but it lies outside 1..n, the index operand becomes
			// #VALUE; in either failure case control then moves to m_goto.
			indexValue.setError(CellValue.ERROR_VALUE);
		}
		evaluator.m_calcToken = this.m_goto;
		evaluator.incVal();
	}

	@Override
	public void replaceToken(final Token oldToken,
							final Token newToken)
	{
		super.replaceToken(oldToken, newToken);
		if (this.m_tokens != null)
		{
			for (int i = this.m_tokens.length; i-- > 0;)
			{
				// Every slot holding oldToken is swapped, so duplicate branch targets all follow
				// the replacement.
				if (this.m_tokens[i] == oldToken)
				{
					this.m_tokens[i] = newToken;
				}
			}
		}
	}

	@Override
	public void write(final RecordBuffer buffer)
	{
		buffer.putIndexToken(this.getToken());
		buffer.putByte(4);
		final int n = this.m_tokens.length;
		buffer.putWord(n);
		for (int i = 0; i < n; i++)
		{
			// One patch per choice at offset (i + 1) * 2: with three choices the offsets are 2, 4
			// and 6.
			buffer.addPatch(this.m_tokens[i], (i + 1) * 2);
		}
		buffer.addPatch(this.m_goto, (n - 1) * 2);
	}
}
