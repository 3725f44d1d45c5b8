/*
 * Selection covering an error bar's line segments, plus a second, inner segment list that holds
 * the tee tops. Hit testing runs on the outer list and then the inner one, and the inner list is
 * tied back to this object through setDelegate. setSeries must come before setSegmentCount,
 * because sizing the inner list reads the error bar's tee-top flag. Only the outer segments go
 * into the selection region.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Region;

class SeriesSelection extends SegmentSelection
{
   ErrorBar series;
   private SegmentSelection inner;
   private SeriesInfo seriesInfo;

   SeriesSelection(SeriesInfo si)
   {
      super(si.m_painter);
      this.seriesInfo = si;
      this.inner = new SegmentSelection(this.m_painter);
      this.inner.setDelegate(this, false);
   }

   @Override
   void hitTest(DeviceContext pd, SelectionHandler sh)
   {
      super.hitTest(pd, sh);
      this.inner.hitTest(pd, sh);
   }

   @Override
   LineFormat getLineFormat()
   {
      return this.series;
   }

   @Override
   void setSegmentCount(int nSegments)
   {
      super.setSegmentCount(nSegments);
      // Example: 4 segments on a tee-top error bar give the inner list 4 segments; without a tee
      // top it gets 0.
      this.inner.setSegmentCount(this.series.isTeeTop() ? nSegments : 0);
   }

   void setSeries(ErrorBar series)
   {
      this.series = series;
      this.inner.setLineFormat(series);
   }

   void setInnerSegment(int index, int x1, int y1, int x2, int y2)
   {
      this.inner.setSegment(index, x1, y1, x2, y2);
   }

   @Override
   public void delete()
   {
      this.series.delete();
   }

   @Override
   public void getAPISelectionParams(int[] elementInfo)
   {
      elementInfo[0] = this.series.getSeriesIndex();
      elementInfo[1] = this.series.getIndex();
   }

   @Override
   public void getSelectionRgn(Region rgn)
   {
      int i = getSegmentCount();
      while (i-- > 0)
         SelectionHandler.addLine(rgn, getSegment(i), false, true);
   }

   @Override
   public String getSelectedTip()
   {
      return this.m_painter.formatRscString(1073741832, this.seriesInfo.getSelectedTip());
   }

   @Override
   public short getSelectedType()
   {
      return 23;
   }
}
