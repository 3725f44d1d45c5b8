package chart;

import app.drawing.ShapeImpl;
import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.IntSize;
import app.richtext.TextFormat;
import sheet.core.FormatBuffer;
import sheet.core.ObjectArray2;
import sheet.core.SheetException;

/**
 * Sizes and places the text box at one of the data label positions, whose index comes from this
 * box's slot in the owner's box list. When the slot has no fields it draws the tip text instead of
 * laying out fields.
 */
public class LayoutBox extends ChartElement {
    private boolean empty;

    private IntSize contentSize;

    private Frame2 frame = new Frame2();

    LayoutBox(ChartView painter) {
        super(painter);
        contentSize = new IntSize();
    }

    @Override
    protected Location getModelLocation() {
        return null;
    }

    @Override
    protected ChartFormat getBackDrop() {
        return getLabel();
    }

    @Override
    protected AbstractLabel getLabel() {
        return getModel().getLabel();
    }

    /**
     * Measures each field at its preferred size and anchors it at the origin, then sets the box
     * size from the widest/tallest field and the summed extents. Fields are arranged later by
     * arrangeFields.
     */
    void measure(DeviceContext dc) {
        LabelFieldStore model = getModel();

        ChartViewSource viewSource = m_painter.getHost().getViewSource();
        IntSize globalSize = m_painter.getGlobalSize();

        // Measure the fields.
        int iDX = 0;
        int iDY = 0;

        int totalX = 0;
        int totalY = 0;

        int index = getPosition();
        int fieldCount = model.getFieldCount(index);
        for (int i = 0; i < fieldCount; ++i) {
            // Measure the field and anchor it at the origin.
            ShapeImpl shape = model.getField(index, i);
            // The preferred size is written into the shared global size point, so it must be read
            // before releaseGlobalSize is called.
            viewSource.getPreferredSize(dc, shape, globalSize);
            int cx = globalSize.cx;
            int cy = globalSize.cy;

            iDX = Math.max(iDX, cx);
            iDY = Math.max(iDY, cy);

            totalX += cx;
            totalY += cy;

            ChartModelFormat anchor =
                (ChartModelFormat)shape.getClientAnchor();
            anchor.left = 0;
            anchor.top = 0;
            // The anchor keeps only the size here. For example, a field of 300 by 120 becomes
            // (0,0)-(300,120), and arrangeFields later reads its width or height.
            anchor.right = anchor.left + cx;
            anchor.bottom = anchor.top + cy;
            shape.releaseClientAnchor();
        }

        m_painter.releaseGlobalSize();

        contentSize.cx = totalX;
        contentSize.cy = totalY;

        // Set the data label text bounds.
        empty = fieldCount == 0;
        if (empty) {
            width = 120;
            height = m_painter.toDeviceY(getFontHeightForLabel() * 180 / 100);
        }
        else {
            // The fields are stacked vertically in the legend box and
            // placed side by side otherwise.
            if (isOwnedByOwner()) {
                // The legend box stacks its fields, so it is as wide as the widest field and as
                // tall as the summed heights.
                width = iDX;
                height = contentSize.cy;
            }
            else {
                // Other boxes lay fields side by side, so they use the summed width and the
                // tallest field's height.
                width = contentSize.cx;
                height = iDY;
            }
        }

        // Clamping runs after both branches, so an empty box is also capped.
        clampHeight();
    }

    // Paint or resize.
    void paintOrResize(DeviceContext dc, SelectionHandler selection) {
        if (dc == null) {
            // Finish bounds if in copy mode.
            if (selection.isCopyMode()) {
                hitTest(selection);
            }
        }
        else {
            // Paint.
            paintText(dc);
        }
    }

    LabelFieldStore getModel() {
        return m_painter.getPivotGraph();
    }

    DataLabelSet getOwnerInfo() {
        return m_painter.getPivotLayer();
    }

    /**
     * Places the box for its position, then arranges the fields and, when only the tip text is
     * shown, lays it out with the font manager. height must already be set by measure, since y is
     * derived from it here.
     */
    void layoutPosition(DeviceContext dc) {
        boolean isBottom = false;
        boolean canStack = false;

        // set the dimensions of the layout.
        int curY72 = m_painter.m_iY72;
        int curX72 = m_painter.m_iX72;
        int curX144 = m_painter.m_iX144;
        switch (getPosition()) {
        case 1:
            Frame2 frame = measureText();
            x = frame.x;
            // Position 1 sits just above the plot bounds, with a gap of m_iY36.
            y = frame.y - height - m_painter.m_iY36;
            width = frame.width;
            break;
        case 0:
        case 3:
            if (isOwnedByOwner()) {
                // The legend fields are vertically stacked.
                LegendView legendView = m_painter.getLegendView();
                x = legendView.x;
                y = legendView.y - height;
                width = legendView.width;
                canStack = true;
            }
            else {
                // Center the labels in the available space.
                Frame2 r = measureText();
                x = r.x;
                // The box rests on the painter's bottom edge, with a margin of m_iY72.
                y = m_painter.height - height - curY72;
                width = r.width;
                isBottom = true; // center the fields.
            }
            break;
        case 2:
            x = curX72;
            y = curY72;
            // Position 2 spans the painter width less a margin on each side. m_iX144 is the sum of
            // the two m_iX72 insets.
            width = m_painter.width - curX144;
            break;
        }

        // Bounds must be final before arrangeFields reads x, y, width and height.
        clampHeight();
        arrangeFields(isBottom, canStack);
        layoutIfVisible(dc);
    }

    private void clampHeight() {
        // Don't let the text height exceed some reasonable value.
        IntSize globalSize = m_painter.getGlobalSize();
        // The height is capped at 40% of the inner height for the legend box and at 100%
        // otherwise.
        globalSize.set(100, isOwnedByOwner() ? 40 : 100);
        m_painter.getInnerSizeFromPercent(globalSize);
        height = Math.min(height, globalSize.cy);
        m_painter.releaseGlobalSize();
    }

    // Form a tip string showing the operation.
    private String getTipText() {
        int id;
        switch (getPosition()) {
        case 1:
            // Each position maps to its own resource string. Any position not listed, including 0
            // and -1, uses the default id.
            id = 1073741866;
            break;
        case 2:
            id = 1073741867;
            break;
        case 3:
            id = 1073741868;
            break;
        default:
            id = 1073741865;
            break;
        }
        return m_painter.getRscString(id);
    }

    private FormatBuffer appendTipText(FormatBuffer globalBuffer) {
        globalBuffer.append(getTipText());
        return globalBuffer;
    }

    /**
     * The field position draws into the plot bounds rather than into this box.
     */
    private Frame2 effectiveBounds() {
        return isFieldPosition()
            ? measureText() : this;
    }

    private int getFontHeightForLabel() {
        return m_painter.getLabel().getFont().
            getHeight();
    }

    private Frame2 measureText() {
        return m_painter.getPlotView();
    }

    private int getPosition() {
        // The position is the index of this box in the owner's list. If the box is not in the
        // list, the result depends on find.
        return getOwnerInfo().getLabelSet().find(this);
    }

    private boolean hasVisibleContent() {
        // Text is drawn only when there are no fields and the bounds
        // are not empty.
        return empty && !(effectiveBounds().isEmpty());
    }

    private boolean isFieldPosition() {
        return getPosition() == 1;
    }

    /**
     * Sets each field's final anchor from the size stored by measure. Fields run left to right on
     * one line, or upward from the bottom edge when stacked. If they overflow, fitFields shrinks
     * them first.
     */
    private void arrangeFields(boolean isBottom, boolean canStack) {
        if (! empty) {
            LabelFieldStore model = getModel();

            int index = getPosition();
            int fieldCount = model.getFieldCount(index);

            if (! canStack) {
                // Try to position all of the data label fields in one line.
                int diffWidth = width - contentSize.cx;
                int delta = x;
                if (diffWidth >= 0) {
                    // There is some slack, so center the fields in it
                    // when asked to.
                    if (isBottom) {
                        // For example, with x=100, width=500 and content 300, the slack is 200 and
                        // the first field starts at 200.
                        delta = (x + diffWidth / 2);
                    }
                }
                else {
                    fitFields(canStack);
                }

                for (int i = 0; i < fieldCount; ++i) {
                    ShapeImpl shape = model.getField(index, i);
                    ChartModelFormat anchor =
                        (ChartModelFormat)shape.getClientAnchor();

                    int extent = anchor.getWidth();

                    anchor.left = delta;
                    anchor.top = y;
                    anchor.right = delta + extent;
                    // Every field takes the full box height, whatever height it was measured at.
                    anchor.bottom = y + height;

                    // Update the next marker for the new position.
                    delta = anchor.right;

                    shape.releaseClientAnchor();
                }
            }
            else {
                // Stack the fields upward from the bottom edge.
                int diffDY = height - contentSize.cy;
                int reference = y + height;
                int delta = reference;

                if (diffDY >= 0) {
                    if (isBottom) {
                        // Centering moves the start point up by half the slack, so the stack is
                        // centered vertically.
                        delta = (reference - (diffDY / 2));
                    }
                }
                else {
                    fitFields(canStack);
                }

                for (int i = 0; i < fieldCount; ++i) {
                    ShapeImpl shape = model.getField(index, i);
                    ChartModelFormat anchor =
                        (ChartModelFormat)shape.getClientAnchor();

                    int extent = anchor.getHeight();

                    anchor.left = x;
                    // Each field ends where the one below it begins, so the fields are stacked
                    // without gaps.
                    anchor.top = delta - extent;
                    anchor.right = x + width;
                    anchor.bottom = delta;

                    // Update the next anchor bottom for the new position
                    // where the next bottom edge is the top edge of this
                    // one.
                    delta = anchor.top;

                    shape.releaseClientAnchor();
                }
            }
        }
    }

    /**
     * Shrinks the fields so that their total fits the box width, or the box height when stacked.
     * Fields no bigger than an even share keep their size, and the space they use is removed from
     * the budget. The loop repeats until no field drops out or fewer than two remain. The
     * remaining large fields are then cut to an equal share.
     */
    private void fitFields(boolean canStack) {
        ObjectArray2 pArray = getModel().getFieldArray(getPosition());

        // Several fields are fitted on a working copy of the array.
        if (pArray.getSize() > 1) {
            // Removal works on a working copy, so the model's field list itself is never changed.
            pArray = m_painter.getGlobalArray(pArray);

            // Try to fit the same size rectangles to the text bounds.  If
            // some fields are bigger than the others then these are
            // removed from the delta width calculation.  Continue in this
            // fashion until no fields above the minimum.  Finally fit the
            // remaining values.
            int delta = canStack ? height : width;

            // Each pass either removes at least one field or stops, so the loop always ends.
            while (true) {
                int nCount = pArray.getSize();

                delta = shrinkFields(pArray, delta, false, canStack);
                if (pArray.getSize() < 2 ||
                    pArray.getSize() == nCount) {

                    shrinkFields(pArray, delta, true, canStack);
                    break;
                }
            }

            m_painter.releaseGlobalArray();
        }
        else {
            // Trim the fields to fit.
            shrinkFields(pArray, canStack ? height : width, true, canStack);
        }
    }

    /**
     * With shrink set, cuts every field in pArray to delta/size. Otherwise removes fields at or
     * below that share and returns delta less their extents. The array must not be empty, since
     * its size is the divisor.
     */
    private int shrinkFields(ObjectArray2 pArray, int delta,
                             boolean shrink, boolean canStack) {
        // Compute the minimum value.
        int minValue = delta / pArray.getSize();

        // Consider each shape and either trim its anchor to the minimum
        // or drop it from the remaining set.
        for (int i = pArray.getSize(); i-- > 0;) {
            // Get the shape ChartModelFormat and compare it.
            ShapeImpl shape = (ShapeImpl)pArray.getObject(i);
            ChartModelFormat anchor =
                (ChartModelFormat)shape.getClientAnchor();

            if (shrink) {
                if (canStack) {
                    anchor.bottom = anchor.top + minValue;
                }
                else {
                    anchor.right = anchor.left + minValue;
                }
            }
            else {
                int deltaDiff = (canStack
                              ? anchor.getHeight()
                              : anchor.getWidth());
                // For example, a budget of 600 over 3 fields gives a share of 200. A field of 150
                // is removed and leaves 450 for the other two.
                if (deltaDiff <= minValue) {
                    // Not a bigger shape so remove it.
                    delta -= deltaDiff;

                    pArray.remove(shape);
                }
            }
            shape.releaseClientAnchor();
        }
        return (delta);
    }

    private void paintText(DeviceContext dc) {
        // The global rectangle is released only inside this branch, matching the get call.
        if (hasVisibleContent()) {
            Frame2 mBox = m_painter.
                getGlobalRectangle(effectiveBounds());
            if (m_painter.clipIntersects(mBox)) {
                // Draw the background.
                if (! isFieldPosition()) {
                    drawBackDrop(dc);
                }

                AbstractLabel label = getLabel();
                TextFormat tStyle = label.getTextStyle();
                m_painter.selectFontForPaint(dc, label, fontHeight);

                // Account for the internal leading.
                mBox.y -= m_painter.m_iY18;

                // Draw the text using the computed text bounds.
                FormatBuffer buf = m_painter.
                    getGlobalBuffer();
                dc.drawText(appendTipText(buf), mBox, tStyle);
            }
            m_painter.releaseGlobalRectangle();
        }
    }

    private boolean isOwnedByOwner() {
        return getOwnerInfo().getPrimaryLabel() == this;
    }

    private void layoutIfVisible(DeviceContext dc) {
        if (hasVisibleContent()) {
            layoutWithFontManager(dc);
        }
    }

    public SeriesFormat getSelectedFormat() {
        return null;
    }

    public Object getSelectedItem() {
        return null;
    }

    public String getSelectedTip() {
        return getTipText();
    }

    public short getSelectedType() {
        return 1000;
    }

    public boolean isSelectionDraggable() {
        return false;
    }

    @Override
    public boolean isSelectionPaintable() {
        return false;
    }

    public void setSelectedFormat(SeriesFormat chartStyle)
        throws SheetException {
    }

    // Autofitting routines
    @Override
    public boolean doReduceFonts(DeviceContext dc) {
        Frame2 effRect = effectiveBounds();
        // Fonts are reduced only when the laid-out text frame is larger than the target bounds and
        // both have area.
        return (! effRect.isEmpty()) && (! frame.isEmpty()
                                         ? (frame.width > effRect.width ||
                                            frame.height > effRect.height)
                                         : false);
    }

    @Override
    public int getFontHeightReduceMin() {
        return 0;
    }

    /**
     * Returns the largest percent that fits both axes. For example, a frame 400 wide in bounds 300
     * wide gives 75.
     */
    @Override
    public int getOptimalFontReductionPercent() {
        int percent = 100;
        Frame2 effRect = effectiveBounds();

        // frame.width is non-zero here because it exceeds effRect.width, so the division is
        // defined whenever this runs.
        if (frame.width > effRect.width) {
            // Scale down to fit the width.
            percent = effRect.width * 100 / frame.width;
        }
        if (frame.height > effRect.height) {
            // Scale down to fit the height.
            percent = Math.min(percent, effRect.height * 100 /
                               frame.height);
        }

        return percent;
    }

    @Override
    public void initFontItem(DeviceContext dc, int percent) {
        // Reinitialize the font height from the real layout bounds.
        Frame2 effRect = effectiveBounds();
        // The font height starts at the bounds height in twips and is never negative.
        setFontHeight(Math.max(0,
                               dc.device2TwipsY(effRect.height)));
    }

    @Override
    public boolean isOptimalFontReduction() {
        return true;
    }

    @Override
    public void layoutWithCurrentFonts(DeviceContext dc) {
        AbstractLabel label = getLabel();
        m_painter.selectFontForLayout(dc, label, fontHeight);
        // Flag 32768 is the same single-line style the tick labels use, and it measures the text
        // into frame for the autofit checks.
        dc.drawText(appendTipText(m_painter.getGlobalBuffer()),
                    frame, label.getTextStyle(),
                    32768L);
    }
}
