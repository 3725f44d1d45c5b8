package chart;

import sheet.core.ObjectArray;
import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Point3;
import app.richtext.TextFormat;

/**
 * Lays out and paints one level of tick labels for an axis; level 0 is the root, deeper levels
 * stack outward from the level before.
 */
public class ClientPainter {
	int level, offset;
	ChartView painter;
	AxisHost axis;
	private ObjectArray labelInfos;
	Point3 labelSize;
	private FittedTextDrawer textStyleInfo;

	ClientPainter(AxisHost axisinfo) {
		axis = axisinfo;
		painter = axis.m_painter;
		labelInfos = new ObjectArray(TickLabel.class);
		labelSize = new Point3();
		textStyleInfo = new FittedTextDrawer();
	}

	public void add2PlotPaintRect(Frame2 rect) {
		int i = getAxisLabelInfoCount();
		// Counts down so the last label is visited first; the union does not depend on order.
		while (i-- > 0) {
			rect.add(getAxisLabelInfo(i));
		}
	}

	public boolean contains(int x, int y) {
		int i = getAxisLabelInfoCount();
		while (i-- > 0)
			if (getAxisLabelInfo(i).contains(x, y))
				return true;
		return false;
	}

	public void draw(DeviceContext dc, SelectionHandler handler) {
		// A null device context means hit-testing: nothing is drawn, and in API mode a hit never
		// changes the selection.
		if (dc == null) {
			if (!handler.isAPIMode() && contains(handler.m_x, handler.m_y))
				handler.setNewSelectable(axis);
		} else {
			painter.selectFontAndColor(dc, axis.getLabels());
			int i = 0;
			for (int j = getAxisLabelInfoCount(); i < j; i++)
				getAxisLabelInfo(i).drawLabel(dc, textStyleInfo);

		}
	}

	public TickLabel getAxisLabelInfo(int i) {
		return (TickLabel) labelInfos.getObject(i);
	}

	public int getAxisLabelInfoCount() {
		return labelInfos.getSize();
	}

	/**
	 * Pushes only the outer edge of the label rectangle out by offset plus this level's label
	 * size; flag picks the side (right or top) the labels extend to.
	 */
	void positionLabel(Point3 topLeft, Point3 bottomRight, int i, int j,
			boolean flag) {
		if (axis.m_bVerticalForTickLabels) {
			int k = offset + labelSize.x;
			if (flag)
				bottomRight.x = i + k;
			else
				topLeft.x = i - k;
		} else {
			int k = offset + labelSize.y;
			if (flag)
				topLeft.y = j - k;
			else
				bottomRight.y = j + k;
		}
	}

	/**
	 * Smallest gap between neighbouring labels, measured along y for vertical tick labels and
	 * along x otherwise; Integer.MAX_VALUE with fewer than two labels.
	 */
	int getMinLabelDistance() {
		int i = 0x7fffffff;
		boolean flag = axis.m_bVerticalForTickLabels;
		// Starts at count - 2 so that j + 1 stays in range; the last label is only ever used as
		// "next".
		for (int j = getAxisLabelInfoCount() - 1; j-- > 0;) {
			TickLabel label = getAxisLabelInfo(j);
			TickLabel next = getAxisLabelInfo(j + 1);
			int k = flag ? label.getYDistanceFromRectangle(next) : label
					.getXDistanceFromRectangle(next);
			i = Math.min(i, k);
		}
		return i;
	}

	/**
	 * Sets the level and grows or shrinks the label list to j entries before each label is
	 * renumbered.
	 */
	void prepareLayout(int i, int j) {
		level = i;
		TextFormat textFormat = axis.getLabels().getTextStyle();
		if (isRootLevel())
			textStyleInfo.setFont(textFormat);
		else {
			// Non-root levels work on a copy with a fixed orientation, 2 when tick labels are
			// vertical and 0 otherwise, so the shared axis text format keeps its auto setting.
			textFormat = textStyleInfo.copyFont(textFormat);
			textFormat.setOrientationAuto(false);
			textFormat.setOrientationType(axis.m_bVerticalForTickLabels ? (byte) 2
					: (byte) 0);
		}
		ensureLabelCount(j);
		int count = getAxisLabelInfoCount();
		for (int index = 0; index < count; index++)
			getAxisLabelInfo(index).initLabel(level, index);

	}

	void updateLabelPositions() {
		int i = getAxisLabelInfoCount();
		for (int j = 0; j < i; j++)
			getAxisLabelInfo(j).advanceDrawCount(level);

	}

	void layoutWithOrientation(DeviceContext dc, boolean bPaint) {
		TextFormat textFormat = textStyleInfo.getFont();
		if (bPaint && textFormat.isOrientationAuto()) {
			if (axis.isCalculateAutoOrientation()) {
				// The stop distance is taken from the painter; the loop ends at 90 degrees or at
				// the first angle where labels are that far apart.
				int i = painter.m_iX144;
				int j = 0;
				// rotate the labels step by step until they are far enough apart or vertical
				for (int k = painter.getModel().getExtendedFeatures()
						.getAutoAxisOrientationIncrement();;) {
					textFormat.setOrientationValue(j);
					layoutLabels(dc, bPaint);
					// j is capped at 90, and an increment that is not positive stops after the
					// first layout.
					if (j == 90 || k <= 0 || getMinLabelDistance() >= i)
						break;
					j = Math.min(j + k, 90);
				}
			} else {
				textFormat.setOrientationValue(0);
				layoutLabels(dc, bPaint);
			}
		} else
			layoutLabels(dc, bPaint);
	}

	private void layoutLabels(DeviceContext dc, boolean bPaint) {
		// Root offset is the axis label gap; a deeper level adds the parent's offset and the
		// parent's label extent, so levels must be laid out root first.
		int i = axis.getLabelOffset(dc);
		if (isRootLevel())
			offset = i;
		else {
			ClientPainter axislabel = getParentLevel();
			Point3 parentSize = axislabel.labelSize;
			int j = axis.m_bVerticalForTickLabels ? parentSize.x : parentSize.y;
			offset = axislabel.offset + j + i;
		}
		int k = getAxisLabelInfoCount();
		if (bPaint) {
			if (isRootLevel()) {
				// Root labels all take the size of the first one, so only that one is measured.
				if (k > 0) {
					TickLabel label = getAxisLabelInfo(0);
					label.sizeLabel();
					for (int l = 1; l < k; l++)
						getAxisLabelInfo(l).setSize(label.width, label.height);

				}
			} else {
				for (int index = 0; index < k; index++)
					getAxisLabelInfo(index).sizeLabel();

			}
			Point3 size = labelSize;
			// The accumulated label size is reset before painting, since paintLabel is expected to
			// grow it again.
			labelSize.y = 0;
			size.x = 0;
			axis.m_delegate.initTextStyleInfo(textStyleInfo);
			for (int index = 0; index < k; index++) {
				TickLabel label = getAxisLabelInfo(index);
				label.paintLabel(dc, textStyleInfo);
			}

		}
		for (int index = 0; index < k; index++)
			getAxisLabelInfo(index).layoutLabel(dc);

	}

	private ClientPainter getParentLevel() {
		return axis.getAxisLabelLevelInfo(level - 1);
	}

	private boolean isRootLevel() {
		return level == 0;
	}

	/**
	 * New slots are filled with fresh TickLabels; existing ones are kept, and shrinking only cuts
	 * the list.
	 */
	private void ensureLabelCount(int i) {
		int j = getAxisLabelInfoCount();
		if (j != i) {
			labelInfos.setSize(i, true);
			for (int k = j; k < i; k++)
				labelInfos.setObject(k, new TickLabel(this));

		}
	}
}
