package app.richtext;

import sheet.core.CopyContext;
import sheet.core.CopyableBase;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

/**Class to store a complex region of interaction in a document
 */
public class Region extends CopyableBase {

	/**
	 * Rectangles sorted into rows by top; a row is a run of equal tops ordered left to right. Only
	 * the first add entries are live, and spare entries are kept for reuse.
	 */
	private IntRect[] rects;
	private int add;

	/** Create an empty region.
	 */
	public Region() {
		// A single spare entry, so the arrays never have length zero; add stays 0 and the region
		// is empty.
		rects = new IntRect[1];
		rects[0] = new IntRect();
	}

	@Override
	public ResettableCopyable newInstance(CopyContext context) {
		return new Region();
	}

	/** Compute the union of this region and the specified region. The
	 * specified region is added to this region.
	 * @param rect the region to add
	 */
	public void add(Region rect) {
		for (int i = 0; i < rect.add; i++) {

			IntRect r = rect.rects[i];
			addRect(r.left, r.top, r.right, r.bottom, false);
		}
		// Merging is deferred until every rectangle has been added, so it runs once.
		mergeRects();
	}

	/** Add the specified rectangle to this region.
	 */
	public void add(int left, int top, int right, int bottom) {
		addRect(left, top, right, bottom, true);
	}

	/** Add the specified rectangle to this region.
	 * @param rect the rectangle to add
	 */
	public void add(IntRect rect) {
		addRect(rect.left, rect.top, rect.right, rect.bottom, true);
	}

	/** Clears this region so that the region object
	 *  doesn't represent any area.
	 */
	@Override
	public void clear() {
		// Keeps the allocated rectangles for reuse.
		add = 0;
	}

	/** Copy the rectangles of the specified region to this region. */

	@Override
	public void copy(ValueComparable other, CopyContext context) {

		Region rgn = (Region) other;
		copy(rgn);
	}

	/** Copy the rectangles from another region.
	 * @param org another region
	 */

	public void copy(Region org) {

		setRectCount(org.add);
		// Copies into existing entries; setRectCount grew the array first when needed.
		for (int i = org.add; --i >= 0; )	rects[i].copy(org.rects[i]);
	}

	/**
	 * Returns the number of rectangles in this region
	 */
	public int getNrRects() { return add; }

	/**
	 * Return the indexed rectangle
	 */

	public IntRect getRect(int idx) { return rects[idx]; }

	/**
	 * Gets the bounding rectangle of the rgn (if any)
	 */
	public int getRgnBox(IntRect r) 	{

		if (add == 0)  r.set(0, 0, 0, 0);
		else  {
			r.copy(rects[0]);
			// The rows are sorted by top, so the last rectangle holds the lowest bottom and the
			// first holds the highest top.
			r.bottom = rects[add - 1].bottom;
			for (int i = 1; i < add; ) {
				IntRect t = rects[i++];

				if (t.left < r.left)
					r.left = t.left;

				if (t.right > r.right)
					r.right = t.right;
			}
		}
		return getRgnType();
	}

	// region type codes: 3 for one rectangle, 0 for several, 2 for none
	public int getRgnType() {
		// One rectangle gives 3, several give 0, and none gives 2.
		return add == 1? 3 :
			(byte) ( add > 1 ? 0
								: 2);
	}

	/** Compute the intersection of this region and the specified region.
	 */
	public void intersect( Region rect) 	{
		int i, j;

		if (rect.add == 0)
		{
			setRectCount(0);
			return;
		}

		// The scratch objects are static and shared, so this lock keeps concurrent calls from
		// overwriting each other's work.
		synchronized(scratchRegion) {
			scratchRegion.setRectCount(0);
			IntRect unclipped = null;
			int rmg_top = rect.rects[0].top;
			int rmg_bot = rect.rects[rect.add-1].bottom;
			i = 0;
			// Skips the rows that lie wholly above the other region.
			while (i < add  && rects[i].bottom <= rmg_top)
				i++;
			while (i < add  && rects[i].top < rmg_bot) {

				int unclipped_nr = 0;
				scratchRect.copy(rects[i]);
				j = 0;
				while (j < rect.add
						&& rect.rects[j].top < scratchRect.bottom)
				{
					IntRect cp = rect.rects[j++];

					if (cp.bottom > scratchRect.top  &&
							cp.left < scratchRect.right  && cp.right > scratchRect.left)
					{
						// If one rectangle of the other region covers this rectangle, the
						// rectangle is kept whole.
						if (cp.contains(scratchRect))
						{
							scratchRegion.appendRect(scratchRect);
							unclipped_nr = 0;
							break;
						}

						else
						{
							if (unclipped_nr++ == 0)
								unclipped = cp;
						}
					}
				}

				// With several partial overlaps, every pairwise intersection is appended.
				if (unclipped_nr > 1) {
					for (j = 0; j < rect.add; j++) {
						if (scratchRect.intersect(rects[i], rect.rects[j]))
							scratchRegion.appendRect(scratchRect);
					}
				}

				else
					if (unclipped_nr == 1)
					{
						if (scratchRect.intersect(unclipped))
							scratchRegion.appendRect(scratchRect);
					}
				i++;
			}
			copy(scratchRegion);
		}
		mergeRects();
	}

	public void intersect( int left,  int top,  int right,  int bottom) 	{
		int i, j = 0;

		// An empty clip rectangle leaves j at 0, so the region becomes empty.
		if (left < right && top < bottom)
		{
			for (i = 0; i < add; i++)
			{
				if (rects[i].intersect(left, top, right, bottom))
				{
					// Moves the surviving rectangles down in place, keeping their order.
					if (j < i)
						rects[j].copy(rects[i]);
					j++;
				}
			}
		}
		add = j;
		mergeRects();
	}

	/** Determine whether the region is empty.
	 * @return <code>true</code> if this region contains no rectangles,
	 * and <code>false</code> otherwise.
	 */
	@Override
	public boolean isEmpty() { return add == 0; }

	/** Translate this region by the specified offsets.
	 * @param xOff the x translation.
	 * @param yOff the y translation.
	 */
	public void offset(int xOff, int yOff)	{

		for (int i = 0; i < add; i++)
		{
			rects[i].offset(xOff, yOff);
		}
	}

	/** Set this region to the specified rectangle, or to an empty
	 *  region if the rectangle has no area.
	 * @param rect the new rectangle of the region.
	 */
	public void setRectRgn( IntRect rect) 	{

		// A rectangle without area gives an empty region.
		if (rect.left >= rect.right || rect.top >= rect.bottom)
		{
			setRectCount(0);
		}
		else
		{
			setRectCount(1);
			rects[0].copy(rect);
		}
	}

	/** Compute the subtraction of a rectangular area from the region
	 */

	public void subtract( int left,  int top,  int right,  int bottom) 	{
		subtractRect(left, top, right, bottom, true);
	}

	public void subtract( Region tz) 	{

		for (int i = 0; i < tz.add; i++)
		{
			IntRect r = tz.rects[i];
			subtractRect(r.left, r.top, r.right, r.bottom, false);
		}
		mergeRects();
	}

	/** Compute the subtraction of a rectangle from the region
	 * @param rect the rectangle
	 */
	public void subtract( IntRect rect) 	{
		subtractRect(rect.left, rect.top, rect.right, rect.bottom, true);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/** Set the region to the symmetric difference of itself and the
	 * specified region.
	 * @param opReg the other region
	 */

	public void xor(Region opReg) 	{

		// A xor B is computed as (A union B) minus (A intersect B), using the shared scratch
		// region under its lock.
		synchronized (xorScratch) {
			xorScratch.copy(this);

			xorScratch.intersect(opReg);

			add(opReg);

			subtract(xorScratch);
		}
	}
	private void setRectCount(int newAdd) {

		int mx = rects.length;

		// The array only grows; existing entries are kept and new slots are filled with fresh
		// rectangles.
		if (newAdd > mx) {
			IntRect[] newRects =  new IntRect[newAdd];
			System.arraycopy(rects, 0, newRects, 0, mx);
			while (mx < newAdd)
				newRects[mx++] = new IntRect();
			rects = newRects;
		}
		add = newAdd;

	}
	private final void appendRect( IntRect rect) 	{
		IntRect r;

		// Appends at the end only when the order stays sorted: the region is empty, the new
		// rectangle lies at or below the last row, or it has the same band as the last row.
		// Otherwise it falls back to a full insert.
		if (add <= 0 || (r = rects[add - 1]).bottom <= rect.top ||
				(r.top == rect.top && r.bottom == rect.bottom))
		{
			setRectCount(add+1);
			rects[add-1].set(rect.left, rect.top, rect.right, rect.bottom);
		}
		else
		{
			addRect(rect.left, rect.top, rect.right, rect.bottom, false);
		}
	}

	/**
	 * Inserts while keeping rows sorted. A rectangle that spans several rows is clipped row by
	 * row, and the part below the current row is carried over to the next pass.
	 */
	protected void addRect( int  left,  int  top,  int  right,  int  bottom,  boolean bMerge) 	{
		int i, j, k, nn, t;
		IntRect r;
		boolean bNextRegion;
		int next_top = 0;
		int next_bot = 0;

		if (left >= right || top >= bottom)
			return;

		i = 0;

		for (;;)
		{
			if (i == add)
			{
				setRectCount(i+1);
				rects[i].set(left, top, right, bottom);
				break;
			}

			r = rects[i];
			if (r.bottom <= top)
			{
				i++;
				continue;
			}

			if (r.top >= bottom)
			{
				insertRectAt(left, top, right, bottom, i);
				break;
			}

			nn = rowSpan(i);

			if (r.top < top)
			{
				boolean bFound = false;

				for (j = 0; j < nn; j++)	{
					r = rects[i + j];

					// A rectangle in this row covers the whole width, so the covered part is
					// dropped by moving top down to that row's bottom.
					if (r.left <= left  && r.right >= right)
					{
						top = r.bottom;
						bFound = true;
						break;
					}
				}

				if (top >= bottom)
					break;
				if (bFound)
				{
					i += nn;
					continue;
				}
				else
				{
					// Splits the row at top so the new rectangle starts exactly on a row boundary.
					splitRects(i, nn, top); i += nn;
				}
			}
			else
			{
				if (top < r.top)
				{
					insertRectAt(left, top, right, r.top, i);
					i++;
					top = r.top;
				}
			}

			k = 0;

			if (rects[i].bottom > bottom)
			{
				splitRects(i, nn, bottom);
				bNextRegion = false;
			}
			else
			{
				if (bottom > rects[i].bottom) {
					bNextRegion = true;
					next_bot = bottom;
					next_top = rects[i].bottom;
					bottom = next_top;
				}
				else
				{
					bNextRegion = false;
				}
			}


			for (;;)
			{
				r = rects[i + k];

				if (r.right >= left)
				{
					if (r.left > right)
					{
						insertRectAt(left, top, right, bottom, i+k);
						i++;
						break;
					}

					if (left < r.left)
						r.left = left;

					if (right > r.right)
					{
						r.right = right;

						// After widening, absorbs the following rectangles in the row that now
						// touch or overlap.
						for (k++; k < nn; k++)	{
							if (rects[i+k].left > r.right)
								break;

							if (rects[i+k].right > r.right)
								r.right = rects[i+k].right;
							removeRectAt(i+k); k--;
							nn--;
						}
					}
					break;
				}

				k++;

				if (k >= nn)
				{
					insertRectAt(left, top, right, bottom, i+nn);
					i++;
					break;
				}
			}

			i += nn;

			if (!bNextRegion)
				break;
			top = next_top;
			bottom = next_bot;
		}
		if (bMerge)
			mergeRects();
	}

	/**
	 * Removes the area row by row; a row that straddles top or bottom is first split so that only
	 * its inner band is cut.
	 */
	protected void subtractRect( int left,  int top,  int right,  int bottom,  boolean bMerge) 	{
		int i, j, nn;
		IntRect r;
		boolean bHole;

		if (left >= right || top >= bottom)  return;

		int bot;

		for (i = 0; i < add; ) {
			bot = (r=rects[i]).bottom;

			if (r.top >= bottom) break;
			nn = rowSpan(i);

			if (bot <= top) {
				i += nn;
				continue;
			}

			bHole = false;

			for (j = 0; j < nn; j++)	{
				if ((r=rects[i + j]).left >= right) break;

				if (r.right <= left)	continue;

				if (!bHole)
				{
					if (r.top < top)
					{
						splitRects(i, nn, top);
						r = rects[(i += nn) + j];
					}

					if (bot > bottom)  splitRects(i, nn, bottom);
					top = r.bottom;
					bHole = true;
				}

				if (left <= r.left)  r.left = right;
				else  {
					if (right < r.right) {
						// The cut falls inside this rectangle, so the rectangle is split into a
						// left part and a right part.
						insertRect(r, i + j);
						rects[i + j].right = left;
						rects[i + j + 1].left = right;
						nn++;
						break; }
					else 	 r.right = left;
				}

				if (r.left >= r.right)
				{
					removeRectAt(i + j); nn--;
					if (nn == 0) break;
					else j--;
				}
			}
			i += nn;
		}
		if (bMerge)
			mergeRects();
	}

	/**
	 * Joins two vertically adjacent rows when they have the same count and the same left and right
	 * edges in every position.
	 */
	protected void mergeRects()  {
		if (add <= 1) return;
		int i= 0;
		int span = rowSpan(i);

		int nextSpan;
		int j;

		while (i + span < add) {


			nextSpan = rowSpan(i + span);

			if (span == nextSpan && rects[i].bottom == rects[i + span].top)  {

				for (j = 0; j < span; ) {
					if (rects[i + j].left != rects[i + span + j].left ||
							rects[i + j].right != rects[i + span + j].right)
						break;
					j++;
				}

				if (j == span) {
					j = span;
					while (--j >= 0)	rects[i+j].bottom = rects[i + span + j].bottom;
					removeRects(i + span, span);
					// Retries with the extended row, since the next row may also match.
					continue;
				}
			}
			i += span;
			span = nextSpan;
		}
	}

	private void insertRectAt( int left,  int top,  int right, int  bottom,  int idx) 	{
		setRectCount(add + 1);

		if (idx < add - 1)
		{
			IntRect r = rects[add-1];
			System.arraycopy(rects, idx, rects, idx+1, add-idx-1);
			// Reuses the spare rectangle at the end of the array instead of allocating a new one.
			rects[idx] = r;
		}
		rects[idx].set(left, top, right, bottom);
	}

	private final void insertRect( IntRect rect, int idx) {
		insertRectAt(rect.left, rect.top, rect.right, rect.bottom, idx);
	}

	private  void removeRectAt( int idx) 	{

		if (idx + 1 < add)
		{
			IntRect r = rects[idx];
			System.arraycopy(rects, idx+1, rects, idx, add-idx-1);
			rects[add - 1] = r;
		}
		add--;
	}

	private void removeRects( int idx,  int n) 	{

		if (n == 1)
			removeRectAt(idx);
		else
		{
			for (int i = idx + n; i < add; ) {
				rects[idx].copy(rects[i]);
				idx++;
				i++;
			}
			add -= n;
		}
	}

	private int rowSpan( int n) {
		int r = 0;
		int top = rects[n].top;

		do
		{
			n++;
			r++;
		}
		while (n < add  &&  top == rects[n].top);
		return r;
	}

	private void splitRects( int n,  int nn,  int nBreak) 	{

		setRectCount(add + nn);

		// Moves the later rows down by nn places and reuses the spare entries for the new band.
		if (add > n + 2 * nn)
		{
			IntRect[] r = new IntRect[nn];
			System.arraycopy(rects,  add - nn, r, 0, nn);
			System.arraycopy(rects, n + nn, rects, n + 2 * nn, add - (n + 2 * nn));
			System.arraycopy(r, 0, rects, n + nn, nn);
		}

		for (int i = 0; i < nn; i++)	{
			IntRect r = rects[n + i];
			IntRect p = r;
			r = rects[n + nn + i];
			r.copy(p);
			r.top = nBreak;
			// For example, splitting a row spanning 0 to 10 at 4 gives a row spanning 0 to 4 and a
			// row spanning 4 to 10.
			p.bottom = nBreak;
		}
	}
	/**
	 * Shared by all instances; only used while holding the lock on scratchRegion.
	 */
	private static final IntRect scratchRect = new IntRect();
	private static final Region scratchRegion = new Region();
	private static final Region xorScratch = new Region();
}
