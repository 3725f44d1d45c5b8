/*
 * Connects the 3D solids to a 2D device context, holding the view transform, the current material,
 * an optional light set and three reusable points. Solids ask it for device projections and view
 * distances, set a material, then pass facets to drawFacet. drawFacet shades the fill from the
 * lights when the material asks for it and fills the projected polygon. A device context must be
 * set through setDC2 before any drawing, antialiasing or palette call.
 */
package geometry3d;

import app.richtext.Brush;
import app.richtext.DeviceContext;
import app.richtext.ExcelPalette;
import app.richtext.Polygon;
import numerics.MathUtil;
import sheet.core.ObjectArray2;

public class RenderContext {
	private Transform3 transform;
	private Material material;
	private DeviceContext deviceContext;
	/**
	 * Three scratch points reused by every getGlobalPoint, toDevice and viewDistance call; a
	 * returned point is overwritten by the next call on the same index.
	 */
	private ObjectArray2 points;
	private LightSet lightSet;
	private int[] xs = new int[2];
	private int[] ys = new int[2];

	public RenderContext() {
		super();
		transform = new Transform3();
		points = new ObjectArray2(Vertex3.class);
		points.setSize(3, true);
		for (int i = 0; i < 3; i++) {
			points.setObject(i, new Vertex3());
		}
	}

	public DeviceContext getDC2() {
		return deviceContext;
	}

	public Vertex3 getGlobalPoint(int index) {
		return (Vertex3) points.getObject(index);
	}

	public Vertex3 getGlobalPoint(int index, Vertex3 point) {
		Vertex3 global = getGlobalPoint(index);
		global.set(point);
		return global;
	}

	public Vertex3 getGlobalPoint(int index, float x, float y, float z) {
		Vertex3 global = getGlobalPoint(index);
		global.set(x, y, z);
		return global;
	}

	public Transform3 getTransform() {
		return transform;
	}

	public boolean isDC2() {
		return deviceContext != null;
	}

	public void setDC2(DeviceContext deviceContext) {
		this.deviceContext = deviceContext;
	}

	public void setLight(LightSet lightSet) {
		this.lightSet = lightSet;
	}

	/**
	 * Works in scratch point 0, so the result lasts only until point 0 is written again, for
	 * example by viewDistance.
	 */
	public Vertex3 toDevice(Vertex3 point) {
		Vertex3 global = getGlobalPoint(0, point);
		transform.toDevice(global);
		return global;
	}

	public Vertex3 toDevice(float x, float y, float z) {
		Vertex3 global = getGlobalPoint(0, x, y, z);
		transform.toDevice(global);
		return global;
	}

	public float viewDistance(Vertex3 point) {
		return viewDistance(point.x, point.y, point.z);
	}

	public float viewDistance(float x, float y, float z) {
		return transform.viewDistance(getGlobalPoint(0, x, y, z));
	}

	void drawFacet(Facet facet) {
		if (facet.isViewable()) {
			// Shading happens only when the light set reports sources and the material asks for
			// light-source fill; otherwise the material's own fill stays.
			if (hasLights() && material.isLightSourceFill()) {
				shadeFacet(facet);
			}
			fillPolygon(facet.getPolygon());
		}
	}

	short getAntialiasing() {
		return deviceContext.getAntialiasing();
	}

	void fillPolygon(Polygon polygon) {
		deviceContext.polygon(polygon);
	}

	void drawEdge01(Polygon polygon) {
		drawLine(polygon, 0, 1);
	}

	void drawEdge03(Polygon polygon) {
		drawLine(polygon, 0, 3);
	}

	void drawEdge12(Polygon polygon) {
		drawLine(polygon, 1, 2);
	}

	void drawEdge32(Polygon polygon) {
		drawLine(polygon, 3, 2);
	}

	/**
	 * Reuses the two-element xs and ys arrays to draw one segment between the given polygon
	 * points.
	 */
	private void drawLine(Polygon polygon, int point1Index, int point2Index) {
		xs[0] = polygon.xpoints[point1Index];
		ys[0] = polygon.ypoints[point1Index];
		xs[1] = polygon.xpoints[point2Index];
		ys[1] = polygon.ypoints[point2Index];
		deviceContext.polyLine(xs, ys, 2);
	}

	void setAntialiasing(short antialiasing) {
		deviceContext.setAntialiasing(antialiasing);
	}

	void useNullFill() {
		deviceContext.setNullFill();
	}

	void useNullPen() {
		deviceContext.setNullPen();
	}

	/**
	 * Fill and pen are applied together; callers such as Box.drawFill then switch one off.
	 */
	void setMaterial(Material material) {
		this.material = material;
		material.applyFill(this);
		material.applyPen(this);
	}

	void usePaintMode() {
		deviceContext.setPaintMode();
	}

	void useXORMode() {
		deviceContext.setXORMode();
	}

	private ExcelPalette getPalette() {
		return deviceContext.getPalette();
	}

	private void shadeFacet(Facet facet) {
		float intensity = lightIntensity(facet.getNormal(this, true));
		// Reapplies the material fill, then scales the current brush's fill and pattern colors by
		// the intensity.
		material.applyFill(this);
		Brush brush = deviceContext.getCurrentBrush();
		brush.setFillColor(shadeColor(brush.getFillColor(), intensity));
		brush.setPatternColor(shadeColor(brush.getPatternColor(), intensity));
	}

	private boolean hasLights() {
		return lightSet != null && lightSet.isSources();
	}

	private float lightIntensity(Vertex3 normal) {
		// Ambient light plus, for each source facing the normal (positive dot), dot times the
		// source intensity, clamped to 0..1. Example: ambient 0.3 and one source at dot 0.5 with
		// intensity 1 give 0.8; a second identical source gives 1.3, clamped to 1.
		float intensity = lightSet.getAmbientIntensity();
		for (int i = 0, sz = lightSet.getSourceCount(); i < sz; i++) {
			LightSource source = lightSet.getSource(i);
			float sourceIntensity = source.getDirection().dot(normal);
			if (sourceIntensity > 0) {
				intensity += sourceIntensity * source.getIntensity();
			}
		}
		intensity = (float) MathUtil.bound(0.0, intensity, 1.0);
		return intensity;
	}

	private int shadeColor(int excelColor, float intensity) {
		// The color is looked up in the palette as RGB, its components are scaled, and they are
		// recombined with getActualRGB.
		int rgb = getPalette().getRGB(excelColor);
		int rIx = ExcelPalette.getRValue(rgb);
		int gIx = ExcelPalette.getGValue(rgb);
		int bIx = ExcelPalette.getBValue(rgb);
		// Compound assignment truncates to int: 200 at intensity 0.5 gives 100, and 255 at 0.75
		// gives 191.
		rIx *= intensity;
		gIx *= intensity;
		bIx *= intensity;
		excelColor = ExcelPalette.getActualRGB(rIx, gIx, bIx);
		return excelColor;
	}
}
