/*
 * Builds a Java2D Paint whose colors come from a 256-entry packed ARGB lookup table, filled once
 * in the constructor, so painting only measures distances and looks colors up. The constructor
 * normalizes the angle and shift, then calls fillChannel once per channel for each of up to two
 * segments, tracing a flattened Bezier curve into the table. createContext maps the user bounds to
 * device space and reuses the cached Context while those corners are unchanged. Context.getRaster
 * turns each pixel's distance from a line along the angle into a table index, and writes runs,
 * rows or columns of one color at a time.
 */
package com.selnotia;

import sheet.core.CopyableBase;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Gradient paint between a start and an end color along a given angle.
 *
 */
public class HuePaint extends CopyableBase implements Paint {

	// Class Variables
	protected Color startColor;
	protected Color endColor;
	/**
	 * Holds whole degrees in [0, 360) after the constructor; Context compares it against 90, 180
	 * and 270, and uses hue % 180 to pick the fast row or column fills.
	 */
	protected double hue;
	/**
	 * Percentage of the table where the start-to-end segment ends and the end-to-start segment
	 * begins; a value of 0, 100 or -100 drops one of the two segments.
	 */
	protected int shift;
	protected boolean keepAspect;

	// State Variables
	int[] lookupTable = new int[256];

	/**
	 * Cached Context
	 */
	protected Context cachedContext = null;

	/**
	 * Scratch curve and coordinate buffer shared by every fillChannel call, so those calls must
	 * run one at a time.
	 */
	CubicCurve2D.Double curve = new CubicCurve2D.Double();
	double[] segmentCoords = new double[6];

	/**
	 * Creates a gradient paint
	 * @param startARGB
	 * @param endARGB
	 * @param degrees
	 * @param shift
	 * @return HuePaint
	 */
	public static HuePaint createPointToPoint(int startARGB, int endARGB, double degrees, int shift, boolean asept) {
		return new HuePaint(startARGB, endARGB, degrees, shift, asept);
		
	}

	/**
	 * Fills in one of the channels in the color lookup table
	 */
	void fillChannel(int shift, int min, int max, int preShift, int postShift, boolean isAlpha) {

		// With a negative postShift the y ends swap and the curve's x values come out negative; xl
		// then adds 255 so they count down from the table's last index.
		double low = (postShift >= 0) ? min : max;
		double high = (postShift >= 0) ? max : min;

		double preShiftMult = preShift / 100.0;
		double postShiftMult = postShift / 100.0;

		double increment = postShiftMult - preShiftMult;

		int maxIndex = lookupTable.length - 1;

		// The curve spans preShift% to postShift% of index 255 in x and runs from low to high in
		// y. Alpha puts its control points 30% of the span in from each end at flat y, easing in
		// and out. Color channels put one control point at an end's x, with y pulled 30% toward
		// the other end, and the side depends on whether the value rises or falls.
		curve.x1 = maxIndex * preShiftMult;
		curve.y1 = low;
		curve.ctrlx1 = (isAlpha) ? curve.x1 + maxIndex * .3 * increment : curve.x1 + ((high > low) ? 0 : 0.3 * maxIndex) *
		increment;
		curve.ctrly1 = (isAlpha) ? low : low +
		((high > low) ? (high - low) * .3 : 0);
		curve.ctrlx2 = (isAlpha) ? maxIndex * postShiftMult - maxIndex * .3 * increment : maxIndex * postShiftMult - ((low > high) ? 0 : 0.3 * maxIndex) *
		increment;
		curve.ctrly2 = (isAlpha) ? high : high +
		((low > high) ? (low - high) * .3 : 0);
		curve.x2 = maxIndex * postShiftMult;
		curve.y2 = high;

		PathIterator curveIt;
		int currentX = 0;
		double currentY = 0;
		// With preShift 0 and postShift 50, startX is 0 and endX is (int) 127.5 = 127, and newX
		// starts at -1 so the first point writes index 0. For a negative postShift, the negative
		// newX makes abs(++newX) walk the indices downward from endX.
		int xl = (postShift >= 0) ? 0 : lookupTable.length - 1;
		int startX = (postShift >= 0) ? (int) (255 * preShiftMult) : (int) (maxIndex +
		postShiftMult * (double) maxIndex);
		int endX = (postShift >= 0) ? (int) (255 * postShiftMult) : (int) (maxIndex +
		preShiftMult * (double) maxIndex);
		int newX = (postShift >= 0) ? startX - 1 : -(endX + 1);

		// flattened iterator: only move/line segments and the close
		curveIt = curve.getPathIterator(null, 0.0);
		do {
			switch (curveIt.currentSegment(segmentCoords)) {
				case PathIterator.SEG_MOVETO:
				case PathIterator.SEG_LINETO:
					currentX = (int) segmentCoords[0] + xl;
					currentY = segmentCoords[1];
					break;

				case PathIterator.SEG_QUADTO:
					currentX = (int) segmentCoords[2] + xl;
					currentY = segmentCoords[3];
					break;

				case PathIterator.SEG_CUBICTO:
					currentX = (int) segmentCoords[4] + xl;
					currentY = segmentCoords[5];
					break;

				default:
					currentX = endX;
					currentY = high;
					break;
			}

			// A point that lands on the index already written is skipped, so no entry is OR-ed
			// twice within one call.
			if (currentX == Math.abs(newX)) {
				curveIt.next();
				continue;
			}

			do {
				// Each index up to currentX gets the point's value OR-ed into this channel's 8
				// bits, which relies on those bits still being zero.
				lookupTable[Math.abs(++newX)] |= ((int) currentY) << shift;
			} while (Math.abs(newX) != currentX);

			curveIt.next();
		} while (!curveIt.isDone());

		// The end entry's byte is cleared and set to exactly high, so the segment ends on the
		// target value even after truncation along the curve.
		lookupTable[(postShift >= 0) ? endX : startX] = lookupTable[(postShift >= 0) ? endX : startX] &
		~(255 << shift) | (((int) high) << shift);
	}

	/**
	 * Creates a gradient paint from the start color to the end color along the given angle.
	 * @param startARGB
	 * @param endARGB
	 * @param degrees
	 * @param shift
	 * @see HuePaint
	 */
	protected HuePaint(int startARGB, int endARGB, double degrees, int shift, boolean keep) {

		this.startColor = new Color(startARGB, true);
		this.endColor = new Color(endARGB, true);
		this.shift = shift;
		// Degrees are rounded and wrapped into [0, 360). A negative angle also remaps the shift:
		// 30 becomes (230 % 200) - 100 = -70, and -30 becomes 70.
		this.hue = Math.round(degrees);

		if (hue < 0) {
			this.shift = (this.shift + 200) % 200 - 100;

			while (hue < 0) {
				hue += 360;
			}
		}
		else {
			while (hue >= 360) {
				hue -= 360;
			}
		}

		keepAspect = keep;

		int startRed = startColor.getRed();
		int startGreen = startColor.getGreen();
		int startBlue = startColor.getBlue();
		int startAlpha = startColor.getAlpha();

		int finalRed = endColor.getRed();
		int finalGreen = endColor.getGreen();
		int finalBlue = endColor.getBlue();
		int finalAlpha = endColor.getAlpha();

		// Segment one runs start to end from 0 to shift percent, and segment two runs end to start
		// from shift to plus or minus 100. So shift 50 gives a start-end-start band, 100 gives a
		// plain ramp, and 0 gives only the reversed ramp.
		if (this.shift != 0) {
			fillChannel(24, startAlpha, finalAlpha, 0, this.shift, true);
			fillChannel(16, startRed, finalRed, 0, this.shift, false);
			fillChannel(8, startGreen, finalGreen, 0, this.shift, false);
			fillChannel(0, startBlue, finalBlue, 0, this.shift, false);
		}

		if (Math.abs(this.shift) != 100) {
			byte post = (byte) ((this.shift >= 0) ? 100 : -100);
			fillChannel(24, finalAlpha, startAlpha, this.shift, post, true);
			fillChannel(16, finalRed, startRed, this.shift, post, false);
			fillChannel(8, finalGreen, startGreen, this.shift, post, false);
			fillChannel(0, finalBlue, startBlue, this.shift, post, false);
		}
	}

	/**
	 * Creates a paint context for the transformed user bounds.
	 */
	public PaintContext createContext(ColorModel cm, Rectangle dev, Rectangle2D user, AffineTransform xform,
	RenderingHints hints) {

		// Only the transformed min and max corners of the user bounds define the gradient, and
		// they are also the cache key.
		Point2D.Double start2D = new Point2D.Double(user.getMinX(), user.getMinY());
		Point2D.Double end2D = new Point2D.Double(user.getMaxX(), user.getMaxY());

		xform.transform(start2D, start2D);
		xform.transform(end2D, end2D);

		// try to reuse PaintContexts
		if (cachedContext == null || cachedContext.start == null || (!cachedContext.start.equals(start2D) || !cachedContext.end.equals(end2D))) {
			cachedContext = new Context(start2D, end2D);
		}

		return cachedContext;
	}

	public int getTransparency() {
		// The AND equals 0xFF only when both alphas are 255, which reports OPAQUE.
		return ((startColor.getAlpha() & endColor.getAlpha()) != 0xFF) ? TRANSLUCENT : OPAQUE;
	}

	protected class Context implements PaintContext {

		Point2D start;
		Point2D end;
		Line2D gradientLine;
		Line2D perpendicularLine;
		double baseDistance;
		WritableRaster raster;

		//Constructor
		public Context(Point2D startPt, Point2D endPt) {
			start = startPt;
			end = endPt;

			double x = startPt.getX();
			double y = startPt.getY();
			double x2 = endPt.getX();
			double y2 = endPt.getY();

			// The quadrant of hue picks the corner (x, y) that the measuring line passes through,
			// and the opposite corner (x2, y2) that sets the full distance; below 90 these are the
			// min and max corners.
			if (hue >= 90) {
				if (hue < 180) {
					x = startPt.getX();
					y = endPt.getY();
					x2 = endPt.getX();
					y2 = startPt.getY();
				}
				else if (hue < 270) {
					x = endPt.getX();
					y = endPt.getY();
					x2 = startPt.getX();
					y2 = startPt.getY();
				}
				else {
					x = endPt.getX();
					y = startPt.getY();
					x2 = startPt.getX();
					y2 = endPt.getY();
				}
			}

			// Negating y turns a counter-clockwise angle into device space, where y grows
			// downward, and the length of 500 only fixes a second point on the line. With
			// keepAspect, dy is scaled by the box's height over its width.
			double dx = Math.cos(hue * Math.PI / 180.0) * 500;
			double dy = Math.sin(hue * Math.PI / 180) * -500;

			if (keepAspect) {
				dy = dy * Math.abs(y2 - y) / Math.abs(x2 - x);
			}

			gradientLine = new Line2D.Double(x, y, x + dx, y + dy);
			perpendicularLine = new Line2D.Double(x2, y2, x2 + dx, y2 + dy);
			// A pixel at distance d maps to index d / baseDistance * 256, so with baseDistance 200
			// and d 50 the index is 64.
			baseDistance = gradientLine.ptLineDist(x2, y2);
		}

		public void dispose() {
			end = null;
			start = null;
			perpendicularLine = null;
			gradientLine = null;
			raster = null;
		}

		public ColorModel getColorModel() {
			return ColorModel.getRGBdefault();
		}

		public Raster getRaster(int x, int y, int w, int h) {
			// The raster is kept between calls and replaced only when it is too small. Offsets
			// come from the sample model, so a larger kept raster's scanline stride is respected.
			if (raster == null || raster.getWidth() < w || raster.getHeight() < h) {
				raster = getColorModel().createCompatibleWritableRaster(w, h);
			}

			int[] data = ((DataBufferInt) raster.getDataBuffer()).getData();
			SinglePixelPackedSampleModel sppsm = (SinglePixelPackedSampleModel) raster.getSampleModel();

			// At 0 or 180 degrees the line is horizontal, so each row is one color; at 90 or 270
			// degrees each column is.
			if ((hue % 180) == 0) {
				fillHoriz(sppsm, data, x, y, w, h);
			}
			else if ((hue % 180) == 90) {
				fillVert(sppsm, data, x, y, w, h);
			}
			else {
				double dist;
				int valIndex0, valIndexN;
				int off;
				int k;

				for (int i = 0; i < h; i++) {
					off = sppsm.getOffset(0, i);

					for (int j = 0; j < w; j = k) {
						dist = gradientLine.ptLineDist(x + j, y + i);
						valIndex0 = (int) (dist / baseDistance * lookupTable.length);

						// extend the run while the table index stays the same
						for (k = j + 1; k < w; k++) {
							dist = gradientLine.ptLineDist(x + k, y + i);

							valIndexN = (int) (dist / baseDistance * lookupTable.length);

							if (valIndexN != valIndex0) {
								break;
							}
						}

						// Pixels beyond the opposite corner give indices of 256 or more, and those
						// use the last entry.
						int mixedRGB = lookupTable[(valIndex0 >= lookupTable.length) ? (lookupTable.length - 1) : valIndex0];

						if (k - j == 1) {
							data[off + j] = mixedRGB;
						}
						else {
							Arrays.fill(data, off + j, off + k, mixedRGB);
						}
					}
				}
			}

			return raster;
		}

		public void fillHoriz(SinglePixelPackedSampleModel sppsm, int[] data, int x, int y, int w, int h) {
			int distValue;
			int dataOff;

			for (int i = 0; i < h; i++) {
				distValue = (int) ((gradientLine.ptLineDist(x, y + i) / baseDistance) * lookupTable.length);
				dataOff = sppsm.getOffset(0, i);
				Arrays.fill(data, dataOff, dataOff + w,
				lookupTable[(distValue >= lookupTable.length) ? (lookupTable.length - 1) : distValue]);
			}
		}

		public void fillVert(SinglePixelPackedSampleModel sppsm, int[] data, int x, int y, int w, int h) {
			int dist, off;
			off = sppsm.getOffset(0, 0);

			for (int j = 0; j < w; j++) {
				dist = (int) ((gradientLine.ptLineDist(x + j, y) / baseDistance) * lookupTable.length);
				data[off + j] = lookupTable[(dist >= lookupTable.length) ? (lookupTable.length - 1) : dist];
			}

			// The first row is computed once and copied into every later row.
			for (int i = 1; i < h; i++) {
				System.arraycopy(data, off, data, sppsm.getOffset(0, i), w);
			}
		}
	};
}
