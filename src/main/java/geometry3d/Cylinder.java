/*
 * Models a round solid as a bottom rim, a top rim and a ring of four-sided side facets, alongside
 * a Box with the same bounds. set lays out the Box first and places the rim points. It then
 * projects the facets and rebuilds the visible side list and three cached device outlines. Hit
 * testing, view distance and non-resident outlines go through the Box, so set must run before
 * them. Drawing fills the visible sides, traces rim and silhouette edges with the pen, then draws
 * the end facets.
 */
package geometry3d;

import app.richtext.Polygon;
import sheet.core.CopyContext;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class Cylinder extends Solid {
	/**
	 * Box over the same bounds, used for coarse hit testing, depth ordering and non-resident
	 * outlines.
	 */
	private Box cube;
	/**
	 * Cached device outlines; each is null when its part is hidden or has too few points, and the
	 * getters then fall back.
	 */
	private Polygon frontPolygon, topPolygon, bottomPolygon;
	/**
	 * Side facets that were viewable with a non-empty device bound at the last set; drawFacets
	 * paints only these.
	 */
	private ObjectArray2 visibleFacets = new ObjectArray2(Facet.class);

	public Cylinder() {
		super();
		cube = new Box();
	}

	public ResettableCopyable newInstance(CopyContext context) {
		throw new UnsupportedOperationException();
	}

	public void copy(ValueComparable original, CopyContext context) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Depth ordering uses the Box's corners, not the rim points.
	 */
	public void calculateViewDistance(RenderContext context, short whichDistance) {
		cube.calculateViewDistance(context, whichDistance);
		this.viewDistance = cube.viewDistance;
	}

	public boolean contains(int x, int y) {
		// The Box test rejects points outside the bounds before Solid's own test runs.
		if (cube.contains(x, y)) {
			return super.contains(x, y);
		}
		return false;
	}

	public void drawPrimary(RenderContext context) {
		context.setMaterial(material);
		drawFacets(context);
		context.drawFacet(getBottomFacet());
		context.drawFacet(getTopFacet());
	}

	public Facet getBottomFacet() {
		return getFacet(0);
	}

	/**
	 * resident asks for the cached outline, falling back to Solid's; otherwise the Box's outline
	 * is returned.
	 */
	public Polygon getBottomDevicePolygon(boolean resident) {
		if (resident) {
			if (bottomPolygon != null) {
				return bottomPolygon;
			}
			return super.getBottomDevicePolygon(resident);
		}
		return cube.getBottomDevicePolygon(resident);
	}

	public Box getCube() {
		return cube;
	}

	/**
	 * Unlike top and bottom, front has no Solid fallback: without a cached outline it returns the
	 * Box's.
	 */
	public Polygon getFrontDevicePolygon(boolean resident) {
		if (resident && frontPolygon != null) {
			return frontPolygon;
		}
		return cube.getFrontDevicePolygon(resident);
	}

	public Facet getTopFacet() {
		return getFacet(1);
	}

	public Polygon getTopDevicePolygon(boolean resident) {
		if (resident) {
			if (topPolygon != null) {
				return topPolygon;
			}
			return super.getTopDevicePolygon(resident);
		}
		return cube.getTopDevicePolygon(resident);
	}

	public short getType() {
		return 2;
	}

	/**
	 * Facet 0 is the bottom rim, facet 1 the top rim and facets 2 onward the sides, so the facet
	 * count must equal the rim vertex count plus 2.
	 */
	public void set(RenderContext context, float left, float right, float front, float back, float bottom, float top, float topScale, float bottomScale, boolean leftRight, boolean partial, boolean closeTop) {
		cube.set(context, left, right, front, back, bottom, top);
		float centerX = (left + right) / 2;
		float centerY = (front + back) / 2;
		float centerZ = (bottom + top) / 2;
		float deltaX = Math.abs(right - left) / 2;
		// With deltaY and deltaZ negated, angle 0 sits at +x (or at the smaller y) and a quarter
		// turn at the smaller z.
		float deltaY = -Math.abs(back - front) / 2;
		float deltaZ = -Math.abs(top - bottom) / 2;
		Facet topFacet = getTopFacet();
		Facet bottomFacet = getBottomFacet();
		int sideCount = topFacet.getVertexCount();
		// The step is 2π / sideCount; with 4 rim points, i = 1 gives angle π/2 and sin 1, so
		// offsetZ is the negative half-height and topZ = centerZ - halfHeight * topScale.
		double angle = Math.PI / sideCount * 2;
		for (int i = 0; i < sideCount; i++) {
			double angleRad = i * angle;
			float offsetZ = (float) Math.sin(angleRad) * deltaZ;
			float topZ = centerZ + offsetZ * topScale;
			// Side edges use +offsetZ * bottomScale at the bottom end, while the bottom facet uses
			// the mirrored -offsetZ * bottomScale.
			float topBottomZ = centerZ + offsetZ * bottomScale;
			float bottomBottomZ = centerZ - offsetZ * bottomScale;
			float allLeft, allFront, allRight, allBack;
			// leftRight runs the axis along y, with the top rim at y = back, the bottom rim at y =
			// front and circles in x and z; otherwise the axis runs along x, with the top rim at x
			// = right and the bottom rim at x = left.
			if (leftRight) {
				float offsetX = (float) Math.cos(angleRad) * deltaX;
				allLeft = centerX + offsetX * topScale;
				allFront = back;
				allRight = centerX + offsetX * bottomScale;
				allBack = front;
			} else {
				float offsetY = (float) Math.cos(angleRad) * deltaY;
				allLeft = right;
				allFront = centerY + offsetY * topScale;
				allRight = left;
				allBack = centerY + offsetY * bottomScale;
			}
			topFacet.setVertex(i, allLeft, allFront, topZ);
			bottomFacet.setVertex(i, allRight, allBack, bottomBottomZ);
			// Side facet i + 2 starts at rim point i (vertices 0 and 3) and the facet before it
			// ends there (vertices 1 and 2); for i = 0 that is the last facet, which closes the
			// ring.
			Facet sideFacet = getFacet(i + 2);
			sideFacet.setVertex(0, allRight, allBack, topBottomZ);
			sideFacet.setVertex(3, allLeft, allFront, topZ);
			if (i != 0) {
				sideFacet = getFacet(i + 1);
			} else {
				sideFacet = getFacet(getFacetCount() - 1);
			}
			sideFacet.setVertex(1, allRight, allBack, topBottomZ);
			sideFacet.setVertex(2, allLeft, allFront, topZ);
		}
		// Projection must come before the outline updates, which read each facet's viewable flag
		// and device polygon.
		calculateViewDistance(context, partial, closeTop);
		updateFrontPolygon();
		updateFacetPolygon(topFacet);
		updateFacetPolygon(bottomFacet);
	}

	private void updateFacetPolygon(Facet facet) {
		boolean topFacet = facet == getTopFacet();
		// Only rims with more than 8 points get a cached outline, read from points 0, 12, 24 and
		// 36 of the projected polygon.
		if (facet.isViewable() && facet.getVertexCount() > 8) {
			Polygon polygon = facet.getPolygon();
			Polygon devicePolygon;
			if (topFacet) {
				if (topPolygon == null) {
					topPolygon = new Polygon();
				}
				devicePolygon = topPolygon;
			} else {
				if (bottomPolygon == null) {
					bottomPolygon = new Polygon();
				}
				devicePolygon = bottomPolygon;
			}
			// Outline through four points spread around the rim
			devicePolygon.npoints = 0;
			devicePolygon.addPoint(polygon.xpoints[0], polygon.ypoints[0]);
			devicePolygon.addPoint(polygon.xpoints[12], polygon.ypoints[12]);
			devicePolygon.addPoint(polygon.xpoints[24], polygon.ypoints[24]);
			devicePolygon.addPoint(polygon.xpoints[36], polygon.ypoints[36]);
		} else {
			// A hidden or coarse rim clears its cache so the getters fall back.
			if (topFacet) {
				topPolygon = null;
			} else {
				bottomPolygon = null;
			}
		}
	}

	private void updateFrontPolygon() {
		Polygon firstPolygon = null;
		Polygon polygon1 = null;
		Polygon lastPolygon = null;
		// visibleFacets is started afresh and filled with add in this method.
		visibleFacets = new ObjectArray2(Facet.class);
		visibleFacets.preAllocate(24);
		// Runs of consecutive viewable sides are tracked: firstPolygon is the start of the latest
		// run, and lastPolygon is the end of the latest run cut off by a hidden side, or of the
		// final run if none was cut off. Example: sides A B viewable, C D hidden, E F viewable
		// gives first = E and last = B, an outline wrapping through the ring's seam.
		for (int i = firstSideIndex(); i < getFacetCount(); i++) {
			Facet facet = getFacet(i);
			if (facet.isViewable()) {
				Polygon polygon = facet.getPolygon();
				if (polygon1 == null) {
					firstPolygon = polygon;
				}
				polygon1 = polygon;
				// Viewable sides with an empty device bound still shape the outline but are not
				// drawn.
				if (!polygon.getBounds().isEmpty()) {
					visibleFacets.add(facet);
				}
			} else {
				if (polygon1 != null) {
					lastPolygon = polygon1;
				}
				polygon1 = null;
			}
		}
		if (firstPolygon != null) {
			if (lastPolygon == null) {
				lastPolygon = polygon1;
			}
			if (frontPolygon == null) {
				frontPolygon = new Polygon();
			}
			frontPolygon.npoints = 0;
			// The outline joins the first side's vertices 0 and 3 with the last side's vertices 1
			// and 2, so its edges 0-3 and 1-2 are the two silhouette lines.
			frontPolygon.addPoint(firstPolygon.xpoints[0], firstPolygon.ypoints[0]);
			frontPolygon.addPoint(lastPolygon.xpoints[1], lastPolygon.ypoints[1]);
			frontPolygon.addPoint(lastPolygon.xpoints[2], lastPolygon.ypoints[2]);
			frontPolygon.addPoint(firstPolygon.xpoints[3], firstPolygon.ypoints[3]);
		} else {
			frontPolygon = null;
		}
	}

	private void drawFacets(RenderContext renderer) {
		short antialiasing = renderer.getAntialiasing();
		// Sides are filled with antialiasing off; the saved setting is restored before the
		// silhouette edges are drawn.
		renderer.setAntialiasing((short) 0);
		if (!material.getPen().isNull()) {
			// Fills go first with the pen off, so the borders between adjoining sides are not
			// outlined.
			renderer.useNullPen();
			int count = visibleFacetCount();
			for (int i = 0; i < count; i++) {
				Facet facet = visibleFacet(i);
				renderer.drawFacet(facet);
			}
			material.applyPen(renderer);
			// Edge 3-2 of each side lies on the top rim and edge 0-1 on the bottom rim; each is
			// traced only when that end facet is hidden.
			boolean topEdgeCheck = !getTopFacet().isViewable();
			boolean bottomEdgeCheck = !getBottomFacet().isViewable();
			for (int j = 0; j < count; j++) {
				Facet facet = visibleFacet(j);
				Polygon facetPolygon = facet.getPolygon();
				if (topEdgeCheck) {
					renderer.drawEdge32(facetPolygon);
				}
				if (bottomEdgeCheck) {
					renderer.drawEdge01(facetPolygon);
				}
			}
			renderer.setAntialiasing(antialiasing);
			if (frontPolygon != null) {
				renderer.drawEdge03(frontPolygon);
				renderer.drawEdge12(frontPolygon);
			}
		} else {
			int size = visibleFacets.getSize();
			for (int i = 0; i < size; i++) {
				Facet facet = visibleFacet(i);
				renderer.drawFacet(facet);
			}
			renderer.setAntialiasing(antialiasing);
		}
	}

	private int firstSideIndex() {
		return 2;
	}

	private int visibleFacetCount() {
		return visibleFacets.getSize();
	}

	private Facet visibleFacet(int index) {
		return (Facet) visibleFacets.getObject(index);
	}

	/**
	 * Same as Box's: project, then hide the top facet for partial and the bottom facet for
	 * topBottom.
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
