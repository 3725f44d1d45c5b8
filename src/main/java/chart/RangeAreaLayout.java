package chart;

import app.richtext.DeviceContext;

/**
 * This class is used to layout and draw area range graphs.
 */
class RangeAreaLayout extends PolygonPainter
{
   /**
    * Area between the Y values and the extra values of each point, drawn as one closed polygon.
    */
   RangeAreaLayout(ChartView p) { super(p); }

   public boolean checkType(Series d) { return d.getType()==3; }

   /**
    * Layout this series relative to its associated axes.
    */

   public void layout(DeviceContext dc)
   {
		AxisLayoutBase xAxis = getXAxis();
		AxisLayoutBase yAxis = getYAxis();

      DataPointList values = getPlotValues();

      int ns = getSize();
      // Each point gives two x positions on the upper edge and two on the lower, so the polygon
      // holds 2*size points per edge.
      ns *= 2; // double the points starting from one end of the polygon

      int iUpper = 0;
      // Upper edge fills from the start forward and lower edge from the end backward, so the
      // outline closes on itself.
      int iLower = 2*ns-1;

      int x0 = 0;

		boolean stretch = getChart().isXValueScale(); // only scale axis with points if it is a value axis
		for(int i=0;iUpper<ns;i++)
      {
         DataPoint pt = values.getValue(i);

         double xValue = pt.getXValue();
			int x1, x2;
			if(stretch)
			{
				// Segments are joined: each one starts where the previous one ended.
				x1 = i==0 ? xAxis.getPointOfDivision(0.) : x0;
             x2 = xAxis.getPointOfValue(xValue,false);
			}
			else
			{
             x1 = i==0 ? xAxis.getPointOfDivision(xValue) : x0;
             x2 = xAxis.getPointOfDivision(xValue+1);
			}

         // Integer midpoint of the segment; e.g. 10 and 31 give 20.
         int labelX = (x1+x2)*50/100; // label at center of segment

         int y1 = yAxis.getPointOfValue(pt.getYValue(),false);
         int y2 = yAxis.getPointOfValue(pt.getExtraValue(),false);
         int y = (y1+y2)*50/100;

         polygon.xpoints[iUpper] = x1; polygon.xpoints[iLower] = x1;
         polygon.xpoints[iUpper+1] = x2; polygon.xpoints[iLower-1] = x2;
         polygon.ypoints[iUpper] = y1; polygon.ypoints[iUpper+1] = y1;

         polygon.ypoints[iLower] = y2; polygon.ypoints[iLower-1] = y2;

         getPointLabelInfo(i).layoutCentered(dc,labelX,y);

         x0 = x2;

         iUpper += 2;
         iLower -= 2;
      }
   }

   short getSeriesType() { return 4; }
}
