/*
 * Reads and writes a sector-based compound document. The constructor either lays out a new empty
 * document or parses the header, DIFAT, FAT and mini FAT into in-memory int tables, then builds
 * the directory tree and, when the root entry has data, the mini stream. Streams work through
 * sector chains: arrays of sector numbers that are read from, allocated in, extended in or freed
 * from the FAT, or from the mini FAT for mini sectors. Table changes stay in memory until writeAll
 * writes them back, which happens when the last reference is released. The shared buffer and
 * bufferPos serve every header and table encoder and decoder, so only one of them can use it at a
 * time.
 */
package ole.compound;

import data.streams.StorageMarker;
import data.streams.SeekableInput;
import data.streams.SeekableOutput;

import sheet.core.CopyableBase;
import sheet.core.Guid;
import sheet.core.ArrayUtil;

import java.io.IOException;

final class CompoundDocument extends CopyableBase implements StorageMarker
{
	Guid header;
	SeekableInput source;
	SeekableOutput output;
	/**
	 * Open flags as passed in; this class tests their low two bits, 0x10 and 0x1000.
	 */
	int flags;
	boolean readable, writable;
	short sectorShift;
	int sectorSize;
	/**
	 * One entry per sector, holding the next sector of its chain: -1 marks a free sector, -2 ends
	 * a chain, -3 marks a sector holding FAT entries and -4 one holding DIFAT entries.
	 */
	int[] fat;
	int fatSectorCount, idsPerSector;
	/**
	 * Sector numbers of the FAT sectors in order, -1 for slots not yet assigned; entries past the
	 * first 109 are stored in DIFAT sectors.
	 */
	int[] difat;
	int firstDifatSector;
	int difatSectorCount;
	int[] difatSectors;
	/**
	 * One less than idsPerSector, since the last int of each DIFAT sector links to the next DIFAT
	 * sector.
	 */
	int idsPerDifatSector;
	short miniSectorShift;
	int miniSectorSize;
	int miniStreamCutoff;
	int[] miniFat;
	/**
	 * FAT sectors holding the mini FAT, in chain order; the header records only the first.
	 */
	int[] miniFatSectors;
	int miniFatSectorCount;
	/**
	 * Stream of the root directory entry that stores all mini sectors back to back; null until one
	 * is needed.
	 */
	DocumentStream miniStream;
	DirectoryTree directory;
	int transactionSignature;
	/**
	 * Scratch sector shared by the header and table encoders and decoders and by createChain's
	 * fill data; bufferPos is the cursor into it.
	 */
	byte[] buffer;
	int bufferPos;
	byte[] zeroSector;
	/**
	 * Index where the circular search for a free FAT entry starts, kept just past the last
	 * allocation.
	 */
	int fatFreeHint;
	int miniFatFreeHint;
	private int refCount;
	/**
	 * Set while writeAll runs; a writeAll call arriving meanwhile clears it and writes nothing.
	 */
	private boolean closing;
	private static final byte[] SIGNATURE = {(byte)0xd0, (byte)0xcf, 0x11, (byte)0xe0, (byte)0xa1, (byte)0xb1, 0x1a, (byte)0xe1};

	CompoundDocument(SeekableInput source, SeekableOutput output, int flags) throws IOException
	{
		// The constructor holds the first reference, which the caller drops with release.
		refCount = 1;
		closing = false;
		try
		{
			this.source = source;
			this.output = output;
			this.flags = flags;
			// access mode bits of the open flags
			readable = (flags&1) == 0;
			writable = (flags&3) != 0;
			// Bit 0x10 must be set, or construction fails.
			if ((this.flags&0x10) == 0)
				unsupported();
			fatFreeHint = 0;
			miniFatFreeHint = 0;
			// 0x1000 requests a new, empty document
			if ((flags&0x1000) != 0)
				createNew();
			else
				load();
			// The directory and mini stream are built only after the FAT exists, since both reach
			// their data through chains in it.
			directory = new DirectoryTree(this);
			DirectoryEntry root = directory.getEntry(0, null);
			// A root entry starting at -2 or of size 0 has no mini stream yet; allocateMiniSector
			// creates it on demand.
			if (root.startSector != -2 && root.size != 0)
				miniStream = new DocumentStream(this, root.startSector, root.size);
			else
				miniStream = null;
		}
		catch (IOException e)
		{
			// A failed construction leaves no reference held.
			refCount = 0;
			throw e;
		}
	}

	public int addRef()
	{
		return ++refCount;
	}

	/**
	 * Returns the remaining count; when it drops to zero on a writable document, writeAll writes
	 * the tables and directory back.
	 */
	public int release() throws IOException
	{
		if (--refCount == 0 && writable)
			writeAll();
		return refCount;
	}

	int getSectorSize()
	{
		return sectorSize;
	}

	void writeAll() throws IOException
	{
		if (closing)
			closing = false;
		else
		{
			closing = true;
			if (!writable)
				accessDenied();
			directory.updateEntries();
			// The header carries the table counts and start sectors, so it is re-encoded from the
			// current fields each time.
			writeHeader();
			int k, difatIndex;
			// the first 109 DIFAT entries live in the header
			difatIndex = 109;
			// Each DIFAT sector takes the next idsPerDifatSector entries and ends with the number
			// of the next DIFAT sector, or -2 on the last; with 512-byte sectors that is 127
			// entries plus one link.
			for (k = 0; k < difatSectorCount; ++k)
			{
				bufferPos = 0;
				for (int m = 0; m < idsPerDifatSector; ++m)
					putInt(difat[difatIndex++]);
				putInt(k != difatSectorCount-1 ? difatSectors[k+1] : -2);
				writeSector(difatSectors[k], buffer);
			}
 			for (k = 0; k < fatSectorCount; ++k)
				flushFatSector(k);
 			difatIndex = 0;
 			// Mini FAT sectors hold idsPerSector entries and no link, because their order is kept
 			// by their FAT chain.
 			for (k = 0; k < miniFatSectorCount; ++k)
 			{
 				bufferPos = 0;
 				for (int m = 0; m < idsPerSector; ++m)
 					putInt(miniFat[difatIndex++]);
 				writeSector(miniFatSectors[k], buffer);
 			}
			// The mini stream's cached sector may hold mini sector writes not yet on disk.
			if (miniStream != null)
				miniStream.flushIfDirty();
			directory.writeEntries();
			// Finds the highest sector in use and makes the output reach the start of the sector
			// after it. Example: with entry 5 highest and 512-byte sectors, the output grows to at
			// least 3584 bytes.
			for (k = fat.length; k-- > 0; )
			{
				if (fat[k] != -1)
				{
					ensureSize(k+1);
					break;
				}
			}
			output.flush();
			closing = false;
		}
	}

	/**
	 * Walks the chain from start to its -2 end and rejects out-of-range, self-linking or over-long
	 * chains. The counter starts at 1, so the result is one more than the number of sectors
	 * visited: start, a, b, then -2 gives 4.
	 */
	int chainLength(int start) throws IOException
	{
		int next = 1;
		for (int cur = start; cur != -2; cur = fat[cur])
		{
			if (cur < 0 || cur >= fat.length || next > fat.length)
				corrupt();
			++next;
			if (cur == fat[cur])
				corrupt();
		}
		return next;
	}

	/**
	 * Count must not exceed the FAT size. Example: a count of 200 gives a 512-slot array because
	 * 256 is less than 264.
	 */
	int[] loadChain(int start, int count) throws IOException
	{
		if (count < 0 || count > fat.length)
			corrupt();
		// capacity grows in steps of 256 and keeps 64 spare slots
		int k = 1<<8;
		while (k < count+(64))
			k += 256;
		return readChain(start, k);
	}
	
	/**
	 * Walks fat from start, storing each sector until -2; a chain longer than size is corrupt.
	 * Unused slots stay -1, which is how extendChain finds the chain's end.
	 */
	private int[] readChain(int start, int size) throws IOException
	{
		int[] chain = new int[size];
		ArrayUtil.fill(chain, -1);
		int cur = start, chainPos = 0;
		do
		{
			if (cur < 0 || cur >= fat.length || chainPos == size)
				corrupt();
			chain[chainPos++] = cur;
		}
		while ((cur = fat[cur]) != -2);
		return chain;
	}

	/**
	 * Allocates count linked sectors, at least one, in an array sized as in loadChain. When data
	 * is given, it is repeated across buffer and written to every new sector, so its length should
	 * divide the buffer length; the buffer's previous contents are lost.
	 */
	int[] createChain(int count, byte[] data) throws IOException
	{
		int k = 1<<8;
		while (k < count+(64))
			k += 256;
	 	int[] chain = new int[k];
	 	ArrayUtil.fill(chain, -1);
	 	if (data != null)
	 	{
	 		for (k = 0; k < buffer.length; k += data.length)
				System.arraycopy(data, 0, buffer, k, data.length);
	 	}
	 	chain[0] = allocateSector(-1);
	 	if (data != null)
	 		writeSector(chain[0], buffer);
	 	for (k = 1; k < count; ++k)
	 	{
	 		chain[k] = allocateSector(chain[k-1]);
	 		if (data != null)
	 		 	writeSector(chain[k], buffer);
	 	}
	 	return chain;
	}

	/**
	 * Makes the chain extLen sectors long, growing the array first when slot extLen does not
	 * exist; extLen must be at least 1, since slot extLen-1 is read. Example: a 3-sector chain
	 * grows by slots 3 and 4 for extLen 5, is unchanged for 3, and loses its third sector for 2.
	 */
	int[] extendChain(int[] chain, int extLen, byte[] emptyData) throws IOException
	{
		if (extLen >= chain.length)
		{
			int k = chain.length;
			while (k <= extLen+(64))
				k += 256;
			int[] newChain = new int[k];
			System.arraycopy(chain, 0, newChain, 0, chain.length);
			ArrayUtil.fill(newChain, chain.length, newChain.length, -1);
			chain = newChain;
		}
		int k;
		if (chain[extLen] == -1)
		{
			if (emptyData != null)
			{
				for (k = 0; k < buffer.length; k += emptyData.length)
					System.arraycopy(emptyData, 0, buffer, k, emptyData.length);
			}
			if (chain[extLen-1] == -1)
			{
				// Walks back to the first unused slot so every missing sector from there to
				// extLen-1 is allocated and linked to the one before it.
				for (k = extLen-1; k > 0 && chain[k-1] == -1; --k) {}
				for (; k < extLen; ++k)
				{
					chain[k] = allocateSector(chain[k-1]);
					if (emptyData != null)
				 		writeSector(chain[k], buffer);
				}
			}
		}
		else
		{
			// Shrinking frees everything from slot extLen on and ends the chain at slot extLen-1.
			freeChain(chain[extLen]);
			fat[chain[extLen-1]] = -2;
			ArrayUtil.fill(chain, extLen, chain.length, -1);
		}
		return chain;
	}

	/**
	 * Marks each sector from start up to the chain's -2 end as free; the caller's chain array is
	 * left as it was.
	 */
	void freeChain(int start) throws IOException
	{
		int k = start;
		do
		{
			if (k < 0 || k >= fat.length)
				corrupt();
			int next = fat[k];
			fat[k] = -1;
			k = next;
		}
		while (k != -2);
	}

	/**
	 * Mini FAT counterpart of loadChain; a document without a mini FAT is treated as corrupt.
	 */
	int[] loadMiniChain(int start, int count) throws IOException
	{
		if (miniFat == null || count < 0 || count > miniFat.length)
			corrupt();
		int k = 1<<8;
		while (k < count+(64))
			k += 256;
		return readMiniChain(start, k);
	}

	private int[] readMiniChain(int start, int size) throws IOException
	{
		int[] chain = new int[size];
		ArrayUtil.fill(chain, -1);
		int cur = start, chainPos = 0;
		do
		{
			if (cur < 0 || cur >= miniFat.length || chainPos == size)
				corrupt();
			chain[chainPos++] = cur;
		}
		while ((cur = miniFat[cur]) != -2);
		return chain;
	}

	/**
	 * Like createChain but over the mini FAT, and it writes nothing, since mini sector data lives
	 * in the mini stream.
	 */
	int[] createMiniChain(int count) throws IOException
	{
		int k = 1<<8;
		while (k < count+(64))
			k += 256;
	 	int[] chain = new int[k];
	 	ArrayUtil.fill(chain, -1);
	 	chain[0] = allocateMiniSector(-1);
	 	for (k = 1; k < count; ++k)
	 	{
	 		chain[k] = allocateMiniSector(chain[k-1]);
	 	}
	 	return chain;
	}
	
	/**
	 * Same resizing rules as extendChain, applied to the mini FAT and with no fill data.
	 */
	int[] extendMiniChain(int[] chain, int extLen) throws IOException
	{
		if (extLen >= chain.length)
		{
			int k = chain.length;
			while (k <= extLen+(64))
				k += 256;
			int[] newChain = new int[k];
			System.arraycopy(chain, 0, newChain, 0, chain.length);
			ArrayUtil.fill(newChain, chain.length, newChain.length, -1);
			chain = newChain;
		}
		int k;
		if (chain[extLen] == -1)
		{
			if (chain[extLen-1] == -1)
			{
				for (k = extLen-1; k > 0 && chain[k-1] == -1; --k) {}
				for (; k < extLen; ++k)
					chain[k] = allocateMiniSector(chain[k-1]);
			}
		}
		else
		{
			freeMiniChain(chain[extLen]);
			miniFat[chain[extLen-1]] = -2;
			ArrayUtil.fill(chain, extLen, chain.length, -1);
		}
		return chain;
	}

	void freeMiniChain(int start) throws IOException
	{
		int k = start;
		do
		{
			if (k < 0 || k >= miniFat.length)
				corrupt();
			int next = miniFat[k];
			miniFat[k] = -1;
			k = next;
		}
		while (k != -2);
	}

	/**
	 * Finds a free FAT entry by a circular scan from fatFreeHint, links prev to it when prev is
	 * not negative, and marks it as a chain end. The hint then moves just past it and wraps to 0:
	 * in a 128-entry FAT, a sector found at 127 sets the hint to 0.
	 */
	int allocateSector(int prev) throws IOException
	{
		int fsc = fatFreeHint;
		while (fat[fsc] != -1)
		{
			++fsc;
			if (fsc == fat.length)
				fsc = 0;
			// A full circle back to the hint means no entry is free, so the FAT grows by a sector.
			if (fsc == fatFreeHint)
			{
				fsc = allocateFatSector();
				break;
			}
		}
		if (prev >= 0)
			fat[prev] = fsc;
		fat[fsc] = -2;
		++fsc;
		if ((fatFreeHint = fsc) == fat.length)
			fatFreeHint = 0;
		return fsc-1;
	}

	/**
	 * Rounds up to whole sectors: 1000 bytes with 512-byte sectors gives 2, and 0 gives 0.
	 */
	int sectorCount(long size)
	{
		return ((int)size+sectorSize-1) / sectorSize;
	}

	void readSector(int sector, byte[] data) throws IOException
	{
		// The FAT bound applies only once fat is loaded; it is still null while load reads the
		// DIFAT sectors.
		if (sector < 0 || (fat != null && sector >= fat.length))
			corrupt();
		seekSector(sector);
		if (source.read(data, 0, sectorSize) == -1)
			corrupt();
	}

	/**
	 * ensureSize seeks the output to the sector's start, first padding a short output with zero
	 * sectors.
	 */
	void writeSector(int sector, byte[] data) throws IOException
	{
		if (!writable)
			accessDenied();
		ensureSize(sector);
		output.write(data, 0, sectorSize);
	}

	/**
	 * Uses the same scan as allocateSector, over the mini FAT. On first use it creates a
	 * one-sector mini stream and the first mini FAT sector, then lengthens the mini stream so the
	 * new mini sector lies inside it.
	 */
	int allocateMiniSector(int prev) throws IOException
	{
		if (miniStream == null)
			miniStream = new DocumentStream(this, sectorSize);
		if (miniFat == null)
		{
			allocateMiniFatSector();
			miniFatFreeHint = 0;
		}
		int fsc = miniFatFreeHint;
		while (miniFat[fsc] != -1)
		{
			++fsc;
			if (fsc == miniFat.length)
				fsc = 0;
			if (fsc == miniFatFreeHint)
			{
				fsc = allocateMiniFatSector();
				break;
			}
		}
		if (prev >= 0)
			miniFat[prev] = fsc;
		miniFat[fsc] = -2;
		++fsc;
		if ((miniFatFreeHint = fsc) == miniFat.length)
			miniFatFreeHint = 0;
		// grow the mini stream by whole sectors until the new mini sector fits
		long end = (fsc-1)*(long)miniSectorSize;
		end += miniSectorSize;
		// Example: with 64-byte mini sectors and 512-byte sectors, mini sector 8 ends at byte 576,
		// so a 512-byte stream grows to 1024.
		if (miniStream.size < end)
		{
			long lStart;
			for (lStart = miniStream.size; lStart < end; lStart += sectorSize);
			miniStream.seekTo(lStart);
		}
		return fsc-1;
	}

	int miniSectorCount(long size)
	{
		return ((int)size + miniSectorSize-1) / miniSectorSize;
	}

	/**
	 * Mini sector n starts at byte n*miniSectorSize of the mini stream, and loadAt caches the big
	 * sector holding it. Example: mini sector 9, with 64-byte mini sectors and 512-byte sectors,
	 * is at offset 64 of stream sector 1.
	 */
	void readMiniSector(int miniSector, byte[] data, int offset) throws IOException
	{
		int start = miniStream.loadAt(miniSector*miniSectorSize);
		System.arraycopy(miniStream.buffer, start, data, offset, miniSectorSize);
	}

	void writeMiniSector(int miniSector, byte[] data, int offset) throws IOException
	{
		int start = miniStream.loadAt(miniSector*miniSectorSize);
		System.arraycopy(data, offset, miniStream.buffer, start, miniSectorSize);
		// The dirty big sector is written back when the mini stream loads another sector or when
		// writeAll flushes it.
		miniStream.markDirty();
	}

	private void corrupt() throws IOException
	{
		throw new IOException("Corrupt compound document");
	}

	private void accessDenied() throws IOException
	{
		throw new IOException("Access denied");
	}

	private void unsupported() throws IOException
	{
		throw new IOException("Unsupported feature");
	}

	private void checkSector(int sector, long sectorLimit) throws IOException
	{
		if (sector < 0 || sector >= sectorLimit)
			corrupt();
	}

	/**
	 * First adds DIFAT sectors, marked -4, until difat has a slot for every FAT sector the current
	 * fat length needs, then gives each FAT sector still missing a new sector. The header holds
	 * 109 slots, so the first DIFAT sector appears when the FAT needs a 110th sector.
	 */
	private void growDifat() throws IOException
	{
		int fatCount = fat.length/idsPerSector;
		if (fatCount > difat.length)
		{
			int difatLen = difat.length;
			int difatSecCnt = difatSectorCount;
			while (difatLen < fatCount)
			{
				difatLen += idsPerDifatSector;
				++difatSecCnt;
			}
			int[] newDifat = new int[difatLen];
			System.arraycopy(difat, 0, newDifat, 0, difat.length);
			ArrayUtil.fill(newDifat, difat.length, newDifat.length, -1);
			difat = newDifat;
			int[] newDifatSectors = new int[difatSecCnt];
			if (difatSectors != null)
				System.arraycopy(difatSectors, 0, newDifatSectors, 0, difatSectors.length);
			for (int k = difatSectorCount; k < difatSecCnt; ++k)
			{
				int difatSec = allocateSector(-1);
				fat[difatSec] = -4;
				newDifatSectors[k] = difatSec;
			}
			difatSectorCount = difatSecCnt;
			difatSectors = newDifatSectors;
			firstDifatSector = difatSectors[0];
		}
		// Walks down from the last slot the FAT needs, assigning a new sector marked -3 to each
		// unassigned one, and stops at the first slot already set.
		while (fatCount > 0 && difat[--fatCount] == -1)
		{
			int fatSec = allocateSector(-1);
			fat[fatSec] = -3;
			difat[fatCount] = fatSec;
		}
	}

	/**
	 * Grows fat to at least length entries in whole FAT sectors and lets growDifat place them,
	 * then returns the first free entry at or after the old end. Example: a full 128-entry FAT
	 * asked for 129 becomes 256 entries, sector 128 becomes a FAT sector and 129 is returned.
	 */
	private int extendFat(int length) throws IOException
	{
		int fatLen = fat.length;
		while (fatLen < length)
		{
			fatLen += idsPerSector;
			++fatSectorCount;
		}
		int[] newFat = new int[fatLen];
		System.arraycopy(fat, 0, newFat, 0, fat.length);
		ArrayUtil.fill(newFat, fat.length, newFat.length, -1);
		int k = fat.length;
		fat = newFat;
		growDifat();
		// The new FAT and DIFAT sectors take the first new slots, so the scan skips past them.
		while (fat[k] != -1)
			++k;
		return k;
	}

	private int allocateFatSector() throws IOException
	{
		return extendFat(fat.length+1);
	}

	/**
	 * Grows the mini FAT to at least length entries in whole sectors of idsPerSector and allocates
	 * FAT sectors for the added part.
	 */
	private int extendMiniFat(int length) throws IOException
	{
		int k = miniFat != null ? miniFat.length : 0;
		int miniFatLen = k;
		while (miniFatLen < length)
		{
			miniFatLen += idsPerSector;
			++miniFatSectorCount;
		}
		int[] newMiniFat = new int[miniFatLen];
		if (miniFat == null)
			ArrayUtil.fill(newMiniFat, -1);
		else
		{
			System.arraycopy(miniFat, 0, newMiniFat, 0, miniFat.length);
			ArrayUtil.fill(newMiniFat, miniFat.length, newMiniFat.length, -1);
		}
		miniFat = newMiniFat;
		int[] newMiniFatSectors = new int[miniFatSectorCount];
		int miniSecCount = 0;
		int prevMiniSec = -1;
		if (miniFatSectors != null)
		{
			System.arraycopy(miniFatSectors, 0, newMiniFatSectors, 0, miniFatSectors.length);
			miniSecCount = miniFatSectors.length;
			prevMiniSec = newMiniFatSectors[miniSecCount-1];
		}
		// New mini FAT sectors are chained in the FAT after the last existing one, so the header's
		// single start sector reaches all of them.
		while (miniSecCount < miniFatSectorCount)
			prevMiniSec = newMiniFatSectors[miniSecCount++] = allocateSector(prevMiniSec);
		miniFatSectors = newMiniFatSectors;
		while (miniFat[k] != -1)
			++k;
		return k;
	}

	private int allocateMiniFatSector() throws IOException
	{
		return extendMiniFat(miniFat != null ? miniFat.length+1 : 1);
	}

	/**
	 * Lays out an empty document with 512-byte sectors and 64-byte mini sectors: sector 0 becomes
	 * the only FAT sector, is listed in difat[0] and is marked -3 in its own entries.
	 */
	private void createNew() throws IOException
	{
		if (!writable)
			accessDenied();
		buffer = new byte[512];
		bufferPos = 0;
		header = new Guid();
		sectorShift = 9;
		sectorSize = 1<<sectorShift;
		idsPerSector = sectorSize/4;
		idsPerDifatSector = idsPerSector-1;
		zeroSector = new byte[sectorSize];
		ArrayUtil.fill(zeroSector, (byte)0);
		miniSectorShift = 6;
		miniSectorSize = 1<<miniSectorShift;
		fatSectorCount = 1;
		transactionSignature = -2;
		miniStreamCutoff = 4096;
		miniFatSectorCount = 0;
		miniFatSectors = null;
		miniFat = null;
		firstDifatSector = -2;
		difatSectorCount = 0;
		difatSectors = null;
		difat = new int[109];
		ArrayUtil.fill(difat, -1);
		difat[0] = 0;
		writeHeader();
		fat = new int[idsPerSector];
		ArrayUtil.fill(fat, -1);
		fat[0] = -3;
		flushFatSector(0);
	}

	/**
	 * Parses the header from the first 512 bytes and checks the sector shifts and table counts
	 * against the input length. It then reads the DIFAT chain, the FAT sectors it lists and the
	 * mini FAT chain, each decoded through buffer.
	 */
	private void load() throws IOException
	{
		buffer = new byte[512];
		header = new Guid();
		source.seek(0);
		source.read(buffer, 0, 512);
		// Offsets mirror writeHeader: the 8-byte signature is skipped, the 16-byte id is read and
		// the next three shorts are skipped.
		bufferPos = 8;
		readBytes(header.m_bytes, 0, 16);
		bufferPos += 4;
		readShort();
		sectorShift = readShort();
		if (sectorShift < 9 || sectorShift > 12)
			corrupt();
		sectorSize = 1<<sectorShift;
		idsPerSector = sectorSize/4;
		idsPerDifatSector = idsPerSector-1;
		zeroSector = new byte[sectorSize];
		ArrayUtil.fill(zeroSector, (byte)0);
		miniSectorShift = readShort();
		if (miniSectorShift < 0 || miniSectorShift > sectorShift)
			corrupt();
		miniSectorSize = 1<<miniSectorShift;
		// Skips the short and the two ints that writeHeader writes as zero.
		bufferPos += 10;
		fatSectorCount = readInt();
		transactionSignature = readInt();
		bufferPos += 4;
		miniStreamCutoff = readInt();
		int miniFatStart = readInt();
		miniFatSectorCount = readInt();
		firstDifatSector = readInt();
		difatSectorCount = readInt();
		// Counts the sectors the input could hold after the 512-byte header, including a partial
		// one; a 2000-byte file with 512-byte sectors gives 3. Every header count is checked
		// against this bound.
		long maxSectors = (source.length()-512+sectorSize-1)/sectorSize;
		if (fatSectorCount < 0 || fatSectorCount > maxSectors ||
				miniFatSectorCount < 0 || miniFatSectorCount > maxSectors ||
				difatSectorCount < 0 || difatSectorCount > maxSectors/idsPerDifatSector+1)
			corrupt();
		if (sectorSize != 512)
			buffer = new byte[sectorSize];
		difat = new int[109+difatSectorCount*idsPerDifatSector];
		if (fatSectorCount > difat.length)
			corrupt();
		difatSectors = difatSectorCount <= 0 ? null : new int[difatSectorCount];
		int sector = firstDifatSector;
		int k, m;
		int difatIndex = 0;
		int difatSecIndex = 0;
		for (k = 0; k < 109; ++k)
			difat[difatIndex++] = readInt();
		for (; difatSecIndex < difatSectorCount; ++difatSecIndex)
		{
			checkSector(sector, maxSectors);
			difatSectors[difatSecIndex] = sector;
			readSector(sector, buffer);
			bufferPos = 0;
			for (m = 0; m < idsPerDifatSector; ++m)
				difat[difatIndex++] = readInt();
			// The last int of each DIFAT sector names the next DIFAT sector.
			sector = readInt();
		}
		fat = new int[fatSectorCount*idsPerSector];
		difatIndex = 0;
		for (k = 0; k < fatSectorCount; ++k)
		{
			checkSector(difat[k], maxSectors);
			readSector(difat[k], buffer);
			bufferPos = 0;
			for (m = 0; m < idsPerSector; ++m)
				fat[difatIndex++] = readInt();
		}
		ArrayUtil.fill(fat, difatIndex, fat.length, -1);
		if (miniFatSectorCount != 0)
		{
			// readChain gets exactly miniFatSectorCount slots, so a longer chain is corrupt.
			miniFatSectors = readChain(miniFatStart, miniFatSectorCount);
			miniFat = new int[miniFatSectorCount*idsPerSector];
			difatIndex = 0;
			for (k = 0; k < miniFatSectorCount; ++k)
			{
				readSector(miniFatSectors[k], buffer);
				bufferPos = 0;
				for (m = 0; m < idsPerSector; ++m)
					miniFat[difatIndex++] = readInt();
			}
		}
		else
		{
			// Without mini FAT sectors, the header's mini FAT start must be -2.
			if (miniFatStart != -2)
				corrupt();
			miniFatSectors = null;
			miniFat = null;
		}
	}

	/**
	 * Encodes x little-endian at bufferPos, which advances by 4.
	 */
	private void putInt(int x)
	{
		buffer[bufferPos++] = (byte)x;
		buffer[bufferPos++] = (byte)(x>>>8);
		buffer[bufferPos++] = (byte)(x>>>16);
		buffer[bufferPos++] = (byte)(x>>>24);
	}

	private void putShort(short x)
	{
		buffer[bufferPos++] = (byte)x;
		buffer[bufferPos++] = (byte)(x>>>8);
	}

	private void putBytes(byte[] bytes, int offset, int len)
	{
		System.arraycopy(bytes, offset, buffer, bufferPos, len);
		bufferPos += len;
	}

	/**
	 * Decodes a little-endian int at bufferPos, masking each byte to avoid sign extension.
	 */
	int readInt() throws IOException
	{
		return (buffer[bufferPos++]&0xff) | ((buffer[bufferPos++]&0xff)<<8) |
				((buffer[bufferPos++]&0xff)<<16) | ((buffer[bufferPos++]&0xff)<<24);
	}

	short readShort() throws IOException
	{
		return (short)((buffer[bufferPos++]&0xff) | ((buffer[bufferPos++]&0xff)<<8));
	}

	private void readBytes(byte[] bytes, int offset, int len)
	{
		System.arraycopy(buffer, bufferPos, bytes, offset, len);
		bufferPos += len;
	}
	
	/**
	 * Encodes every header field from the current state and writes 512 bytes at offset 0, even
	 * when sectors are larger.
	 */
	private void writeHeader() throws IOException
	{
		if (!writable)
			accessDenied();
		bufferPos = 0;
		putBytes(SIGNATURE, 0, 8);
		putBytes(header.m_bytes, 0, 16);
		putShort((short)0x21);
		putShort((short)0x03);
		putShort((short)0xfffe);
		putShort(sectorShift);
		putShort(miniSectorShift);
		putShort((short)0);
		putInt(0);
		putInt(0);
		putInt(fatSectorCount);
		putInt(transactionSignature);
		putInt(0);
		putInt(miniStreamCutoff);
		putInt(miniFatSectors != null ? miniFatSectors[0] : -2);
		putInt(miniFatSectorCount);
		putInt(firstDifatSector);
		putInt(difatSectorCount);
		for (int k = 0; k < 109; ++k)
			putInt(difat[k]);
		output.seek(0);
		output.write(buffer, 0, 512);
	}

	/**
	 * FAT sector n holds entries from n*idsPerSector onward, such as entries 128 to 255 for n = 1
	 * with 512-byte sectors, and is written to the sector that difat[n] names.
	 */
	private void flushFatSector(int sector) throws IOException
	{
		bufferPos = 0;
		int k = sector*idsPerSector;
		for (int m = 0; m < idsPerSector; ++m)
			putInt(fat[k++]);
		flushBuffer(difat[sector]);
	}

	private void flushBuffer(int sector) throws IOException
	{
		writeSector(sector, buffer);
		bufferPos = 0;
	}

	/**
	 * Sector n begins at 512 + n*sectorSize. When the input ends before the sector and the
	 * document is writable, zero sectors are appended to output first, so a read on a stream used
	 * for both input and output finds data.
	 */
	private void seekSector(int sector) throws IOException
	{
		long start = sector*(long)sectorSize+512;
		long end = start+sectorSize;
		long length = source.length();
		if (length < end && writable)
		{
			output.seek(length);
			do
			{
				output.write(zeroSector, 0, sectorSize);
				length += sectorSize;
			}
			while (length < end);
		}
		source.seek(start);
	}

	/**
	 * Pads output with zero sectors until it reaches the sector's start, then seeks there.
	 * Example: with 1024 bytes and 512-byte sectors, sector 3 starts at 2048, so two zero sectors
	 * are appended.
	 */
	private void ensureSize(int sector) throws IOException
	{
		if (!writable)
			accessDenied();
		long start = sector*(long)sectorSize+512;
		long length = output.length();
		if (length < start)
		{
			output.seek(length);
			do
			{
				output.write(zeroSector, 0, sectorSize);
				length += sectorSize;
			}
			while (length < start);
		}
		output.seek(start);
	}
}
