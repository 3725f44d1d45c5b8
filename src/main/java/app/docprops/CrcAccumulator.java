package app.docprops;

/**
 * The 32-bit CRC that the XFCRC record holds over the XF records: polynomial 0x04C11DB7, most
 * significant bit first, no final inversion. A run starts from 0 and feeds each record in turn.
 */
public class CrcAccumulator
{
	private static final int POLYNOMIAL = 0x04C11DB7;

	private final int[] table = new int[256];

	public CrcAccumulator()
	{
		for (int i = 0; i < 256; i++)
			{
			// The CRC runs most significant bit first, so each table byte starts in the top 8
			// bits.
			int value = i << 24;
			for (int bit = 0; bit < 8; bit++)
				value = (value & 0x80000000) != 0 ? (value << 1) ^ POLYNOMIAL : value << 1;
			table[i] = value;
			}
	}

	/**
	 * Continues crc over the first length bytes of buffer and returns the new value.
	 */
	public int update_crc(int crc, byte[] buffer, int length)
	{
		for (int i = 0; i < length; i++)
			{
			// buffer[i] is sign-extended to int; the mask after the XOR keeps the index within 0
			// to 255.
			int index = ((crc >>> 24) ^ buffer[i]) & 0xFF;
			// The shift drops the byte just consumed from the top of the CRC.
			crc = (crc << 8) ^ table[index];
			}
		return crc;
	}
}
