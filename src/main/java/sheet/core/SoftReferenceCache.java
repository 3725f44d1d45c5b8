/*
 * Interning cache that returns an equal object it already holds, keeping entries only through soft
 * references so the garbage collector may drop them. Items sit in a chained hash table with doubly
 * linked buckets. A daemon thread takes cleared references from the reference queue, unlinks them
 * under the context's lock and shrinks the table when the size falls below the lower threshold.
 * add grows the table when a bucket collision pushes the size past the upper threshold; get and
 * add take no lock themselves.
 */
package sheet.core;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public class SoftReferenceCache
{
	protected ReferenceQueue referenceQueue = new ReferenceQueue();
	SharedContext context;
	GarbageCollector collector;
	Item[] table;
	int size,
		lowerThreshold,
		upperThreshold,
		capacity;

	public SoftReferenceCache (SharedContext context)
	{	this(context, 16);
	}

	public SoftReferenceCache (SharedContext context, int capacity)
	{	this.context = context;
		this.capacity = capacity;
		table = new Item[capacity];
		lowerThreshold = lowerThresholdFor(16);
		upperThreshold = upperThresholdFor(16);
		collector = new GarbageCollector();
		collector.setDaemon(true);
		collector.start();
	}

	public void destroy()
	{	collector.interrupt();
	}

	static int lowerThresholdFor (int capacity)
	{	return capacity * 60 / 100 - 9;
	}

	static int upperThresholdFor (int capacity)
	{	return capacity * 90 / 100;
	}

	public Object get (Object data)
	{	int nHash = data.hashCode() & 0x7FFFFFFF;

		for (Item item = table[nHash % capacity]; item != null; item = item.m_next)
		{	Object key = item.get();

			if (nHash == item.m_nHashCode && data.equals(key))
				return(key);
		}
		return(null);
	}

	public Object add (Object data)
	{	Item item = new Item(data);
		int index = item.m_nHashCode % capacity;

		item.m_next = table[index];
		if (item.m_next != null)
			item.m_next.m_prev = item;
		table[index] = item;
		// Resize is tried only when the new item shares a bucket. E.g. at capacity 16 the upper
		// threshold is 14; the 15th item on a collision gives capacity (1500 / 60) | 1 = 25, with
		// thresholds 6 and 22.
		if (++size >= upperThreshold && item.m_next != null)
			resize();
		return(data);
	}

	void resize()
	{	int nCapacity = capacity;

		if (size < lowerThreshold)
			nCapacity = (size * 100 / 90) | 1;
		else if (size > upperThreshold)
			nCapacity = (size * 100 / 60) | 1;
		if (nCapacity < 16)
			nCapacity = 16;
		if (nCapacity != capacity)
		{	Item[] tableNew = new Item[nCapacity];
			Item next;

			// Relinks every item into its new bucket, resetting each back link.
			for (int index = capacity; --index >= 0; )
				for (Item item = table[index]; item != null; item = next)
				{	next = item.m_next;

					int nIndex = item.m_nHashCode % nCapacity;

					item.m_prev = null;
					item.m_next = tableNew[nIndex];
					if (item.m_next != null)
						item.m_next.m_prev = item;
					tableNew[nIndex] = item;
				}
			table = tableNew;
			capacity = nCapacity;
			lowerThreshold = lowerThresholdFor(capacity);
			upperThreshold = upperThresholdFor(capacity);
		}
	}

	// Unlinks the items whose referents have been collected.
	protected class GarbageCollector extends Thread
	{
		public void run()
		{	Reference reference;

			for (; ; )
				try
				{	if (isInterrupted())
						break;
					// Blocks until a soft reference is cleared, then drains the queue under the
					// context lock.
					reference = referenceQueue.remove();
					context.getLock();
					do
					{	Item item = (Item)reference;

						// A null back link marks the bucket head, so the bucket slot moves on to
						// the next item.
						if (item.m_prev == null)
							table[item.m_nHashCode % capacity] = item.m_next;
						else
							item.m_prev.m_next = item.m_next;
						if (item.m_next != null)
							item.m_next.m_prev = item.m_prev;
						--size;
					} while ((reference = referenceQueue.poll()) != null);
					if (size < lowerThreshold)
						resize();
					context.releaseLock();
				}
				catch (InterruptedException exception)
				{	break;
				}
		}
	}

	protected class Item extends SoftReference
	{	public int m_nHashCode;
		public Item m_prev,
			m_next;

		public Item (Object data)
		{	super(data, referenceQueue);
			// The hash is taken once here, since the referent may later be cleared.
			m_nHashCode = data.hashCode() & 0x7FFFFFFF;
		}
	}
}
