/*
 * Gathers what chart drawing needs from a ChartObject2: its chart model, that model's plot, the
 * model source's palette, and one reusable DataLabel, Location and Frame2. Each getter resets its
 * object and returns the same instance, so a value obtained earlier is reset by the next call to
 * that getter.
 */
package app.sheet;

import app.richtext.ExcelPalette;
import app.richtext.Frame2;
import chart.Chart2;
import chart.DataLabel;
import chart.Location;
import chart.Plot;

class RenderContext implements TypedReference 
{
   ChartObject2 owner;
   Plot plot;
   Chart2 model;
   ExcelPalette palette;
   boolean flag;
   
   private DataLabel label;
   private Location bounds;
   private Frame2 frame;
   
   RenderContext(ChartObject2 chartObject, boolean enable) 
   {
      flag = enable;
      owner = chartObject;
      model = chartObject.chart;
      plot = model.m_plot;
      palette = model.getModelSource().getPalette();
      label = new DataLabel(model);
      bounds = new Location();
      frame = new Frame2();
   }

   DataLabel getBorderStyle() 
   {
      label.init();
      return label;
   }

   Location getModelSource() 
   {
      bounds.init(false);
      return bounds;
   }

   Frame2 getPalette2() 
   {
      frame.setBounds(0,0,0,0);
      return frame;
   }
}
