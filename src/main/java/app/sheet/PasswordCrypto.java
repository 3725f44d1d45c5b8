package app.sheet;

import sheet.core.CopyableBase;

/**
 * Password hashing and key stream helpers.
 */
public class PasswordCrypto extends CopyableBase
{
	////////////////////////////////
	// encryption/decryption interface
	////////////////////////////////

	public static short encryptPassword(byte[] buf, int len, boolean limit)
	{
		// With limit set, only the first 15 bytes count. An empty or null buffer yields 0.
		if(limit && len > 15)
			len = 15;
		if(buf == null || len <= 0)
			return 0;
		short cb1 = (short)0xCE4B;
		for(int scn = 0; scn < len; scn++)
		{
			int bit1 = (buf[scn] & 0xff);
			// XOR binds loosest here, so each term is the rotated byte XOR (scn + 1) XOR scn, with
			// the byte rotated by its one-based position within 15 bits.
			cb1 ^= rotate(bit1, scn + 1, 15) ^ scn + 1 ^ scn;
		}
		return cb1;
	}

	// compute the 16-bit key from the password bytes
	public static short getKey(byte[] bytePasswd, int cch)
	{
		if(cch > 15)
			cch = 15;

		// cch must be 1..15 and bytePasswd must hold at least cch bytes; cch of 0 indexes keyBase
		// at -1 and throws.
		int wep = keyBase[cch - 1];
		for(int scn = 0; scn < cch; scn++)
		{
			// step 1: get character bits
			int cmp = 0;
			int key = keyMasks[scn];
			for(int bit = 0; bit < 31; bit++)
			{
				if((key & (1 << bit)) != 0)
					cmp ^= (bytePasswd[cch - scn - 1] & 0x7f) << bit;
			}
			// step 2: xor 31 bits into 16
			int wd = ((cmp & 0x7F000000) >>> 19) |
					((cmp & 0x0000F800) >>> 11) |
					((cmp & 0x00000780) << 5);
			wep ^= wd;
		}
		return (short)wep;
	}

	// Pad the password (up to 15 bytes) to 16 bytes with the pad table:
	//          {0xBB, 0xFF, 0xFF, 0xBA, 0xFF, 0xFF, 0xB9, 0x80,
	//           0x00, 0xBE, 0x0F, 0x00, 0xBF, 0x0F, 0x00 };

	// Then XOR each byte with the low or high byte of the key and rotate
	//    it left by 7 bits within the byte.  The result is a 16-byte key stream.
	public static byte[] getKeyStream(short keyRaw, byte[] src, int cch)
	{
		if(cch > 15)
			cch = 15;
		byte[] xKey = new byte[2];
		xKey[0] = (byte)(keyRaw & 0xff);
		xKey[1] = (byte)(keyRaw >>> 8);

		byte[] padPass16 = new byte[16];

		// copy over all chars from source
		for(int scn = 0; scn < cch; scn++)
			padPass16[scn] = src[scn];
		// fill remaining with pad chars
		for(int scn = cch; scn < 16; scn++)
			padPass16[scn] = padBytes[scn - cch];

		// now XOR with key values
		for(int scn = 0; scn < 16; scn++) // scn & 1 because we cycle through the two key bytes
		{
			// Even bytes use the key's low byte and odd bytes its high byte. The result is rotated
			// within 8 bits.
			padPass16[scn] = (byte)rotate((padPass16[scn] ^ xKey[scn & 1]) & 0xff, 7, 8);
		}
		return padPass16;
	}

	////////////////////////////////
	// internal variables
	////////////////////////////////

	// rotate the low w bits of v left by ls
	private static int rotate(int v, int ls, int w)
	{
		// Precondition: 0 < ls <= w, and v must fit in w bits so the high bits shifted out are
		// discarded.
		return ((v << ls) & 0xFFFFFFFF >>> (32 - w))
			| (v >>> (w - ls));
	}

	// initial key values, indexed by password length
	private static short[] keyBase = { (short)0xe1f0, 0x1d0f, (short)0xcc9c,
		(short)0x84c0, 0x110c, 0x0e10, (short)0xf1ce, 0x313e, 0x1872,
		(short)0xe139, (short)0xd40f, (short)0x84f9, 0x280c, (short)0xa96a, 0x4ec3
		};
	private static int[] keyMasks = {
		18352264, 431524224, 968130978, 902865804, 1378651394, 759169548, 1136397722,
		1054382622, 1509433130, 2051025742, 1117277864, 464037914, 727194122, 1534331876, 2000741668
	};
	private static byte[] padBytes = { -69, -1, -1, -70, -1, -1, -71, -128, 0, -66,
		15, 0, -65, 15, 0 };
}
