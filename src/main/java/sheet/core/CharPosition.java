/*
 * Data holder with public fields only and no behaviour: a character, its position and two widths.
 */
package sheet.core;

public class CharPosition
{
	public char m_cChar;
	public int m_nPos,
		m_nCharWidth,
		m_nWidthOfStringBefore;
}
