/*
 * Legend entry for a trend line, drawn as a wide line key with no fill or marker. It takes its
 * line style, automatic width, palette index, legend and text from the TrendLine it wraps.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.FormatBuffer;

public class LineLegendKey extends LegendEntry
{
   private TrendLine  drawingGroup;

   LineLegendKey(TrendLine group)
   {
      drawingGroup = group;
   }

   /**
    * This constructor does not set drawingGroup; copy assigns it from the source's trend line
    * mapped through the copy context.
    */
   public LineLegendKey(LineLegendKey source,CopyContext group)
   {
      super(source,group);
   }

   public sheet.core.ResettableCopyable newInstance(CopyContext group)
   {
      return new LineLegendKey(this,group);
   }

   public void copy(sheet.core.ValueComparable other,CopyContext group)
   {
      LineLegendKey source = (LineLegendKey)other;
      // The base state is copied first, and the trend line reference is mapped to its counterpart
      // in the destination context.
      super.copy(other,group);
      drawingGroup = (TrendLine)ChartValidator.getDstCopy(source.drawingGroup,group);
   }

   public int getAutoLineWidth() { return drawingGroup.getAutoLineWidth(); }

   public int getAutoMarkerIndex() { return -1; }
   public int getAutoPaletteIndex() { return drawingGroup.getAutoPaletteIndex(); }
   public int getIndexForFile() { return -1; }

   public FillFormat getFill() { return null; }
   public Legend getLegend() { return drawingGroup.getLegend(); }
   public Marker getMarker() { return null; }
   public LineStyle getLineStyle() { return drawingGroup.m_line; }

   public short getType() { return 3; }

   public boolean isKeyLine() { return true; }
   public boolean isKeyWide() { return true; }
   public boolean usesMarkers() { return false; }

   public FormatBuffer valueToBuffer(FormatBuffer buf) { return drawingGroup.getLegendBuffer(buf); }
}
