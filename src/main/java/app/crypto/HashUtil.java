package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashing of byte ranges, as the password and block keys of encrypted books need it.
 */
public class HashUtil
{
	/**
	 * One digest is reused for every call, so one instance must not be used from several threads
	 * at once.
	 */
	private final MessageDigest md5;

	public HashUtil()
	{
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the array length needed to hold len bytes of hash input; the digest pads the input
	 * itself, so no room beyond len is needed.
	 */
	public static int getArrayLen(int len)
	{
		return len;
	}

	/**
	 * Hashes the first len bytes of src. The 16-byte digest is copied into dest when dest is given,
	 * and returned in any case.
	 */
	public byte[] getMD5(byte[] dest, byte[] src, int len)
	{
		// The reset drops any state left by an earlier call that failed partway.
		md5.reset();
		md5.update(src, 0, len);
		byte[] digest = md5.digest();
		if (dest != null)
			System.arraycopy(digest, 0, dest, 0, Math.min(dest.length, digest.length));
		return digest;
	}
}
