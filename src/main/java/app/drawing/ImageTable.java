package app.drawing;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

import java.util.ArrayList;

/**
 * The image table of a drawing group. Shapes name an image by its 1-based position here, so
 * images keep their places; an image no shape uses is emptied, not removed.
 */
public class ImageTable extends CopyableBase
{
	/**
	 * Entries may be null; every loop here skips them.
	 */
	private ArrayList<ImageBlip> images = new ArrayList<ImageBlip>();

	@Override
	public ResettableCopyable newInstance(CopyContext cc)
	{
		return new ImageTable();
	}

	/**
	 * Copies every image.
	 */
	@Override
	public void copy(ValueComparable source, CopyContext cc)
	{
		ImageTable src = (ImageTable) source;
		// A deep copy: each image is cloned through cc, so the new table shares no ImageBlip with
		// the source.
		images = new ArrayList<ImageBlip>(src.images.size());
		for (ImageBlip blip : src.images)
			images.add(blip == null ? null : (ImageBlip) blip.clone(cc));
	}

	/**
	 * Takes over the other table's images without copying them.
	 */
	public void shallowCopy(ImageTable source, CopyContext cc)
	{
		// The list is new, but the ImageBlip objects are shared, so a change to one image shows in
		// both tables.
		images = new ArrayList<ImageBlip>(source.images);
	}

	@Override
	public void clear()
	{
		images.clear();
	}

	public void preAllocate(int count)
	{
		images.ensureCapacity(count);
	}

	public void add(ImageBlip blip)
	{
		images.add(blip);
	}

	public ImageBlip getImage(int index)
	{
		// The list index is 0-based, one less than a shape's 1-based position.
		return images.get(index);
	}

	public int getSize()
	{
		return images.size();
	}

	public boolean hasImages()
	{
		return !images.isEmpty();
	}

	/**
	 * The index of the image with the same identifier, or of the image added for it.
	 */
	public int makeNewIndex(ImageBlip blip)
	{
		// Only used entries are matched. An emptied entry is never refilled, so an image equal to
		// a purged one is appended as a new entry.
		for (int i = 0; i < images.size(); i++) {
			ImageBlip b = images.get(i);
			if (b != null && b.isUsed() && b.getPrimaryGUID() != null && b.getPrimaryGUID().equals(blip.getPrimaryGUID()))
				return i;
		}
		images.add(blip);
		// The returned index is 0-based.
		return images.size() - 1;
	}

	public void clearRefCounts()
	{
		// Meant to run before the references are counted again; purging without a recount would
		// empty every image.
		for (ImageBlip b : images)
			if (b != null)
				b.m_refCount = 0;
	}

	/**
	 * Empties the images that no shape refers to.
	 */
	public void purgeUnreferenced()
	{
		for (int i = 0; i < images.size(); i++) {
			ImageBlip b = images.get(i);
			if (b != null && b.m_refCount == 0 && b.isUsed())
				b.setImageData(null);
		}
	}
}
