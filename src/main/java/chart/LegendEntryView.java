package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import sheet.core.FormatBuffer;

/**
 * One entry of the legend view: a key showing the series' fill, line or marker, followed by the
 * entry text. The legend view sizes the entry with layoutText and places it with
 * setBoundsAndShift.
 */
class LegendEntryView extends ChartElement
{
    private LegendEntry source;
    private boolean truncated;
    private final Frame2 keyRect = new Frame2();
    private final Frame2 textRect = new Frame2();
    private int keyWidth;
    private int keySize;
    private int gap;

    LegendEntryView(ChartView painter)
    {
        super(painter);
    }

    void setFormatSource(LegendEntry entry)
    {
        source = entry;
        // A new source starts untruncated; truncation has to be marked again for it.
        truncated = false;
    }

    LegendEntry getFormatSource()
    {
        return source;
    }

    /** the last entry that fits when the legend cannot show all of them */
    void setTruncated(boolean truncated)
    {
        this.truncated = truncated;
    }

    @Override
    protected AbstractLabel getLabel()
    {
        return source.getLabelImpl();
    }

    @Override
    protected ChartFormat getBackDrop()
    {
        return source.getLegend();
    }

    @Override
    protected Location getModelLocation()
    {
        return source.getLegend().getLocation();
    }

    @Override
    FormatBuffer getBuffer()
    {
        return source.valueToBuffer(m_painter.getGlobalBuffer());
    }

    int getFontHeight()
    {
        return getFontItemHeight(0);
    }

    void setFontHeight(int height)
    {
        setFontItemHeight(0, height);
    }

    void initFont()
    {
        updateFontHeight();
    }

    /**
     * Sizes the entry: a key one font height wide, three for wide keys, then the text fitted into
     * what is left of maxWidth and maxHeight. The entry is at least one font height high. The font
     * height comes in twips; the key is sized in device units.
     */
    void layoutText(DeviceContext dc, int maxWidth, int maxHeight, int fontHeight, boolean keyWide)
    {
        // At least one device unit even for a zero font height. Example: keySize 12 gives a wide
        // key of 36 and a gap of 6.
        keySize = Math.max(dc.twips2DeviceY(fontHeight), 1);
        keyWidth = keyWide ? keySize * 3 : keySize;
        gap = keySize / 2;
        m_painter.selectFontForLayout(dc, getLabel());
        // The text gets what remains, at least 1: maxWidth 100, key 12 and gap 6 leave 82.
        setBounds(0, 0, Math.max(maxWidth - keyWidth - gap, 1), Math.max(maxHeight, 1));
        drawFormattedText(dc, width, height, fontHeight > 0 ? fontHeight : -1, false, true);
        textRect.setBounds(this);
        // Final size is key, gap and measured text, and never lower than the key.
        width = keyWidth + gap + textRect.width;
        height = Math.max(textRect.height, keySize);
    }

    /**
     * Places the entry: the key at the left, centred on a line one font height high, and the text
     * after it.
     */
    void setBoundsAndShift(int x, int y, int width, int height)
    {
        setBounds(x, y, width, height);
        // The key is centred and never taller than the entry: height 20 with keySize 12 puts it 4
        // below y.
        int keyHeight = Math.min(keySize, height);
        keyRect.setBounds(x, y + (height - keyHeight) / 2, keyWidth, keyHeight);
        textRect.setBounds(x + keyWidth + gap, y, Math.max(width - keyWidth - gap, 0), height);
    }

    @Override
    public void translate(int dx, int dy)
    {
        // keyRect and textRect hold absolute positions, so they must move with the entry.
        super.translate(dx, dy);
        keyRect.translate(dx, dy);
        textRect.translate(dx, dy);
    }

    /**
     * Paints the key and the text; without a device context it only hit-tests the selection.
     */
    void paintSelection(DeviceContext dc, SelectionHandler selection)
    {
        if (dc == null)
        {
            // A hit anywhere in the entry, key or text, selects it.
            if (selection != null && contains(selection.m_x, selection.m_y))
                selection.setNewSelectable(this);
            return;
        }
        // Line keys, and entries without a fill, draw a horizontal line through the key's middle
        // instead of a box.
        if (source.isKeyLine() || source.getFill() == null)
        {
            m_painter.selectAutoPen(dc, source.getLineStyle(), source.getAutoPaletteIndex(), source.getAutoLineWidth());
            int mid = keyRect.midY();
            dc.drawLine(keyRect.x, mid, keyRect.right(), mid);
        }
        else
        {
            dc.setPen(source.getLineStyle());
            dc.setFill(source.getFill().getBrush(source.getAutoPaletteIndex()));
            ChartView.drawRectangle(dc, keyRect, false);
        }
        // markers belong to line displays: one marker, a font height square, in the middle of the line
        if (source.isKeyLine() && source.usesMarkers() && source.getMarker() != null)
        {
            // The marker is also capped by the key's height.
            int size = Math.min(keySize, keyRect.height);
            Frame2 marker = new Frame2(keyRect.midX() - size / 2, keyRect.midY() - size / 2, size, size);
            new MarkerRenderer().draw(dc, source.getMarker(), marker, source.getAutoMarkerIndex());
        }
        // drawText paints into this element's bounds, so they are swapped for the text rectangle
        // and restored afterwards.
        Frame2 saved = new Frame2(this);
        setBounds(textRect);
        if (truncated)
        {
            // The clip is saved and restored only for a truncated entry, so the two calls stay
            // paired.
            dc.saveClip();
            dc.clip(textRect);
        }
        // the text in the legend's font height, within the entry's margin
        if (getFontHeight() > 0)
            m_painter.selectFontForPaint(dc, getLabel(), getFontHeight());
        else
            m_painter.selectFontAndColor(dc, getLabel());
        // Removing and re-adding the margin must stay paired around the text.
        removeMargin(dc);
        dc.drawText(getBuffer(), this, getLabel().getTextStyle());
        addMargin(dc);
        if (truncated)
            dc.restoreClip();
        setBounds(saved);
    }

    public short getSelectedType()
    {
        return 7;
    }

    public String getSelectedTip()
    {
        return m_painter.getRscString(0x4000000d);
    }

    public Object getSelectedItem()
    {
        return source;
    }

    public SeriesFormat getSelectedFormat()
    {
        return source.getFormat();
    }

    public void setSelectedFormat(SeriesFormat format) throws sheet.core.SheetException
    {
        source.setFormat(format);
    }

    public boolean isSelectionDraggable()
    {
        return false;
    }

    @Override
    public void delete()
    {
        // Deletes the model entry this view shows.
        source.delete();
    }
}
