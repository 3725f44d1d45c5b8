package app.richtext;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ObjectCopier;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * Open line through integer points, such as the leader line of a data label.
 */
public class Polyline extends CopyableBase {
	/**
	 * Distance in pixels within which a point hits the line.
	 */
	public static final int kHitTolerance = 3;

	public int npoints;
	/**
	 * Starts with 4 slots; addPoint doubles from there.
	 */
	public int[] xpoints = new int[4];
	public int[] ypoints = new int[4];

	public Polyline() {
	}

	protected Polyline(Polyline source, CopyContext context) {
		super(source, context);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		return new Polyline(this, context);
	}

	@Override
	public void copy(ValueComparable value, CopyContext context) {
		Polyline src = (Polyline) value;
		npoints = src.npoints;
		xpoints = ObjectCopier.clone(src.xpoints);
		ypoints = ObjectCopier.clone(src.ypoints);
	}

	@Override
	public void clear() {
		// The arrays are kept; only the count resets.
		npoints = 0;
	}

	public void addPoint(int x, int y) {
		if (npoints == xpoints.length) {
			// Doubles the capacity: a full line of 4 points grows to 8.
			int[] xs = new int[npoints * 2];
			int[] ys = new int[npoints * 2];
			System.arraycopy(xpoints, 0, xs, 0, npoints);
			System.arraycopy(ypoints, 0, ys, 0, npoints);
			xpoints = xs;
			ypoints = ys;
		}
		xpoints[npoints] = x;
		ypoints[npoints] = y;
		npoints++;
	}

	/**
	 * Sets the first two points, making room for them when the line has fewer.
	 */
	public void setFirstSegment(int x1, int y1, int x2, int y2) {
		// Pads with (0,0) points, which are then overwritten; points past the second stay as they
		// were.
		while (npoints < 2)
			addPoint(0, 0);
		xpoints[0] = x1;
		ypoints[0] = y1;
		xpoints[1] = x2;
		ypoints[1] = y2;
	}

	/**
	 * The smallest rectangle holding every point; points on its right or bottom edge are inside.
	 */
	public Frame2 getBounds() {
		if (npoints == 0)
			return new Frame2();
		int minX = xpoints[0], maxX = minX, minY = ypoints[0], maxY = minY;
		for (int i = 1; i < npoints; i++) {
			minX = Math.min(minX, xpoints[i]);
			maxX = Math.max(maxX, xpoints[i]);
			minY = Math.min(minY, ypoints[i]);
			maxY = Math.max(maxY, ypoints[i]);
		}
		// Adds 1 so the extreme points fall inside: x values 2 to 7 give width 6.
		return new Frame2(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}

	/**
	 * Whether the point lies within kHitTolerance of one of the segments.
	 */
	public boolean contains(int x, int y) {
		for (int i = 1; i < npoints; i++) {
			// Squared distances are compared, so tolerance 3 allows a squared distance of at most
			// 9.
			if (java.awt.geom.Line2D.ptSegDistSq(xpoints[i - 1], ypoints[i - 1], xpoints[i], ypoints[i], x, y)
					<= kHitTolerance * kHitTolerance)
				return true;
		}
		// A single point has no segment, so it is hit anywhere in the 7 by 7 pixel square around
		// it.
		return npoints == 1 && Math.abs(xpoints[0] - x) <= kHitTolerance && Math.abs(ypoints[0] - y) <= kHitTolerance;
	}
}
