package app.sheet;

import sheet.core.CopyContext;
import sheet.core.PropertyFlags;
import sheet.core.PropertyStateBase;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.ValueComparable;

/**
 * Holds one rule formula with its anchor cell plus a text, for conditional or validation use.
 */
public class ConditionalRule extends PropertyStateBase implements TextRule
{

	private ResolvableFormula ruleFormula;
	private int compare;
	private int copy;
	private String text;
	private RangeFormat format;

	/**
	 * Copy constructor; fields are filled by copy, not here.
	 */
	protected ConditionalRule(ConditionalRule source, CopyContext copyContext)
	{
		super(source, copyContext);
	}

	public ConditionalRule(RangeFormat format)
	{
		super(format);
		this.format = format;

	}

	@Override
	public void init()
	{
		super.init();
		
	}
	
	@Override
	public ResettableCopyable newInstance(CopyContext copyContext)
	{
		return new ConditionalRule(this, copyContext);
	}

	/**
	 * get the rule
	 * 
	 * @param r
	 * @param c
	 * @return
	 */
	public String getRule(int r, int c)
	{
		return ruleFormula != null ? FormulaRecord.unparseFormula(format.getBook(), this.ruleFormula, r, c, format.getGroup()
				.getBasicLocaleInfo(536870912)) : null;
	}

	/**
	 * get the rule using the current user locale
	 * 
	 * @return
	 */
	public String getRuleLocal(int References, int c)
	{
		return ruleFormula != null ? FormulaRecord.unparseFormula(format.getBook(), ruleFormula, References, c, format.getGroup()
				.getBasicLocaleInfo()) : null;
	}

	/**
	 * get the text of the rule
	 */
	public String getText()
	{
		return this.text;
	}

	/**
	 * parse the formula and set it as the rule
	 * 
	 * @param r
	 * @param c
	 * @throws SheetException
	 */
	public void setRule(String formula, int r, int c) throws SheetException
	{
		final ResolvableFormula fmlaRule = FormulaRecord.parseFormula(format.getBook(), formula, r, c, format.getGroup()
				.getBasicLocaleInfo(536870912));
		// Marks the rule as defined only after parsing succeeds, so a parse error leaves the old
		// rule.
		setDefineProp(eRule, true);
		ruleFormula = fmlaRule;
		copy = r;
		compare = c;
	}

	/**
	 * set formula but use the current user locale
	 * 
	 * @param formula
	 * @param r
	 * @param c
	 * @throws SheetException
	 */
	public void setRuleLocal(String formula, int r, int c) throws SheetException
	{
		final ResolvableFormula fmlaRule = FormulaRecord.parseFormula(format.getBook(), formula, r, c, format.getGroup()
				.getBasicLocaleInfo());
		setDefineProp(eRule, true);
		ruleFormula = fmlaRule;
		copy = r;
		compare = c;
	}

	/**
	 * set text field of data validation rule
	 * 
	 * @param string
	 */
	public void setText(String string)
	{
		setDefineProp(eText, true);
		text = string;
	}

	/**
	 * get the parsed rule formula
	 * 
	 * @return
	 */
	public ResolvableFormula getRuleFormula()
	{
		return ruleFormula;
	}

	/**
	 * set the rule formula
	 * 
	 * @param ruleFormula
	 */
	public void setRule(ResolvableFormula ruleFormula, int r, int c)
	{
		setDefineProp(eRule, true);
		this.ruleFormula = ruleFormula;
		this.copy = r;
		this.compare = c;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	@Override
	public void validateProperty(PropertyFlags.EProperty eProp) throws StringException
	{
		if (!(eProp instanceof TextRule.EProperty))
			throw new StringException();
	}

	/**
	 * copy contents of source cd
	 * 
	 * @param source
	 */
	@Override
	public void copy(ValueComparable source, CopyContext copyContext)
	{
		final ConditionalRule rule = (ConditionalRule) source;
		// The parsed formula is shared with the source, not duplicated.
		ruleFormula = rule.ruleFormula;
		compare = rule.compare;
		copy = rule.copy;
		text = rule.text;
		format = rule.format;
		super.copy(source, copyContext);
	}

	/**
	 * test for duplicates (not defined values or owner)
	 */
	@Override
	public int compare(ValueComparable source, CopyContext copyContext)
	{
		int nRet = super.compare(source, copyContext);
		if (nRet != 0)
			return nRet;
		final ConditionalRule rule = (ConditionalRule) source;
		// Formula and text are compared by reference, so equal but separate strings or formulas
		// give 1.
		return ruleFormula == rule.ruleFormula && compare == rule.compare && copy == rule.copy && text == rule.text ? 0 : 1;
	}

}
