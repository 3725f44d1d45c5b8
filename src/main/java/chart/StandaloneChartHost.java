/*
 * Chart host that lets a chart stand on its own, outside a sheet. It owns its own palette, default
 * font, General number format and series data source, and answers most host queries with fixed
 * values or empty callbacks. The constructor builds these resources while holding the shared
 * context's lock. Fonts and formats equal to the defaults are swapped for the default instances,
 * and replacing the data source invalidates the chart's data.
 */
package chart;

import app.drawing.DrawingGroup;
import app.drawing.PropertiesEdit;
import app.drawing.ShapeImpl;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.sheet.ChartDataSeries;
import app.sheet.FormulaVisitor;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.ValueComparable;

class StandaloneChartHost extends DstCopyable implements ChartHost
{
   private DrawingGroup drawingGroupImpl;
   private SharedContext context;
   private Font defaultFont;
   private ExcelPalette palette;
   private NumberFormatSpec defaultValueFormat;
   private SeriesDataSource dataSource;
   private Chart2 chart;

   StandaloneChartHost(Chart2 newChart,SharedContext g)
   {
      chart = newChart;
      context = g;

      // The shared context stays locked while the data source, palette, font and number format are
      // built from it, and is released once all four exist.
      g.getLock();
      dataSource = new SeriesDataSource(this);

      palette = new ExcelPalette();
      // The palette starts from its default RGB values.
      palette.setDefaultRGBs();

      defaultFont = Font.getLocalSansSerif(g,200,false,false);

      defaultValueFormat = Chart2.parseNumberFormat("General",g);

      g.releaseLock();
   }

   public ResettableCopyable sharedNewInstance(CopyContext group)
   {
      // The host cannot be copied; both copy hooks throw.
      throw new UnsupportedOperationException();
   }

   public void sharedCopy(ValueComparable other,CopyContext group)
   {
      throw new UnsupportedOperationException();
   }

   //
   // Implement ChartHost methods
   //

   public Chart2 getChart() { return chart; }
   public ChartWrapper getChartModel() { return null; }

   public ChartDataSource getDataSource() { return dataSource; }
   public Font getDefaultFont() { return defaultFont; }
   public NumberFormatSpec getDefaultValueFormat() { return defaultValueFormat; }

   public DrawingGroup getDrawingGroupImpl() {
		// The drawing group is created on the first request and reused after that.
		if(drawingGroupImpl == null) {
			drawingGroupImpl = new DrawingGroup(chart);
		}
		return drawingGroupImpl;
   }

   public SharedContext getGroup() { return context; }
   public ExcelPalette getPalette() { return palette; }  
   public ChartDataSeries getPivotGraphSource() { return null; }
   public FormulaVisitor getUndoClient(PropertiesEdit properties) { return null; }

   public int getValueFormatCount() { return 1; }

   /**
    * Only the single default format is considered. It is included when it is not hidden and when
    * allowedTypes is 0 or equals its type. Example: allowedTypes 0 gives one string, the default
    * format unparsed with the given settings; a different type gives an empty array.
    */
   public String[] getValueFormats(int allowedTypes,NumberFormatSettings settings)
   {
      ObjectArray2 a = new ObjectArray2(MutableText.class);
      int fCount = getValueFormatCount();
      for(int i=0;i<fCount;i++)
      {
         NumberFormatSpec format = defaultValueFormat;
         if(!format.isHidden()&&(allowedTypes==0||allowedTypes==format.getType()))
         {
            MutableText mu = new MutableText();
            format.unparse(getGroup(),settings,mu);
            a.add(mu);
        }
      }

      // The result array is sized to the formats actually collected, which may be zero.
      int n = a.getSize();
      String[] ls = new String[n];
      for(int i=0;i<n;i++)
      {
         ls[i] = a.getObject(i).toString();
      }

      return ls;
   }

   public void initNewShape(ShapeImpl so) {}
   public boolean isChartSheet() { return false; }
   public boolean isDrawingClient() { return false; }
   public boolean isPlotVisibleValuesOnly() { return false; }
   public boolean isPivotGraph() { return false; }
   public boolean isResizable() { return true; }
   public boolean isSizeWithWindow() { return false; }

   public Font makeFont(Font newFont)
   {
      // An equal font is replaced by the default instance so callers share one object; the
      // reference check runs before equals, and any other font is returned unchanged.
      return defaultFont==newFont||defaultFont.equals(newFont) ? defaultFont : newFont;
   }

   public NumberFormatSpec makeValueFormat(NumberFormatSpec format)
   {
      // Works like makeFont: a format equal to the default returns the default instance, and any
      // other format is returned as given.
      return defaultValueFormat==format||defaultValueFormat.equals(format) ? defaultValueFormat : format;
   }

   public void modified() { }
   public void onAddShape(ShapeImpl so) {}
   public void onDeleteShape(ShapeImpl so) {}
   public void onGroupShape(ShapeImpl so) {}
   public void onPlacingShape(ShapeImpl so) {}
   public void onPlacedShape(ShapeImpl so) {}
   public void onUngroupShape(ShapeImpl so) {}

   public void setDataSource(ChartDataSource newSource)
   {
      // Setting the same source does nothing. A new source is cast to SeriesDataSource, so it must
      // be of that type, and the chart's data is then invalidated.
      if(dataSource!=newSource)
      {
         dataSource = (SeriesDataSource)newSource;
         chart.invalidateData();
      }
   }

   public void setPlotVisibleValuesOnly(boolean set) {}
   public void setSizeWithWindow(boolean b) {}
}
