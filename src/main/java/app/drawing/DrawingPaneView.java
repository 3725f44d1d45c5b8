/*
 * Paints and tracks the shapes of one pane of a DrawingView through a ShapeLayerPainter rooted at
 * the active drawing's patriarch group. The clip rectangle is cached and fetched again from the
 * client painter only after markAdapterStale. The client painter is either one fixed at
 * construction or the view's painter for this pane number.
 */
package app.drawing;

import app.richtext.IntRect;
import app.richtext.Point3;

public class DrawingPaneView implements ShapeTypes
{
	Renderer listener;
	app.richtext.PanePainter flipTransform;
	ClientPainter activePainter;
	public DrawingView m_view;
	public int m_nPane;

	boolean clipRectStale = true;
	DrawingPaneView(DrawingView view, ClientPainter cp)
	{
		// A view with its own painter always uses pane number 3.
		this(view,3);
		this.activePainter = cp;
	}
	void updateClipRect()
	{
		if (clipRectStale)
		{
			getClientPainter().getDrawingClipRect(clipRect);
			clipRectStale = false;
		}
	}
	void resetShapes()
	{
		rootGroup.resetChildList();
	}
	public ClientPainter getClientPainter()
	{
		// A fixed painter wins; otherwise the view is asked for the painter for m_nPane on every
		// call.
		if (activePainter!=null) return activePainter;
		return m_view.getClientPainter(m_nPane);
	}

	public ShapeView getFirstShapeView()
	{
		return rootGroup.getFirstShapeView();
	}
	IntRect getClipRect()
	{
		updateClipRect();
		return clipRect;
	}
	void setListener(Renderer listener)
	{
		this.listener = listener;
	}
	void clearListener()
	{
		listener = null;
	}
	void markAdapterStale()
	{
		clipRectStale = true;
	}

	ShapeLayerPainter rootGroup;
	private IntRect clipRect = new IntRect();

	DrawingPaneView(DrawingView view, int nPane)
	{
		// One flip transform per pane, reused by paintBetween and reset to identity after each
		// use.
		flipTransform = view.getAdapter().createTransform();
		m_view = view;
		m_nPane = nPane;
		rootGroup = new ShapeLayerPainter();
		rootGroup.init(m_view.host.getActiveDrawing().getPatriarchGroupShape(), false, this, null);
	}
	void refreshShapes()
	{
		rootGroup.refreshChildren();
	}
	void refreshAll()
	{
		refreshShapes();
		invalidateView();
	}
	void invalidateView()
	{
		rootGroup.invalidateView();
	}
	IntRect workRect = new IntRect();

	void paintBetween(Renderer listener, Point3 start,
		Point3 end, short shapeType, short shapeFlags, boolean bFill, boolean bRubberBand)
	{
		int x0 = start.x;
		int y0 = start.y;
		int x1 = end.x;
		int y1 = end.y;
		// For start (50,10) and end (20,40): left-right flip is true, top-bottom false, giving x
		// 20, y 10, w 30, h 30, and a transform when rubber banding.
		boolean bFlipLeftRight = x0 > x1;
		boolean bFlipTopBottom = y0 > y1;
		int x = Math.min(x0, x1);
		int y = Math.min(y0, y1);
		int w = Math.max(x0, x1) - x;
		int h = Math.max(y0, y1) - y;
		// a flip in one direction only needs a transform while rubber banding
		boolean bTransformed = bRubberBand && (bFlipLeftRight!=bFlipTopBottom);
		if (bTransformed)
		{
			ShapeView.initTransform(flipTransform, x, y, w, h,
				bFlipLeftRight, bFlipTopBottom, 0.0);
		}

		m_view.getShapePainter(shapeType, shapeFlags).paint(
			listener, x, y, w,h, shapeType, shapeFlags, bFill, flipTransform);
		if (bTransformed)
		{
			// Reset so later paints that receive flipTransform draw without a flip.
			flipTransform.setToIdentity();
		}
	}

	void paintShapeAt(Renderer listener, ShapeView shapeView, Point3 pt)
	{
		rootGroup.paintMoved(listener, shapeView, pt);
	}
	void paintShapeWithData(Renderer rend, ShapeView shapeView, short level, double[] values)
	{
		rootGroup.paintSized(rend, shapeView, level, values);
	}

	void paintShapeScaled(Renderer rend, ShapeView shapeView, double scale)
	{
		rootGroup.paintRotated(rend, shapeView, scale);
	}

	public boolean isInDrawingClient(int x, int y)
	{
		return getClientPainter().isInDrawingClient(x, y);
	}

	void refreshAfterResize()
	{
		refreshShapes();
	}
	void invalidateRect(int x, int y, int w, int h)
	{
		rootGroup.paintRegion(x, y, w, h);
	}

	void onViewScaleChanged()
	{
		rootGroup.viewScaleChanged();
	}
	public Object getAPIObject(Object referrer)
	{
		return rootGroup.getAPIObject(referrer);
	}
}
