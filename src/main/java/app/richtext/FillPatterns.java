package app.richtext;

/**
 * The cell fill pattern codes: 0 none, 1 solid, 2 to 18 the patterns drawn in two colours.
 */
public final class FillPatterns
{
	public static final int kNone = 0;
	public static final int kSolid = 1;
	public static final int kFirstPattern = 2;
	public static final int kLastPattern = 18;

	private FillPatterns()
	{
	}

	/**
	 * Whether the code is one of the two-colour patterns (not none, not solid).
	 */
	public static boolean isPattern(int code)
	{
		// Both ends are inclusive, so 2 and 18 are patterns while 0 and 1 return false.
		return code >= kFirstPattern && code <= kLastPattern;
	}
}
