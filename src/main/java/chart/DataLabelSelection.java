/*
 * Selection target for a series' data labels. Format, deletion and the selected item all go to the
 * series' DataLabel, while labels holds the DataPointLabel boxes whose edges outline the
 * selection.
 */
package chart;

import app.richtext.Region;
import sheet.core.ObjectArray;
import sheet.core.SheetException;

class DataLabelSelection
  implements Selectable
{
  int getLabelCount()
  {
    return this.labels.getSize();
  }

  ObjectArray getLabelList()
  {
    return this.labels;
  }

  DataPointLabel getLabel(int index)
  {
    return (DataPointLabel)this.labels.getObject(index);
  }

  void setSeries(SeriesInfo series)
  {
    this.series = series;
  }

  private DataLabel getDataLabel()
  {
    return this.series.m_series.getDataLabel();
  }

  public SelectionDraggable createSelectionDraggable(SelectionTool tool)
  {
    // No draggable is created, in line with isSelectionDraggable returning false.
    return null;
  }

  public void delete()
  {
    getDataLabel().delete();
  }

  public void getAPISelectionParams(int[] params)
  {
    this.series.getAPISelectionParams(params);
  }

  public void getSelectionRgn(Region region)
  {
    int i = getLabelCount();
    // Each label box adds its edges to the region; with no labels the region is left unchanged.
    while (i-- > 0)
    {
      SelectionHandler.addRectEdges(region, getLabel(i));
    }
  }

  public SeriesFormat getSelectedFormat()
  {
    return getDataLabel().getFormat();
  }

  public Object getSelectedItem()
  {
    return getDataLabel();
  }

  public String getSelectedTip()
  {
    return null;
  }

  public short getSelectedType()
  {
    return 10;
  }

  public boolean isSelectionDraggable()
  {
    return false;
  }

  public boolean isSelectionPaintable()
  {
    // A selection is paintable only when the series has at least one point.
    return this.series.getPointCount() > 0;
  }

  public void setSelectedFormat(SeriesFormat format)
    throws SheetException
  {
    getDataLabel().setFormat(format);
  }

  SeriesInfo series;
  private ObjectArray labels = new ObjectArray(DataPointLabel.class);
}
