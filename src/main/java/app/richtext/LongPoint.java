/*
 * Holds an x and a y in long document coordinates; equality compares both, and the text form is,
 * for example, (3,-5).
 */
package app.richtext;

/**
 * Point of long coordinates in a document.
 */
public class LongPoint {
	public long x;
	public long y;

	public LongPoint() {
	}

	public LongPoint(long x, long y) {
		this.x = x;
		this.y = y;
	}

	public void set(long x, long y) {
		this.x = x;
		this.y = y;
	}

	public boolean equals(LongPoint p) {
		return p != null && x == p.x && y == p.y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
