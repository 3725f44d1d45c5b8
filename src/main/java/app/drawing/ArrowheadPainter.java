/*
 * Draws the arrowheads at the two ends of a pixel-space line segment and records, for triangle and
 * open arrows, an offset vector along the line for that end. paint picks a shape for each end from
 * the pen's arrowhead kinds. Each shape painter lays its outline out along the positive x axis
 * from the tip, then draws it rotated about the tip by the angle GeometryUtil.getAngle gives from
 * the far end to the tip. Sizes come from the pen's line width and its width and length settings,
 * computed in twips and converted to pixels. One polygon, one scratch pen and lazily made
 * transforms are reused across calls, so pushRotation and restoreTransform must bracket each draw.
 */
package app.drawing;

import sheet.core.CopyableBase;

import app.richtext.Point3;
import app.richtext.Polygon;
import app.richtext.PanePainter;

import app.printing.ChartSetup;

import numerics.GeometryUtil;
import numerics.MathUtil;

public class ArrowheadPainter extends CopyableBase {

   /**
    * Scratch outline shared by the triangle, diamond and open-arrow painters; each resets npoints
    * to 0 before adding points.
    */
   private Polygon arrow = new Polygon();
   /**
    * The getters return these same objects, and every paint zeroes and may refill them, so a
    * caller's reference changes with the next paint.
    */
   private Point3 start = new Point3();
   private Point3 end = new Point3();
   /**
    * Scratch copy of the line pen, so paintOpenArrow can change dashing, cap and join without
    * touching the caller's pen.
    */
   private ShapePen openArrowFormat = new ShapePen();

   private PanePainter rotation;
   private PanePainter combined;
   /**
    * Non-null only between pushRotation and restoreTransform.
    */
   private PanePainter savedTransform;

   public Point3 getLineStartOffset() {
      return start;
   }

   public Point3 getLineEndOffset() {
      return end;
   }

   /**
    * Kinds 1 and 2 are triangles, 2 with a notched back, 3 a diamond, 4 an oval and 5 an open
    * arrow; any other value draws nothing for that end. The end-arrow switch passes the two points
    * swapped, so the tip is always the first pair.
    */
   public void paint(Renderer renderer, ShapePen lineFormat, int pixelsX0, int pixelsY0, int pixelsX1, int pixelsY1) {
      // Reset so an end drawn as an oval, a diamond or nothing reports a zero offset rather than
      // the previous paint's value.
      start.set(0, 0);
      end.set (0, 0);

      switch (lineFormat.getStartArrowhead()) {
         case 1:
            paintTriangle(renderer, lineFormat, pixelsX0, pixelsY0, pixelsX1, pixelsY1, true, false);
            break;

         case 2:
            paintTriangle(renderer, lineFormat, pixelsX0, pixelsY0, pixelsX1, pixelsY1, true, true);
            break;

         case 3:
            paintDiamond(renderer, lineFormat, pixelsX0, pixelsY0, pixelsX1, pixelsY1, true);
            break;

         case 4:
            paintOval(renderer, lineFormat, pixelsX0, pixelsY0, pixelsX1, pixelsY1, true);
            break;

         case 5:
            paintOpenArrow(renderer, lineFormat, pixelsX0, pixelsY0, pixelsX1, pixelsY1, true);
            break;

         default:
            break;
      }

      // draw end arrowhead
      switch (lineFormat.getEndArrowhead()) {
         case 1:
            paintTriangle(renderer, lineFormat, pixelsX1, pixelsY1, pixelsX0, pixelsY0, false, false);
            break;

         case 2:
            paintTriangle(renderer, lineFormat, pixelsX1, pixelsY1, pixelsX0, pixelsY0, false, true);
            break;

         case 3:
            paintDiamond(renderer, lineFormat, pixelsX1, pixelsY1, pixelsX0, pixelsY0, false);
            break;

         case 4:
            paintOval(renderer, lineFormat, pixelsX1, pixelsY1, pixelsX0, pixelsY0, false);
            break;

         case 5:
            paintOpenArrow(renderer, lineFormat, pixelsX1, pixelsY1, pixelsX0, pixelsY0, false);
            break;

         default:
            break;
      }
   }

   /**
    * Four points: the tip, two back corners dx along and halfDY to either side, and an axis point
    * at stealthX. With dx 20, forStealth puts that point at 11, giving a notch; otherwise it sits
    * at 20 and the shape is a plain triangle.
    */
   private void paintTriangle(Renderer renderer, ShapePen lineFormat, int px0, int py0, int px1, int py1, boolean forStart, boolean forStealth) {
      final int dx    = getDeviceLength(renderer, lineFormat, forStart, true);
      final int dy    = getDeviceWidth (renderer, lineFormat, forStart, true);
      final double a     = GeometryUtil.getAngle(px1, py1, px0, py0);
      final int halfDX   = dx / 2;
      final int halfDY   = dy / 2;
      final int stealthX = forStealth ? halfDX + 1: dx;

      arrow.npoints = 0;
      arrow.addPoint(px0     , py0);
      arrow.addPoint(px0 + dx, py0 - halfDY);
      arrow.addPoint(px0 + stealthX, py0);
      arrow.addPoint(px0 + dx, py0 + halfDY);
      pushRotation(renderer, a, px0, py0);
      renderer.setFill(lineFormat.getColor());
      renderer.setPen (lineFormat.getColor());
      renderer.polygon(arrow);
      restoreTransform(renderer);
      updateLineOffset(renderer, a, stealthX, forStart);
   }

   private void paintOpenArrow(Renderer renderer, ShapePen lineFormat, int px0, int py0, int px1, int py1, boolean forStart) {
      final int dsm   = getDeviceLength(renderer, lineFormat, forStart, false);
      final int dam   = getDeviceWidth(renderer, lineFormat, forStart, false);
      final double a  = GeometryUtil.getAngle(px1, py1, px0, py0);
      final int halfDAM = dam / 2;
      final int aX = px0 + dsm;
      final int aY = py0 - halfDAM;
      final int cY = py0 + halfDAM;
      int extraDsm      = 0;
      final int arrowLenD = (int) twipsToPixels(renderer, lineFormat.getWidthTwips());

      // move the tip back so the stroke width does not overshoot the line end
      if (arrowLenD > 1) {
         // Half the stroke width over the sine of the wing's angle, rounded: a 3-pixel stroke with
         // a sine of 0.5 gives (int)(3 / 0.5 / 2 + 0.5) = 3. Strokes of 0 or 1 pixel leave the tip
         // in place.
         extraDsm = (int) (arrowLenD / MathUtil.sin(GeometryUtil.getAngle(px0, py0, aX, aY)) / 2 + 0.5);
      }
      px0 = px0 + extraDsm;

      final int aX1 = px0 + dsm;
      final int bX1 = px0;
      final int bY1 = py0;
      final int cX1 = px0 + dsm;
      arrow.npoints = 0;
      arrow.addPoint(aX1, aY);
      arrow.addPoint(bX1, bY1);
      arrow.addPoint(cX1, cY);
      // Rotate about the original tip, so the shift stays along the line's axis.
      pushRotation(renderer, a, bX1 - extraDsm, bY1);
      openArrowFormat.copy(lineFormat);
      // Forced dashing 0, cap 0 and join 1 replace the line's own values for the wings only.
      openArrowFormat.dashing = 0;
      openArrowFormat.endCapStyle = 0;
      openArrowFormat.joinStyle = 1;
      renderer.setPen(openArrowFormat);
      renderer.polyLine(arrow.xpoints, arrow.ypoints, arrow.npoints);
      restoreTransform(renderer);
      this.updateLineOffset(renderer, a, extraDsm, forStart);
   }

   private void paintOval(Renderer renderer, ShapePen lineFormat, int px0, int py0, int px1, int py1, boolean forStart) {
      // OR with 1 makes each size odd, so the ellipse has equal halves around the tip: 10 becomes
      // 11, halfDX 5, spanning px0 - 5 for 11 pixels.
      int dx = getDeviceLength(renderer, lineFormat, forStart, true) | 1;
      int dy = getDeviceWidth (renderer, lineFormat, forStart, true) | 1;
      double a    = GeometryUtil.getAngle(px1, py1, px0, py0);
      int halfDX  = dx / 2;
      int halfDY  = dy / 2;

      pushRotation(renderer, a, px0, py0);
      renderer.setFill(lineFormat.getColor());
      renderer.setPen(lineFormat.getColor());
      renderer.arc(px0 - halfDX, py0 - halfDY, dx, dy, 0, 360);
      restoreTransform(renderer);
   }

   /**
    * Filled diamond centred on the line end with points halfDX along and halfDY across the axis;
    * odd sizes keep it symmetric, and no line offset is recorded.
    */
   private void paintDiamond(Renderer renderer, ShapePen lineFormat, int px0, int py0, int pixelsX1, int pixelsY1, boolean forStart) {
      int dx = getDeviceLength(renderer, lineFormat, forStart, true) | 1;
      int dy = getDeviceWidth (renderer, lineFormat, forStart, true) | 1;
      double a    = GeometryUtil.getAngle(pixelsX1, pixelsY1, px0, py0);
      int halfDX  = dx / 2;
      int halfDY  = dy / 2;

      arrow.npoints = 0;
      arrow.addPoint(px0 - halfDX, py0);
      arrow.addPoint(px0        , py0 - halfDY);
      arrow.addPoint(px0 + halfDX, py0);
      arrow.addPoint(px0        , py0 + halfDY);
      pushRotation(renderer, a, px0, py0);
      renderer.setFill(lineFormat.getColor());
      renderer.setPen(lineFormat.getColor());
      renderer.polygon(arrow);
      restoreTransform(renderer);
   }

   /**
    * Rotates the point (dsm, 0) about the origin by the shape's angle, giving a vector of length
    * dsm along the arrow's axis; a dsm of 0 or less leaves the zero set by paint.
    */
   private void updateLineOffset(Renderer renderer, double angle, int dsm, boolean forStart) {
      if (dsm > 0) {
         Point3 point = forStart ? start : end;

         point.set(dsm, 0);
         setRotation(renderer, angle, 0, 0);
         rotation.transform(point);
      }
   }

   private void ensureTransforms(Renderer renderer) {
      // Both transforms are made together, so checking one suffices; later renderers reuse
      // transforms from the first renderer's adapter.
      if (combined == null) {
         ChartSetup setup = renderer.getAdapter();

         combined = setup.createTransform();
         rotation = setup.createTransform();
      }
   }

   /**
    * Installs the saved transform concatenated with the rotation, so shape points turn about (x,
    * y) before the existing mapping; a second push without restoreTransform would overwrite
    * savedTransform.
    */
   private void pushRotation(Renderer renderer, double angle, int x, int y) {
      ensureTransforms(renderer);
      savedTransform = renderer.getTransform();
      setRotation(renderer, angle, x, y);
      combined.copy(savedTransform);
      combined.concatenate(rotation);
      renderer.setTransform(combined);
   }

   private void restoreTransform(Renderer renderer) {
      if (savedTransform != null) {
         renderer.setTransform(savedTransform);
         savedTransform = null;
      }
   }

   private void setRotation(Renderer renderer, double angle, int x, int y) {
      ensureTransforms(renderer);
      // Degrees are converted to radians by multiplying by pi / 180.
      rotation.setToRotation( angle * 3.141592653589793 / 180.0, x, y);
   }
   /**
    * Gets the starting or ending arrowhead length in Pixels.
    */
   public int getDeviceLength(Renderer renderer, ShapePen lineFormat, boolean forStart, boolean closedArrow) {
      int widthTwips    = lineFormat.getWidthTwips();
      int engineLength  = forStart ? lineFormat.getStartArrowLength() : lineFormat.getEndArrowLength();
      int len           = closedArrow ? getClosedArrowSize(widthTwips) : getOpenArrowSize(widthTwips);

      // Length setting 0 shrinks to 50% for closed and 80% for open arrows, and 2 enlarges to
      // 175%. A 20-twip line gives a closed base of max(56, 112) = 112 twips, and setting 0 makes
      // it 56.
      switch (engineLength) {
         case 0:
            if (closedArrow) {
               len = 50 * len / 100;
            } else {
               len = 80 * len / 100;
            }
            break;

         case 2:
            len = 175 * len / 100;
            break;

         default:
            break;
      }

      // Round half up to pixels, never below 4.
      len = MathUtil.max(4, (int)(twipsToPixels(renderer, len) + 0.5));

      return len;
   }

   /**
    * Gets the starting or ending arrowhead width in Pixels.
    */
   private int getDeviceWidth(Renderer renderer, ShapePen lineFormat, boolean isStart, boolean isClosed) {
      int  weight    = lineFormat.getWidthTwips();
      int  breadth   = isStart ? lineFormat.getStartArrowWidth() : lineFormat.getEndArrowWidth();
      int  dac   = isClosed ? getClosedArrowSize(weight) : getOpenArrowSize(weight);

      // Setting 0 halves closed arrows only, 2 gives 175%, and any other value widens open arrows
      // to 120%: an open base of 140 twips becomes 168.
      switch (breadth) {
         case 0:
            if (isClosed) {
               dac = 50 * dac / 100;
            }
            break;

         case 2:
            dac = 175 * dac / 100;
            break;

         default:
            if (!isClosed) {
               dac = 120 * dac / 100;
            }
            break;
      }

      dac = MathUtil.max(4, (int)(twipsToPixels(renderer, dac) + 0.5));

      return dac;
   }

   private int getClosedArrowSize(int dimension) {
      int multiplier = 280;

      // 280%
      dimension = MathUtil.max(multiplier * dimension / 100, 112);

      return dimension;   // twip
   }

   private int getOpenArrowSize(int dimension) {
      int multiplier = 280;

      // 280%
      dimension = MathUtil.max(multiplier * dimension / 100, 60);

      return dimension;   // twip
   }

   private double twipsToPixels(Renderer renderer, int twips) {
      // 112 twips with 96 actual pixels and a scale of 100 give 7.47, which getDeviceLength rounds
      // to 7.
      return (double) twips * renderer.getActualPixelsX() * renderer.getScale() / 144000d;
   }

}
