package ole.compound;

import java.util.ArrayList;

/**
 * One 128-byte entry of the directory of a compound document: a storage, a stream or the root.
 * The children of a storage are kept as a list of entry ids; the sibling tree of the file is
 * rebuilt from it when the directory is written.
 */
final class DirectoryEntry
{
	static final byte TYPE_EMPTY = 0;
	static final byte TYPE_STORAGE = 1;
	static final byte TYPE_STREAM = 2;
	static final byte TYPE_ROOT = 5;
	static final int NO_ENTRY = -1;

	int id;
	String name;
	byte type;
	byte color;
	int left = NO_ENTRY;
	int right = NO_ENTRY;
	int child = NO_ENTRY;
	byte[] clsid = new byte[16];
	int stateBits;
	long created;
	long modified;
	int startSector = -2;
	long size;
	final ArrayList<Integer> children = new ArrayList<Integer>();

	DirectoryEntry(int id, String name, byte type)
	{
		this.id = id;
		this.name = name;
		this.type = type;
	}

	boolean isStorage()
	{
		return type == TYPE_STORAGE || type == TYPE_ROOT;
	}

	boolean isStream()
	{
		return type == TYPE_STREAM;
	}

	/** Reads the entry at offset of the directory data; sectorSize tells the size field's width. */
	static DirectoryEntry read(int id, byte[] data, int offset, int sectorSize)
	{
		int nameBytes = getShort(data, offset + 64) & 0xffff;
		// The stored length counts bytes and includes the terminating zero char, capped at 32
		// chars. For example, 12 bytes give 5 chars, and 0 gives an empty name.
		int nameChars = Math.max(0, Math.min(32, nameBytes / 2) - 1);
		char[] chars = new char[nameChars];
		for (int k = 0; k < nameChars; ++k)
			chars[k] = (char)getShort(data, offset + 2*k);
		DirectoryEntry e = new DirectoryEntry(id, new String(chars), data[offset + 66]);
		e.color = data[offset + 67];
		e.left = getInt(data, offset + 68);
		e.right = getInt(data, offset + 72);
		e.child = getInt(data, offset + 76);
		System.arraycopy(data, offset + 80, e.clsid, 0, 16);
		e.stateBits = getInt(data, offset + 96);
		e.created = getLong(data, offset + 100);
		e.modified = getLong(data, offset + 108);
		e.startSector = getInt(data, offset + 116);
		e.size = getLong(data, offset + 120);
		// version 3 files (512-byte sectors) use only the low 32 bits of the size
		if (sectorSize == 512)
			e.size &= 0xffffffffL;
		return e;
	}

	void write(byte[] data, int offset)
	{
		java.util.Arrays.fill(data, offset, offset + 128, (byte)0);
		// A name longer than 31 chars is cut, leaving room for the terminator within the 64-byte
		// field.
		int nameChars = type == TYPE_EMPTY ? 0 : Math.min(31, name.length());
		for (int k = 0; k < nameChars; ++k)
			putShort(data, offset + 2*k, name.charAt(k));
		// The length counts the terminator: "Root Entry" (10 chars) is written as 22.
		putShort(data, offset + 64, type == TYPE_EMPTY ? 0 : 2*(nameChars + 1));
		data[offset + 66] = type;
		data[offset + 67] = color;
		putInt(data, offset + 68, left);
		putInt(data, offset + 72, right);
		putInt(data, offset + 76, child);
		System.arraycopy(clsid, 0, data, offset + 80, 16);
		putInt(data, offset + 96, stateBits);
		putLong(data, offset + 100, created);
		putLong(data, offset + 108, modified);
		// Empty entries always store 0 as the start sector, whatever the in-memory value.
		putInt(data, offset + 116, type == TYPE_EMPTY ? 0 : startSector);
		putLong(data, offset + 120, size);
	}

	/** Sibling order of the file format: shorter names first, then by upper-case chars. */
	static int compareNames(String a, String b)
	{
		if (a.length() != b.length())
			return a.length() < b.length() ? -1 : 1;
		// Ties in length are broken case-insensitively, matching the case-insensitive lookup in
		// DirectoryTree.findChild.
		return a.toUpperCase().compareTo(b.toUpperCase());
	}

	static int getShort(byte[] b, int p)
	{
		// The value is sign-extended, so callers mask it with 0xffff where they need it unsigned.
		return (short)((b[p]&0xff) | ((b[p+1]&0xff)<<8));
	}

	static int getInt(byte[] b, int p)
	{
		return (b[p]&0xff) | ((b[p+1]&0xff)<<8) | ((b[p+2]&0xff)<<16) | ((b[p+3]&0xff)<<24);
	}

	static long getLong(byte[] b, int p)
	{
		// The low half is masked so its sign bit does not spread into the high half.
		return (getInt(b, p) & 0xffffffffL) | ((long)getInt(b, p+4) << 32);
	}

	static void putShort(byte[] b, int p, int x)
	{
		b[p] = (byte)x;
		b[p+1] = (byte)(x>>>8);
	}

	static void putInt(byte[] b, int p, int x)
	{
		b[p] = (byte)x;
		b[p+1] = (byte)(x>>>8);
		b[p+2] = (byte)(x>>>16);
		b[p+3] = (byte)(x>>>24);
	}

	static void putLong(byte[] b, int p, long x)
	{
		putInt(b, p, (int)x);
		putInt(b, p+4, (int)(x>>>32));
	}
}
