/*
 * Axis of an axis group that stores a length ratio and a show-adjacent flag and keeps a numeric
 * scale. Its value limits come from the group's plot groups, its orientation from the plot, and
 * its default reverse order from the chart's right-to-left setting. A new ratio is validated
 * before it is stored, and a real change marks the axis dirty.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.SheetException;

/**
 * Axis with a length ratio and a show-adjacent flag.
 */

public class RatioAxis extends Axis
{
   public boolean m_bShowAdjacent;
   public int m_iLengthRatio;

   RatioAxis(AxisGroup2 ag) { super(ag); }

   protected RatioAxis(RatioAxis source,CopyContext group)
   {
      super(source,group);
   }

   public sheet.core.ResettableCopyable sharedNewInstance(CopyContext g)
   {
      return new RatioAxis(this,g);
   }

   public void sharedCopy(sheet.core.ValueComparable other,CopyContext group)
   {
      RatioAxis source = (RatioAxis)other;
      m_bShowAdjacent = source.m_bShowAdjacent;
      m_iLengthRatio = source.m_iLengthRatio;
      super.sharedCopy(other,group);
   }

   public void createDefaultScale()
   {
      // A missing scale, or one that is not a value scale, is replaced by a new NumericAxis; an
      // existing value scale is kept.
      if(m_scale==null||!isValueScale())
      {
         m_scale = new NumericAxis(this);
      }
   }

   public boolean getDefaultScaleReverseOrder()
   {
      // Only horizontal axes reverse by default, and only when the chart is right-to-left.
      return !isVertical()&&getChart().isRightToLeft();
   }

   public int getIndex() { return axes.getIndex(); }

   public int getLengthRatio() throws SheetException
   {
      return m_iLengthRatio;
   }

   public int getLengthRatioForLayout() { return m_iLengthRatio; }
   public short getType() { return 1; }

   public double getValueMax(boolean discardFraction)
   {
      // The maximum and minimum both come from the group's plot-group limits, with the first
      // argument choosing the lower or upper limit.
      return axes.getPlotGroupsLimit(false,discardFraction);
   }

   public double getValueMin(boolean discardFraction)
   {
      return axes.getPlotGroupsLimit(true,discardFraction);
   }

   public boolean isShowAdjacentForLayout() { return m_bShowAdjacent; }

   public boolean isVertical()
   {
      Plot g = getPlot();
      return g.isVertical();
   }

   public boolean isVisible()
   {
      // The axis with index 1 is hidden when the group has no plot groups, even if it is otherwise
      // visible.
      return super.isVisible()&&(getIndex()!=1||!axes.isPlotGroupsEmpty());
   }

   public void setLengthRatio(int m) throws SheetException
   {
      // Validation comes first, so an invalid ratio throws without changing the stored value.
      if(!ChartValidator.checkAxisLengthRatio(m)) throwBadArgument();
      if(m_iLengthRatio!=m)
      {
         m_iLengthRatio = m;
         markDirty(false);
      }
   }

   void resetDefaults()
   {
      super.resetDefaults();
      m_bShowAdjacent = true;
      m_iLengthRatio = 1;
   }
}
