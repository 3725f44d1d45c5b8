package chart;

import app.drawing.MarkerFormat;
import app.richtext.FillFormat;
import app.richtext.LineFormat;
import com.selnotia.enums.GradientStops;
import sheet.core.CopyableBase;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.StringException;
import sheet.core.ValueComparable;

public class Marker extends CopyableBase
{
  public Marker()
  {
  }

  Marker(Series paramChartSeries)
  {
    this.series = paramChartSeries;
  }

  protected Marker(Marker paramMarker, CopyContext paramCopyContext)
  {
    super(paramMarker, paramCopyContext);
  }

  public ResettableCopyable newInstance(CopyContext paramCopyContext)
  {
    return new Marker(this, paramCopyContext);
  }

  /**
   * The owning series is not copied, and the copy context is unused, so init passes null.
   */
  public void copy(ValueComparable paramValueComparable, CopyContext paramCopyContext)
  {
    Marker localMarker = (Marker)paramValueComparable;
    this.m_iSize = localMarker.m_iSize;
    this.m_sStyle = localMarker.m_sStyle;
    this.m_iBackground = localMarker.m_iBackground;
    this.m_iForeground = localMarker.m_iForeground;
    this.m_bAuto = localMarker.m_bAuto;
    this.shadow = localMarker.shadow;
    this.transparent = localMarker.transparent;
  }

  /**
   * Two auto markers are equal whatever their other fields. Shadow and transparency are ignored.
   * This is an overload, so calls through an Object reference use Object.equals.
   */
  public boolean equals(Marker paramMarker)
  {
    if ((this.m_bAuto) && (paramMarker.m_bAuto))
      return true;
    return (this.m_iSize == paramMarker.m_iSize) && (this.m_sStyle == paramMarker.m_sStyle) && (this.m_iBackground == paramMarker.m_iBackground) && (this.m_iForeground == paramMarker.m_iForeground) && (this.m_bAuto == paramMarker.m_bAuto);
  }

  public boolean isNone()
  {
    return this.m_sStyle == 0;
  }

  public void set(int paramInt1, int paramInt2, int paramInt3, short paramShort, boolean paramBoolean)
  {
    this.m_iForeground = paramInt1;
    this.m_iBackground = paramInt2;
    this.m_iSize = paramInt3;
    this.m_sStyle = paramShort;
    this.m_bAuto = paramBoolean;
  }

  public void setAuto()
  {
    this.m_bAuto = true;
  }

  public void setNone()
  {
    setStyle((short)0);
  }

  /**
   * Any explicit setter clears the auto flag. Only set and setAutoFormat can leave it true.
   */
  public void setStyle(short paramShort)
  {
    this.m_sStyle = paramShort;
    this.m_bAuto = false;
  }

  public void setSize(int paramInt1)
  {
    this.m_iSize = paramInt1;
    this.m_bAuto = false;
  }

  public void setBackground(int paramInt1)
  {
    this.m_iBackground = paramInt1;
    this.m_bAuto = false;
  }

  public void setForeground(int paramInt1)
  {
    this.m_iForeground = paramInt1;
    this.m_bAuto = false;
  }

  /**
   * Auto values depend on the series index, so the same marker formats differently per series.
   */
  void setAutoFormat(int paramInt)
  {
    this.m_iSize = ChartValidator.getMarkerAutoSize();
    this.m_sStyle = ChartValidator.getMarkerAutoStyle(paramInt);
    this.m_iForeground = ChartValidator.getMarkerAutoForeground(paramInt);
    this.m_iBackground = ChartValidator.getMarkerAutoBackground(paramInt);
    this.m_bAuto = true;
  }

  public void init(Marker paramMarker)
  {
    copy(paramMarker, null);
  }

  /**
   * An auto marker counts as default, whatever its stored values.
   */
  public boolean isDefaultFormat(int paramInt)
  {
    if (this.m_bAuto)
      return true;
    return (this.m_iSize == ChartValidator.getMarkerAutoSize()) && (this.m_sStyle == ChartValidator.getMarkerAutoStyle(paramInt)) && (this.m_iForeground == ChartValidator.getMarkerAutoForeground(paramInt)) && (this.m_iBackground == ChartValidator.getMarkerAutoBackground(paramInt));
  }

  void applyAutoFormat(SeriesFormat paramSeriesFormat, int paramInt)
    throws StringException
  {
    paramSeriesFormat.markerFormat.applyMarker(this);
    // The full marker is applied first; an auto marker's appearance is then overwritten with the
    // index's auto foreground and style.
    if (this.m_bAuto)
      paramSeriesFormat.markerFormat.setAutoAppearance(ChartValidator.getMarkerAutoForeground(paramInt), ChartValidator.getMarkerAutoStyle(paramInt));
  }

  void apply(SeriesFormat paramSeriesFormat)
  {
    paramSeriesFormat.markerFormat.apply(this);
  }

  public RWMarkerImpl getRWMarker(int paramInt)
  {
    return new RWMarkerImpl(paramInt);
  }

  public int m_iSize;
  public int m_iForeground;
  public int m_iBackground;
  public short m_sStyle;
  public boolean m_bAuto;
  Series series;
  private boolean shadow = false;
  boolean transparent = false;

  public final class RWMarkerImpl
    implements MarkerFormat
  {
    public boolean isFillUsed()
    {
      return true;
    }

    public boolean isLineUsed()
    {
      return true;
    }

    public void setSize(double paramDouble)
    {
      // points to twips
      Marker.this.setSize((int)(paramDouble * 20.0D + 0.05D));
    }

    public int getSize()
    {
      // Integer division drops the fraction: 110 twips reads back as 5, not 5.5.
      return Marker.this.m_iSize / 20;
    }

    public void setStyle(short paramShort)
    {
      Marker.this.setStyle(paramShort);
    }

    public short getStyle()
    {
      return Marker.this.m_sStyle;
    }

    public boolean isAuto()
    {
      return Marker.this.m_bAuto;
    }

    /**
     * Each call returns a new view that writes straight through to this marker.
     */
    public FillFormat getFill()
    {
      return new Marker.RWMarkerImpl.MarkerFill();
    }

    public LineFormat getPen()
    {
      return new Marker.RWMarkerImpl.MarkerPen();
    }

    public boolean isDefaultFormat()
    {
      // Compares colours only; size and style are ignored.
      return (Marker.this.m_iBackground == ChartValidator.getMarkerAutoBackground(this.index)) && (Marker.this.m_iForeground == ChartValidator.getMarkerAutoForeground(this.index));
    }

    public void setExcel2007ShapePropertiesDefaults()
    {
    }

    public boolean isShadow()
    {
      return Marker.this.shadow;
    }

    public void setShadow(boolean paramBoolean)
    {
      Marker.this.shadow = paramBoolean;
    }

    public void setAuto()
    {
    }

    private RWMarkerImpl(int paramInt)
    {
      this.index = paramInt;
    }

    private final int index;

    private class MarkerFill
      implements FillFormat
    {
      private MarkerFill()
      {
      }

      public boolean isSolid()
      {
        return true;
      }

      public boolean isGradient()
      {
        return false;
      }

      public boolean isAuto()
      {
        return Marker.this.m_iBackground == ChartValidator.getMarkerAutoBackground(RWMarkerImpl.this.index);
      }

      public boolean isPattern()
      {
        return false;
      }

      /**
       * The fill's foreground is the marker's background colour.
       */
      public int getForegroundColor()
      {
        return Marker.this.m_iBackground;
      }

      public int getBackgroundColor()
      {
        return 0;
      }

      public void setSolid(int paramInt)
      {
        Marker.this.m_iBackground = paramInt;
      }

      public void setPattern(int paramInt1, int paramInt2, int paramInt3)
      {
        // Only the pattern foreground is kept, as a solid fill.
        setSolid(paramInt2);
      }

      public void setGradientString(String paramString)
      {
      }

      public String getGradientString()
      {
        return null;
      }

      public boolean isTransparent()
      {
        return false;
      }

      public void setTransparent()
      {
      }

      public GradientStops getGradientStops()
      {
        return null;
      }

      public int getPattern()
      {
        return 0;
      }
    }

    private class MarkerPen
      implements LineFormat
    {
      private MarkerPen()
      {
      }

      public int getColor()
      {
        return Marker.this.m_iForeground;
      }

      public void setColor(int paramInt)
      {
        Marker.this.m_iForeground = paramInt;
      }

      public boolean isDefaultColor()
      {
        return Marker.this.m_iForeground == ChartValidator.getMarkerAutoForeground(RWMarkerImpl.this.index);
      }

      public boolean isTransparent()
      {
        return Marker.this.transparent;
      }

      public void setTransparent()
      {
        Marker.this.transparent = true;
      }

      public int getStyle()
      {
        return 1;
      }

      public void setStyle(int paramInt)
      {
      }

      public int getWidthEMUs()
      {
        // Fixed width of 9525 EMU, which is 0.75 pt at 12700 EMU per point. Width setters have no
        // effect.
        return 9525;
      }

      public void setWidthEMUs(int paramInt)
      {
      }

      public boolean isDefaultWidth()
      {
        return true;
      }

      public boolean isAuto()
      {
        return false;
      }

      public void setDefaultColor(int paramInt)
      {
      }
    }
  }
}
