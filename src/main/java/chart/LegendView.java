/*
 * Keeps one entry view per legend item and lays the entries out around the plot area. When paint
 * has a device context, it runs layoutPass. That refreshes entries, then, only while the painter's
 * _bLegendDirty flag is set, sizes and places the legend with layoutItem. It repeats that pass
 * with avoidTitle when the legend overlaps a visible title, then reserves plot space and positions
 * the entries. alignToBackDrop then re-centres the legend on the plot's paint bounds when
 * placeLegend set _bTitleDirty. measureEntries fills maxEntrySize and totalEntrySize, which
 * computeSize, computeGrid, layoutEntries and reduceFontFailed read. Every getGlobalPoint call is
 * paired with releaseGlobalPoint.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.IntSize;
import app.richtext.Point3;
import sheet.core.ObjectArray2;
import sheet.core.SheetException;

/**
 * Chart legend view. Entries are rebuilt lazily from the legend model, then sized, placed around
 * the plot area and laid out as one row or as a grid.
 */
class LegendView extends PlotComponent
{
    /**
     * One LegendEntryView per legend model item, kept in step by syncEntries.
     */
    ObjectArray2 items;

    /**
     * Set by invalidate, including from the constructor, so the first refreshEntries rebuilds the
     * entries. It is cleared after each sync.
     */
    private boolean needsRefresh;

    /**
     * Largest entry width and height from the last measureEntries. computeGrid divides by these
     * values, so they must be measured and nonzero before any grid is computed.
     */
    private IntSize maxEntrySize = new IntSize();

    /**
     * Sums of entry widths and heights. Only cx is read, to test whether all entries fit in one
     * row.
     */
    private IntSize totalEntrySize = new IntSize();

    /**
     * True only during the second layout pass that follows a title overlap. fillInnerSize then
     * excludes the title area, and repaintChart passes the negated value.
     */
    private boolean avoidTitle;

    LegendView(ChartView chartpainter)
    {
        super(chartpainter);
        items = new ObjectArray2(LegendEntryView.class);
        invalidate();
    }

    @Override
    public boolean isVisible()
    {
        if(getLegend().isVisible())
        {
            // Entries are refreshed first, so a legend whose model has no items reports itself as
            // not visible.
            refreshEntries();
            return entryCount() > 0;
        } else
        {
            return false;
        }
    }

    @Override
    public void model2ViewSize(Location location, int globalX, int globalY)
    {
        // In manual size mode, the model's twips size is converted to device units; an empty twips
        // frame defers to the superclass. In auto-size mode, width and height are left for the
        // layout to compute.
        if(!location.isAutoSize())
        {
            Frame2 twips = getLegend().getTwipsCoordinates();
            if(twips.isEmpty())
                super.model2ViewSize(location, globalX, globalY);
            else
            {
                width = m_painter.toDeviceX(twips.width);
                height = m_painter.toDeviceY(twips.height);
            }
        }
    }

    @Override
    protected ChartFormat getBackDrop()
    {
        return getLegend();
    }

    @Override
    protected AbstractLabel getLabel()
    {
        return getLegend();
    }

    @Override
    protected Location getModelLocation()
    {
        return getLegend().getLocation();
    }

    @Override
    void repaintChart()
    {
        // The layout-box shift is applied only for the duration of the repaint and then undone, so
        // y is unchanged afterwards.
        shiftByLayoutBox(true);
        m_painter.repaintComponent(this, isSizeLocked(), !avoidTitle);
        shiftByLayoutBox(false);
    }

    void layoutPass(DeviceContext devicecontext)
    {
        // Entries are refreshed before the dirty check, so the entry list is current even when
        // layout is skipped.
        refreshEntries();
        if(!m_painter._bLegendDirty)
            return;
        avoidTitle = false;
        layoutItem(devicecontext);
        // If the first placement overlaps the title, the layout runs again with the title area
        // excluded. _bTitleDirty is then cleared, which makes alignToBackDrop skip its
        // re-centring.
        if(needsTextAdjust())
        {
            avoidTitle = true;
            layoutItem(devicecontext);
            m_painter._bTitleDirty = false;
        }
        layoutAll(devicecontext);
        // Until the painter sets this flag again, later paints reuse the computed positions.
        m_painter._bLegendDirty = false;
    }

    void alignToBackDrop(DeviceContext devicecontext)
    {
        if(!m_painter._bTitleDirty)
            return;
        PlotSeries plotArea = getBackDropArea();
        Frame2 paintBounds = plotArea.getPaintBounds();
        // Realignment happens only when the plot view's frame differs from its paint bounds.
        if(!plotArea.equals(paintBounds))
        {
            int oldX = x;
            int oldY = y;
            shiftByLayoutBox(true);
            switch(getLegend().getPlacement())
            {
            case 3:
            case 4:
                // Placements 3 and 4 are centred vertically and 0 and 2 horizontally. For example,
                // paint bounds at y 100 with height 400 and a legend 100 high give y = 100 + 150 =
                // 250.
                y = paintBounds.y + (paintBounds.height - height) / 2;
                break;

            case 0:
            case 2:
                x = paintBounds.x + (paintBounds.width - width) / 2;
                break;
            }
            shiftByLayoutBox(false);
            // A realigned position that would overlap the title is abandoned. Otherwise the model
            // is updated, and the entries, which hold absolute bounds, are moved by the same
            // delta.
            if(needsTextAdjust())
            {
                x = oldX;
                y = oldY;
            } else
            {
                view2Model();
                int dx = x - oldX;
                int dy = y - oldY;
                if(dx != 0 || dy != 0)
                    translateEntries(dx, dy);
            }
        }
        m_painter._bTitleDirty = false;
    }

    void paint(DeviceContext devicecontext, SelectionHandler selection)
    {
        if(devicecontext == null)
        {
            // Without a device context only selection is handled. In API mode the entries are
            // processed unclipped unless checkAPISelection returns true.
            if(selection.isAPIMode())
            {
                if(!selection.checkAPISelection(this))
                {
                    refreshEntries();
                    paintEntries(null, selection, false);
                }
            } else
            if(isVisible() && m_painter.clipIntersects(this))
            {
                drawSelection(selection);
                paintEntries(null, selection, true);
            }
        } else
        if(isVisible())
        {
            layoutPass(devicecontext);
            alignToBackDrop(devicecontext);
            if(m_painter.clipIntersects(this))
            {
                drawBackDrop(devicecontext);
                paintEntries(devicecontext, selection, true);
            }
        }
    }

    void paintEntries(DeviceContext devicecontext, SelectionHandler selection, boolean clipToBounds)
    {
        if(devicecontext != null)
        {
            devicecontext.saveClip();
            // The clip is the legend rectangle shrunk by the painter's m_iX18 and m_iY18 insets.
            // The bounds are grown back at once, so only the clip shrinks; restoreClip below pairs
            // with saveClip.
            grow(-m_painter.m_iX18, -m_painter.m_iY18);
            devicecontext.clip(this);
            grow(m_painter.m_iX18, m_painter.m_iY18);
        }
        for(int i = 0; i < entryCount(); i++)
        {
            LegendEntryView entry = entryAt(i);
            // When clipToBounds is set, only entries intersecting the legend bounds are painted.
            if(!clipToBounds || intersects(entry))
                entry.paintSelection(devicecontext, selection);
        }

        if(devicecontext != null)
            devicecontext.restoreClip();
    }

    Legend getLegend()
    {
        return m_painter.getLegend();
    }

    void invalidate()
    {
        needsRefresh = true;
    }

    @Override
    boolean isSizeLocked()
    {
        // Returns true in auto-size mode; the layout code uses this to decide whether to compute
        // its own size.
        return getModelLocation().isAutoSize();
    }

    boolean isVertical()
    {
        return getLegend().isVertical();
    }

    @Override
    void setAutoSize(boolean flag)
    {
        super.setAutoSize(flag);
        // Switching to manual size lets the legend model update from the current layout.
        if(!flag)
            getLegend().updateForManualSizeFromLayout();
    }

    private void shiftByLayoutBox(boolean up)
    {
        // This acts only when the painter has a pivot layer. A call with true raises y by the
        // layout box height, and it must be followed by a call with false to restore y.
        if(m_painter.hasPivotLayer())
        {
            int boxHeight = getLayoutBox().height;
            moveY(up ? -boxHeight : boxHeight);
        }
    }

    private void refreshEntries()
    {
        if(needsRefresh)
        {
            syncEntries();
            needsRefresh = false;
        }
    }

    private void placeLegend()
    {
        // Placement codes: 0 bottom, 2 below the title or at the top, 1, 3, 5 and 6 right-aligned,
        // 4, 8 and 9 left-aligned. Codes 0, 2, 3 and 4 set _bTitleDirty so alignToBackDrop
        // re-centres them; 7 and unknown codes keep the current x and y. Example for code 1:
        // painter width 1000, legend width 200 and margin 20 give x = 780.
        m_painter._bTitleDirty = false;
        if(!m_painter.m_bAutoLayout)
            return;
        PlotSeries plotArea = getBackDropArea();
        int marginX = m_painter.m_iX144;
        int marginY = m_painter.m_iY144;
        shiftByLayoutBox(true);
        switch(getLegend().getPlacement())
        {
        case 0:
            x = plotArea.x + (plotArea.width - width) / 2;
            y = (m_painter.height - height) - marginY;
            m_painter._bTitleDirty = true;
            break;

        case 2:
        {
            x = plotArea.x + (plotArea.width - width) / 2;
            TitleView titleView = m_painter.getTitleView();
            y = titleView.isVisible() ? titleView.bottom() + marginY : marginY;
            m_painter._bTitleDirty = true;
            break;
        }

        case 1:
            x = (m_painter.width - width) - marginX;
            // A legend shorter than half the inner height sits at the top; otherwise it is centred
            // on the plot area.
            if(isHeightBelowHalf())
                y = marginY;
            else
                y = plotArea.y + (plotArea.height - height) / 2;
            break;

        case 3:
            x = (m_painter.width - width) - marginX;
            y = plotArea.y + (plotArea.height - height) / 2;
            m_painter._bTitleDirty = true;
            break;

        case 4:
            x = marginX;
            y = plotArea.y + (plotArea.height - height) / 2;
            m_painter._bTitleDirty = true;
            break;

        case 5:
            x = (m_painter.width - width) - marginX;
            y = marginY;
            break;

        case 6:
            x = (m_painter.width - width) - marginX;
            y = (m_painter.height - height) - marginY;
            break;

        case 7:
        default:
            break;

        case 8:
            x = marginX;
            y = marginY;
            break;

        case 9:
            x = marginX;
            y = (m_painter.height - height) - marginY;
            break;
        }
        shiftByLayoutBox(false);
    }

    private void reserveSpace()
    {
        // Takes the legend's size plus the smaller m_iX72 and m_iY72 margins from the plot view,
        // on the side the legend occupies. For example, with code 0 the plot height shrinks by
        // height + marginY, and codes 4, 8 and 9 move the plot right by width + marginX.
        if(!m_painter.m_bAutoLayout)
            return;
        PlotSeries plotArea = getBackDropArea();
        int marginX = m_painter.m_iX72;
        int marginY = m_painter.m_iY72;
        shiftByLayoutBox(true);
        switch(getLegend().getPlacement())
        {
        case 0:
            plotArea.height -= height + marginY;
            break;

        case 2:
            plotArea.moveY(height + marginY);
            break;

        case 1:
            plotArea.width -= width + marginX;
            if(isHeightBelowHalf())
                plotArea.moveY(height + marginY);
            break;

        case 3:
        case 5:
        case 6:
            plotArea.width -= width + marginX;
            break;

        case 4:
        case 8:
        case 9:
            plotArea.moveX(width + marginX);
            break;

        case 7:
        default:
            break;
        }
        shiftByLayoutBox(false);
    }

    private boolean canReduceFont()
    {
        return m_painter.m_bAutoLayout && getLegend().doReduceFont();
    }

    private void fillInnerSize(Point3 size)
    {
        m_painter.getInnerSize(size);
        // With avoidTitle set, the distance from the painter's top to the title's bottom is
        // removed from the inner height.
        if(avoidTitle)
            size.y -= m_painter.getTitleView().bottom() - m_painter.y;
    }

    private LegendEntryView entryAt(int index)
    {
        return (LegendEntryView) items.getObject(index);
    }

    private int entryCount()
    {
        return items.getSize();
    }

    private int maxFontHeight()
    {
        int max = 0;
        int count = entryCount();
        for(int index = 0; index < count; index++)
            max = Math.max(max, entryAt(index).getFontHeight());

        return max;
    }

    private PlotSeries getBackDropArea()
    {
        return m_painter.getPlotView();
    }

    private LayoutBox getLayoutBox()
    {
        return m_painter.getPivotLayer().getPrimaryLabel();
    }

    private void syncEntries()
    {
        Legend legend = getLegend();
        legend.validate();
        int oldCount = entryCount();
        int count = legend.getItemCount();
        // Existing views are kept and only the new indexes get fresh views. Every entry is then
        // rebound to its model item, so reused views show the current items.
        if(oldCount != count)
        {
            items.setSize(count, true);
            for(int index = oldCount; index < count; index++)
                items.setObject(index, new LegendEntryView(m_painter));

        }
        for(int index = 0; index < count; index++)
            entryAt(index).setFormatSource(legend.getItem(index));

    }

    private boolean needsTextAdjust()
    {
        // True only when text-overlap adjustment is on, the title is visible and the legend
        // rectangle intersects the title view.
        return m_painter.isAdjustTextIntersect() && m_painter.getTitle().isVisible() && m_painter.getTitleView().intersects(this);
    }

    private boolean isHeightBelowHalf()
    {
        Point3 size = m_painter.getGlobalPoint();
        fillInnerSize(size);
        int innerHeight = size.y;
        m_painter.releaseGlobalPoint();
        return height < innerHeight / 2;
    }

    private boolean allowMultiColumn()
    {
        return m_painter.getModel().getExtendedFeatures().isAllowMultiColVerticalLegend();
    }

    private void layoutItem(DeviceContext devicecontext)
    {
        // Sizing, including any font reduction, comes first. Placement then uses that size, and
        // the result is written to the model in twips before view2Model.
        layoutWithFontManager(devicecontext);
        placeLegend();
        getLegend().setTwipsDimensions(devicecontext.device2TwipsX(width), devicecontext.device2TwipsY(height));
        view2Model();
    }

    private void layoutAll(DeviceContext devicecontext)
    {
        reserveSpace();
        layoutEntries();
    }

    private void layoutEntries()
    {
        int totalWidth = totalEntrySize.cx;
        int count = entryCount();
        boolean singleRow = false;
        boolean sizeLocked = isSizeLocked();
        int columns;
        int rows;
        // When reached from paint, count is at least one, because paint lays out only legends that
        // isVisible reports as having entries.
        if(totalWidth <= width)
        {
            // all entries fit in one row
            columns = count;
            rows = 1;
            singleRow = true;
        } else
        {
            Point3 point3 = m_painter.getGlobalPoint();
            computeGrid(true, width, point3);
            columns = point3.x;
            rows = point3.y;
            m_painter.releaseGlobalPoint();
        }
        int entryWidth = maxEntrySize.cx;
        int entryHeight = maxEntrySize.cy;
        if(singleRow)
        {
            int entryX = x;
            int entryY = y;
            if(height - entryHeight > 0)
                entryY += (height - entryHeight) / 2;
            // In a single row the leftover width is split evenly, with half a gap before the first
            // entry. For example, width 600 and three entries totalling 450 give a gap of 50 and a
            // lead-in of 25.
            int gap = (width - totalWidth) / count;
            int leadIn = gap / 2;
            for(int index = 0; index < count; index++)
            {
                LegendEntryView entry = entryAt(index);
                entry.setBoundsAndShift(entryX + leadIn, entryY, entry.width, entryHeight);
                entryX += entry.width + gap;
            }

        } else
        {
            int offsetX = 0;
            int offsetY = 0;
            int cellWidth;
            int cellHeight;
            // In auto-size mode each cell is exactly the largest entry. Otherwise the legend area
            // is divided evenly. A cell narrower than the entry zeroes both offsets and stretches
            // the entry to the cell width, and a cell no taller than the entry stretches it to the
            // cell height.
            if(sizeLocked)
            {
                cellWidth = entryWidth;
                cellHeight = entryHeight;
            } else
            {
                cellWidth = width / columns;
                cellHeight = height / rows;
                offsetX = (cellWidth - entryWidth) / 2;
                offsetY = (cellHeight - entryHeight) / 2;
                if(offsetX < 0)
                {
                    offsetX = offsetY = 0;
                    entryWidth = cellWidth;
                }
                if(offsetY <= 0)
                {
                    offsetY = 0;
                    entryHeight = cellHeight;
                }
            }
            int left = offsetX + x;
            int top = offsetY + y;
            int next = 0;
            for(int row = 0; row < rows; row++)
            {
                for(int column = 0; column < columns; column++)
                {
                    // The last row may be partly filled; placement stops once every entry is used.
                    if(next == count)
                        break;
                    LegendEntryView entry = entryAt(next++);
                    entry.setBoundsAndShift(left + column * cellWidth, top + row * cellHeight, entryWidth, entryHeight);
                }

            }

        }
    }

    private void computeSize(int innerWidth, int innerHeight)
    {
        int entryWidth = maxEntrySize.cx;
        // With a pivot layer, the layout box width is the minimum entry width.
        if(m_painter.hasPivotLayer())
            entryWidth = Math.max(entryWidth, getLayoutBox().width);
        int entryHeight = maxEntrySize.cy;
        // A vertical multi-column legend is gridded by height, then regridded by width if it
        // exceeds 50% of the inner width and fonts cannot shrink. A single-column legend is capped
        // at 35% of the width. A horizontal legend is one row if it fits, otherwise a grid, with
        // height capped at 50%. Example: inner width 1000 and entry width 400 in a single column
        // give width 350.
        if(isVertical())
            if(allowMultiColumn())
            {
                Point3 grid = m_painter.getGlobalPoint();
                computeGrid(false, innerHeight, grid);
                width = grid.x * entryWidth;
                height = grid.y * entryHeight;
                int maxWidth = (innerWidth * 50) / 100;
                if(width > maxWidth && !canReduceFont())
                {
                    computeGrid(true, maxWidth, grid);
                    width = grid.x * entryWidth;
                    height = grid.y * entryHeight;
                }
                m_painter.releaseGlobalPoint();
                if(height > innerHeight && !canReduceFont())
                    height = innerHeight;
            } else
            {
                width = entryWidth;
                height = entryHeight * entryCount();
                int maxWidth = (innerWidth * 35) / 100;
                if(width > maxWidth)
                    width = maxWidth;
                if(height > innerHeight && !canReduceFont())
                    height = innerHeight;
            }
        else
        {
            int totalWidth = totalEntrySize.cx;
            if(totalWidth <= innerWidth)
            {
                width = totalWidth;
                height = entryHeight;
            } else
            {
                Point3 grid = m_painter.getGlobalPoint();
                computeGrid(true, innerWidth, grid);
                width = grid.x * entryWidth;
                height = grid.y * entryHeight;
                m_painter.releaseGlobalPoint();
            }
            int maxHeight = (innerHeight * 50) / 100;
            if(height > maxHeight && !canReduceFont())
                height = maxHeight;
        }
    }

    private void measureEntries(DeviceContext devicecontext, int innerWidth, int innerHeight)
    {
        Legend legend = getLegend();
        int textWidth;
        int textHeight;
        // In auto-size mode, text width is a share of the inner width (50%, 35% or 100%); in
        // manual mode it is the current width. The text height limit is always 40% of the inner
        // height, and every entry is given the largest font height among the entries.
        if(isSizeLocked())
        {
            if(isVertical())
            {
                int percent = allowMultiColumn() ? 50 : 35;
                textWidth = (innerWidth * percent) / 100;
                textHeight = (innerHeight * 40) / 100;
            } else
            {
                textWidth = (innerWidth * 100) / 100;
                textHeight = (innerHeight * 40) / 100;
            }
        } else
        {
            textWidth = width;
            textHeight = (innerHeight * 40) / 100;
        }
        int maxWidth = 0;
        int maxHeight = 0;
        int totalWidth = 0;
        int totalHeight = 0;
        int fontHeight = maxFontHeight();
        boolean keyWide = legend.isKeyAreaWide();
        int count = entryCount();
        for(int index = 0; index < count; index++)
        {
            LegendEntryView entry = entryAt(index);
            entry.layoutText(devicecontext, textWidth, textHeight, fontHeight, keyWide);
            maxWidth = Math.max(maxWidth, entry.width);
            maxHeight = Math.max(maxHeight, entry.height);
            totalWidth += entry.width;
            totalHeight += entry.height;
        }

        maxEntrySize.cx = maxWidth;
        maxEntrySize.cy = maxHeight;
        totalEntrySize.cx = totalWidth;
        totalEntrySize.cy = totalHeight;
    }

    // Stores the number of columns in x and rows in y for the given width (flag) or height.
    private void computeGrid(boolean byWidth, int extent, Point3 grid)
    {
        int count = entryCount();
        int rows;
        int columns;
        if(byWidth)
        {
            // Ceiling division. For example, 7 entries with 3 fitting per line need 3 lines. If
            // not even one entry fits, each entry gets its own line. Note that x receives
            // the columns and y the rows.
            int perRow = extent / maxEntrySize.cx;
            if(perRow <= 0)
                rows = count;
            else
                rows = ((count + perRow) - 1) / perRow;
            // Columns are recomputed from the rows so the grid is no wider than needed. For
            // example, 7 entries with 5 per row give 2 rows and 4 columns, not 5.
            columns = ((count + rows) - 1) / rows;
        } else
        {
            // By height the roles swap. For example, 7 entries, an extent of 250 and an entry
            // height of 100 give 2 per column, 4 columns and 2 rows.
            int perColumn = extent / maxEntrySize.cy;
            if(perColumn <= 0)
                columns = count;
            else
                columns = ((count + perColumn) - 1) / perColumn;
            rows = ((count + columns) - 1) / columns;
        }
        grid.x = columns;
        grid.y = rows;
    }

    private void translateEntries(int dx, int dy)
    {
        // Entries are moved independently, so the backward order has no effect on the result.
        for(int index = entryCount(); index-- > 0; )
            entryAt(index).translate(dx, dy);

    }

    @Override
    public void delete()
    {
        getLegend().delete();
    }

    public SeriesFormat getSelectedFormat()
    {
        return getLegend().getFormat();
    }

    public Object getSelectedItem()
    {
        return getLegend();
    }

    public String getSelectedTip()
    {
        return m_painter.getRscString(0x4000000c);
    }

    public short getSelectedType()
    {
        return 4;
    }

    /**
     * Dragging is disabled for pivot graphs.
     */
    public boolean isSelectionDraggable()
    {
        return !m_painter.getModel().isPivotGraph();
    }

    public void setSelectedFormat(SeriesFormat seriesformat)
        throws SheetException
    {
        getLegend().setFormat(seriesformat);
    }

    @Override
    public boolean doReduceFonts(DeviceContext devicecontext)
    {
        boolean reduce = false;
        // Reports whether reduction is needed, using the limits computeSize applies. For a
        // vertical multi-column legend that is width above 50% of the inner width; for a single
        // column, height above the inner height; for a horizontal legend, height above 50% of the
        // inner height.
        if(canReduceFont())
        {
            Point3 size = m_painter.getGlobalPoint();
            fillInnerSize(size);
            int innerWidth = size.x;
            int innerHeight = size.y;
            m_painter.releaseGlobalPoint();
            if(isVertical())
            {
                if(allowMultiColumn())
                {
                    int maxWidth = (innerWidth * 50) / 100;
                    if(width > maxWidth)
                        reduce = true;
                } else
                if(height > innerHeight)
                    reduce = true;
            } else
            {
                int maxHeight = (innerHeight * 50) / 100;
                if(height > maxHeight)
                    reduce = true;
            }
        }
        return reduce;
    }

    @Override
    public int getFontItemCount()
    {
        return entryCount();
    }

    @Override
    public int getFontItemHeight(int item)
    {
        return entryAt(item).getFontHeight();
    }

    @Override
    public void initFontItem(DeviceContext devicecontext, int item)
    {
        entryAt(item).initFont();
    }

    @Override
    public void layoutWithCurrentFonts(DeviceContext devicecontext)
    {
        Point3 size = m_painter.getGlobalPoint();
        fillInnerSize(size);
        int innerWidth = size.x;
        int innerHeight = size.y;
        m_painter.releaseGlobalPoint();
        measureEntries(devicecontext, innerWidth, innerHeight);
        // Width and height are recomputed only in auto-size mode; in manual mode the set size
        // stays and only the entries are remeasured.
        if(isSizeLocked())
            computeSize(innerWidth, innerHeight);
    }

    @Override
    public void reduceFontFailed(DeviceContext devicecontext)
    {
        Point3 size = m_painter.getGlobalPoint();
        fillInnerSize(size);
        int innerWidth = size.x;
        int innerHeight = size.y;
        m_painter.releaseGlobalPoint();
        int entryWidth = maxEntrySize.cx;
        int entryHeight = maxEntrySize.cy;
        // Keeps as many whole rows as fit the height limit and marks the last kept entry as
        // truncated. For example, a single-column legend with 10 entries, inner height 250 and
        // entry height 60 keeps 4 rows, height 240, and truncates entry 3. When no row fits, the
        // last entry of the first row, or entry 0, is marked.
        if(isVertical())
            if(allowMultiColumn())
            {
                int maxWidth = (innerWidth * 50) / 100;
                Point3 grid = m_painter.getGlobalPoint();
                computeGrid(true, maxWidth, grid);
                width = grid.x * entryWidth;
                int rows = Math.min(entryCount(), innerHeight / entryHeight);
                if(rows > 0)
                {
                    height = rows * entryHeight;
                    entryAt((rows * grid.x) - 1).setTruncated(true);
                } else
                {
                    entryAt(grid.x - 1).setTruncated(true);
                }
                m_painter.releaseGlobalPoint();
            } else
            {
                int rows = Math.min(entryCount(), innerHeight / entryHeight);
                int last;
                if(rows > 0)
                {
                    height = rows * entryHeight;
                    last = rows - 1;
                } else
                {
                    last = 0;
                }
                entryAt(last).setTruncated(true);
            }
        else
        {
            int maxHeight = (innerHeight * 50) / 100;
            int rows = Math.min(entryCount(), maxHeight / entryHeight);
            if(rows > 0)
            {
                height = rows * entryHeight;
                Point3 grid = m_painter.getGlobalPoint();
                computeGrid(true, width, grid);
                entryAt((rows * grid.x) - 1).setTruncated(true);
                m_painter.releaseGlobalPoint();
            } else
            {
                height = maxHeight;
                // With zero rows, a horizontal legend whose entries all fit in one row has nothing
                // marked as truncated.
                boolean singleRow = totalEntrySize.cx <= width;
                if(!singleRow)
                {
                    Point3 grid = m_painter.getGlobalPoint();
                    computeGrid(true, width, grid);
                    entryAt(grid.x - 1).setTruncated(true);
                    m_painter.releaseGlobalPoint();
                }
            }
        }
    }

    @Override
    public void setFontItemHeight(int item, int height)
    {
        entryAt(item).setFontHeight(height);
    }
}
