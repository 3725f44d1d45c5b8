/*
 * Represents one cell reference whose row and column can each be relative to the evaluating cell.
 * evaluate and look add the evaluator's offsets to the relative parts, wrap rows to 20 bits and
 * columns to 14 bits, then push or check a reference on one sheet or a 3D range over the sheet
 * span. unparse applies the same wrap to the unparser's position. m_bValue caches isValueOperand
 * and is refreshed by setOperandType.
 */
package formula;

import app.sheet.CopyOptions;
import app.sheet.CopyUtil;
import app.sheet.Sheet;
import app.sheet.Workbook;

public class RelativeCellRef
	extends Item
{
	public boolean m_bColRelative;
	public boolean m_bRowRelative;
	public int m_iRow;
	public short m_iCol;
	public boolean m_bValue;

	public RelativeCellRef(ExternalSheetRef externSheet, int row, int col, boolean rowRelative, boolean colRelative, short tokenType, int attributes)
	{
		super(externSheet, tokenType, attributes);
		this.m_iRow = row;
		this.m_iCol = (short) col;
		this.m_bRowRelative = rowRelative;
		this.m_bColRelative = colRelative;
		this.m_bValue = isValueOperand();
	}

	@Override
	public boolean isCol1Relative()
	{
		return(this.m_bColRelative);
	}

	@Override
	public boolean isRow1Relative()
	{
		return(this.m_bRowRelative);
	}

	@Override
	public int getCol1()
	{
		return(this.m_iCol);
	}

	@Override
	public int getRow1()
	{
		return(this.m_iRow);
	}

	@Override
	public boolean isRefToken()
	{
		return(true);
	}

	@Override
	public Token clone(CopyOptions options)
	{
		return(new RelativeCellRef(this.copyExternSheet(options),
                this.m_iRow, this.m_iCol, this.m_bRowRelative, this.m_bColRelative, this.getToken(), this.getAttributes()));
	}

	@Override
	public int getFormulaFlags()
	{
		// Both axes relative gives 128, exactly one gives 192, and neither gives 64.
		return(super.getFormulaFlags()
               | (this.m_bRowRelative & this.m_bColRelative
                   ? 128
                   : this.m_bRowRelative | this.m_bColRelative
                       ? 192
                       : 64));
	}

	@Override
	public boolean equals(Token token)
	{
		if (!super.equals(token))
		{
			return(false);
		}
		final RelativeCellRef other = (RelativeCellRef) token;
		// m_bValue is not part of the comparison.
		return((this.m_iRow == other.m_iRow) && (this.m_iCol == other.m_iCol) && (this.m_bRowRelative == other.m_bRowRelative) && (this.m_bColRelative == other.m_bColRelative));
	}

	@Override
	public void evaluate(FormulaEvaluator evaluator)
		throws InterruptedException
	{
		// The next token is set before any check, so evaluation also continues after the error
		// path below.
		evaluator.m_calcToken = this.m_next;
		Workbook book;
		if ((book = this.m_externSheet.workbook.book) != null)
		{
			// Example: m_iRow 5 with offset -10 gives -5, which & 0xfffff wraps to 1048571; a
			// column of 3 with offset -4 wraps to 16383.
			int row1 = this.m_bRowRelative ? (this.m_iRow + evaluator.m_iRelativeRowOffset) & 0xfffff : this.m_iRow;
			int col1 = this.m_bColRelative ? (this.m_iCol + evaluator.m_iRelativeColOffset) & 0x3fff : this.m_iCol;
			final short sheet1 = this.m_externSheet.firstSheet;
			final short sheet2 = this.m_externSheet.lastSheet;
			// Negative sheet indexes or token types 0x3C and 0x5C push error code 4 instead of a
			// reference, as does a null book.
			if ((sheet1 >= 0)
				&& (sheet2 >= 0)
				&& (this.m_eToken != 0x3C)
				&& (this.m_eToken != 0x5C))
			{
				if (sheet1 == sheet2)
				{
					final Sheet sh = book.getSheetImpl(sheet1);
					if (this.m_bValue)
					{
						evaluator.pushRefV(sh, row1, col1);
					}
					else
					{
						evaluator.pushRef(sh, row1, col1);
					}
				}
				else
				{
					// A sheet span becomes a 3D range whose two corners are the same cell.
					evaluator.setRange3d(book, sheet1, row1, col1, sheet2, row1, col1);
				}
				return;
			}
		}
		evaluator.getPreIncVal().setError((short) 4);
	}

	@Override
	public void look(FormulaEvaluator evaluator)
		throws InterruptedException
	{
		evaluator.m_lookToken = this.m_next;
		Workbook book;
		if ((book = this.m_externSheet.workbook.book) != null)
		{
			// These masks are the same as the ones in evaluate, so the same offset wraps to the
			// same cell here.
			int row1 = this.m_bRowRelative ? (this.m_iRow + evaluator.m_iRelativeRowOffset) & 0xfffff : this.m_iRow;
			int col1 = this.m_bColRelative ? (this.m_iCol + evaluator.m_iRelativeColOffset) & 0x3fff : this.m_iCol;
			final short sheet1 = this.m_externSheet.firstSheet;
			final short sheet2 = this.m_externSheet.lastSheet;
			// Unlike evaluate, look does not test token types 0x3C and 0x5C and adds nothing when
			// a check fails.
			if ((sheet1 >= 0) && (sheet2 >= 0))
			{
				if (sheet1 == sheet2)
				{
					final Sheet sh = book.getSheetImpl(sheet1);
					evaluator.checkRef(sh, row1, col1);
				}
				else
				{
					evaluator.checkRange3d(book, sheet1, row1, col1, sheet2, row1, col1);
				}
			}
		}
	}

	@Override
	public void hashCode(FormulaRef hasher)
	{
		super.hashCode(hasher);
		// Only the position is hashed, so tokens that differ only in relative flags share a hash
		// and equals tells them apart.
		hasher.addHash(this.m_iCol);
		hasher.addHash(this.m_iRow);
	}

	@Override
	public void setOperandType(short tokenType)
	{
		super.setOperandType(tokenType);
		this.m_bValue = this.isValueOperand();
	}

	@Override
	public void fixup(FormulaEngine engine)
	{
		engine.adjustTokenArea(this);
	}

	@Override
	void setRow1(int row1)
	{
		this.m_iRow = row1;
	}

	@Override
	void setCol1(int col1)
	{
		this.m_iCol = (short) col1;
	}

	@Override
	ExternalSheetRef getAuxiliary()
	{
		return(this.m_externSheet);
	}

	@Override
	void setAuxiliary(ExternalSheetRef externSheet)
	{
		this.m_externSheet = externSheet;
	}

	@Override
	public void write(RecordBuffer buffer)
	{
		super.write(buffer);
		buffer.setAreaRelative(this.m_iRow, this.m_iCol, this.m_bRowRelative, this.m_bColRelative, buffer.wideStrings ? -3 : -15, (short) 0x3C);
	}

	@Override
	public boolean isReference()
	{
		return(true);
	}

	@Override
	public void unparse(FormulaUnparser unparser)
	{
		super.unparse(unparser);
		final boolean excel3d = (unparser.context.getReadResults().getFileType() == 15);
		final int sheet1 = this.m_externSheet.firstSheet;
		final int sheet2 = this.m_externSheet.lastSheet;
		// Unresolved sheets produce no reference text for file type 15
		if (excel3d && (sheet1 == -1 || sheet2 == -1))
		{
			return;
		}
		CopyUtil.formatRCNr(
			this.m_bRowRelative ? (this.m_iRow + unparser.getRow()) & 0xfffff : this.m_iRow,
			this.m_bColRelative ? (this.m_iCol + unparser.getCol()) & 0x3fff : this.m_iCol,
			!this.m_bRowRelative,
			!this.m_bColRelative,
			unparser.m_bufs[unparser.m_iBuf]);
	}
}
