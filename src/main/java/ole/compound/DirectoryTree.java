/*
 * Keeps every directory entry of a compound document in memory, indexed by id, and moves stream
 * data between entries and the document's sectors. On load it follows the directory chain through
 * the FAT, parses 128-byte entries and flattens each storage's sibling tree into a children list.
 * On write, updateEntries and then writeEntries rebuild balanced sibling trees and store the
 * entries back in the chain. The data's size picks mini or regular sectors, by the same test for
 * reading, writing and freeing.
 */
package ole.compound;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The directory of a compound document: all entries, loaded from the directory sector chain and
 * written back to it. The chain starts at the sector the header names (kept in the document's
 * transactionSignature field); a new document gets a root entry and no chain until written.
 */
final class DirectoryTree
{
	private final CompoundDocument owner;
	private final ArrayList<DirectoryEntry> entries = new ArrayList<DirectoryEntry>();
	/**
	 * Sectors holding the directory, in order; empty for a new document until updateEntries
	 * allocates them.
	 */
	private int[] chain = new int[0];
	/**
	 * Streams still open, committed by updateEntries so their buffered data reaches the sectors.
	 */
	private final ArrayList<StorageStream> openStreams = new ArrayList<StorageStream>();

	DirectoryTree(CompoundDocument owner) throws IOException
	{
		this.owner = owner;
		// -2 ends a chain, so a start of -2 means there is no directory yet.
		if (owner.transactionSignature == -2)
		{
			entries.add(new DirectoryEntry(0, "Root Entry", DirectoryEntry.TYPE_ROOT));
			return;
		}
		ArrayList<Integer> sectors = new ArrayList<Integer>();
		for (int s = owner.transactionSignature; s != -2; s = owner.fat[s])
		{
			// The size guard stops a looping chain: a chain cannot have more sectors than the FAT
			// has entries.
			if (s < 0 || s >= owner.fat.length || sectors.size() > owner.fat.length)
				throw new IOException("Corrupt compound document");
			sectors.add(s);
		}
		chain = new int[sectors.size()];
		int sectorSize = owner.getSectorSize();
		byte[] data = new byte[sectors.size()*sectorSize];
		byte[] buf = new byte[sectorSize];
		for (int k = 0; k < chain.length; ++k)
		{
			chain[k] = sectors.get(k);
			owner.readSector(chain[k], buf);
			System.arraycopy(buf, 0, data, k*sectorSize, sectorSize);
		}
		// Each sector holds sectorSize/128 entries, e.g. 4 with 512-byte sectors, and an entry's
		// id is its position in the chain.
		for (int k = 0; k*128 < data.length; ++k)
			entries.add(DirectoryEntry.read(k, data, k*128, sectorSize));
		if (entries.isEmpty() || entries.get(0).type != DirectoryEntry.TYPE_ROOT)
			throw new IOException("Corrupt compound document");
		boolean[] seen = new boolean[entries.size()];
		// Only entries reached from the root get into children lists; others stay in the list but
		// belong to no storage.
		collectChildren(entries.get(0), seen);
	}

	private void collectChildren(DirectoryEntry parent, boolean[] seen) throws IOException
	{
		ArrayList<Integer> stack = new ArrayList<Integer>();
		if (parent.child != DirectoryEntry.NO_ENTRY)
			stack.add(parent.child);
		while (!stack.isEmpty())
		{
			int id = stack.remove(stack.size()-1);
			// An id reached twice means a cycle or an entry shared between sibling trees, which
			// the seen flags reject.
			if (id < 0 || id >= entries.size() || seen[id])
				throw new IOException("Corrupt compound document");
			seen[id] = true;
			DirectoryEntry e = entries.get(id);
			// Children end up in traversal order, not name order; writeEntries sorts them again.
			parent.children.add(id);
			if (e.left != DirectoryEntry.NO_ENTRY)
				stack.add(e.left);
			if (e.right != DirectoryEntry.NO_ENTRY)
				stack.add(e.right);
			// A storage recurses into its own child tree; the shared seen array keeps an entry
			// from belonging to two storages.
			if (e.isStorage())
				collectChildren(e, seen);
		}
	}

	DirectoryEntry getEntry(int id, String name)
	{
		DirectoryEntry e = entries.get(id);
		if (name != null && !name.equalsIgnoreCase(e.name))
			return null;
		return e;
	}

	DirectoryEntry findChild(DirectoryEntry parent, String name)
	{
		for (int id : parent.children)
		{
			DirectoryEntry e = entries.get(id);
			// The match is case-insensitive, and the first match wins.
			if (e.name.equalsIgnoreCase(name))
				return e;
		}
		return null;
	}

	String[] getChildNames(DirectoryEntry parent)
	{
		String[] names = new String[parent.children.size()];
		for (int k = 0; k < names.length; ++k)
			names[k] = entries.get(parent.children.get(k)).name;
		return names;
	}

	DirectoryEntry addChild(DirectoryEntry parent, String name, byte type)
	{
		DirectoryEntry e = null;
		// The first empty slot is reused, so freed ids don't make the directory grow.
		for (DirectoryEntry free : entries)
		{
			if (free.type == DirectoryEntry.TYPE_EMPTY)
			{
				e = new DirectoryEntry(free.id, name, type);
				entries.set(free.id, e);
				break;
			}
		}
		if (e == null)
		{
			e = new DirectoryEntry(entries.size(), name, type);
			entries.add(e);
		}
		long now = System.currentTimeMillis();
		// Only storages get timestamps; streams keep 0 for both.
		if (type == DirectoryEntry.TYPE_STORAGE)
			e.created = e.modified = toFileTime(now);
		// No duplicate check here: callers remove an existing child of the same name first.
		parent.children.add(e.id);
		return e;
	}

	/** Removes the entry and, for a storage, everything in it; frees the data of streams. */
	void removeChild(DirectoryEntry parent, DirectoryEntry e) throws IOException
	{
		// Integer.valueOf selects remove(Object); remove(int) would treat the id as a list index.
		parent.children.remove(Integer.valueOf(e.id));
		freeEntry(e);
	}

	private void freeEntry(DirectoryEntry e) throws IOException
	{
		for (int id : new ArrayList<Integer>(e.children))
			freeEntry(entries.get(id));
		e.children.clear();
		if (e.isStream())
			freeData(e);
		// The slot is replaced, not removed, so later entries keep ids equal to their positions
		// and addChild can reuse this one.
		DirectoryEntry empty = new DirectoryEntry(e.id, "", DirectoryEntry.TYPE_EMPTY);
		entries.set(e.id, empty);
	}

	void freeData(DirectoryEntry e) throws IOException
	{
		if (e.size > 0 && e.startSector >= 0)
		{
			// The size alone decides which chain holds the data, matching the test in writeData
			// and readData.
			if (e.size < owner.miniStreamCutoff)
				owner.freeMiniChain(e.startSector);
			else
				owner.freeChain(e.startSector);
		}
		e.startSector = -2;
		e.size = 0;
	}

	/** Reads the whole data of a stream entry. */
	byte[] readData(DirectoryEntry e) throws IOException
	{
		// Data is read into one array, so sizes beyond int range are refused.
		if (e.size > Integer.MAX_VALUE)
			throw new IOException("Stream too large");
		int size = (int)e.size;
		byte[] data = new byte[size];
		if (size == 0)
			return data;
		if (size < owner.miniStreamCutoff)
		{
			int unit = owner.miniSectorSize;
			byte[] buf = new byte[unit];
			int pos = 0;
			// The loop ends once size bytes are copied, so the end-of-chain marker is never
			// followed; a chain shorter than size hits an out-of-range sector and throws.
			for (int s = e.startSector; pos < size; s = owner.miniFat[s])
			{
				if (s < 0 || owner.miniFat == null || s >= owner.miniFat.length)
					throw new IOException("Corrupt compound document");
				owner.readMiniSector(s, buf, 0);
				// The last sector is copied only in part: 1000 bytes in 512-byte sectors copy 512,
				// then 488.
				int n = Math.min(unit, size - pos);
				System.arraycopy(buf, 0, data, pos, n);
				pos += n;
			}
		}
		else
		{
			int unit = owner.getSectorSize();
			byte[] buf = new byte[unit];
			int pos = 0;
			for (int s = e.startSector; pos < size; s = owner.fat[s])
			{
				if (s < 0 || s >= owner.fat.length)
					throw new IOException("Corrupt compound document");
				owner.readSector(s, buf);
				int n = Math.min(unit, size - pos);
				System.arraycopy(buf, 0, data, pos, n);
				pos += n;
			}
		}
		return data;
	}

	/** Replaces the data of a stream entry: small data goes to the mini stream. */
	void writeData(DirectoryEntry e, byte[] data, int size) throws IOException
	{
		// The old chain is freed first; with size 0 the entry is left with no chain and a start of
		// -2.
		freeData(e);
		if (size == 0)
			return;
		if (size < owner.miniStreamCutoff)
		{
			int unit = owner.miniSectorSize;
			int count = owner.miniSectorCount(size);
			int[] sectors = owner.createMiniChain(count);
			byte[] buf = new byte[unit];
			for (int k = 0; k < count; ++k)
			{
				// Zeroing keeps bytes of the previous sector out of the tail of the last one.
				java.util.Arrays.fill(buf, (byte)0);
				System.arraycopy(data, k*unit, buf, 0, Math.min(unit, size - k*unit));
				owner.writeMiniSector(sectors[k], buf, 0);
			}
			e.startSector = sectors[0];
		}
		else
		{
			int unit = owner.getSectorSize();
			int count = owner.sectorCount(size);
			int[] sectors = owner.createChain(count, null);
			byte[] buf = new byte[unit];
			for (int k = 0; k < count; ++k)
			{
				java.util.Arrays.fill(buf, (byte)0);
				// For 1300 bytes and 512-byte sectors the copies are 512, 512 and 276 bytes.
				System.arraycopy(data, k*unit, buf, 0, Math.min(unit, size - k*unit));
				owner.writeSector(sectors[k], buf);
			}
			e.startSector = sectors[0];
		}
		e.size = size;
	}

	void addOpenStream(StorageStream s)
	{
		openStreams.add(s);
	}

	void removeOpenStream(StorageStream s)
	{
		openStreams.remove(s);
	}

	/**
	 * Called before the allocation tables are written: commits open streams, records the mini
	 * stream in the root entry and makes the directory chain long enough for all entries.
	 */
	void updateEntries() throws IOException
	{
		// Commits come first because they allocate sectors, which must be in place before the
		// allocation tables are written.
		for (StorageStream s : new ArrayList<StorageStream>(openStreams))
			s.commit();
		DirectoryEntry root = entries.get(0);
		if (owner.miniStream != null)
		{
			owner.miniStream.flushIfDirty();
			// The root entry records where the mini stream's container starts and how long it is.
			root.startSector = owner.miniStream.sectorChain[0];
			root.size = owner.miniStream.size;
		}
		else
		{
			root.startSector = -2;
			root.size = 0;
		}
		int perSector = owner.getSectorSize()/128;
		// Rounds up: 10 entries at 4 per sector need (10 + 3)/4 = 3 sectors.
		int needed = (entries.size() + perSector - 1)/perSector;
		if (chain.length < needed)
		{
			int[] newChain = new int[needed];
			System.arraycopy(chain, 0, newChain, 0, chain.length);
			for (int k = chain.length; k < needed; ++k)
				newChain[k] = owner.allocateSector(k > 0 ? newChain[k-1] : -1);
			chain = newChain;
		}
		// The header's directory start is kept in this field.
		owner.transactionSignature = chain[0];
	}

	/** Writes all entries into the directory chain, rebuilding the sibling trees. */
	void writeEntries() throws IOException
	{
		for (DirectoryEntry e : entries)
		{
			// All links are cleared first, so streams and storages with no children end up with
			// none.
			e.left = e.right = DirectoryEntry.NO_ENTRY;
			if (e.type != DirectoryEntry.TYPE_EMPTY)
				e.child = DirectoryEntry.NO_ENTRY;
			else
				e.child = DirectoryEntry.NO_ENTRY;
		}
		for (DirectoryEntry e : entries)
		{
			if (e.isStorage() && !e.children.isEmpty())
			{
				ArrayList<DirectoryEntry> kids = new ArrayList<DirectoryEntry>();
				for (int id : e.children)
					kids.add(entries.get(id));
				// Siblings are sorted by compareNames: shorter names first, then by upper-case
				// characters.
				Collections.sort(kids, (a, b) -> DirectoryEntry.compareNames(a.name, b.name));
				e.child = buildTree(kids, 0, kids.size());
			}
		}
		int sectorSize = owner.getSectorSize();
		byte[] data = new byte[chain.length*sectorSize];
		for (int k = 0; k*128 < data.length; ++k)
		{
			// The last sector is padded with empty entries: 10 entries in 3 sectors of 4 get empty
			// entries 10 and 11.
			DirectoryEntry e = k < entries.size() ? entries.get(k) : new DirectoryEntry(k, "", DirectoryEntry.TYPE_EMPTY);
			e.write(data, k*128);
		}
		byte[] buf = new byte[sectorSize];
		for (int k = 0; k < chain.length; ++k)
		{
			System.arraycopy(data, k*sectorSize, buf, 0, sectorSize);
			owner.writeSector(chain[k], buf);
		}
	}

	/** A balanced tree of the sorted siblings, all black; returns the id of its root. */
	private static int buildTree(ArrayList<DirectoryEntry> kids, int from, int to)
	{
		if (from >= to)
			return DirectoryEntry.NO_ENTRY;
		// The unsigned shift halves the sum without overflow. With 5 siblings, index 2 is the
		// root, 1 and 4 its children, and 0 and 3 their left children.
		int mid = (from + to) >>> 1;
		DirectoryEntry e = kids.get(mid);
		e.color = 1;
		e.left = buildTree(kids, from, mid);
		e.right = buildTree(kids, mid + 1, to);
		return e.id;
	}

	private static long toFileTime(long millis)
	{
		// Milliseconds are shifted to the FILETIME epoch and multiplied by 10000 to give
		// 100-nanosecond units.
		return (millis + 11644473600000L)*10000L;
	}
}
