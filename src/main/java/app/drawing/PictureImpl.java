package app.drawing;

import app.image.ImageDecoder;
import app.richtext.IntRect;
import sheet.core.CopyContext;
import sheet.core.FileRecoverable;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture shape. Its image lives in the drawing group's image table; the shape keeps the
 * table position (1-based) in its blip property and the crop of the image in its crop
 * properties (16.16 fractions of the image size).
 */
public class PictureImpl extends ShapeImpl
{
	static final short PROP_CROP_TOP = 256;
	static final short PROP_CROP_BOTTOM = 257;
	static final short PROP_CROP_LEFT = 258;
	static final short PROP_CROP_RIGHT = 259;
	static final short PROP_BLIP = 260;

	/** Image bytes given before the picture could enter an image table. */
	private byte[] imageData;
	private boolean emf;
	/** The list box model of a picture that stands for an embedded list box control, else null. */
	private app.sheet.CheckBoxModel listBoxModel;

	protected PictureImpl(PictureImpl source, CopyContext cc)
	{
		super(source, cc);
	}

	public app.sheet.CheckBoxModel getLbm()
	{
		return listBoxModel;
	}

	public PictureImpl(ShapeContainer container, Boundable anchor)
	{
		super(container, anchor, (short) 3);
		initDefaultName();
	}

	public PictureImpl(ShapeContainer container, int id, GroupShape parent, FileRecoverable reader)
	{
		super(container, id, parent, (short) 3, false);
	}

	@Override
	protected ResettableCopyable sharedNewInstance(CopyContext cc)
	{
		return new PictureImpl(this, cc);
	}

	@Override
	protected void sharedCopy(ValueComparable rc, CopyContext cc)
	{
		super.sharedCopy(rc, cc);
		PictureImpl src = (PictureImpl) rc;
		// The bytes are shared with the source, not duplicated.
		imageData = src.imageData;
		emf = src.emf;
	}

	/**
	 * Puts the image in the drawing group's image table (an equal image already there is shared)
	 * and points this picture at it.
	 */
	public void setBlip(ImageBlip blip)
	{
		int index = getDrawingGroup().m_imageTable.makeNewIndex(blip);
		// The table index is 0-based and the blip property 1-based, so a property of 0 means no
		// image. getImageObj subtracts the 1 again.
		putBlipID(PROP_BLIP, index + 1);
		invalidate();
	}

	/**
	 * Sets the picture from the bytes of a JPEG, PNG, BMP or GIF file; a GIF is stored as PNG.
	 */
	public void setPictureData(byte[] data) throws StringException
	{
		if (data == null)
			throw new StringException();
		int type = ImageDecoder.getFormat(data, 0);
		// Format -1 goes through ImageIO to PNG and format 7 loses its file header. Formats 5 and
		// 6 are kept as given, and any other format throws before the image table is touched.
		if (type == -1)
			data = toPNG(data);
		else if (type == 7)
			data = stripFileHeader(data);
		else if (type != 5 && type != 6)
			throw new StringException();
		setBlip(new ImageBlip(data, false));
	}

	private static byte[] toPNG(byte[] gif) throws StringException
	{
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(gif));
			// ImageIO.read returns null when no installed reader accepts the bytes.
			if (img == null)
				throw new StringException();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new StringException();
		}
	}

	/**
	 * A bitmap is kept without its 14-byte file header, as a DIB.
	 */
	private static byte[] stripFileHeader(byte[] bmp)
	{
		// For example, a 1078-byte file gives a 1064-byte DIB.
		byte[] dib = new byte[bmp.length - 14];
		System.arraycopy(bmp, 14, dib, 0, dib.length);
		return dib;
	}

	/**
	 * Sets the image of a picture made by the old object interface; null or unreadable data
	 * leaves an empty image.
	 */
	public void initFromOldObj(byte[] data)
	{
		try {
			if (data != null) {
				setPictureData(data);
				return;
			}
		} catch (StringException e) {
			// unreadable data gives an empty image
		}
		// Reached for null data or data that failed to read, so the picture always ends up with an
		// image table entry.
		setBlip(new ImageBlip(null, false));
	}

	public void initFromOldObj(InputStream in)
	{
		initFromOldObj(ShapeContainer.readStreamBytes(in));
	}

	/**
	 * Keeps image bytes for a picture that is not in a drawing yet, and puts them in the image
	 * table when it is.
	 */
	public void setImageData(byte[] data)
	{
		imageData = data;
		// Only a picture in a drawing whose drawing group is set can reach the image table. Until
		// then the bytes wait in imageData.
		if (data != null && m_dg != null && m_dg.m_dgg != null) {
			try {
				setPictureData(data);
			} catch (StringException e) {
				// bytes of an unknown format stay only in imageData
			}
		}
	}

	public byte[] getImageData()
	{
		return imageData;
	}

	public void setEmf(boolean emf)
	{
		this.emf = emf;
	}

	/**
	 * The image table entry of this picture, or null.
	 */
	public ImageBlip getImageObj()
	{
		int id = getInt(PROP_BLIP);
		// A non-positive id or a picture outside a drawing has no image. An id past the end of the
		// table also gives null.
		if (id <= 0 || m_dg == null)
			return null;
		ImageTable table = getDrawingGroup().m_imageTable;
		return id <= table.getSize() ? table.getImage(id - 1) : null;
	}

	/**
	 * The bytes of the image as stored, or null.
	 */
	public byte[] getImage()
	{
		ImageBlip blip = getImageObj();
		return blip == null ? null : blip.getImageArray();
	}

	public boolean hasImage()
	{
		ImageBlip blip = getImageObj();
		return blip != null && blip.isUsed();
	}

	/**
	 * With a crop set, gives in full the rectangle the whole image takes so that its cropped part
	 * fills rc, and returns true; returns false when nothing is cropped.
	 */
	public boolean calculateNoCropRect(IntRect rc, IntRect full)
	{
		double top = fraction(PROP_CROP_TOP), bottom = fraction(PROP_CROP_BOTTOM);
		double left = fraction(PROP_CROP_LEFT), right = fraction(PROP_CROP_RIGHT);
		// For example, left and right crops of 0.25 leave half the width visible. An rc from 200
		// to 300 then gives a full rect from 150 to 350.
		if (top == 0 && bottom == 0 && left == 0 && right == 0)
			return false;
		double visibleW = 1 - left - right, visibleH = 1 - top - bottom;
		// Crops that leave nothing visible would divide by zero or flip the rectangle, so they
		// count as no crop.
		if (visibleW <= 0 || visibleH <= 0)
			return false;
		double w = rc.getWidth() / visibleW, h = rc.getHeight() / visibleH;
		full.left = (int) Math.round(rc.left - left * w);
		full.top = (int) Math.round(rc.top - top * h);
		// Right and bottom build on the rounded left and top, so width and height come out as w
		// and h rounded.
		full.right = (int) Math.round(full.left + w);
		full.bottom = (int) Math.round(full.top + h);
		return true;
	}

	private double fraction(short puid)
	{
		return getInt(puid) / 65536.0;
	}
}
