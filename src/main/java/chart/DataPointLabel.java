/*
 * Chart element for one data point's label. It measures the formatted value and places the label
 * on, beside or away from the point. It can also draw a leader polyline whose first segment runs
 * from the point to the nearest edge of the label. Each layout method records the computed
 * placement in m_iDefaultX and m_iDefaultY, then calls view2Model for auto-located labels and
 * model2View otherwise. Manual offsets are kept in thousandths of the series clip bounds, so they
 * scale with the plot. Style, format and visibility come from the linked DataLabel.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Point3;
import app.richtext.Polyline;
import sheet.core.FormatBuffer;
import sheet.core.SheetException;

//--------------------------------------------------------------------------------------
public class DataPointLabel extends ChartElement {
////////////////////////////
// member variables
////////////////////////////

	/** Parent DataLabel. */
	public DataLabel m_dataLabel;

	/** Default X label position */
	public int m_iDefaultX;

	/** Default Y label position */
	public int m_iDefaultY;

	/** Container for the parent DataPointInfo. */
	public DataPointInfo m_dataPointInfo;

	/** Polyline with the leader line. */
	public Polyline m_polyline;

	public DataPointLabel m_prev;
	public DataPointLabel m_next;


//DataPointLabel::DataPointLabel
////////////////////////////
	public DataPointLabel(ChartView view, DataPointInfo info)
	{
		super(view);
		m_dataPointInfo = info;
	}


//DataPointLabel::computeSize
////////////////////////////
	public void computeSize(DeviceContext dc)
	{
		computeSize(dc, true);
	}


//DataPointLabel::computeSize
////////////////////////////
	public void computeSize(DeviceContext dc, boolean force)
	{
		// Font height is refreshed only on a forced measure. The text is then measured through
		// drawFormattedText.
		if (force)
			updateFontHeight();

		drawFormattedText(dc, 0x12, 50, -1, true, true);
	}


//DataPointLabel::createPolyline
////////////////////////////
	public Polyline createPolyline()
	{
		return new Polyline();
	}


//DataPointLabel::draw
////////////////////////////
	public void draw(DeviceContext dc)
	{
		if (isVisible())
			drawLabel(dc, -1);
	}


//DataPointLabel::getAngle
////////////////////////////
	public double getAngle()
	{
		return 0.0;
	}


//DataPointLabel::getCurrentPosition
////////////////////////////
	public short getCurrentPosition()
	{
		// Position 0 in the style means none was set, so the style's default position is used
		// instead.
		short pos = m_dataLabel.getStyle().getPosition();

		return (pos != 0) ? pos : getDefaultPosition();
	}


//DataPointLabel::getDefaultPosition
////////////////////////////
	public short getDefaultPosition()
	{
		return m_dataLabel.getStyle().getDefaultPosition();
	}


//DataPointLabel::getPoint
////////////////////////////
	public int getPointX()
	{
		return 0;
	}

	public int getPointY()
	{
		return 0;
	}


//DataPointLabel::getSeriesInfo
////////////////////////////
	public SeriesInfo getSeriesInfo()
	{
		return m_dataPointInfo.m_seriesInfo;
	}


//DataPointLabel::isAutoLocation
////////////////////////////
	public boolean isAutoLocation()
	{
		return getModelLocation().isAutoLocation();
	}


//DataPointLabel::isPolyline
////////////////////////////
	public boolean isPolyline()
	{
		return m_polyline != null;
	}


//DataPointLabel::isVisible
////////////////////////////
	@Override
	public boolean isVisible()
	{
		// The label is hidden when the parent label is hidden or when the point's plotted value is
		// interpolated.
		return
			   m_dataLabel.isVisible()
			&& !m_dataPointInfo.m_dataPoint.isInterpolatedPlotValue();
	}


//DataPointLabel::layout4PieBestFit
////////////////////////////
	public void layout4PieBestFit(Frame2 info,boolean inverted2YAxis)
	{
	}


//DataPointLabel::layoutCentered
////////////////////////////
	public void layoutCentered(DeviceContext dc,int xolrc,int yolrc)
	{
		if (isVisible())
		{
			// label
			computeSize(dc);
			// The label is centred on the point, and that placement becomes the default. For
			// example, a 40 by 20 label at point (100, 50) gets x 80 and y 40.
			m_iDefaultX = x = xolrc - halfWidth();
			m_iDefaultY = y = yolrc - halfHeight();

			// Auto-located labels keep the default and write it back to the model. Other labels
			// get their stored offset applied on top of the default.
			if (isAutoLocation())
				view2Model();
			else
				model2View();

			// polyline
			layoutLine(xolrc, yolrc);
		}
	}


//DataPointLabel::layoutLine
////////////////////////////
	public void layoutLine(int xpt,int ypt)
	{
		// clamp the end point of the leader line to the label rectangle
		if (isPolyline())
		{
			// The end point starts at the label centre, and one coordinate is clamped to the
			// nearest edge. The horizontal tests come first, so a point above and to the left
			// clamps only x and keeps the middle y. For example, with the label spanning x 100 to
			// 200 and y 50 to 80 and the point at (60, 70), the end point is (100, 65). A point
			// inside the label gives a zero-length segment at the point.
			int epx = midX();
			int epy = midY();

			if (xpt < x)                   // point is to the left of rectangle
				epx = x;
			else
				if (xpt > right())              // point is to the right of rectangle
					epx = right();
				else
					if (ypt < y)                  // point is above rectangle
						epy = y;
					else
						if (ypt > bottom())             // point is below rectangle
							epy = bottom();
						else							  // point is in rectangle
						{
							epx = xpt;
							epy = ypt;
						}

		    // The segment runs from the data point to the clamped label edge. layoutPolylineStart
		    // later reads the anchor back from the polyline's first point.
		    m_polyline.setFirstSegment(xpt,ypt,epx,epy);
		}
	}


//DataPointLabel::layoutLine4BestFit
////////////////////////////
	public void layoutLine4BestFit(boolean lpcircle)
	{
	}


//DataPointLabel::layoutLine4Stacked
////////////////////////////
	public void layoutLine4Stacked(boolean isPieCat,int ptsize,int maxWidth,Polyline lap)
	{
	}


//DataPointLabel::model2ViewXYOffset
////////////////////////////
	@Override
	public void model2ViewXYOffset(Location location)
	{
		Point3 pOff = location.getOffset();
		final int xOff = pOff.x;
		final int yOff = pOff.y;

		// Offsets are thousandths of the series clip size, rounded half away from zero. xOff 125
		// on a 400-wide series moves the label (50000 + 500) / 1000 = 50, and xOff -125 moves it
		// -50. Zero offsets skip the bounds lookup.
		if (xOff != 0 || yOff != 0)
		{
			Frame2 rWhole = getSeriesInfo().getClipBounds();
			final int cxSeries = rWhole.width;
			final int cySeries = rWhole.height;
			x += (xOff * cxSeries + ((xOff >= 0) ? 500 : -500)) / 1000;
			y += (yOff * cySeries + ((yOff >= 0) ? 500 : -500)) / 1000;
		}
	}


//DataPointLabel::reset
////////////////////////////
	public void reset(Frame2 info)
	{
	}


//DataPointLabel::view2ModelXYOffset
////////////////////////////
	@Override
	public void view2ModelXYOffset(Location location)
	{
		int xOff = 0;
		int yOff = 0;

		// Auto-located labels always store a zero offset.
		if (!location.isAutoLocation())
		{
			final int cx = x - m_iDefaultX;
			final int cy = y - m_iDefaultY;

			if (cx != 0 || cy != 0)
			{
				Frame2 rWhole = getSeriesInfo().getClipBounds();
				final int cxSeries = rWhole.width;
				final int cySeries = rWhole.height;
				// Inverse of model2ViewXYOffset. A move of 50 on a 400-wide series gives (50000 +
				// 200) / 400 = 125 thousandths.
				xOff = (cx * 1000 + ((cx >= 0) ? cxSeries : -cxSeries) / 2) / cxSeries;
				yOff = (cy * 1000 + ((cy >= 0) ? cySeries : -cySeries) / 2) / cySeries;
			}
		}

		location.setOffset(xOff, yOff);
	}


	///////////////////////////////////////////
	// package
	///////////////////////////////////////////


//DataPointLabel::setLabelAndPolyline
////////////////////////////
	void setLabelAndPolyline(DataLabel dlTarget, boolean wantPolyline)
	{
		m_dataLabel = dlTarget;

		// An existing polyline is kept when one is still wanted, so its points survive relinking.
		// Otherwise it is dropped and isPolyline turns false.
		if (wantPolyline)
		{
			if (m_polyline == null)
				m_polyline = createPolyline();               // Create a new polyline.
		}
		else
			m_polyline = null;
	}


	/**
	 * Creates a label without a view, placed outside the visible area with empty size.
	 */
	DataPointLabel(){
		super(null);
		setBounds(-1000, -1000, 0, 0);
	}


//DataPointLabel::setPointInfoAndLabel
////////////////////////////
	void setPointInfoAndLabel(DataPointInfo dpi,DataLabel dlTarget)
	{
		m_dataPointInfo = dpi;
		m_dataLabel = dlTarget;
	}


//DataPointLabel::addPolylineBounds
////////////////////////////
	void addPolylineBounds(Frame2 boundsRect)
	{
		if (isPolyline())
		{
			// The polyline bounds are mapped to a borrowed global rectangle and widened by the
			// painter's m_iX72 and m_iY72. The result is merged into boundsRect, and the rectangle
			// is then handed back.
			Frame2 globalRectangle = m_painter.getGlobalRectangle(m_polyline.getBounds());
			globalRectangle.grow(m_painter.m_iX72, m_painter.m_iY72);
			boundsRect.add(globalRectangle);
			m_painter.releaseGlobalRectangle();
		}
	}


//DataPointLabel::layoutPolylineStart
////////////////////////////
	void layoutPolylineStart()
	{
		// After the label has moved, the leader line is clamped again from its existing anchor
		// point.
		if (isPolyline())
			layoutLine(m_polyline.xpoints[0], m_polyline.ypoints[0]);
	}


	///////////////////////////////////////////
	// protected
	///////////////////////////////////////////

//DataPointLabel::getBackDrop
////////////////////////////
	@Override
	protected ChartFormat getBackDrop()
	{
		return getLabel();
	}


//DataPointLabel::getLabel
////////////////////////////
	@Override
	protected AbstractLabel getLabel()
	{
		return m_dataLabel.getLabel();
	}


	///////////////////////////////////////////
	// DataPointLabel
	///////////////////////////////////////////

//DataPointLabel::createValueBuffer
////////////////////////////
	@Override
	FormatBuffer getBuffer()
	{
		// The value is formatted into the painter's shared global buffer.
		return m_dataLabel.valueToBuffer(m_painter.getGlobalBuffer());
	}


	///////////////////////////////////////////
	// Layout.Element
	///////////////////////////////////////////

//DataPointLabel::getVisiblePolyline
////////////////////////////
	Polyline getVisiblePolyline()
	{
		// Hidden labels report no polyline, so PolylineSeries.rebuildPolylines leaves them out.
		return isVisible() ? m_polyline : null;
	}


	///////////////////////////////////////////
	// LabelElement
	///////////////////////////////////////////

//DataPointLabel::getModelLocation
////////////////////////////
	@Override
	protected Location getModelLocation()
	{
		return getLabel().getLocation();
	}


//DataPointLabel::layoutOutsideLabel
////////////////////////////
	void layoutOutsideLabel(DeviceContext dc,int ox,int oy,int margin)
	{
		// When margin is zero or less, the leader line is anchored 3 units above the point instead
		// of at it.
		if (isVisible())
		{
			// label
			computeSize(dc);
			// The default placement is to the right of the point, m_iX72 plus the margin away, and
			// vertically centred.
			m_iDefaultX = x = ox + m_painter.m_iX72 + margin;
			m_iDefaultY = y = oy - halfHeight();

			if (isAutoLocation())
			{
				// Only auto-located labels use the style position. 3 centres the label on the
				// point, 6 puts it below, 5 above and 7 to the left; any other value keeps the
				// right-hand default. The adjusted spot is then written to the model.
				switch (getCurrentPosition())
				{
					case 3:
						x = ox - halfWidth();
						y = oy - halfHeight();
						break;

					case 6:
						x = ox - halfWidth();
						y = oy + m_painter.m_iY72 + margin;
						break;

					case 5:
						x = ox - halfWidth();
						y = oy - height - m_painter.m_iY72 - margin;
						break;

					case 7:
						x = ox - width - m_painter.m_iX72 - margin;
						y = oy - halfHeight();
						break;
				}

				view2Model();
			}
			else
				model2View();

			// polyline
			layoutLine(ox, (margin <= 0) ? (oy - 3) : oy);
		}
	}


//DataPointLabel::layoutPositioned
////////////////////////////
	void layoutPositioned(DeviceContext dc,int xCenter,int yCenter,int xOutside,int yOutside,double angle)
	{
		if (isVisible())
		{
			computeSize(dc);
			// positionOutside places the label from the centre, the outside point and the angle.
			// Its result becomes the default position before any offset is applied.
			ShapeGeometry.positionOutside(this, xCenter, yCenter, xOutside, yOutside, angle);

			m_iDefaultX = x;
			m_iDefaultY = y;

			if (isAutoLocation())
				view2Model();
			else
				model2View();

			layoutLine(xOutside, yOutside);
		}
	}


//DataPointLabel::setAutoLocation2
////////////////////////////
	@Override
	void setAutoLocation(boolean setting)
	{
		/*
			Ensure the label is created before setting
			the AutoLocation property.
		*/
		m_dataLabel.createLabel();
		getModelLocation().setAutoLocation(setting);
	}


//DataPointLabel::setAutoSize2
////////////////////////////
	@Override
	void setAutoSize(boolean setting)
	{
		/*
			Ensure the label is created before setting
			the AutoSize property.
		*/
		m_dataLabel.createLabel();
		getModelLocation().setAutoSize(setting);
	}


	///////////////////////////////////////////
	// Element
	///////////////////////////////////////////

//DataPointLabel::delete
////////////////////////////
	@Override
	public void delete()
	{
		// Deleting a point label deletes the whole parent DataLabel.
		m_dataLabel.delete();
	}

	///////////////////////////////////////////
	// Selectable
	///////////////////////////////////////////

	@Override
	public void getAPISelectionParams(int[] selectionParams){
		// The selection parameters are those of the data point rather than the label.
		m_dataPointInfo.getAPISelectionParams(selectionParams);
	}

	public SeriesFormat getSelectedFormat(){
		// Reads and writes of the selection format go to the parent DataLabel.
		return m_dataLabel.getFormat();
	}

	public Object getSelectedItem(){
		return m_dataLabel;
	}

	public String getSelectedTip(){
		return m_painter.formatRscString(1073741829, m_dataPointInfo.getDisplayName(false));
	}

	public short getSelectedType(){
		return 12;
	}

	public boolean isSelectionDraggable(){
		return true;
	}

	public void setSelectedFormat(SeriesFormat format) throws SheetException{
		m_dataLabel.setFormat(format);
	}

}
