/*
 * Maps keywords to integer values, storing them upper-cased when case is ignored; empty keywords
 * and the invalid value are rejected, and a repeated keyword replaces its value.
 */
package sheet.core;

import java.util.Hashtable;

public abstract class KeywordTable
{
	private final Hashtable keywords = new Hashtable();

	protected final void addKeyword (String keyword, int value)
	{	if (keyword.length() == 0 || value == invalidValue())
			throw new IllegalArgumentException();
		keywords.put(isCaseSensitive() ? keyword : keyword.toUpperCase(),
			new Integer(value));
	}

	public abstract boolean isCaseSensitive ();
	public abstract int invalidValue ();
}
