/*
 * Multiplies a running product, starting at 1, by (1 + x) for each number x; for example, 0.1 and
 * 0.2 give 1.1 × 1.2 = 1.32. Empty values are skipped. The first other non-number sets error 3,
 * and every later value is then ignored.
 */
package formula;

import sheet.core.CellValue;
import sheet.core.SharedContext;

/**
 * Multiplies the working value by (1 + x) for each number x
 */
final class ProductFunction2 extends Aggregator
{
	// working values
	double	product;
    short   errorCode;

    @Override
	void init()
	{
    	product = 1;
    	errorCode = 0;
	}

    @Override
	void enumerate(FormulaEvaluator engine, Operand operand)
	{
    	// Direct operands use the cell path, with the calc engine's group as the context.
    	enumerate(engine.m_calcEngine.m_group,operand);
	}

    @Override
	void enumerate(SharedContext context, CellValue cv)
	{
		if ( errorCode == 0 )
		{
			if ( cv.isNumber() ) 
				product *= 1 + cv.m_nNumber;
			else
			if ( !cv.isEmpty() )
				errorCode = 3;
		}
	}

	@Override
	void finish(Operand dst)
	{
		if ( errorCode == 0 )
	    	dst.setValue(product);
	    else
	    	dst.setError(errorCode);
	}
}
