/*
 * Opens or creates a compound document over a stream and wraps it as a StructuredStorage rooted at
 * directory entry 0, and tests data for a known signature.
 */
package ole.compound;

import data.streams.RandomAccessStream;
import data.streams.SeekableInput;
import data.streams.StorageMarker;
import data.streams.StructuredStorage;

import sheet.core.CopyableBase;

import java.io.IOException;

public final class CompoundStorageFactory extends CopyableBase implements StorageMarker
{
	private CompoundStorageFactory()
	{
	}

	public static StructuredStorage openStorage(RandomAccessStream stream, int flags) throws IOException
	{
		// The one stream serves as both input and output.
		return wrapStorage(new CompoundDocument(stream, stream, flags));
	}

	public static StructuredStorage openStorage(SeekableInput lockBytes, int flags) throws IOException
	{
		// No output stream is given here.
		return wrapStorage(new CompoundDocument(lockBytes, null, flags));
	}

	public static StructuredStorage createStorage(RandomAccessStream stream, int flags) throws IOException
	{
		// Bit 0x1000 makes the document lay out a new empty file.
		return wrapStorage(new CompoundDocument(stream, stream, flags|0x1000));
	}

	private static StructuredStorage wrapStorage(CompoundDocument document) throws IOException
	{
		CompoundStorage storage = new CompoundStorage(document.directory, document,
			0, document.readable, document.writable);
		// Drops the reference that the document's constructor took.
		document.release();
		return storage;
	}

	static final byte[][] SIGNATURES = {
		{(byte)0xd0, (byte)0xcf, 0x11, (byte)0xe0, (byte)0xa1, (byte)0xb1, 0x1a, (byte)0xe1},
		{0x0e, 0x11, (byte)0xfc, 0x0d, (byte)0xd0, (byte)0xcf, 0x11, (byte)0xe0}
	};

	// true if the first length bytes match one of the known signatures
	public static boolean isCompoundDoc(byte[] data, int length)
	{
		for (int k = 0; ; ++k)
		{
			for (int m = 0; ; )
			{
				// A zero length, or a prefix shorter than a signature, counts as a match. A
				// mismatch on the first signature moves on to the second, and a mismatch on the
				// second returns false.
				if (m == length || m == CompoundStorageFactory.SIGNATURES[k].length)
					return true;
				if (CompoundStorageFactory.SIGNATURES[k][m] != data[m])
				{
					if (k > 0)
						return false;
					break;
				}
				++m;
			}
		}
	}
}
