/*
 * Models a six-faced solid whose eight corners are laid out by the set overloads and projected for
 * drawing through a RenderContext. The short set forms expand into the eight-corner form. That
 * form can narrow one end, writes the front and back facets, builds the other four facets from
 * those corners, then projects and hides facets. View distance is measured over chosen corners for
 * depth ordering. The three draw methods paint every facet with the material's fill and pen, with
 * fill only, or with pen only; copying is unsupported.
 */
package geometry3d;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class Box extends Solid {

	public Box() {
		// Facets 0 to 5 are front, back, left, right, top and bottom, as the getters below index
		// them.
		super(6);
	}

	/**
	 * Both copy entry points throw, so a Box cannot be duplicated through the CopyContext
	 * mechanism.
	 */
	public ResettableCopyable newInstance(CopyContext cc) {
		throw new UnsupportedOperationException();
	}

	public void copy(ValueComparable original, CopyContext cc) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The result goes to viewDistance: 1 gives the farthest of all eight corners, 2 the nearest, 3
	 * the farthest of the top facet's four corners, and any other value the distance of the
	 * center.
	 */
	public void calculateViewDistance(RenderContext context, short whichDistance) {
		float distance;

		switch (whichDistance) {
		case 1:
			Facet front = getFrontFacet();
			Facet back = getBackFacet();
			viewDistance = Float.NEGATIVE_INFINITY;
			// Front and back are walked with one index, which relies on both having the same
			// vertex count.
			for (int i = 0, sz = front.getVertexCount(); i < sz; i++) {
				distance = context.viewDistance(front.getVertex(i));
				viewDistance = Math.max(viewDistance, distance);
				distance = context.viewDistance(back.getVertex(i));
				viewDistance = Math.max(viewDistance, distance);
			}
			break;
		case 2:
			front = getFrontFacet();
			back = getBackFacet();
			viewDistance = Float.POSITIVE_INFINITY;
			for (int i = 0, sz = front.getVertexCount(); i < sz; i++) {
				distance = context.viewDistance(front.getVertex(i));
				viewDistance = Math.min(viewDistance, distance);
				distance = context.viewDistance(back.getVertex(i));
				viewDistance = Math.min(viewDistance, distance);
			}
			break;
		case 3:
			Facet top = getTopFacet();
			viewDistance = Float.NEGATIVE_INFINITY;
			for (int i = 0, sz = top.getVertexCount(); i < sz; i++) {
				distance = context.viewDistance(top.getVertex(i));
				viewDistance = Math.max(viewDistance, distance);
			}
			break;
		default:
			// The center is written into the context's scratch point 0, which viewDistance then
			// rewrites with the same values.
			Vertex3 point = context.getGlobalPoint(0);
			setCenter(point);
			viewDistance = context.viewDistance(point);
			break;
		}
	}

	public void drawPrimary(RenderContext context) {
		context.setMaterial(material);
		// RenderContext.drawFacet skips facets whose viewable flag is cleared, such as a top
		// hidden by a partial set.
		for (int i = 0, sz = getFacetCount(); i < sz; i++) {
			Facet facet = getFacet(i);
			context.drawFacet(facet);
		}
	}

	public void drawFill(RenderContext context) {
		context.setMaterial(material);
		// setMaterial applies both fill and pen, so the pen is switched off afterwards to paint
		// fills only.
		context.useNullPen();
		for (int i = 0, sz = getFacetCount(); i < sz; i++) {
			Facet facet = getFacet(i);
			context.drawFacet(facet);
		}
	}

	public void drawPen(RenderContext context) {
		context.setMaterial(material);
		// The fill is dropped after setMaterial, so only the pen outlines are drawn.
		context.useNullFill();
		for (int i = 0, sz = getFacetCount(); i < sz; i++) {
			Facet facet = getFacet(i);
			context.drawFacet(facet);
		}
	}

	public Facet getBackFacet() {
		return getFacet(1);
	}

	public Facet getBottomFacet() {
		return getFacet(5);
	}

	public Facet getFrontFacet() {
		return getFacet(0);
	}

	public Facet getLeftFacet() {
		return getFacet(2);
	}

	public Facet getRightFacet() {
		return getFacet(3);
	}

	public Facet getTopFacet() {
		return getFacet(4);
	}

	public short getType() {
		return 1;
	}

	public void set(RenderContext context, BoundingBox box) {
		// Min and max map to left/right, top/bottom and low/high, so min.y feeds the top argument.
		Vertex3 min = box.getMin();
		Vertex3 max = box.getMax();
		set(context, min.x, max.x, min.y, max.y, min.z, max.z);
	}

	public void set(RenderContext context, float left, float right, float top, float bottom, float low, float high) {
		set(context, left, right, top, bottom, low, high, 1, 1, true, false, false);
	}

	/**
	 * Expands the six bounds into eight corners: 0 to 3 lie at z = high, going (left,top),
	 * (right,top), (right,bottom), (left,bottom), and 4 to 7 lie at z = low, going (right,top),
	 * (left,top), (left,bottom), (right,bottom).
	 */
	public void set(RenderContext context, float left, float right, float top, float bottom, float low, float high, float topScale, float bottomScale, boolean leftRight, boolean partial, boolean closeTop) {
		set(context, left, top, high, right, top, high, right, bottom, high, left, bottom, high, right, top, low, left, top, low, left, bottom, low, right, bottom, low, topScale, bottomScale, leftRight, partial, closeTop);
	}

	public void set(RenderContext context, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, float x5, float y5, float z5, float x6, float y6, float z6, float x7, float y7, float z7, float topScale, float bottomScale, boolean leftRight, boolean partial,
			boolean closeTop) {
		// A scale below 1 narrows the box towards one end
		if (topScale < 1 || bottomScale < 1) {
			// Center and half-sizes come from the unscaled corners 0 and 1 (x), 0 and 3 (y), 0 and
			// 5 (z); when both scales are below 1, only topScale is applied.
			float centerX = (x0 + x1) / 2;
			float centerY = (y0 + y3) / 2;
			float centerZ = (z0 + z5) / 2;
			float deltaX = Math.abs(x1 - x0) / 2;
			float deltaY = Math.abs(y3 - y0) / 2;
			float deltaZ = Math.abs(z5 - z0) / 2;
			// topScale pulls corners 2, 3, 6 and 7 (the y = bottom end) towards the center when
			// leftRight, otherwise corners 1, 2, 4 and 7 (the x = right end). Example: x from 0 to
			// 10 with topScale 0.5 gives center 5 and half-width 2.5, so x3 = x6 = 2.5 and x2 = x7
			// = 7.5.
			if (topScale < 1) {
				deltaZ *= topScale;
				if (leftRight) {
					deltaX *= topScale;
					x3 = x6 = centerX - deltaX;
					x2 = x7 = centerX + deltaX;
					z2 = z3 = centerZ + deltaZ;
					z6 = z7 = centerZ - deltaZ;
				} else {
					deltaY *= topScale;
					y1 = y4 = centerY - deltaY;
					y2 = y7 = centerY + deltaY;
					z1 = z2 = centerZ + deltaZ;
					z4 = z7 = centerZ - deltaZ;
				}
			} else {
				// bottomScale narrows the opposite end: corners 0, 1, 4 and 5 (y = top) when
				// leftRight, else corners 0, 3, 5 and 6 (x = left).
				deltaZ *= bottomScale;
				if (leftRight) {
					deltaX *= bottomScale;
					x0 = x5 = centerX - deltaX;
					x1 = x4 = centerX + deltaX;
					z0 = z1 = centerZ + deltaZ;
					z4 = z5 = centerZ - deltaZ;
				} else {
					deltaY *= bottomScale;
					y0 = y5 = centerY - deltaY;
					y3 = y6 = centerY + deltaY;
					z0 = z3 = centerZ + deltaZ;
					z5 = z6 = centerZ - deltaZ;
				}
			}
		}
		Facet front = getFrontFacet();
		front.setVertex(0, x0, y0, z0);
		front.setVertex(1, x1, y1, z1);
		front.setVertex(2, x2, y2, z2);
		front.setVertex(3, x3, y3, z3);
		Facet back = getBackFacet();
		back.setVertex(0, x4, y4, z4);
		back.setVertex(1, x5, y5, z5);
		back.setVertex(2, x6, y6, z6);
		back.setVertex(3, x7, y7, z7);
		// The side, top and bottom facets are built from the front and back corners only after
		// those are set, so they carry any narrowing above.
		Vertex3 vertex0 = front.getVertex(0);
		Vertex3 vertex1 = front.getVertex(1);
		Vertex3 vertex2 = front.getVertex(2);
		Vertex3 vertex3 = front.getVertex(3);
		Vertex3 vertex4 = back.getVertex(0);
		Vertex3 vertex5 = back.getVertex(1);
		Vertex3 vertex6 = back.getVertex(2);
		Vertex3 vertex7 = back.getVertex(3);
		Facet left = getLeftFacet();
		left.setVertex(0, vertex5);
		left.setVertex(1, vertex0);
		left.setVertex(2, vertex3);
		left.setVertex(3, vertex6);
		Facet right = getRightFacet();
		right.setVertex(0, vertex1);
		right.setVertex(1, vertex4);
		right.setVertex(2, vertex7);
		right.setVertex(3, vertex2);
		Facet facet = getTopFacet();
		// The top facet is the y = bottom face (corners 3, 2, 7, 6) and the bottom facet below is
		// the y = top face (corners 5, 4, 1, 0).
		facet.setVertex(0, vertex3);
		facet.setVertex(1, vertex2);
		facet.setVertex(2, vertex7);
		facet.setVertex(3, vertex6);
		Facet bottom = getBottomFacet();
		bottom.setVertex(0, vertex5);
		bottom.setVertex(1, vertex4);
		bottom.setVertex(2, vertex1);
		bottom.setVertex(3, vertex0);
		calculateViewDistance(context, partial, closeTop);
	}

	private void setCenter(Vertex3 point) {
		point.set(getCenterX(), getCenterY(), getCenterZ());
	}

	/**
	 * The center getters average opposite corners: front corners 0 and 2 for x and y, and
	 * left-facet corners 0 and 2 (corners 5 and 3, at low and high z) for z.
	 */
	private float getCenterX() {
		Facet facet = getFrontFacet();
		float leftFront = facet.getVertex(0).x;
		float rightFront = facet.getVertex(2).x;
		return (leftFront + rightFront) / 2;
	}

	private float getCenterY() {
		Facet facet = getFrontFacet();
		float topFront = facet.getVertex(0).y;
		float bottomFront = facet.getVertex(2).y;
		return (topFront + bottomFront) / 2;
	}

	private float getCenterZ() {
		Facet facet = getLeftFacet();
		float topLeft = facet.getVertex(0).z;
		float bottomLeft = facet.getVertex(2).z;
		return (topLeft + bottomLeft) / 2;
	}

	/**
	 * Projects all facets through Solid.toDevice, then hides the top facet when partial and the
	 * bottom facet when topBottom (closeTop from set); the hiding is the last step of set, so it
	 * is what drawing sees.
	 */
	private void calculateViewDistance(RenderContext context, boolean partial, boolean topBottom) {
		super.toDevice(context);
		if (partial) {
			getTopFacet().setViewable(false);
		}
		if (topBottom) {
			getBottomFacet().setViewable(false);
		}
	}
}
