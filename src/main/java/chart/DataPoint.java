/*
 * Fixed-size list of doubles holding one chart point, with slot 0 the y value, slot 1 the x value
 * and slot 2 an extra value; it cannot be copied.
 */
package chart;

import sheet.core.DoubleList;

public class DataPoint extends DoubleList
{
   DataPoint(int size)
   {
      setSize(size,true);
   }

   public sheet.core.ResettableCopyable newInstance(sheet.core.CopyContext g)
   {
      throw new UnsupportedOperationException();
   }

   public void copy(sheet.core.ValueComparable other,sheet.core.CopyContext g)
   {
      throw new UnsupportedOperationException();
   }

   public double getExtraValue() { return getValue(2); }
   public double getXValue() { return getValue(1); }
   public double getYValue() { return getValue(0); }

   void setExtraValue(double v) { setValue(2,v); }
   void setXValue(double v) { setValue(1,v); }
   void setYValue(double v) { setValue(0,v); }
}
