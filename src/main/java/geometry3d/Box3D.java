package geometry3d;

import app.richtext.Polygon;

/**
 * A box whose device outlines can be kept, moved and drawn inverted, as feedback while a
 * 3D plot is dragged.
 */
public class Box3D extends Box {

	public Box3D() {
	}

	/** Takes the device polygons and visibility of the other box's facets. */
	public void copyFacetDevicePolygons(Box3D other) {
		// Both boxes must have this box's facet count. The points are copied, not shared.
		for (int i = 0; i < getFacetCount(); i++) {
			Facet from = other.getFacet(i);
			Facet to = getFacet(i);
			Polygon p = to.getPolygon();
			p.reset();
			Polygon q = from.getPolygon();
			for (int k = 0; k < q.npoints; k++)
				p.addPoint(q.xpoints[k], q.ypoints[k]);
			to.setViewable(from.isViewable());
		}
	}

	/** Moves every device polygon by dx, dy. */
	public void translateFacetDevicePolygons(int dx, int dy) {
		for (int i = 0; i < getFacetCount(); i++)
			getFacet(i).getPolygon().translate(dx, dy);
	}

	/** Draws the outlines of the facing facets in XOR mode, so drawing twice erases them. */
	public void invert(RenderContext context) {
		context.useXORMode();
		context.useNullFill();
		for (int i = 0; i < getFacetCount(); i++) {
			Facet f = getFacet(i);
			if (f.isViewable()) {
				Polygon p = f.getPolygon();
				// Facets of fewer than four points are skipped. Only the edges among the first
				// four points are drawn.
				if (p.npoints >= 4) {
					context.drawEdge01(p);
					context.drawEdge12(p);
					context.drawEdge32(p);
					context.drawEdge03(p);
				}
			}
		}
		// Turned back so that later drawing is not XOR drawing.
		context.usePaintMode();
	}
}
