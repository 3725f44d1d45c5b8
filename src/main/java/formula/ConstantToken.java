package formula;

import app.sheet.CopyOptions;

import sheet.core.CellValue;
import sheet.core.MutableText;

/** A constant token for a number, text, logical or error literal. */
public class ConstantToken extends Token {

	public char[] m_chars;
	public double m_dNumber;
	public byte m_eType;	// type of value

	@Override
	public Token clone(CopyOptions opts) {
		ConstantToken ret = new ConstantToken(getToken(), getAttributes());
		ret.m_dNumber = m_dNumber;
		// Sharing is possible because nothing here changes m_chars after construction.
		ret.m_chars = m_chars;	// array is shared, not copied
		ret.m_eType = m_eType;
		return ret;
	}

	@Override
	public boolean equals(Token t) {
		if (!super.equals(t))
			return false;
		ConstantToken cotkn = (ConstantToken)t;

		if (m_eType != cotkn.m_eType)
			return false;
		// Type 2 holds text in m_chars; every other type compares only the number.
		if (m_eType == 2) {
			if (m_chars.length != cotkn.m_chars.length)
				return false;
			for (int i=m_chars.length; --i>=0; )
				if (m_chars[i] != cotkn.m_chars[i])
					return false;
		}else if (m_dNumber != cotkn.m_dNumber)
			return false;
		return true;
	}

	/** Invoked when this token is executed.
	 *	@param eval the FormulaEvaluator context. */
	@Override
	public void evaluate(FormulaEvaluator eval) {
		eval.m_calcToken = m_next;

		Operand operand = eval.getPreIncVal();
		if ((operand.m_eType = m_eType) != 2)
			operand.m_nNumber = m_dNumber;
		else
			operand.makeEmptyText(m_chars.length).append(m_chars);
		// This repeats the earlier m_calcToken assignment and has no further effect.
		eval.m_calcToken = m_next;
	}

	@Override
	public void hashCode(FormulaRef fref) {
		super.hashCode(fref);
		if (m_eType == 2)
			for (int i=m_chars.length; --i>=0; )
				fref.addHash(m_chars[i]);
		else
			fref.addHash((int)m_dNumber);
	}

	public ConstantToken(short type, int attr) {
		super(type, attr);
	}

	public ConstantToken(CellValue cv, int attr) {
		// The token kind follows the value type: 31 number, 23 text, 29 logical, 28 error, and 22
		// for anything else.
		super( cv.isNumber() ? (short) 31
		: cv.isText() ? (short) 23
		: cv.isLogical() ? (short) 29
		: (short)(cv.isError() ? 28 : 22), attr);

		if ((m_eType = cv.m_eType) == 2)
			m_chars = cv.m_text.getChars();
		else
			m_dNumber = cv.m_nNumber;
	}

	/** Unparse the constant into the next buffer of the unparser.
	 *	@param unparser general utilities for the unparser	*/
	@Override
	public void unparse(FormulaUnparser unparser) {
		CellValue val = unparser.m_val;
		if (m_eType != 2) {
			val.m_eType = m_eType;
			val.m_nNumber = m_dNumber;
		} else
			val.makeEmptyText(m_chars.length).append(m_chars);

		boolean bIsStr = val.isText();
		MutableText sb = unparser.m_bufs[++unparser.m_iBuf];
		if (bIsStr) {
			sb.append('"');
			for (int i=0; i<val.m_text.m_nLength; i++) {
				char ch = val.m_text.m_chars[i];
				// A quote inside the text is doubled, so a"b is written as "a""b".
				if (ch == '"')	// escape double quotes
					sb.append('"');
				sb.append(ch);
			}
			sb.append('"');
		} else if ((unparser.m_flags & 0x40000) != 0) {
			sb.append('#');
			sb.append('#');
			sb.appendBase32Encoded(m_dNumber);
		} else
			val.appendValue(sb, unparser.m_calcEngine.m_group, unparser.m_bli);
	}

	/** Write this token to a record buffer. Numbers that fit an unsigned
		* 16-bit integer are written in the short form.
		* @param rb the buffer in which to write the record. */
	@Override
	public void write(RecordBuffer rb) {
		switch(getToken()) {
		case 23: {
			rb.putIndexToken((short) 23);
			rb.putString(m_chars, false);
			return;
		}
		case 28:
			rb.putIndexToken((short) 28);
			rb.putByte(CellValue.cvtToExcelError((short)m_dNumber));
			return;
		case 29:
			rb.putIndexToken((short) 29);
			rb.putByte(m_dNumber == 0 ? 0 : 1);
			return;
		case 31: {
			// The short form 30 is used only when the number is a whole value from 0 to 65535; 5.0
			// fits, while 5.5, -1 and 70000 keep the 8-byte double.
			int base = ((int)m_dNumber) & 0xffff;
			if (base == m_dNumber) {
				rb.putIndexToken((short) 30);
				rb.putWord(base);
			} else {
				rb.putIndexToken((short) 31);
				rb.putDouble(m_dNumber);
			}
			return;
		}
		default:
			// Other token kinds write nothing.
			return;
		}
	}
}
