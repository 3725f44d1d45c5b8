/*
 * Lays out, paints and hit-tests the rectangles of one bar series. init sizes one rectangle per
 * data point and creates, refreshes or drops a connector-segment object depending on the group's
 * series-line settings. layout then turns axis positions into each rectangle, trims overlap with
 * the previous series' bar in the same category, fills connector segments and sets label layout.
 * draw, hit-testing and the selection regions only read the stored rectangles, so init must come
 * before layout and layout before them. layout also reads the previous series' rectangles as they
 * currently stand.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Region;
import sheet.core.ObjectArray2;
import numerics.MathUtil;

class BarSeries extends SeriesOverlays
{
    /**
     * One Frame2 per data point, indexed like getDataPoint(i); init resizes the array and layout
     * overwrites every entry in place.
     */
    private ObjectArray2 rectangles = new ObjectArray2(Frame2.class); // Desired element rectangles.
    /**
     * Null unless the group shows series lines and there are at least two points; otherwise holds
     * getSize()-1 segments, segment i joining bar i to bar i+1.
     */
    private SegmentSelection connectors; // For custom drawing and hit-testing.
    
    BarSeries(ChartView painter)
    {
        super(painter);
    }
    
    @Override
    public boolean checkType(Series series)
    {
        // Only type codes 0 and 4 are accepted; any other code returns false.
        short eType = series.getType();
        return (eType == 0 || eType == 4);
    }
    
    @Override
    public DataPointInfo createDataPointInfo()
    {
        // Each point's info is a LabelStyle because getLabelStyle casts it back to that type.
        return new LabelStyle(this);
    }
    
    @Override
    public DataPointLabel createDataPointLabelInfo(DataPointInfo dataPointInfo)
    {
        // Each label info is a LabelPositioner because getLabelPositioner casts it back, and
        // layout calls layoutLabel on it.
        return new LabelPositioner(m_painter, dataPointInfo);
    }
    
    @Override
    public void draw(DeviceContext gr)
    {
        // Bar-as-line mode paints with a null pen, because layout has already collapsed each
        // rectangle to one unit thick; otherwise the point's backdrop line style is the outline.
        boolean bAsLines = m_series.isBarAsLine();
        boolean bVertical = isVertical();
        short eSeriesImageTileType = getPlot().getSeriesImageTileType();
        
        for(int i=0; i<getSize(); i++)
        {
            Frame2 rect = getRect(i);
            SeriesPoint point = getDataPoint(i);
            
            // The fill is set before the branch, so both the line and the bar shapes use the
            // point's fill.
            setFillForPoint(gr, point);
            
            // Draw the element.
            if(bAsLines)
            {
                gr.setNullPen();
                ChartView.drawRectangle(gr, rect, false);
            }
            else
            {
                ChartFormat backDrop = point.getBackDrop();
                
                gr.setPen(backDrop.getLineStyle());
                
                // A nonzero tile type draws through drawRoundedRectangle with explicit start and
                // end corners and a step direction. A tile type of 0 draws a plain outlined
                // rectangle.
                if(eSeriesImageTileType != 0)
                {
                    // The reverse flag was stored by layout for this point, so draw relies on
                    // layout having run since the last value change.
                    LabelStyle dataPointInfo = getLabelStyle(i);
                    boolean bReverseLayout = dataPointInfo.m_bReverseLayout;
                    
                    int iLeftStart, iTopStart, iLeftEnd, iTopEnd, dLeftInc, dTopInc;
                    if(bVertical)
                    {
                        // Vertical bars run from rect.bottom() to rect.y unless reversed, when
                        // they run top to bottom; the step is along x (dLeftInc 1).
                        iLeftStart = rect.x;
                        iTopStart = bReverseLayout ? rect.y : rect.bottom();
                        iLeftEnd = rect.right();
                        iTopEnd = bReverseLayout ? rect.bottom() : rect.y;
                        dLeftInc = 1;
                        dTopInc = 0;
                    }
                    else
                    {
                        // Horizontal bars run from rect.x to rect.right() unless reversed; the
                        // step is along y (dTopInc 1).
                        iLeftStart = bReverseLayout ? rect.right() : rect.x;
                        iTopStart = rect.y;
                        iLeftEnd = bReverseLayout ? rect.x : rect.right();
                        iTopEnd = rect.bottom();
                        dLeftInc = 0;
                        dTopInc = 1;
                    }
                    
                    ChartView.drawRoundedRectangle(gr, iLeftStart, iTopStart, iLeftEnd, iTopEnd, dLeftInc, dTopInc, true);
                }
                else
                {
                    ChartView.drawRectangle(gr, rect, true);
                }
            }
        }
    }
    
    @Override
    public void init(Series series)
    {
        super.init(series);
        
        // The array must match the point count before layout and draw index into it with
        // getRect(i).
        ChartView.resizeFrames(rectangles, getSize());
        
        // Make sure we have a selection object for the connecting segments if appropriate.
        BarChartGroup barChartGroup = getPlotGroup();
        LineFormat seriesLines = barChartGroup.getSeriesLines();
        // One segment needs two points. For example, 5 points give 4 segments; 1 point gives none,
        // and any existing connector object is dropped.
        if(getSize() > 1 && seriesLines.isVisible() && barChartGroup.usesSeriesLines())
        {
            // An existing connector object is reused across init calls, and only its line format
            // and segment count are refreshed.
            if(!hasConnectors())
                connectors = new SegmentSelection(m_painter, 1073741840, (short) 15, true, false);
            
            connectors.setLineFormat(seriesLines);
            connectors.setSegmentCount(getSize() - 1);
        }
        else if(hasConnectors())
        {
            // The object is cleared and then nulled, so hasConnectors turns false and both layout
            // and drawSeriesLines skip connectors.
            connectors.clear();
            connectors = null;
        }
    }
    
    @Override
    public void layout(DeviceContext gr)
    {
        // Get local indices of the series (find multiple tallbars and overlap situation).
        AxisLayoutBase xAxis = getXAxis();
        AxisLayoutBase yAxis = getYAxis();
        DataPointList dataPoints = getPlotValues();
        BarChartGroup barChartGroup = getPlotGroup();
        
        int iSeriesCount = barChartGroup.getPlottableSeriesCount();
        int iLocalPlotSeries = m_series.getPlottablePlotGroupIndex();
        boolean bAsLines = m_series.isBarAsLine();
        boolean bVertical = isVertical();
        boolean xAxisReverse = xAxis.m_bReversed;
        
        boolean bConnectors = hasConnectors();
        
        boolean bXValueScale = getChart().isXValueScale();
        
        // Both ratios are percentages turned into fractions. For example, a gap of 150 and a bar
        // gap of 0 with 3 series give 3 + 0 + 1.5 = 4.5 bar widths per division, so a division of
        // 300 gives bars of 66.67.
        double gapBarRatio = barChartGroup.getXGapRatio()/100.0;
        double intraGapBarRatio = barChartGroup.getBarGapRatio()/100.0;
        // n bars side by side have n-1 inner gaps between them, each a fraction of one bar width.
        double cInnerGapRatio = (iSeriesCount - 1)*intraGapBarRatio;
        
        int iConnTopPrevious = 0;
        BarSeries prevBarSeries = null;
        // The first series in the group has nothing to its side. A negative bar gap ratio skips
        // the lookup, so those overlapping bars are never trimmed.
        if(iLocalPlotSeries > 0 && intraGapBarRatio >= 0)
        {
            // If some series are not plottable, the local index counts only plottable series, so
            // the neighbour must come from the plottable list to line up.
            Series previousPlotSeries = (iSeriesCount != barChartGroup.getSeriesCount() ?
                    barChartGroup.getPlottableSeries(iLocalPlotSeries-1) :
                        barChartGroup.getSeries(iLocalPlotSeries-1));
            // The cast needs the neighbour's info to be a BarSeries, which holds when the whole
            // group is bar series.
            prevBarSeries = (BarSeries)(getPlotInfo().findSeriesInfo(previousPlotSeries));
        }
        
        // Layout each element.
        for(int i=0; i<getSize(); i++)
        {
            DataPoint dataPoint = dataPoints.getValue(i);
            
            // The extra value gives the bar's base and the y value gives its end; both are mapped
            // to device positions on the value axis.
            int iTopBase = yAxis.getPointOfValue(dataPoint.getExtraValue(), false);
            int iTopPos = yAxis.getPointOfValue(dataPoint.getYValue(), false);
            
            int iLeft, iTop, iWidth, iHeight;
            Frame2 prevBarRect = null;
            
            // On an x-value scale each bar is centred on its own x coordinate with the fixed width
            // m_painter.m_iX144; there is no side-by-side offset and no overlap trimming.
            if(bXValueScale)
            {
                int iXCoord = xAxis.getPointOfValue(dataPoint.getXValue(), false);
                int iBarWidth = m_painter.m_iX144;
                
                if(bVertical)
                {
                    iLeft = iXCoord - iBarWidth/2;
                    // min and abs keep the height positive whichever side of the base the value
                    // lies on.
                    iTop = MathUtil.min(iTopBase, iTopPos);
                    iWidth = iBarWidth;
                    iHeight = Math.abs(iTopPos - iTopBase);
                }
                else
                {
                    iLeft = MathUtil.min(iTopBase, iTopPos);
                    iTop = iXCoord - iBarWidth/2;
                    iWidth = Math.abs(iTopPos - iTopBase);
                    iHeight = iBarWidth;
                }
            }
            else
            {
                double xVal = dataPoint.getXValue();
                int iXCoord = xAxis.getPointOfDivision(xVal);
                int iLengthOfDivision = xAxis.getLengthOfDivision(xVal);
                double dActualBarWidth = (double)(iLengthOfDivision)/(iSeriesCount + cInnerGapRatio + gapBarRatio);
                double dActualInnerGapWidth = dActualBarWidth*intraGapBarRatio;
                // The offset from the division start is half the unused space plus this series'
                // index times (bar + inner gap). In the 300/66.67 example, series 1 gets (300 -
                // 200)/2 + 66.67, which truncates to 116.
                int iXCoordLeft = (int)((iLengthOfDivision - dActualBarWidth*(iSeriesCount + cInnerGapRatio))/2.0 + 
                    iLocalPlotSeries*(dActualBarWidth + dActualInnerGapWidth));
                int iBarWidthWhole = (int)(MathUtil.roundUp(dActualBarWidth));
                
                if(prevBarSeries != null)
                {
                    // The category number is xVal truncated to int. A result of -1 means the
                    // previous series has no bar there, so no trimming happens.
                    int iPrevBarIndex = prevBarSeries.getLayoutIndexOfDataPointAtCategory((int)(xVal));
                    
                    if(iPrevBarIndex != -1)
                        prevBarRect = prevBarSeries.getRect(iPrevBarIndex);
                }
                
                if(bVertical)
                {
                    // On a reversed axis the offset is measured back from iXCoord and the bar
                    // width is subtracted, which mirrors the series order.
                    iLeft = xAxisReverse ? (iXCoord - iXCoordLeft - iBarWidthWhole) : (iXCoord + iXCoordLeft);
                    iTop = Math.min(iTopBase, iTopPos);
                    iWidth = iBarWidthWhole;
                    iHeight = Math.abs(iTopPos - iTopBase);
                    
                    if(prevBarRect != null)
                    {
                        if(xAxisReverse)
                        {
                            // On a reversed axis the previous bar lies to the right, so only the
                            // width shrinks. For example, left 100, width 67 and previous x 150
                            // give an overlap of 17 and a width of 50.
                            int iOver = (iLeft + iWidth) - prevBarRect.x;//-OverLap+UnderLap
                            if(iOver > 0)
                                iWidth -= iOver;
                        }
                        else
                        {
                            // On a normal axis the previous bar lies to the left, so the left edge
                            // moves to its right edge and the width shrinks by the same amount.
                            int iOver = prevBarRect.right() - iLeft; //-OverLap+UnderLap
                            if(iOver > 0)
                            {
                                iLeft += iOver;
                                iWidth -= iOver;
                            }
                        }
                    }
                }
                else
                {
                    // In horizontal bars the value runs along x and the categories along y, so the
                    // sign of the category offset flips compared with the vertical case.
                    iLeft = MathUtil.min(iTopBase, iTopPos);
                    iTop = xAxisReverse ? (iXCoord + iXCoordLeft) : (iXCoord - iXCoordLeft - iBarWidthWhole); // Note: iXCoordLeft is not "actually left".
                    iWidth = Math.abs(iTopPos - iTopBase);
                    iHeight = iBarWidthWhole;
                    
                    if(prevBarRect != null)
                    {
                        if(xAxisReverse)
                        {
                            // On a reversed axis the previous bar lies above, so the top moves
                            // down past its bottom edge and the height shrinks by the overlap.
                            int iOver = prevBarRect.bottom() - iTop;//-OverLap+UnderLap
                            if(iOver > 0)
                            {
                                iTop = iTop + iOver;
                                iHeight -= iOver;
                            }
                        }
                        else
                        {
                            // On a normal axis the previous bar lies below, so only the height is
                            // cut, so that the bottom meets the previous bar's top edge.
                            int iOver = (iTop + iHeight) - prevBarRect.y;//-OverLap+UnderLap
                            if(iOver > 0)
                            {
                                iHeight -= iOver;
                            }
                        }
                    }
                }
            }
            
            // The rectangle is updated in place, so the next series in the group sees it through
            // getRect.
            Frame2 rect = getRect(i);
            rect.setBounds(iLeft, iTop, iWidth, iHeight);
            
            // Bar-as-line keeps only the centre line across the category direction, one unit
            // thick, which draw then fills without a pen.
            if(bAsLines)
            {
                if(bVertical)
                {
                    rect.x = rect.midX();
                    rect.width = 1;
                }
                else
                {
                    rect.y = rect.midY();
                    rect.height = 1;
                }
            }
            
            // Do the connection lines.
            if(bConnectors && i > 0)
            {
                if(bVertical)
                {
                    Frame2 prev = getRect(i - 1);
                    int xPrev = xAxisReverse ? (prev.x) : (prev.right());
                    int xRight = xAxisReverse ? (rect.right()) : (rect.x); // Moved towards the next point.
                    
                    connectors.setSegment(i - 1, xPrev, iConnTopPrevious, xRight, iTopPos);
                }
                else
                {
                    Frame2 prev = getRect(i - 1);
                    int yPrev = xAxisReverse ? (prev.bottom()) : (prev.y);
                    int yLower = xAxisReverse ? (rect.y) : (rect.bottom()); // Moved towards the next point.
                    
                    connectors.setSegment(i - 1, iConnTopPrevious, yPrev, iTopPos, yLower);
                }
            }
            
            // Save at the end for the next iteration.
            iConnTopPrevious = iTopPos;
            
            // Layout the data point info.
            boolean bReverseLayout = (bVertical ? iTopPos > iTopBase : iTopPos < iTopBase);
            getLabelStyle(i).m_bReverseLayout = bReverseLayout;
            getLabelPositioner(i).layoutLabel(gr, rect, bVertical);
        }
    }
    
    @Override
    void selectDataPoint(SelectionHandler hitInfo)
    {
        Frame2 rect;
        
        // The first rectangle containing the hit point wins, and the loop stops, so overlapping
        // bars resolve to the lowest index.
        for(int i=0; i<getSize(); i++)
        {
            rect = getRect(i);
            
            if(rect.contains(hitInfo.m_x, hitInfo.m_y))
            {
                compareGUISelection(hitInfo, getPointInfo(i));
                break;
            }
        }
    }
    
    @Override
    void drawSeriesLines(DeviceContext gr, SelectionHandler hitInfo)
    {
        // Connectors exist only when init created them. The same hitTest call serves both painting
        // and hit-testing, inside this series' clip, which is then restored.
        if(isPaintable() && hasConnectors())
        {
            saveAndClip(gr);
            connectors.hitTest(gr, hitInfo);
            restoreClip(gr);
        }
    }
    
    @Override
    int getValuePoint(AxisLayoutBase axis, DataPoint dataPoint, int index)
    {
        Frame2 rect = getRect(index);
        // The value point is the bar's centre across the category axis plus one.
        return (isVertical()?(rect.midX()+1):(rect.midY()+1));
    }
    
    // Helper methods.
    Frame2 getRect(int i)
    {
        return (Frame2)rectangles.getObject(i);
    }
    
    private boolean hasConnectors() 
    {
        return connectors != null;
    }
    
    public boolean isVertical()
    {
        return getPlotInfo().m_bVertical;
    }

    private LabelStyle getLabelStyle(int i)
    {
        return (LabelStyle)getPointInfo(i);
    }
    
    private LabelPositioner getLabelPositioner(int i)
    {
        return (LabelPositioner)getPointLabelInfo(i);
    }
    
    // Selection methods.
    @Override
    public void getSelectionRgn(Region rgn) 
    {
        // The series-wide selection covers every stored rectangle.
        SelectionHandler.addAll(rgn, rectangles);
    }
    
    @Override
    public void getSelectionRgn4DataPoint(Region rgn, int index)
    {
        // A single point's handles come from its stored rectangle, so index must be below
        // getSize().
        SelectionHandler.addRectHandles(rgn, getRect(index));
    }
}
