/*
 * A cell range anchored to a sheet that keeps itself registered in its owner's anchor tree
 * (owner.m_anchors) while its bounds change. Each bound-changing method reads onSheet, takes the
 * anchor out of the tree, changes the range through CellRange2, and puts it back only if it was
 * there, so the tree holds it under its current bounds. onSheet is kept by the tree callbacks
 * rtOnAdd and rtOnRemove. dead marks an anchor deleted without its data or replaced by fragments.
 * startFragment and finishFragment run as a pair: the first swaps the anchor for pieces, the
 * second swaps the pieces for the anchors they report.
 */
package app.sheet;

import app.richtext.RTree;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class AnchorBase extends CellRange2 implements Anchor
{

    /**
     * Sheet whose anchor tree this anchor is inserted into and removed from; the copy constructor
     * maps it to the destination copy.
     */
    private final Sheet owner;
    private final Anchor.EAnchorType anchorType;
    /**
     * Bit set read by the behaviour queries below; a clear bit turns the behaviour on, except
     * 0x100, which turns fragmenting on when set.
     */
    private final int behaviorFlags;

    private transient boolean trackingEnabled;
    /**
     * Guards deleteAnchor against re-entry while a removal is already in progress.
     */
    private transient boolean deleting;
    /**
     * Link to the next anchor in a hit chain, unlinked again by clearHits.
     */
    private transient Anchor nextHit;
    /**
     * Pieces built by startFragment, held until finishFragment sets this back to null.
     */
    private transient Array fragments;
    /**
     * True once the anchor is deleted without keeping data or replaced by fragments; deleteAnchor
     * ignores dead anchors, and insertAnchor clears the flag.
     */
    private transient boolean dead;

    /**
     * Whether the anchor is in the owner's anchor tree; unlike the fields above it is not
     * transient, so Java serialization keeps it.
     */
    private boolean onSheet;

    /**
     * Remaps the owner to its copy in ctx and keeps type and flags; onSheet, dead and the other
     * flags start at their defaults.
     */
    protected AnchorBase(AnchorBase other, CopyContext ctx)
    {
        super(other, ctx);

        owner = (Sheet)CopyUtil.getDstCopy(other.owner, ctx);
        anchorType = other.anchorType;
        behaviorFlags = other.behaviorFlags;
    }

    /**
     * The new anchor is not on the sheet yet; it joins the owner's tree only through insertAnchor.
     */
    public AnchorBase(Sheet owner, int row1, int col1, int row2, int col2, EAnchorType type,
                  int flags)
    {
        super(row1, col1, row2, col2);
        this.owner = owner;
        anchorType = type;
        behaviorFlags = flags;
        trackingEnabled = true;

        onSheet = false;
        deleting = false;
    }

    @Override
    public void copy(ValueComparable src, CopyContext ctx)
    {
        super.copy(src, ctx);

        AnchorBase other = (AnchorBase)src;
        // Only undo copies bring over onSheet; on rollback an anchor restored as on-sheet is also
        // made alive again, so later deleteAnchor calls are not skipped.
        if (ctx.isUndo()) {

            onSheet = other.onSheet;
            if (ctx.isUndoRollback() && onSheet)
                dead = false;
        }
    }

    protected Sheet getOwner()
    {
        return owner;
    }

    @Override
    public RTree.Item.EType rtGetType()
    {
        return anchorType;
    }

    public EAnchorType getType()
    {
        return anchorType;
    }

    /**
     * onSheet is read before deleteAnchor because removal from the tree can clear it through
     * rtOnRemove; the saved value decides whether to reinsert.
     */
    public void init(CellRange2 src)
    {
        trackingEnabled = false;
        boolean wasOnSheet = onSheet;
        if (onSheet)
            deleteAnchor(owner, true);
        super.copy(src);
        if (wasOnSheet)
            insertAnchor(owner, true);
        trackingEnabled = true;
    }

    @Override
    public void copy(CellRange2 src)
    {
        // Routes plain range copies through init, so the tree follows the new bounds.
        init(src);
    }

    @Override
    public ResettableCopyable newInstance(CopyContext ctx)
    {
        return new AnchorBase(this, ctx);
    }

    public Anchor getClonedAnchor(CopyContext ctx)
    {
        return (Anchor)clone(ctx);
    }

    public Anchor cloneAtOffset(CopyContext ctx, int deltaRow, int deltaCol)
    {
        // Only the clone is shifted; this anchor keeps its range.
        Anchor other = (Anchor)clone(ctx);
        other.offset(deltaRow, deltaCol);
        return other;
    }

    public Bounded getCellDecoration()
    {
        return null;
    }

    public Anchor replicate(Orientation o, boolean copyCells)
    {
        return null;
    }

    protected void onInserted()
    {
    }

    protected void onDeleted()
    {
    }

    /**
     * No fragments in this base; a fragmenting subclass returns its pieces for the given area
     * here.
     */
    protected Array createFragments(int row1, int col1, int row2, int col2)
    {
        return null;
    }

    /**
     * Anchor a live piece stands for when finishFragment collects results; none in this base.
     */
    protected Anchor getFragmentAnchor()
    {
        return null;
    }

    public boolean isOnSheet()
    {
        return onSheet;
    }

    public boolean isDead()
    {
        return dead;
    }

    @Override
    public void rtOnAdd(RTree tree)
    {
        super.rtOnAdd(tree);
        // Only the owner's anchor tree counts; adding the anchor to any other tree leaves onSheet
        // as it was.
        if (tree == owner.m_anchors)
            onSheet = true;
    }

    @Override
    public void rtOnRemove(RTree tree)
    {
        super.rtOnRemove(tree);
        if (tree == owner.m_anchors)
            onSheet = false;
    }

    /**
     * Shifts both corners by the deltas through super.add, with the same remove and reinsert
     * around the change.
     */
    public void offset(int deltaRow, int deltaCol)
    {
        trackingEnabled = false;
        boolean wasOnSheet = this.onSheet;
        if (this.onSheet)
            deleteAnchor(this.owner, true);
        super.add(deltaRow, deltaCol);
        if (wasOnSheet)
            insertAnchor(this.owner, true);
        trackingEnabled = true;
    }

    /**
     * Moves only the bottom-right corner: rows 2..4 with addSize(1, 0) become rows 2..5, top-left
     * unchanged.
     */
    public void addSize(int deltaRow, int deltaCol)
    {
        trackingEnabled = false;
        boolean wasOnSheet = onSheet;
        if (onSheet)
            deleteAnchor(owner, true);
        setRow2(getRow2() + deltaRow);
        setCol2(getCol2() + deltaCol);
        if (wasOnSheet)
            insertAnchor(owner, true);
        trackingEnabled = true;
    }

    /**
     * Each crop method moves one edge to the given index, keeping the tree in step the same way as
     * init.
     */
    public void cropTop(int row1)
    {
        trackingEnabled = false;
        boolean wasOnSheet = onSheet;
        if (onSheet)
            deleteAnchor(owner, true);
        setRow1(row1);
        if (wasOnSheet)
            insertAnchor(owner, true);
        trackingEnabled = true;
    }

    public void cropLeft(int col1)
    {
        trackingEnabled = false;
        boolean wasOnSheet = onSheet;
        if (onSheet)
            deleteAnchor(owner, true);
        setCol1(col1);
        if (wasOnSheet)
            insertAnchor(owner, true);
        trackingEnabled = true;
    }

    public void cropBottom(int row2)
    {
        trackingEnabled = false;
        boolean wasOnSheet = onSheet;
        if (onSheet)
            deleteAnchor(owner, true);
        setRow2(row2);
        if (wasOnSheet)
            insertAnchor(owner, true);
        trackingEnabled = true;
    }

    public void cropRight(int col2)
    {
        trackingEnabled = false;
        boolean wasOnSheet = onSheet;
        if (onSheet)
            deleteAnchor(owner, true);
        setCol2(col2);
        if (wasOnSheet)
            insertAnchor(owner, true);
        trackingEnabled = true;
    }

    @Override
    public void set(int row1, int col1, int row2, int col2)
    {
        trackingEnabled = false;
        boolean wasOnSheet = onSheet;
        if (onSheet)
            deleteAnchor(owner, true);
        super.set(row1, col1, row2, col2);
        if (wasOnSheet)
            insertAnchor(owner, true);
        trackingEnabled = true;
    }

    /**
     * The single-cell form delegates to the four-argument set, so it also removes and reinserts.
     */
    @Override
    public void set(int row, int col)
    {
        set(row, col, row, col);
    }

    /**
     * Grows the range to cover other, with the same remove and reinsert.
     */
    @Override
    public void union(CellArea other)
    {
        trackingEnabled = false;
        boolean wasOnSheet = onSheet;
        if (onSheet)
            deleteAnchor(owner, true);
        super.union(other);
        if (wasOnSheet)
            insertAnchor(owner, true);
        trackingEnabled = true;
    }

    /**
     * Removes this anchor with its data kept, marks it dead so later deleteAnchor calls skip it,
     * builds the pieces for the given area, and inserts each piece only if this anchor was on the
     * sheet.
     */
    public final void startFragment(int row1, int col1, int row2, int col2)
    {
        boolean wasOnSheet = onSheet;
        if (onSheet)
            deleteAnchor(owner, true);

        dead = true;
        fragments = createFragments(row1, col1, row2, col2);

        if (wasOnSheet)
        {
            // Walks indices from the end down to zero; with three pieces it visits 2, 1, 0.
            for (int idx = fragments.getSize(); idx-->0;)
                ((Anchor)fragments.get(idx)).insertAnchor(owner, true);
        }
    }

    /**
     * Reads the pieces left by startFragment in three passes: remove each piece still on the
     * sheet, collect the distinct anchors reported by live pieces, then, only if a piece was
     * removed, insert those not already on the sheet.
     */
    public void finishFragment()
    {
        boolean hasDeleted = false;
        
        for (int idx = fragments.getSize(); idx-->0;)
        {
            AnchorBase frag = (AnchorBase)fragments.get(idx);

            if (frag.onSheet)
            {
                frag.deleteAnchor(owner, true);
                hasDeleted = true;
            }
        }
        
        Array newAnchors = new Array();
        
        for (int idx = fragments.getSize(); idx-->0;)
        {
            AnchorBase frag = (AnchorBase)fragments.get(idx);

            if (!frag.dead)
            {
                // Dead pieces are skipped; the find check keeps each reported anchor once even
                // when several pieces return the same one.
                Anchor fragAnchor = frag.getFragmentAnchor();
                
                if (fragAnchor != null && newAnchors.find(fragAnchor) == -1)
                    newAnchors.add(fragAnchor);
            }
        }

        // When no piece was on the sheet, nothing is inserted.
        if (hasDeleted)
        {
            for (int idx = newAnchors.getSize(); idx-->0;)
            {
                AnchorBase frag = (AnchorBase)newAnchors.get(idx);

                if (!frag.onSheet)
                    frag.insertAnchor(owner, true);
            }
        }
        
        fragments = null;
    }

    /**
     * Returns false here, and fixup below does nothing.
     */
    public boolean prepareForFixup(boolean remove, boolean rows, int lowIdx, int incr)
    {
        return false;
    }

    public void fixup(boolean remove, boolean rows, int lowIdx, int incr)
    {

    }

    /**
     * Example: flags 0x3 make movesWithCells and sizesWithCells false while the other bit queries
     * stay true. The rows, dx, dying and orientation arguments are ignored in this base.
     */
    public boolean movesWithCells()
    {
        return (behaviorFlags & 0x1) == 0;
    }
    
    public boolean sizesWithCells(boolean rows)
    {
        return (behaviorFlags & 0x2) == 0;
    }

    public boolean sizesWithPrepend(boolean rows)
    {
        return (behaviorFlags & 0x4) == 0;
    }
        
    public boolean sizesWithAppend(boolean rows)
    {
        return (behaviorFlags & 0x8) == 0;
    }
            
    public boolean prependsByDefault(boolean rows)
    {
        return (behaviorFlags & 0x10) == 0;
    }

    public boolean appendsByDefault(boolean rows)
    {
        return (behaviorFlags & 0x20) == 0;
    }

    public boolean copiesWithCells(short dx)
    {
        return (behaviorFlags & 0x40) == 0;
    }
    
    public boolean floatsOverCells()
    {
        return false;
    }
    
    public boolean diesWithCells(short dying)
    {
        return (behaviorFlags & 0x80) == 0;
    }

    /**
     * Opposite sense to the others: fragmenting is on only when bit 0x100 is set.
     */
    public boolean fragmentOnPartialChange()
    {
        return (behaviorFlags & 0x100) != 0;
    }
    
    public boolean replicatesWithCells(Orientation orientation)
    {
        return false;
    }

    public boolean isProtected()
    {
        return false;
    }

    /**
     * The check methods throw nothing here, so every change passes.
     */
    public void checkMove(Params params) throws SheetException
    {
    }

    public void checkSize(Params params) throws SheetException
    {
    }

    public void checkCopy(Params params) throws SheetException
    {
    }

    public void checkDie(Params params) throws SheetException
    {
    }

    public void checkPartialChange(Params params) throws SheetEditException
    {
    }

    public void checkShear(Params params) throws SheetException
    {
    }

    public void checkEditCut(Params params) throws SheetException
    {
    }

    public void checkEditCopy(Params params) throws SheetException
    {
    }

    public void checkReplicate(Params params) throws SheetException
    {
    }

    /**
     * Each node's successor is read before its link is cleared, then this anchor's own link is
     * dropped.
     */
    public final void clearHits()
    {
        Anchor tmp;
        for (Anchor other = nextHit; other != null; other = tmp)
        {
            tmp = other.getNextHit();
            other.setNextHit(null);
        }
        nextHit = null;
    }

    /**
     * A self-link is ignored; any other value, null included, replaces the link.
     */
    public void setNextHit(Anchor nextHit)
    {
        if (nextHit != this)
            this.nextHit = nextHit;
    }

    public Anchor getNextHit()
    {
        return this.nextHit;
    }

    /**
     * Clears dead and adds the anchor to the given sheet's tree; the onInserted hook runs only
     * when the flag is true.
     */
    public void insertAnchor(Sheet sheet, boolean deleteData)
    {
        dead = false;
        insertAnchorDirect(sheet);
        if (deleteData)
            onInserted();
    }

    /**
     * Does nothing for a dead anchor or while a removal is underway. With keepData false,
     * onDeleted runs and the anchor is marked dead before it leaves the tree; with true it stays
     * alive, so the bound-changing methods can put it back.
     */
    public void deleteAnchor(Sheet sheet, boolean keepData)
    {
        if (isDead())
            return;
        else if (deleting)
            return;
        else
        {
            deleting = true;
            if (!keepData)
            {
                onDeleted();
                dead = true;
            }
            deleteAnchorDirect(sheet);
            deleting = false;
        }
    }

    public void insertAnchorDirect(Sheet sheet)
    {
        sheet.m_anchors.insert(this);
    }

    public void deleteAnchorDirect(Sheet sheet)
    {
        owner.m_anchors.delete(this);
    }

}
