package app.sheet;

import sheet.core.CellValue;
import sheet.core.CollationWeightTable;
import sheet.core.MutableText;
import sheet.core.StringParser;

/**
 * This interface is used to step over the tokens of a parsed
 * expression in order to read and replace their values.
 */
public interface TokenIterator
{
	/**
	 * Steps to the next token.
	 */
	boolean getNextIndexToken(StringParser tokens) throws FormulaException;

	/**
	 * Returns the token ID of the current token.
	 */
	short getCurrentTokenID();

	/** Returns the index of the current token. */
	int getCurrentIndex();

	int getIndexCount();

	/**
	 * Returns the value of a token.
	 */
	void getValue(int index, CellValue result);
	
	/**
	 * Writes the text of the token at index into text, using weights.
	 */
	public void getUnparseText(int index, CollationWeightTable weights, MutableText text);
	
	
	
	/**
	 * Saves a value in the current token.
	 * <br>
	 * @param value   value to set
	 */
	void setValue(CellValue value);
}
