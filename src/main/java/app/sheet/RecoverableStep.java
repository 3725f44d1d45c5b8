package app.sheet;

import app.printing.UndoableEdit;

/**
 * <p>All recoverable steps must implement this interface.</p>
 */
public interface RecoverableStep extends UndoableEdit, StepRecovery {
    /**
     * <p>Invoked to save the old state before changes are applied.</p>
     */
    void saveStep();
    /**
     * <p>Invoked to roll back this step/recovery entry.</p>
     */
    void rollbackStep();
    /**
     * <p>Invoked to perform further cleanup after a swap error.</p>
     */
    void cleanupAfterSwapError();
}
