package com.selnotia;

import app.drawing.ShapeImpl;
import app.richtext.IntRect;

/**
 * Probe for the shape geometry cache: the kind of outline and the size of the box it fills.
 * Shapes of the same kind and size share one geometry.
 */
public class ShapeKey
{
	int kind;
	int width;
	int height;
	ShapeImpl shape;

	/**
	 * An auto shape, whose outline is told by its shape code.
	 */
	public void set(short eShape, ShapeImpl shape, IntRect off)
	{
		kind = eShape;
		this.shape = shape;
		width = off.getWidth();
		height = off.getHeight();
	}

	/**
	 * Any other shape (picture, group, control), outlined by its box.
	 */
	public void set(ShapeImpl shape, IntRect off)
	{
		set((short) -1, shape, off);
	}

	public void clear()
	{
		// Only the shape reference is dropped. Kind and size stay, so the probe still hashes as
		// before.
		shape = null;
	}

	static int hash(int kind, int width, int height)
	{
		// For example, kind 2, width 10 and height 5 give (2 * 31 + 10) * 31 + 5 = 2237. Large
		// sizes simply wrap around in int.
		return (kind * 31 + width) * 31 + height;
	}

	public int hashCode()
	{
		return hash(kind, width, height);
	}

	public boolean equals(Object o)
	{
		// A HitShape with the same kind and size also counts as equal, so this probe can match
		// entries stored under either type, provided both types hash the same three fields alike.
		if (o instanceof HitShape)
		{
			HitShape h = (HitShape) o;
			return h.kind == kind && h.width == width && h.height == height;
		}
		if (o instanceof ShapeKey)
		{
			ShapeKey k = (ShapeKey) o;
			return k.kind == kind && k.width == width && k.height == height;
		}
		return false;
	}
}
