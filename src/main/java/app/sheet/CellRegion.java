package app.sheet;

import java.util.Iterator;
import sheet.core.CollationElement;
import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**
 * a region of cells
 */
public class CellRegion extends CopyableBase implements AreaSource
{
	private final CellRange2.Array areas;
	// used only for undo
	private final CellRange2.Array savedAreas;

	/**
	 * scratch space, for use when region is not modified, saves creating new
	 * areas all the time
	 */
	private final transient CellRange2 scratch = new CellRange2();
	public Sheet m_sheet;

	public CellRegion()
	{
		super();
		areas = new CellRange2.Array();
		savedAreas = new CellRange2.Array();
	}

	public CellRegion(Sheet sheet)
	{
		this();
		m_sheet = sheet;
	}

	public CellRegion(CellRegion region)
	{
		this();
		m_sheet = region.m_sheet;
		add(region);
	}

	public CellRegion(CellArea area)
	{
		this();
		add(area);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext copyContext)
	{
		return new CellRegion();
	}

	/**
	 * copy state, consider undo
	 * 
	 * @param source
	 */
	@Override
	public void copy(ValueComparable source, CopyContext copyContext)
	{
		super.copy(source, copyContext);
		final CopyOptions cm = (CopyOptions) copyContext;
		final CellRegion cellRegion = (CellRegion) source;

		clear();
		if (cellRegion.m_sheet != null)
			m_sheet = (cm.isUndo() || cm.isCopyBetweenSheets()) ? cm.getDstSheet() : cellRegion.m_sheet;
		int areaCount = cellRegion.getAreaCount();

		if (!cm.isUndoRollback())
		{
			if (cm.isUndoSave())
				savedAreas.clear();

			for (int i = 0; i < areaCount; i++)
			{
				CellRange2 area = cellRegion.areas.get(i);
				CellRange2 dstArea = newArea();
				dstArea.copy(area, copyContext);
				areas.add(dstArea);
				if (cm.isUndoSave())
					savedAreas.add(area);
			}
		}
		else
		{
			for (int i = 0; i < areaCount; i++)
			{
				CellRange2 area = cellRegion.savedAreas.get(i);
				area.copy(cellRegion.areas.get(i), copyContext);
				areas.add(area);
			}
		}
	}

	protected CellRange2 newArea()
	{
		return new CellRange2();
	}

	private CellRange2 addNewArea()
	{
		CellRange2 newArea = newArea();
		areas.add(newArea);
		return newArea;
	}

	public CellRange2.Array getAreas()
	{
		return areas;
	}

	private static boolean isVerticallyMergeable(CellRange2 srcArea, CellRange2 dstArea)
	{
		// Same columns and rows touching or overlapping, e.g. rows 2-4 and 5-7 merge; row bounds
		// are clamped to 0 and 0x3FFFFFFF.
		return (srcArea.getCol1() == dstArea.getCol1() && srcArea.getCol2() == dstArea.getCol2() && dstArea.intersects(
				Math.max(0, srcArea.getRow1() - 1), srcArea.getCol1(), Math.min(srcArea.getRow2() + 1, 0x3FFFFFFF), srcArea.getCol2()));
	}

	private static boolean isHorizontallyMergeable(CellArea srcArea, CellArea dstArea)
	{

		// Same rows and columns touching or overlapping; column bounds are clamped to 0 and
		// 0x7fff.
		return (srcArea.getRow1() == dstArea.getRow1() && srcArea.getRow2() == dstArea.getRow2() && dstArea.intersects(srcArea
				.getRow1(), Math.max(0, srcArea.getCol1() - 1), srcArea.getRow2(), Math.min(srcArea.getCol2() + 1, 0x7fff)));
	}

	/**
	 * merge the given area with the areas of this set
	 * 
	 * @return true if the given area was merged into or covered by another area
	 */
	public boolean coalesce(CellRange2 pArea, Coalesce exclude)
	{
		boolean bChange = false;
		final int size = getAreaCount();
		if (size > 0 && exclude != Coalesce.NO)
		{
			boolean again = true;
			CellRange2 mergedArea = pArea;
			while (again)
			{
				again = false;
				for (Iterator i = areas.iterator(); i.hasNext();)
				{
					CellRange2 area = (CellRange2) i.next();

					if (area != mergedArea)
					{
						if (area.contains(mergedArea))
						{
							// don't test for intersection or merge, it's subsumed.
							if (areas.contains(mergedArea))
								removeArea(mergedArea);
							mergedArea = null;
							break;
						}

						if (mergedArea.contains(area)
								|| (exclude != Coalesce.YES_EXCLUDE_BORDERING)
								&& (isVerticallyMergeable(mergedArea, area) || isHorizontallyMergeable(mergedArea, area)))
						{
							// The existing area absorbs the merged one, which is removed if it was
							// a member; the grown area is then checked again.
							area.union(mergedArea); // accumulate all areas into the first
							if (areas.contains(mergedArea))
								removeArea(mergedArea);
							mergedArea = area;
							again = true;
							break;
						}
					}
				}
			}
			// True when pArea was absorbed or swallowed; false means the caller still has to add
			// it.
			bChange = mergedArea != pArea; // if first was subsumed, we have changed
		}
		return bChange;

	}

	/**
	 * coalesce all areas into one
	 * 
	 * @param exclude
	 *            don't include directly bordering areas when combining, i.e,
	 *            plain union
	 */
	public void coalesce(Coalesce exclude)
	{
		final int size = getAreaCount();
		if (size > 1 && exclude != Coalesce.NO)
			for (int i = 0; i < getAreaCount(); i += 1)
				coalesce(getArea(i), exclude);
	}

	/**
	 * coalesce all areas into one, combining bordering areas
	 */
	public void coalesce()
	{
		coalesce(Coalesce.YES);
	}

	/**
	 * add this area to this area set without checking for clean union
	 * 
	 */
	public void addDirect(CellArea pArea)
	{
		areas.add(pArea);
	}

	/**
	 * add this area to this area set and return new area pointer
	 * 
	 */
	public CellRange2 add(int row, int col, int row2, int col2, Coalesce coalesce)
	{
		CellRange2 r, newArea;
		// The scratch range is only tested, never stored; a real area is allocated just when
		// nothing already covers it.
		r = scratch;
		r.set(row, col, row2, col2); // use scratch area for testing
		// Returns null when the area is already covered by an existing one.
		if (coalesce(r, coalesce))
			newArea = null; // already covered
		else
		{
			newArea = addNewArea();
			newArea.set(row, col, row2, col2);
		}
		return newArea;
	}

	/**
	 * add this area to this area set and return new area pointer
	 * 
	 */
	public CellRange2 add(int row, int col, int row2, int col2)
	{
		// Adds without merging, so overlapping areas may be kept as separate entries.
		return add(row, col, row2, col2, Coalesce.NO);
	}

	/**
	 * add this area to this area set and return new area pointer
	 * 
	 */
	public CellRange2 add(int row, int col, Coalesce coalesce)
	{
		return add(row, col, row, col, coalesce);
	}

	/**
	 * add this area to this area set and return new area pointer
	 * 
	 */
	public CellRange2 add(int row, int col)
	{
		return add(row, col, Coalesce.NO);
	}

	/**
	 * add this area to this area set and return new area pointer
	 * 
	 */
	public CellRange2 add(CellArea srcArea, Coalesce exclude)
	{
		return add(srcArea.getRow1(), srcArea.getCol1(), srcArea.getRow2(), srcArea.getCol2(), exclude);
	}

	/**
	 * add this area to this area set and return new area pointer
	 * 
	 */
	public CellRange2 add(CellArea srcArea)
	{
		return add(srcArea.getRow1(), srcArea.getCol1(), srcArea.getRow2(), srcArea.getCol2());
	}

	/**
	 * add these areas to this area set
	 * 
	 */
	public void add(CellRegion srcSet, Coalesce exclude)
	{
		int nAreas = srcSet.getAreaCount();
		for (int i = 0; i < nAreas; i++)
			add(srcSet.getAreaConst(i), exclude);
	}

	/**
	 * add these areas to this area set
	 * 
	 */
	public void add(CellRegion srcSet)
	{
		add(srcSet, Coalesce.NO);
	}

	/**
	 * subtract area from each area, maybe fragmenting.
	 * 
	 */
	protected void subtractArea(CellArea pArea, boolean bFast)
	{

		CellRange2 dstArea;
		CellRange2.Array fragments;
		CellRange2 intersectedArea = new CellRange2();
		for (int i = 0; i < getAreaCount(); i++)
		{
			dstArea = getArea(i);
			if (pArea.equals(dstArea))
			{
				removeArea(dstArea);
				i -= 1; // other areas may still overlap, and an element was just removed from the list
				continue;
			}

			if (!bFast && intersectedArea.intersect(pArea, dstArea))
			{
				removeArea(dstArea);
				if (!pArea.contains(dstArea))
				{
					int nFragments;

					fragments = dstArea.fragment(intersectedArea.getRow1(), intersectedArea.getCol1(), intersectedArea.getRow2(),
							intersectedArea.getCol2());
					nFragments = fragments.getSize();
					for (int j = 0; j < nFragments; j++)
					{
						CellRange2 fragment = fragments.get(j);
						if (!fragment.equals(intersectedArea))
							add(fragment);
					}
				}
				// Steps back so the element moved into the removed slot is not skipped.
				i -= 1; // since we have just trashed an element from the list
			}
		}
	}

	/**
	 * subtract area from each area, maybe fragmenting. Slow!
	 */
	public void subtract(CellArea pArea)
	{
		subtractArea(pArea, false);
	}

	public final void clearAreas()
	{
			areas.clear();
	}

	/**
	 * clear out ranges into this cellset
	 * 
	 */
	@Override
	public void clear()
	{

		clearAreas();
		m_sheet = null;
	}

	/**
	 * Answer whether the receiver has references to all cells in the region.
	 * 
	 * @return true if the receiver has references to all cells in the region.
	 */
	public boolean contains(int row1, int col1, int row2, int col2)
	{
		for (int i = 0, nCount = getAreaCount(); i < nCount; ++i)
			if (areas.get(i).contains(row1, col1, row2, col2))
				return (true);
		return (false);
	}

	/**
	 * Answer whether the receiver has references to all cells in the region.
	 * 
	 * @param pArea
	 *            The range from row1,col1 to row2,col2
	 * @return true if the receiver has references to all cells in the region.
	 */
	public boolean contains(CellArea pArea)
	{
		return contains(pArea.getRow1(), pArea.getCol1(), pArea.getRow2(), pArea.getCol2());
	}

	/**
	 * Answer whether the receiver has references to the cell at 'row','col'.
	 * 
	 * @param row
	 *            The row of the cell.
	 * @param col
	 *            The column of the cell.
	 * @return true if the receiver has references to the cell at 'row','col'.
	 */
	public boolean contains(int row, int col)
	{
		return (contains(row, col, row, col));
	}

	/**
	 * copy the sheet and areas of the source
	 * 
	 * @param pSource
	 */
	public void copy(CellRegion pSource)
	{
		clear();
		m_sheet = pSource.m_sheet;
		add(pSource);
	}

	/**
	 * Answer whether this areas are equal to this
	 * 
	 */
	public boolean equals(CellRegion pOther)
	{
		int nAreas = getAreaCount();
		if (nAreas == pOther.getAreaCount())
		{
			for (int i = 0; i < nAreas; i += 1)
				if (!areas.get(i).equals(pOther.areas.get(i)))
					return (false);
			return (true);
		}
		return (false);
	}

	/**
	 * the number of areas
	 * 
	 * @return number
	 */
	public final int getAreaCount()
	{
		return areas.getSize();
	}

	/**
	 * get area by number
	 * 
	 * @return area or null
	 */
	public final CellRange2 getArea(int nArea)
	{
		return areas.get(nArea);
	}

	public final CellArea getAreaConst(int nArea)
	{
		return areas.get(nArea);
	}

	/**
	 * copy area by number
	 */
	public void getArea(int nArea, CellRange2 area)
	{
		area.copy(getAreaConst(nArea));
	}

	/**
	 * remove the given area from this set
	 * 
	 * @param pArea
	 *            ...
	 */
	protected void removeArea(CellRange2 pArea)
	{

		areas.remove(pArea);
	}

	/**
	 * Answer whether an equal area is in this set.
	 * 
	 * @param pArea
	 *            ...
	 * @return true if an equal area is in this set.
	 */
	protected boolean containsArea(CellArea pArea)
	{

		// Matches by equal value, while hasArea uses find.
		return (areas.findEquals(pArea) >= 0);
	}

	/**
	 * is the area in this set
	 * 
	 * @param pArea
	 * @return true if the area is found
	 */
	public boolean hasArea(CellArea pArea)
	{
		return areas.find(pArea) >= 0;
	}

	/**
	 * write the areas as a list separated text into pOut
	 */
	public static void areasToText(CellRange2.Array pAreas, MutableText pOut, boolean bAbsInternalRow, boolean bAbsInternalCol,
			Sheet sheetSrc, NumberFormatSettings nls, String sScemeName)
	{
		CollationElement listSep = nls.m_ctListSeparator;
		pOut.clear();
		for (int i = 0, nC = pAreas.getSize(); i < nC; i += 1)
		{
			CellRange2 pRange = pAreas.get(i);
			if (pOut.m_nLength != 0)
				pOut.append(listSep);
			if (sScemeName != null)
			{
				pOut.append('@');
				pOut.append(sScemeName);
				pOut.append('!');
			}
			if (sheetSrc != null)
			{
				pOut.append('\'');
				pOut.append(sheetSrc.getName());
				pOut.append('\'');
				pOut.append('!');
			}
			if (sScemeName != null)
			{
				CopyUtil.formatArea(pRange.getRow1(), pRange.getCol1(), pRange.getRow1(), pRange.getCol1(), bAbsInternalRow,
						bAbsInternalCol, bAbsInternalRow, bAbsInternalCol, false, pOut);
			}
			else
			{
				CopyUtil.formatArea(pRange.getRow1(), pRange.getCol1(), pRange.getRow2(), pRange.getCol2(), bAbsInternalRow,
						bAbsInternalCol, bAbsInternalRow, bAbsInternalCol, false, pOut);
			}
		}
	}

	/**
	 * replace all areas with a single area on the given sheet
	 */
	public final CellRange2 set(Sheet sheet, int row1, int col1, int row2, int col2)
	{
		m_sheet = sheet;
		areas.clear();
		CellRange2 newArea = addNewArea();
		newArea.set(row1, col1, row2, col2);
		return newArea;
	}

	/**
	 * set state using default sheet
	 * 
	 * @param row1
	 * @param col1
	 * @param row2
	 * @param col2
	 */
	public final CellRange2 set(int row1, int col1, int row2, int col2)
	{
		return set(m_sheet, row1, col1, row2, col2);
	}

	public boolean intersects(int row1, int col1, int row2, int col2)
	{

		for (int i = 0, nCount = getAreaCount(); i < nCount; ++i)
		{
			if (areas.get(i).intersects(row1, col1, row2, col2))
				return (true);
		}
		return (false);
	}

	// get bounds of all areas in this set, the return area is recycled
	public CellArea getBounds()
	{
		scratch.set(0, 0);
		for (int i = 0, nC = getAreaCount(); i < nC; i += 1)
		{
			CellArea cellArea = getAreaConst(i);
			if (i == 0)
				scratch.copy(cellArea);
			else
				scratch.union(cellArea);
		}
		return scratch;
	}

	/**
	 * Identity-compared markers for how areas merge on add.
	 */
	public static final class Coalesce
	{
		/**
		 * don't coalesce areas
		 */
		public static final Coalesce NO = new Coalesce();
		/**
		 * coalesce areas, but don't combine bordering areas
		 */
		public static final Coalesce YES_EXCLUDE_BORDERING = new Coalesce();
		/**
		 * coalesce areas combining any bordering areas
		 */
		public static final Coalesce YES = new Coalesce();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0, n = getAreaCount(); i < n; i += 1)
		{
			if (i > 0)
				sb.append(";");
			sb.append(getArea(i));
		}
		// An empty region prints as "EMPTY REGION", so the text is never empty.
		if (sb.length() == 0)
			sb.append("EMPTY REGION");
		return sb.toString();
	}

}
