package chart;

import app.richtext.DeviceContext;
import app.richtext.IntSize;
import app.richtext.Point3;

/**
 * A title laid out in a chart view: its text is measured within a largest size, placed at a
 * default position and moved from there by the offset kept in its label's location.
 */
public abstract class TextLayoutObject extends ChartElement
{
  /** position the title takes without a user offset */
  public int m_iDefaultX;
  public int m_iDefaultY;
  /** largest size while a layout runs; -1 when no limit is set */
  Point3 m_maxSize = new Point3(-1, -1);

  TextLayoutObject(ChartView painter)
  {
    super(painter);
  }

  /** the title label shown */
  public abstract FormulaLabel getTitle();

  /** largest size of the title, in percent of the inner chart size */
  public abstract void calculateMaxSize(DeviceContext dc, IntSize size);

  /** moves the measured title to its default position and applies the user offset */
  abstract void positionTitle(DeviceContext dc);

  @Override
  protected AbstractLabel getLabel()
  {
    return getTitle();
  }

  @Override
  protected ChartFormat getBackDrop()
  {
    return getTitle();
  }

  @Override
  protected Location getModelLocation()
  {
    return getTitle().m_location;
  }

  @Override
  public boolean isVisible()
  {
    return getTitle().isVisible();
  }

  /**
   * Sizes this frame to the title text, within the largest size.
   */
  public void measureTitle(DeviceContext dc)
  {
    m_painter.selectFontForLayout(dc, getTitle());
    // A negative component means no limit is set, so the size comes from calculateMaxSize instead.
    if (m_maxSize.x < 0 || m_maxSize.y < 0)
    {
      IntSize size = new IntSize();
      calculateMaxSize(dc, size);
      setSize(size.cx, size.cy);
    }
    else
      setSize(m_maxSize.x, m_maxSize.y);
    // Layout runs only after the frame has its size, because the text is fitted to the frame.
    layoutWithFontManager(dc);
  }

  /**
   * Measures and places the title.
   */
  public void measure(DeviceContext dc)
  {
    // An invisible title is neither measured nor moved, so it keeps its last frame.
    if (isVisible())
    {
      measureTitle(dc);
      positionTitle(dc);
    }
  }

  public void layout(DeviceContext dc)
  {
    measure(dc);
  }

  /** text is measured within the current frame, which takes its size and the margin */
  @Override
  public void layoutWithCurrentFonts(DeviceContext dc)
  {
    drawFormattedText(dc, width, height, fontHeight, false, true);
  }

  /** takes the default position again, dropping any move */
  public void reposition(DeviceContext dc)
  {
    // The offset is cleared before measuring so that positionTitle places the title exactly at its
    // default position.
    getModelLocation().setOffset(0, 0);
    measure(dc);
  }

  /** moves the title by offset and keeps the move in the model */
  public void moveBy(DeviceContext dc, Point3 offset)
  {
    translate(offset.x, offset.y);
    // The move is written back to the label's location so that the next layout keeps it.
    view2Model();
  }

  /** the shadow of the frame reaches this far right */
  public int getShadowWidth()
  {
    return m_painter.m_iX36;
  }

  /** the shadow of the frame reaches this far down */
  public int getShadowHeight()
  {
    return m_painter.m_iY36;
  }

  /**
   * Draws the frame and text; without a device context only the hit test of the selection runs.
   */
  public void draw(DeviceContext dc, SelectionHandler hitInfo)
  {
    if (!isVisible())
      return;
    if (dc == null)
    {
      if (hitInfo != null && contains(hitInfo.m_x, hitInfo.m_y))
        hitInfo.setNewSelectable(this);
      return;
    }
    // A font height of zero or below is passed on as -1.
    drawLabel(dc, fontHeight > 0 ? fontHeight : -1);
  }

  public Object getSelectedItem()
  {
    return getTitle();
  }

  public SeriesFormat getSelectedFormat()
  {
    return getTitle().getFormat();
  }

  public void setSelectedFormat(SeriesFormat format) throws sheet.core.SheetException
  {
    getTitle().setFormat(format);
  }

  /** a title can be moved with the mouse unless the chart lays itself out */
  public boolean isSelectionDraggable()
  {
    return !m_painter.m_bAutoLayout;
  }
}
