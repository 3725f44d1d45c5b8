package sheet.core;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public final class MemUtil
{
	private MemUtil()
	{
	}

	/** Sets count bytes from pos to value. */
	public static void memset(byte[] buf, int pos, int count, byte value)
	{
		// A negative count throws IllegalArgumentException, and a range past the end of buf throws
		// ArrayIndexOutOfBoundsException.
		Arrays.fill(buf, pos, pos + count, value);
	}
}
