/*
 * Computes MAX through engine.aggregate: init resets the working values, enumerate runs once per
 * direct operand or per referenced cell, and finish writes the result. The first error code met is
 * kept and reported in place of the maximum. When nothing was counted, the result is 0.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

/**
 * MAX function
 */
class MaxFunction extends Aggregator
{
	// working values
	double	max;
	int		count;
    short   errorCode;

	public void evaluate(FormulaEvaluator engine, Operand[] operands, int base, int nOperands) {
    	engine.aggregate(this,nOperands,base,true);
	}

    @Override
	void init()
	{
    	// Starts below every finite double, so the first number wins even if it is negative.
    	max = -Double.MAX_VALUE;
    	count = 0;
    	errorCode = 0;
	}

    @Override
	void enumerate(FormulaEvaluator engine, Operand operand)
	{
    	// For direct operands, text and logicals are converted, and a failed conversion records
    	// its error. Empty operands count as 0, and other non-numbers are ignored.
    	if (!operand.isNumber()) {
    		if (operand.isText() || operand.isLogical()) {
    			if (!operand.checkNumber(engine)) {
    				if (errorCode == 0)
    					errorCode = (short)operand.m_nNumber;
    				return;
    			}
    		} else if (operand.isError()) {
    			if (errorCode == 0)
    				errorCode = (short)operand.m_nNumber;
    			return;
    		} else if (!operand.isEmpty())
    			return;
    		else
    			operand.m_nNumber = 0.0;
    	}
    	if (operand.m_nNumber > max)
    		max = operand.m_nNumber;      
    	count++;
	}

    @Override
	void enumerate(SharedContext context, CellValue cell)
	{
    	if (cell.isNumber()) {
    		if (cell.m_nNumber > max)
    			max = cell.m_nNumber;      
    		count++;
    	} else if (cell.isText()) {
    		// Text in a cell counts as 0, so it raises the maximum only while the maximum is
    		// negative.
    		if (max < 0.0)
    			max = 0.0;
    		count++;
    	} else if (cell.isLogical()) {
    		if (cell.m_nNumber > max)
    			max = cell.m_nNumber;      
    		count++;
    	} else if (cell.isError() && errorCode == 0)
    		errorCode = (short) cell.m_nNumber;
	}

	@Override
	void finish(Operand dst)
	{
		// An error already in dst is left as it is.
		if (!dst.isError()) {
			if (errorCode != 0)
				dst.setError(errorCode);
			else if (count == 0)
				dst.setValue(0.0);
			else
	           	dst.setValue(max);
		}
    }
}
