package geometry3d;

/**
 * An axis-aligned box given by its minimum and maximum corners.
 */
public class BoundingBox {
	/**
	 * add only grows from the current corners. Set both corners first, for example to the first
	 * point, or the starting corners stay inside the box.
	 */
	private final Vertex3 min = new Vertex3();
	private final Vertex3 max = new Vertex3();

	public BoundingBox() {
	}

	public Vertex3 getMin() {
		return min;
	}

	public Vertex3 getMax() {
		return max;
	}

	public void setMin(float x, float y, float z) {
		min.set(x, y, z);
	}

	public void setMax(float x, float y, float z) {
		max.set(x, y, z);
	}

	/** Grows the box to take in the point. */
	public void add(Vertex3 p) {
		min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
		max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
	}

	public boolean contains(Vertex3 p) {
		// Points on the faces count as inside.
		return p.x >= min.x && p.x <= max.x && p.y >= min.y && p.y <= max.y && p.z >= min.z && p.z <= max.z;
	}
}
