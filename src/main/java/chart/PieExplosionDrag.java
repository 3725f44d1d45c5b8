/*
 * Drags one pie slice along its mid-angle direction and turns the final position into an explosion
 * percentage on the data point. startDrag records the slice polygon, the press point, the pie
 * centre and a screen mid-angle taken from the ellipse point on that angle. Each move projects the
 * pointer onto that direction and asks canMoveTo to accept the offset, which also translates
 * currentShape. lastShape keeps a copy for XOR inversion and change detection. When the drag ends,
 * view2Model measures the end point's distance from the centre and stores it as a percentage of
 * the pie's half width.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.Polygon;
import numerics.MathUtil;

public class PieExplosionDrag extends DragHandler {
	private int startX, startY;
	protected int endX, endY; 
	protected int centerX, centerY;
	private DataPointInfo dataPointInfo;
	private PieDelegate pieDelegate;
	private Polygon lastShape;
	private Polygon currentShape;
	private int baseRadius;
	private double midAngle;
	
	public PieExplosionDrag(SelectionTool tool, DataPointInfo dataPointInfo) {
		super(tool);
		this.dataPointInfo = dataPointInfo;
		this.pieDelegate = getSeriesInfo().getPieDelegate();
		// lastShape is a separate instance that copyCurrent copies into, so later translations of
		// currentShape do not change it.
		this.lastShape = new PositionedBounds();
	}
    
    public void copyCurrent() {
		lastShape.set(currentShape);
    }   

    public boolean doInvalidateAfterOnScreenDrag() {
        return true;
    }
    
	public Frame2 getCurPaintRect(Frame2 rect) {
		rect.copy(getBoundsRect());
		// The bounds are widened by m_iX72 on both axes so the inverted outline's edges are
		// repainted as well.
		rect.grow(m_painter.m_iX72, m_painter.m_iX72);
		return rect;
	}
	
    public int getUndoID() {
        return 1073741861;
    }
    
    public void invalidateView(boolean repaint) {
    	if(repaint) {
    		m_painter.invalidateAll();
    		invalidateAll();
    	} else {
    		invalidatePaintRect();
    	}
    }
   
    public void invertCurrent(DeviceContext dc) {
        dc.invert(currentShape);
    }
    
    public void invertLast(DeviceContext dc) {
		dc.invert(lastShape);
    }
  
	public boolean isNewPosition() {
		return lastShape.equals(currentShape) == false;
    }
   
    public void move(int x, int y) {	
		// distance of the drag point from the line through the start point
		// that is perpendicular to the slice's mid-angle direction
		double distance;
		// A horizontal slice direction makes the perpendicular line vertical, so only the
		// horizontal offset counts; a vertical direction is the mirror case. These branches also
		// avoid the division by endY - centerY below.
		if(endY == centerY) {
			distance = Math.abs(x - startX);
		} else if(endX == centerX) {
			distance = Math.abs(y - startY);
		} else {
			// The line k*x + y + h = 0 passes through (startX, startY) with slope -k, which is
			// perpendicular to the vector from the centre to (endX, endY).
			double k =(double)(endX - centerX) / (double)(endY - centerY);
			double h = ((double)(startX * (centerX - endX)) / (double)(endY - centerY) - startY);
			distance = Math.abs(k * x + y + h) / Math.sqrt(k*k + 1);
		}
		// Dragging back towards the centre, past the tangent line, gives a negative distance and
		// pulls the slice inward.
		if (ShapeGeometry.onOutsideOfTangentLine(startX, startY, x, y, centerX, centerY,
				pieDelegate.m_majorAxis, pieDelegate.m_minorAxis, midAngle) == false) {
			distance = -distance;
		}
		// newX and newY are the total offset from where the drag started, not a step, so the delta
		// passed on is measured from the last accepted offset.
		int newX = (int)(distance * MathUtil.cos(midAngle) + .5);
		int newY = (int)(distance * MathUtil.sin(midAngle) + .5);
		// A rejected move leaves m_iCurX and m_iCurY at the last accepted offset.
		if (canMoveTo(midAngle, newX-m_iCurX, newY-m_iCurY)) {
			m_iCurX = newX;
			m_iCurY = newY;
		}
    }
    
 	public void size(int dx, int dy) {
 		// Do nothing
 	}
    
	public void startDrag(int x, int y) {
		currentShape = getPolygon();
		super.startDrag(x, y);
		// The offsets start at zero because move stores absolute offsets from the shape's starting
		// position.
		m_iCurX = m_iCurY = 0;
        this.startX = x;
        this.startY = y;
        this.midAngle = pieDelegate.getDataPointMidAngle(getSeriesIndex());
		this.centerX = this.pieDelegate.m_centerX;
		this.centerY = this.pieDelegate.m_centerY;
        // The end point lies on the ellipse given by the major and minor axes, so it need not lie
        // on a circle of the slice's radius.
        this.endX = centerX + (int)(pieDelegate.m_majorAxis * MathUtil.cos(midAngle) + .5);
        this.endY = centerY + (int)(pieDelegate.m_minorAxis* MathUtil.sin(midAngle) + .5);
        // The angle is recomputed in degrees from the ellipse point. When the axes differ it is
        // the on-screen direction rather than the data angle; for example, with axes 100 and 50 at
        // 45 degrees the end point is offset (71, 35), giving about 26 degrees.
        this.midAngle = Math.atan2(this.endY - this.centerY, this.endX - this.centerX) * 180.0d / Math.PI;
        this.baseRadius = getHalfWidth();
	}
	
	public void view2Model() {
        int x = getEndPointX(), y = getEndPointY();
 		double radius = ShapeGeometry.getRadius(centerX, centerY, x, y);
	    // For example, baseRadius 100 and radius 25 give 25*100/100.5 ≈ 24.9, which the cast
	    // truncates to 24.
	    double newExplosion = radius * 100.0d / (this.baseRadius + 0.5);
		dataPointInfo.m_dataPoint.setExplosionFromLayout((int)newExplosion);
	}
    
    protected Frame2 getBoundsRect() {
		return currentShape.getBounds();
    }
    
    protected Polygon getPolygon() {
    	return getPieSeries().getDataPointPolygon(getSeriesIndex());
    }
    
    protected int getSeriesIndex() {
        return dataPointInfo.getPointIndex();
    }
    
    protected int getHalfWidth() {
		return this.pieDelegate.m_rect.halfWidth();
    }
    
    protected SeriesInfo getSeriesInfo() {
        return dataPointInfo.m_seriesInfo;
    }
   
    protected void translateBounds(int dx, int dy) {
       	currentShape.translate(dx, dy);
       	if(currentShape instanceof PositionedBounds)
       		((PositionedBounds)currentShape).rect.translate(dx, dy);
    }
    
    private double getRadiusOffset() {
    	int explosion = this.m_painter.getPlot().getExplosionForLayout();
    	int radius = this.baseRadius;
    	// The offset equals radius*100/(explosion+100); for example, radius 120 with explosion 50
    	// gives 120 - 6000/150 = 80.
    	double offset = radius - (double)(explosion * radius) / (explosion + 100);
    	// The vertex a quarter of the way round the polygon is used as the slice's outer reference
    	// point.
    	int halfCount = currentShape.npoints/4;
	    double newRadius = ShapeGeometry.getRadius(this.centerX, this.centerY, currentShape.xpoints[halfCount], currentShape.ypoints[halfCount]);
	    return newRadius - offset;
    }
    
    private PieSeries getPieSeries() {
        return (PieSeries)getSeriesInfo();
    }
    
    private int getEndPointX() {
        // For series types 6 and 10 the end point is the polygon's first vertex instead of a point
        // computed along the mid-angle.
        return isSpecialSeries() ? currentShape.xpoints[0] : (int)(centerX + getRadiusOffset() * MathUtil.cos(midAngle) + 0.5);
    }
    
    private int getEndPointY() {
        return isSpecialSeries() ? currentShape.ypoints[0] : (int)(centerY + getRadiusOffset() * MathUtil.sin(midAngle) + 0.5);
    }
    
    private boolean isSpecialSeries() {
    	short seriesType = this.dataPointInfo.m_dataPoint.getSeriesType();
    	return (seriesType == 6) || (seriesType == 10);
    }
    
	private boolean canMoveTo(double angle, int dx, int dy) {
		Frame2 shapeRect = getBoundsRect();
		// The moved bounds must stay inside the painter rectangle inset by m_iX72 horizontally and
		// m_iY72 vertically.
		boolean canMove = shapeRect.x + dx >= m_painter.x + m_painter.m_iX72 && shapeRect.x + dx + shapeRect.width <= m_painter.x + m_painter.width - m_painter.m_iX72
				&& shapeRect.y + dy >= m_painter.y + m_painter.m_iY72 && shapeRect.y + dy + shapeRect.height <= m_painter.y + m_painter.height - m_painter.m_iY72;
		// make sure the selected endPoint is on the right side of the center point
		if (canMove) {
			// These locals shadow the endX and endY fields and hold the current end point before
			// this move.
			int endX = getEndPointX(), endY = getEndPointY();
			if (MathUtil.cos(angle) > 0f && endX+dx < centerX)
				canMove = false;
			else if (MathUtil.cos(angle) < 0f && endX+dx > centerX)
				canMove = false;
			else if (MathUtil.sin(angle) > 0f && endY+dy < centerY)
				canMove = false;
			else if (MathUtil.sin(angle) < 0f && endY+dy > centerY)
				canMove = false;
			// set the moved data point back to its original position
			if (!canMove)
				translateBounds(centerX-endX, centerY-endY);
		}
		if (canMove)
			translateBounds(dx, dy);
		return canMove;
	}
}
