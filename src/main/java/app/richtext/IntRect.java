/*
 * Integer rectangle stored by its four edges, with right and bottom exclusive in point tests. It
 * offers containment, intersection, union and inflation, converts from Frame2, and converts from
 * LongRect either by plain cast or by clamping. Most operations change this rectangle in place.
 */
package app.richtext;

import numerics.MathUtil;
import sheet.core.Collection2;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class IntRect extends Collection2 {
	public int bottom;
	public int left;
	public int right;
	public int top;

	public IntRect() {
	}

	public IntRect(IntRect x) {
		this.left = x.left;
		this.top = x.top;
		this.right = x.right;
		this.bottom = x.bottom;
	}

	public IntRect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public IntRect(Frame2 frame) {
		set(frame);
	}

	protected IntRect(IntRect source, CopyContext ctx) {
		super(source, ctx);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext ctx) {
		return new IntRect(this, ctx);
	}

	public boolean contains(int l, int t, int r, int b) {
		return (l >= left) && (r <= this.right) && (t >= top)
				&& (b <= this.bottom);
	}

	public boolean contains(IntRect rect) {

		return (rect.left >= left) && (rect.right <= this.right)
				&& (rect.top >= top) && (rect.bottom <= this.bottom);
	}

	public boolean contains(int x, int y) {
		return (x >= left) && (x < this.right) && (y >= top) && (y < this.bottom);
	}

	public void copy(IntRect value) {
		left = value.left;
		top = value.top;
		right = value.right;
		bottom = value.bottom;
	}

	@Override
	public void copy(ValueComparable value, CopyContext ctx) {
		copy((IntRect) value);
	}

	public void copy(LongRect liRect) {
		// Plain narrowing casts keep only the low 32 bits of each long.
		left = (int) liRect.left;
		top = (int) liRect.top;
		right = (int) liRect.right;
		bottom = (int) liRect.bottom;
	}

	public void truncate(LongRect liRect) {
		// Each edge is limited on one side before the cast: left and top against
		// Integer.MIN_VALUE, right and bottom against Integer.MAX_VALUE.
		left = (int) MathUtil.max(liRect.left, Integer.MIN_VALUE);
		top = (int) MathUtil.max(liRect.top, Integer.MIN_VALUE);
		right = (int) MathUtil.min(liRect.right, Integer.MAX_VALUE);
		bottom = (int) MathUtil.min(liRect.bottom, Integer.MAX_VALUE);
	}

	public boolean equals(IntRect value) {
		return (this.left == value.left && this.top == value.top
				&& this.right == value.right && this.bottom == value.bottom);
	}

	public int getHeight() {
		return bottom - top;
	}

	public int getWidth() {
		return right - left;
	}

	public void inflate(int x, int y) {
		left -= x;
		right += x;
		top -= y;
		bottom += y;
	}

	public boolean intersect(IntRect value) {
		return intersect(value.left, value.top, value.right, value.bottom);
	}

	/**
	 * This rectangle first becomes a copy of v1 and is then clipped to v2.
	 */
	public boolean intersect(IntRect v1, IntRect v2) {
		this.copy(v1);
		return intersect(v2.left, v2.top, v2.right, v2.bottom);
	}

	public boolean intersect(int l, int t, int r, int b) {
		//
		// Change the incoming bounds to the maximum of each side
		//
		if (l > this.left)
			this.left = l;
		if (r < this.right)
			this.right = r;
		if (t > this.top)
			this.top = t;
		if (b < this.bottom)
			this.bottom = b;
		//
		// Now left,top is the top most point of the bounds rectangles
		// overlap.
		// Now right,bottom is the min most point of the intersection of
		// the bounds rectangles.
		// If the result does not actually intersect each other make sure
		// left <= right and top <= bottom
		//
		if (this.left > this.right)
			this.left = this.right;
		if (this.top > this.bottom)
			this.top = this.bottom;
		// For example, clipping (0,0,10,10) to (20,0,30,10) first sets left to 20. That collapses
		// to left = right = 10, so the method returns false.
		return ((this.left < this.right) && (this.top < this.bottom));
	}

	public boolean intersects(int l, int t, int r, int b) {
		// The comparisons are strict, so rectangles that only share an edge do not count.
		return ((l < this.right) && (t < this.bottom) && (r > this.left) && (b > this.top));
	}

	public boolean isEmpty() {
		// Empty when either span is zero or inverted.
		return (this.left >= this.right || this.top >= this.bottom);
	}

	public void offset(int dx, int dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	public boolean overlaps(int l, int t, int r, int b) {
		return (l < this.right && t < this.bottom && left < r && top < b);
	}

	public boolean ptInRect(int x, int y) {
		return ((x >= left) && (x < this.right) && (y >= top) && (y < this.bottom));
	}

	public void set(int l, int t, int r, int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}

	public void set(Frame2 frame) {
		left = frame.x;
		top = frame.y;
		// right and bottom are derived from origin plus size; for example, frame (2,3,4,5) gives
		// edges 2,3,6,8.
		right = left + frame.width;
		bottom = top + frame.height;
	}

	public String toString() {
		return super.toString();
	}

	public void union(IntRect value) {
		union(value.left, value.top, value.right, value.bottom);
	}

	public void union(int l, int t, int r, int b) {
		// Each edge only ever moves outward, and an empty rectangle is not skipped. For example, a
		// cleared (0,0,0,0) united with (5,5,10,10) becomes (0,0,10,10).
		if (l < this.left)
			this.left = l;
		if (r > this.right)
			this.right = r;
		if (t < this.top)
			this.top = t;
		if (b > this.bottom)
			this.bottom = b;
	}

	public void clear() {
		bottom = 0;
		right = 0;
		top = 0;
		left = 0;
	}
}
