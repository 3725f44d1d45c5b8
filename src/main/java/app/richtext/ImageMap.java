/*
 * Holds an image map: an ObjectArray2 subclass tagged with an element type and an optional pixel
 * offset, with a nested Coordinates polygon that carries text and can be scaled. Static
 * EElementType and EAttributeType constants name the elements and attributes; init empties the
 * array, tags it as a map element and stores the offset.
 */
package app.richtext;

import sheet.core.ObjectArray2;
import sheet.core.ShortValue;

public class ImageMap extends ObjectArray2 {
	/**
	 * Polygon point lists plus a text string; its members are private, so only ImageMap code can
	 * reach them.
	 */
	public class Coordinates extends Polygon {
		private String text;

		private String getText() {
			return this.text;
		}

		private void setText(String text) {
			this.text = text;
		}

		/**
		 * Scales the first npoints points in place by cx and cy, rounding each product through
		 * DeviceContext.round.
		 */
		private void scale(double cx, double cy) {
			for(int i = 0; i < this.npoints; ++i) {
				this.xpoints[i] = DeviceContext.round(cx * this.xpoints[i]);
				this.ypoints[i] = DeviceContext.round(cy * this.ypoints[i]);
			}

		}
	}

	private EElementType elementType;
	private Point3 offset;
	public static final EElementType eMapElement = new EElementType("map");
	public static final EElementType eCoordsElement = new EElementType("coords");
	public static final EElementType ePointElement = new EElementType("point");
	public static final EAttributeType eURLAttribute = new EAttributeType("url");
	public static final EAttributeType eNameAttribute = new EAttributeType("name");
	public static final EAttributeType eIndexAttribute = new EAttributeType("index");
	public static final EAttributeType eValueAttribute = new EAttributeType("value");
	public static final EAttributeType eXAttribute = new EAttributeType("x");
	public static final EAttributeType eYAttribute = new EAttributeType("y");

	public ImageMap() {
		this(eMapElement);
	}

	public ImageMap(EElementType type) {
		super(ImageMap.class);
		this.setType(type);
	}

	public void init(int x, int y) {
		this.setSize(0, false);
		this.setType(eMapElement);
		this.setOffset(x, y);
	}

	public void setType(EElementType type) {
		this.elementType = type;
	}

	/**
	 * A zero offset is stored as null instead of a Point3, so null stands for (0, 0).
	 */
	public void setOffset(int x, int y) {
		if(x == 0 && y == 0) {
			this.offset = null;
		} else {
			this.offset = new Point3(x, y);
		}

	}

	/**
	 * Adds only a name string on top of ShortValue; EElementType below has the same shape.
	 */
	public static class EAttributeType extends ShortValue {
		private String name;

		public EAttributeType(String name) {
			this.name = name;
		}
	}

	public static class EElementType extends ShortValue {
		private String name;

		public EElementType(String name) {
			this.name = name;
		}
	}
}
