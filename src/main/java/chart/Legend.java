/*
 * Holds the chart legend's placement, visibility and entries, and rebuilds the entries lazily.
 * When validated is clear, validate empties both lists and has the plot's series, and for type 0
 * its axes, add entries through addEntry. addEntry keeps every entry in entries but only visible
 * ones in items. Placement and visibility changes recompute m_bVertical and invalidate the chart
 * through resetExtras. applyDefaults returns the legend to a hidden state with default text style
 * and placements.
 */
package chart;

import app.richtext.Frame2;
import sheet.core.CopyContext;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class Legend extends AbstractLabel
{
  Legend(Chart2 chartModel)
  {
    super(chartModel);
    this.items = new ObjectArray2(LegendEntry.class);
    this.entries = new ObjectArray2(LegendEntry.class);
    this.m_twipsCoordinates = new Frame2();
  }

  public ResettableCopyable sharedNewInstance(CopyContext context)
  {
    throw new UnsupportedOperationException();
  }

  public void sharedCopy(ValueComparable other, CopyContext context)
  {
    // Placement, visibility and twips geometry are copied before the base label state; the entry
    // lists and the validated flag are not copied.
    Legend source = (Legend)other;
    this.m_twipsCoordinates.copy(source.m_twipsCoordinates, context);
    this.m_bVisible = source.m_bVisible;
    this.m_bVertical = source.m_bVertical;
    this.m_sPlacement = source.m_sPlacement;
    this.keyPlacement = source.keyPlacement;
    this.type = source.type;
    this.keyAreaWide = source.keyAreaWide;
    super.sharedCopy(other, context);
  }

  public void delete()
  {
    setVisible(false);
  }

  public int getItemCount()
  {
    return this.items.getSize();
  }

  public LegendEntry getItem(int index)
  {
    return getItemImpl(index);
  }

  public LegendEntry getItemImpl(int index)
  {
    return (LegendEntry)this.items.getObject(index);
  }

  /** Entries of the last validate, hidden ones too, numbered as in a file's legend. */
  public int getEntryCount()
  {
    return this.entries.getSize();
  }

  public LegendEntry getEntryImpl(int index)
  {
    return (LegendEntry)this.entries.getObject(index);
  }

  public short getPlacement()
  {
    return this.m_sPlacement;
  }

  public short getKeyPlacement()
  {
    return this.keyPlacement;
  }

  public Frame2 getTwipsCoordinates()
  {
    return this.m_twipsCoordinates;
  }

  public short getType()
  {
    return this.type;
  }

  public boolean isKeyAreaWide()
  {
    return this.keyAreaWide;
  }

  public boolean isVertical()
  {
    return this.m_bVertical;
  }

  public boolean isVisible()
  {
    return this.m_bVisible;
  }

  public void setPlacement(short placement)
  {
    // An invalid placement falls back to the default overlay placement, and setting the current
    // placement again does nothing.
    if (!ChartValidator.checkLegendPlacement(placement))
      placement = defaultOverlayPlacement();
    if (this.m_sPlacement != placement)
    {
      this.m_sPlacement = placement;
      updateVertical();
      resetExtras();
    }
  }

  public void setTwipsDimensions(int width, int height)
  {
    this.m_twipsCoordinates.setSize(width, height);
  }

  public void setVisible(boolean visible)
  {
    if (this.m_bVisible != visible)
    {
      this.m_bVisible = visible;
      // Showing the legend resets its placement to the default overlay placement. Hiding it
      // detaches it, which recalculates the plot's series and clears items.
      if (visible)
      {
        this.m_sPlacement = defaultOverlayPlacement();
        updateVertical();
      }
      else
        detach();
      invalidate();
      resetExtras();
    }
  }

  /**
   * Manual sizing makes the legend horizontal, takes it off auto location and reapplies the label
   * style to every visible item.
   */
  public void updateForManualSizeFromLayout()
  {
    this.m_bVertical = false;
    this.m_location.setAuto(false);
    int i = getItemCount();
    for (int j = 0; j < i; j++)
      getItemImpl(j).applyLabelStyle();
  }

  public void validate()
  {
    if (!this.validated)
    {
      this.items.setSize(0, false);
      this.entries.setSize(0, false);
      Plot plot = getPlot();
      int seriesCount = plot.getPlottableSeriesCount();
      int trendLineCount = plot.getTrendLineCountTotal();
      this.type = 0;
      this.keyAreaWide = false;
      // With no plottable series, both lists stay empty and type stays 0.
      if (seriesCount > 0)
      {
        int k;
        // type 1 lists the data points of the first series instead of one entry per series
        if (chart.usesAxes())
        {
          // With axes, type 1 needs exactly one series, no trend lines and the extended feature.
          // It is then chosen when the series varies colors or any visible point has its own
          // backdrop, marker or data label type. Without axes, one series or a color-varying first
          // series is enough.
          if ((seriesCount + trendLineCount == 1) && (chart.getExtendedFeatures().isAllowLegendTypeDataPointSingleSeries()))
          {
            Series series = plot.getFirstSeries();
            if (!series.getPlotGroupImpl().m_bVaryColors)
            {
              k = series.getVisibleDataPointCount();
              for (int m = 0; m < k; m++)
              {
                SeriesPoint point = series.getDataPointImpl(m);
                if ((point.hasUniqueBackDrop()) || (point.hasUniqueMarker()) || (point.hasUniqueDataLabelType()))
                {
                  this.type = 1;
                  break;
                }
              }
            }
            else
            {
              this.type = 1;
            }
          }
        }
        else if ((seriesCount == 1) || (plot.getFirstSeries().getPlotGroupImpl().m_bVaryColors))
        {
          this.type = 1;
        }
        switch (this.type)
        {
        case 0:
          // Trend-line entries are added in a second pass, after every series has added its own,
          // and then each axes object applies its format to the legend.
          ObjectArray2 seriesList = plot.getPlottableSeries(true);
          for (k = 0; k < seriesCount; k++)
            ((Series)seriesList.getObject(k)).addLegendItems(this);
          if (trendLineCount > 0)
            for (k = 0; k < seriesCount; k++)
              ((Series)seriesList.getObject(k)).addTrendLineLegendItems(this);
          k = plot.getAxesCount();
          for (int n = 0; n < k; n++)
            plot.getAxesImpl(n).applyFormat(this);
          break;
        case 1:
          plot.getFirstSeries().addDataPointLegendItems(this);
        }
      }
      this.validated = true;
    }
  }

  void addEntry(LegendEntry entry)
  {
    this.entries.add(entry);
    if (entry.isVisible())
    {
      // keyAreaWide turns true once any visible entry has a wide key, and only validate resets it.
      this.keyAreaWide |= entry.isKeyWide();
      this.items.add(entry);
    }
  }

  void updateVertical()
  {
    // m_bVertical is false only for placements 0 and 2.
    this.m_bVertical = ((this.m_sPlacement != 2) && (this.m_sPlacement != 0));
  }

  void detach()
  {
    getPlot().recalcSeries();
    this.items.clear();
  }

  short defaultOverlayPlacement()
  {
    return chart.isRightToLeft() ? (short)4 : (short)3;
  }

  short defaultKeyPlacement()
  {
    return chart.isRightToLeft() ? (short)3 : (short)4;
  }

  void applyFormat(SeriesFormat format)
  {
    applyBaseFormat(format);
    addColoredFont(format);
    int i = getItemCount();
    while (i-- > 0)
    {
      LegendEntry entry = getItemImpl(i);
      // Only entries that have a label get the colored font.
      if (entry.hasLabel())
        entry.getLabelImpl().addColoredFont(format);
    }
  }

  AbstractLabel getParentLabel()
  {
    return chart.m_label;
  }

  void applyDefaults()
  {
    super.init(false, false);
    this.m_textStyle.setHorizontalAlignment(1);
    this.m_textStyle.setVerticalAlignment(0);
    this.m_textStyle.setOrientationType(0);
    this.m_textStyle.setWordWrap(true);
    this.m_textStyle.setCharacterWrap(true);
    this.m_textStyle.setTopLineAdjustment(true);
    this.m_textStyle.setTextWidthKludge(false);
    // Default state: fixed location bounds, the legend hidden and its entries marked for rebuild.
    this.m_location.setBounds(3000, 2000, 1000, 1000);
    this.items.clear();
    this.m_sPlacement = defaultOverlayPlacement();
    this.keyPlacement = defaultKeyPlacement();
    this.m_bVertical = true;
    this.m_bVisible = false;
    this.validated = false;
  }

  void resetExtras()
  {
    chart.invalidate(false);
  }

  public void invalidate()
  {
    this.validated = false;
  }

  void removeEntry(LegendEntry entry)
  {
    // Removing the last visible item hides and detaches the legend; entries keeps the removed
    // entry until the next validate.
    this.items.remove(entry);
    if (getItemCount() == 0)
    {
      this.m_bVisible = false;
      detach();
    }
  }

  void setLocationLock(boolean auto)
  {
    this.m_location.setAuto(auto);
    updateVertical();
  }

  void readFormat(SeriesFormat format)
  {
    applyLayoutFormat(format);
    applyFontDefinition(format);
    getPlot().loadFormat(format);
  }

  void reset()
  {
    invalidate();
  }

  public Boolean bOverLay = null;
  public boolean m_bVisible;
  public boolean m_bVertical;
  public short m_sPlacement;
  public Frame2 m_twipsCoordinates;
  /**
   * Visible entries only, in the order added; getItem and getItemCount index this list.
   */
  ObjectArray2 items;
  ObjectArray2 entries;
  private short type;
  private boolean keyAreaWide;
  private boolean validated;
  private short keyPlacement;
}
