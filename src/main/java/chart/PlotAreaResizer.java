/*
 * Drags and resizes a chart element in screen coordinates, clamped to the painter's size minus the
 * m_iX72/m_iY72 margin on each side. Move and size change the element directly, then shift the
 * remembered pointer position (m_iCurX/m_iCurY) by the amount clamped away. The element therefore
 * stays put until the pointer comes back to the clamp point. lastRect holds the rectangle taken by
 * copyCurrent, which is used to invert the previous outline and to detect whether the position
 * changed.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import numerics.MathUtil;

public class PlotAreaResizer extends DragHandler {
	private ChartElement target;
	private Frame2 lastRect;

	PlotAreaResizer(SelectionTool mouser, ChartElement target) {
		super(mouser);
		this.target = target;
		lastRect = new Frame2();
	}

	@Override
	public void copyCurrent() {
		lastRect.copy(target);
	}

	@Override
	public boolean doInvalidateAfterOnScreenDrag() {
		return target.doInvalidateAfterOnScreenDrag();
	}

	@Override
	public Frame2 getCurPaintRect(Frame2 rc) {
		target.expandForLineStyle(rc);
		return rc;
	}

	/**
	 * Maps the selected element type to the resource id of its undo text; unlisted types share the
	 * default.
	 */
	public int getUndoID() {
		switch (target.getSelectedType()) {
		case 2:
			return 1073741835;
		case 3:
			return 1073741834;
		case 4:
			return 1073741836;
		case 6:
			return 1073741850;
		default:
			return 1073741838;
		}
	}

	@Override
	public void invalidateView(boolean fullPaint) {
		switch (target.getSelectedType()) {
		case 3:
			m_painter.markAxesDirty();
			break;
		case 4:
			m_painter.markLegendDirty();
			break;
		// For point labels, the polyline bounds are added both before and after relaying out its
		// start, so the repaint covers the old and the new line.
		case 12:
			DataPointLabel labels = (DataPointLabel) target;
			labels.addPolylineBounds(m_paintRect);
			labels.layoutPolylineStart();
			labels.addPolylineBounds(m_paintRect);
			break;
		}
		invalidatePaintRect();
	}

	@Override
	public void invertCurrent(DeviceContext dc) {
		invertRect(dc, target);
	}

	@Override
	public void invertLast(DeviceContext dc) {
		invertRect(dc, lastRect);
	}

	@Override
	public boolean isNewPosition() {
		return !lastRect.equals(target);
	}

	@Override
	public void move(int x, int y) {
		target.setAutoLocation(false);
		m_painter.markAxesDirty();
		// x
		int val = target.x + x - m_iCurX;
		// Example: painter width 500, element width 100 and margin 10 give an x range of 10..390;
		// a val of 400 sets x to 390 and pulls m_iCurX back by 10, so the pointer must return 10
		// pixels before the element moves left again.
		int max = m_painter.width - target.width - m_painter.m_iX72;
		target.x = MathUtil.bound(m_painter.m_iX72, val, max);
		m_iCurX = x;
		if (val < m_painter.m_iX72)
			m_iCurX -= val - m_painter.m_iX72;
		else if (val > max)
			m_iCurX -= val - max;
		// y
		val = target.y + y - m_iCurY;
		max = m_painter.height - target.height - m_painter.m_iY72;
		target.y = MathUtil.bound(m_painter.m_iY72, val, max);
		m_iCurY = y;
		if (val < m_painter.m_iY72)
			m_iCurY -= val - m_painter.m_iY72;
		else if (val > max)
			m_iCurY -= val - max;
	}

	@Override
	public void size(int x, int y) {
		target.setAutoSize(false);
		m_painter.markAxesDirty();
		// The cursor code selects the edge or corner being dragged, and a corner combines one
		// vertical and one horizontal edge. Any other code only turns off auto-size and marks the
		// axes dirty.
		switch (m_mouser.getCursor()) {
		case 1:
			resizeTop(y);
			break;
		case 5:
			resizeHeight(y);
			break;
		case 7:
			resizeLeft(x);
			break;
		case 3:
			resizeWidth(x);
			break;
		case 8:
			resizeTop(y);
			resizeLeft(x);
			break;
		case 2:
			resizeTop(y);
			resizeWidth(x);
			break;
		case 6:
			resizeHeight(y);
			resizeLeft(x);
			break;
		case 4:
			resizeHeight(y);
			resizeWidth(x);
			break;
		}
	}

	@Override
	public void view2Model() {
		target.view2Model();
	}

	private void invertRect(DeviceContext dc, Frame2 rect) {
		dc.setPen(4, 1, 4);
		dc.invert(rect.x, rect.y, rect.width, rect.height);
	}

	private void resizeWidth(int x) {
		int w = target.width - (m_iCurX - x);
		// Width is kept at least twice the margin and no wider than the space left of the right
		// margin from the current x.
		int min = 2 * m_painter.m_iX72;
		int max = m_painter.width - target.x - m_painter.m_iX72;
		target.width = MathUtil.max(min, MathUtil.min(w, max));
		m_iCurX = x;
		if (w < min)
			m_iCurX += min - w;
		else if (w > max)
			m_iCurX -= w - max;
	}

	private void resizeHeight(int y) {
		int h = target.height - (m_iCurY - y);
		int min = 2 * m_painter.m_iY72;
		int max = m_painter.height - target.y - m_painter.m_iY72;
		target.height = MathUtil.max(min, MathUtil.min(h, max));
		m_iCurY = y;
		if (h < min)
			m_iCurY += min - h;
		else if (h > max)
			m_iCurY -= h - max;
	}

	private void resizeTop(int y) {
		int val = target.y;
		int bottom = target.y + y - m_iCurY;
		int min = m_painter.m_iY72;
		// Dragging the top edge keeps the bottom fixed: height changes by however far y moves, and
		// y stops twice the margin above the bottom.
		int max = target.bottom() - 2 * m_painter.m_iY72;
		target.y = MathUtil.max(min, MathUtil.min(bottom, max));
		target.height -= target.y - val;
		m_iCurY = y;
		if (bottom < min)
			m_iCurY += min - bottom;
		else if (bottom > max)
			m_iCurY -= bottom - max;
	}

	private void resizeLeft(int x) {
		int val = target.x;
		int left = target.x + x - m_iCurX;
		int min = m_painter.m_iX72;
		int max = target.right() - 2 * m_painter.m_iX72;
		target.x = MathUtil.max(min, MathUtil.min(left, max));
		target.width -= target.x - val;
		m_iCurX = x;
		if (left < min)
			m_iCurX += min - left;
		else if (left > max)
			m_iCurX -= left - max;
	}
}
