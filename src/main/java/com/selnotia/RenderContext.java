package com.selnotia;

import app.drawing.ShapePen;
import app.drawing.Renderer;
import app.drawing.ShapeGeometry;

import app.printing.ChartSetup;

import app.richtext.Brush;
import app.richtext.DeviceContext;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.richtext.Frame2;
import app.richtext.IconProvider;
import app.richtext.ImageProvider;
import app.richtext.IntRect;
import app.richtext.PanePainter;
import app.richtext.PatternBrush;
import app.richtext.Pen;
import app.richtext.Polygon;
import app.richtext.Preferences;
import app.richtext.StrokePen;

import sheet.core.SharedContext;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Device context that paints through a java.awt.Graphics2D. Coordinates are device pixels; the
 * current pen, brush and text colour are palette indexes (or ARGB values beyond the palette)
 * turned into AWT colours when a figure is drawn.
 */
public class RenderContext extends Renderer
{
	/**
	 * Null before init and after dispose; drawing then fails.
	 */
	private Graphics2D g;
	private Component component;
	private java.awt.Font awtFont;
	private FontMetrics metrics;
	/**
	 * Saved clips, last in first out. An entry may be null, meaning no clip.
	 */
	private ArrayList clipStack = new ArrayList();
	private float opacity = 1.0f;

	/**
	 * 8x8 bit masks of the two-colour patterns 2 to 20, one byte a row; a set bit takes the
	 * pattern colour, a clear bit the fill colour.
	 */
	private static final int[][] PATTERNS = {
		{ 0xAA, 0x55, 0xAA, 0x55, 0xAA, 0x55, 0xAA, 0x55 },	// 2: 50% grey
		{ 0xEE, 0xBB, 0xEE, 0xBB, 0xEE, 0xBB, 0xEE, 0xBB },	// 3: 75% grey
		{ 0x88, 0x22, 0x88, 0x22, 0x88, 0x22, 0x88, 0x22 },	// 4: 25% grey
		{ 0xFF, 0xFF, 0x00, 0x00, 0xFF, 0xFF, 0x00, 0x00 },	// 5: horizontal stripe
		{ 0x33, 0x33, 0x33, 0x33, 0x33, 0x33, 0x33, 0x33 },	// 6: vertical stripe
		{ 0x33, 0x66, 0xCC, 0x99, 0x33, 0x66, 0xCC, 0x99 },	// 7: reverse diagonal stripe
		{ 0xCC, 0x66, 0x33, 0x99, 0xCC, 0x66, 0x33, 0x99 },	// 8: diagonal stripe
		{ 0x99, 0x99, 0x66, 0x66, 0x99, 0x99, 0x66, 0x66 },	// 9: diagonal crosshatch
		{ 0xFF, 0xBB, 0xFF, 0xEE, 0xFF, 0xBB, 0xFF, 0xEE },	// 10: thick diagonal crosshatch
		{ 0xFF, 0x00, 0x00, 0x00, 0xFF, 0x00, 0x00, 0x00 },	// 11: thin horizontal stripe
		{ 0x88, 0x88, 0x88, 0x88, 0x88, 0x88, 0x88, 0x88 },	// 12: thin vertical stripe
		{ 0x11, 0x22, 0x44, 0x88, 0x11, 0x22, 0x44, 0x88 },	// 13: thin reverse diagonal
		{ 0x88, 0x44, 0x22, 0x11, 0x88, 0x44, 0x22, 0x11 },	// 14: thin diagonal
		{ 0xFF, 0x88, 0x88, 0x88, 0xFF, 0x88, 0x88, 0x88 },	// 15: thin horizontal crosshatch
		{ 0x99, 0x66, 0x66, 0x99, 0x99, 0x66, 0x66, 0x99 },	// 16: thin diagonal crosshatch
		{ 0x80, 0x00, 0x08, 0x00, 0x80, 0x00, 0x08, 0x00 },	// 17: 12.5% grey
		{ 0x80, 0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00 },	// 18: 6.25% grey
		{ 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },	// 19: 5%
		{ 0xAA, 0x44, 0xAA, 0x11, 0xAA, 0x44, 0xAA, 0x11 },	// 20: 40%
	};

	public RenderContext()
	{
	}

	/**
	 * The resolution of the screen a component shows on, in dots per inch; 96 when there is no
	 * screen (headless) or the toolkit cannot tell.
	 */
	public static int getScreenResolution(Component comp)
	{
		// A headless environment has no screen to ask.
		if (GraphicsEnvironment.isHeadless())
			return Preferences.kDefaultResolution;
		try
		{
			// Any failure of the toolkit falls back to the default.
			Toolkit tk = comp != null ? comp.getToolkit() : Toolkit.getDefaultToolkit();
			int res = tk.getScreenResolution();
			return res > 0 ? res : Preferences.kDefaultResolution;
		}
		catch (Throwable t)
		{
			return Preferences.kDefaultResolution;
		}
	}

	/**
	 * printDc is the component painted on (may be null), cinfo the Graphics painted with.
	 */
	@Override
	public void init(Object printDc, Object cinfo, ChartSetup adapter, boolean screenMode,
		SharedContext sharedContext)
	{
		// Any other kind of printDc leaves no component. That component is used only for icons and
		// buffered contexts.
		component = printDc instanceof Component ? (Component) printDc : null;
		g = (Graphics2D) cinfo;
		// A reused context starts from no saved clips, full opacity and no font.
		clipStack.clear();
		opacity = 1.0f;
		awtFont = null;
		metrics = null;
		super.init(printDc, cinfo, adapter, screenMode, sharedContext);
		// The view's colour table follows its palette; it is brought up to date before drawing.
		if (adapter instanceof SwingComponentView && adapter.getView() != null)
			((SwingComponentView) adapter).initColors();
		int res = getScreenResolution(component);
		// Both directions take the one figure AWT gives.
		setPixelRes(res, res);
		setTextRotate(true);
		// Without Graphics there is nothing to set hints on.
		if (g != null)
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	@Override
	public void dispose()
	{
		super.dispose();
		g = null;
		component = null;
		awtFont = null;
		metrics = null;
		clipStack.clear();
	}

	// ---------------- colours, pens and brushes ----------------

	/**
	 * The AWT colour of a palette index; values beyond the palette carry alpha in the top byte
	 * and an RGB value below it.
	 */
	Color toColor(int index)
	{
		// A view with a palette decides all colours.
		if (adapter instanceof SwingComponentView && adapter.getView() != null && adapter.getView().getPalette() != null)
			return ((SwingComponentView) adapter).getColor(index);
		// Within the palette the index is looked up.
		if (index >= 0 && index < ExcelPalette.getNumColors())
		{
			int rgb = getPalette().getRGB(index);
			return new Color(ExcelPalette.getRValue(rgb), ExcelPalette.getGValue(rgb), ExcelPalette.getBValue(rgb));
		}
		// Beyond the palette the top byte is alpha, so 0x80 in that byte gives alpha 128.
		int a = index >>> 24;
		int rgb = index & 0xffffff;
		// An alpha byte of 1 over a value within the palette range gives a fully transparent
		// colour.
		if (a == 1 && rgb < ExcelPalette.getNumColors())
			a = 0;
		return new Color(ExcelPalette.getRValue(rgb), ExcelPalette.getGValue(rgb), ExcelPalette.getBValue(rgb), a);
	}

	private Paint brushPaint()
	{
		Brush brush = currentBrush;
		int fill = brush.getFillColor();
		if (brush instanceof PatternBrush)
		{
			PatternBrush pb = (PatternBrush) brush;
			int pattern = pb.getPattern();
			int fore = fill;
			int back = pb.getPatternColor();
			// Inverted swaps the two colours before either is used.
			if (pb.isInverted())
			{
				fore = back;
				back = fill;
			}
			// PATTERNS covers 2 to 20, so kLastPattern must not exceed 20. Any other pattern
			// paints the foreground colour alone.
			if (pattern >= 2 && pattern <= PatternBrush.kLastPattern)
			{
				// Paints are cached per view; without a view a new tile is built on each call.
				TexturePaint paint = adapter instanceof SwingComponentView
					? ((SwingComponentView) adapter).getAxisHost().getPaint(pattern, toColor(fore), toColor(back))
					: patternPaint(pattern, toColor(fore), toColor(back));
				// With scaled brushes a pattern cell grows with the resolution, as it would print.
				int cell = round(8 * getLogicalResolutionX() / 96.0);
				// The cell is 8 at 96 dpi and 16 at 192 dpi. It only ever grows beyond the 8-pixel
				// tile.
				if (isScaleBrushes() && cell > 8)
					paint = new TexturePaint(paint.getImage(), new Rectangle(0, 0, cell, cell));
				return paint;
			}
			return toColor(fore);
		}
		return toColor(fill);
	}

	/**
	 * A pattern is tiled from an 8x8 image: set bits in the fill colour, clear bits in the
	 * pattern (background) colour.
	 */
	static TexturePaint patternPaint(int pattern, Color fore, Color back)
	{
		// A pattern outside 2 to 20 throws ArrayIndexOutOfBoundsException here.
		int[] rows = PATTERNS[pattern - 2];
		BufferedImage tile = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		// Bit 7 of a row is the leftmost pixel, so row 0xAA sets pixels 0, 2, 4 and 6.
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				tile.setRGB(x, y, ((rows[y] >> (7 - x)) & 1) != 0 ? fore.getRGB() : back.getRGB());
		return new TexturePaint(tile, new Rectangle(0, 0, 8, 8));
	}

	private void applyFill()
	{
		g.setPaint(brushPaint());
	}

	private void applyPen()
	{
		Pen pen = currentPen;
		g.setColor(toColor(pen.getColor()));
		g.setStroke(penStroke(pen));
	}

	/**
	 * Strokes come from the view's stroke factory when there is one; otherwise a plain stroke of
	 * the pen's width. A pen of weight 0 draws one pixel wide.
	 */
	private Stroke penStroke(Pen pen)
	{
		if (adapter instanceof SwingComponentView && (pen instanceof StrokePen || pen instanceof ShapePen))
		{
			// A null stroke from the factory falls through to the plain stroke.
			Stroke stroke = ((SwingComponentView) adapter).getStrokeFactory().getStroke(this, pen);
			if (stroke != null)
				return stroke;
		}
		// The weight is in twips; the device width is floored at one pixel.
		float width = (float) twips2DeviceX((double) pen.getWeight());
		return new BasicStroke(width < 1.0f ? 1.0f : width);
	}

	// ---------------- modes ----------------

	@Override
	public void setXORMode()
	{
		// XOR against white: drawing the same figure twice restores what was there.
		g.setXORMode(Color.white);
	}

	@Override
	public void setPaintMode()
	{
		g.setPaintMode();
	}

	// ---------------- figures ----------------

	@Override
	public void fillRect(int x, int y, int width, int height)
	{
		// Empty or negative sizes draw nothing.
		if (width <= 0 || height <= 0)
			return;
		applyFill();
		g.fillRect(x, y, width, height);
	}

	@Override
	public void fillRect(int left, int top, int right, int bottom, int ovalWidth, int ovalHeight)
	{
		applyFill();
		// The corners may come in any order.
		g.fill(new RoundRectangle2D.Float(Math.min(left, right), Math.min(top, bottom),
			Math.abs(right - left), Math.abs(bottom - top), ovalWidth, ovalHeight));
	}

	@Override
	public void frameRect(int x, int y, int width, int height)
	{
		if (width <= 0 || height <= 0)
			return;
		applyPen();
		// drawRect covers width + 1 pixels, so the minus 1 keeps the frame on the same pixels
		// fillRect covers.
		g.drawRect(x, y, width - 1, height - 1);
	}

	/**
	 * Arcs are given by the box of their ellipse (left, top, width, height) and angles in
	 * degrees, counter-clockwise from three o'clock, as the drawing code passes them.
	 */
	@Override
	public void fillArc(int left, int top, int width, int height, int startAngle, int sweep)
	{
		applyFill();
		// Filled arcs are pie wedges; the frame below draws only the curve, without radii.
		g.fill(new Arc2D.Float(left, top, width, height, startAngle, sweep, Arc2D.PIE));
	}

	@Override
	public void frameArc(int left, int top, int width, int height, int startAngle, int sweep)
	{
		applyPen();
		g.draw(new Arc2D.Float(left, top, width, height, startAngle, sweep, Arc2D.OPEN));
	}

	@Override
	public void fillOval(int nLeft, int nTop, int nRight, int nBottom)
	{
		applyFill();
		g.fill(new Ellipse2D.Float(Math.min(nLeft, nRight), Math.min(nTop, nBottom), Math.abs(nRight - nLeft),
			Math.abs(nBottom - nTop)));
	}

	@Override
	public void frameOval(int left, int top, int right, int bottom)
	{
		applyPen();
		g.draw(new Ellipse2D.Float(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left),
			Math.abs(bottom - top)));
	}

	/**
	 * Angles are degrees, counter-clockwise from three o'clock.
	 */
	private static Arc2D pieArc(double x, double y, double width, double height, double startAngle,
		double sweep, int type)
	{
		return new Arc2D.Double(x, y, width, height, startAngle, sweep, type);
	}

	@Override
	public void fillPieSlice(double x, double y, double width, double height, double startAngle, double sweep)
	{
		applyFill();
		g.fill(pieArc(x, y, width, height, startAngle, sweep, Arc2D.PIE));
	}

	@Override
	public void framePieSlice(double x, double y, double width, double height, double startAngle, double sweep)
	{
		applyPen();
		g.draw(pieArc(x, y, width, height, startAngle, sweep, Arc2D.PIE));
	}

	@Override
	public void fillPolygon(int[] xArray, int[] yArray, int nFirstPoint, int nPoints)
	{
		applyFill();
		// Starting at 0, the arrays are used as they are.
		if (nFirstPoint == 0)
		{
			g.fillPolygon(xArray, yArray, nPoints);
		}
		else
		{
			// The run is copied because fillPolygon reads from index 0. nFirstPoint + nPoints must
			// lie within both arrays.
			int[] xs = new int[nPoints];
			int[] ys = new int[nPoints];
			System.arraycopy(xArray, nFirstPoint, xs, 0, nPoints);
			System.arraycopy(yArray, nFirstPoint, ys, 0, nPoints);
			g.fillPolygon(xs, ys, nPoints);
		}
	}

	@Override
	public void fillPolygon(Polygon poly)
	{
		applyFill();
		g.fillPolygon(poly.xpoints, poly.ypoints, poly.npoints);
	}

	@Override
	public void framePolygon(Polygon poly)
	{
		applyPen();
		g.drawPolygon(poly.xpoints, poly.ypoints, poly.npoints);
	}

	@Override
	public void line(int x1, int y1, int x2, int y2)
	{
		applyPen();
		g.draw(new Line2D.Float(x1, y1, x2, y2));
	}

	@Override
	public void polyLine(int[] aX, int[] aY, int nPoints)
	{
		applyPen();
		g.drawPolyline(aX, aY, nPoints);
	}

	@Override
	public void copyArea(int x, int y, int width, int height, int dx, int dy)
	{
		g.copyArea(x, y, width, height, dx, dy);
	}

	@Override
	public Object getGraphics()
	{
		return g;
	}

	// ---------------- shapes and images ----------------

	private Shape shapeOf(ShapeGeometry geometry, IntRect rect)
	{
		// A HitShape outline, relative to its box, is moved to the rect's corner. Other geometries
		// draw as the rect.
		if (geometry instanceof HitShape)
		{
			Shape outline = ((HitShape) geometry).getOutline();
			return AffineTransform.getTranslateInstance(rect.left, rect.top).createTransformedShape(outline);
		}
		return new Rectangle2D.Float(rect.left, rect.top, rect.getWidth(), rect.getHeight());
	}

	@Override
	public void drawShape(ShapeGeometry geometry, IntRect rect)
	{
		applyPen();
		g.draw(shapeOf(geometry, rect));
	}

	@Override
	public void fillShape(ShapeGeometry geometry, IntRect rect)
	{
		// Open outlines are never filled.
		if (geometry instanceof HitShape && !((HitShape) geometry).isClosed())
			return;
		applyFill();
		g.fill(shapeOf(geometry, rect));
	}

	@Override
	public void drawImage(ImageHolder image, IntRect rect)
	{
		Image img = image != null ? image.getImage() : null;
		if (img != null)
			g.drawImage(img, rect.left, rect.top, rect.getWidth(), rect.getHeight(), null);
	}

	@Override
	public void drawImage(ImageProvider image, IntRect rect)
	{
		// A wrapper without an image draws nothing.
		if (image instanceof ImageWrapper && ((ImageWrapper) image).getImage() != null)
			g.drawImage(((ImageWrapper) image).getImage(), rect.left, rect.top, rect.getWidth(), rect.getHeight(),
				null);
		else if (image instanceof ImageHolder)
			drawImage((ImageHolder) image, rect);
	}

	@Override
	public void drawIcon(IconProvider icon, int nXLeft, int nYTop)
	{
		// The component may be null when printDc was not one.
		if (icon instanceof IconWrapper && ((IconWrapper) icon).getIcon() != null)
			((IconWrapper) icon).getIcon().paintIcon(component, g, nXLeft, nYTop);
	}

	// ---------------- clipping ----------------

	/**
	 * Narrows the clip to the rectangle, as every clip call of this context does; the area before
	 * can be had back through saveClipArea and restoreClipArea.
	 */
	@Override
	public void setClipRect(int x, int y, int width, int height)
	{
		// Negative sizes become 0, which leaves an empty clip.
		g.clipRect(x, y, Math.max(width, 0), Math.max(height, 0));
	}

	@Override
	public void clip(int[] xPoints, int[] yPoints, int nPoints)
	{
		g.clip(new java.awt.Polygon(xPoints, yPoints, nPoints));
	}

	@Override
	public Frame2 getClipBounds()
	{
		Rectangle r = g.getClipBounds();
		// No clip is reported as an unbounded frame.
		if (r == null)
			return new Frame2(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
		return new Frame2(r.x, r.y, r.width, r.height);
	}

	@Override
	public void saveClipArea()
	{
		// getClip may be null; it is saved too, so restoring clears the clip.
		clipStack.add(g.getClip());
	}

	@Override
	public void restoreClipArea()
	{
		// A restore with nothing saved leaves the clip as it is.
		if (!clipStack.isEmpty())
			g.setClip((Shape) clipStack.remove(clipStack.size() - 1));
	}

	// ---------------- text ----------------

	/**
	 * The font is taken at its device size: the height in twips at the given resolution and
	 * scale.
	 */
	@Override
	public void setFnt(Font font, int nScale, int nyHdpi)
	{
		int size = getFontHeightDevice(font, nScale, nyHdpi);
		// At least one pixel, so a tiny font still has metrics.
		if (size < 1)
			size = 1;
		int style = (font.m_bBold ? java.awt.Font.BOLD : 0) | (font.m_bItalic ? java.awt.Font.ITALIC : 0);
		String name = font.m_name != null ? font.m_name : java.awt.Font.SANS_SERIF;
		awtFont = new java.awt.Font(name, style, size);
		// Without Graphics the metrics wait until metrics() is called.
		metrics = g != null ? g.getFontMetrics(awtFont) : null;
	}

	private FontMetrics metrics()
	{
		if (metrics == null)
		{
			// No font set yet: the current font, scale and resolution are used.
			if (awtFont == null)
				setFnt(getCurrentFont(), getFontScale(), getFontRes());
			// This needs Graphics; before init or after dispose it throws.
			if (metrics == null)
				metrics = g.getFontMetrics(awtFont);
		}
		return metrics;
	}

	@Override
	public int getAverageCharWidth()
	{
		// The average of the 52 ASCII letters, rounded.
		String sample = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		return round(metrics().stringWidth(sample) / (double) sample.length());
	}

	@Override
	public int getTextWidth(String str)
	{
		return metrics().stringWidth(str);
	}

	@Override
	public int getTextWidth(char[] pChars, int nFirst, int nCount)
	{
		return metrics().charsWidth(pChars, nFirst, nCount);
	}

	/**
	 * Rotated text runs along its baseline, so it measures as long as when it is level.
	 */
	@Override
	public int getTextWidthWithRotation(char[] pChars, int nFirst, int nCount, int rotation)
	{
		return getTextWidth(pChars, nFirst, nCount);
	}

	@Override
	public int getTextWidth(char pc)
	{
		return metrics().charWidth(pc);
	}

	@Override
	public int getTextHeight()
	{
		FontMetrics fm = metrics();
		// Height includes the leading, as in FontMeasure.
		return fm.getMaxAscent() + fm.getMaxDescent() + fm.getLeading();
	}

	@Override
	public int getTextAscent()
	{
		return metrics().getMaxAscent();
	}

	@Override
	public int getTextDescent()
	{
		return metrics().getMaxDescent();
	}

	@Override
	public int getLeading()
	{
		return metrics().getLeading();
	}

	/**
	 * nTop is the baseline of the text.
	 */
	@Override
	public void drawText(char[] pChars, int nFirst, int nCount, int nLeft, int nTop)
	{
		// Called for its side effect: it makes sure awtFont is set before use.
		metrics();
		g.setFont(awtFont);
		g.setColor(toColor(textColor));
		g.drawChars(pChars, nFirst, nCount, nLeft, nTop);
	}

	/**
	 * The text turns about the start of its baseline by dAngle radians, clockwise on the page.
	 */
	@Override
	public void drawText(char[] pChars, int nFirst, int nCount, int nLeft, int nTop, double dAngle)
	{
		AffineTransform saved = g.getTransform();
		try
		{
			// With y pointing down, a positive angle turns clockwise on the page.
			g.rotate(dAngle, nLeft, nTop);
			drawText(pChars, nFirst, nCount, nLeft, nTop);
		}
		finally
		{
			// The transform is restored even when drawing throws.
			g.setTransform(saved);
		}
	}

	// ---------------- buffers, transforms, quality ----------------

	/**
	 * A context on a 1x1 image, with this one's adapter, group and resolution, for measuring.
	 */
	@Override
	public DeviceContext createBufferedImageDC()
	{
		// The 1x1 image only gives Graphics to measure with; what is drawn on it is not kept.
		RenderContext dc = new RenderContext();
		Graphics bg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
		dc.init(component, bg, adapter, screenMode, getGroup());
		// This comes after init, which set the screen resolution, so this context's pixels win.
		dc.setPixelRes(getActualPixelsX(), getActualPixelsY());
		dc.setScale(getScale());
		return dc;
	}

	@Override
	public PanePainter getTransform()
	{
		return new TransformMatrix(g.getTransform());
	}

	/**
	 * Returns the transform in effect before.
	 */
	@Override
	public PanePainter setTransform(PanePainter transform)
	{
		PanePainter previous = getTransform();
		// The transform must be a TransformMatrix, or the cast throws.
		g.setTransform(((TransformMatrix) transform).transform);
		return previous;
	}

	@Override
	public float getOpacity()
	{
		return opacity;
	}

	@Override
	public float setOpacity(float fOpacity)
	{
		float previous = opacity;
		// Held to 0..1. Full opacity uses plain SrcOver.
		opacity = Math.max(0.0f, Math.min(1.0f, fOpacity));
		Composite c = opacity < 1.0f ? AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity)
			: AlphaComposite.SrcOver;
		g.setComposite(c);
		return previous;
	}

	/**
	 * 1 when shapes are drawn antialiased, 2 when not.
	 */
	@Override
	public short getAntialiasing()
	{
		// Off, default or unset all report 2.
		return RenderingHints.VALUE_ANTIALIAS_ON.equals(g.getRenderingHint(RenderingHints.KEY_ANTIALIASING))
			? (short) 1 : (short) 2;
	}

	@Override
	public short setAntialiasing(short hint)
	{
		short previous = getAntialiasing();
		// Any hint other than 1 turns antialiasing off.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			hint == 1 ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		return previous;
	}
}
