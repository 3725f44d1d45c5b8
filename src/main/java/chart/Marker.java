/*
 * Stores a series marker's size, style, two color indices and an auto flag that each single-value
 * setter clears. ChartValidator supplies the auto values for a series index, which both fill a
 * marker and test whether it still looks default. RWMarkerImpl, bound to a series index, exposes
 * the marker as a MarkerFormat. Its MarkerFill maps the fill to m_iBackground and its MarkerPen
 * maps the line color to m_iForeground, each writing straight into the enclosing Marker.
 */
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

  Marker(Series series)
  {
    this.series = series;
  }

  protected Marker(Marker other, CopyContext context)
  {
    super(other, context);
  }

  public ResettableCopyable newInstance(CopyContext context)
  {
    return new Marker(this, context);
  }

  public void copy(ValueComparable other, CopyContext context)
  {
    // Copies every value field, including shadow and transparent, but leaves series as it is.
    Marker source = (Marker)other;
    this.m_iSize = source.m_iSize;
    this.m_sStyle = source.m_sStyle;
    this.m_iBackground = source.m_iBackground;
    this.m_iForeground = source.m_iForeground;
    this.m_bAuto = source.m_bAuto;
    this.shadow = source.shadow;
    this.transparent = source.transparent;
  }

  public boolean equals(Marker other)
  {
    // Two auto markers are equal whatever their stored values. Otherwise size, style, both colors
    // and the flag must match, while shadow and transparent are ignored.
    if ((this.m_bAuto) && (other.m_bAuto))
      return true;
    return (this.m_iSize == other.m_iSize) && (this.m_sStyle == other.m_sStyle) && (this.m_iBackground == other.m_iBackground) && (this.m_iForeground == other.m_iForeground) && (this.m_bAuto == other.m_bAuto);
  }

  public boolean isNone()
  {
    return this.m_sStyle == 0;
  }

  public void set(int foreground, int background, int size, short style, boolean auto)
  {
    this.m_iForeground = foreground;
    this.m_iBackground = background;
    this.m_iSize = size;
    this.m_sStyle = style;
    this.m_bAuto = auto;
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
   * Each single-value setter clears m_bAuto, so any explicit change makes the marker custom.
   */
  public void setStyle(short style)
  {
    this.m_sStyle = style;
    this.m_bAuto = false;
  }

  public void setSize(int size)
  {
    this.m_iSize = size;
    this.m_bAuto = false;
  }

  public void setBackground(int color)
  {
    this.m_iBackground = color;
    this.m_bAuto = false;
  }

  public void setForeground(int color)
  {
    this.m_iForeground = color;
    this.m_bAuto = false;
  }

  void setAutoFormat(int seriesIndex)
  {
    this.m_iSize = ChartValidator.getMarkerAutoSize();
    this.m_sStyle = ChartValidator.getMarkerAutoStyle(seriesIndex);
    this.m_iForeground = ChartValidator.getMarkerAutoForeground(seriesIndex);
    this.m_iBackground = ChartValidator.getMarkerAutoBackground(seriesIndex);
    this.m_bAuto = true;
  }

  public void init(Marker other)
  {
    // Copies with a null context.
    copy(other, null);
  }

  public boolean isDefaultFormat(int seriesIndex)
  {
    // An auto marker counts as default. A custom one also counts when all four values equal that
    // index's auto values, for example after setting them by hand to exactly those values.
    if (this.m_bAuto)
      return true;
    return (this.m_iSize == ChartValidator.getMarkerAutoSize()) && (this.m_sStyle == ChartValidator.getMarkerAutoStyle(seriesIndex)) && (this.m_iForeground == ChartValidator.getMarkerAutoForeground(seriesIndex)) && (this.m_iBackground == ChartValidator.getMarkerAutoBackground(seriesIndex));
  }

  void applyAutoFormat(SeriesFormat format, int seriesIndex)
    throws StringException
  {
    format.markerFormat.applyMarker(this);
    // The full marker is applied first; an auto marker's appearance is then overwritten with the
    // index's auto foreground and style.
    if (this.m_bAuto)
      format.markerFormat.setAutoAppearance(ChartValidator.getMarkerAutoForeground(seriesIndex), ChartValidator.getMarkerAutoStyle(seriesIndex));
  }

  void apply(SeriesFormat format)
  {
    format.markerFormat.apply(this);
  }

  public RWMarkerImpl getRWMarker(int index)
  {
    return new RWMarkerImpl(index);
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

    /**
     * Adding 0.05 before truncating gives 7.5 points -> (int)150.05 = 150. getSize divides by 20
     * with truncation, so 150 reads back as 7.
     */
    public void setSize(double points)
    {
      // points to twips
      Marker.this.setSize((int)(points * 20.0D + 0.05D));
    }

    public int getSize()
    {
      return Marker.this.m_iSize / 20;
    }

    public void setStyle(short style)
    {
      Marker.this.setStyle(style);
    }

    public short getStyle()
    {
      return Marker.this.m_sStyle;
    }

    public boolean isAuto()
    {
      return Marker.this.m_bAuto;
    }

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
      // Only the two colors are compared with the index's auto colors; size and style are ignored,
      // unlike Marker.isDefaultFormat.
      return (Marker.this.m_iBackground == ChartValidator.getMarkerAutoBackground(this.index)) && (Marker.this.m_iForeground == ChartValidator.getMarkerAutoForeground(this.index));
    }

    public void setExcel2007ShapePropertiesDefaults()
    {
    }

    public boolean isShadow()
    {
      return Marker.this.shadow;
    }

    public void setShadow(boolean shadow)
    {
      Marker.this.shadow = shadow;
    }

    public void setAuto()
    {
    }

    private RWMarkerImpl(int index)
    {
      this.index = index;
    }

    /**
     * Series index used for every auto-value comparison in this view and its fill and pen.
     */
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
        // Auto here means the background equals this index's auto background, not the m_bAuto
        // flag.
        return Marker.this.m_iBackground == ChartValidator.getMarkerAutoBackground(RWMarkerImpl.this.index);
      }

      public boolean isPattern()
      {
        return false;
      }

      /**
       * The fill's foreground is the marker's background index.
       */
      public int getForegroundColor()
      {
        return Marker.this.m_iBackground;
      }

      public int getBackgroundColor()
      {
        return 0;
      }

      public void setSolid(int color)
      {
        // Writes the field directly, so unlike Marker.setBackground it leaves m_bAuto unchanged.
        Marker.this.m_iBackground = color;
      }

      public void setPattern(int pattern, int fore, int back)
      {
        // Only the foreground color is kept, as a solid fill; pattern and back are dropped.
        setSolid(fore);
      }

      public void setGradientString(String gradient)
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

      public void setColor(int color)
      {
        // Writes the field directly, so unlike Marker.setForeground it leaves m_bAuto unchanged.
        Marker.this.m_iForeground = color;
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
        // This only ever sets the flag to true; copy is the only other writer of it.
        Marker.this.transparent = true;
      }

      public int getStyle()
      {
        // Style and width are fixed values, and their setters ignore the input.
        return 1;
      }

      public void setStyle(int style)
      {
      }

      public int getWidthEMUs()
      {
        return 9525;
      }

      public void setWidthEMUs(int emus)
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

      public void setDefaultColor(int color)
      {
      }
    }
  }
}
