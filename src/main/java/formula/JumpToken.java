package formula;

import app.sheet.CopyOptions;

/**
 * A token that moves evaluation to another token of the formula: m_goto is where a branch not
 * taken continues.
 */
public class JumpToken extends Token
{
	/** The condition is one value. */
	public static final short KIND_SCALAR = 0;
	/** The condition is an array of values. */
	public static final short KIND_ARRAY = 1;
	/** One index picks one branch. */
	public static final short MODE_DEFAULT = 0;

	public Token m_goto;
	short kind;

	public JumpToken()
	{
		// the attribute token of the stored formula
		super((short) 25, 0);
	}

	@Override
	public Token clone(CopyOptions options)
	{
		JumpToken jump = new JumpToken();
		// The clone shares the jump target. replaceToken redirects it when that target token is
		// swapped.
		jump.m_goto = m_goto;
		jump.kind = kind;
		return jump;
	}

	/** A goto: evaluation continues at m_goto. */
	@Override
	public void evaluate(FormulaEvaluator eval) throws InterruptedException
	{
		// Nothing is computed here. Only the token where evaluation continues is changed.
		eval.m_calcToken = m_goto;
	}

	@Override
	public void write(RecordBuffer buf)
	{
		buf.putIndexToken(getToken());
		buf.putByte(8);
		// the stored distance is the bytes to skip less one
		buf.addPatch(m_goto, -1);
	}

	@Override
	public void replaceToken(Token oldToken, Token newToken)
	{
		super.replaceToken(oldToken, newToken);
		// The target must follow its token when it is replaced, or the jump would point at a token
		// no longer in the formula.
		if (m_goto == oldToken)
			m_goto = newToken;
	}
}
