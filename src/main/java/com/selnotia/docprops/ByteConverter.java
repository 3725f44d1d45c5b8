package com.selnotia.docprops;

/**
 * Converts between primitive values and little-endian byte arrays, least significant byte first.
 */
public class ByteConverter {

	/**
	 * Writes the 4 bytes of an int low byte first, so 0x01020304 becomes 04 03 02 01.
	 */
	public static byte[] GetBytes(int i) {
		byte[] result = new byte[4];

		result[0] = (byte) (i);
		result[1] = (byte) (i >> 8);
		result[2] = (byte) (i >> 16);
		result[3] = (byte) (i >> 24);

		return result;
	}

	/**
	 * Writes the 8 bytes of a long low byte first, for example the unencrypted package size
	 * header.
	 */
	public static byte[] GetBytes(long l) {
		byte[] result = new byte[8];

		result[0] = (byte) (l);
		result[1] = (byte) (l >> 8);
		result[2] = (byte) (l >> 16);
		result[3] = (byte) (l >> 24);
		result[4] = (byte) (l >> 32);
		result[5] = (byte) (l >> 40);
		result[6] = (byte) (l >> 48);
		result[7] = (byte) (l >> 56);

		return result;
	}

	/**
	 * Convert a stream of 4 bytes to an int
	 * 
	 * @param buffer
	 *            buffer with the bytes to convert
	 * @param offset
	 *            offset onto the buffer to start reading
	 * @return int converted from the byte stream.
	 */
	public static int ToInt32(byte[] buffer, int offset) {
		// The top byte is not masked, so its sign fills the high bits through the shift.
		return ((buffer[offset] & 0xFF)
				| ((buffer[offset + 1] & 0xFF) << 8)
				| ((buffer[offset + 2] & 0xFF) << 16) | ((buffer[offset + 3]) << 24));
	}

	/**
	 * Reads 8 bytes low byte first; each byte is masked before widening so negative bytes add no
	 * sign bits.
	 */
	public static long ToInt64(byte[] buffer, int offset) {
		long res = 0;
		res = ((long) (0xFF & buffer[offset + 0]) << 0
				| (long) (0xFF & buffer[offset + 1]) << 8
				| (long) (0xFF & buffer[offset + 2]) << 16
				| (long) (0xFF & buffer[offset + 3]) << 24
				| (long) (0xFF & buffer[offset + 4]) << 32
				| (long) (0xFF & buffer[offset + 5]) << 40
				| (long) (0xFF & buffer[offset + 6]) << 48 | (long) (0xFF & buffer[offset + 7]) << 56);

		return res;
	}

}
