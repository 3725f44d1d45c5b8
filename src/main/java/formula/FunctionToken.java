/*
 * Wraps a built-in function and its argument count as a formula token. Evaluation, unparsing,
 * flags and hashing all delegate to the function and pass it the stored count. Writing emits the
 * token code, a count byte and the function number.
 */
package formula;

import app.sheet.CopyOptions;

/**
 * Calls a built-in function with a variable argument count, stored in the token.
 */
public class FunctionToken extends Token {
	public FormulaFunction2 m_func;

	/**
	 * Stored as a byte, so the constructor's int count keeps only its low eight bits, and counts
	 * above 127 read back as negative.
	 */
	public byte m_bArgCount;

	@Override
	public Token clone(CopyOptions x) {
		return new FunctionToken(m_func, m_bArgCount, getToken(),
				getAttributes());
	}

	@Override
	public boolean equals(Token x) {
		if (!super.equals(x))
			return false;

		FunctionToken f = (FunctionToken) x;

		// Functions are compared by identity; hashCode mixes the function number and the count
		// into the base hash to match.
		return m_func == f.m_func && m_bArgCount == f.m_bArgCount;
	}

	@Override
	public void evaluate(FormulaEvaluator f) throws InterruptedException {
		m_func.evaluate(f, m_bArgCount);
		// Control moves to the next token only after the function has run.
		f.m_calcToken = m_next;
	}

	@Override
	int getOperandCount() {

		return m_bArgCount;
	}

	@Override
	public int getFormulaFlags() {

		return m_func.getFormulaFlags();
	}

	@Override
	public int getWriteFlags() {

		return m_func.getWriteFlags();
	}

	@Override
	public int getWriteDeleteFlags() {

		return m_func.getWriteDeleteFlags();
	}

	@Override
	public void hashCode(FormulaRef h) {
		super.hashCode(h);
		h.addHash(m_func.getFuncNum());
		h.addHash(m_bArgCount);
	}

	public FunctionToken(FormulaFunction2 func, int nParms, short type,
			int attributes) {
		super(type, attributes);

		m_func = func;
		m_bArgCount = (byte)nParms;
	}

	@Override
	public void unparse(FormulaUnparser parser) {
		parser.m_iBuf = m_func.unparse(parser, m_bArgCount, parser.m_iBuf);
	}

	@Override
	public void write(RecordBuffer r) {
		short nFuncNum = m_func.getFuncNum();

		// For records without wide strings, function 70 with more than one argument marks the
		// buffer as in error, but the token is still written.
		if (!r.wideStrings) {
			switch (nFuncNum) {
			case 70:
				if (m_bArgCount > 1)
					r.error = true;
				break;
			}
		}

		r.putOperandToken(getToken());
		r.putByte(m_bArgCount);
		r.putWord(nFuncNum);
	}

	@Override
	public String toString() {

		return (super.toString());
	}
}
