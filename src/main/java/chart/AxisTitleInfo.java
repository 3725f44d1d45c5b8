package chart;

import app.richtext.DeviceContext;
import app.richtext.IntRect;
import app.richtext.Point2;
import app.richtext.Point3;
import app.richtext.Frame2;

/**
 * Lays out an axis title and converts its dragged position to and from an offset stored relative
 * to plot and axis size.
 */
public class AxisTitleInfo extends TextLayoutObject
{
  public AxisTitleInfo(AxisHost paramAbstractAxis)
  {
    super(paramAbstractAxis.m_painter);
    this.m_axisInfo = paramAbstractAxis;
  }

  public void calculateMaxSize(DeviceContext paramDeviceContext, Point2 paramPoint2)
  {
    int i;
    int j;
    if (this.m_axisInfo.m_bVerticalForTickLabels)
    {
      // The maximum size is a percentage of the inner plot size, 18 by 78, with the two values
      // swapped for vertical axes.
      i = 18;
      j = 78;
    }
    else {
      i = 78;
      j = 18;
    }
    paramPoint2.cx = i;
    paramPoint2.cy = j;
    this.m_painter.getInnerSizeFromPercent(paramPoint2);
  }

  public boolean doFontManagerFromLayout()
  {
    return !this.m_painter.m_bAutoLayout;
  }

  public int getAxisLength()
  {
    return this.m_axisInfo.getLength2D();
  }

  public void getInsets(DeviceContext paramDeviceContext, IntRect paramRect)
  {
    if (isVisible())
    {
      preLayout(paramDeviceContext);
      if (this.m_axisInfo.m_bVerticalForTickLabels)
      {
        // Insets only grow, so the largest demand on each side wins. The side used flips when
        // ticks are switched.
        int i = this.width + getOffsetFromLabels(paramDeviceContext);
        if (this.m_axisInfo.m_bTickSwitched)
          paramRect.right = Math.max(paramRect.right, i);
        else
          paramRect.left = Math.max(paramRect.left, i);
      }
      else
      {
        int i = this.height + getOffsetFromLabels(paramDeviceContext);
        if (this.m_axisInfo.m_bTickSwitched)
          paramRect.top = Math.max(paramRect.top, i);
        else
          paramRect.bottom = Math.max(paramRect.bottom, i);
      }
    }
  }

  public int getOffsetFromLabels(DeviceContext paramDeviceContext)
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

  public void preLayout(DeviceContext paramDeviceContext)
  {
    if (isVisible())
      layoutWithFontManager(paramDeviceContext);
  }

  public void model2ViewXYOffset(Location paramLabelBounds)
  {
    Point3 localPoint3 = paramLabelBounds.getOffset();
    int i = localPoint3.x;
    int j = localPoint3.y;
    if ((i != 0) || (j != 0))
    {
      Frame2 localFrame2 = this.m_painter.getAxes();
      int k = getAxisLength();
      int m = 0;
      int n = 0;
      // offsets are stored in thousandths of the axis length and plot size
      if (this.m_axisInfo.m_bVerticalForTickLabels)
      {
        m = (i * localFrame2.width + (i >= 0 ? 1000 : -1000) / 2) / 1000;
        if (this.m_axisInfo.m_bTickSwitched)
          m = -m;
        n = -((j * k + (j >= 0 ? 1000 : -1000) / 2) / 1000);
      }
      else
      {
        m = (j * k + (j >= 0 ? 1000 : -1000) / 2) / 1000;
        n = (i * localFrame2.height + (i >= 0 ? 1000 : -1000) / 2) / 1000;
        if (!this.m_axisInfo.m_bTickSwitched)
          n = -n;
      }
      this.x += m;
      this.y += n;
    }
  }

  public void view2ModelXYOffset(Location paramLabelBounds)
  {
    int i = this.x - this.m_iDefaultX;
    int j = this.y - this.m_iDefaultY;
    int k = 0;
    int m = 0;
    if ((!paramLabelBounds.isAutoLocation()) && ((i != 0) || (j != 0)))
    {
      Frame2 localFrame2 = this.m_painter.getAxes();
      int n = getAxisLength();
      if (this.m_axisInfo.m_bVerticalForTickLabels)
      {
        int i1 = localFrame2.width;
        k = (i * 1000 + (i >= 0 ? i1 : -i1) / 2) / i1;
        if (this.m_axisInfo.m_bTickSwitched)
          k = -k;
        m = -((j * 1000 + (j >= 0 ? n : -n) / 2) / n);
      }
      else
      {
        m = (i * 1000 + (i >= 0 ? n : -n) / 2) / n;
        k = (j * 1000 + (j >= 0 ? localFrame2.height : -localFrame2.height) / 2) / localFrame2.height;
        if (!this.m_axisInfo.m_bTickSwitched)
          k = -k;
      }
    }
    paramLabelBounds.setOffset(k, m);
  }

  /**
   * Offsets kept in chart units, 4000 across the inner size of the chart, as the titles of 3-D
   * axes keep them.
   */
  protected void model2ViewXYOffsetChartUnits(Location paramLabelBounds)
  {
    Point3 localPoint3 = paramLabelBounds.getOffset();
    int i = localPoint3.x;
    int j = localPoint3.y;
    if ((i != 0) || (j != 0))
    {
      Point3 size = this.m_painter.getGlobalPoint();
      this.m_painter.getInnerSize(size);
      this.x += (i * size.x + (i >= 0 ? 4000 : -4000) / 2) / 4000;
      this.y += (j * size.y + (j >= 0 ? 4000 : -4000) / 2) / 4000;
      this.m_painter.releaseGlobalPoints(1);
    }
  }

  protected void view2ModelXYOffsetChartUnits(Location paramLabelBounds)
  {
    int i = this.x - this.m_iDefaultX;
    int j = this.y - this.m_iDefaultY;
    int k = 0;
    int m = 0;
    if ((!paramLabelBounds.isAutoLocation()) && ((i != 0) || (j != 0)))
    {
      Point3 size = this.m_painter.getGlobalPoint();
      this.m_painter.getInnerSize(size);
      if (size.x > 0)
        k = (i * 4000 + (i >= 0 ? size.x : -size.x) / 2) / size.x;
      if (size.y > 0)
        m = (j * 4000 + (j >= 0 ? size.y : -size.y) / 2) / size.y;
      this.m_painter.releaseGlobalPoints(1);
    }
    paramLabelBounds.setOffset(k, m);
  }

  void layoutAtOffset(DeviceContext paramDeviceContext, Point3 paramPoint3)
  {
    if (paramPoint3.isEmpty())
      return;
    this.m_painter.selectFontForLayout(paramDeviceContext, getTitle());
    measureTitle(paramDeviceContext);
    // The title shrinks by the offset and is capped at that size. The cap is reset to (-1,-1) so
    // that it applies only to this layout.
    grow(-paramPoint3.x, -paramPoint3.y);
    this.m_maxSize.set(this.width, this.height);
    layoutWithFontManager(paramDeviceContext);
    positionTitle(paramDeviceContext);
    this.m_maxSize.set(-1, -1);
  }

  void layoutDefault(DeviceContext paramDeviceContext)
  {
    // The title spans the full axis length along its own axis.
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
    layoutWithFontManager(paramDeviceContext);
    positionTitle(paramDeviceContext);
    this.m_maxSize.set(-1, -1);
  }

  void positionTitle(DeviceContext paramDeviceContext)
  {
    Point3 localPoint3 = this.m_painter.getGlobalPoint();
    this.m_axisInfo.getTitleCoordinates(paramDeviceContext, localPoint3);
    // Coordinates are copied out before the shared global point is released.
    int i = localPoint3.x;
    int j = localPoint3.y;
    this.m_painter.releaseGlobalPoint();
    boolean bool = getBackDrop().getLineStyle().isShadow();
    if (this.m_axisInfo.m_bVerticalForTickLabels)
    {
      // A vertical title sits before the anchor unless ticks are switched, and it is moved back by
      // its shadow too. A horizontal title is centred, and it sits above the anchor only when
      // ticks are switched.
      if (!this.m_axisInfo.m_bTickSwitched)
      {
        i -= this.width;
        if (bool)
          i -= getShadowWidth();
      }
      j -= halfHeight();
    }
    else
    {
      i -= halfWidth();
      if (this.m_axisInfo.m_bTickSwitched)
      {
        j -= this.height;
        if (bool)
          j -= getShadowHeight();
      }
    }
    // The default position is recorded so view2ModelXYOffset can measure how far the title was
    // dragged.
    this.m_iDefaultY = (this.y = j);
    this.m_iDefaultX = (this.x = i);
    if (this.m_painter.m_bAutoLayout)
      view2Model();
    else
      model2View();
  }

  public void delete()
  {
    this.m_painter.getHost().getViewSource().deleteAxisTitle(this.m_axisInfo.m_axis.getType(), this.m_axisInfo.m_axis.getIndex());
  }

  public void getAPISelectionParams(int[] paramArrayOfInt)
  {
    this.m_axisInfo.getAPISelectionParams(paramArrayOfInt);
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
