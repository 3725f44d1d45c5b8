/*
 * Adapts a chart fill and a line style to the drawing layer's shape properties. Either part may be
 * null; the auto, default and shadow methods check isFillUsed or isLineUsed before touching it.
 */
package chart;

import app.drawing.ShapeProperties;

public class ShapeFormat
   implements ShapeProperties
{
   private final Chart2 chart;
   private final FillFormat fill;
   private final LineStyle pen;

   public ShapeFormat(Chart2 chart, FillFormat fill, LineStyle pen)
   {
      this.chart = chart;
      this.fill = fill;
      this.pen = pen;
   }

   public boolean isFillUsed()
   {
      return this.fill != null;
   }

   public boolean isLineUsed()
   {
      return this.pen != null;
   }

   public app.richtext.FillFormat getFill()
   {
      return this.fill.getRWFill();
   }

   public app.richtext.LineFormat getPen()
   {
      return this.pen;
   }

   public boolean isDefaultFormat()
   {
      // True when every part in use is auto. With neither part present, the result stays true.
      boolean result = true;
      if (isFillUsed())
         result &= this.fill.isAuto();
      if (isLineUsed())
         result &= this.pen.isAuto();
      return result;
   }

   public void setExcel2007ShapePropertiesDefaults()
   {
   }

   public boolean isShadow()
   {
      // The shadow lives only on the line style, so a shape without one reports no shadow.
      if (isLineUsed())
         return this.pen.isShadow();
      return false;
   }

   public void setShadow(boolean isShadow)
   {
      if (isLineUsed())
         this.pen.setShadow(isShadow);
   }

   /**
    * Like the other methods this resets only the parts in use.
    */
   public void setAuto()
   {
      if (isFillUsed())
         this.fill.setAuto();
      if (isLineUsed())
         this.pen.setAuto();
   }
}
