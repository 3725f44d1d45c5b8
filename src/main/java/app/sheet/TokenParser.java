package app.sheet;

import sheet.core.CollationKey;
import sheet.core.IndexedCopyable;

/**
 * A parsed source of data extension names (fields, groupings or virtual names) that a calc
 * engine keeps in an indexed list; a formula asks it for the parsed token of a name.
 */
public interface TokenParser extends IndexedCopyable
{
	/**
	 * Returns the parsed token standing for the name in this source.
	 *
	 * @param name    the name looked up
	 * @return        the token, or null when the source does not hold the name
	 */
	UnparsableToken findToken(CollationKey name);
}
