/*
 * A legend entry that takes its look from a referenced series. Fill, line style, marker, legend,
 * line width, palette index and legend text are all read from that series on each call, so later
 * changes to the series show up in the entry. The marker index is the series index, the file index
 * is -1 and the type is 0. Copying runs the base copy first and then maps the series reference
 * through the copy context.
 */
package chart;

import sheet.core.CopyContext;
import sheet.core.FormatBuffer;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class AutoStyleSeries extends LegendEntry
{

	private Series seriesRef;

	AutoStyleSeries(Series series)
	{
		seriesRef = series;
	}

	public AutoStyleSeries(AutoStyleSeries iterFormat, CopyContext c)
	{
		super(iterFormat, c);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext c)
	{
		return new AutoStyleSeries(this, c);
	}

	@Override
	public void copy(ValueComparable src, CopyContext c)
	{
		AutoStyleSeries autostyleseries = (AutoStyleSeries)src;
		super.copy(src, c);
		seriesRef = (Series)ChartValidator.getDstCopy(autostyleseries.seriesRef, c);
	}

	@Override
	public int getAutoLineWidth()
	{
		return seriesRef.getAutoLineWidth();
	}

	@Override
	public int getAutoMarkerIndex()
	{
		return seriesRef.getIndex();
	}

	@Override
	public int getAutoPaletteIndex()
	{
		return seriesRef.getAutoPaletteIndex();
	}

	@Override
	public int getIndexForFile()
	{
		return -1;
	}

	@Override
	public FillFormat getFill()
	{
		return seriesRef.m_backDrop.m_fill;
	}

	@Override
	public Legend getLegend()
	{
		return seriesRef.getLegend();
	}

	@Override
	public Marker getMarker()
	{
		return seriesRef.m_marker;
	}

	@Override
	public LineStyle getLineStyle()
	{
		return seriesRef.m_backDrop.m_line;
	}

	@Override
	public short getType()
	{
		return 0;
	}

	@Override
	public boolean isKeyLine()
	{
		return seriesRef.usesLineDisplay();
	}

	@Override
	public boolean isKeyWide()
	{
		// The key is wide only when it is drawn as a line and that line style is not null.
		return isKeyLine() && !getLineStyle().isNull();
	}

	@Override
	public boolean usesMarkers()
	{
		return true;
	}

	@Override
	public FormatBuffer valueToBuffer(FormatBuffer dstBuf)
	{
		return seriesRef.getLegendBuffer(dstBuf);
	}
}
