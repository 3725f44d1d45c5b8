/*
 * A legend entry that draws a line-shaped key for an AutoSeriesFormat owner. Line width, palette
 * index, legend, line style and the text written to a FormatBuffer all come from that owner. Fill,
 * marker and file index report nothing, as null or -1. Instances cannot be copied, because both
 * copy entry points throw.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.FormatBuffer;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class KeyLegendItem extends LegendEntry {
    private AutoSeriesFormat owner;

    KeyLegendItem(AutoSeriesFormat owner) {
        this.owner = owner;
    }

    @Override
    public ResettableCopyable newInstance(CopyContext context) {
        // Any copy pass that reaches one of these entries fails here, so such entries must stay
        // out of copied structures.
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(ValueComparable source, CopyContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getAutoLineWidth() {
        return this.owner.getAutoLineWidth();
    }

    @Override
    public int getAutoMarkerIndex() {
        return -1;
    }

    @Override
    public int getAutoPaletteIndex() {
        return this.owner.getAutoPaletteIndex();
    }

    @Override
    public int getIndexForFile() {
        return -1;
    }

    @Override
    public FillFormat getFill() {
        return null;
    }

    @Override
    public Legend getLegend() {
        return this.owner.getLegend();
    }

    @Override
    public Marker getMarker() {
        return null;
    }

    @Override
    public LineStyle getLineStyle() {
        // This reads the owner's line field directly, so the key shares the owner's LineStyle
        // object and does not take its own copy.
        return this.owner.m_line;
    }

    @Override
    public short getType() {
        return 4;
    }

    @Override
    public boolean isKeyLine() {
        return true;
    }

    @Override
    public boolean isKeyWide() {
        return true;
    }

    @Override
    public boolean usesMarkers() {
        return false;
    }

    @Override
    public FormatBuffer valueToBuffer(FormatBuffer buffer) {
        return this.owner.initFormat(buffer);
    }
}
