package app.printing;

/**
 * Contract for a reversible edit that can carry one linked secondary edit.
 */
public interface UndoableEdit {

    void die();

    String getPresentationName();

    void redo();

    void undo();

    void setSecondaryUndo(UndoableEdit undo);

    UndoableEdit getSecondaryUndo();
    
    public abstract class Wrapper {
        protected abstract void doUndoableEdit() throws Throwable;
    }
}
