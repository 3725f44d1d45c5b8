package geometry3d;

import app.richtext.Polygon;
import sheet.core.CopyableBase;

/**
 * A closed body made of facets, drawn with one material. Facets are numbered as for a box
 * (front 0, back 1, left 2, right 3, top 4, bottom 5); the round solid made by the no-argument
 * constructor has a bottom cap 0 and a top cap 1 of 48 vertices each, and 48 four-vertex sides.
 */
public abstract class Solid extends CopyableBase implements Drawable3D {
	/** Number of rim vertices of the caps of a round solid. */
	static final int RIM_VERTICES = 48;

	/**
	 * Written by calculateViewDistance and read for sorting; it is 0 until then.
	 */
	protected float viewDistance;
	protected Material material = new Material();
	private final Facet[] facets;
	private final Vertex3 center = new Vertex3();

	/** A solid of facetCount four-vertex facets. */
	protected Solid(int facetCount) {
		// Every facet has four vertices, whatever facetCount is.
		facets = new Facet[facetCount];
		for (int i = 0; i < facetCount; i++)
			facets[i] = new Facet(4);
	}

	/** A round solid: two caps and a ring of sides. */
	protected Solid() {
		// Two caps plus one side per rim edge: 2 + 48 = 50 facets.
		facets = new Facet[2 + RIM_VERTICES];
		facets[0] = new Facet(RIM_VERTICES);
		facets[1] = new Facet(RIM_VERTICES);
		for (int i = 2; i < facets.length; i++)
			facets[i] = new Facet(4);
	}

	public Facet getFacet(int index) {
		return facets[index];
	}

	public int getFacetCount() {
		return facets.length;
	}

	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public float getViewDistance() {
		return viewDistance;
	}

	/** Sets viewDistance for sorting: 1 farthest point, 2 nearest, 3 top, else the centre. */
	public abstract void calculateViewDistance(RenderContext context, short whichDistance);

	/** 1 for a box, 2 for a cylinder. */
	public abstract short getType();

	public abstract void drawPrimary(RenderContext context);

	/** Solids are drawn in one pass. */
	public void drawSecondary(RenderContext context) {
	}

	/** Projects every facet and decides which ones face the viewer. */
	public void toDevice(RenderContext context) {
		// The centre is the mean of all facet vertices, counting a shared vertex once per facet,
		// so each 48-vertex cap of a round solid weighs heavily.
		float x = 0, y = 0, z = 0;
		int n = 0;
		for (Facet f : facets)
			for (int i = 0; i < f.getVertexCount(); i++) {
				Vertex3 v = f.getVertex(i);
				x += v.x;
				y += v.y;
				z += v.z;
				n++;
			}
		// The divisor is at least 1, so a solid without vertices gets centre (0, 0, 0).
		center.set(x / Math.max(1, n), y / Math.max(1, n), z / Math.max(1, n));
		// Facets are projected only after the centre is known, because each one takes it.
		for (Facet f : facets)
			f.toDevice(context, center);
	}

	public boolean isViewable() {
		// One facet facing the viewer is enough to make the solid viewable.
		for (Facet f : facets)
			if (f.isViewable())
				return true;
		return false;
	}

	/** True when a facet facing the viewer covers the device point. */
	public boolean contains(int x, int y) {
		for (Facet f : facets)
			if (f.isViewable() && f.getPolygon().contains(x, y))
				return true;
		return false;
	}

	/**
	 * This uses box numbering. On a round solid, facet 0 is the bottom cap, facet 1 the top cap,
	 * and 2 to 5 are sides.
	 */
	public Facet getFrontFacet() {
		return getFacet(0);
	}

	public Facet getBackFacet() {
		return getFacet(1);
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

	public Facet getBottomFacet() {
		return getFacet(5);
	}

	/** The device outline of a face; resident asks for the outline of this solid itself. */
	public Polygon getFrontDevicePolygon(boolean resident) {
		// resident is not used; the facet's polygon is returned either way.
		return getFrontFacet().getPolygon();
	}

	public Polygon getBackDevicePolygon(boolean resident) {
		return getBackFacet().getPolygon();
	}

	public Polygon getLeftDevicePolygon(boolean resident) {
		return getLeftFacet().getPolygon();
	}

	public Polygon getRightDevicePolygon(boolean resident) {
		return getRightFacet().getPolygon();
	}

	public Polygon getTopDevicePolygon(boolean resident) {
		return getTopFacet().getPolygon();
	}

	public Polygon getBottomDevicePolygon(boolean resident) {
		return getBottomFacet().getPolygon();
	}
}
