package app.printing;

import sheet.core.SharedContext;

/**
 * Lock operations on the shared group an object belongs to; unwindLock returns an int that
 * rewindLock accepts.
 */
public interface GroupLock {
    SharedContext getGroup();
    void getLock();
    boolean hasLock();
    void releaseLock();
    void rewindLock(int i);
    int unwindLock();
}
