package app.printing;

/**
 * The model a view shows: a member of a shared group whose lock guards every read and change.
 */
public interface Font {
    /**
     * Each getLock is matched by a releaseLock once the read or change is done.
     */
    public void getLock();

    public boolean hasLock();

    public void releaseLock();
}
