/*
 * Fans undo notifications out to registered listeners, always walking them from the last added to
 * the first.
 */
package app.printing;

import sheet.core.DstCopyable;

import java.util.Vector;

public class UndoableEditList extends DstCopyable {
    private Vector listeners = new Vector();
    
    public void addUndoableEditListener(UndoableEditListener listener) {
        // Duplicates are not filtered, so a listener added twice is notified twice.
        listeners.addElement(listener);
    }
    
    public void clearUndoableEdits() {
        for (int i = listeners.size(); i-- > 0; ) ((UndoableEditListener)listeners.elementAt(i)).clearUndoableEdits();
    }
    
    public void fireUndoableEdit(UndoableEdit edit) {
        // A null edit is dropped before any listener is called.
        if (edit == null) return;
        for (int i = listeners.size(); i-- > 0; ) ((UndoableEditListener)listeners.elementAt(i)).undoableEditHappened(edit);
    }
    
    public boolean wantsUndoableEdit() {
        // Returns true as soon as any listener wants edits; with no listeners the answer is false.
        for (int i = listeners.size(); i-- > 0; ) if (((UndoableEditListener)listeners.elementAt(i)).wantsUndoableEdit()) return true;
        return false;
    }
}
