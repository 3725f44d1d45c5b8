/*
 * Category scale that adds a cross-between flag and a label offset to its base class, and carries
 * both through copy, init and resetDefaults along with the inherited state. doCrossBetween and
 * getCrossOffset turn the flag into a half-division shift. getIntersectionForLayout clamps the
 * crossing point to the number of divisions.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.SheetException;

/**
 * Category scale with cross-between and label offset settings.
 */

public class CategoryAxis2 extends CategoryAxis
{
   public boolean m_bCrossBetween;
   public short m_sLabelOffset;

   CategoryAxis2(Axis a) { super(a); }

   protected CategoryAxis2(CategoryAxis2 source,CopyContext group)
   {
      super(source,group);
   }

   public sheet.core.ResettableCopyable newInstance(CopyContext g)
   {
      return new CategoryAxis2(this,g);
   }

   public void copy(sheet.core.ValueComparable other,CopyContext group)
   {
      CategoryAxis2 source = (CategoryAxis2)other;
      m_bCrossBetween = source.m_bCrossBetween;
      m_sLabelOffset = source.m_sLabelOffset;
      super.copy(other,group);
   }

   public boolean doCrossBetween()
   {
      // A single category never crosses between, so getCrossOffset then yields 0 whatever the flag
      // says.
      if(isSingleCategory()) return false;
      // Cross-between also applies when the owner axis does not use the setting, even with the
      // flag off.
      return m_bCrossBetween||!getOwnerAxis().usesCrossBetween();
   }

   public int getExtendedValueCount() { return Chart2.roundToInt(getScale().getMaxValue(true)); }

   public double getIntersectionForLayout()
   {
      double offset = m_dIntersection;
      // Example: with 4 major divisions n is 5, so an intersection of 7 or a set m_bCrossMax
      // clamps offset to 5 and returns 4, while an intersection of 3 returns 2.
      int n = getMajorDivisionsForLayout()+1;

      if(m_bCrossMax||m_dIntersection>n) offset = n;
      return offset-1;
   }

   public short getType() { return 0; }

   public boolean isCrossBetween() throws SheetException { return m_bCrossBetween; }

   public void setCrossBetween(boolean set) throws SheetException
   {
      // markDirty is called only when the value really changes.
      if(m_bCrossBetween!=set)
      {
         m_bCrossBetween = set;
         markDirty(true);
      }
   }

   /**
    * The value is truncated toward zero before it is checked, so 2.9 is validated as 2.
    */
   boolean isIntersectionValid(double v) { return ChartValidator.checkCategoryScaleValue((int)v); }
   public int getDefaultIntersection() { return 1; }

   double getCrossOffset() { return doCrossBetween() ? 0.5 : 0; }

   void resetDefaults()
   {
      super.resetDefaults();
      m_bCrossBetween = true;
      m_sLabelOffset = 100;
   }

   public void init(CategoryAxis2 axis)
   {
      super.init(axis);
      m_bCrossBetween = axis.m_bCrossBetween;
      m_sLabelOffset = axis.m_sLabelOffset;
   }
}
