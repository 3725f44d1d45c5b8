/*
 * Anchor of kind eMergedCell covering a rectangle of a sheet. Copies go to the destination sheet
 * on cross-sheet copies and stay on the owner otherwise. Copying and deletion with cells require
 * both the base rule and a specific flag bit. Any partial change to the range is rejected with a
 * SheetEditException.
 */
package app.sheet;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;

public class MergedRange extends AnchorBase
{
    public MergedRange(Sheet pd, int row1, int col1, int row2, int col2)
    {
        super(pd, row1, col1, row2, col2, eMergedCell, 60);
    }

    /**
     * Keeps the same coordinates; only the owning sheet changes for a copy between sheets.
     */
    public ResettableCopyable newInstance(CopyContext copyContext)
    {
        CopyOptions copyOptions = (CopyOptions)copyContext;
        Sheet dstSheet;
        if(copyOptions.isCopyBetweenSheets())
            dstSheet = copyOptions.getDstSheet();
        else
            dstSheet = getOwner();
        return new MergedRange(dstSheet,getRow1(), getCol1(), getRow2(),getCol2());
    }

    /**
     * Needs bit 4 of the copy flags in addition to the base condition.
     */
    public boolean copiesWithCells(short copyFlags)
    {
        return super.copiesWithCells(copyFlags) && ((copyFlags & 4) != 0);
    }

    public boolean diesWithCells(short killFlags)
    {
        return super.diesWithCells(killFlags) && (killFlags & 1) != 0;
    }

    /**
     * Always throws, so any edit that would split a merged range fails.
     */
    public void checkPartialChange(Anchor.Params cp) throws SheetEditException
    {
        throw new SheetEditException(SheetEditException.ePartialMergedCell);
    }
}
