/*
 * Records an undoable workbook edit by keeping a full copy of the book taken when the edit is
 * built. Both undo and redo lock the book and swap its live state with that copy, so each call
 * reverses the one before. The saved view state and an optional step recorder are swapped together
 * with the book. A secondary edit is run before the swap on redo and after it on undo. Static
 * factories take a name, either given directly or looked up from resources, and return one of four
 * concrete edit types.
 */
package app.sheet;

import sheet.core.SheetResources;
import app.printing.UndoableEdit;

public abstract class EditAction extends BookListener.Adapter implements UndoableEdit, StepRecovery {
    /**
     * Holds the state that the next swap will restore: the state at construction at first, then
     * whichever state the most recent swap replaced.
     */
    Workbook    snapshot;                   
    Workbook    book;
    CellRange3  forward;
    Object      viewState;
    private boolean     disposed;
    private UndoableEdit    secondaryUndo;
    String      presentationName;
    SheetView   context;
    RecoverableStep stepRecorder;

    /**
     * The selection is read before copyState runs, because copyState uses forward as the undo info
     * for the copy.
     */
    protected EditAction(SheetView sg, String name)
            {
        context = sg;
        presentationName = name;
        book = context.getBook();
        forward = context.getSelectedRange(null);

        book.addBookListener(this);
        snapshot = new Workbook(book.getGroup(), true);
        copyState(snapshot, book, false);
        viewState = context.saveViewState(book.getNullCopyInfo());
    }

    /**
     * Returns one of two copy-type codes, chosen by whether the copy is the restore into the live
     * book (true) or a capture of it (false).
     */
    protected short undoType(boolean bUndoable)
    {
        return( bUndoable ?
            (short) 16385 :
            (short) -32767 );
    }
    protected void copyState(Workbook out, Workbook core, boolean bUndoable)
    {
        CopyOptions cio = new CopyOptions();
        cio.setUndoInfo(forward);
        cio.setCopyType(undoType(bUndoable));
        out.copy(core, cio);
    }
    // Swaps the book's current state with the stored snapshot, together with the saved view state.
    protected void cleanupAfterSwapError()
    {
        try
        {
            // The recorder saves its step before the live state is captured, so its own state is
            // swapped in step with the book.
            if (stepRecorder != null)
                stepRecorder.saveStep();
            Object newViewState = (context == null) ? null : context.saveViewState(book.getNullCopyInfo());
            // Copies the current state into a fresh workbook, which becomes the new snapshot so
            // that the next call swaps back.
            Workbook proof = new Workbook(book.getGroup(), true);
            copyState(proof, book, false);

            if (stepRecorder != null)
                stepRecorder.rollbackStep();    
                    // The old snapshot is written into the live book as the undoable copy type,
                    // and its group is released before the snapshot is replaced.
                    copyState(book, snapshot, true);    
                    snapshot.quitGroup();                   
            snapshot = proof;                   
            // The view is restored only when a view state could be saved, meaning a view exists;
            // the current view state is then kept for the next swap.
            if (newViewState != null)
            {
                context.restoreViewState(viewState, book.getNullCopyInfo());
                viewState = newViewState;
            }
        }
        catch (RuntimeException e)
        {
            // On failure the recorder cleans up its half-finished swap, and the exception is
            // rethrown unchanged.
            if (stepRecorder != null)
                stepRecorder.cleanupAfterSwapError();
            throw e;
        }
        catch (Error e)
        {
            if (stepRecorder != null)
                stepRecorder.cleanupAfterSwapError();
            throw e;
        }
    }
        /**
         * The disposed flag makes repeated calls do nothing, so the listener is removed and the
         * snapshot group is released at most once.
         */
        public void die()
            {
        if (!disposed)
        {
            disposed = true;
            if (stepRecorder != null)
                stepRecorder.die();
            book.removeBookListener(this);
            snapshot.quitGroup();
        }
    }
    public String getPresentationName()
    {
        return presentationName;
    }
        /**
         * The lock is released on both the success path and the failure path. A checked exception
         * is wrapped in a RuntimeException, while unchecked ones are rethrown as they are.
         */
        public void redo()
            {
        try
        {
            book.getLock();
            if (secondaryUndo != null)
                secondaryUndo.redo();
            cleanupAfterSwapError();
        }
        catch (Exception e)
        {
            book.releaseLock();
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new RuntimeException(e);
        }
        book.releaseLock();
    }
        public void undo()
            {
        try
        {
            book.getLock();
            cleanupAfterSwapError();
            if (secondaryUndo != null)
                secondaryUndo.undo();
        }
        catch (Exception e)
        {
            book.releaseLock();
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new RuntimeException(e);
        }
        book.releaseLock();
    }
    public void setSecondaryUndo(UndoableEdit edit)
    {
        secondaryUndo = edit;
    }
    public UndoableEdit getSecondaryUndo()
    {
        return secondaryUndo;
    }
	public void visitAllFormulas(boolean wholeTree, boolean referencesOnly, boolean bSerialSafe, short visitCondition) throws InterruptedException
    {
        // Only the snapshot is visited here, not the live book; the recorder then gets the same
        // arguments.
        snapshot.visitAllFormulas(wholeTree, referencesOnly, null, true, false, bSerialSafe, visitCondition);
        if (stepRecorder != null)
            stepRecorder.visitAllFormulas(wholeTree, referencesOnly, bSerialSafe, visitCondition);
    }
    public static EditAction getGlobalEdit(SheetView context, int id)
    {
        // The resource id is looked up as a string in the view group's resource table 0.
        String s = SheetResources.getResources(context.getGroup(), 0).getString(id);
        return getGlobalEdit(context, s);
    }
    public static EditAction getGlobalEdit(SheetView context, String s)
    {
        return(new BookUndoEdit(context, s));
    }
    public static EditAction getRegionEdit(SheetView context, int id)
    {
        String s = SheetResources.getResources(context.getGroup(), 0).getString(id);
        return getRegionEdit(context, s);
    }
    public static EditAction getRegionEdit(SheetView context, String s)
    {
        return(new PlainSheetEditor(context, s));
    }
    public static EditAction getSheetEdit(SheetView context, int id)
    {
        String s = SheetResources.getResources(context.getGroup(), 0).getString(id);
        return getSheetEdit(context, s);
    }
    public static EditAction getSheetEdit(SheetView context, String s)
    {
        return(new UndoableSheetEditor(context, s));
    }
        public static EditAction getNonCellEdit(SheetView context, int id, boolean contextAgnostic)
            {
        String s = SheetResources.getResources(context.getGroup(), 0).getString(id);
        return getNonCellEdit(context, s, contextAgnostic);
    }
    public static EditAction getNonCellEdit(SheetView context, String s, boolean contextAgnostic)
    {
        return(new UndoableSheetEdit(context, s, contextAgnostic));
    }
}
