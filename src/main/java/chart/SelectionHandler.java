/*
 * Tracks a chart selection in two stages: a pending Selectable, set through setNewSelectable or
 * checkAPISelection, and a committed one that promotePending moves it into. The committed
 * selectable fills m_selRegion with small handle rectangles, built with the static add* helpers.
 * That region is inverted on the host's device context to show the selection, and mergeSelection
 * inverts only the part that differs between the old and new regions. setCurSelectedType picks a
 * selection by type, index and count, asks the painter to draw the chart with this handler, and
 * then commits or promotes whichever candidate matched. hitSizers tests a point against the handle
 * rectangles.
 */
package chart;

import app.drawing.ShapeSelection;
import app.drawing.DrawingSelectionListener;
import app.drawing.ShapeContainer;
import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.LineShape;
import app.richtext.Polygon;
import app.richtext.Polyline;
import app.richtext.Region;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.ValueComparable;

public class SelectionHandler extends DstCopyable implements DrawingSelectionListener
{
	/**
	 * Written by reset; setCurSelectedType sets them to 0, 0.
	 */
	public int m_x, m_y;

	SelectionHandler(ChartView2 host)
	{
		m_host = host;
		m_selRegion = new Region();
		m_tempRegion = new Region();
		m_apiSelection = true;
	}

	@Override
	public ResettableCopyable sharedNewInstance(CopyContext ctx)
	{
		throw new UnsupportedOperationException("Need to implement this?");
	}

	@Override
	public void sharedCopy(ValueComparable src, CopyContext ctx)
	{
		throw new UnsupportedOperationException("Need to implement this?");
	}

	//====================================================
	// APIs
	//====================================================

	public void cancelPendingSelections()
	{
		setNewSelectable(m_committed);
	}

	/**
	 * A candidate becomes pending only if its type equals m_curType and its API params equal
	 * selectedIndex and selectedCount. For example, with type 3, index 2 and count -1 stored, a
	 * type-3 candidate that reports {2, -1} matches.
	 */
	public boolean checkAPISelection(Selectable selectable)
	{
		if (selectable.getSelectedType() == m_curType)
		{
			int[] i = fillSelectionParams(selectable);

			if (i[0] == selectedIndex && i[1] == selectedCount)
			{
				setNewSelectable(selectable);
				return true;
			}
		}
		return false;
	}

	public void clearDrawingSelections()
	{
	}

	public void clearSelections(boolean apply)
	{
		setNewSelectable(null);
		commitSelection(apply);
	}

	public short getCurSelectedType()
	{
		return hasCommitted() ? m_committed.getSelectedType() : 0;
	}

	/**
	 * With controlHandler set, only type 1 is tested; otherwise only types 3 and 4 are. The index
	 * of the first handle rectangle that contains the point is mapped to a cursor, and 0 means no
	 * hit.
	 */
	public short hitSizers(int x, int y, boolean controlHandler)
	{
		short selType = getCurSelectedType();
		if (controlHandler ?
			selType == 1 :
			(selType == 3
			|| selType == 4))
		{
			int size = m_selRegion.getNrRects();
			for (short i = 0; i < size; i++)
				if (m_selRegion.getRect(i).contains(x, y))
					return ChartValidator.getCursor(i);
		}
		return 0;
	}

	public boolean isChartSelection()
	{
		return getCurSelectedType() == 1;
	}

	public void setChartSelection()
	{
		try
		{
			setCurSelectedType((short) 1, -1, -1, false);
		}
		catch(Throwable e)
		{
		}
	}

	public boolean isAPIMode()
	{
		return m_mode == 0;
	}

	public boolean isSelection()
	{
		return getCurSelectedType() > 0;
	}

	public void setNewSelectable(Selectable selectable)
	{
		m_pending = selectable;
	}

	/**
	 * Pending is the same as committed when both the object and its current item are unchanged;
	 * pending is then dropped with no repaint or notification. A null pending is promoted like any
	 * other, which clears the selection.
	 */
	void commitSelection(boolean apply)
	{
		if (m_committed == m_pending && m_committedItem == getPendingItem())
			m_pending = null;
		else
		{
			// Set so that clearSelections rebuilds m_selRegion from the newly committed
			// selectable.
			m_apiSelection = true;
			promotePending();

			if(apply)
				mergeSelection();
			else
			{
				m_host.requestUpdate(2);
			}
			m_host.notifySelectionChanged();
		}
	}

	/**
	 * When API selection is off or the selectable is not paintable, the region is emptied, so
	 * later applyRegion calls invert nothing.
	 */
	void invertSelection(DeviceContext i)
	{
		if (hasCommitted())
		{
			if (m_apiSelection && m_committed.isSelectionPaintable())
			{
				clearSelections();
				Frame2 r = getPainter();
				i.invert(m_selRegion, r.x, r.y, r.width, r.height);
			}
			else
				m_selRegion.clear();
		}
	}

	Selectable getCommitted()
	{
		return m_committed;
	}

	Object getSelectedItem()
	{
		return hasCommitted() ? m_committed.getSelectedItem() : null;
	}

	int[] getSelectionParams()
	{
		return fillSelectionParams(m_committed);
	}

	String getSelectedTip()
	{
		return hasCommitted() ? m_committed.getSelectedTip() : null;
	}

	ShapeSelection getDrawingHelper()
	{
		// Created on first use; the same instance is returned afterwards.
		if (m_drawingHelper == null)
			m_drawingHelper = new ShapeSelection(this);
		return m_drawingHelper;
	}

	Object getPendingItem()
	{
		return hasPending() ? m_pending.getSelectedItem() : null;
	}

	short getPendingType()
	{
		return hasPending() ? m_pending.getSelectedType() : 0;
	}

	/**
	 * Only the pending selection is dropped; the committed one stays.
	 */
	void reset(int x, int y, short mode)
	{
		m_x = x;
		m_y = y;
		m_mode = mode;

		m_pending = null;
	}

	boolean isSpecialSelection()
	{
		// True only for the ordered pairs (committed, pending) of (9, 11), (10, 12) and (4, 22),
		// so committed 4 with pending 22 is true, while the reverse is false.
		short o = getCurSelectedType(), n = getPendingType();
		return	(o == 9
					&& n == 11)
			|| (o == 10
					&& n == 12)
			|| (o == 4
					&& n == 22);
	}

	boolean isLineSelection()
	{
		short o = getCurSelectedType();
		return o == 4
				|| o == 22;
	}

	boolean isCopyMode()
	{
		return m_mode == 1;
	}

	void promotePending()
	{
		m_committed = m_pending;
		// The item is captured now so that commitSelection can later tell a changed item on the
		// same selectable apart from no change.
		m_committedItem = getPendingItem();
		m_pending = null;
	}

	void mergeSelection()
	{
		// The old region is saved before clearSelections rebuilds m_selRegion for the new
		// selection.
		m_tempRegion.copy(m_selRegion);
		clearSelections();

		m_tempRegion.xor(m_selRegion);// keep only the area that changed

		applyRegion(m_tempRegion);
		m_tempRegion.clear();
	}

	public void setCurSelectedType(short type, int cursor, int count, boolean selected) throws SheetException
	{
		switch(type)
		{
			case 0:
				// With type 0 the pending selection becomes null and is committed without apply.
				clearSelections(false);
			break;
			default:
				m_curType = type;
				selectedIndex = cursor;
				selectedCount = count;

				// Mode 0 makes isAPIMode true during the draw, and dropping the old pending means
				// only a candidate matched by this draw can be used.
				reset(0, 0, (short) 0);
				// the painter offers its selectables through checkAPISelection
				getPainter().drawChart(null, this);

				if(selected)
				{
					// A null pending is promoted as well, which leaves nothing committed; no
					// repaint or notification follows.
					promotePending();
				}
				else
				{
					// Without a match a StringException is thrown and the committed selection is
					// left as it was.
					if(!hasPending())
						throw new StringException();
					commitSelection(false);
				}
			break;
		}

	}

	void setApiSelection(boolean sel)
	{
		// Turning the selection on rebuilds the region and then inverts it to show it; turning it
		// off inverts the current region to hide it before emptying it.
		m_apiSelection = sel;

		if (sel)
		{
			clearSelections();
			applyRegion(m_selRegion);
		}
		else
		{
			applyRegion(m_selRegion);
			m_selRegion.clear();
		}
	}

	int getSelectedCursor()
	{
		return selectedIndex;
	}

	int getSelectedRectCount()
	{
		return selectedCount;
	}

	short getSelectedType()
	{
		return m_curType;
	}

	////////////////////////////////////////////////
	// helpers
	////////////////////////////////////////////////
	public static void getSelRgn4MidPieSlice(Region rgn, Polygon plg)
	{
		// Uses integer division, so 7 points gives index 3 and 6 points gives index 3.
		int mid = plg.npoints / 2;
		addPoint(rgn, plg.xpoints[mid], plg.ypoints[mid]);
	}

	/**
	 * Needs at least two points. Adds handles at vertices 0 and 1 and their midpoint, at the last
	 * vertex, at the midpoint between vertex 0 and the last vertex, and at the middle vertex.
	 */
	public static void getSelRgn4PieSlice(Region rgn, Polygon plg)
	{
		int x1 = plg.xpoints[0];
		int y1 = plg.ypoints[0];

		addSegment(rgn, x1, y1, plg.xpoints[1], plg.ypoints[1], true, true);

		int x2 = plg.xpoints[plg.npoints - 1];
		int y2 = plg.ypoints[plg.npoints - 1];
		addPoint(rgn, x2, y2);
		addPoint(rgn, x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2);

		getSelRgn4MidPieSlice(rgn, plg);
	}

	public static void getSelRgn4Polygon(Region rgn, Polygon plg)
	{
		for (int i = plg.npoints; i-- > 0;)
			addPoint(rgn, plg.xpoints[i], plg.ypoints[i]);
	}

	static void addPoint(Region rgn, int x, int y)
	{
		// Centers a 5-pixel span on the point: (10, 10) passes 8, 8, 13, 13.
		int x_ = x - 2;
		int y_ = y - 2;

		rgn.add(x_, y_, x_ + 5, y_ + 5);
	}

	static void addLine(Region rgn, LineShape line, boolean addMid, boolean addPoints)
	{
		addSegment(rgn, line.x1, line.y1, line.x2, line.y2, addMid, addPoints);
	}

	static void addSegment(Region rgn, int x1, int y1, int x2, int y2, boolean addMid, boolean addPoints)
	{
		if (addPoints)
		{
			addPoint(rgn, x1, y1);
			addPoint(rgn, x2, y2);
		}

		// Integer division truncates, so the segment (0, 0) to (5, 3) gets its midpoint handle at
		// (2, 1).
		if (addMid)
			addPoint(rgn, x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2);
	}

	static void addPolyline(Region rgn, Polyline line, boolean addMid, boolean addPoints)
	{
		// Needs at least two points. Only the first and last segments get handles; with exactly
		// two points there is just one segment, handled once.
		addSegment(rgn, line.xpoints[0], line.ypoints[0], line.xpoints[1], line.ypoints[1], addMid, addPoints);
		if (line.npoints > 2)
			addSegment(rgn, line.xpoints[line.npoints - 2], line.ypoints[line.npoints - 2],
					line.xpoints[line.npoints - 1], line.ypoints[line.npoints - 1], addMid, addPoints);
	}

	static void addPolygonAnchor(Region rgn, Polygon poly)
	{
		// Picks the vertex a quarter of the way through the list: 8 points gives index 2, and 3
		// points gives index 0.
		int at = poly.npoints * 25 / 100;
		addPoint(rgn, poly.xpoints[at], poly.ypoints[at]);
	}

	static void addRectHandles(Region rgn, Frame2 rc)
	{
		addRectCorners(rgn, rc);
		addRectTopBottom(rgn, rc);
		addRectEdges(rgn, rc);
	}

	static void addRectCenter(Region rgn, Frame2 rc)
	{
		addPoint(rgn, rc.midX(), rc.midY());
	}

	static void addRectCorners(Region rgn, Frame2 rc)
	{
		int left = rc.x;
		int top = rc.y;
		// Corners use right() - 1 and bottom() - 1, not right() and bottom().
		int right = rc.right() - 1;
		int bottom = rc.bottom() - 1;

		addPoint(rgn, left, top);
		addPoint(rgn, right, top);
		addPoint(rgn, left, bottom);
		addPoint(rgn, right, bottom);
	}

	static void addRectTopBottom(Region rgn, Frame2 rc)
	{
		int centerX = rc.midX();

		addPoint(rgn, centerX, rc.y);
		addPoint(rgn, centerX, rc.bottom() - 1);
	}

	static void addRectInset(Region rgn, Frame2 rc)
	{
		int inset = 3;
		// The caller's frame is shrunk by 3 on each side for the handles and then grown back, so
		// it is changed only for the length of this call.
		rc.grow(-inset, -inset);
		addRectHandles(rgn, rc);
		rc.grow(inset, inset);
	}

	static void addRectEdges(Region rgn, Frame2 rc)
	{
		int centerY = rc.midY();
		addPoint(rgn, rc.x, centerY);
		addPoint(rgn, rc.right() - 1, centerY);
	}

	static void addAll(Region rgn, ObjectArray2 items)
	{
		// Each item must be a Frame2, or the cast throws.
		for (int i = items.getSize(); i-- > 0;)
			addRectCenter(rgn, (Frame2) items.getObject(i));
	}

	////////////////////////////////////////////////
	// private helpers
	////////////////////////////////////////////////
	private void clearSelections()
	{
		// The region is left empty when API selection is off or nothing is committed.
		m_selRegion.clear();
		
		if (m_apiSelection && hasCommitted())
			m_committed.getSelectionRgn(m_selRegion);
	}

	private int[] fillSelectionParams(Selectable selectable)
	{
		// The shared array is reset to -1, -1 and returned as is when the selectable is null, and
		// it is overwritten on the next call.
		m_selParams[1] = -1;
		m_selParams[0] = -1;

		if (selectable != null)
			selectable.getAPISelectionParams(m_selParams);

		return m_selParams;
	}

	private ChartView getPainter()
	{
		return m_host.getChartView();
	}

	private void applyRegion(Region rgn)
	{
		// Does nothing for an empty region or when no device context can be obtained; otherwise
		// the context is released right after the inversion.
		if (rgn.getNrRects() != 0 && m_host.ensureDeviceContext())
		{
			m_host.deviceContext.invert(rgn);
			m_host.releaseDeviceContext();
		}
	}

	private boolean hasCommitted()
	{
		return m_committed != null;
	}

	private boolean hasPending()
	{
		return m_pending != null;
	}

	public void drawingSelectionChanged()
	{
	}

	public ShapeContainer getDrawing()
	{
		return m_host.getActiveDrawing();
	}

	private ChartView2 m_host;
	private Selectable m_committed, m_pending;
	private Object m_committedItem;
	private Region m_selRegion, m_tempRegion;
	private short  m_mode;
	private boolean m_apiSelection;

	private ShapeSelection m_drawingHelper;

	private int[] m_selParams = new int[2];
	private int selectedIndex;
	private int selectedCount;
	private short m_curType;
}
