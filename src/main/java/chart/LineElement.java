package chart;

import app.richtext.DeviceContext;

/** Selection element for a line drawn with a series format,
 * such as up-down bars and high-low lines.
 */
public class LineElement extends SegmentSelection
{
    LineElement(AxisHost abstractAxis)
    {
        super(abstractAxis.m_painter);
    }
	@Override
	public void selectPen(DeviceContext dc)
	{
		// The pen uses the format's automatic palette index and line width when the style is
		// automatic.
		m_painter.selectAutoPen(dc, lineFormat.getLineStyle(),
				lineFormat.getAutoPaletteIndex(), lineFormat.getAutoLineWidth());
	}
    @Override
	LineFormat getLineFormat()
    {
        return lineFormat;
    }
    /** stores a reference to the format in the model.
     */
    void setLineFormat(AutoSeriesFormat format)
    {
        // The model's format is held by reference, so later changes to it show up in drawing.
        lineFormat = format;
    }
/////////////////////////////////////////////////////
    AutoSeriesFormat lineFormat;
}
