/*
 * Adapts drawing calls given in this renderer's device units onto a target DeviceContext with its
 * own resolution, passing each coordinate through twips into target pixels after adding a running
 * origin set by translate. Text metrics and twips conversions come from a buffered context made
 * from the target and pinned to pixel resolution 96; they are multiplied by xScale and yScale,
 * which follow this renderer's logical resolution. When a text run on the target would be wider or
 * narrower than those scaled metrics predict, drawText spreads the difference over the run's
 * characters and draws them one at a time or in small groups. setDC must run before any other
 * call, because it creates the buffered context and first sets the scale factors. Shape calls push
 * the current brush and/or pen to the target right before drawing.
 */
package app.drawing;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.IconProvider;
import app.richtext.ImageProvider;
import app.richtext.IntRect;
import app.richtext.PanePainter;
import app.richtext.Pen;
import com.selnotia.ImageHolder;
import sheet.core.MutableText;

public class ScaledDeviceContext extends Renderer {
	
	/**
	 * Receives all drawing, clip, font and state calls; set by setDC and cleared by dispose.
	 */
	private DeviceContext target;

	/**
	 * Created from the target in setDC and fixed at resolution 96, so measurements taken from it
	 * do not depend on the target's resolution; xScale and yScale relate them.
	 */
	private DeviceContext bufferedDC;

	/**
	 * Ratio of this renderer's logical resolution to the buffered context's 96. For example, a
	 * logical X resolution of 144 gives xScale 1.5, so a 100-pixel buffered width reports 150.
	 */
	private double xScale = 1, yScale = 1;
	
	/**
	 * Results of draw2DeviceX/Y(1.0), cached by updateScale; returned for an input of exactly 1
	 * and used as the line offset for pens whose device width is odd or zero.
	 */
	private int offsetX = 1, offsetY = 1;
	
	/**
	 * Sum of all translate calls, in this renderer's units; added before each conversion in
	 * toTargetX/Y and subtracted again in toTargetFrame and originXOffset/originYOffset.
	 */
	private int originX = 0,originY = 0;
	
	/**
	 * Per-character width buffer reused by both drawText overloads; it only grows, so only the
	 * first length entries belong to the current run.
	 */
	private int[] textWidths = null;
	
	private app.richtext.TextLayoutInfo textLayout;
	
	/**
	 * UI locale the cached textLayout was fetched for; -1 makes the first textLayoutInfo call
	 * fetch one.
	 */
	private int textLayoutLocale = -1;
	
	/**
	 * Flags for the last run passed to computeCharFlags, indexed from 0; null when the run had no
	 * flagged characters, and isSpacer and isStretchable then return false.
	 */
	private int[] charFlags = null;
	
	/**
	 * Number of characters in the last run carrying the 0x200000 or 0x400000 bit; they are removed
	 * from the divisor that spreads extra width.
	 */
	private int extraGaps = 0;
	
	public void setDC(DeviceContext dc) {
		target = dc;
		if (dc != null) {
			// The buffered context is pinned to 96 so text measures the same whatever the target's
			// resolution; updateScale then scales those measurements.
			bufferedDC = dc.createBufferedImageDC();
			bufferedDC.setPixelRes(96.0,96.0);
			init(null,null, dc.getAdapter(), true
					, dc.getAdapter().getGroup());
		}
		// The renderer's own resolution, scale and image map follow the target, and updateScale
		// derives xScale, yScale and the offsets from them.
		super.setPixelRes(dc.getActualPixelsX(),dc.getActualPixelsY());
		super.setScale(dc.getScale());
		super.setImageMap(dc.getImageMap());
		updateScale();
	}

	@Override
	public int twips2DeviceX(int twips) {
		// Converted by the buffered context and then scaled, so these conversions agree with the
		// scaled text metrics.
		return scaleXValue(bufferedDC.twips2DeviceX(twips));
	}

	@Override
	public int twips2DeviceY(int twips) {
		return scaleYValue(bufferedDC.twips2DeviceY(twips));
	}

	@Override
	public int device2TwipsX(int dev) {
		// Inverse of twips2DeviceX: if the buffered context maps the pixels to 450 twips and
		// xScale is 1.5, the result is 300.
		return round(bufferedDC.device2TwipsX(dev) / xScale);
	}

	@Override
	public int device2TwipsY(int dev) {
		return round(bufferedDC.device2TwipsY(dev) / yScale);
	}

	@Override
	public DeviceContext createBufferedImageDC() {
		// Returns a new context from the target, not the bufferedDC held here.
		return target.createBufferedImageDC();
	}

	@Override
	public void setXORMode() {
		target.setXORMode();
	}

	@Override
	public void setPaintMode() {
		target.setPaintMode();
	}

	@Override
	public void setScale(int scale) {
		super.setScale(scale);
		target.setScale(scale);
		bufferedDC.setScale(scale);
		updateScale();
	}

	public void setPixelRes(int xres, int yres) {
		super.setPixelRes(xres, yres);
		updateScale();
	}

	private void updateScale() {
		// The offsets read the current conversions, so they are computed only after the scale
		// factors change.
		xScale = getLogicalResolutionX() / 96.0;
		yScale = getLogicalResolutionY() / 96.0;
		offsetX = round(draw2DeviceX(1.0));
		offsetY = round(draw2DeviceY(1.0));
	}
	
	/**
	 * Brush and pen reach the target only when something is drawn, so the target uses whatever
	 * currentBrush or currentPen holds at that moment.
	 */
	private void applyFill() {
		target.setFill(currentBrush);
	}
	
	private void applyPen() {
		target.setPen(currentPen);
	}
	
	private int toDeviceX(int twipsX) {
		return round(toTargetX(twipsX));
	}

	private int toDeviceY(int twipsY) {
		return round(toTargetY(twipsY));
	}

	/**
	 * Adds the origin, turns the value into twips using this renderer's resolution, then into
	 * target pixels, keeping the fraction for callers that need it.
	 */
	private double toTargetX(double twipsX) {
		return target.twips2DeviceX(super.device2TwipsX(twipsX + originX));
	}

	private double toTargetY(double twipsY) {
		return target.twips2DeviceY(super.device2TwipsX(twipsY + originY));
	}

	/**
	 * The width is the difference of two converted edges, so two shapes that share an edge land on
	 * the same target pixel. A positive width that rounds to 0 is raised to 1 (edges at 10.4 and
	 * 10.6 both round to 10); zero or negative widths pass through unchanged.
	 */
	private int deviceWidth(int twipsX, int twipsWidth) {
		int res = toDeviceX(twipsX + twipsWidth) - toDeviceX(twipsX); 
		if (twipsWidth > 0 && res < 1) {
			res = 1;
		}
		return res; 
	}

	private int deviceHeight(int twipsY, int twipsHeight) {
		int res = toDeviceY(twipsY + twipsHeight) - toDeviceY(twipsY);
		if (twipsHeight > 0 && res < 1) {
			res = 1;
		}
		return res;
	}
	
	/**
	 * Unrounded counterpart of deviceWidth, used by the pie-slice calls that take doubles.
	 */
	private double targetWidth(double twipsX, double twipsWidth) {
		return toTargetX(twipsX + twipsWidth) - toTargetX(twipsX);
	}

	private double targetHeight(double twipsY, double twipsHeight) {
		return toTargetY(twipsY + twipsHeight) - toTargetY(twipsY);
	}

	@Override
	public void fillRect(int twipsX, int twipsY, int twipsWidth, int twipsHeight) {
		applyFill();
		target.fillRect(toDeviceX(twipsX), toDeviceY(twipsY), deviceWidth(twipsX, twipsWidth)
				, deviceHeight(twipsY, twipsHeight));
	}

	@Override
	public void fillRect(int twipsX, int twipsY, int twipsWidth, int twipsHeight, int arcW, int arcH) {
		applyFill();
		// arcW and arcH are passed through without conversion.
		target.fillRect(toDeviceX(twipsX), toDeviceY(twipsY), deviceWidth(twipsX, twipsWidth), deviceHeight(twipsY, twipsHeight), arcW, arcH);
	}

	@Override
	public void frameRect(int twipsX, int twipsY, int twipsWidth, int twipsHeight) {
		applyPen();
		target.frameRect(toDeviceX(twipsX), toDeviceY(twipsY), deviceWidth(twipsX, twipsWidth)
				, deviceHeight(twipsY, twipsHeight));
	}

	@Override
	public void rectangle(int twipsX, int twipsY, int twipsWidth, int twipsHeight) {
		applyFill();
		applyPen();
		target.rectangle(toDeviceX(twipsX), toDeviceY(twipsY), deviceWidth(twipsX, twipsWidth)
				, deviceHeight(twipsY, twipsHeight));
	}

	@Override
	public void translate(int twipsX, int twipsY) {
		originX += twipsX;
		originY += twipsY;
	}

	@Override
	public void fillArc(int twipsX, int twipsY, int twipsWidth, int twipsHeight, int twipsStartAngle
			, int angle) {
		applyFill();
		target.fillArc(toDeviceX(twipsX), toDeviceY(twipsY), deviceWidth(twipsX, twipsWidth)
				, deviceHeight(twipsY, twipsHeight), twipsStartAngle, angle);
	}

	@Override
	public void frameArc(int twipsX, int twipsY, int twipsWidth, int twipsHeight, int twipsStartAngle
			, int twipsEndAngle) {
		applyPen();
		target.frameArc(toDeviceX(twipsX), toDeviceY(twipsY), deviceWidth(twipsX, twipsWidth)
				, deviceHeight(twipsY, twipsHeight), twipsStartAngle, twipsEndAngle);
	}

	@Override
	public void arc(int twipsX, int twipsY, int twipsWidth, int twipsHeight, int twipsStartAngle
			, int twipsEndAngle) {
		applyFill();
		applyPen();
		target.arc(toDeviceX(twipsX), toDeviceY(twipsY), deviceWidth(twipsX, twipsWidth)
				, deviceHeight(twipsY, twipsHeight), twipsStartAngle, twipsEndAngle);
	}

	@Override
	public void fillOval(int twipsX, int twipsY, int twipsWidth, int twipsHeight) {
		applyFill();
		target.fillOval(toDeviceX(twipsX), toDeviceY(twipsY), deviceWidth(twipsX, twipsWidth)
				, deviceHeight(twipsY, twipsHeight));
	}

	@Override
	public void frameOval(int twipsX, int twipsY, int twipsWidth, int twipsHeight) {
		applyPen();
		target.frameOval(toDeviceX(twipsX), toDeviceY(twipsY), deviceWidth(twipsX, twipsWidth)
				, deviceHeight(twipsY, twipsHeight));
	}

	@Override
	public void oval(int twipsX, int twipsY, int twipsWidth, int twipsHeight) {
		applyFill();
		applyPen();
		target.oval(toDeviceX(twipsX), toDeviceY(twipsY), deviceWidth(twipsX, twipsWidth)
				, deviceHeight(twipsY, twipsHeight));
	}

	@Override
	public void setClipRect(int twipsX, int twipsY, int twipsWidth, int twipsHeight) {
		target.setClipRect(toDeviceX(twipsX), toDeviceY(twipsY), deviceWidth(twipsX, twipsWidth)
				, deviceHeight(twipsY, twipsHeight));
	}
	
	/**
	 * Maps a frame in target pixels back to this renderer's units; x and y also lose the origin,
	 * so the result is in the space callers use after translate, while width and height are only
	 * rescaled.
	 */
	private Frame2 toTargetFrame(Frame2 twipsFrame) {
		Frame2 res = new Frame2();
		res.x = super.twips2DeviceX(target.device2TwipsX(twipsFrame.x)) - 
				super.twips2DeviceX(originX);
		res.y = super.twips2DeviceY(target.device2TwipsX(twipsFrame.y)) - 
				super.twips2DeviceY(originY);
		res.width = super.twips2DeviceX(target.device2TwipsX(twipsFrame.width));
		res.height = super.twips2DeviceY(target.device2TwipsX(twipsFrame.height));
		return res;
	}

	@Override
	public Frame2 getClipBounds() {
		return toTargetFrame(target.getClipBounds());
	}

	@Override
	public void saveClipArea() {
		target.saveClipArea();
	}

	@Override
	public void restoreClipArea() {
		target.restoreClipArea();
	}
	
	/**
	 * Writes into a new array, so the caller's array is left untouched; every element is
	 * converted, whatever n the caller later passes.
	 */
	private int[] toDeviceXs(int[] twipsXs) {
		int[] res = new int[twipsXs.length];
		for (int i = 0; i < twipsXs.length; ++i) {
			res[i] = toDeviceX(twipsXs[i]);
		}
		return res;
	}
	
	private int[] toDeviceYs(int[] twipsYs) {
		int[] res = new int[twipsYs.length];
		for (int i = 0; i < twipsYs.length; ++i) {
			res[i] = toDeviceY(twipsYs[i]);
		}
		return res;
	}

	@Override
	public void fillPolygon(int[] twipsXs, int[] twipsYs, int n, int fillRule) {
		applyFill();
		target.fillPolygon(toDeviceXs(twipsXs), toDeviceYs(twipsYs), n, fillRule);
	}
	
	@Override
	public void polyLine(int[] twipsXs, int[] twipsYs, int n) {
		applyPen();
		target.polyLine(toDeviceXs(twipsXs), toDeviceYs(twipsYs), n);
	}

	@Override
	public void polygon(int[] twipsXs, int[] twipsYs, int n) {
		applyFill();
		applyPen();
		target.polygon(toDeviceXs(twipsXs), toDeviceYs(twipsYs), n);
	}
	
	/**
	 * Copies npoints and converts both point arrays into new arrays.
	 */
	private app.richtext.Polygon toDevicePolygon(app.richtext.Polygon twipsPolygon) {
		app.richtext.Polygon res = new app.richtext.Polygon();
		res.npoints = twipsPolygon.npoints;
		res.xpoints = toDeviceXs(twipsPolygon.xpoints);
		res.ypoints = toDeviceYs(twipsPolygon.ypoints);
		return res;
	}

	@Override
	public void fillPolygon(app.richtext.Polygon twipsPolygon) {
		applyFill();
		target.fillPolygon(toDevicePolygon(twipsPolygon));
	}
	
	@Override
	public void framePolygon(app.richtext.Polygon twipsPolygon) {
		applyPen();
		target.framePolygon(toDevicePolygon(twipsPolygon));
	}

	@Override
	public void polygon(app.richtext.Polygon twipsPolygon) {
		applyFill();
		applyPen();
		target.polygon(toDevicePolygon(twipsPolygon));
	}

	@Override
	public void line(int twipsX1, int twipsY1, int twipsX2, int twipsY2) {
		applyPen();
		target.line(toDeviceX(twipsX1), toDeviceY(twipsY1), toDeviceX(twipsX2), toDeviceY(twipsY2));
	}

	@Override
	public void copyArea(int twipsX, int twipsY, int twipsWidth, int twipsHeight, int twipsDestX
			, int twipsDestY) {
		// The destination is converted as a point, like the source corner.
		target.copyArea(toDeviceX(twipsX), toDeviceY(twipsY), deviceWidth(twipsX, twipsWidth)
				, deviceHeight(twipsY, twipsHeight), toDeviceX(twipsDestX), toDeviceY(twipsDestY));
	}
	
	@Override
	public Object getGraphics() {
		return null;
	}
	
	/**
	 * Reallocates only when the buffer is missing or shorter than length; existing contents are
	 * then lost.
	 */
	private int[] ensureTextWidths(int length) {
		if (textWidths == null || textWidths.length < length) {
			textWidths = new int[length];
		}
		return textWidths;
	}
	
	app.richtext.TextLayoutInfo textLayoutInfo() {
		// Refetched whenever the group's UI locale differs from the cached one.
		if (textLayout == null || textLayoutLocale != getGroup().getUILocale()) {
			textLayoutLocale = getGroup().getUILocale();
			textLayout = app.richtext.TextLayoutInfo.getTextLayoutInfo(textLayoutLocale);
		}
		return textLayout;
	}
	
	/**
	 * Returns false for runs of 0 or 1 character, or when any character has the 0x10000000 bit;
	 * drawText then draws the run whole. Otherwise it counts the 0x200000 and 0x400000 characters
	 * into extraGaps, keeps charFlags only if that count is above 0, and returns true.
	 */
	private boolean computeCharFlags(char[] ca, int offset, int length) {
		if (length <= 1) {
			return false;
		}
		MutableText da = new MutableText(ca, offset, length);
		charFlags = textLayoutInfo().getTextLayoutInfo(null, da);
		extraGaps = 0;

		for (int i = 0; i < charFlags.length; ++i) {

			if ((charFlags[i] & 0x10000000) != 0) {
				charFlags = null;
				extraGaps = 0;
				return false;
			} else if ((charFlags[i] & 0x200000) != 0) {
				extraGaps++;
			} else if ((charFlags[i] & 0x400000) != 0) {
				extraGaps++;
			}
		}

		if (extraGaps == 0) {
			charFlags = null;
		}

		return true;
	}
	
	private boolean isSpacer(int index) {
		return charFlags != null ? (charFlags[index] & 0x200000) != 0: false;
	}

	private boolean isStretchable(int index) {
		return charFlags != null ? (charFlags[index] & 0x400000) != 0 : false;
	}
	
	@Override
	public void drawText(char[] characters, int offset, int length, int twipsX, int twipsY) {
		int left = toDeviceX(twipsX);
		int top = toDeviceY(twipsY);

		// A single character needs no spacing and goes straight to the target.
		if (length <= 1) {

			target.drawText(characters, offset, length, left, top);
		} else {

			// targetTw is the width layout expects (scaled buffered measure, converted to target
			// pixels); dcTw is what the target would draw natively.
			int targetTw = deviceWidth(twipsX, getTextWidth(characters, offset, length));
			int dcTw = target.getTextWidth(characters, offset, length);

			if (targetTw == dcTw) {
				target.drawText(characters, offset, length, left, top);
				return;
			}

			int diff = targetTw - dcTw;

			// Falls back to plain drawing when flags forbid per-character output or when no slots
			// remain to spread width over.
			if (!computeCharFlags(characters, offset, length) || (length - extraGaps - 1) <= 0) {
				target.drawText(characters, offset, length, left, top);
				return;
			}

			int[] widths = ensureTextWidths(length);

			int wordWidth = 0;

			// Widths are measured one character at a time on the target, and diff is taken against
			// their sum, because that sum can differ from the whole-run width dcTw.
			for (int i = 0; i < length; ++i) {
				widths[i] = target.getTextWidth(characters[offset + i]);

				wordWidth += widths[i];
			}

			diff = targetTw - wordWidth;
			// The gap is spread over length - extraGaps - 1 slots, but added to every non-spacer
			// character. Example: targetTw 110, wordWidth 100, length 6, extraGaps 0 gives divisor
			// 5 and avgDiff 2; six characters gain 2, the sum is 112 and diff becomes -2.
			int avgDiff = diff / (length - extraGaps - 1);

			if (avgDiff != 0) {

				wordWidth = 0;
				for (int i = 0; i < length; ++i) {
					widths[i] += isSpacer(i) ? 0 : avgDiff;
					wordWidth += widths[i];
				}

				diff = targetTw - wordWidth;
			}
			
			if (diff != 0) {

				// Leftover pixels go one per character, stepping by insert. Continuing the
				// example: 5 slots and |diff| 2 give insert 2, so characters 0 and 2 each lose 1
				// and diff reaches 0.
				int insert = Math.max(1, (length - extraGaps - 1) / Math.abs(diff));
				// do stretch
				for (int i = 0; i < length; i += insert) {
					if (isSpacer(i)) {
						continue;
					}else {

						if (diff < 0) {
							widths[i]--;
							diff++;
						} else {
							widths[i]++;
							diff--;
						}

						if(diff == 0)break;
					}
				}

				// Second pass from the end takes what the stepped pass left, for instance when it
				// landed on spacers or ran out of characters.
				if(diff != 0) {
					for (int i = length - 1; i >= 0; --i) {
						if (isSpacer(i)) {
							continue;
						}else{

						if (diff < 0) {
							widths[i]--;
							diff++;
						} else {
							widths[i]++;
							diff--;
						}

						if(diff == 0) break;
					}
				}
				}
			}

			// A char is drawn together with the one or two chars before a stretchable char, so
			// that group is never split. x advances by the widths of all but the group's last
			// char, the stretchable mark drawn over the chars beside it.
			int x = left, y = top;
			// offset is moved forward in place as the cursor into characters, in step with i.
			for (int i = 0; i < length; ++i) {
				if (extraGaps > 0 && i<(length-2) && isStretchable(i + 2)) {
					target.drawText(characters, offset, 3, x, y);
					offset += 3;
					x += widths[i] 
						+ widths[i + 1]
					;
					i += 2;
				} else if (extraGaps > 0 && i<(length-1) && isStretchable(i + 1)) {
					target.drawText(characters, offset, 2, x, y);
					offset += 2;
					x += widths[i];
					++i;
				} else {
					target.drawText(characters, offset, 1, x, y);
					offset += 1;
					x += widths[i];
				}
			}

		}
	}

	@Override
	public void drawText(char[] characters, int offset, int length, int twipsX, int twipsY, double radAngle) {
		int left = toDeviceX(twipsX);
		int top = toDeviceY(twipsY);

		if (length <= 1) {
			target.drawText(characters, offset, length, left, top, radAngle);
			return;
		}
		
		// Only exactly vertical text is spaced out character by character.
		if (Math.abs(radAngle) != Math.PI / 2) {
			target.drawText(characters, offset, length, left, top, radAngle);
			return;
		}

		// dir 2 stands for -π/2 and dir 3 for +π/2; it selects the rotated width measures and the
		// direction y moves in.
		byte dir = 2;
		if (radAngle >= 0) {
			dir = 3;
		}

		int targetTw = deviceWidth(twipsX, getTextWidthWithRotation(characters, offset, length, dir));
		int dcTw = target.getTextWidthWithRotation(characters, offset, length, dir);

		if (targetTw == dcTw) {
			target.drawText(characters, offset, length, left, top, radAngle);
			return;
		}

		int diff = targetTw - dcTw;

		if (!computeCharFlags(characters, offset, length) || (length - extraGaps - 1) <= 0) {
			target.drawText(characters, offset, length, left, top, radAngle);
			return;
		}

		int[] widths = ensureTextWidths(length);
		
		int wordWidth = 0;

		for (int i = 0; i < length; ++i) {
			widths[i] = target.getTextWidth(characters[offset + i]);

			wordWidth += widths[i];
		}

		diff = targetTw - wordWidth;
		// Unlike the horizontal case, avgSpace is added to every non-spacer character except the
		// last, and the last width is added back separately when diff is recomputed.
		int avgSpace = diff / (length - extraGaps - 1);

		if (avgSpace != 0) {
			wordWidth = 0;
			for (int i = 0; i < length - 1; ++i) {
				widths[i] += isSpacer(i) ? 0 : avgSpace;

				wordWidth += widths[i];
			}

			diff = targetTw - (wordWidth + widths[length - 1]);
		}
		
		if (diff != 0) {

			int insert = Math.max(1, (length - extraGaps - 1) / Math.abs(diff));
			// do stretch
			for (int i = 0; i < length; i += insert) {
				if (isSpacer(i)) {
					continue;
				}else {

					if (diff < 0) {
						widths[i]--;
						diff++;
					} else {
						widths[i]++;
						diff--;
					}
					if(diff == 0)break;

				}
			}

			if(diff != 0){

			for (int i = length - 1; i >= 0; --i) {
				if (isSpacer(i)) {
					continue;
				}else {

					if (diff < 0) {
						widths[i]--;
						diff++;
					} else {
						widths[i]++;
						diff--;
					}
					if(diff == 0)break;

				}
			}
			}
		}

		int x = left, y = top;
		// x stays fixed; y decreases for dir 2 and increases for dir 3 by each drawn character's
		// width.
		final byte diriCoeff = (byte)(dir != 2 ? 1 : -1);
		for (int i = 0; i < length; ++i) {

			if (extraGaps > 0 && i<(length-2) && isStretchable(i + 2))
			{
				target.drawText(characters, offset, 3, x, y, radAngle);
				offset += 3;
				y += diriCoeff * (widths[i]
						+ widths[i + 1]
						);
				i += 2;
			} else if (extraGaps > 0 && i<(length-1) && isStretchable(i + 1))
			{
				target.drawText(characters, offset, 2, x, y, radAngle);
				offset += 2;
				y += diriCoeff * widths[i];
				++i;
			} else {
				target.drawText(characters, offset, 1, x, y, radAngle);
				offset += 1;
				y += diriCoeff * widths[i];
			}
		}
	}
	
	@Override
	public int getAverageCharWidth() {
		assert(target != null);
		// Metrics come from the buffered context and are scaled, so they match twips2DeviceX and
		// the drawText width checks.
		return scaleXValue(bufferedDC.getAverageCharWidth());
	}

	@Override
	public int getTextWidth(String value) {
		return scaleXValue(bufferedDC.getTextWidth(value));
	}

	@Override
	public int getTextWidth(char[] charArray, int start, int len) {
		return scaleXValue(bufferedDC.getTextWidth(charArray, start, len));
	}

	@Override
	public int getTextWidth(char c) {
		return scaleXValue(bufferedDC.getTextWidth(c));
	}

	@Override
	public int getTextHeight() {
		return scaleYValue(bufferedDC.getTextHeight());
	}

	@Override
	public int getTextAscent() {
		return scaleYValue(bufferedDC.getTextAscent());
	}

	@Override
	public int getLeading() {
		return scaleYValue(bufferedDC.getLeading());
	}

	@Override
	public int getTextDescent() {
		return scaleYValue(bufferedDC.getTextDescent());
	}

	@Override
	public void setFont(app.richtext.Font f) {
		// The font is set on all three contexts so that measuring and drawing use the same font.
		super.setFont(f);
		target.setFont(f);
		bufferedDC.setFont(f);
	}

	@Override
	public void setFnt(app.richtext.Font f, int codePage, int localeLCID) {
	}

	private int scaleXValue(int value) {
		// Multiplies by the scale before rounding, so xScale 1.5 turns 10 into 15.
		return round(xScale * value);
	}

	private int scaleYValue(int value) {
		return round(yScale * value);
	}

	@Override
	public int getTextWidthWithRotation(char[] charArray, int start, int len, int dir) {
		return scaleXValue(bufferedDC.getTextWidthWithRotation(charArray, start, len, dir));
	}

	@Override
	public void dispose() {
		// After this, target and bufferedDC are null, so methods that use them must not be called
		// again.
		super.dispose();
		target = null;
		if (bufferedDC != null) {
			bufferedDC.dispose();
			bufferedDC = null;
		}
	}

	// DrawingContext property overrides.
	@Override
	public boolean isPrinting() {
		return target.isPrinting();
	}

	@Override
	public boolean canRotateText() {
		return target.canRotateText();
	}

	@Override
	public PanePainter getTransform() {
		return target.getTransform();
	}
	
	@Override
	public PanePainter setTransform(PanePainter transform) {
		return target.setTransform(transform);
	}

	@Override
	public float getOpacity() {
		return target.getOpacity();
	}

	@Override
	public float setOpacity(float opacity) {
		return target.setOpacity(opacity);
	}

	@Override
	public short getAntialiasing() {
		return target.getAntialiasing();
	}

	@Override
	public short setAntialiasing(short value) {
		return target.setAntialiasing(value);
	}
	
	@Override
	public void fillPieSlice(double twipsX, double twipsY, double twipsWidth, double twipsHeight, double radStartAngle, double radAngle) {
		applyFill();
		// Pie slices use unrounded target coordinates from toTargetX/Y and targetWidth/Height.
		target.fillPieSlice(toTargetX(twipsX), toTargetY(twipsY), targetWidth(twipsX, twipsWidth)
				, targetHeight(twipsY, twipsHeight), radStartAngle, radAngle);
	}

	@Override
	public void framePieSlice(double twipsX, double twipsY, double twipsWidth, double twipsHeight, double radStartAngle, double radAngle) {
		applyPen();
		target.framePieSlice(toTargetX(twipsX), toTargetY(twipsY), targetWidth(twipsX, twipsWidth)
				, targetHeight(twipsY, twipsHeight), radStartAngle, radAngle);
	}

	@Override
	public void pieSlice(double twipsX, double twipsY, double twipsWidth, double twipsHeight, double radStartAngle, double radAngle) {
		applyFill();
		applyPen();
		target.pieSlice(toTargetX(twipsX), toTargetY(twipsY), targetWidth(twipsX, twipsWidth)
				, targetHeight(twipsY, twipsHeight), radStartAngle, radAngle);
	}
	
	@Override
	public void drawImage(ImageHolder image, IntRect fillRect) {
		// Not supported by this context; does nothing.
	}
	
	@Override
	public void drawShape(ShapeGeometry shape, IntRect fillRect) {
		// Not supported by this context; does nothing.
	}
	
	@Override
	public void fillShape(ShapeGeometry shape, IntRect bounds) {
		// Not supported by this context; does nothing.
	}
	
	@Override
	public void drawImage(ImageProvider provider, IntRect fillRect) {
		// Not supported by this context; does nothing.
	}
	
	@Override
	public void drawIcon(IconProvider provider, int twipsX, int twipsY) {
		// With assertions on this throws AssertionError; with them off it does nothing.
		assert(false);
	}
	
	@Override
	public int getLineOffsetX(Pen pen) {
		// Lines with an even, non-zero device width need no offset.
		int size = twips2DrawX(pen.getWeight());
		
		// Example: a pen weight that converts to 2 pixels gives 0; 3 pixels or 0 gives offsetX.
		return size > 0 && (size % 2) == 0 ? 0 : offsetX;
	}
	
	@Override
	public int getLineOffsetY(Pen pen) {
		int size = twips2DrawY(pen.getWeight());
		
		return size > 0 && (size % 2) == 0 ? 0 : offsetY;
	}
	
	@Override
	public int getPercentOfTextHeight(int p, boolean round_) {
		// The percentage is taken of the unscaled buffered height, and the result is then scaled.
		return scaleYValue(percentOf(bufferedDC.getTextHeight(), p, round_));
	}
	
	@Override
	public int getPercentOfTextAscent(int p, boolean round_) {
		return scaleYValue(percentOf(bufferedDC.getTextAscent(), p, round_));
	}

	private int originXOffset(int twipsLeft) {
		// Converts a left edge to target pixels with the origin added, back to this renderer's
		// units, then removes the origin, giving the edge snapped to a target pixel.
		return draw2DeviceX(toDeviceX(twipsLeft)) - originX;
	}

	private int originYOffset(int twipsTop) {
		return draw2DeviceY(toDeviceY(twipsTop)) - originY;
	}

	public int getCenterX(int twipsLeft, int twipsWidth, boolean clipped, int sign) {
		twipsWidth = deviceWidth(twipsLeft, twipsWidth);
		// Halves the target-pixel width and maps the half back; when clipped is false integer
		// division truncates, so 7 pixels gives 3. sign -1 steps back from a center, which
		// getLeftFromCenter uses.
		return originXOffset(twipsLeft) + sign * (draw2DeviceX(clipped ? round(twipsWidth / 2.0) : twipsWidth / 2));
	}
	
	public int getCenterY(int twipsTop, int twipsHeight, boolean clipped, int sign) {
		twipsHeight = deviceHeight(twipsTop, twipsHeight);
		return originYOffset(twipsTop) + sign * (draw2DeviceY(clipped ? round(twipsHeight / 2.0) : twipsHeight / 2));
	}

	@Override
	public int getCenterX(int twipsLeft, int twipsWidth, boolean clipped) {
		return getCenterX(twipsLeft, twipsWidth, clipped, 1);
	}
	
	@Override
	public int getCenterY(int twipsTop, int twipsHeight, boolean clipped) {
		return getCenterY(twipsTop, twipsHeight, clipped, 1);
	}

	@Override
	public int getLeftFromCenter(int twipsCenterX, int twipsWidth, boolean clipped) {
		return getCenterX(twipsCenterX, twipsWidth, clipped, -1);
	}
	
	@Override
	public int getTopFromCenter(int twipsCenterY, int twipsHeight, boolean clipped) {
		return getCenterY(twipsCenterY, twipsHeight, clipped, -1);
	}
	
	@Override
	public int twips2DrawX(int twipsX) {
		return target.twips2DeviceX(twipsX);
	}
	
	public int twips2DrawY(int twipsY) {
		return target.twips2DeviceY(twipsY);
	}
	
	public double device2DrawX(double twipsX) {
		// Maps this renderer's device units to target pixels; draw2DeviceX is the opposite
		// direction.
		return target.twips2DeviceX(super.device2TwipsX(twipsX));
	}
	
	@Override
	public int device2DrawX(int dev) {
		return round(device2DrawX((double)dev));
	}

	public double draw2DeviceX(double winX) {
		return super.twips2DeviceX(target.device2TwipsX(winX));
	}

	@Override
	public int draw2DeviceX(int winX) {
		// An input of exactly 1 returns the cached offsetX instead of converting again.
		return winX != 1 ? round(draw2DeviceX((double)winX)) : offsetX;
	}

	public double draw2DeviceY(double winY) {
		return super.twips2DeviceY(target.device2TwipsY(winY));
	}

	@Override
	public int draw2DeviceY(int winY) {
		return winY != 1 ? round(draw2DeviceY((double)winY)) : offsetY;
	}
	
	/**
	 * Coordinates are converted to target pixels before being passed to the target.
	 */
	@Override
	public void clip(int[] twipsXs, int[] twipsYs, int n) {
		target.clip(toDeviceXs(twipsXs), toDeviceYs(twipsYs), n);
	}
	
}
