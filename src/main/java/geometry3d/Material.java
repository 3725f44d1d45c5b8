package geometry3d;

import app.richtext.Brush;
import app.richtext.Pen;

/**
 * How the faces of a solid are filled and outlined. With a light source fill the fill colours
 * are shaded by the lights of the scene.
 */
public class Material {
	private Brush fill;
	private Pen pen;
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private boolean lightSourceFill;

	/**
	 * No fill and no pen, so applyFill and applyPen select the null fill and the null pen.
	 */
	public Material() {
	}

	public Material(Brush fill, Pen pen, boolean lightSourceFill) {
		this.fill = fill;
		this.pen = pen;
		this.lightSourceFill = lightSourceFill;
	}

	public Brush getFill() {
		return fill;
	}

	public void setFill(Brush fill) {
		this.fill = fill;
	}

	public Pen getPen() {
		return pen;
	}

	public void setPen(Pen pen) {
		this.pen = pen;
	}

	public boolean isLightSourceFill() {
		return lightSourceFill;
	}

	/** Selects the fill into the device context; no fill selects the null fill. */
	void applyFill(RenderContext context) {
		// A missing brush still selects something in the context rather than leaving the fill
		// untouched.
		if (fill == null)
			context.useNullFill();
		else
			context.getDC2().setFill(fill);
	}

	/** Selects the pen into the device context; no pen, or a null pen, selects the null pen. */
	void applyPen(RenderContext context) {
		if (pen == null || pen.isNull())
			context.useNullPen();
		else
			context.getDC2().setPen(pen);
	}
}
