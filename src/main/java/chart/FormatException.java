package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Point3;
import app.richtext.TextFormat;

// This class is used to layout tick mark labels.
public class FormatException extends AxisDelegate {
    public FormatException(AxisHost axis) {
        super(axis);
    }

    /**
     * Uses half the inset plus a fixed margin of m_iY72.
     */
    @Override
    int adjustInsetsForVertical(int insetY) {
        // Halve the inset and add a fixed margin.
        return insetY / 2 + getPainter().m_iY72;
    }

    /**
     * Starts at 10 intervals and removes one at a time while the space for each label is smaller
     * than the smallest allowed size. Rescaling and refreshing the label info each pass keep the
     * measured sizes current. The loop stops at one interval or less.
     */
    @Override
    void scaleForLayout(DeviceContext dc) {
        ChartAxis scale = getScale();
        ChartView painter = getPainter();

        // Limit the maximum number of intervals based on the width
        // of the available space.  This assumes 50% of the first
        // label is the minimum acceptable label size, with a fixed
        // minimum for horizontal labels.
        boolean useVerticalTickLabels = axis.
            m_bVerticalForTickLabels;
        boolean verticalAxis = axis.m_bVertical;
        int nCount = 10;
        while (true) {
            scale.scaleLinear(nCount);

            // Need to update the values and or text
            // dimensions.
            scale.updateValues();

            // Update the info members.
            updateLabelInfo(dc);

            nCount = scale.getMajorDivisionsForLayout();

            if (nCount > 1) {
                int minAllowedWidth = 0;

                if (verticalAxis) {
                    // Compare the size of the first label with the
                    // space allocated to each label.
                    Point3 pLabel = (axis.
                                     getMainAxisLabelLevelInfo().labelSize);

                    // The smallest allowed size is half the first label: its height when labels
                    // are vertical, otherwise its width but at least m_iX360. For example, a label
                    // 600 wide needs at least 300. On a horizontal axis the minimum is 0, so one
                    // pass is enough.
                    minAllowedWidth = (useVerticalTickLabels
                                       ? (pLabel.y * 50 / 100)
                                       : Math.
                                       max((pLabel.x * 50 / 100),
                                           painter.
                                           m_iX360));
                }

                if (axis.getMainAxisLabelLevelInfo().getMinLabelDistance()
                    < minAllowedWidth) {
                    nCount--;
                    continue;
                }
            }
            break;
        }
    }

    @Override
    void initTextStyleInfo(FittedTextDrawer drawer) {
        TextFormat tStyle = drawer.
            getFont();

        // Vertical tick labels use the vertical draw style, the others
        // a single line.  Word wrapping is turned off.
        long dlStyle = (axis.
                        m_bVerticalForTickLabels
                        ? 8192L
                        : 32768L);

        tStyle.setWordWrap(false);
        drawer.setDrawFlags(dlStyle, false);
    }

    @Override
    void sizeLabelMax(Frame2 labelBox, int d1, int d2) {
        // Do nothing.  The labels are scaled to fit in scaleForLayout.
    }

    @Override
    String getSelectedTip() {
        return getPainter().
            getRscString(1073741845);
    }
}
