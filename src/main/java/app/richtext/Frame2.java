/*
 * Integer rectangle stored as an origin plus width and height. It offers union, intersection,
 * containment, distances, growing and insetting, and a static aspect-fit calculation. The left and
 * top setters move one edge and adjust the size so the opposite edge stays fixed. It converts to
 * and from IntRect, which stores edges instead.
 */
package app.richtext;

import sheet.core.Collection2;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class Frame2 extends Collection2 {
	public int x;
	public int y;
	public int height;
	public int width;

	public Frame2() {
		this.setBounds(0, 0, 0, 0);
	}

	public Frame2(int x, int y, int width, int height) {
		this.setBounds(x, y, width, height);
	}

	public Frame2(Frame2 value) {
		this.setBounds(value);
	}

	protected Frame2(Frame2 source, CopyContext ctx) {
		super(source, ctx);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext ctx) {
		return new Frame2(this, ctx);
	}

	public void add(Frame2 ddValue) {
		// Becomes the bounding box of both frames; for example, (0,0,10,10) plus (5,5,10,10) gives
		// (0,0,15,15).
		int l = Math.min(x, ddValue.x);
		int r = Math.max(x + width, ddValue.x + ddValue.width);
		int t = Math.min(y, ddValue.y);
		int b = Math.max(y + height, ddValue.y + ddValue.height);
		x = l;
		y = t;
		width = r - l;
		height = b - t;

	}

	public final int bottom() {
		return y + height;
	}

	public boolean contains(int px, int py) {
		// The right and bottom edges are exclusive, so a zero-size frame contains no point.
		return (px >= x) && (px - x < width) && (py >= y) && (py - y < height);
	}

	@Override
	public void copy(ValueComparable value, CopyContext ctx) {
		copy((Frame2) value);
	}

	public void copy(Frame2 value) {
		setBounds(value);
	}

	public boolean equals(Frame2 value) {
		return (x == value.x) && (y == value.y) && (width == value.width) && (height == value.height);
	}

	/**
	 * Scales width by height to fit within maxSize while keeping the ratio, writes the fitted size
	 * back into maxSize, and returns the scale as a rounded percent. It fits to height and to
	 * width, keeps whichever leaves less spare room without overflowing, and clamps the other
	 * side. For max 200x100 and size 100x100, the width diff is 100 and the height diff is -100,
	 * so the X case wins and gives 100x100 and 100.
	 */
	public static int getAspectDimensions(Point3 maxSize, int width,
			int height) {
		int maxWidth = maxSize.x;
		int maxHeight = maxSize.y;

		if (maxWidth == width && maxHeight == height) {
			return 100;
		}

		double firstX = maxHeight * ((double) width / height);
		int firstXi = (int) (firstX + .5);
		// A value rounded up one past the bound is pulled back by one so it still fits.
		if (firstXi - 1 == maxWidth)
			firstXi--;

		double sndH = maxWidth / ((double) width / height);
		int sndHi = (int) (sndH + .5);
		if (sndHi - 1 == maxHeight)
			sndHi--;
		int firstDiffX = maxWidth - firstXi;
		int firstDiffH = maxHeight - sndHi;
		double percent;
		if (firstDiffX >= 0 && (firstDiffH < 0 || firstDiffX <= firstDiffH))
		{
			//
			// Case where we extract from X
			//
			percent = firstXi / (double) width;
			int t = (int) (percent * height + .5);
			if (t > maxHeight)
			{
				t = maxHeight;
				percent = t / (double) height;
			}
			sndHi = t;
		}
		else
		{
			//
			// Case where we extract from H
			//
			percent = sndHi / (double) height;
			int t = (int) (percent * width + .5);
			if (t > maxWidth)
			{
				t = maxWidth;
				percent = t / (double) width;
			}
			firstXi = t;
		}
		maxSize.x = firstXi;
		maxSize.y = sndHi;
		return (int) (percent * 100 + .5);
	}

	public int getXDistanceFromRectangle(Frame2 otherFrame) {
		// Gap along x between separate frames, or -1 when their x ranges overlap or just touch.
		if (otherFrame.x > this.right())
			return otherFrame.x - this.right();
		else
		if (this.x > otherFrame.right())
			return this.x - otherFrame.right();
		else
			return -1;
	}

	public int getYDistanceFromRectangle(Frame2 otherFrame) {
		if (otherFrame.y > this.bottom())
			return otherFrame.y - this.bottom();
		else
		if (this.y > otherFrame.bottom())
			return this.y - otherFrame.bottom();
		else
			return -1;
	}

	/**
	 * Expands by w and h on every side, so the width grows by 2w; negative values shrink the
	 * frame.
	 */
	public void grow(int w, int h) {
		x -= w;
		y -= h;
		width += 2 * w;
		height += 2 * h;
	}

	public int halfWidth() {
		return width / 2;
	}

	public int halfHeight() {
		return height / 2;
	}

	public boolean intersection(Frame2 otherFrame) {
		int l = Math.max(x, otherFrame.x);
		int r = Math.min(right(), otherFrame.right());
		int t = Math.max(y, otherFrame.y);
		int b = Math.min(bottom(), otherFrame.bottom());
		// This frame becomes the overlap even when there is none, which leaves a zero or negative
		// size; the result tells whether the overlap has area.
		setBounds(l, t, r - l, b - t);
		if (width > 0 && height > 0)
			return true;
		return false;
	}

	/**
	 * moveX and moveY already shrink the size by left and top before right and bottom are
	 * subtracted. For example, insets 1,2,3,4 on (0,0,10,10) give (1,2,6,4).
	 */
	public void inset(IntRect insets) {
		moveX(insets.left);
		moveY(insets.top);
		width -= insets.right;
		height -= insets.bottom;
	}

	public boolean intersects(Frame2 otherFrame) {
		return intersects(otherFrame.x, otherFrame.y, otherFrame.width,
				otherFrame.height);
	}

	public boolean intersects(int l, int t, int w, int h) {
		return (l + w > x) && (t + h > y) && (l < right()) && (t < bottom());
	}

	public boolean isEmpty() {
		return (width <= 0) || (height <= 0);
	}

	public final int midX() {
		return x + halfWidth();
	}

	public final int midY() {
		return y + halfHeight();
	}

	public void moveX(int dx) {
		x += dx;
		width -= dx;
	}

	public void moveY(int dy) {
		y += dy;
		height -= dy;
	}

	public final int right() {
		return x + width;
	}

	public void set(IntRect bounds) {
		setBounds(bounds.left, bounds.top, bounds.getWidth(), bounds
				.getHeight());
	}

	public void setBounds(int l, int t, int w, int h) {
		x = l;
		y = t;
		width = w;
		height = h;
	}

	public void setBounds(Frame2 value) {
		setBounds(value.x, value.y, value.width, value.height);
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public void setTop(int value) {
		moveY(value - y);
	}

	public void setLeft(int value) {
		moveX(value - x);
	}

	/**
	 * Only the height changes, so the top stays put.
	 */
	public void setBottom(int value) {
		height = value - y;
	}

	public void setRight(int value) {
		width = value - x;
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public String toString() {
		return super.toString();
	}

	public void clear() {
		height = 0;
		width = 0;
		y = 0;
		x = 0;
	}
}
