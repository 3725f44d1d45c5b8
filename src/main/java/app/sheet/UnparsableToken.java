package app.sheet;

import com.selnotia.ss.CalcFieldValue;
import sheet.core.CollationKey;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;

/**
 * A token of a formula that can be turned back into text.
 */
public interface UnparsableToken extends ResettableCopyable
{        
	/**
	 * Writes the token as text.
	 *
	 * @param result    receives the text of the token
	 */
	public void unparse(MutableText result);
	
	/**
	 * Returns the unparsed token.
	 */
	public CollationKey getUnparsedToken();
	
	/**
	 * Returns the fixup token, if any.
	 * @return        fixup token
	 */
	public UnparsableToken getFixup();
	

	/**
		 * Returns the bound value of the token.
		 * @return  <code>CalcFieldValue</code> instance
		 */
	CalcFieldValue getBoundValue();
}
