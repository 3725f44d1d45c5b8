package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.LineShape;
import app.richtext.Point3;

/**
 * Lays out the tick labels of an axis view: how many labels fit, how large each may be and how
 * much room they need beside the axis. Value axes and category axes do this differently.
 */
public abstract class AxisDelegate
{
   AxisHost axis;

   AxisDelegate(AxisHost axis)
   {
      this.axis = axis;
   }

   /** room the labels need above and below a vertical axis, from the summed label heights */
   abstract int adjustInsetsForVertical(int insetY);

   /** steps the scale until its labels no longer collide */
   abstract void scaleForLayout(DeviceContext dc);

   abstract void initTextStyleInfo(FittedTextDrawer drawer);

   /** largest box a label at the given layout positions may take */
   abstract void sizeLabelMax(Frame2 labelBox, int d1, int d2);

   abstract String getSelectedTip();

   /**
    * Room the labels need to the left and right of a horizontal axis: the first and last labels
    * are centred on their ticks, so half the summed width hangs over the ends.
    */
   int computeAxisExtent(int totalWidth)
   {
      // Integer division drops an odd pixel: a summed width of 101 gives 50 on each side.
      return totalWidth / 2;
   }

   /**
    * Fits the scale to the axis length when it is scaled for layout; otherwise its fixed scale is
    * brought up to date and its values and labels are refreshed.
    */
   void initDelegate(DeviceContext dc)
   {
      ChartAxis scale = getScale();
      // Values must be current before the labels are laid out from them, so validate and
      // updateValues run before updateLabelInfo; a scale fitted for layout takes only the
      // scaleForLayout path.
      if(scale.isScaledForLayout())
         scaleForLayout(dc);
      else
      {
         scale.validate();
         scale.updateValues();
         updateLabelInfo(dc);
      }
   }

   void layoutLabels(DeviceContext dc)
   {
      axis.updateLabelLevels();
      axis.updateGridSegmentCounts();
      // the labels of this scale step are measured in the axis font
      axis.layoutLabels(dc, true);
   }

   void updateLabelInfo(DeviceContext dc)
   {
      // the label levels and the tick and grid counts follow the values just updated
      axis.updateLabelLevels();
      axis.updateGridSegmentCounts();
      axis.layoutLabels(dc, true);
   }

   final ChartView getPainter()
   {
      return axis.m_painter;
   }

   final ChartAxis getScale()
   {
      return axis.m_scale;
   }

   /**
    * Returns the same object as getScale.
    */
   final ChartAxis getChartAxis()
   {
      return axis.m_scale;
   }

   final LineShape getBounds()
   {
      return axis.m_segment;
   }

   /** box of the largest label of the main label level */
   final Frame2 getLabelMetrics()
   {
      // Only the size is kept and the box sits at the origin: a 40 by 12 label gives a frame at
      // 0,0 of 40 by 12.
      Point3 size = axis.getMainAxisLabelLevelInfo().labelSize;
      return new Frame2(0, 0, size.x, size.y);
   }
}
