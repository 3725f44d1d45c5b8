/*
 * A selectable set of rectangles, owned by a stock painter, that is either painted or hit-tested.
 * addRect grows the list by one slot and sets that rectangle's bounds, and reset or setParent
 * shrinks the list to zero. With a device context, drawOrSelect paints every rectangle using the
 * parent's line style and fill. Without one, it selects itself when the handler's point falls
 * inside any rectangle, or in API mode defers to the handler's API check. The Selectable methods
 * forward format, deletion and the selected item to the parent ChartFormat.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Region;
import sheet.core.ObjectArray;
import sheet.core.SheetException;

class RectangleSelection
   implements Selectable
{
   /**
    * Must be set through setParent before drawing, deleting or reading the selected format.
    */
   private ChartFormat parent;
   private StockPainter checker;
   /**
    * Reported as the selected type. The value 17 also chooses fill brush 1 and the first of the
    * two tip resources.
    */
   private short selectionType;
   private ObjectArray items;

   RectangleSelection(StockPainter checker, short type)
   {
      this.checker = checker;
      this.selectionType = type;
      this.items = new ObjectArray(Frame2.class);
   }

   Frame2 addRect(int left, int top, int right, int bottom)
   {
      // Example: with 2 rectangles held, the list grows to 3 and slot 2 receives the bounds.
      int i = getCount();
      ensureSize(i + 1);
      Frame2 result = itemAt(i);
      result.setBounds(left, top, right, bottom);
      return result;
   }

   public void clear()
   {
      this.items.clear();
   }

   void drawOrSelect(DeviceContext dc, SelectionHandler sh)
   {
      if (dc == null)
      {
         if (!sh.isAPIMode())
         {
            int count = getCount();
            for (int i = 0; i < count; i++)
            {
               Frame2 rect = itemAt(i);
               // Testing stops at the first rectangle that contains the point.
               if (rect.contains(sh.m_x, sh.m_y))
               {
                  sh.setNewSelectable(this);
                  break;
               }
            }
         }
         else
         {
            sh.checkAPISelection(this);
         }
      }
      else
      {
         dc.setPen(this.parent.getLineStyle());
         boolean selected = usesBrush();
         dc.setFill(this.parent.getFill().getBrush(selected ? 1 : 0));
         int count = getCount();
         for (int i = 0; i < count; i++)
            ChartView.drawRectangle(dc, itemAt(i), true);
      }
   }

   int getCount()
   {
      return this.items.getSize();
   }

   Frame2 itemAt(int index)
   {
      return (Frame2)this.items.getObject(index);
   }

   void setParent(ChartFormat parent)
   {
      this.parent = parent;
      ensureSize(0);
   }

   void reset()
   {
      ensureSize(0);
   }

   // grows or shrinks the list, filling new slots with empty rectangles
   private void ensureSize(int size)
   {
      int count = getCount();
      if (count != size)
      {
         this.items.setSize(size, false);
         for (int i = count; i < size; i++)
            if (this.items.getObject(i) == null)
               this.items.setObject(i, new Frame2());
      }
   }

   private ChartView getChartView()
   {
      return this.checker.getPainter();
   }

   private boolean usesBrush()
   {
      return this.selectionType == 17;
   }

   public SelectionDraggable createSelectionDraggable(SelectionTool tool)
   {
      return null;
   }

   public void delete()
   {
      this.parent.delete();
   }

   public void getAPISelectionParams(int[] elementInfo)
   {
   }

   public void getSelectionRgn(Region rgn)
   {
      // The loop walks from the last rectangle to the first, adding each one's corners to the
      // region.
      int i = getCount();
      while (i-- > 0)
         SelectionHandler.addRectCorners(rgn, itemAt(i));
   }

   public SeriesFormat getSelectedFormat()
   {
      return this.parent.getFormat();
   }

   public Object getSelectedItem()
   {
      return this.parent;
   }

   public String getSelectedTip()
   {
      ChartView painter = getChartView();
      return painter.getRscString(usesBrush() ? 1073741851 : 1073741852);
   }

   public short getSelectedType()
   {
      return this.selectionType;
   }

   public boolean isSelectionDraggable()
   {
      return false;
   }

   public boolean isSelectionPaintable()
   {
      // Paintable only while the checker's chart group shows stock open-close bars.
      return this.checker.getChartGroup().isStockOpenCloseBarsVisible();
   }

   public void setSelectedFormat(SeriesFormat format)
      throws SheetException
   {
      this.parent.setFormat(format);
   }
}
