/*
 * Keeps a rectangle in long document coordinates and answers geometry queries: size, area,
 * emptiness, containment of points, rectangles and regions, overlap and union. Copying takes the
 * four edges, and clear sets all of them to zero, which leaves the rectangle empty.
 */
package app.richtext;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Rectangle of long edges (document coordinates that may pass the int range); right and bottom
 * are exclusive.
 */
public class LongRect extends CopyableBase {
	public long left;
	public long top;
	public long right;
	public long bottom;

	public LongRect() {
	}

	public LongRect(long left, long top, long right, long bottom) {
		set(left, top, right, bottom);
	}

	protected LongRect(LongRect source, CopyContext ctx) {
		super(source, ctx);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext ctx) {
		return new LongRect(this, ctx);
	}

	@Override
	public void copy(ValueComparable value, CopyContext ctx) {
		copy((LongRect) value);
	}

	public void copy(LongRect value) {
		set(value.left, value.top, value.right, value.bottom);
	}

	@Override
	public void clear() {
		set(0, 0, 0, 0);
	}

	public void set(long left, long top, long right, long bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void set(IntRect rect) {
		set(rect.left, rect.top, rect.right, rect.bottom);
	}

	public void offset(long dx, long dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	public long getWidth() {
		return right - left;
	}

	public long getHeight() {
		return bottom - top;
	}

	public long getArea() {
		return (right - left) * (bottom - top);
	}

	/**
	 * A rectangle with zero or negative width or height is empty; [3,0,3,10] is empty.
	 */
	public boolean isEmpty() {
		return right <= left || bottom <= top;
	}

	/**
	 * Left and top edges are inside and right and bottom are not: for [0,0,10,10], (0,0) is inside
	 * and (10,5) is outside.
	 */
	public boolean contains(long x, long y) {
		return x >= left && x < right && y >= top && y < bottom;
	}

	public boolean contains(LongRect rect) {
		return rect.left >= left && rect.top >= top && rect.right <= right && rect.bottom <= bottom;
	}

	/**
	 * Whether every rectangle of the region lies inside this one; an empty region is contained.
	 */
	public boolean contains(Region region) {
		for (int i = 0; i < region.getNrRects(); i++) {
			IntRect r = region.getRect(i);
			if (r.left < left || r.top < top || r.right > right || r.bottom > bottom)
				return false;
		}
		return true;
	}

	/**
	 * The comparisons are strict, so rectangles that only touch share no area: [0,0,10,10] and
	 * [10,0,20,10] do not intersect.
	 */
	public boolean intersects(LongRect rect) {
		return rect.left < right && rect.top < bottom && rect.right > left && rect.bottom > top;
	}

	/**
	 * Grows this rectangle to take in rect as well.
	 */
	public void union(LongRect rect) {
		// Each edge widens on its own, and an empty rect is not skipped: union with [0,0,0,0]
		// stretches [5,5,9,9] to [0,0,9,9].
		if (rect.left < left) left = rect.left;
		if (rect.top < top) top = rect.top;
		if (rect.right > right) right = rect.right;
		if (rect.bottom > bottom) bottom = rect.bottom;
	}

	public boolean equals(LongRect rect) {
		return rect != null && left == rect.left && top == rect.top && right == rect.right && bottom == rect.bottom;
	}

	@Override
	public String toString() {
		return "[" + left + "," + top + "," + right + "," + bottom + "]";
	}
}
