package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.LineShape;
import app.richtext.TextFormat;
import numerics.MathUtil;

/**
 * Manages tick label layout for an {@link AbstractAxis} object.
 */
public class AxisLabelLayout extends AxisDelegate
{
   public AxisLabelLayout(AxisHost a) { super(a); }

   int adjustInsetsForVertical(int v) { return 0; }

   /**
    * Gets number of pixels between given value and a value a given offset away from it.
    *
    * @param fixedValue baseline value
    * @param increment  value increment away from baseline
    *
    * @return number of pixels
    */

   int getPixelSpan(double fixedValue,int increment)
   {
      // Pixel distance is made positive, so a reversed axis still gives a usable span.
      return Math.abs(getPixelOfValue(fixedValue+increment)-getPixelOfValue(fixedValue));
   }

   int getPixelOfValue(double val)
   {
      LineShape bounds = getBounds();

      int length2D = getChartAxis().getMajorDivisionsForLayout();

      // Rounds to the nearest pixel by adding half a division count before the integer divide;
      // e.g. val 1, length 300, 4 divisions gives (300+2)/4 = 75.
      int range = (int)((val*axis.getLength2D()+(length2D/2))/length2D);

      // Vertical axes count up from the bottom edge unless reversed; horizontal axes count from
      // the left unless reversed.
      if(axis.m_bVerticalForTickLabels)
      {
         return axis.m_bReversed ? bounds.y1+range : bounds.y2-range;
      }
      else
      {
         return axis.m_bReversed ? bounds.x2-range : bounds.x1+range;
      }
   }

   /**
    * Scales the axis so that labels are stepped out by enough division marks to prevent collisions between labels.
    *
    * @param dc text drawer
    */

   void scaleForLayout(DeviceContext dc)
   {
      ChartAxis cAxis = getChartAxis();

      ChartView view = getPainter();
      // Minimum spacing a label level must reach, taken from the view's vertical or horizontal
      // setting.
      int chartSpace = axis.m_bVerticalForTickLabels ? view.m_iY36 : view.m_iX144;
	
      int scale = 1;
      if(cAxis.doOptimizeLabelFrequency())
      {
         cAxis.scaleLinear(1);
         // First guess at the step: labels divided by how many fit along the axis, kept between 1
         // and 31999; a negative length counts as 0.
         scale = MathUtil.bound(1,(int)MathUtil.ceil(cAxis.getLabelCountForLayout()/(MathUtil.max(0,axis.getLength2D())/chartSpace+1.)),32000-1);
      }

      // Raises the step one at a time until the laid-out label level is at least the required
      // spacing; the loop always runs once.
      do
      {
         cAxis.scaleLinear(scale++);
         cAxis.updateValues();

         layoutLabels(dc);

      } while(axis.getMainAxisLabelLevelInfo().getMinLabelDistance()<chartSpace);
   }

   void initTextStyleInfo(FittedTextDrawer td)
   {
      TextFormat style = td.getFont();

		long flags;
      boolean bWellDefined = true;
      if(axis.m_bVerticalForTickLabels)
      {
         switch(style.getOrientationType())
         {
            case 0:
               flags = 33554432L;
               break;
            case 1:
            case 2:
            case 3:
               flags = 8192L;
               break;
            default:
               flags = 8192L;
               bWellDefined = false;
               break;
         }
      }
      else
      {
         switch(style.getOrientationType())
         {
            case 0:
               flags = 32768L;
               break;
            case 1:
            case 2:
            case 3:
               flags = 16777216L;
               break;
            default:
               flags = 8192L;
               bWellDefined = false;
               break;
         }
      }

      // Right-angle labels wrap words; when auto wrap is off, wrapping is only ever turned off
      // here, never on.
      boolean oblique = style.isOrientationRightAngle();
      if(!oblique||axis.getLabels().isAutoWordWrap())
      {
         style.setWordWrap(oblique);
      }

      style.setTopLineAdjustment(oblique);

      // Unknown orientations fall back to a default flag and are reported as not well defined.
      td.setDrawFlags(flags,bWellDefined);
   }

   /**
    * Determines largest label bounds for height assuming subdivision length.
    *
    * @param rc width and height dimensions
    *
    * @param category1  location of value plotted in the category scale but on assumed subdivision
    * @param category2  location of next plotted value on the subdivision
    */

   void sizeLabelMax(Frame2 rc,int category1,int category2)
   {
      // Space per category along the axis becomes the label's extent in that direction; the other
      // extent comes from label metrics.
      int subDiv = getPixelSpan(category1,category2);

      final int hw, hh;
      if(axis.m_bVerticalForTickLabels)
      {
         hw = getLabelMetrics().halfWidth();
         hh = subDiv;
      }
      else
      {
         hw = subDiv;
         hh = getLabelMetrics().halfHeight();
      }

      // Both sizes are kept at least 1 pixel.
      rc.width = MathUtil.max(1,hw);
      rc.height = MathUtil.max(1,hh);
   }

   String getSelectedTip()
   {
      final int tipID;
      switch(getChartAxis().getType())
      {
         case 0:
            tipID = 1073741846;
            break;
         case 3:
            tipID = 1073741848;
            break;
         default:
            tipID = 1073741849;
            break;
      }

      return getPainter().getRscString(tipID);
   }
}
