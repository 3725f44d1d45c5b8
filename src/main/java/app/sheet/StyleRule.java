/*
 * List of a workbook's cell formats in which index 15 is bound to a reusable scratch format, and
 * each format caches its merge and lock variants.
 */
package app.sheet;

public class StyleRule extends sheet.core.CopyableList
{

    @Override
    protected sheet.core.ResettableCopyable newCopy(sheet.core.CopyContext ci_)
    {
        CopyOptions ci = (CopyOptions) ci_;

        // For undo or cross-book copies of the source book's list, the new list belongs to the
        // destination book; otherwise it keeps this book.
        return new StyleRule((ci.isUndo() || ci.isCopyBetweenBooks()) && book == ci.getSrcBook() ? ci.getDstBook() : book);
    }

    @Override
    protected void copyStateFrom(sheet.core.ValueComparable rhs_, sheet.core.CopyContext ci_, boolean deepCopy)
    {
        super.copyStateFrom(rhs_, ci_, deepCopy);
        if (!deepCopy)
            return;

        StyleRule rhs = (StyleRule) rhs_;

        // Points scratch at the element with the same index as the source's scratch; if the
        // source's scratch is not in its list, this list keeps its own.
        int indx = rhs.find(rhs.scratch);
        if (indx >= 0 && indx < getSize())
            scratch = (CellFormat) getObject(indx);
    }


    StyleRule (Workbook book_)
    {
        super(CellFormat.class);
        book = book_;
    }

    @Override
    protected void setElements(Object[] e)
    {
        super.setElements(e);
        formats = (CellFormat[])e;
    }

    final CellFormat getScratch()
    {
        return scratch;
    }

    public void setFormat(int indx, CellFormat f)
    {
        setFormat(indx, f, book.getNullCopyInfo());
    }

    public void setFormat(int indx, CellFormat f, sheet.core.CopyContext ci)
    {
        // Index 15 holds the scratch object: f's contents are copied into it and the scratch is
        // stored. If the copy throws, f itself is stored.
        if (indx == 0x0f)
        {
            // Hooked up to the scratch format, so replace by the scratch.
            try {
                scratch.copy(f, ci);
                f = scratch;
            }
            catch (Throwable e) { }
        }
        super.setObject(indx, f);
    }

    @Override
    public int add(Object f)
    {
        // A list of size 15 gives the new element index 15, so the same scratch substitution
        // applies.
        if (getSize() == 0x0F)
        {
            // Attempt to add the scratch format, so copy the scratch.
            try {
                scratch.copy((sheet.core.ValueComparable) f, book.getNullCopyInfo());
                f = scratch;
            }
            catch (Throwable e) { }
        }
        return super.add(f);
    }

    final CellFormat getFormat(int indx)
    {
        return formats[indx];
    }

    final CellFormat getFormatSafe(int indx)
    {
        // An index with bit 0x8000 set reads format 0; for example, 0x8003 returns formats[0].
        return formats[(indx & 0x8000) == 0 ? indx : 0];
    }

    final CellFormat getMergeCellsVariant(CellFormat f, boolean merge)
    {
        if (f.m_bMergeCells == merge)
            return f;

        CellFormat var = f.cachedCopy;
        // One cache slot is enough, since the wanted variant always has the opposite merge value
        // to f.
        if (var == null)
        {
            CellFormat f2 = (CellFormat) f.clone(book.getNullCopyInfo());
            f2.m_bMergeCells = merge;
            f.cachedCopy = var = (CellFormat) makeNew(f2);
        }
        return var;
    }

    /** An equal copy of f that is not a list member, so it never shares identity with f. */
    final CellFormat derive(CellFormat f)
    {
        return (CellFormat) f.clone(book.getNullCopyInfo());
    }

    final CellFormat getLockedVariant(CellFormat f)
    {
        if (!f.m_bLocked)
            return f;

        CellFormat var = f.cachedSourceCopy;
        if (var == null)
        {
            CellFormat f2 = (CellFormat) f.clone(book.getNullCopyInfo());
            f2.m_bLocked = false;
            f.cachedSourceCopy = var = (CellFormat) makeNew(f2);
        }
        return var;
    }

    @Override
    public void compact(int mask)
    {
        super.compact(mask);
        // Cached variants are dropped on each remaining format after compaction, so later requests
        // rebuild them.
        for (int indx = getSize() ; indx-- > 0 ; )
        {
            CellFormat f = formats[indx];
            f.cachedSourceCopy = null;
            f.cachedCopy = null;
        }
    }

    CellFormat[] formats;
    CellFormat scratch = new CellFormat();
    Workbook book;
}
