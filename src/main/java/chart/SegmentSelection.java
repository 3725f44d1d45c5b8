package chart;

import app.richtext.DeviceContext;
import app.richtext.LineShape;
import app.richtext.Polyline;
import app.richtext.Region;
import sheet.core.ObjectArray;
import sheet.core.SheetException;

/**
 * Defines a selectable object that has no permanent geometry where user interface is probed for hits on line segments.
 */

public class SegmentSelection implements Selectable
{
   public ChartView m_painter;

   private LineFormat lineFormat;
   private Selectable delegate;
   private Selectable clearDelegate;

   private short selectionType;
   protected boolean startFlag;
   protected boolean endFlag;
   private int tipResId;

   protected ObjectArray segments; // of LineShape

   /**
    * When enabled, collects the segment ends as one polyline; null means disabled.
    */
   private Polyline apiParams; // points parameter is used for passing points to the API layer

   // Constructors

   public SegmentSelection(ChartView p,Class typeCheck)
   {
      m_painter = p;
      segments = new ObjectArray(typeCheck);
   }

   public SegmentSelection(ChartView p) { this(p,LineShape.class); }

   public SegmentSelection(ChartView p,Class typeCheck,int tip_id,short type,boolean bSegOffStart,boolean bSegOffEnd)
   {
      this(p,typeCheck);
      tipResId = tip_id;
      selectionType = type;
      startFlag = bSegOffStart;
      endFlag = bSegOffEnd;
   }

   public SegmentSelection(ChartView p,int tip_id,short type,boolean bSegOffStart,boolean bSegOffEnd)
   {
      this(p,LineShape.class,tip_id,type,bSegOffStart,bSegOffEnd);
   }

   public LineShape getSegment(int i)
   {
      return (LineShape)segments.getObject(i);
   }

   /**
    * Sets the select paint tool to the currently selected line type pen.
    *
    * @param dc graphics context
    */

   public void selectPen(DeviceContext dc)
   {
      dc.setPen(getLineFormat().getLineStyle());
   }

   // Segment management methods

   public int getSegmentCount()
   {
      return segments.getSize();
   }

   public void clear() { segments.clear(); }

   void checkAPISelection(SelectionHandler sel)
   {
      sel.checkAPISelection(getDelegate());
   }

   /**
    * Without a paint tool, probes the segments for a hit; with one, draws the visible segments.
    *
    * @param dc paint tool to use, or <code>null</code> for hit testing
    * @param sel select structure used by selection tools
    */

   void hitTest(DeviceContext dc,SelectionHandler sel)
   {
      // A null context means hit testing; API mode skips geometry and checks the delegate instead.
      if(dc==null)
      {
         if(sel.isAPIMode())
            checkAPISelection(sel);
         else if(isSegmentVisible())
         {
            for(int i=0,n=getSegmentCount();i<n;i++)
			   {
				   if(getSegment(i).contains(sel.m_x,sel.m_y))
				   {
					   sel.setNewSelectable(getDelegate());
					   return;
				   }
			   }
         }
      }
      else if(isSegmentVisible())
      {
         selectPen(dc);

         // With collected API points the segments are drawn as one connected polyline.
         if(hasAPISelectionParams())
            dc.polyLine(apiParams.xpoints,apiParams.ypoints,apiParams.npoints);
         else
         {
            for(int i=0,n=getSegmentCount();i<n;i++)
               dc.drawSegment(getSegment(i));
         }
      }
   }

   // Properties

   LineFormat getLineFormat() { return lineFormat; }

   void setDelegate(Selectable del,boolean clear)
   {
      delegate = del;
      // The clear flag sets only the delegate used for API parameters; tips, type and hit results
      // keep the earlier delegate.
      if(!clear) clearDelegate = delegate;
   }

   void setLineFormat(LineFormat format) { lineFormat = format; }

   void setSegmentCount(int n)
   {
      int currentCount = getSegmentCount();
      int remaining = n;

      // resize the segment list, creating any new segments

      if(currentCount!=remaining)
      {
         // Growing the list fills new slots with fresh shapes; shrinking drops the tail.
         segments.setSize(remaining,true);
         for(int i=currentCount;i<n;i++)
         {
            segments.setObject(i,new LineShape());
         }
      }

      // reset the collected API points

      if(hasAPISelectionParams()) apiParams.npoints = 0;
   }

   boolean isSegmentVisible() { return getLineFormat().isVisible(); }

   void setSegment(int i,int x1,int y1,int x2,int y2)
   {
      getSegment(i).set(x1,y1,x2,y2);

      if(hasAPISelectionParams())
      {
         // Segment 0 adds its start point too; later segments add only their end, as they join the
         // previous one.
         if(i==0) apiParams.addPoint(x1,y1);

         apiParams.addPoint(x2,y2);
      }
   }

   protected void enableAPISelection(boolean set)
   {
      if(set)
      {
         if(apiParams==null) apiParams = new Polyline();
      }
      else
         apiParams = null;
   }

   private final boolean hasAPISelectionParams() { return apiParams!=null; }

   protected Selectable getDelegate()
   {
      // Hits and tips go to the stored delegate when set, otherwise to this object.
      return clearDelegate!=null ? clearDelegate : (Selectable)this;
   }

   // Selectable methods

   public SelectionDraggable createSelectionDraggable(SelectionTool controller) { return null; }

   public void delete()
   {
      getLineFormat().delete();
   }

   public void getAPISelectionParams(int[] code)
   {
      if(delegate!=null) delegate.getAPISelectionParams(code);
   }

   public void getSelectionRgn(Region rgn)
   {
      // Every segment is added to the region, using the start and end flags.
      for(int i=getSegmentCount();i-->0;)
      {
         SelectionHandler.addLine(rgn,getSegment(i),startFlag,endFlag);
      }
   }

   public SeriesFormat getSelectedFormat() { return getLineFormat().getFormat(); }
   public Object getSelectedItem() { return getLineFormat(); }
   public String getSelectedTip() { return clearDelegate!=null ? clearDelegate.getSelectedTip() : m_painter.getRscString(tipResId); }
   public short getSelectedType() { return clearDelegate!=null ? clearDelegate.getSelectedType() : selectionType; }

   public boolean isSelectionDraggable() { return false; }
   public boolean isSelectionPaintable() { return isSegmentVisible(); }

   public void setSelectedFormat(SeriesFormat format) throws SheetException
   {
      getLineFormat().setFormat(format);
   }
}
