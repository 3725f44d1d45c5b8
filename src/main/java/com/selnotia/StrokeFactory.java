/*
 * Builds and caches AWT strokes for two pen kinds: StrokePen, keyed by line style and width, and
 * ShapePen, keyed by compound style, dashing, cap, join and width. Each request converts the twips
 * width to device pixels, fills a reusable probe key and looks it up in a SoftReferenceCache
 * created lazily on the view's shared context. On a miss it builds a stroke whose dash pattern is
 * scaled by the width, copies the key into it and adds it to the cache. destroy releases both
 * caches.
 */
package com.selnotia;

import app.drawing.ShapePen;
import app.richtext.DeviceContext;
import app.richtext.Pen;
import app.richtext.StrokePen;
import sheet.core.SharedContext;
import sheet.core.SoftReferenceCache;

import java.awt.BasicStroke;
import java.awt.Stroke;

public class StrokeFactory {
	private SwingComponentView context;
	/**
	 * Single probe keys that each call overwrites before its lookup, so a lookup needs no new
	 * object.
	 */
	private CacheableStroke lineKey;
	private CacheableShapeStroke formatKey;
	private SoftReferenceCache lineCache;
	private SoftReferenceCache formatCache;
	
	/**
	 * Dash on/off lengths for a one-pixel line; scaleDashes multiplies them by the stroke width.
	 */
	private static float[] dashSingle        = { 2 };
	private static float[] dash52            = { 5, 2 };
	private static float[] dash5232          = { 5, 2, 3, 2 };
	private static float[] dash523232        = { 5, 2, 3, 2, 3, 2 };
	private static float[] dash83            = { 8, 3 };
	private static float[] dash8424          = { 8, 4, 2, 4 };
	private static float[] dash842424        = { 8, 4, 2, 4, 2, 4 };
	private static float[] dashGapOnly       = { 0.0f, 2 };
	private static float[] dotted            = { 1.0f, 1.0f };
	private static float[] dash43            = { 4.0f, 3.0f };
	private static float[] dashPatternA      = { 4.0f, 3.0f, 1.0f, 3.0f };
	private static float[] dashPatternB      = { 8.0f, 3.0f };
	private static float[] dashPatternC      = { 8.0f, 3.0f, 1.0f, 3.0f };
	private static float[] dashPatternD      = { 8.0f, 3.0f, 1.0f, 3.0f, 1.0f, 3.0f };
	
	public StrokeFactory(SwingComponentView containerPanel) {
		context = containerPanel;
		lineKey = new CacheableStroke();
		formatKey = new CacheableShapeStroke();
	}
	
	public void destroy()
	{
		if(lineCache!=null)lineCache.destroy();
		if(formatCache!=null)formatCache.destroy();
	}

	public Stroke getStroke(DeviceContext context, Pen format) {
		// Any pen that is not a StrokePen is cast to ShapePen.
		if (format instanceof StrokePen) {
			StrokePen simple = (StrokePen) format;
			int style = simple.getStyle();
			float width = getPixelWidth(context, simple.getWeight());

			lineKey.makeKey(style, width);
			SoftReferenceCache cache = getSimpleCache();
			CacheableStroke stroke = (CacheableStroke) cache.get(lineKey);

			if (stroke == null) {
				float[] array;
				// Styles 2 to 9 choose a dash pattern; any other style gives a null dash array,
				// meaning a solid line.
				switch (style) {
					default:
						array = null;
						break;
					case 2:
					case 3:
						array = dashSingle;
						break;
					case 4:
						array = dash52;
						break;
					case 5:
						array = dash5232;
						break;
					case 6:
						array = dash83;
						break;
					case 7:
						array = dash8424;
						break;
					case 8:
						array = dash842424;
						break;
					case 9:
						array = dash523232;
						break;
				}

				stroke = new CacheableStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
						10.0f, scaleDashes(array, width), 0.0f);
				// The new stroke copies the probe's fields so that later equal keys find it; the
				// probe itself is never stored.
				stroke.makeKey(lineKey);
				cache.add(stroke);
			}

			return stroke;
		} else {
			ShapePen complex = (ShapePen) format;
			int style = complex.getStyle();
			int dashing = complex.getDashing();
			int capStyle = complex.getEndCapStyle();
			int joinStyle = complex.getJoinStyle();
			float width = getPixelWidth(context, complex.getWidthTwips());

			formatKey.makeKey(style, dashing, capStyle, joinStyle, width);
			SoftReferenceCache cache = getFormatCache();
			CacheableShapeStroke stroke = (CacheableShapeStroke) cache.get(formatKey);

			if (stroke == null) {
				// Compound styles 1 to 4 yield null and nothing is cached for them, so each such
				// call repeats the lookup.
				switch (style) {
					case 1:
					case 2:
					case 3:
					case 4:
						stroke = null;
						break;
					default:
						float[] array;
						switch (dashing) {
							default:
								array = null;
								break;
							case 6:
								array = dash43;
								break;
							case 8:
								array = dashPatternA;
								break;
							case 7:
								array = dashPatternB;
								break;
							case 9:
								array = dashPatternC;
								break;
							case 10:
								array = dashPatternD;
								break;
							case 2:
								// Dashing 2 depends on the cap code: cap 0 uses a zero-length dash
								// with a gap of 2, and any other cap uses 1-on, 1-off.
								array = capStyle == 0?dashGapOnly:dotted;
								break;
						}

						stroke = new CacheableShapeStroke(width, mapCapCode(capStyle),
								mapJoinCode(joinStyle), 10.0f, scaleDashes(array, width), 0.0f);
						stroke.makeKey(formatKey);
						cache.add(stroke);
						break;
				}
			}

			return stroke;
		}
	}


	/**
	 * BasicStroke subclass that serves as both the cache key and the cached value; equality and
	 * hash use only style and width, not the dash or cap it was built with.
	 */
	private class CacheableStroke extends BasicStroke {
		private int hash;
		private int style;
		private float width;

		public CacheableStroke() {
			super();
		}

		public CacheableStroke(float width, int cap, int join, float miterlimit,
				float[] dash, float dash_phase) {
			super(width, cap, join, miterlimit, dash, dash_phase);
		}

		public void makeKey(int lineStyle, float strokeWidth) {
			style = lineStyle;
			width = strokeWidth;
			// By Java precedence this is (style + w) ^ (style << 1) ^ w, with w the width times
			// ten, truncated; for example, style 4 and width 2.0 give 24 ^ 8 ^ 20 = 4.
			hash = style + (int) (width * 10) ^ style << 1 ^ (int) (width * 10);
		}

		public void makeKey(CacheableStroke other) {
			makeKey(other.style, other.width);
		}

		public int hashCode() {
			return hash;
		}

		public boolean equals(Object other) {
			if (other instanceof CacheableStroke) {
				CacheableStroke stroke = (CacheableStroke) other;

				return stroke.style == style && stroke.width == width;
			}
			else {
				return false;
			}
		}
	}

	private class CacheableShapeStroke extends BasicStroke {

		private int hash;
		private int style;
		private int dashing;
		private int endCap;
		private int joinStyle;
		private float width;

		public CacheableShapeStroke() {
			super();
		}

		public CacheableShapeStroke(float width, int cap, int join,
				float miterlimit, float[] dash, float dash_phase) {
			super(width, cap, join, miterlimit, dash, dash_phase);
		}

		public void makeKey(int compoundStyle, int lineStyle, int capStyle,
				int joinStyle2, float strokeWidth) {
			style = compoundStyle;
			this.dashing = lineStyle;
			endCap = capStyle;
			this.joinStyle = joinStyle2;
			width = strokeWidth;
			// By precedence this is (sum of the four codes + w) ^ (style << 2) ^ (dashing << 1) ^
			// w; for example, style 5, dashing 6, cap 0, join 1 and width 1.0 give 22 ^ 20 ^ 12 ^
			// 10 = 4.
			hash = style + dashing + endCap + joinStyle + (int) (width * 10) ^ style << 2
					^ dashing << 1 ^ (int) (width * 10);
		}

		public void makeKey(CacheableShapeStroke other) {
			makeKey(other.style, other.dashing, other.endCap, other.joinStyle,
					other.width);
		}

		public int hashCode() {
			return hash;
		}

		public boolean equals(Object other) {
			if (other instanceof CacheableShapeStroke) {
				CacheableShapeStroke stroke = (CacheableShapeStroke) other;

				return stroke.style == style && stroke.dashing == dashing
						&& stroke.endCap == endCap
						&& stroke.joinStyle == joinStyle
						&& stroke.width == width;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Created on first use, so a factory that never draws holds no cache, and destroy skips any
	 * cache that was never made.
	 */
	private SoftReferenceCache getSimpleCache() {
		if (lineCache == null) {
			lineCache = new SoftReferenceCache(getSharedContext());
		}

		return lineCache;
	}

	private SoftReferenceCache getFormatCache() {
		if (formatCache == null) {
			formatCache = new SoftReferenceCache(getSharedContext());
		}

		return formatCache;
	}

	private SharedContext getSharedContext() {
		return context.getGroup();
	}



	/**
	 * Unknown cap codes fall back to butt caps.
	 */
	private static int mapCapCode(int capStyle) {
		switch (capStyle) {
			case 0:
				return BasicStroke.CAP_ROUND;
			case 1:
				return BasicStroke.CAP_SQUARE;
			default:
				return BasicStroke.CAP_BUTT;
		}
	}

	/**
	 * Unknown join codes fall back to round joins.
	 */
	private static int mapJoinCode(int joinStyle) {
		switch (joinStyle) {
			case 0:
				return BasicStroke.JOIN_BEVEL;
			case 1:
				return BasicStroke.JOIN_MITER;
			default:
				return BasicStroke.JOIN_ROUND;
		}
	}

	/**
	 * Clamps the converted width to at least 1 pixel, and to at least 2 when printing with
	 * getActualPixelsX above 300; for example, 1.4 becomes 2.0 there.
	 */
	private static float getPixelWidth(DeviceContext context, int twipsWidth) {
		float width = context.twips2DeviceX(twipsWidth);
		if (width < 1.0f) {
			width = 1.0f;
		}
		// at least 2 pixels when printing at high resolution
		if (width < 2.0f && context.isPrinting() && context.getActualPixelsX() > 300) {
			width = 2.0f;
		}

		return width;
	}

	/**
	 * Returns the shared static array itself when there is no dash or the width is 1, so callers
	 * must not modify the result; otherwise it returns a new array, so {5,2} at width 3 becomes
	 * {15,6}.
	 */
	private float[] scaleDashes(float[] array, float width) {
		if (array == null || width == 1.0f) {
			return array;
		}
		else {
			float[] scaled = new float[array.length];
			for (int i = 0; i < array.length; i++) {
				scaled[i] = array[i] * width;
			}

			return scaled;
		}
	}
}
