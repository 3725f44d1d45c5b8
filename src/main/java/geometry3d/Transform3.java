package geometry3d;

/**
 * The transform of a 3D scene from world to device coordinates: a model matrix built from the
 * pushed rotation and distance matrices, an optional perspective division, and the mapping of the
 * frustum's x-y extent onto the device viewport (device y grows downwards). View distance is the
 * depth after the model transform, larger for farther points.
 */
public class Transform3 {
	/**
	 * All matrices are row-major 4x4, with the translation in elements 3, 7 and 11.
	 */
	private final double[] model = new double[16];
	private final double[] rotation = new double[16];
	private final double[] distance = new double[16];
	private float rotationDegrees;
	private float elevationDegrees;
	private boolean perspective;
	private boolean vertical;
	private double focal = 1;
	private float minX = -1, maxX = 1, minY = -1, maxY = 1;
	private int viewX, viewY, viewWidth = 2, viewHeight = 2;

	public Transform3() {
		identity(model);
		identity(rotation);
		identity(distance);
	}

	private static void identity(double[] m) {
		// Indices 0, 5, 10 and 15 form the diagonal.
		for (int i = 0; i < 16; i++)
			m[i] = (i % 5 == 0) ? 1 : 0;
	}

	/** m = m * n, both row-major 4x4. */
	private static void multiply(double[] m, double[] n) {
		// The product goes into a temporary array first, because m is both an operand and the
		// result.
		double[] r = new double[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++) {
				double s = 0;
				for (int k = 0; k < 4; k++)
					s += m[i * 4 + k] * n[k * 4 + j];
				r[i * 4 + j] = s;
			}
		System.arraycopy(r, 0, m, 0, 16);
	}

	/**
	 * Sets the view: rotation about the vertical axis and elevation in degrees, whether to use
	 * perspective, and whether the plot is drawn vertically (bars grow along y).
	 */
	public void init(float rotation, float elevation, boolean perspective, boolean vertical, boolean reset) {
		this.rotationDegrees = rotation;
		this.elevationDegrees = elevation;
		this.perspective = perspective;
		this.vertical = vertical;
		// Without reset the model matrix keeps what was pushed before. The rotation and distance
		// matrices are not rebuilt here.
		if (reset)
			clearModelStack();
	}

	public boolean isPerspective() {
		return perspective;
	}

	public boolean isVertical() {
		return vertical;
	}

	public void clearModelStack() {
		identity(model);
	}

	/** The rotation of the view: about the y axis by the rotation, then about x by the elevation. */
	public void calcRotationMatrix() {
		double a = Math.toRadians(rotationDegrees);
		double e = Math.toRadians(elevationDegrees);
		double[] ry = new double[16];
		identity(ry);
		ry[0] = Math.cos(a);
		ry[2] = Math.sin(a);
		ry[8] = -Math.sin(a);
		ry[10] = Math.cos(a);
		double[] rx = new double[16];
		identity(rx);
		rx[5] = Math.cos(e);
		rx[6] = -Math.sin(e);
		rx[9] = Math.sin(e);
		rx[10] = Math.cos(e);
		// rotation = rx * ry, so a point is turned about y first and then tilted about x.
		identity(rotation);
		multiply(rotation, rx);
		multiply(rotation, ry);
	}

	public void calcDistanceMatrix(float dx, float dy, float dz) {
		identity(distance);
		distance[3] = dx;
		distance[7] = dy;
		distance[11] = dz;
	}

	/**
	 * The visible volume: the world box and the relative viewing distance. The focal length is
	 * the distance of the box centre from the eye, so the centre keeps its size in perspective.
	 */
	public void frustum(Vertex3 min, Vertex3 max, float relativeDistance) {
		// The radius uses only max.x and max.z. Example: max (3, 5, 4) with relativeDistance 2
		// gives focal 14. The 1e-6 floor keeps focal above zero.
		double radius = Math.abs(max.x) + Math.abs(max.z);
		focal = Math.max(1e-6, radius * relativeDistance);
		float r = (float) Math.sqrt(max.x * max.x + max.y * max.y + max.z * max.z);
		float rmin = (float) Math.sqrt(min.x * min.x + min.y * min.y + min.z * min.z);
		// The extent is square: the larger distance of min or max from the origin. Example: max
		// (3, 0, 4) and min (0, 0, 0) give -5..5 on both axes.
		float extent = Math.max(r, rmin);
		minX = -extent;
		maxX = extent;
		minY = -extent;
		maxY = extent;
	}

	public void pushDistanceMatrix() {
		// Post-multiplying means the matrix pushed last acts first on a point.
		multiply(model, distance);
	}

	public void pushRotationMatrix() {
		multiply(model, rotation);
	}

	/** The device rectangle the frustum's x-y extent is mapped onto. */
	public void setViewport(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	private void applyModel(Vertex3 p, double[] out) {
		for (int i = 0; i < 3; i++)
			out[i] = model[i * 4] * p.x + model[i * 4 + 1] * p.y + model[i * 4 + 2] * p.z + model[i * 4 + 3];
	}

	/** Transforms the point in place by the model matrix alone (view space, eye at the origin). */
	public void toView(Vertex3 p) {
		double[] q = new double[3];
		applyModel(p, q);
		p.set((float) q[0], (float) q[1], (float) q[2]);
	}

	/** Transforms the point in place to device x, y; z keeps the view distance. */
	public void toDevice(Vertex3 p) {
		double[] q = new double[3];
		applyModel(p, q);
		double x = q[0], y = q[1];
		// View space looks down -z, so depth is the negated z and grows with distance.
		double depth = -q[2];
		// Points at or behind the eye skip the division rather than flip or blow up.
		if (perspective && depth > 1e-9) {
			x = x * focal / depth;
			y = y * focal / depth;
		}
		double sx = viewWidth / (double) (maxX - minX);
		double sy = viewHeight / (double) (maxY - minY);
		// One scale for both axes keeps the aspect. Example: extent -5..5 in a 200 x 100 viewport
		// gives sx 20, sy 10, s = 10.
		double s = Math.min(sx, sy);
		p.x = (float) (viewX + viewWidth / 2.0 + x * s);
		// Device y grows downwards, hence the minus.
		p.y = (float) (viewY + viewHeight / 2.0 - y * s);
		p.z = (float) depth;
	}

	public float viewDistance(Vertex3 p) {
		double[] q = new double[3];
		applyModel(p, q);
		return (float) -q[2];
	}
}
