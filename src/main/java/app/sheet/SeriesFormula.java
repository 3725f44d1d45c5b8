package app.sheet;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ValueComparable;

/**
 * Holds the formula a series of values is taken from. A copy gets its own clone of the formula,
 * made for the copy context so that references follow the copy.
 */
public class SeriesFormula extends CopyableBase
{
    ResolvableFormula m_formula;

    /**
     * Starts with no formula, so isFormula is false until setFormula is called.
     */
    SeriesFormula()
    {
    }

    protected SeriesFormula(SeriesFormula source, CopyContext context)
    {
	super(source, context);
    }

    @Override
    public void clear()
    {
	m_formula = null;
    }

    @Override
    public void copy(ValueComparable value, CopyContext context)
    {
	SeriesFormula other = (SeriesFormula) value;
	// A source without a formula clears this one instead of keeping a stale formula.
	if (other.m_formula == null) {
	    m_formula = null;
	} else {
	    // A context that is already CopyOptions is passed on as is. Any other context is wrapped,
	    // because the formula's clone needs CopyOptions.
	    CopyOptions options = context instanceof CopyOptions ? (CopyOptions) context : new CopyOptions(context);
	    m_formula = other.m_formula.clone(options);
	}
    }

    public boolean isFormula()
    {
	return m_formula != null;
    }

    public ResolvableFormula getFormula()
    {
	return m_formula;
    }

    public void setFormula(ResolvableFormula formula)
    {
	m_formula = formula;
    }
}
