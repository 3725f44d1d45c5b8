/*
 * Base drag tool that moves or resizes a chart part for a SelectionTool, leaving geometry and
 * drawing to subclasses. startDrag records the start point. drag updates the position and then
 * either invalidates the view or draws inverted feedback. endDrag writes the result to the model
 * through view2Model. The on-screen painting mode is read once at construction and chooses between
 * the two feedback paths.
 */
package chart;

import app.printing.DragTarget;
import app.richtext.DeviceContext;
import app.richtext.Frame2;

/**
 * Implementation of tool for selecting a part of a chart and dragging it.
 */
public abstract class DragHandler implements SelectionDraggable,DragTarget
{
   public SelectionTool m_mouser;
   public ChartView m_painter;

   public Frame2 m_paintRect;
   public boolean m_bIsInverted;

   public int m_iCurX, m_iCurY;

   /**
    * Fixed at construction; on screen, feedback is shown by invalidating the view, otherwise by
    * inverted outlines drawn on a device context.
    */
   private boolean onScreen;

   //
   // DragHandler methods
   //

	public DragHandler(SelectionTool controller)
	{
		m_mouser = controller;

		m_painter = m_mouser.getChartView();
      onScreen = m_painter.getModel().isOnScreenPainting();

		m_paintRect = new Frame2();
	}

   /**
    * Checks whether a complete refresh is needed after an on screen drag operation.
    *
    * @return <code>true</code> if view invalidated
    */

   public abstract boolean doInvalidateAfterOnScreenDrag();

	public abstract void copyCurrent();

   public abstract Frame2 getCurPaintRect(Frame2 r);

   public abstract void invalidateView(boolean updateFirst);

	public abstract void invertCurrent(DeviceContext dc);
	public abstract void invertLast(DeviceContext dc);

   public abstract boolean isNewPosition();

	public abstract void move(int _dx, int _dy);
	public abstract void size(int _dx, int _dy);

	/**
	 * Copies the current drag handle to its model location.
	 */

	public abstract void view2Model();

	//
	// SelectionDraggable methods
	//

	public void drag(int x, int y)
	{
      // Takes a snapshot of the handle and, on screen, of its paint rectangle before move or size
      // changes them.
      copyCurrent();
      if(onScreen) getCurPaintRect(m_paintRect);

		// The default tool mode moves the part; any other mode resizes it.
		if(m_mouser.isDefaultMode())
			move(x,y);
		else
			size(x,y);

      if(isNewPosition())
      {
         if(onScreen)
         {
            invalidateView(false);
         }
         else
         {
            invertDragFeedback();
         }
      }
	}

	public void endDrag()
	{
		view2Model();

      if(onScreen)
      {
         // On screen, the subclass decides whether a final full refresh is needed.
         if(doInvalidateAfterOnScreenDrag()) invalidateView(true);
      }
      else
      {
         // Off screen, the view is always refreshed, and the device context used for inversion is
         // released.
         invalidateView(true);
         getView().releaseDeviceContext();
      }
	}

   public void invalidateAll()
   {
      getView().invalidate();
   }

   public void invalidatePaintRect()
	{
		Frame2 ir = m_painter.getGlobalRectangle();
		// The paint rectangle becomes the union of the previous and current rectangles, so both
		// the old and the new area are repainted.
		m_paintRect.add(getCurPaintRect(ir));
		m_painter.releaseGlobalRectangle();

		getView().invalidate(m_paintRect);
	}

   public void startDrag(int currentX, int currentY)
   {
      m_iCurX = currentX;
      m_iCurY = currentY;

      // Only off-screen drags need the starting rectangle and a cleared inversion flag before the
      // first feedback.
      if(!onScreen)
      {
         getCurPaintRect(m_paintRect);
         m_bIsInverted = false;
      }
   }

	//
	// Internal methods
	//

	private ChartView2 getView()
	{
		return m_mouser.getChart();
	}

   private void invertDragFeedback()
	{
		ChartView2 painter = getView();
		// If no device context can be obtained, nothing is drawn and m_bIsInverted stays as it
		// was.
		if(painter.ensureDeviceContext())
		{
			DeviceContext dc = painter.deviceContext;
			dc.setNullFill();

         // The previous outline is erased only if one was drawn; then the new one is drawn.
         if(m_bIsInverted) invertLast(dc);
			invertCurrent(dc);

			m_bIsInverted = true;
		}
	}
}
