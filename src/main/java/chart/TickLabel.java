package chart;

import app.richtext.DeviceContext;
import app.richtext.Point3;
import sheet.core.FormatBuffer;
import sheet.core.MutableText;

/**
 * A single tick label of an axis.
 */
public class TickLabel extends ImmutableRect {
	/**text of the label.
	 * Null if the text is empty.
	 */
	MutableText buffer;
	/**layout index into the axis scale.
	 */
	private int layoutIndex;
	/**
	 * Owning label level; supplies the painter, offset, axis and the shared maximum label size.
	 */
	private ClientPainter host;
	/**number of label positions this label spans when drawn.
	 */
	private int drawCount;


	/**
	 * @param host
	 */
	TickLabel(ClientPainter host) {
		this.host = host;
	}


	void drawLabel(DeviceContext gr, FittedTextDrawer dwfont) {
		if (buffer != null)
			gr.drawText(buffer, this, dwfont.getFont());
	}


	void initLabel(int dataCount, int nTickLabel) {
		layoutIndex = nTickLabel;
		AxisHost axis = getAxis();
		FormatBuffer helpAccumulator = host.painter.getGlobalBuffer();
	    axis.m_scale.valueToBufferForLayout(dataCount, layoutIndex, helpAccumulator);
		if (helpAccumulator.getLength() > 0) {
			// The text object is reused across layouts; empty text leaves the buffer null so
			// nothing is drawn.
			if (this.buffer == null)
				this.buffer = new MutableText();
			this.buffer.init(helpAccumulator);
		} else
			this.buffer = null;
		if (axis.labelLevels != null) {
			// Records the level of each position: zero for no data, dataCount when labelled;
			// unlabelled positions keep their prior level.
			if (dataCount == 0)
				axis.labelLevels[layoutIndex] = 0;
			else if (this.buffer != null)
				axis.labelLevels[layoutIndex] = dataCount;
		}
		this.drawCount = 1;
	}


	/**Extends the label over the following positions whose level is below dataCount.
	 * @param dataCount
	 */
	void advanceDrawCount(int dataCount) {
		if (this.buffer != null) {
			AxisHost axis = getAxis();
			int[] labelLevels = axis.labelLevels;
			int count = labelLevels.length;
			// Counts following positions with a lower level until one at or above dataCount; e.g.
			// levels [3,1,1,3] from index 0 with dataCount 3 give drawCount 3.
			for (int i = layoutIndex + 1; i < count; ++i)
				if (labelLevels[i] < dataCount)
					this.drawCount++;
				else
					break;
		}
	}


	/**
	 * @param gr
	 */
	void layoutLabel(DeviceContext gr) {
		AxisHost axis = getAxis();
		Point3 pt1 = host.painter.getGlobalPoint();
		int iUnit = axis.m_scale.getLabelIndexFromLayoutIndex(this.layoutIndex);
    	int offset = host.offset;
    	axis.getLabelCoordinates(pt1, iUnit, this.drawCount);
		int x = pt1.x;
		int y = pt1.y;
		// The global point is shared scratch and is released once x and y are copied.
		host.painter.releaseGlobalPoint();
		
		// position label so it aligns with the tickmark
		int xleft;
		int yleft;
		if (axis.m_bVerticalForTickLabels) {
			// Vertical labels sit left or right of the tick by the offset; horizontal ones sit
			// below or above.
			xleft = (axis.m_bLabelsSwitched)? x + offset : x - offset - this.width;
			yleft = gr.getTopFromCenter(y, height, false);
		} else {
			xleft = gr.getLeftFromCenter(x, width, false);
			yleft = (axis.m_bLabelsSwitched)? y - offset - this.height : y + offset;
		}
		setLocation(xleft, yleft);
	}


	void sizeLabel() {
		AxisHost axis = getAxis();
		int iUnit = axis.m_scale.getLabelIndexFromLayoutIndex(this.layoutIndex);
		axis.m_delegate.sizeLabelMax(this, iUnit, this.drawCount);
	}


	/**
	 * @param gr 
	 * @param pdfont 
	 */
	void paintLabel(DeviceContext gr, FittedTextDrawer pdfont) {
		// Also grows the host's maximum label size, which must be reset by the caller before
		// painting a level.
		pdfont.drawTextFitted(gr, this, this.buffer);
		Point3 mpt = host.labelSize;
		mpt.x = Math.max(mpt.x, this.width);
		mpt.y = Math.max(mpt.y, this.height);
	}


	private final AxisHost getAxis() {
		return host.axis;
	}
}
