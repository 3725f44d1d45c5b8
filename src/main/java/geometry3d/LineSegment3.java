package geometry3d;

/**
 * A segment between two points; intersections are found in the x-y plane.
 */
public class LineSegment3 {
	private final Vertex3 point1 = new Vertex3();
	private final Vertex3 point2 = new Vertex3();

	public LineSegment3() {
	}

	public Vertex3 getPoint1() {
		return point1;
	}

	public Vertex3 getPoint2() {
		return point2;
	}

	public void set(Vertex3 p1, Vertex3 p2) {
		point1.set(p1);
		point2.set(p2);
	}

	public void set(float x1, float y1, float z1, float x2, float y2, float z2) {
		point1.set(x1, y1, z1);
		point2.set(x2, y2, z2);
	}

	/**
	 * This is the z of the 2D cross product of the two directions. It is zero for parallel
	 * segments and also when either segment has no x-y length.
	 */
	private double cross(LineSegment3 other) {
		double dx1 = point2.x - point1.x, dy1 = point2.y - point1.y;
		double dx2 = other.point2.x - other.point1.x, dy2 = other.point2.y - other.point1.y;
		return dx1 * dy2 - dy1 * dx2;
	}

	/** True when the two segments run in the same or the opposite direction in x-y. */
	public boolean isParallel(LineSegment3 other) {
		// Exact zero test: segments that are only nearly parallel count as crossing.
		return cross(other) == 0;
	}

	/**
	 * Finds where this segment meets the other in x-y; with bounded the point must lie on both
	 * segments, ends included. Parallel segments meet where they overlap: the first point of the
	 * other segment that lies on this one. The z of the result is interpolated along this segment.
	 */
	public boolean intersect(LineSegment3 other, Vertex3 result, boolean bounded) {
		double dx1 = point2.x - point1.x, dy1 = point2.y - point1.y;
		double dx2 = other.point2.x - other.point1.x, dy2 = other.point2.y - other.point1.y;
		double denom = dx1 * dy2 - dy1 * dx2;
		double ox = other.point1.x - point1.x, oy = other.point1.y - point1.y;
		if (denom == 0) {
			// parallel: they meet only when collinear and overlapping
			if (ox * dy1 - oy * dx1 != 0)
				return false;
			// The other segment's ends are tried in order. Without bounded, the first end is
			// always taken.
			Vertex3[] candidates = { other.point1, other.point2 };
			for (Vertex3 c : candidates) {
				double t = param(c);
				if (!bounded || (t >= 0 && t <= 1)) {
					result.set(c.x, c.y, (float) (point1.z + t * (point2.z - point1.z)));
					return true;
				}
			}
			return false;
		}
		// t runs along this segment and u along the other, each 0 at point1 and 1 at point2.
		// Example: (0,0)-(2,0) against (1,-1)-(1,1) gives denom 4, t = 0.5, u = 0.5.
		double t = (ox * dy2 - oy * dx2) / denom;
		double u = (ox * dy1 - oy * dx1) / denom;
		if (bounded && (t < 0 || t > 1 || u < 0 || u > 1))
			return false;
		result.set((float) (point1.x + t * dx1), (float) (point1.y + t * dy1), (float) (point1.z + t * (point2.z - point1.z)));
		return true;
	}

	/** Position of a point on the line of this segment: 0 at point1, 1 at point2. */
	private double param(Vertex3 p) {
		double dx = point2.x - point1.x, dy = point2.y - point1.y;
		double len2 = dx * dx + dy * dy;
		// A segment of zero x-y length maps every point to 0, so its point1 z is used.
		return len2 == 0 ? 0 : ((p.x - point1.x) * dx + (p.y - point1.y) * dy) / len2;
	}
}
