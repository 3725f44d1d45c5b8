/*
 * Keeps a spatial index of anchored cell ranges on top of RTree by turning row and column numbers
 * into long bounds. Left and top are taken as is, and right and bottom are one past the cell, so
 * each cell covers a unit box. Every lookup and iterator overload converts its cells this way and
 * then forwards the bounds to the RTree. When the index is copied, each item is cloned through
 * Anchor, so stored items are expected to be Anchors.
 */
package app.sheet;

import app.richtext.HitSet;
import app.richtext.RTree;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class AnchorIndex extends RTree {
    HitSet  hits = new HitSet();

    public AnchorIndex()
    {
        super();
    }
    protected AnchorIndex(AnchorIndex core, CopyContext cio)
    {
        super(core, cio);
    }
    public ResettableCopyable newInstance(CopyContext cio)
{
        return new AnchorIndex(this, cio);
    }
        public void copy(ValueComparable in, CopyContext outcio)
            {
        super.copy(in, outcio);
    }
    protected RTree.Item cloneItem(RTree.Item core, CopyContext outcio)
{
        // Every item is cast to Anchor, so cloning an index that holds any other RTree.Item type
        // throws ClassCastException.
        return(((Anchor)core).getClonedAnchor(outcio));
    }
         public static interface Item extends RTree.Item {
        public CellRange2 getRangeDirect();
    }

        public static long makeLeft(int col){ return(col + 0); }
        public static long makeTop(int row){ return(row + 0); }
        /**
         * The column is widened to long before adding 1, so column Integer.MAX_VALUE gives
         * 2147483648 instead of overflowing to a negative int.
         */
        public static long makeRight(int col){ return(((long)col) + 1L); }
        public static long makeBottom(int row){ return(((long)row) + 1L); }
    /**
     * Looks up a single cell as a unit box: row 5, column 2 becomes left 2, top 5, right 3, bottom
     * 6.
     */
    public RTree.Item findItem(int row, int col, RTree.Item.EType storage_direction)
{
        return(findItem(
            makeLeft(col), makeTop(row), makeRight(col), makeBottom(row),
                storage_direction));
    }
   /**
    * Converts the area's corner cells so the box spans from row1/col1 up to one past row2/col2,
    * which includes the last row and column.
    */
   public RTree.Item findItem(CellArea r, RTree.Item.EType type)
    {
        return(findItem(
                makeLeft(r.getCol1()), makeTop(r.getRow1()),
                makeRight(r.getCol2()), makeBottom(r.getRow2()),
                type));
    }
        public RTree.Item findItem(
        int row1, int col1, int row2, int col2, RTree.Item.EType type)
{
        return(findItem(
            makeLeft(col1), makeTop(row1), makeRight(col2), makeBottom(row2),
                type));
    }
    public Iterator getIterator(RTree.Item.EType type, CellArea r)
        {
        return(getIterator(type,
            makeLeft(r.getCol1()), makeTop(r.getRow1()),
            makeRight(r.getCol2()), makeBottom(r.getRow2())));
    }
    /**
     * The second area is converted the same way and passed as a second set of bounds after the
     * area being searched.
     */
    public Iterator getIterator(RTree.Item.EType type, CellArea r, CellArea screen)
            {
        return(getIterator(type,
            makeLeft(r.getCol1()), makeTop(r.getRow1()),
                makeRight(r.getCol2()), makeBottom(r.getRow2()),
            makeLeft(screen.getCol1()), makeTop(screen.getRow1()),
            makeRight(screen.getCol2()), makeBottom(screen.getRow2())));
        }
     public Iterator getIterator(RTree.Item.EType type, int row1, int col1, int row2, int col2)
{
        return(getIterator(type,
            makeLeft(col1), makeTop(row1), makeRight(col2), makeBottom(row2)));
    }

    /**
     * A null anchor is ignored, so callers may pass the result of a failed lookup directly.
     */
    public static void clearAnchorHits(Anchor item)
    {
        if (item != null)
            item.clearHits();
    }
}
