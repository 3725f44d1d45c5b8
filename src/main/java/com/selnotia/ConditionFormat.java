package com.selnotia;

import app.sheet.ConditionalRule2;

/**
 * Describes a conditional range style.
 */
public class ConditionFormat{
	/**
	 * Type codes for setType; a cell type compares the cell value through the operator, while a
	 * formula type evaluates formula1 on its own.
	 */
	public static final short eTypeNone = 0x0;
	/**
	 * Values are forwarded unchanged to the delegate, so any short outside 0 to 2 is not rejected
	 * here.
	 */
	public static final short eTypeCell = 1;
	public static final short eTypeFormula = 2;
	public static final short eOperatorNone = 0;
	/**
	 * Between and not-between use both formula1 and formula2 as bounds; the other operators use
	 * formula1 only.
	 */
	public static final short eOperatorBetween = 1;
	public static final short eOperatorNotBetween = 2;
	public static final short eOperatorEqual = 3;
	public static final short eOperatorNotEqual = 4;
	public static final short eOperatorGreaterThan = 5;
	public static final short eOperatorLessThan = 6;
	public static final short eOperatorGreaterThanOrEqual = 7;
	public static final short eOperatorLessThanOrEqual = 8;

	/**
	 * Wrapped rule; getRangeStyle and setRangeStyle go through its cell format, and the rule is
	 * never replaced after construction.
	 */
	private ConditionalRule2 delegate=null;
	/**
	 * Package-private, so instances come only from library code; a null rule makes every accessor
	 * throw NullPointerException.
	 */
	ConditionFormat(ConditionalRule2 delegate){this.delegate=delegate;}
	/**
	 * Lets other classes in the package reach the underlying rule without exposing it in the
	 * public API.
	 */
	ConditionalRule2 getDelegate(){return this.delegate;}

 	/**
 	 * Creates RangeStyle object from internal CellFormat object and returns as result
 	 * @return RangeStyle object
 	 */
	public RangeStyle getRangeStyle(){return new RangeStyle(this.delegate.getCellFormat());}
	/**
	 * Applies the given RangeStyle object to the internal CellFormat object
	 * @param rangeStyle the style to apply
	 */
	public void setRangeStyle(RangeStyle rangeStyle)throws Exception{this.delegate.setCellFormat(rangeStyle.getFormat());}

	/**
	 * Type of condition in statement.
	 * @return type of condition in statement.
	 */
	public short getType(){return this.delegate.getType();}
	/**
	 * Type of condition in statement.
	 * @param type type of condition in statement.
	 */
	public void setType(short type){this.delegate.setType(type);}
	/**
	 * Relational operator in statement
	 * @return statement relational operator
	 */
	public short getOperator(){return this.delegate.getOperator();}
	/**
	 * Set the relational operator in statement
	 * @param operator relational operator in statement.
	 */
	public void setOperator(short operator){this.delegate.setOperator(operator);}

	/**
	 * The first operand in the trigger condition for the condition as an expression.
	 * @param rowIndex zero-base row index of the range cell.
	 * @param colIndex zero-base column index of the range cell.
	 * @return first operand in formula format.
	 */
	public String getFormula1(int rowIndex,int colIndex)throws Exception{return this.delegate.getFormula1(rowIndex,colIndex);}
	/**
	 * The first operand in the trigger condition for the condition as an expression.
	 * @param formula first operand as formula format.
	 * @param rowIndex zero-base row index of the range cell.
	 * @param colIndex zero-base column index of the range cell .
	 */
	public void setFormula1(String formula,int rowIndex,int colIndex)throws Exception{this.delegate.setFormula1(formula,rowIndex,colIndex);}
	/**
	 * The second operand in the trigger condition for the condition as an expression.
	 * @param rowIndex zero-base row index of the range cell.
	 * @param colIndex zero-base column index of the range cell.
	 * @return second operand in formula format.
	 */
	public String getFormula2(int rowIndex,int colIndex)throws Exception{return this.delegate.getFormula2(rowIndex,colIndex);}

	/**
	 * The second operand in the trigger condition for the condition as an expression.
	 * @param formula second operand as formula format.
	 * @param rowIndex zero-base row index of the range cell.
	 * @param colIndex zero-base column index of the range cell.
	 */
	public void setFormula2(String formula,int rowIndex,int colIndex)throws Exception{this.delegate.setFormula2(formula,rowIndex,colIndex);}

}
