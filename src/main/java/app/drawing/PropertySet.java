package app.drawing;

import java.nio.ByteOrder;
import app.io.RecordOutputStream;
import sheet.core.CopyContext;
import sheet.core.CopyHintedObject;
import sheet.core.MutableText;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A collection of properties, each of which is an ID-value pair.
 */
public class PropertySet extends CopyHintedObject
{
	/**
	 * Each ID holds the property ID in its low 14 bits, bit 0x8000 for a complex value kept in
	 * buffers and bit 0x4000 for a blip ID when not complex.
	 */
	private short[] ids;			/// Array of property IDs, with their storage flags
	private final static int[] defaults;	/// Default values, indexed by property ID

	private int[] values;		/// Array of values for each property
	private ByteBuffer[] buffers;	/// Array of data blocks of complex properties
	private int[] hashCache;		/// Cached hash codes, one per group of 64 property IDs

	private int count;	/// Number of properties in the collection
	private int dirtySets;			/// Flags, one per group of 64 property IDs: whether the group has changed since its hash code was cached
	/**
	 * Holds array indices as bytes, with -1 for an empty slot; it is four times the array capacity
	 * so linear probing always finds an empty slot.
	 */
	private byte[] hashTable;	/// Hash: Maps property IDs to array indices

	/// Point coordinates written by writeTables()
	int[] pointsX = {0, 8118, 15576, 16384, 11939, 3490, 2722, 2722};
	int[] pointsY = {3457, 16384, 14465, 6464, 2304, 2048, 1792, 0};

	public PropertySet()
	{
		hashCache = new int[32];
		// All bits set marks every group as changed, so the first getHashCode computes rather than
		// reading the zeroed cache.
		dirtySets = -1;
	}

	protected PropertySet(PropertySet kc, CopyContext ctx)
	{
		super(kc, ctx);
		hashCache = new int[32];
		dirtySets = -1;
	}

	@Override
	protected ResettableCopyable sharedNewInstance(CopyContext ctx)
	{
		return new PropertySet(this, ctx);
	}

	@Override
	public void clear()
	{
		super.clear();
		invalidateAllHashes();
		count = 0;
		if (ids != null)
			Arrays.fill(ids, (short) 0);
		if (values != null)
			Arrays.fill(values, 0);
		if (buffers != null)
			Arrays.fill(buffers, null);
		if (hashTable != null)
			Arrays.fill(hashTable, (byte)-1);
	}

	@Override
	protected void sharedCopy(ValueComparable vc, CopyContext ctx)
	{
		invalidateAllHashes();
		PropertySet kc = (PropertySet)vc;
		resize(kc.getNumProperties());
		for (int i = 0; i < count; i++)
		{
			ids[i] = kc.ids[i];
			values[i] = kc.values[i];
			ByteBuffer bb = kc.buffers[i];
			if (bb != null)
			{
				bb.rewind();
				ByteBuffer bb2 = allocateBuffer(i, bb.limit());
				// When copying from this same set, the buffer is already in place.
				if (bb2 != bb)
					bb2.put(bb);
			}
			else
				buffers[i] = null;
		}
		// IDs and their order are replaced, so the old indices are invalid.
		dropHashTable();
	}

	public void copy(PropertySet kc)
	{
		copy(kc, null);
	}

	public void copySet(PropertySet kc, short puid)
	{
		clear();
		addSet(kc, puid);
	}

	public void add(PropertySet kc)
	{
		invalidateAllHashes();
		for (int i = 0; i < kc.count; i++)
		{
			int j = slotForRaw(kc.ids[i]);
			ByteBuffer bb = kc.buffers[i];
			if (bb == null)
			{
				values[j] = kc.values[i];
				buffers[j] = null;
			}
			else
				allocateBuffer(j, bb.limit()).put(bb.rewind());
		}
	}

	/** Adds a set of properties */
	public void addSet(PropertySet kc, short puid)
	{
		markChanged(puid);	// Explicitly note potential changes
		for (int i = 0; i < kc.count; ++i)
		{
			// Only IDs in the 64-ID group starting at puid are copied, so puid must be a multiple
			// of 64.
			if (((short) (kc.idAt(i) & ~0x3f)) == puid)
			{
				int j = slotForRaw(kc.ids[i]);
				ByteBuffer bb = kc.buffers[i];
				if (bb == null)
				{
					values[j] = kc.values[i];
					buffers[j] = null;
				}
				else
					allocateBuffer(j, bb.limit()).put(bb.rewind());
			}
		}
	}

	public boolean equalsSet(PropertySet kc, short puid)
	{
		// Values match, so complex lengths are equal before the bytes are compared.
		for (short i = puid; i < puid + 64; i++)
		{
			int j = indexOf(i);
			if (j >= 0)
			{
				int dstIndex = kc.indexOf(i);
				if (dstIndex < 0)
					return false;
				if (values[j] != kc.values[dstIndex])
					return false;

				ByteBuffer srcBuffer = buffers[j];
				if (srcBuffer != null)
				{
					ByteBuffer dstBuffer = kc.buffers[dstIndex];
					if (dstBuffer == null)
						return false;
					srcBuffer.rewind();
					dstBuffer.rewind();
					while (srcBuffer.hasRemaining())
						if (srcBuffer.get() != dstBuffer.get())
							return false;
				}
				else if (kc.buffers[dstIndex] != null)
					return false;
			}
			else
			{
				if (kc.indexOf(i) >= 0)
					return false;
			}
		}
		return true;
	}

	public final boolean getBool(short puid)
	{
		short idx = boolGroupId(puid);
		int shift = boolBit(puid);
		int j = indexOf(idx);
		int prop;
		if (j == -1)
			prop = getDefault(idx);
		else
		{
			prop = values[j];
			// The upper 16 bits say which booleans are stored: if the "defined" bit is clear, the
			// default for the group is used. For example, 187 lives in group 191 with value bit 4
			// and defined bit 20.
			if ((prop & 0x00010000 << shift) == 0)
				prop = getDefault(idx);
		}
		return (prop & 0x00000001 << shift) != 0;
	}

	public final ByteBuffer getByteBufferDirect(short puid)
	{
		int j = indexOf(puid);
		ByteBuffer bb = j != -1 ? buffers[j] : null;
		if (bb != null)
		{
			// The caller may write through the returned buffer, so the group's cached hash is
			// invalidated.
			markChanged(puid);	// Explicitly note potential changes
			bb.rewind();
		}
		return bb;
	}

	public int getDefault(short puid)
	{
		return defaults[puid];
	}

	public final double getDouble(short puid)
	{
		return fromFixed(getInt(puid));
	}

	public final int getInt(short puid)
	{
		int j = indexOf(puid);
		return j != -1 ? values[j] : getDefault(puid);
	}

	public final int getNumProperties()
	{
		return count;
	}

	public final String getString(short puid)
	{
		return getString(puid, new MutableText()).toString();
	}

	public final MutableText getString(short puid, MutableText mt)
	{
		ByteBuffer bb = getByteBufferDirect(puid);
		if (bb != null)
		{
			if (mt == null)
				mt = new MutableText(bb.remaining() / 2);
			while (bb.hasRemaining())
			{
				char ch = bb.getChar();
				// Only a final 0 char is dropped, matching the terminator that putString adds.
				if (ch == 0 && !bb.hasRemaining())
				{
					// Last char is 0x0000
				}
				else
					mt.append(ch);
			}
		}
		else if (mt == null)
			mt = new MutableText();
		return mt;
	}

	/** Whether the property is stored as a blip ID */
	public final boolean isBlipIDValue(short puid)
	{
		int j = indexOf(puid);
		return j != -1 && isBlipAt(j);
	}

	/** Whether the property has a complex value */
	public final boolean isComplexValue(short puid)
	{
		int j = indexOf(puid);
		return j != -1 && isComplexAt(j);
	}

	public void invalidate()
	{
		// No-op
	}

	public void setRefCounts(DrawingGroup dwgGroup)
	{
		if (ids != null)
			for (int i = 0; i < count; i++)
			{
				if (isBlipAt(i))
					dwgGroup.m_imageTable.getImage(values[i] - 1).addRef();
			}
	}

	protected static int withBoolSet(short puid, int val)
	{
		return withBoolDefined(puid, val | 0x00000001 << boolBit(puid));
	}

	protected static int withBoolCleared(short puid, int val)
	{
		return withBoolDefined(puid, val & ~(0x00000001 << boolBit(puid)));
	}

	/** Marks the boolean as explicitly stored in the group value. */
	private static int withBoolDefined(short puid, int val)
	{
		return val |
			(0x00010000 << boolBit(puid));
	}

	public final PropertySet putBlipID(short puid, int val)
	{
		markChanged(puid);	// Explicitly note potential changes

		int j = blipSlot(puid);
		values[j] = val;
		return this;
	}

	public final PropertySet putBool(short puid, boolean val)
	{
		// Skips the write when the effective value already matches, so a default is not stored
		// needlessly.
		if (getBool(puid) != val)
		{
			markChanged(puid);	// Explicitly note potential changes
			short idx = boolGroupId(puid);
			int j = indexOf(idx);
			int prop = j != -1 ? values[j] : 0;
			// Starts from the stored group value, not the default, so other booleans in the group
			// whose defined bits stay clear keep their defaults.
			if (val)
				putInt(idx, withBoolSet(puid, prop));
			else
				putInt(idx, withBoolCleared(puid, prop));
		}
		return this;
	}

	public final PropertySet putByteBufferDirect(short puidPRSET, ByteBuffer bb)
	{
		// The buffer is stored as given, not copied, and its limit becomes the value.
		markChanged(puidPRSET);	// Explicitly note potential changes
		int j = complexSlot(puidPRSET);
		setBuffer(j, bb);
		return this;
	}

	public final PropertySet putDouble(short puid, double value)
	{
		markChanged(puid);	// Explicitly note potential changes

		putInt(puid, toFixed(value));
		return this;
	}

	public final PropertySet putInt(short puid, int value)
	{
		markChanged(puid);	// Explicitly note potential changes

		int j = findOrAdd(puid);
		values[j] = value;
		return this;
	}

	public final PropertySet putString(short puid, String str)
	{
		return putString(puid, new MutableText(str));
	}

	/**
	 * Put a Complex property value
	 */
	public final PropertySet putString(short puid, MutableText str)
	{
		markChanged(puid);	// Explicitly note potential changes

		// A trailing 0 char is added to the caller's text unless it is empty. For example, "ab"
		// becomes 3 chars in 6 bytes.
		if (str.getLength() > 0)
			str.append('\0');
		int size = str.getLength();
		ByteBuffer bb = initByteBuffer(puid, size * 2);
		for (int i = 0; i < size; i++)
			bb.putChar(str.charAt(i));
		return this;
	}

	void readProperties(ByteBuffer bb, DrawingGroup dwgGroup, int maxStandardProperties)
		throws RegroupUnavailableError
	{
		invalidateAllHashes();
		// The table holds 6 bytes per entry (short ID, int value), and complex data follows it in
		// table order.
		int offset = bb.position() + 6 * maxStandardProperties;
		for (int i = 0; i < maxStandardProperties; i++)
		{
			short id = bb.getShort();		// OPID / PID
			int value = bb.getInt();		// 4 bytes value
			boolean isComplex = (id & 0x8000) != 0;
			int j = slotForRaw(id);
			if (isComplex)
			{
				short propID = propertyId(ids[i]);
				if (propID == 325 || propID == 326)
				{
					// The value may or may not count the 6-byte header of three shorts: it counts it
					// when it is the header plus the data length, the first short times the third
					// (0xFFF0 for elements of 4 bytes).
					checkedLength(bb, offset, 6);
					short elementSize = bb.getShort(offset + 4);
					int dataLength = bb.getShort(offset) * (elementSize == (short) 0xFFF0 ? 4 : elementSize);
					int cnt = checkedLength(bb, offset, value == dataLength + 6 ? value : value + 6);

					// mark/reset reads the data at the offset without moving the table cursor,
					// which points at the next 6-byte entry.
					bb.mark();
					bb.position(offset);
					ByteBuffer bb2 = allocateBuffer(j, cnt);
					bb.get(bb2.array(), bb2.arrayOffset(), cnt);
					bb2.position(0);
					bb.reset();
					offset += cnt;
					// The stored value stays the buffer length
					continue;
				}
				else
				{
					checkedLength(bb, offset, value);
					bb.mark();
					bb.position(offset);
					ByteBuffer bb2 = allocateBuffer(j, value);
					bb.get(bb2.array(), bb2.arrayOffset(), value);
					bb.reset();
					offset += value;
				}
			}
			else
				buffers[j] = null;
			values[j] = value;
		}
		bb.position(offset);
		postRead();

		// POST-READ PROPERTY ASSIGNMENT SECTION
		if (isBlipIDValue((short) 390))
		{
			// Establish image texture entry for this image
			ImageBlip img = dwgGroup.m_imageTable.getImage(getInt((short) 390) - 1);
			if (!img.hasTexture())
			{
				String scriptUrl = null;
				if (isComplexValue((short) 391))
					scriptUrl = getString((short) 391);
				TextureEntry texture = new TextureEntry(scriptUrl, img.getImageArray(),
					img.getPrimaryGUID(), 255);
				img.setTexture(texture);
				dwgGroup.m_cache.addTexture(texture);
			}
		}
	}

	/** Post-read properties.
	 */
	void postRead()
	{
		for (int i = 0; i < count; i++)
		{
			short id = propertyId(ids[i]);
			int j = slotForRaw(id);
			boolean isComplex = (ids[i] & 0x8000) != 0;
			if (isComplex)
			{
				int cnt = values[i];
				ByteBuffer bb = buffers[j];
				bb.position(0);
				switch (id)
				{
				case 325:
					bb.get(new byte[cnt]);
					break;
				case 391:
				case 896:
					break;
				default:
					bb.get(new byte[cnt]);
					break;
				}
			}
		}
	}

	/**
	 * Removes properties whose value equals the default
	 */
	void removeDefaults()
	{
		invalidateAllHashes();
		// Walks backwards so the shift in removeAt does not skip the entry that moves into slot i.
		for (int i = count; i-- > 0;)
		{
			if (values[i] == getDefault(idAt(i)))
				removeAt(i);
		}
	}

	int computeSize()
	{
		int size = 0;

		for (int i = 0; i < count; i++)
		{
			size += 6;
			ByteBuffer bb = buffers[i];
			if (bb != null)
				size += values[i];
		}
		return size;
	}

	void writeProperties(RecordOutputStream out) throws RegroupUnavailableError
	{
		// Entries are sorted by ID before writing, and complex data follows the table in that same
		// order.
		sortById();
		// Reserve space for properties first
		int offset = out.position() + 6 * count;
		// The table space is reserved before the data, so complex values can be written after it
		// while the table cursor goes back.
		if (offset > out.limit())
			out.limit(offset);
		for (int i = 0; i < count; i++)
		{
			short id = ids[i];
			int value = values[i];

			out.putShort(id);
			out.putInt(value);

			if ((id & 0x8000) != 0)
			{
				// Complex property values follow the properties, sequentially
				out.mark();
				out.position(offset);
				ByteBuffer bb = buffers[i];
				bb.rewind();
				out.put(bb);
				out.reset();
				offset += bb.limit();	// Same as value
			}
		}
		out.position(offset);
	}

	void writeTables()
	{
		// 9 points of 4 bytes plus the 6-byte header makes 42 bytes. The first point is repeated
		// so the outline is closed.
		ByteBuffer bb = allocateBuffer(slotForRaw((short) 49477), 4 * (pointsX.length + 1) + 6);
		bb.putShort((short) (pointsX.length + 1));
		bb.putShort((short) (pointsX.length + 1));
		// -16 is 0xFFF0, which readProperties reads as 4-byte elements.
		bb.putShort((short) -16);
		for (int i = 0; i < pointsX.length; i++)
		{
			bb.putShort((short) pointsX[i]);
			// pointsY is indexed by pointsX's length, so the two arrays must be the same length.
			bb.putShort((short) pointsY[i]);
		}
		bb.putShort((short) pointsX[0]);
		bb.putShort((short) pointsY[0]);
		// The header gives 6 elements of 2 bytes, so 12 data bytes follow the 6-byte header for a
		// total of 18.
		bb = allocateBuffer(slotForRaw((short) 49478), 18);
		bb.putShort((short) 6);
		bb.putShort((short) 8);
		bb.putShort((short) 2);
		bb.putShort((short) 0x4000);
		bb.putShort((short) -21504);
		bb.putShort((short) pointsX.length);
		bb.putShort((short) -21504);
		bb.putShort((short) 0x6001);
		bb.putShort((short) 0x8000);
	}

	/// PRIVATE METHODS ///

	/** @return The length, if that many bytes are available from the offset */
	private static int checkedLength(ByteBuffer bb, int offset, int len)
	{
		// Throws BufferUnderflowException for a negative length or for data past the limit.
		if (len < 0 || len > bb.limit() - offset)
			throw new BufferUnderflowException();
		return len;
	}

	/** Enters an array index into the hash table, probing linearly. */
	private void hashInsert(int j, short puid)
	{
		int i = hashSlot(puid);
		while (hashTable[i] != -1)
			i = (i + 1) % hashTable.length;
		hashTable[i] = (byte)j;
	}

	private void removeAt(int idx)
	{
		for (int i = idx; i < count - 1; i++)
		{
			ids[i] = ids[i + 1];
			values[i] = values[i + 1];
			buffers[i] = buffers[i + 1];
		}
		resize(count - 1);
		dropHashTable();
	}

	/** @return Array index of the property; -1 if not found */
	private int indexOf(short puid)
	{
		int result = -1;
		if (count > 0)
		{
			ensureHashTable();
			int i = hashSlot(puid);
			while ((result = hashTable[i]) != -1 && idAt(result) != puid)
				i = (i + 1) % hashTable.length;
		}
		return result;
	}

	private int hashSlot(short puid)
	{
		// IDs reach here without storage flags, so the slot is never negative. For example, 390
		// gives 390 ^ 6 = 384, which is slot 0 in a table of 16.
		return (puid ^ (puid >>> 6)) % hashTable.length;
	}

	private void dropHashTable()
	{
		hashTable = null;
	}

	private void ensureHashTable()
	{
		if (hashTable == null)
		{
			// Generate table contents
			hashTable = new byte[ids.length * 4];
			Arrays.fill(hashTable, (byte) -1);
			for (int i = 0; i < count; i++)
				hashInsert(i, idAt(i));
		}
	}

	/**
	 * Finds or adds the property and sets its storage flags.
	 * @return Array index of the property
	 */
	private int slotFor(short puid, boolean bool1, boolean bool2)
	{
		int j = findOrAdd(puid);
		short value = ids[j];

		// Storage flags
		if (bool2) value |= 0x4000;
		// Flags are only ever added here, never cleared.
		if (bool1) value |= 0x8000;
		ids[j] = value;
		return j;
	}

	private int blipSlot(short puid)
	{
		return slotFor(puid, false, true);
	}

	private int complexSlot(short puid)
	{
		return slotFor(puid, true, true);
	}

	private int findOrAdd(short puidAltered)
	{
		int i = indexOf(puidAltered);
		if (i == -1)
		{
			i = count;
			resize(count + 1);
			ids[i] = puidAltered;
			// A dropped table is rebuilt lazily by ensureHashTable with the new entry included, so
			// it is only inserted here when the table still exists.
			if (hashTable != null)
				hashInsert(i, puidAltered);
		}
		return i;
	}

	/** Slot for an ID that carries its own storage flags */
	private int slotForRaw(short id)
	{
		return slotFor(propertyId(id), (id & 0x8000) != 0, (id & 0x4000) != 0);
	}

	private void resize(int cnt)
	{
		// Resize value buffers
		int oldLimit = ids != null ? ids.length : 0;
		// Rounds up to the next multiple of 4 and always adds room: 3 gives 4, 4 gives 8, 5 gives
		// 8. Zero frees the arrays.
		int newLimit = cnt != 0 ? cnt + (4 - cnt % 4) : 0;
		if (newLimit != oldLimit)
		{
			if (newLimit > 0)
			{
				short[] newAllocate = new short[newLimit];
				int[] newValues = new int[newLimit];
				ByteBuffer[] newArray = new ByteBuffer[newLimit];
				if (ids != null)
				{
					int n = Math.min(cnt, count);
					System.arraycopy(ids, 0, newAllocate, 0, n);
					System.arraycopy(values, 0, newValues, 0, n);
					System.arraycopy(buffers, 0, newArray, 0, n);
				}
				ids = newAllocate;
				values = newValues;
				buffers = newArray;
			}
			else
			{
				ids = null;
				values = null;
				buffers = null;
			}
			// Indices only change when the arrays are reallocated, so only then is the hash table
			// rebuilt.
			dropHashTable();
		}
		count = cnt;
	}

	private void sortById()
	{
		if (count > 1)
		{
			// Shell sort by property ID, halving the gap each pass
			int incr = count;
			do
			{
				incr /= 2;
				for (int i = incr; i < count; i++)
				{
					// Save value at start of this section
					short id = ids[i];
					int curID = propertyId(id);
					int val = values[i];
					ByteBuffer bb = buffers[i];

					int j;
					// The comparison uses IDs without storage flags, and the break below keeps j -
					// incr from going negative.
					for (j = i; curID < propertyId(ids[j - incr]);)
					{
						ids[j] = ids[j - incr];
						values[j] = values[j - incr];
						buffers[j] = buffers[j - incr];
						j -= incr;
						if (j < incr)
							break;
					}
					ids[j] = id;
					values[j] = val;
					buffers[j] = bb;
				}
			}
			while (incr > 1);
			// Entries moved, so the stored indices are stale.
			dropHashTable();
		}
	}

	public final ByteBuffer initByteBuffer(short puid, int cnt)
	{
		return allocateBuffer(complexSlot(puid), cnt);
	}

	private ByteBuffer allocateBuffer(int j, int cnt)
	{
		ByteBuffer bb = buffers[j];
		// A reused buffer keeps its own byte order and capacity; only the limit shrinks to the
		// requested length.
		if (bb == null || bb.capacity() < cnt)
			buffers[j] = bb = ByteBuffer.allocate(cnt).order(ByteOrder.LITTLE_ENDIAN);
		else
		{
			bb.limit(cnt);
			bb.rewind();
		}
		// The value of a complex property always equals its data length, which computeSize,
		// writeProperties and equalsSet rely on.
		values[j] = cnt;
		return bb;
	}

	private void setBuffer(int j, ByteBuffer bb)
	{
		values[j] = bb.limit();
		buffers[j] = bb;
	}

	/** @return A 16.16 fixed point number. */
	private static int toFixed(double d)
	{
		// 16.16 fixed point: 1.5 becomes 98304, and 65536 is 1.0.
		return (int) (d * (1 << 16));
	}

	/** Convert a 16.16 fixed point value to a double. */
	private static double fromFixed(int i)
	{
		return i / (double) (1 << 16);
	}

	/** Bit of the boolean within its group value */
	private static int boolBit(short puid)
	{
		return 31 - (puid & 0x001f);
	}

	/** ID of the property holding the group of booleans */
	private static short boolGroupId(short puid)
	{
		return (short) (puid | 0x001f);
	}

	/** Property ID without storage flags */
	private static short propertyId(short puid)
	{
		return (short) (puid & 0x3fff);
	}

	/** Property ID at an array index */
	private short idAt(int j)
	{
		return propertyId(ids[j]);
	}

	private boolean isBlipAt(int j)
	{
		return (ids[j] & 0x4000) != 0 && !isComplexAt(j);
	}

	private boolean isComplexAt(int j)
	{
		return (ids[j] & 0x8000) != 0;
	}

	/**
	 * Marks every group as changed
	 */
	private void invalidateAllHashes()
	{
		dirtySets = -1;
	}

	private void markChanged(short puid)
	{
		// One bit per group of 64 IDs in a 32-bit int, so only IDs below 2048 map to their own
		// bit.
		dirtySets |= 1 << (puid >>> 6);
	}

	/** Hash code of the group of 64 properties containing the ID, cached until the group changes. */
	public final int getHashCode(short puid)
	{
		short prop0 = (short)(puid & 0xffc0);
		int it = prop0 >>> 6;
		if ((dirtySets & (1 << it)) != 0)
		{
			int hashCode = 0;
			// Generate cache
			for (short i = prop0; i < prop0 + 64; i++)
			{
				int j = indexOf(i);
				if (j >= 0)
				{
					// Rotates by 8 bits for the ID and value and by 4 bits per data byte, so order
					// affects the result.
					hashCode = (hashCode << 8 | hashCode >>> 24) ^ (i & 0xffff);
					hashCode = (hashCode << 8 | hashCode >>> 24) ^ values[j];

					ByteBuffer bb = buffers[j];
					if (bb != null)
					{
						bb.rewind();
						while (bb.hasRemaining())
						{
							byte b = bb.get();
							hashCode = (hashCode << 4 | hashCode >>> 28) ^ (b & 0xff);
						}
					}
				}
			}
			dirtySets &= ~(1 << it);
			hashCache[it] = hashCode;
			return hashCode;
		}
		return hashCache[it];
	}

	// Static properties

	static
	{
		// Default values, indexed by property ID
		defaults = new int[1024];
		defaults[129] = 91440;
		defaults[130] = 45720;
		defaults[131] = 91440;
		defaults[132] = 45720;
		defaults[133] = 0;
		defaults[135] = 0;
		defaults[136] = 0;
		defaults[137] = 0;
		defaults[139] = 0;
		setDefaultBool((short) 187);
		defaults[194] = 1;
		defaults[195] = 2359296;
		defaults[196] = 65536;
		defaults[262] = 0;
		defaults[264] = 65536;
		defaults[268] = 268435700;
		defaults[273] = 0;
		defaults[322] = 21600;
		defaults[323] = 21600;
		defaults[324] = 1;
		setDefaultBool((short) 378);
		setDefaultBool((short) 379);
		setDefaultBool((short) 380);
		setDefaultBool((short) 383);
		defaults[384] = 0;
		defaults[385] = 16777215;
		defaults[386] = 65536;
		defaults[387] = 16777215;
		defaults[388] = 65536;
		defaults[392] = 0;
		defaults[405] = 0;
		defaults[412] = 1073741827;
		setDefaultBool((short) 443);
		setDefaultBool((short) 444);
		setDefaultBool((short) 445);
		defaults[448] = 0;
		defaults[449] = 65536;
		defaults[450] = 16777215;
		defaults[455] = 0;
		defaults[458] = 0;
		defaults[459] = 9525;
		defaults[460] = 524288;
		defaults[461] = 0;
		defaults[462] = 0;
		defaults[464] = 0;
		defaults[465] = 0;
		defaults[466] = 1;
		defaults[467] = 1;
		defaults[468] = 1;
		defaults[469] = 1;
		defaults[470] = 1;
		defaults[471] = 2;
		setDefaultBool((short) 508);
		setDefaultBool((short) 509);
		setDefaultBool((short) 510);
		defaults[512] = 0;
		defaults[513] = 8421504;
		defaults[514] = 13355979;
		defaults[516] = 65536;
		defaults[517] = 25400;
		defaults[518] = 25400;
		defaults[521] = 65536;
		defaults[524] = 65536;
		defaults[527] = 256;
		defaults[576] = 1;
		defaults[579] = 65536;
		defaults[582] = 65536;
		defaults[585] = 256;
		defaults[586] = 32768;
		defaults[587] = 32768;
		defaults[641] = 65536;
		defaults[642] = 5;
		defaults[643] = 12700;
		defaults[645] = 457200;
		defaults[647] = 268435703;
		setDefaultBool((short) 703);
		defaults[706] = 100;
		defaults[713] = 0;
		defaults[714] = 30000;
		defaults[715] = 1250000;
		defaults[716] = -1250000;
		defaults[717] = 9000000;
		defaults[718] = 32768;
		defaults[719] = -32768;
		defaults[720] = -8847360;
		defaults[721] = 50;
		defaults[722] = 20000;
		defaults[723] = 50000;
		defaults[725] = 10000;
		defaults[726] = 38000;
		defaults[727] = -50000;
		defaults[729] = 10000;
		defaults[730] = 38000;
		setDefaultBool((short) 763);
		setDefaultBool((short) 765);
		setDefaultBool((short) 766);
		defaults[771] = 3;
		defaults[772] = 1;
		defaults[773] = 1;
		defaults[774] = 1;
		defaults[832] = 3;
		defaults[833] = 76200;
		defaults[834] = 0;
		defaults[835] = 3;
		defaults[836] = 114300;
		setDefaultBool((short) 891);
		defaults[900] = 114300;
		defaults[902] = 114300;
		setDefaultBool((short) 959);
	}

	/** Sets the default of a boolean property to true */
	private static void setDefaultBool(short puid)
	{
		short idx = boolGroupId(puid);
		// Sets both the value bit and the defined bit in the group's default.
		defaults[idx] = withBoolSet(puid, defaults[idx]);
	}
}
