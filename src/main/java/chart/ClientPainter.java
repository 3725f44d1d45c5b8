/*
 * Lays out, paints and hit-tests one row of axis tick labels, held as a growable list of TickLabel
 * objects. Level 0 is the root row; each deeper level asks the axis for the level above and places
 * its labels beyond that level's offset and extent. A caller runs prepareLayout to set the level,
 * font and label count, then layoutWithOrientation to size, paint and place the labels. After
 * that, draw, contains and add2PlotPaintRect work on the laid-out rectangles, and draw doubles as
 * a hit test when it gets no device context.
 */
package chart;

import sheet.core.ObjectArray;
import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Point3;
import app.richtext.TextFormat;

public class ClientPainter {
	/**
	 * level is 0 for the root row; offset is this row's distance from the axis, set by
	 * layoutLabels and read by positionLabel and by deeper rows.
	 */
	int level, offset;
	ChartView painter;
	AxisHost axis;
	private ObjectArray labelInfos;
	/**
	 * Extent of this row's labels; layoutLabels zeroes it before painting, and deeper rows read
	 * its x or y to stack beyond it.
	 */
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
		while (i-- > 0) {
			rect.add(getAxisLabelInfo(i));
		}
	}

	/**
	 * An empty row never contains a point; otherwise the walk stops at the first label that does.
	 */
	public boolean contains(int x, int y) {
		int i = getAxisLabelInfoCount();
		while (i-- > 0)
			if (getAxisLabelInfo(i).contains(x, y))
				return true;
		return false;
	}

	public void draw(DeviceContext dc, SelectionHandler handler) {
		// A null device context means a hit-test pass: the axis becomes the new selection when the
		// handler's point falls on a label, unless the handler is in API mode.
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
	 * size; switched picks the side (right or top) the labels extend to.
	 */
	void positionLabel(Point3 topLeft, Point3 bottomRight, int x, int y,
			boolean switched) {
		if (axis.m_bVerticalForTickLabels) {
			// Example: offset 10, labelSize.x 40 and x 100 give an extent of 50, so topLeft.x
			// becomes 50, or bottomRight.x becomes 150 when switched.
			int extent = offset + labelSize.x;
			if (switched)
				bottomRight.x = x + extent;
			else
				topLeft.x = x - extent;
		} else {
			int extent = offset + labelSize.y;
			if (switched)
				topLeft.y = y - extent;
			else
				bottomRight.y = y + extent;
		}
	}

	int getMinLabelDistance() {
		// With fewer than two labels the loop never runs and the largest int comes back, so the
		// orientation loop treats the labels as far enough apart.
		int minDistance = 0x7fffffff;
		boolean vertical = axis.m_bVerticalForTickLabels;
		// Starts at count - 2 so that index + 1 stays in range; the last label is only ever used as
		// "next".
		for (int index = getAxisLabelInfoCount() - 1; index-- > 0;) {
			TickLabel label = getAxisLabelInfo(index);
			TickLabel next = getAxisLabelInfo(index + 1);
			int distance = vertical ? label.getYDistanceFromRectangle(next) : label
					.getXDistanceFromRectangle(next);
			minDistance = Math.min(minDistance, distance);
		}
		return minDistance;
	}

	/**
	 * Sets the level and grows or shrinks the label list to labelCount entries before each label is
	 * renumbered.
	 */
	void prepareLayout(int newLevel, int labelCount) {
		level = newLevel;
		// The root row uses the axis text style as its font; a deeper row works on a copy from
		// copyFont, with automatic orientation off and orientation type 2 for vertical tick
		// labels, 0 otherwise.
		TextFormat textFormat = axis.getLabels().getTextStyle();
		if (isRootLevel())
			textStyleInfo.setFont(textFormat);
		else {
			textFormat = textStyleInfo.copyFont(textFormat);
			textFormat.setOrientationAuto(false);
			textFormat.setOrientationType(axis.m_bVerticalForTickLabels ? (byte) 2
					: (byte) 0);
		}
		// Resizing comes first so every index up to labelCount - 1 exists before initLabel numbers
		// it.
		ensureLabelCount(labelCount);
		int count = getAxisLabelInfoCount();
		for (int index = 0; index < count; index++)
			getAxisLabelInfo(index).initLabel(level, index);

	}

	void updateLabelPositions() {
		int count = getAxisLabelInfoCount();
		for (int index = 0; index < count; index++)
			getAxisLabelInfo(index).advanceDrawCount(level);

	}

	/**
	 * With painting on and automatic orientation, the labels are laid out at 0 degrees and again
	 * after each increment, capped at 90; e.g. an increment of 30 tries 0, 30, 60, 90. Without
	 * automatic orientation, or without painting, there is one layout at the current orientation.
	 */
	void layoutWithOrientation(DeviceContext dc, boolean bPaint) {
		TextFormat textFormat = textStyleInfo.getFont();
		if (bPaint && textFormat.isOrientationAuto()) {
			if (axis.isCalculateAutoOrientation()) {
				int stopDistance = painter.m_iX144;
				int angle = 0;
				// rotate the labels step by step until they are far enough apart or vertical
				for (int increment = painter.getModel().getExtendedFeatures()
						.getAutoAxisOrientationIncrement();;) {
					textFormat.setOrientationValue(angle);
					layoutLabels(dc, bPaint);
					// angle is capped at 90, and an increment that is not positive stops after the
					// first layout.
					if (angle == 90 || increment <= 0 || getMinLabelDistance() >= stopDistance)
						break;
					angle = Math.min(angle + increment, 90);
				}
			} else {
				textFormat.setOrientationValue(0);
				layoutLabels(dc, bPaint);
			}
		} else
			layoutLabels(dc, bPaint);
	}

	private void layoutLabels(DeviceContext dc, boolean bPaint) {
		// A deeper row's offset adds the parent offset, the parent label width (vertical) or
		// height, and the label offset: 8, 30 and 4 give 42.
		int labelOffset = axis.getLabelOffset(dc);
		if (isRootLevel())
			offset = labelOffset;
		else {
			ClientPainter parent = getParentLevel();
			Point3 parentSize = parent.labelSize;
			int parentExtent = axis.m_bVerticalForTickLabels ? parentSize.x : parentSize.y;
			offset = parent.offset + parentExtent + labelOffset;
		}
		int count = getAxisLabelInfoCount();
		if (bPaint) {
			if (isRootLevel()) {
				// The root row measures only its first label and gives the others the same width
				// and height.
				if (count > 0) {
					TickLabel label = getAxisLabelInfo(0);
					label.sizeLabel();
					for (int index = 1; index < count; index++)
						getAxisLabelInfo(index).setSize(label.width, label.height);

				}
			} else {
				for (int index = 0; index < count; index++)
					getAxisLabelInfo(index).sizeLabel();

			}
			// size and labelSize are one object, so both lines reset labelSize to (0, 0) before
			// the paint loop.
			Point3 size = labelSize;
			labelSize.y = 0;
			size.x = 0;
			axis.m_delegate.initTextStyleInfo(textStyleInfo);
			for (int index = 0; index < count; index++) {
				TickLabel label = getAxisLabelInfo(index);
				label.paintLabel(dc, textStyleInfo);
			}

		}
		for (int index = 0; index < count; index++)
			getAxisLabelInfo(index).layoutLabel(dc);

	}

	private ClientPainter getParentLevel() {
		return axis.getAxisLabelLevelInfo(level - 1);
	}

	private boolean isRootLevel() {
		return level == 0;
	}

	/**
	 * Only new slots get a fresh TickLabel bound to this painter; existing labels are kept.
	 */
	private void ensureLabelCount(int count) {
		int oldCount = getAxisLabelInfoCount();
		if (oldCount != count) {
			labelInfos.setSize(count, true);
			for (int index = oldCount; index < count; index++)
				labelInfos.setObject(index, new TickLabel(this));

		}
	}
}
