/*
 * Places a data point label around a plot frame and converts its manual displacement between
 * pixels and stored thousandths of the series clip bounds. layoutLabel sizes the label and
 * computes a centered spot and an outside spot past the frame edge. It records the default
 * position, then either applies an automatic position choice or a stored offset, and finally
 * anchors a leader line just outside the frame. The two offset methods are inverses. Both round
 * half away from zero, and both swap and negate axes for horizontal layouts.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Point3;

public class LabelPositioner extends DataPointLabel {
    public LabelPositioner(ChartView view, DataPointInfo info) {
        super(view, info);
    }

    @Override
    public void model2ViewXYOffset(Location bounds) {
        // The offset is read in thousandths of the frame. For example, offsetX 250 with frameWidth
        // 400 gives (100000 + 500) / 1000 = 100 pixels. offsetX -3 with width 500 gives (-1500 -
        // 500) / 1000 = -2 pixels, so -1.5 rounds away from zero.
        Point3 offset = bounds.getOffset();
        int offsetX = offset.x;
        int offsetY = offset.y;
        if (offsetX != 0 || offsetY != 0) {
            Frame2 frame = this.getSeriesInfo().getClipBounds();
            int frameWidth = frame.width;
            int frameHeight = frame.height;
            int deltaX = 0;
            int deltaY = 0;
            // offsets are stored in thousandths of the plot frame, rounded half away from zero
            if (this.isVerticalLayout()) {
                deltaX = (offsetX * frameWidth + (offsetX >= 0 ? 1000 : -1000) / 2) / 1000;
                deltaY = (offsetY * frameHeight + (offsetY >= 0 ? 1000 : -1000) / 2) / 1000;
                if (this.isReverseLayout()) {
                    deltaY = -deltaY;
                }
            } else {
                // In a horizontal layout the stored y offset drives screen x and the stored x
                // offset drives screen y, both negated, except that a reversed layout keeps x
                // unnegated.
                deltaX = (offsetY * frameWidth + (offsetY >= 0 ? 1000 : -1000) / 2) / 1000;
                if (!this.isReverseLayout()) {
                    deltaX = -deltaX;
                }

                deltaY = -((offsetX * frameHeight + (offsetX >= 0 ? 1000 : -1000) / 2) / 1000);
            }

            // The deltas are added to the current position rather than replacing it, so x and y
            // must already hold the default position when this runs.
            this.x += deltaX;
            this.y += deltaY;
        }

    }

    @Override
    public void view2ModelXYOffset(Location bounds) {
        int offsetX = 0;
        int offsetY = 0;
        if (!bounds.isAutoLocation()) {
            int deltaX = this.x - this.m_iDefaultX;
            int deltaY = this.y - this.m_iDefaultY;
            if (deltaX != 0 || deltaY != 0) {
                Frame2 frame = this.getSeriesInfo().getClipBounds();
                int frameWidth = frame.width;
                int frameHeight = frame.height;
                if (this.isVerticalLayout()) {
                    offsetX = (deltaX * 1000 + (deltaX >= 0 ? frameWidth : -frameWidth) / 2) / frameWidth;
                    offsetY = (deltaY * 1000 + (deltaY >= 0 ? frameHeight : -frameHeight) / 2) / frameHeight;
                    if (this.isReverseLayout()) {
                        offsetY = -offsetY;
                    }
                } else {
                    // This mirrors the horizontal mapping in model2ViewXYOffset, so converting
                    // there and back restores the offset to within rounding.
                    offsetY = (deltaX * 1000 + (deltaX >= 0 ? frameWidth : -frameWidth) / 2) / frameWidth;
                    if (!this.isReverseLayout()) {
                        offsetY = -offsetY;
                    }

                    offsetX = -((deltaY * 1000 + (deltaY >= 0 ? frameHeight : -frameHeight) / 2) / frameHeight);
                }
            }
        }

        bounds.setOffset(offsetX, offsetY);
    }

    /**
     * aboveOrBelow puts the outside spot past the top or bottom edge; otherwise it goes past the
     * left or right edge. reverse flips which edge is used.
     */
    void layoutLabel(DeviceContext dc, Frame2 frame, boolean aboveOrBelow) {
        if (this.isVisible()) {
            boolean reverse = this.isReverseLayout();
            int padX = this.m_painter.m_iX18;
            int padY = this.m_painter.m_iY18;
            this.computeSize(dc);
            int centerX = frame.midX() - this.halfWidth();
            int centerY = frame.midY() - this.halfHeight();
            int outsideX;
            int outsideY;
            if (aboveOrBelow) {
                outsideX = centerX;
                // Above the frame, the label's bottom sits padY pixels over the top edge. For
                // example, frame.y 100, height 20 and padY 5 give y 75. Below the frame, the label
                // sits padY + 1 pixels under the bottom edge.
                outsideY = reverse ? frame.bottom() + padY + 1 : frame.y - this.height - padY;
            } else {
                outsideX = reverse ? frame.x - this.width - padX : frame.right() + padX + 1;
                outsideY = centerY;
            }

            // A default position of 1 means outside; any other value means centered.
            if (this.getDefaultPosition() == 1) {
                this.x = outsideX;
                this.y = outsideY;
            } else {
                this.x = centerX;
                this.y = centerY;
            }

            // The defaults are recorded before either branch, because view2ModelXYOffset measures
            // manual displacement from these fields.
            this.m_iDefaultX = this.x;
            this.m_iDefaultY = this.y;
            if (this.isAutoLocation()) {
                // 1 is outside, 2 is inside against the same edge, 3 is centered and 4 is inside
                // against the opposite edge. Any other value leaves the default position in place.
                switch(this.getCurrentPosition()) {
                    case 1:
                        this.x = outsideX;
                        this.y = outsideY;
                        break;
                    case 2:
                        if (aboveOrBelow) {
                            this.x = centerX;
                            this.y = reverse ? frame.bottom() - this.height - padY : frame.y + padY + 1;
                        } else {
                            this.x = reverse ? frame.x + padX + 1 : frame.right() - this.width - padX;
                            this.y = centerY;
                        }
                        break;
                    case 3:
                        this.x = centerX;
                        this.y = centerY;
                        break;
                    case 4:
                        if (aboveOrBelow) {
                            this.x = centerX;
                            this.y = reverse ? frame.y + padY + 1 : frame.bottom() - this.height - padY;
                        } else {
                            this.x = reverse ? frame.right() - this.width - padX : frame.x + padX + 1;
                            this.y = centerY;
                        }
                }

                this.view2Model();
            } else {
                this.model2View();
            }

            if (aboveOrBelow) {
                // The line anchor sits 3 pixels outside the frame edge on the label's side, at the
                // edge midpoint.
                this.layoutLine(frame.midX(), reverse ? frame.bottom() + 3 : frame.y - 3);
            } else {
                this.layoutLine(reverse ? frame.x - 3 : frame.right() + 3, frame.midY());
            }

        }
    }

    private boolean isReverseLayout() {
        // This cast requires the label's data point info to be a LabelStyle; any other type throws
        // ClassCastException.
        return ((LabelStyle)this.m_dataPointInfo).m_bReverseLayout;
    }

    private boolean isVerticalLayout() {
        return this.m_painter.getPlotView().m_bVertical;
    }
}
