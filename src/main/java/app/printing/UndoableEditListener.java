/*
 * Receives edits and clear requests from UndoableEditList, and answers whether it wants edits at
 * all.
 */
package app.printing;

public interface UndoableEditListener {
    void clearUndoableEdits();
    void undoableEditHappened(UndoableEdit undoableEdit);
    boolean wantsUndoableEdit();
}
