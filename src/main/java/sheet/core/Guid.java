/*
 * Holds a 16-byte GUID. It is built from raw bytes, from field values, from text, or at random by
 * MD5-hashing a seed. In text the first group's four bytes are reversed, the next two two-byte
 * groups are each swapped, and the last eight bytes are in order. toString writes the same layout
 * without braces, so text parses back to equal bytes. createRandom is synchronized because it
 * rewrites the shared seed buffer and counter.
 */
package sheet.core;

import java.security.MessageDigest;

import java.net.InetAddress;

public final class Guid extends CopyableBase
{
	public Guid()
	{}
	public Guid(byte bytes[])
	{
		this(bytes, 0);
	}
	/**
This takes 16 bytes from the given array.
*/
	public Guid(byte bytes[], int start)
	{
		// Needs at least start+16 bytes; otherwise arraycopy throws IndexOutOfBoundsException.
		System.arraycopy (bytes, start, m_bytes, 0, 16);
	}
	public Guid(int timeLow, int timeMid, int timeHi, int clockSeqHi,
		int clockSeqLow, int node0, int node1, int node2, int node3,
		int node4, int node5)
	{
		// Multi-byte fields are stored low byte first, e.g. timeLow 0x11223344 gives bytes 44 33
		// 22 11.
		m_bytes[0] = (byte)timeLow;
		m_bytes[1] = (byte)(timeLow >>> 8);
		m_bytes[2] = (byte)(timeLow >>> 16);
		m_bytes[3] = (byte)(timeLow >>> 24);
		m_bytes[4] = (byte)timeMid;
		m_bytes[5] = (byte)(timeMid >>> 8);

		m_bytes[6] = (byte)timeHi;
		m_bytes[7] = (byte)(timeHi >>> 8);
		m_bytes[8] = (byte)clockSeqHi;
		m_bytes[9] = (byte)clockSeqLow;

		m_bytes[10] = (byte)node0;
		m_bytes[11] = (byte)node1;
		m_bytes[12] = (byte)node2;

		m_bytes[13] = (byte)node3;
		m_bytes[14] = (byte)node4;
		m_bytes[15] = (byte)node5;
	}
	public Guid(String id) throws Exception
	{
		// For "{00112233-4455-6677-8899-AABBCCDDEEFF}" bytes 3..0 become 00 11 22 33, bytes 5,4
		// become 44 55, and bytes 7,6 become 66 77. Bytes 8,9 become 88 99, and bytes 10..15
		// become AA..FF. Input too short makes charAt throw StringIndexOutOfBoundsException.
		int at = id.charAt(0) == '{' ? 1 : 0; // braces are optional
		for (int i = 4; i-- > 0; at += 2)
		{
			m_bytes[i] = parseHexByte(id, at);
		}
		if (id.charAt(at++) != '-')
		{
			throw new Exception();
		}
		for (int i = 4; i < 8; i += 2)
		{
			m_bytes[i+1] = parseHexByte(id, at);
			at += 2;
			m_bytes[i] = parseHexByte(id, at);
			at += 2; // byte in reverse word order
			if (id.charAt(at++) != '-')
			{
				throw new Exception();
			}
		}
		// Runs once: bytes 8 and 9 in order, then a dash.
		for (int i = 8; i < 10; i += 2)
		{
			m_bytes[i] = parseHexByte(id, at);
			at += 2;
			m_bytes[i+1] = parseHexByte(id, at);
			at += 2;
			if (id.charAt(at++) != '-')
			{
				throw new Exception();
			}
		}
		for (int i = 10; i < 16; ++i, at += 2)
		{
			m_bytes[i] = parseHexByte(id, at);
		}
		// Either nothing or exactly one '}' may remain. Whether an opening brace was present is
		// not checked against it.
		if (at < id.length() && (at < id.length()-1 || id.charAt(at) != '}'))
		{
			throw new Exception(); // only a closing brace may follow
		}
	}
	public ResettableCopyable newInstance(CopyContext nothing)
	{
		return new Guid();
	}
	public void copy(ValueComparable source, CopyContext nothing)
	{
		copy ((Guid)source);
	}
	public void copy(Guid source)
	{
		System.arraycopy (source.m_bytes, 0, m_bytes, 0, 16);
	}
	public void clear()
	{
		ArrayUtil.fill(m_bytes, (byte)0);
	}
	public String toString()
	{
		MutableText s = new MutableText();
		// Writes the same 4-2-2-2-6 groups the string constructor reads, but without braces.
		for (int i = 4; i-- > 0; ) // guid's have byte order that is 4,2,2,8
		{
			s.appendHex ((int)m_bytes[i] & 255, 2);
		}
		s.append ('-');
		for (int i = 4; i < 8; i += 2)
		{
			s.appendHex ((int)m_bytes[i+1] & 255, 2);
			s.appendHex ((int)m_bytes[i] & 255, 2);
			s.append ('-');
		}
		for (int i = 8; i < 16; ++i)
		{
			// The dash before byte 10 splits the last eight bytes into 8899-AABBCCDDEEFF.
			if (i == 10)
			{
				s.append ('-');
			}
			s.appendHex ((int)m_bytes[i] & 255, 2);
		}
		return s.toString();
	}
	public boolean equals(Guid lhs)
	{ return (ObjectArray2.equals (m_bytes, lhs.m_bytes)); }
	public boolean equals(Object guid)
	{
		if (guid instanceof Guid)
		{
			return (ObjectArray2.equals (m_bytes, ((Guid)guid).m_bytes));
		}
		// Anything that is not a Guid falls back to the superclass equality.
		return super.equals (guid);
	}
	public static synchronized Guid createRandom()
	{
		// Seed bytes 32-39 take the time low byte first and 40-43 the counter. The counter keeps
		// two calls in the same millisecond from hashing the same seed.
		long time = System.currentTimeMillis();
		s_seedBytes[32] = (byte)(time & 0xFF);
		s_seedBytes[33] = (byte)(time >> 8);
		s_seedBytes[34] = (byte)(time >> 0x10);
		s_seedBytes[35] = (byte)(time >> 0x18);
		s_seedBytes[36] = (byte)(time >> 0x20);
		s_seedBytes[37] = (byte)(time >> 0x28);
		s_seedBytes[38] = (byte)(time >> 0x30);
		s_seedBytes[39] = (byte)(time >> 0x38);
		s_seedBytes[40] = (byte)s_nCounter;
		s_seedBytes[41] = (byte)(s_nCounter >> 8);
		s_seedBytes[42] = (byte)(s_nCounter >> 0x10);
		s_seedBytes[43] = (byte)(s_nCounter >> 0x18);
		++s_nCounter;
		byte [] bytes = md5 (s_seedBytes, 44);
		// The last four digest bytes are replaced by the host address hash, low byte first.
		if (s_nHostHash != 0) // 0 when the local host could not be resolved
		{
			bytes[12] = (byte)s_nHostHash;
			bytes[13] = (byte)(s_nHostHash>>8);
			bytes[14] = (byte)(s_nHostHash>>16);
			bytes[15] = (byte)(s_nHostHash>>24);
		}
		return new Guid (bytes);
	}
	/**
	 * Public and changed in place by copy and clear; getBytes hands out a copy instead.
	 */
	public byte [] m_bytes = new byte[16];

	// seed layout: 16 bytes user name, 16 bytes host, 8 bytes time, 4 bytes counter
	private static byte[] s_seedBytes;
	private static int s_nCounter = 0; // Increase before each MD5 conversion
	private static int s_nHostHash = 0;
	private static byte[] md5(byte[] data, int length)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data, 0, length);
			return md.digest();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static
	{
		// Only 44 bytes are filled and hashed.
		s_seedBytes = new byte [44];
		try
		{
			// A missing property throws, which is caught, leaving those 16 seed bytes zero. Each
			// char keeps only its low byte.
			String name = System.getProperty ("user.name");
			for (int i = 0; i < 16 && i < name.length(); ++i)
			{
				s_seedBytes[i] = (byte)name.charAt(i);
			}
		}
		catch (Throwable t)
		{}
		try
		{
			// If the host cannot be resolved, the hash stays 0 and the host seed bytes stay zero.
			InetAddress ip = InetAddress.getLocalHost();
			s_nHostHash = ip.hashCode();
			String hostname = ip.toString();
			for (int i = 0; i < 16 && i < hostname.length(); ++i)
			{
				s_seedBytes[16+i] = (byte) hostname.charAt(i);
			}
		}
		catch (Throwable t)
		{
		}
	}
	private static byte parseHexByte(String s, int at) throws Exception
	{
		String hexDigits = "0123456789ABCDEF";
		// Reads two characters at at, case-insensitively. It throws if either is not a hex digit.
		int lo, hi = hexDigits.indexOf (Character.toUpperCase(s.charAt(at)));
		lo = hexDigits.indexOf (Character.toUpperCase(s.charAt(at+1)));
		if (hi < 0 || lo < 0)
		{
			throw new Exception();
		}
		else
		{
			// For "aB", hi is 10 and lo is 11, giving 171, which is stored as byte -85.
			return (byte)(hi*16 + lo);
		}
	}
	public byte[] 	getBytes() {
		return m_bytes.clone();
	}
}
