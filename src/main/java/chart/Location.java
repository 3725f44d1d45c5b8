/*
 * Extends a Frame2 rectangle with flags saying whether position and size are automatic, plus an
 * optional pixel offset and optional percent coordinates. The overridden setLocation and setSize
 * switch the matching automatic flag off, and init resets the frame to zero with both flags on.
 * RWLocation is an inner view that reads and writes the percent coordinates and clears the outer
 * flags as it goes. It needs percent coordinates to exist, for example after
 * createPercentCoordinates, because its constructor and getPercentCoordinates throw AssertionError
 * otherwise.
 */
package chart;

import app.richtext.Frame2;
import app.richtext.Point3;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class Location extends Frame2 {
	private boolean autoLocation, autoSize;
	private Point3 offset;
	private PercentCoordinates percentCoordinates;

	public Location() {
		init(false);
	}

	protected Location(Location source, CopyContext copycontext) {
		super(source, copycontext);
	}

	public ResettableCopyable newInstance(CopyContext copycontext) {
		return new Location(this, copycontext);
	}

	/**
	 * The offset is cloned through ChartValidator.clone and percent coordinates go into a new
	 * object; when the source has none, this object's own percent coordinates are left as they
	 * were.
	 */
	public void copy(ValueComparable x, CopyContext copycontext) {
		Location source = (Location) x;
		autoLocation = source.autoLocation;
		autoSize = source.autoSize;
		offset = (Point3) ChartValidator.clone(source.offset, copycontext);
		super.copy(x, copycontext);
		if (source.hasPercentCoordinates()) {
			percentCoordinates = new PercentCoordinates();
			percentCoordinates.copy(source.percentCoordinates);
		}
	}

	public boolean isAutoLocation() {
		return autoLocation;
	}

	public boolean isAutoSize() {
		return autoSize;
	}

	public void setAutoLocation(boolean z) {
		autoLocation = z;
	}

	public void setAutoSize(boolean flag) {
		autoSize = flag;
	}

	/** placed and sized automatically */
	public boolean isAuto() {
		return autoLocation && autoSize;
	}

	public void setAuto(boolean auto) {
		autoLocation = auto;
		autoSize = auto;
	}

	public void setLocation(int i, int j) {
		super.setLocation(i, j);
		autoLocation = false;
	}

	public void setSize(int i, int j) {
		super.setSize(i, j);
		autoSize = false;
	}

	public Point3 getOffset() {
		return offset;
	}

	/**
	 * init(true) keeps a zero offset, so isUseOffset reports true; init(false) drops the offset,
	 * so it reports false.
	 */
	public void init(boolean z) {
		if (z)
			setOffset(0, 0);
		else
			offset = null;
		setBounds(0, 0, 0, 0);
		autoSize = true;
		autoLocation = true;
	}

	/**
	 * Copies from the given location with a null CopyContext.
	 */
	public void init(Location location) {
		copy(location, null);
	}

	public boolean isUseOffset() {
		return offset != null;
	}

	public void setOffset(int i, int j) {
		if (offset == null)
			offset = new Point3();
		offset.set(i, j);
	}

	public String toString() {
		return super.toString();
	}

	boolean isAutoLocationAndSize() {
		return autoLocation && autoSize;
	}

	void setAutoLayout(boolean flag) {
		autoSize = flag;
		autoLocation = flag;
	}

	boolean hasPercentCoordinates() {
		return percentCoordinates != null;
	}

	PercentCoordinates getPercentCoordinates() {
		if (!hasPercentCoordinates())
			throw new AssertionError();
		return percentCoordinates;
	}

	PercentCoordinates createPercentCoordinates() {
		return percentCoordinates = new PercentCoordinates();
	}

	void clearPercentCoordinates() {
		percentCoordinates = null;
	}

	/**
	 * x and y double as the offsets once setXOffset or setYOffset has run; offsetsEnabled records
	 * that.
	 */
	static class PercentCoordinates {
		private double width;
		private double height;
		private double x;
		private double y;
		private boolean offsetsEnabled = false;
		private boolean inner = false;

		public void copy(PercentCoordinates other) {
			width = other.width;
			height = other.height;
			x = other.x;
			y = other.y;
			offsetsEnabled = other.offsetsEnabled;
			inner = other.inner;
		}

		public double getWidth() {
			return width;
		}

		public void setWidth(double w) {
			width = w;
		}

		public double getHeight() {
			return height;
		}

		public void setHeight(double h) {
			height = h;
		}

		/**
		 * Width is measured from the current x, so x must be set first: x 0.1 and right 0.6 give
		 * width 0.5.
		 */
		public void setRight(double r) {
			width = r - x;
		}

		public void setBottom(double b) {
			height = b - y;
		}

		public double getX() {
			return x;
		}

		/**
		 * Negative values clamp to 0.0, e.g. -0.2 stores 0.0; the offset setters write the same
		 * field without clamping.
		 */
		public void setX(double xin) {
			x = (xin >= 0.0) ? xin : 0.0;
		}

		public double getY() {
			return y;
		}

		public void setY(double yin) {
			y = (yin >= 0.0) ? yin : 0.0;
		}

		/**
		 * Reading an offset before either offset setter has run throws AssertionError.
		 */
		public double getXOffset() {
			if (!offsetsEnabled)
				throw new AssertionError();
			return x;
		}

		public void setXOffset(double x) {
			this.x = x;
			offsetsEnabled = true;
		}

		public double getYOffset() {
			if (!offsetsEnabled)
				throw new AssertionError();
			return y;
		}

		public void setYOffset(double y) {
			this.y = y;
			offsetsEnabled = true;
		}

		public boolean usesOffsets() {
			return offsetsEnabled;
		}

		public boolean isInner() {
			return inner;
		}

		public void setInner(boolean inner) {
			this.inner = inner;
		}
	}

	public class RWLocation {
		private boolean autoLocation = false;

		/**
		 * Counts as automatic when the outer location is, or when offsets are in use and both are
		 * exactly 0.0.
		 */
		public boolean isAutoLocation() {
			boolean result = autoLocation || Location.this.isAutoLocation();
			if (usesOffset()) {
				return result
						|| (getXOffset() == 0.0 && getYOffset() == 0.0);
			} else {
				return result;
			}
		}

		public boolean isAutoSize() {
			return autoLocation || Location.this.isAutoSize();
		}

		/**
		 * Each positional setter turns off the outer location's automatic position.
		 */
		public void setX(double locX) {
			getPercentCoordinates().setX(locX);
			Location.this.autoLocation = false;
		}

		public double getX() {
			return getPercentCoordinates().getX();
		}

		public void setY(double locY) {
			getPercentCoordinates().setY(locY);
			Location.this.autoLocation = false;
		}

		public double getY() {
			return getPercentCoordinates().getY();
		}

		/**
		 * autoSize here is the outer Location's field, since RWLocation declares none.
		 */
		public void setHeight(double eHeight) {
			getPercentCoordinates().setHeight(eHeight);
			autoSize = false;
		}

		public double getHeight() {
			return getPercentCoordinates().getHeight();
		}

		public void setWidth(double eWidth) {
			getPercentCoordinates().setWidth(eWidth);
			autoSize = false;
		}

		public double getWidth() {
			return getPercentCoordinates().getWidth();
		}

		public void setRight(double eRight) {
			getPercentCoordinates().setRight(eRight);
			autoSize = false;
		}

		public void setBottom(double eBottom) {
			getPercentCoordinates().setBottom(eBottom);
			autoSize = false;
		}

		public void setXOffset(double dXOffset) {
			getPercentCoordinates().setXOffset(dXOffset);
			Location.this.autoLocation = false;
		}

		public double getXOffset() {
			return getPercentCoordinates().getXOffset();
		}

		public void setYOffset(double dYOffset) {
			getPercentCoordinates().setYOffset(dYOffset);
			Location.this.autoLocation = false;
		}

		public double getYOffset() {
			return getPercentCoordinates().getYOffset();
		}

		public boolean usesOffset() {
			return getPercentCoordinates().usesOffsets();
		}

		public boolean isInner() {
			return getPercentCoordinates().isInner();
		}

		public void setInner(boolean bIsInner) {
			getPercentCoordinates().setInner(bIsInner);
		}

		private RWLocation() {
			if (!hasPercentCoordinates())
				throw new AssertionError();
		}
	}

	public RWLocation getRWLocation() {
		return new RWLocation();
	}
}
