package geometry3d;

import app.richtext.Polygon;

/**
 * A flat face of a solid: its vertices in world space (a vertex object may be shared with
 * neighbouring faces), the device polygon they project to, and whether it faces the viewer.
 */
public class Facet {
	private final Vertex3[] vertices;
	private final Polygon polygon = new Polygon();
	private boolean viewable = true;
	private float viewDistance;
	private final Vertex3 normal = new Vertex3();

	public Facet(int vertexCount) {
		vertices = new Vertex3[vertexCount];
		for (int i = 0; i < vertexCount; i++)
			vertices[i] = new Vertex3();
	}

	public int getVertexCount() {
		return vertices.length;
	}

	public Vertex3 getVertex(int index) {
		return vertices[index];
	}

	/** Moves the vertex object at index, so faces sharing it move too. */
	public void setVertex(int index, float x, float y, float z) {
		vertices[index].set(x, y, z);
	}

	/** Makes the face use the given vertex object at index. */
	public void setVertex(int index, Vertex3 vertex) {
		vertices[index] = vertex;
	}

	public boolean isViewable() {
		return viewable;
	}

	public void setViewable(boolean viewable) {
		this.viewable = viewable;
	}

	public Polygon getPolygon() {
		return polygon;
	}

	public float getViewDistance() {
		return viewDistance;
	}

	/** The centre of the vertices, in world space. */
	void getCenter(Vertex3 center) {
		float x = 0, y = 0, z = 0;
		for (Vertex3 v : vertices) {
			x += v.x;
			y += v.y;
			z += v.z;
		}
		// With no vertices the centre is the origin rather than NaN.
		int n = Math.max(1, vertices.length);
		center.set(x / n, y / n, z / n);
	}

	/**
	 * The normal in view space, pointing away from the given inside point (the centre of the solid)
	 * when one is known; of length 1 when unit is set.
	 */
	Vertex3 computeNormal(RenderContext context, Vertex3 inside, boolean unit) {
		Transform3 t = context.getTransform();
		Vertex3[] p = new Vertex3[vertices.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = new Vertex3(vertices[i]);
			// toView works on the copy, so the shared world vertices are left as they are.
			t.toView(p[i]);
		}
		// Newell's method: robust for any planar polygon, also with repeated vertices
		float nx = 0, ny = 0, nz = 0;
		for (int i = 0; i < p.length; i++) {
			// The last vertex pairs with the first. For the square (0,0,0) (1,0,0) (1,1,0)
			// (0,1,0), nz = 2, twice the area.
			Vertex3 a = p[i], b = p[(i + 1) % p.length];
			nx += (a.y - b.y) * (a.z + b.z);
			ny += (a.z - b.z) * (a.x + b.x);
			nz += (a.x - b.x) * (a.y + b.y);
		}
		// The field itself is returned, so a caller holding it sees the next call's result.
		normal.set(nx, ny, nz);
		if (inside != null) {
			Vertex3 c = new Vertex3();
			getCenter(c);
			t.toView(c);
			Vertex3 in = new Vertex3(inside);
			t.toView(in);
			Vertex3 out = new Vertex3(c.x - in.x, c.y - in.y, c.z - in.z);
			// The normal is flipped when it points from the centre of the face towards the inside
			// point.
			if (normal.dot(out) < 0)
				normal.set(-nx, -ny, -nz);
		}
		if (unit)
			normal.normalize();
		return normal;
	}

	/** The unit normal in view space, facing away from the solid. */
	public Vertex3 getNormal(RenderContext context, boolean unit) {
		// A zero-length normal is taken as not yet computed. It is then recomputed without an
		// inside point, so its direction is not checked.
		return normal.length() == 0 ? computeNormal(context, null, unit) : normalized(unit);
	}

	private Vertex3 normalized(boolean unit) {
		Vertex3 n = new Vertex3(normal);
		if (unit)
			n.normalize();
		return n;
	}

	/**
	 * Projects the vertices to the device polygon, takes the mean view distance, and sets the face
	 * viewable when its outward normal points towards the eye.
	 */
	public void toDevice(RenderContext context, Vertex3 inside) {
		polygon.reset();
		float distance = 0;
		for (Vertex3 v : vertices) {
			Vertex3 d = context.toDevice(v);
			polygon.addPoint(Math.round(d.x), Math.round(d.y));
			distance += context.viewDistance(v);
		}
		viewDistance = distance / Math.max(1, vertices.length);
		Vertex3 n = computeNormal(context, inside, false);
		// A degenerate face, with all its points on one line, is never viewable.
		if (n.length() == 0) {
			viewable = false;
			return;
		}
		Vertex3 c = new Vertex3();
		getCenter(c);
		context.getTransform().toView(c);
		// the eye is at the origin of view space
		viewable = context.getTransform().isPerspective()
			? -(c.x * n.x + c.y * n.y + c.z * n.z) > 0
			: n.z > 0;
	}
}
