/*
 * Abstract base for one legend entry, holding a visibility flag and an optional label of its own.
 * When no label exists, getLabelImpl returns the legend itself, so callers always receive some
 * AbstractLabel. createLabelImpl creates the label lazily, and applyFormat writes a font
 * definition into it but drops it again when it matches the legend's font. As a result only
 * differing fonts stay stored. delete and fireLabelChange report changes to the chart model
 * reached through getLegend().chart. Subclasses supply the legend, the type and the drawing
 * attributes.
 */
package chart;

import app.richtext.TextFormat;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.FormatBuffer;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.SortedList;
import sheet.core.ValueComparable;

public abstract class LegendEntry extends CopyableBase {

    /**
     * The visibility flag, read by delete, isDefaultFormat and applyFormat. Assigning it directly,
     * or through setVisible, neither touches the label nor notifies the chart.
     */
    public boolean m_bVisible;
    /**
     * A null value means the entry follows the legend's formatting, because getLabelImpl falls
     * back to the legend.
     */
    private PlotOrLegendLabel label;


    LegendEntry() {
    }

    public LegendEntry(LegendEntry other, CopyContext context) {
        super(other, context);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext context) {
        // Entries cannot be created through newInstance. Copies come from the copy constructor or
        // from copy instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(ValueComparable other, CopyContext context) {
        LegendEntry o = (LegendEntry) other;
        // The label is obtained from ChartValidator.clone with the same context, while visibility
        // is copied directly. The base-class copy runs last.
        label = (PlotOrLegendLabel) ChartValidator.clone(o.label, context);
        m_bVisible = o.m_bVisible;
        super.copy(other, context);
    }

    // ========================================================================

    public void clearLabel() {
        label = null;
    }

    public AbstractLabel createLabelImpl() {
        // A label is created only when none exists, so repeated calls return the same object. The
        // new label is initialised with the legend.
        if (!hasLabel()) {
            label = new PlotOrLegendLabel(getChartModel(), (short) 1);
            label.init(getLegend());
        }
        return label;
    }

    public final boolean hasLabel() {
        return (label != null);
    }

    public AbstractLabel getLabel() {
        return getLabelImpl();
    }

    public AbstractLabel getLabelImpl() {
        return hasLabel()
                ? label : getLegend();
    }

    /**
     * The label is always cleared. Only a visible entry is removed from the legend and triggers a
     * resetting change, so a second delete sends no further notification.
     */
    public void delete() {
        clearLabel();
        if (m_bVisible) {
            m_bVisible = false;
            getLegend().removeEntry(this);
            fireLabelChange(true);
        }
    }

    public SeriesFormat getFormat() {
        // The new format receives the font of whichever label is in effect: the entry's own label,
        // or else the legend's.
        SeriesFormat format = new SeriesFormat(getChartModel());
        getLabelImpl().applyFont(format);
        return format;
    }

    public void setFormat(SeriesFormat format) throws SheetException {
        // Values are converted by values2Indexes before being applied. Passing false lets
        // applyFormat create a label if needed, and refreshLabel then notifies the chart without
        // invalidating the legend.
        format.values2Indexes();
        applyFormat(format, false);
        refreshLabel();
    }

    public int getIndex() {
        // The position is looked up by searching the legend's items for this entry.
        return getLegend().items.find(this);
    }

    public TextFormat getTextStyle() {
        return getLegend().getTextStyle();
    }


    public abstract int getIndexForFile();

    public abstract short getType();

    public abstract Legend getLegend();


    // 
    //  Labels
    //

    public boolean isDefaultFormat() {
        // An entry counts as default-formatted only when it is visible and has no label of its
        // own.
        return m_bVisible && !hasLabel();
    }

    public boolean isVisible() {
        return m_bVisible;
    }

    /**
     * This method and the three below act only on an entry's own label. Entries that use the
     * legend's label contribute nothing here.
     */
    void applyLabelSettings(SortedList needed) {
        if (hasLabel()) {
            label.collectFont(needed);
        }
    }

    void applyLabelLayout() {
        if (hasLabel()) {
            label.markFontUsed();
        }
    }

    void applyLabelFont() {
        if (hasLabel()) {
            label.scaleFontBasis();
        }
    }

    void applyLabelStyle() {
        if (hasLabel()) {
            label.resetFontBasis();
        }
    }

    void resetLabel() {
        clearLabel();
    }

    /**
     * Drops any own label and makes the entry visible, without sending a notification.
     */
    void resetToVisible() {
        clearLabel();
        m_bVisible = true;
    }

    Chart2 getChartModel() {
        return getLegend().chart;
    }

    void refreshLabel() {
        fireLabelChange(false);
    }

    void fireLabelChange(boolean reset) {
        // With reset true the legend is invalidated before the chart model is told. Both paths
        // send the same legend-changed code.
        if (reset) {
            getLegend().invalidate();
        }
        Chart2 chartModel = getChartModel();
        chartModel.fireLegendChanged(1536);
    }

    /**
     * With createLabelOnly true, only an existing label is updated and no new label is created. A
     * hidden entry always loses its label. For example, a visible entry without a label, called
     * with false, gets a new label holding the format's font. That label is discarded straight
     * away if its font equals the legend's.
     */
    void applyFormat(SeriesFormat format, boolean createLabelOnly) {
        if (isVisible()) {
            if (!createLabelOnly || hasLabel()) {
                AbstractLabel label = createLabelImpl();
                label.applyFontDefinition(format);

                // a label equal to the legend's own font is not kept
                if (label.equalsFont(getLegend())) {
                    clearLabel();
                }
            }
        } else {
            clearLabel();
        }
    }

    public void setVisible(boolean visible) {
        m_bVisible = visible;
    }


    // 
    //  Abstract interface
    //

    public abstract FormatBuffer valueToBuffer(FormatBuffer buffer);

    public abstract boolean isKeyLine();

    public abstract LineStyle getLineStyle();

    public abstract boolean usesMarkers();

    public abstract int getAutoMarkerIndex();

    public abstract FillFormat getFill();

    public abstract Marker getMarker();

    public abstract int getAutoPaletteIndex();

    public abstract int getAutoLineWidth();

    public abstract boolean isKeyWide();
}
