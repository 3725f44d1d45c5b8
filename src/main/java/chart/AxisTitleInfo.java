/*
 * Lays out the title of one chart axis. It caps the title's size against the chart's inner size,
 * reserves room for it beside the plot, places it next to the axis, and converts between the
 * offset stored in its Location and a shift of its x and y. Two axis flags decide every placement:
 * m_bVerticalForTickLabels picks left/right versus top/bottom, and m_bTickSwitched picks which of
 * that pair. layoutDefault and layoutAtOffset set m_maxSize, lay out, call positionTitle, then
 * reset the cap to (-1, -1). positionTitle records the default x and y that view2ModelXYOffset
 * measures a move against.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.IntRect;
import app.richtext.IntSize;
import app.richtext.Point3;
import app.richtext.Frame2;

public class AxisTitleInfo extends TextLayoutObject
{
  public AxisTitleInfo(AxisHost axis)
  {
    super(axis.m_painter);
    this.m_axisInfo = axis;
  }

  /**
   * A vertical title may take 18% of the inner width and 78% of the height, and a horizontal one
   * the reverse. These percents travel in the caller's size object, which is the same object
   * handed to getInnerSizeFromPercent.
   */
  public void calculateMaxSize(DeviceContext dc, IntSize size)
  {
    int widthPercent;
    int heightPercent;
    if (this.m_axisInfo.m_bVerticalForTickLabels)
    {
      widthPercent = 18;
      heightPercent = 78;
    }
    else {
      widthPercent = 78;
      heightPercent = 18;
    }
    size.cx = widthPercent;
    size.cy = heightPercent;
    this.m_painter.getInnerSizeFromPercent(size);
  }

  public boolean doFontManagerFromLayout()
  {
    return !this.m_painter.m_bAutoLayout;
  }

  public int getAxisLength()
  {
    return this.m_axisInfo.getLength2D();
  }

  /**
   * preLayout runs first so width and height hold the laid-out title. Math.max only widens the
   * chosen side, so a larger inset already set by other elements is kept, and a hidden title
   * leaves all insets as they are. Example: width 40 plus a label gap of 6 asks for 46 on the
   * left, or on the right when ticks are switched.
   */
  public void getInsets(DeviceContext dc, IntRect insets)
  {
    if (isVisible())
    {
      preLayout(dc);
      if (this.m_axisInfo.m_bVerticalForTickLabels)
      {
        int inset = this.width + getOffsetFromLabels(dc);
        if (this.m_axisInfo.m_bTickSwitched)
          insets.right = Math.max(insets.right, inset);
        else
          insets.left = Math.max(insets.left, inset);
      }
      else
      {
        int inset = this.height + getOffsetFromLabels(dc);
        if (this.m_axisInfo.m_bTickSwitched)
          insets.top = Math.max(insets.top, inset);
        else
          insets.bottom = Math.max(insets.bottom, inset);
      }
    }
  }

  /**
   * Extra gap between the tick labels and the title, taken from the painter's m_iX72 or m_iY72 by
   * orientation. It is 0 unless the model's extended features allow extra spacing.
   */
  public int getOffsetFromLabels(DeviceContext dc)
  {
    if (this.m_painter.getModel().getExtendedFeatures().isAllowExtraSpacing())
      return this.m_axisInfo.m_bVerticalForTickLabels ? this.m_painter.m_iX72 : this.m_painter.m_iY72;
    return 0;
  }

  public FormulaLabel getTitle()
  {
    return this.m_axisInfo.m_axis.getTitle();
  }

  public boolean isVisible()
  {
    return (getTitle().isVisible()) && (this.m_axisInfo.isTitleViewable());
  }

  public void preLayout(DeviceContext dc)
  {
    if (isVisible())
      layoutWithFontManager(dc);
  }

  public void model2ViewXYOffset(Location bounds)
  {
    Point3 offset = bounds.getOffset();
    int offsetX = offset.x;
    int offsetY = offset.y;
    if ((offsetX != 0) || (offsetY != 0))
    {
      Frame2 plotArea = this.m_painter.getPlotView();
      int axisLength = getAxisLength();
      int dx = 0;
      int dy = 0;
      // offsets are stored in thousandths of the axis length and plot size
      if (this.m_axisInfo.m_bVerticalForTickLabels)
      {
        // Adding half the divisor with the value's sign rounds half away from zero, because Java
        // integer division truncates toward zero. For example, offsetX 3 on a 500-wide plot gives
        // (1500 + 500) / 1000 = 2, and -3 gives -2.
        dx = (offsetX * plotArea.width + (offsetX >= 0 ? 1000 : -1000) / 2) / 1000;
        if (this.m_axisInfo.m_bTickSwitched)
          dx = -dx;
        // For a vertical title, y scales by the axis length and is negated, so a positive offset
        // moves the title up. A switched side mirrors x.
        dy = -((offsetY * axisLength + (offsetY >= 0 ? 1000 : -1000) / 2) / 1000);
      }
      else
      {
        // A horizontal title swaps roles: offsetY runs along the axis length, and offsetX runs
        // across the plot height, negated unless the ticks are switched.
        dx = (offsetY * axisLength + (offsetY >= 0 ? 1000 : -1000) / 2) / 1000;
        dy = (offsetX * plotArea.height + (offsetX >= 0 ? 1000 : -1000) / 2) / 1000;
        if (!this.m_axisInfo.m_bTickSwitched)
          dy = -dy;
      }
      this.x += dx;
      this.y += dy;
    }
  }

  public void view2ModelXYOffset(Location bounds)
  {
    int dx = this.x - this.m_iDefaultX;
    int dy = this.y - this.m_iDefaultY;
    int offsetX = 0;
    int offsetY = 0;
    // An auto location, or a title still at its default place, stores a (0, 0) offset.
    if ((!bounds.isAutoLocation()) && ((dx != 0) || (dy != 0)))
    {
      Frame2 plotArea = this.m_painter.getPlotView();
      int axisLength = getAxisLength();
      if (this.m_axisInfo.m_bVerticalForTickLabels)
      {
        int plotWidth = plotArea.width;
        // This is the inverse of model2ViewXYOffset, with the same rounding. For example, dx 100
        // on a 400-wide plot gives (100000 + 200) / 400 = 250 thousandths.
        offsetX = (dx * 1000 + (dx >= 0 ? plotWidth : -plotWidth) / 2) / plotWidth;
        if (this.m_axisInfo.m_bTickSwitched)
          offsetX = -offsetX;
        offsetY = -((dy * 1000 + (dy >= 0 ? axisLength : -axisLength) / 2) / axisLength);
      }
      else
      {
        offsetY = (dx * 1000 + (dx >= 0 ? axisLength : -axisLength) / 2) / axisLength;
        offsetX = (dy * 1000 + (dy >= 0 ? plotArea.height : -plotArea.height) / 2) / plotArea.height;
        if (!this.m_axisInfo.m_bTickSwitched)
          offsetX = -offsetX;
      }
    }
    bounds.setOffset(offsetX, offsetY);
  }

  /**
   * Offsets kept in chart units, 4000 across the inner size of the chart, as the titles of 3-D
   * axes keep them.
   */
  protected void model2ViewXYOffsetChartUnits(Location bounds)
  {
    Point3 offset = bounds.getOffset();
    int offsetX = offset.x;
    int offsetY = offset.y;
    if ((offsetX != 0) || (offsetY != 0))
    {
      // The borrowed global point is filled with the inner size and handed back with
      // releaseGlobalPoints(1) after use. For example, offsetX 400 with an inner width of 8000
      // moves x by (3200000 + 2000) / 4000 = 800.
      Point3 size = this.m_painter.getGlobalPoint();
      this.m_painter.getInnerSize(size);
      this.x += (offsetX * size.x + (offsetX >= 0 ? 4000 : -4000) / 2) / 4000;
      this.y += (offsetY * size.y + (offsetY >= 0 ? 4000 : -4000) / 2) / 4000;
      this.m_painter.releaseGlobalPoints(1);
    }
  }

  protected void view2ModelXYOffsetChartUnits(Location bounds)
  {
    int dx = this.x - this.m_iDefaultX;
    int dy = this.y - this.m_iDefaultY;
    int offsetX = 0;
    int offsetY = 0;
    if ((!bounds.isAutoLocation()) && ((dx != 0) || (dy != 0)))
    {
      Point3 size = this.m_painter.getGlobalPoint();
      this.m_painter.getInnerSize(size);
      // A zero or negative inner size leaves that offset at 0 instead of dividing by it.
      if (size.x > 0)
        offsetX = (dx * 4000 + (dx >= 0 ? size.x : -size.x) / 2) / size.x;
      if (size.y > 0)
        offsetY = (dy * 4000 + (dy >= 0 ? size.y : -size.y) / 2) / size.y;
      this.m_painter.releaseGlobalPoints(1);
    }
    bounds.setOffset(offsetX, offsetY);
  }

  void layoutAtOffset(DeviceContext dc, Point3 offset)
  {
    if (offset.isEmpty())
      return;
    this.m_painter.selectFontForLayout(dc, getTitle());
    measureTitle(dc);
    // After measuring, the box is grown by the negated offset, and the resulting width and height
    // cap the layout that follows.
    grow(-offset.x, -offset.y);
    this.m_maxSize.set(this.width, this.height);
    layoutWithFontManager(dc);
    positionTitle(dc);
    this.m_maxSize.set(-1, -1);
  }

  void layoutDefault(DeviceContext dc)
  {
    // The title is laid out within the axis's extent: a vertical one from y 0 with the axis length
    // as height, a horizontal one from x 0 with it as width.
    if (this.m_axisInfo.m_bVerticalForTickLabels)
    {
      this.y = 0;
      this.height = getAxisLength();
    }
    else
    {
      this.x = 0;
      this.width = getAxisLength();
    }
    this.m_maxSize.set(this.width, this.height);
    layoutWithFontManager(dc);
    positionTitle(dc);
    this.m_maxSize.set(-1, -1);
  }

  void positionTitle(DeviceContext dc)
  {
    Point3 anchor = this.m_painter.getGlobalPoint();
    this.m_axisInfo.getTitleCoordinates(dc, anchor);
    int left = anchor.x;
    int top = anchor.y;
    this.m_painter.releaseGlobalPoint();
    boolean hasShadow = getBackDrop().getLineStyle().isShadow();
    // A vertical title sits left of the anchor, pushed further by a shadow, unless ticks are
    // switched, and is centred on the anchor vertically. A horizontal title is centred
    // horizontally and sits above the anchor only when switched.
    if (this.m_axisInfo.m_bVerticalForTickLabels)
    {
      if (!this.m_axisInfo.m_bTickSwitched)
      {
        left -= this.width;
        if (hasShadow)
          left -= getShadowWidth();
      }
      top -= halfHeight();
    }
    else
    {
      left -= halfWidth();
      if (this.m_axisInfo.m_bTickSwitched)
      {
        top -= this.height;
        if (hasShadow)
          top -= getShadowHeight();
      }
    }
    // The computed place becomes the default that view2ModelXYOffset measures moves from.
    this.m_iDefaultY = (this.y = top);
    this.m_iDefaultX = (this.x = left);
    if (this.m_painter.m_bAutoLayout)
      view2Model();
    else
      model2View();
  }

  public void delete()
  {
    this.m_painter.getHost().getViewSource().deleteAxisTitle(this.m_axisInfo.m_axis.getType(), this.m_axisInfo.m_axis.getIndex());
  }

  public void getAPISelectionParams(int[] params)
  {
    this.m_axisInfo.getAPISelectionParams(params);
  }

  public String getSelectedTip()
  {
    return this.m_painter.getRscString(1073741850);
  }

  public short getSelectedType()
  {
    return 6;
  }

  public AxisHost m_axisInfo;
}
