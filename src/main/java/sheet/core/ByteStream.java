package sheet.core;

import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
A class used for marshalling bytes into objects.
Elementary types are parsed or added in a configurable
byte order.
*/
public final class ByteStream
{
/**
Accepts an array of bytes or takes ownership of one.
*/
	public ByteStream(int size, int bytesPerRead)
	{
		m_data = new byte [size];
		m_bytesPerRead = bytesPerRead;
		m_at = 0;
		m_chLimit = size;
	}
	/**
	 * Takes ownership of data without copying it; later writes may replace it with a larger array.
	 */
	public ByteStream(byte data[], int bytesPerRead)
	{
		m_data = data;
		m_bytesPerRead = bytesPerRead;
		m_at = 0;
		m_chLimit = data.length;
	}
/**
This is used to put the stream into a Motorola mode so input and output is big endian.
*/
	public void setBigEndian()
	{ m_bigEndian = true; }
	public int bytesLeft()
	{
		return m_chLimit - m_at;
	}
/**
This just skips past a given size assuming it is alread there.
*/
	public void skip(int size)
	{
		// The position is advanced before the check, so after a throw it is left past the limit.
		if ((m_at += size) > m_chLimit)
		{
			throw new ArrayIndexOutOfBoundsException(); //overflow
		}
	}
/**
@param size max value 4.
*/
	public int read(int size)
	{
		int ret = 0;
		if (!m_bigEndian)
		{ // 0 index is least significant byte (LSB)
			for (int shift = 0; size-- > 0; )
			{
				ret |= (((int)m_data[m_at++] & 0xFF) << shift);
				shift += 8;
			}
		}
		else
		{ // 0 index is most significant byte (MSB)
			for (int shift = 0; shift < size; ++shift)
			{
				ret |= (((int)m_data[m_at++] & 0xFF) << (8*size-8 - 8*shift));
			}
		}
		// The check comes after the reads; reading past the array itself throws first anyway.
		if (m_at > m_chLimit)
		{
			throw new ArrayIndexOutOfBoundsException(); // Bad sub stream offsets or length
		}
		return ret;
	}
	public void read(byte out[], int size)
	{
		System.arraycopy (m_data, m_at, out, 0, size);
		m_at += size;
		if (m_at > m_chLimit)
		{
			throw new ArrayIndexOutOfBoundsException(); // Bad sub stream offsets or length
		}
	}
	public void read(byte out[], int at, int size)
	{
		System.arraycopy (m_data, m_at, out, at, size);
		m_at += size;
		if (m_at > m_chLimit)
		{
			throw new ArrayIndexOutOfBoundsException(); // Bad sub stream offsets or length
		}
	}
	public void makeSubStream(ByteStream subStream, int size)
	{
		// The substream gets its own copy of the bytes, and this stream moves past them.
		subStream.m_data = new byte [size];
		subStream.m_at = 0;
		subStream.m_chLimit = size; // absolute top
		subStream.m_bigEndian = m_bigEndian;
		read (subStream.m_data, size);
	}
	public void write(int i, int cb)
	{
		// Grows in bytesPerRead steps until the write fits; a bytesPerRead of zero would never end
		// the loop.
		if (m_at + cb > m_data.length)
		{ // resize it
			int newSize = m_data.length;
			do newSize += m_bytesPerRead; // chunk realloc
			while (m_at + cb > newSize);
			setSize (newSize);
		}
		if (m_bigEndian)
		{ // write from most significant byte first
			while (cb-- > 0)
			{
				m_data[m_at++] = (byte)((i >> (cb*8)) & 255);
			}
			return;
		}
		for (int shift = 0; shift < cb; ++shift)
		{ // write from least significant byte first
			m_data[m_at++] = (byte)((i >> (shift*8)) & 255);
		}
	}
	public void write(byte bytes[])
	{
		write (bytes, 0, bytes.length);
	}
	public void write(byte bytes[], int cb)
	{
		write (bytes, 0, cb);
	}
	public void write(byte bytes[], int at, int cb)
	{
		if (m_at + cb > m_data.length)
		{
			int newLength = m_data.length; // chunk resize
			do newLength += m_bytesPerRead; // relloc
			while (m_at + cb > newLength);
			setSize (newLength);
		}
		System.arraycopy (bytes, at, m_data, m_at, cb);
		m_at += cb;
	}
	public void write(ByteStream bytes, int at, int cb)
	{
		write (bytes.m_data, at, cb);
	}
	public int getPos()
	{
		return m_at;
	}
	public void seek(int at)
	{
		if (at > m_chLimit)
		{
			throw new ArrayIndexOutOfBoundsException (); // Bad sub stream offsets or length
		}
		m_at = at;
	}
	public void setSize(int size)
	{
		byte newData [] = new byte[size]; // How do you resize an array? Make one then arraycopy into it.
		System.arraycopy (m_data, 0, newData, 0, m_data.length >= size ? size : m_data.length);
		m_data = newData;
		// Shrinking clamps the position; the limit always becomes the new array length.
		if (m_at > newData.length)
		{
			m_at = newData.length;
		}
		m_chLimit = newData.length;
	}
/**
Returns the backing array itself, not a copy.
*/
	public byte[] getBytes()
	{
		return m_data;
	}
	public long getCRC(int size)
	{
		// A negative size covers the -size bytes that end at the current position.
		return size >= 0 ? getCRC (m_at, size) : getCRC (m_at+size, -size);
	}
	public long getCRC(int at, int size)
	{
		CRC32 crcCalc = new CRC32();
		crcCalc.update (m_data, at, size);
		return crcCalc.getValue();
	}
	public void deflate(int cbUncompressed) throws Exception
	{
		Deflater compressor = new Deflater (Deflater.BEST_COMPRESSION);
		// Compresses the last cbUncompressed bytes written and overwrites them with the compressed
		// form.
		m_at -= cbUncompressed;
		compressor.setInput (m_data, m_at, cbUncompressed);
		compressor.finish();
		int cbCompressed, nDummyChunkSize = 64; 
		// Compression can expand random data, so the buffer grows as needed.
		byte compressedData[] = new byte [cbUncompressed + nDummyChunkSize];
		for (cbCompressed = 0; !compressor.finished(); )
		{
			cbCompressed += compressor.deflate (compressedData,
					cbCompressed, compressedData.length - cbCompressed);
			if (!compressor.finished())
			{
				byte grow [] = new byte [compressedData.length + nDummyChunkSize];
				System.arraycopy (compressedData, 0, grow, 0, cbCompressed);
				compressedData = grow;
			}
		}
		write (compressedData, 0, cbCompressed);
	}
	private byte m_data [];
	private int m_bytesPerRead; // chunk increments
	private int m_at; // current offset
	private boolean m_bigEndian = false;
	private int m_chLimit; // end of the readable data
}
