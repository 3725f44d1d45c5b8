/*
 * Holds a mutable point or direction whose public coordinates are changed in place; the copying
 * constructors and copy all go through set, and length and normalize build on dot.
 */
package geometry3d;

/**
 * A point or direction in 3D space.
 */
public class Vertex3 {
	public float x;
	public float y;
	public float z;

	public Vertex3() {
	}

	public Vertex3(float x, float y, float z) {
		set(x, y, z);
	}

	public Vertex3(Vertex3 other) {
		set(other);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vertex3 other) {
		set(other.x, other.y, other.z);
	}

	/** Copies other into this vertex. */
	public void copy(Vertex3 other) {
		set(other);
	}

	public float dot(Vertex3 other) {
		return x * other.x + y * other.y + z * other.z;
	}

	public float length() {
		// Euclidean length, the square root of the vector's dot product with itself.
		return (float) Math.sqrt(dot(this));
	}

	/** Scales to length 1; a zero vector stays zero. */
	public void normalize() {
		float len = length();
		if (len != 0) {
			// Dividing each coordinate by the same length keeps the direction, e.g. (3, 0, 4) of
			// length 5 becomes (0.6, 0, 0.8).
			x /= len;
			y /= len;
			z /= len;
		}
	}

	public boolean equals(Vertex3 other) {
		// Coordinates are compared exactly, so values differing by any rounding error are unequal.
		return other != null && x == other.x && y == other.y && z == other.z;
	}

	public boolean equals(Object obj) {
		return obj instanceof Vertex3 && equals((Vertex3) obj);
	}

	public int hashCode() {
		// Combines the three coordinates' bit patterns with weights 961, 31 and 1.
		return Float.floatToIntBits(x) * 31 * 31 + Float.floatToIntBits(y) * 31 + Float.floatToIntBits(z);
	}

	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
