/*
 * A string parser buffer that can move its digits into another digit range.
 */
package sheet.core;

public class DigitBuffer extends StringParser
{
	public boolean m_bLeftJustified;
	public boolean m_bCommas;
	public int m_nDigitsWanted;

	public DigitBuffer(SharedContext ctx)
	{
		super(ctx);
	}
	public void convertDigits(char digit0)
	{
		// Every character in the buffer is shifted by this offset, so '5' becomes digit0 plus 5.
		int digitOffset = (digit0 - '0');
		for (int  nPos = 0; nPos < m_nLength; ++nPos)
		{
			m_chars[nPos] += digitOffset;
		}
	}
}
