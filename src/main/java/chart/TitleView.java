package chart;

import app.richtext.DeviceContext;
import app.richtext.IntSize;

/**
 * The chart title: centred at the top of the chart, at most 80 percent of the inner width and
 * half of the inner height.
 */
class TitleView extends TextLayoutObject
{
  TitleView(ChartView painter)
  {
    super(painter);
  }

  @Override
  public FormulaLabel getTitle()
  {
    return m_painter.getTitle();
  }

  @Override
  public void calculateMaxSize(DeviceContext dc, IntSize size)
  {
    // Sizes are given in percent and turned into inner sizes. For example, an inner width of 1000
    // allows a title width of 800.
    size.cx = 80;
    size.cy = 50;
    m_painter.getInnerSizeFromPercent(size);
  }

  @Override
  void positionTitle(DeviceContext dc)
  {
    // Centred horizontally: with chart x 0, width 1000 and title width 400, x is 300.
    m_iDefaultX = x = m_painter.x + (m_painter.width - width) / 2;
    m_iDefaultY = y = m_painter.y + m_painter.m_iY72;
    // With auto layout the computed place goes into the model; otherwise the model's location
    // moves the view.
    if (m_painter.m_bAutoLayout)
      view2Model();
    else
      model2View();
  }

  @Override
  public String getSelectedTip()
  {
    return m_painter.getRscString(0x4000000b);
  }

  @Override
  public short getSelectedType()
  {
    return 2;
  }
}
