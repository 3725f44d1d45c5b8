/*
 * Gives access to one storage of a compound document through the directory tree that all its
 * storages share. Streams opened here are in-memory StorageStream objects, and each one adds a
 * reference to this storage. Each storage adds a reference to the document, so the document is
 * released only after its last storage is. Moving an element copies it into the destination byte
 * by byte or child by child, then removes the original unless a copy was asked for.
 */
package ole.compound;

import data.streams.RandomAccessStream;
import data.streams.StructuredStorage;

import java.io.IOException;

/**
 * A storage of a compound document: the root or a sub-storage. It holds a reference to the
 * document, which is written when the last storage or stream on it is released.
 */
final class CompoundStorage implements StructuredStorage
{
	final DirectoryTree tree;
	private final CompoundDocument document;
	private final DirectoryEntry entry;
	private final boolean readable;
	private final boolean writable;
	/**
	 * Starts at 1 for the caller that created the storage; open streams add to it, so it reaches
	 * zero only after they are released.
	 */
	private int refCount = 1;

	CompoundStorage(DirectoryTree tree, CompoundDocument document, int entryId, boolean readable, boolean writable)
	{
		this.tree = tree;
		this.document = document;
		// A null name skips the name check, so the entry for the id is always returned.
		this.entry = tree.getEntry(entryId, null);
		this.readable = readable;
		this.writable = writable;
		// Balanced by the document.release() call in release() when refCount drops to zero.
		document.addRef();
	}

	public int addRef()
	{
		return ++refCount;
	}

	public int release() throws IOException
	{
		if (--refCount == 0)
			document.release();
		return refCount;
	}

	private void checkWritable() throws IOException
	{
		if (!writable)
			throw new IOException("Access denied");
	}

	private static boolean wantsWrite(int flags)
	{
		// Either of the two low bits asks for write access; a value with both clear, such as the
		// 0x10 used in moveElementTo, opens without the write check.
		return (flags & 3) != 0;
	}

	public RandomAccessStream openStream(String name, int flags) throws IOException
	{
		DirectoryEntry e = tree.findChild(entry, name);
		if (e == null || !e.isStream())
			throw new IOException("Stream not found: " + name);
		if (wantsWrite(flags))
			checkWritable();
		return new StorageStream(this, e, writable && wantsWrite(flags), true);
	}

	public RandomAccessStream createStream(String name, int flags) throws IOException
	{
		checkWritable();
		DirectoryEntry e = tree.findChild(entry, name);
		// An existing element of the same name, stream or storage, is removed with all its data
		// first, since addChild does not check for duplicates.
		if (e != null)
			tree.removeChild(entry, e);
		e = tree.addChild(entry, name, DirectoryEntry.TYPE_STREAM);
		return new StorageStream(this, e, true, false);
	}

	public StructuredStorage openStorage(String name, int flags) throws IOException
	{
		DirectoryEntry e = tree.findChild(entry, name);
		if (e == null || e.type != DirectoryEntry.TYPE_STORAGE)
			throw new IOException("Storage not found: " + name);
		if (wantsWrite(flags))
			checkWritable();
		return new CompoundStorage(tree, document, e.id, readable, writable);
	}

	public StructuredStorage createStorage(String name, int flags) throws IOException
	{
		checkWritable();
		DirectoryEntry e = tree.findChild(entry, name);
		if (e != null)
			tree.removeChild(entry, e);
		e = tree.addChild(entry, name, DirectoryEntry.TYPE_STORAGE);
		return new CompoundStorage(tree, document, e.id, readable, writable);
	}

	public String[] getElementNames()
	{
		return tree.getChildNames(entry);
	}

	public void moveElementTo(String name, StructuredStorage dest, String newName, int flags) throws IOException
	{
		DirectoryEntry e = tree.findChild(entry, name);
		if (e == null)
			throw new IOException("Element not found: " + name);
		if (e.isStream())
		{
			// Each element opened or created here must be released on every path, which the catch
			// and finally blocks below ensure.
			RandomAccessStream in = openStream(name, 0x10);
			RandomAccessStream out;
			try
			{
				out = dest.createStream(newName, 0x12);
			}
			catch (IOException | RuntimeException ex)
			{
				in.release();
				throw ex;
			}
			try
			{
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf, 0, buf.length)) > 0; )
					out.write(buf, 0, n);
			}
			finally
			{
				out.release();
				in.release();
			}
		}
		else
		{
			StructuredStorage from = openStorage(name, 0x10);
			StructuredStorage to;
			try
			{
				to = dest.createStorage(newName, 0x12);
			}
			catch (IOException | RuntimeException ex)
			{
				from.release();
				throw ex;
			}
			try
			{
				for (String child : from.getElementNames())
					from.moveElementTo(child, to, child, 1);
			}
			finally
			{
				to.release();
				from.release();
			}
		}
		// flags bit 0 asks for a copy; otherwise the element leaves this storage
		if ((flags & 1) == 0)
		{
			checkWritable();
			tree.removeChild(entry, tree.findChild(entry, name));
		}
	}
}
