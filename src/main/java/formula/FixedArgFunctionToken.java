/*
 * Represents a call to a built-in function with a fixed number of arguments. Evaluation, flags,
 * hashing, text output and writing are all handed to the FormulaFunction2 it holds. The function's
 * minimum argument count serves as the token's operand count.
 */
package formula;

import app.sheet.CopyOptions;

/**
 * Token class for built-in functions
 */
public class FixedArgFunctionToken extends Token
{
	public FormulaFunction2	m_func;
	
    @Override
    public Token clone(CopyOptions options) {
    	return new FixedArgFunctionToken(m_func,getToken(),getAttributes());
    }
    
    @Override
    public boolean equals(Token other) {
    	if (!super.equals(other))
    		return false;
    	FixedArgFunctionToken f = (FixedArgFunctionToken) other;
    	// Compares function objects by identity, on top of the base comparison.
    	return m_func == f.m_func;
    }
    
	@Override
	public void evaluate(FormulaEvaluator engine)
	{
		// The next token is set before the function runs, so the function sees the engine already
		// advanced.
		engine.m_calcToken = m_next;
		m_func.evaluate(engine);
	}

	@Override
	int getOperandCount() {
		return m_func.m_nMinArgs;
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
	public void hashCode(FormulaRef ref) {
		super.hashCode(ref);
		ref.addHash(m_func.getFuncNum());
	}

	public FixedArgFunctionToken(FormulaFunction2 m_func, short iToken, int attributes)
	{
		super(iToken,attributes);
		this.m_func = m_func;
	}

	@Override
	public void unparse(FormulaUnparser u) {
		// The function returns the buffer index that unparsing continues with, and it is stored
		// back into the unparser.
		u.m_iBuf = m_func.unparse(u,m_func.m_nMinArgs,u.m_iBuf);
	}
	
	@Override
	public void write(RecordBuffer buffer) {
		// The record is the operand token followed by one word holding the function number.
		buffer.putOperandToken(getToken());
		buffer.putWord(m_func.getFuncNum());
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
