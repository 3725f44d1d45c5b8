package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.LineShape;
import app.richtext.Point3;
import numerics.MathUtil;

/**
 * One spoke of a radar chart, running from the center of the plot outwards.
 */
class RadarAxis extends AxisHost {
	/**Angle (in degrees) clockwise of the positive X axis.
     */
    double angle;
    
	/**
	 * Owning group; supplies the plot bounds, the neighbouring spoke and the enabled state.
	 */
	private RadarAxisGroup axisGroup;
	
	
	RadarAxis(RadarAxisGroup ag) {
		super(ag.chart);
		this.axisGroup = ag;
	}
	
	@Override
	public void add2PlotPaintRect(Frame2 rect) {
		super.add2PlotPaintRect(rect);
		if (m_bVisible) {
			// consider the extent of the last major segment
			LineShape segment = lastMajorSegment();
			if(segment != null) {
				Frame2 frame = m_painter.getGlobalRectangle();
				segment.getBounds(frame);
				frame.grow(m_painter.m_iX72, m_painter.m_iY72);
				rect.add(frame);
				// The global rectangle is a shared scratch object and must be released after use.
				m_painter.releaseGlobalRectangle();
			}
		}
	}


	@Override
	public boolean checkType(short sType) {
		// Only type 1 is accepted by this axis.
		return (sType == 1);
	}
	

	/**
     * Invoked during initAxes() to calculate the axisSwitched flag of this axis.
     * Switched means
     *    y axis: on right side;
     *    x axis: major tickmarks above the axis;
     * (used for tick mark positions and determining tick label placement).
     */
	@Override
	public boolean isTickSwitchedForInit() {
		// Ticks switch side exactly when the radar axis of the group is disabled.
		return !axisGroup.isAxisEnabled();
	}


    /**
     * Invoked during initAxes() to calculate the crossBetween flag of this axis (means:
     * is axis at middle of category division).
     */
    @Override
    public boolean isCrossBetweenForInit() {return false;}
    
    
    /**
     * Invoked during initAxes() to calculate the labelsSwitched flag of this axis (means:
     * unswitch tick label and axis title from default position).
     */
    @Override
    public boolean isLabelsSwitchedForInit() {return isTickSwitchedForInit();}

    
    /**
     * Creates delegate that lays out tick label and axis title text.
     * @return a newly allocated object
     */
	@Override
	public AxisDelegate createDelegate() {
		return new FormatException(this);
	}


    /**
     * A radar axis has no title information.
     * @return null
     */
	@Override
	public AxisTitleInfo createTitleInfo() {return null;}


    /**
     * Invoked during initAxes() to update the value of the verticalForTickLabels flag.
     */
	@Override
	public boolean isVerticalForTickLabelsForInit() {return true;}

	
	/**
	 * @return the software coordinates of the segment representing this axis
	 */
	@Override
	public LineShape createSegment() {return new LineShape();}


	@Override
	public boolean isReverseOrderForInit() {return false;}


	// ======================================================================
	//  overrides
	// ======================================================================


	@Override
	public void getAxisLineCoordinates(Point3 ptender, Point3 pt2, double dValue, boolean bClipped) {
		// An axis line at a value joins this spoke to the next one, so the polygon closes through
		// the wrap from the last spoke to the first.
		computeCoordinates(ptender, dValue, true);
		RadarAxis axis2 = axisGroup.getNextAxis(this);
		axis2.computeCoordinates(pt2, dValue, true);
	}




	@Override
	public void getGridCoordinates(Point3 ptender, Point3 pt2, int iIndex,
			boolean bMajor, boolean bClipped) {
		// Grid lines likewise run from this spoke's tick point to the same tick on the next spoke.
		computeTickPoint(ptender, iIndex, bClipped);
		RadarAxis axis2 = axisGroup.getNextAxis(this);
		axis2.computeTickPoint(pt2, iIndex, bClipped);
	}


	/**
	 * Returns anchor point of the requested label.
	 * {@inheritDoc}
	 */
	@Override
	public void getLabelCoordinates(Point3 ptpt, int iIndex, int iUnused) {
		// iIndex is the ordinal position on axis
		computeTickPoint(ptpt, iIndex, true);
	}


	@Override
	public int getLabelOffset(DeviceContext gr) {return getTickLength(gr, true) + m_painter.m_iX72;}


	@Override
	public int getLength2D() {return axisGroup.bounds.halfWidth();}


	/**
	 * @param ptcoor (retval) in/out parameter (retval): tick point
	 * @param pt2 (retval) radial of tick
	 * @param iOrdinal ordinal number of tick
	 * @param width width (pixels) of tick
	 * @param iType tick type; 0: no tick
	 * @param bMajor true: major tick; false: minor tick
	 */
	@Override
	public void getTickCoordinates(Point3 ptcoor, Point3 pt2, int iOrdinal, int width, short iType, boolean bMajor) {
		computeTickPoint(ptcoor, iOrdinal, bMajor);
		// The innermost tick and untyped ticks collapse to a single point; others get a
		// perpendicular of the given width across the spoke.
		if (iOrdinal <= 0 || iType == 0)
			pt2.set(ptcoor.x, ptcoor.y);
		else
			ShapeGeometry.getPerpendicularLine(ptcoor.x, ptcoor.y, width, angle, ptcoor, pt2);
	}


	/**
	 * No title is needed on a radar axis
	 * {@inheritDoc}
	 */
	@Override
	public void getTitleCoordinates(DeviceContext gr, Point3 pt1) {}


	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTitleViewable() {
		return false;
	}


	@Override
	public boolean isLabelsVisibleForInit()
	{
		// Only the first spoke carries tick labels, so the scale text is not repeated on every
		// spoke.
		return super.isLabelsVisibleForInit() && axisGroup.isFirstAxis(this);
	}


	@Override
	public boolean isTicksVisible(boolean bMajor) {
		// determine if the spokes are visible
		LineFormat fc = (bMajor)? m_axis.getMajorGrid() : m_axis.getMinorGrid();
		// only draw ticks if spokes are not visible
		return super.isTicksVisible(bMajor) && !fc.isVisible();
	}


	@Override
	public boolean isVerticalForInit() {
		return true;
	}


	@Override
	public boolean isVisibleForInit() {
		return m_axis.isVisible();
	}


	// ======================================================================
	//  other operations
	// ======================================================================

	/*
	 * @return the major segment at maximum (outer) position
	 */
	LineShape lastMajorSegment() {
		// Returns null when there are no major ticks, so callers must check.
		int iOpposite = getMajorTickCount() - 1;
		return (iOpposite < 0)? null : getMajorTickSegment(iOpposite);
	}


	/**
	 * @param ptpt (retval) location of corresponding label (anchor: center)
	 * @param dValue value on the axis
	 * @param bClipped true: bound definition to boundaries of segment (default); false: free-floating
	 */
	void computeCoordinates(Point3 ptpt, double dValue, boolean bClipped) {
		// Fraction of the scale times the radius, rounded; e.g. 0.5 of radius 100 gives 50.
		int iPercent = (int)(m_scale.getPercentOfValue(dValue, bClipped) * getLength2D() + 0.5);
		int x = toX(iPercent);
		int y = toY(iPercent);
		if (bClipped) {
			// Clamping keeps the point inside the box spanned by the spoke segment.
			x = MathUtil.bound(m_segment.minX(), x, m_segment.maxX());
			y = MathUtil.bound(m_segment.minY(), y, m_segment.maxY());
		}
		ptpt.x = x;
		ptpt.y = y;
	}
	
	
	/**
	 * @param dAngle clockwise angle from X axis (positive X)
	 */
	/**
	 * Spokes after the first share the first spoke's scale, so every ring has the same values.
	 */
	void initLinkedScale() {
		m_scale = axisGroup.getFirstAxis().m_scale;
	}

	void setAngle(double dAngle) {
		// The segment starts at the bounds center and ends one radius out; axisGroup.bounds must
		// be set before this is called.
		this.angle = dAngle;
		Frame2 rect = axisGroup.bounds;
		int radius = rect.halfWidth();
		m_segment.x1 = rect.midX();
		m_segment.y1 = rect.midY();
		m_segment.x2 = toX(radius);
		m_segment.y2 = toY(radius);
	}

	
	// ======================================================================
	//  overrides
	// ======================================================================
	
	@Override
	boolean canLayout() {return false;}

	
	// ======================================================================
	//  private methods
	// ======================================================================
	
	/**
	 * @param point (retval) coordinates
	 */
	private void computeTickPoint(Point3 point, int ordinal, boolean bClipped) {
		// bClipped selects between the major scale value and the minor value list; the point
		// itself is always clamped.
		double dValue = bClipped? m_scale.getValue(0, ordinal).getNumber() : m_scale.getMinorValues().getValue(ordinal);
		computeCoordinates(point, dValue, true);
	}


	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncation; toY works the same way.
	 */
	private int toX(int iPercent) {return (int)(m_segment.x1 + ShapeGeometry.getAdjacent(iPercent, angle) + 0.5);}


	private int toY(int iPercent) {return (int)(m_segment.y1 + ShapeGeometry.getOpposite(iPercent, angle) + 0.5);}
}
