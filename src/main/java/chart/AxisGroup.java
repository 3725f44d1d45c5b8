/*
 * Groups the layout objects for one set of chart axes: a primary axis, a bottom axis and an
 * optional secondary axis. It drives them through layout and painting. The constructor makes only
 * the bottom axis and its stock painter. initAxes must run before the rest, because it creates the
 * primary axis or replaces it when its kind no longer fits the plot's first X axis. Layout takes
 * two steps: layoutInto insets the shared bounds and narrows a caller-held range, then applyRange
 * stretches the bounds to that range and pins each axis segment to the other axis's crossing
 * point. The drawing methods hand each call to every axis in turn and skip the secondary axis when
 * it is absent.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.IntRect;
import app.richtext.LineShape;
import app.richtext.Point3;
import sheet.core.ObjectArray2;

class AxisGroup extends ImmutableRect
{
   /**
    * Null until initAxes first runs, and replaced there whenever checkType rejects the scale type
    * of the plot's X axis 0.
    */
   AxisLayoutBase primaryAxis;
   AxisLayoutBase bottomAxis;
   /**
    * Null means there is no secondary axis: hasSecondary tests exactly this, and setSecondaryAxis
    * creates or drops it together with secondaryChecker.
    */
   AxisLayoutBase secondaryAxis;
   /**
    * Rectangle the axes are placed on. positionAxes resets it to this group's own rectangle minus
    * insets, and applyRange overwrites one dimension of it with the shared range.
    */
   Frame2 bounds;
   ChartView owner;
   /**
    * Stock painters are tied only to the bottom and secondary axes; the primary axis has none.
    */
   private StockPainter bottomChecker;
   private StockPainter secondaryChecker;

   AxisGroup(ChartView owner)
   {
      this.owner = owner;
      this.bottomAxis = createAxis(true);
      this.bottomChecker = createChecker(this.bottomAxis);
      this.bounds = new Frame2();
   }

   void accumulateBounds(Frame2 r)
   {
      this.primaryAxis.add2PlotPaintRect(r);
      this.bottomAxis.add2PlotPaintRect(r);
      if (hasSecondary())
         this.secondaryAxis.add2PlotPaintRect(r);
   }

   /**
    * With majorUnit set, only the primary axis title is collected; otherwise the bottom title and,
    * when present, the secondary title are collected. Calling once with each value therefore
    * gathers every visible axis title exactly once.
    */
   void collectTitles(ObjectArray2 titles, boolean majorUnit)
   {
      if (majorUnit)
      {
         if (this.primaryAxis.m_titleInfo.isVisible())
            titles.add(this.primaryAxis.m_titleInfo);
      }
      else
      {
         if (this.bottomAxis.m_titleInfo.isVisible())
            titles.add(this.bottomAxis.m_titleInfo);
         if ((hasSecondary()) && (this.secondaryAxis.m_titleInfo.isVisible()))
            titles.add(this.secondaryAxis.m_titleInfo);
      }
   }

   void drawAxes(DeviceContext pd, SelectionHandler sh)
   {
      this.bottomAxis.drawAxis(pd, sh);
      this.primaryAxis.drawAxis(pd, sh);
      if (hasSecondary())
         this.secondaryAxis.drawAxis(pd, sh);
   }

   void drawAxisLabels(DeviceContext pd, SelectionHandler sh)
   {
      this.bottomAxis.drawLabels(pd, sh);
      this.primaryAxis.drawLabels(pd, sh);
      if (hasSecondary())
         this.secondaryAxis.drawLabels(pd, sh);
   }

   void drawAxisLines(DeviceContext pd, SelectionHandler sh, boolean segsOnly)
   {
      this.bottomAxis.drawAxisLines(pd, sh, segsOnly);
      this.primaryAxis.drawAxisLines(pd, sh, segsOnly);
      if (hasSecondary())
         this.secondaryAxis.drawAxisLines(pd, sh, segsOnly);
   }

   void drawGrid(DeviceContext pd, SelectionHandler sh)
   {
      // The series group's begin and end grid-paint calls bracket all three axis grids, and they
      // run only when a device context is given.
      if (pd != null)
         getSeriesGroup().beginGridPaint(pd, this.bounds);
      this.bottomAxis.drawGrid(pd, sh);
      this.primaryAxis.drawGrid(pd, sh);
      if (hasSecondary())
         this.secondaryAxis.drawGrid(pd, sh);
      if (pd != null)
         getSeriesGroup().endGridPaint(pd, this.bounds);
   }

   void paintCheckers(DeviceContext pd, SelectionHandler sh)
   {
      this.bottomChecker.paint(pd, sh);
      if (hasSecondary())
         this.secondaryChecker.paint(pd, sh);
   }

   AxisLayoutBase getOtherAxis(AxisLayoutBase a)
   {
      // Any axis other than the primary, including the secondary axis, maps to the primary; only
      // the primary maps to the bottom axis.
      return a != this.primaryAxis ? this.primaryAxis : this.bottomAxis;
   }

   MultiAxisSeriesGroup getSeriesGroup()
   {
      return (MultiAxisSeriesGroup)this.owner.getPlotView();
   }

   int getIndex()
   {
      return getSeriesGroup().indexOfAxisGroup(this);
   }

   Plot getPlot()
   {
      return this.owner.getPlot();
   }

   void getInsets(DeviceContext pd, IntRect insets)
   {
      // All present axis titles add into the same insets object, so the result reflects every
      // title together.
      this.primaryAxis.m_titleInfo.getInsets(pd, insets);
      this.bottomAxis.m_titleInfo.getInsets(pd, insets);
      if (hasSecondary())
         this.secondaryAxis.m_titleInfo.getInsets(pd, insets);
   }

   void initAxes(Axis xAxis)
   {
      // The xAxis argument feeds only the bottom axis; the primary always follows the plot's X
      // axis 0, and the secondary follows Y axis 1. Every preInit call runs before any init, and
      // each checker refreshes its visibility right after its own axis is initialised.
      Plot plot = getPlot();
      Axis major = plot.getXAxis(0);
      if ((this.primaryAxis == null) || (!this.primaryAxis.checkType(major.getScaleType())))
         this.primaryAxis = createAxis(major.isValueScale());
      this.primaryAxis.preInit(major);
      this.bottomAxis.preInit(xAxis);
      if (hasSecondary())
         this.secondaryAxis.preInit(plot.getYAxis(1));
      this.primaryAxis.init();
      this.bottomAxis.init();
      this.bottomChecker.updateVisibility();
      if (hasSecondary())
      {
         this.secondaryAxis.init();
         this.secondaryChecker.updateVisibility();
      }
   }

   boolean hasLength()
   {
      // The secondary axis plays no part here; both the primary and the bottom axis need a
      // positive 2D length.
      return (this.primaryAxis.getLength2D() > 0) && 
         (this.bottomAxis.getLength2D() > 0);
   }

   boolean isLabelReversed(AxisLayoutBase axis)
   {
      boolean result;
      // Label position 1 copies the reverse-order flag of the other axis, position 2 inverts it,
      // and any other value falls back to isDefaultReversed. For 1 and 2, the bottom and secondary
      // axes both compare against the primary. Example: bottom axis, position 2, primary scale
      // reversed gives false.
      switch (axis.getLabelPositionType())
      {
      case 1:
         if (axis == this.primaryAxis)
         {
            result = this.bottomAxis.m_scale.isReverseOrder();
            break;
         }
         result = this.primaryAxis.m_scale.isReverseOrder();
         break;
      case 2:
         if (axis == this.primaryAxis)
         {
            result = !this.bottomAxis.m_scale.isReverseOrder();
            break;
         }
         result = !this.primaryAxis.m_scale.isReverseOrder();
         break;
      default:
         result = isDefaultReversed(axis);
      }
      return result;
   }

   boolean isDefaultReversed(AxisLayoutBase a)
   {
      boolean result;
      // The primary and bottom axes each test whether the other one is crossed. The secondary axis
      // inverts the primary's reverse flag when dual Y axes may overlap, and otherwise inverts
      // isCrossed of the primary.
      if (a == this.primaryAxis)
      {
         result = isCrossed(this.bottomAxis);
      }
      else if (a == this.bottomAxis)
      {
         result = isCrossed(this.primaryAxis);
      }
      else
      {
         boolean allowDualYAxesOverlap = this.owner.getModel().getExtendedFeatures().isAllowDualYAxesOverlap();
         if (allowDualYAxesOverlap)
            result = !this.primaryAxis.m_scale.isReverseOrder();
         else
            result = !isCrossed(this.primaryAxis);
      }
      return result;
   }

   boolean isPrimary(AxisLayoutBase a)
   {
      return a == this.primaryAxis;
   }

   boolean isSecondary(AxisLayoutBase a)
   {
      return a == this.secondaryAxis;
   }

   void layoutAxes(DeviceContext dc)
   {
      this.primaryAxis.layout(dc);
      this.bottomAxis.layout(dc);
      // Each checker lays out its stock lines right after its own axis, so it sees that axis's
      // fresh layout.
      this.bottomChecker.paintStockLines(dc);
      if (hasSecondary())
      {
         this.secondaryAxis.layout(dc);
         this.secondaryChecker.paintStockLines(dc);
      }
   }

   void layoutInto(DeviceContext dc, Point3 range)
   {
      boolean vertical = getSeriesGroup().m_bVertical;
      // minimum accumulates insets from all axes, while width holds only the primary axis insets.
      // Both are borrowed from the owner and handed back by releaseGlobalRects(2) below.
      IntRect minimum = this.owner.getGlobalRect();
      IntRect width = this.owner.getGlobalRect();
      // The axes are repositioned after each round of insets, so the scales built next measure
      // segments that already reflect the earlier axes' space.
      positionAxes(dc, minimum);
      this.bottomAxis.initScale(dc);
      this.bottomAxis.getInsets(dc, minimum);
      if (hasSecondary())
      {
         this.secondaryAxis.initScale(dc);
         this.secondaryAxis.getInsets(dc, minimum);
      }
      positionAxes(dc, minimum);
      this.primaryAxis.initScale(dc);
      if (vertical)
      {
         this.primaryAxis.getInsets(dc, width);
         // In a vertical group, the primary axis is first measured on its own. Where its insets
         // overhang the accumulated ones, its segment shrinks by the overhang and its scale is
         // rebuilt. Example: width.left 12 against minimum.left 5 moves x1 right by 7.
         int theDiff = Math.max(0, width.left - minimum.left);
         int edgeBits = Math.max(0, width.right - minimum.right);
         if ((theDiff > 0) || (edgeBits > 0))
         {
            this.primaryAxis.m_segment.x1 += theDiff;
            this.primaryAxis.m_segment.x2 -= edgeBits;
            this.primaryAxis.initScale(dc);
         }
      }
      this.primaryAxis.getInsets(dc, minimum);
      positionAxes(dc, minimum);
      this.owner.releaseGlobalRects(2);
      if (vertical)
      {
         // The range narrows to its overlap with this group's bounds: horizontally for vertical
         // groups, vertically otherwise. Repeated calls across groups therefore leave the span
         // common to all of them.
         range.x = Math.max(range.x, this.bounds.x);
         range.y = Math.min(range.y, this.bounds.right());
      }
      else
      {
         range.x = Math.max(range.x, this.bounds.y);
         range.y = Math.min(range.y, this.bounds.bottom());
      }
   }

   void applyRange(DeviceContext dc, Point3 range)
   {
      LineShape majorSegment = this.primaryAxis.m_segment;
      LineShape minorSegment = this.bottomAxis.m_segment;
      // The bounds take the shared range and the axes are repositioned without new insets. For
      // example, range (40, 400) gives bounds.x 40 and width 360. Each segment is then flattened
      // onto the crossing point reported by the other axis.
      if (getSeriesGroup().m_bVertical)
      {
         this.bounds.x = range.x;
         this.bounds.width = (range.y - range.x);
         positionAxes(dc, null);
         majorSegment.y1 = (majorSegment.y2 = this.bottomAxis.getPointOfIntersection());
         minorSegment.x1 = (minorSegment.x2 = this.primaryAxis.getPointOfIntersection());
      }
      else
      {
         this.bounds.y = range.x;
         this.bounds.height = (range.y - range.x);
         positionAxes(dc, null);
         majorSegment.x1 = (majorSegment.x2 = this.bottomAxis.getPointOfIntersection());
         minorSegment.y1 = (minorSegment.y2 = this.primaryAxis.getPointOfIntersection());
      }
   }

   private void positionAxis(DeviceContext dc, AxisLayoutBase axis)
   {
      LineStyle ls = getSeriesGroup().getBackDrop().getLineStyle();
      int x1;
      int x2;
      int y1;
      int y2;
      // A vertical axis spans the full height at the left edge, or at the right edge when its
      // ticks are switched. A horizontal axis spans the full width at the bottom, or at the top
      // when switched. The right and bottom ends are pulled in by the device line offset of the
      // backdrop's line style.
      if (axis.m_bVertical)
      {
         x1 = x2 = axis.m_bTickSwitched ? this.bounds.right() - dc.getLineOffsetX(ls) : this.bounds.x;
         y1 = this.bounds.y;
         y2 = this.bounds.bottom() - dc.getLineOffsetY(ls);
      }
      else
      {
         y1 = y2 = axis.m_bTickSwitched ? this.bounds.y : this.bounds.bottom() - dc.getLineOffsetY(ls);
         x1 = this.bounds.x;
         x2 = this.bounds.right() - dc.getLineOffsetX(ls);
      }
      axis.m_segment.set(x1, y1, x2, y2);
   }

   private void positionAxes(DeviceContext dc, IntRect insets)
   {
      // a null inset keeps the current bounds
      if (insets != null)
      {
         this.bounds.setBounds(this);
         this.bounds.inset(insets);
      }
      positionAxis(dc, this.primaryAxis);
      positionAxis(dc, this.bottomAxis);
      if (hasSecondary())
         positionAxis(dc, this.secondaryAxis);
   }

   void setSecondaryAxis(boolean value)
   {
      // Enabling keeps an existing secondary axis; disabling drops both axis and checker. A new
      // secondary axis is always linear.
      if (value)
      {
         if (!hasSecondary())
         {
            this.secondaryAxis = createAxis(true);
            this.secondaryChecker = createChecker(this.secondaryAxis);
         }
      }
      else
      {
         this.secondaryAxis = null;
         this.secondaryChecker = null;
      }
   }

   boolean hasSecondary()
   {
      return this.secondaryAxis != null;
   }

   private AxisLayoutBase createAxis(boolean scaleType)
   {
      return scaleType ? new LinearAxisLine(this) : new NonLinearAxisLine(this);
   }

   private StockPainter createChecker(AxisLayoutBase axis)
   {
      return new StockPainter(axis);
   }

   private boolean isCrossed(AxisLayoutBase axis)
   {
      boolean reversedOrder = axis.m_scale.isReverseOrder();
      boolean crossedMax = axis.m_scale.isCrossMax();
      // True when exactly one of reverse order and cross-at-maximum is set. Reversed alone gives
      // true; reversed with cross-at-maximum gives false.
      return ((reversedOrder) || (crossedMax)) && (reversedOrder != crossedMax);
   }
}
