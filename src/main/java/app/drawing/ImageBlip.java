package app.drawing;

import app.image.ImageDecoder;
import app.imaging.ImageFormat;
import app.io.RecordOutputStream;
import com.selnotia.ImageHolder;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.Guid;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An image of the drawing group's image table. Bitmaps (JPEG, PNG, DIB) keep the bytes of the
 * image itself; metafiles (EMF, WMF, PICT) keep the 34-byte metafile header followed by the
 * (possibly compressed) metafile, as stored in the file.
 */
public class ImageBlip extends CopyableBase
{
	public static final ImageFormat eFormatError = new ImageFormat((short) 0);
	public static final ImageFormat eFormatUnknown = new ImageFormat((short) 1);
	public static final ImageFormat eFormatEMF = new ImageFormat((short) 2);
	public static final ImageFormat eFormatWMF = new ImageFormat((short) 3);
	public static final ImageFormat eFormatPICT = new ImageFormat((short) 4);
	public static final ImageFormat eFormatJPG = new ImageFormat((short) 5);
	public static final ImageFormat eFormatPNG = new ImageFormat((short) 6);
	public static final ImageFormat eFormatDIB = new ImageFormat((short) 7);

	/** Record instance of each blip type's image record, with one identifier. */
	private static final short[] s_escherInst = { 0, 0, 0x3D4, 0x216, 0x542, 0x46A, 0x6E0, 0x7A8 };

	private byte[] data;
	private ImageFormat format;
	private String name;
	private Guid primaryGUID;
	private Guid secondaryGUID;
	private boolean compressed;
	/**
	 * Written after the identifier for bitmaps only; metafiles carry no tag byte.
	 */
	private byte tag = (byte) 0xFF;
	private TextureEntry texture;
	/**
	 * Transient and never copied, so after deserializing or copying it is built again on first
	 * use.
	 */
	private transient ImageHolder imageAdapter;

	/**
	 * Reset by ImageTable.clearRefCounts and raised by addRef; an image left at 0 is emptied by
	 * purgeUnreferenced.
	 */
	public int m_refCount;
	/** The usage byte of the image entry. */
	public int m_flags;
	/** Size of a metafile in EMUs, read from its header; 0 for a bitmap. */
	public int m_nWidth;
	public int m_nHeight;

	public ImageBlip()
	{
	}

	/**
	 * An image of the given bytes; its format is told from the bytes, so null data gives an empty
	 * entry to be filled later.
	 */
	public ImageBlip(byte[] imageData, boolean compressed)
	{
		this.compressed = compressed;
		setImageData(imageData);
	}

	/**
	 * An image made from a stock pattern or texture.
	 */
	public ImageBlip(TextureEntry entry)
	{
		// this(...) first sets primaryGUID and secondaryGUID from the MD5 of the data. primaryGUID
		// is then replaced by the entry's GUID, so the two differ whenever the entry's GUID is not
		// that digest, and the record then carries both.
		this(entry.getData(), false);
		name = entry.getName();
		primaryGUID = entry.getGUID();
		texture = entry;
	}

	/**
	 * An image read from the drawing group's image table.
	 */
	public ImageBlip(byte[] imageData, ImageFormat format, String name, short usage, int refCount, Guid guid,
			Guid imageGuid, boolean compressed, SharedContext group, char tag)
	{
		// The stored bytes, format and identifiers are taken as read. formatOf never yields EMF,
		// WMF or PICT, so this is the only place a metafile format is set.
		this.data = imageData;
		this.format = format;
		this.name = name;
		this.m_flags = usage;
		this.m_refCount = refCount;
		this.primaryGUID = guid;
		this.secondaryGUID = imageGuid;
		this.compressed = compressed;
		// Only the low 8 bits of tag are kept.
		this.tag = (byte) tag;
		readMetafileSize();
	}

	@Override
	public ResettableCopyable newInstance(CopyContext cc)
	{
		// Returns an empty image; copy fills it in.
		return new ImageBlip();
	}

	@Override
	public void copy(ValueComparable source, CopyContext cc)
	{
		ImageBlip src = (ImageBlip) source;
		// The byte array is shared with the source, not duplicated. imageAdapter is not copied, so
		// it is built again for this image.
		data = src.data;
		format = src.format;
		name = src.name;
		primaryGUID = src.primaryGUID;
		secondaryGUID = src.secondaryGUID;
		compressed = src.compressed;
		tag = src.tag;
		texture = src.texture;
		m_refCount = src.m_refCount;
		m_flags = src.m_flags;
		m_nWidth = src.m_nWidth;
		m_nHeight = src.m_nHeight;
	}

	/**
	 * Replaces the image bytes; the format and the identifier follow from them.
	 */
	public void setImageData(byte[] imageData)
	{
		data = imageData;
		// Drops the cached image so it is rebuilt from the new bytes.
		imageAdapter = null;
		format = formatOf(imageData);
		// Equal bytes give equal identifiers, which is how makeNewIndex finds an image already in
		// the table.
		primaryGUID = imageData == null ? new Guid() : digest(imageData);
		// With both identifiers equal, the record is written with only one.
		secondaryGUID = primaryGUID;
		readMetafileSize();
	}

	/**
	 * The format of image bytes: JPEG, PNG or DIB (a bitmap file without its file header is kept
	 * as is), unknown otherwise.
	 */
	static ImageFormat formatOf(byte[] imageData)
	{
		if (imageData == null)
			return eFormatError;
		// The decoder's codes 5, 6 and 7 match the values of eFormatJPG, eFormatPNG and
		// eFormatDIB.
		switch (ImageDecoder.getFormat(imageData, 0)) {
			case 5: return eFormatJPG;
			case 6: return eFormatPNG;
			case 7: return eFormatDIB;
			default: return eFormatUnknown;
		}
	}

	static Guid digest(byte[] bytes)
	{
		try {
			return new Guid(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void readMetafileSize()
	{
		// Cleared first, so a bitmap or a header shorter than 34 bytes leaves both at 0.
		m_nWidth = m_nHeight = 0;
		// Metafile header: cbSize, rcBounds (4 ints), ptSize (2 ints, EMUs), cbSave, compression, filter.
		if (data != null && isFormatMetafile(format) && data.length >= 34) {
			// cbSize takes 4 bytes and rcBounds 16, so ptSize starts at offset 20, with its second
			// int at 24.
			m_nWidth = readInt(data, 20);
			m_nHeight = readInt(data, 24);
		}
	}

	private static int readInt(byte[] b, int at)
	{
		// Little-endian: the first byte is the least significant.
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	public static boolean isFormatMetafile(ImageFormat format)
	{
		// Compared by identity, which only works with the constants above.
		return format == eFormatEMF || format == eFormatWMF || format == eFormatPICT;
	}

	public ImageFormat getFormat()
	{
		return format;
	}

	public int getEscherFormat()
	{
		// With no format the value is 0, as for eFormatError.
		return format == null ? 0 : format.getValue();
	}

	/**
	 * Record type of the image record of a blip type (0xF018 plus the type).
	 */
	public short getEscherRec(int escherFormat)
	{
		// Example: PNG, format 6, gives 0xF01E.
		return (short) (0xF018 + escherFormat);
	}

	/**
	 * Record instance of the image record; the odd instance tells that a second identifier
	 * follows the first.
	 */
	public short getEscherInst(int escherFormat)
	{
		// A format value outside the table gives instance 0.
		short inst = escherFormat >= 0 && escherFormat < s_escherInst.length ? s_escherInst[escherFormat] : 0;
		return hasSecondGUID() ? (short) (inst | 1) : inst;
	}

	private boolean hasSecondGUID()
	{
		// False when either identifier is missing or both are equal.
		return secondaryGUID != null && primaryGUID != null && !secondaryGUID.equals(primaryGUID);
	}

	/**
	 * Writes the body of the image record: the identifier(s), then the tag byte and the image of
	 * a bitmap, or the header and data of a metafile.
	 */
	public void writeImageData(int escherFormat, RecordOutputStream out)
	{
		// secondaryGUID is written first when set; primaryGUID follows only when the two differ.
		Guid first = secondaryGUID != null ? secondaryGUID : primaryGUID;
		out.put(first.m_bytes);
		if (hasSecondGUID())
			out.put(primaryGUID.m_bytes);
		if (!isFormatMetafile(format))
			out.put(tag);
		// An emptied image writes the identifiers and no data.
		if (data != null)
			out.put(data);
	}

	public String getName()
	{
		return name;
	}

	public Guid getPrimaryGUID()
	{
		return primaryGUID;
	}

	public byte[] getImageArray()
	{
		return data;
	}

	public boolean isCompressed()
	{
		return compressed;
	}

	public boolean isUsed()
	{
		return data != null;
	}

	public void addRef()
	{
		m_refCount++;
	}

	public boolean hasTexture()
	{
		return texture != null;
	}

	public TextureEntry getTexture()
	{
		return texture;
	}

	public void setTexture(TextureEntry texture)
	{
		this.texture = texture;
	}

	/**
	 * The displayable image, made once by the adapter.
	 */
	public ImageHolder getImageAdapter(DrawingAdapter adapter)
	{
		// With a null adapter this returns whatever was built before, possibly null.
		if (imageAdapter == null && data != null && adapter != null)
			imageAdapter = adapter.createImageAdapter(ByteBuffer.wrap(data), format);
		return imageAdapter;
	}
}
