/*
 * Growable list of DataPoint objects that all share the point size given at construction; addValue
 * appends by raising the count by one and filling in x and y of the new point.
 */
package chart;

import sheet.core.ObjectArray;

/**
 * List of data points for a data series.
 */

public class DataPointList
{
   private int pointSize;
   private ObjectArray values = new ObjectArray(DataPoint.class); // of DataPoint

   DataPointList(int n)
   {
      pointSize = n;
   }

   public ObjectArray getValueArray() { return values; }
   public DataPoint getValue(int i) { return (DataPoint)values.getObject(i); }
   public int getValueCount() { return values.getSize(); }

   void addValue(double x,double y)
   {
      int index = getValueCount();
      setValueCount(index+1,true,false);
      DataPoint p = getValue(index);
      p.setXValue(x);
      p.setYValue(y);
   }

   /**
    * When init is set, new points are created only in empty slots from the old count upward, so
    * shrinking never creates points; discard is passed on to the array resize.
    */
   void setValueCount(int n,boolean init,boolean discard)
   {
      int ns = getValueCount();
      int count = n;

      if(ns!=count)
      {
         values.setSize(count,discard);
         if(init)
         {
            for(int i=ns;i<count;i++)
            {
               if(values.getObject(i)==null) values.setObject(i,new DataPoint(pointSize));
            }
         }
      }
   }

   public String toString() { return super.toString(); }
}
