/*
 * Places an object in a SharedContext group and forwards every lock call to that group. getLock
 * and rewindLock retry until the group they locked is still the object's group afterwards, because
 * the group field can be replaced through setGroup while a lock is awaited. The copy constructor
 * maps the source's group through the copy context and joins the mapped group.
 */
package app.printing;

import sheet.core.CopyContext;
import sheet.core.CopyHintedObject;
import sheet.core.Groupable;
import sheet.core.ObjectCopier;
import sheet.core.SharedContext;
import sheet.core.TrialChecker;

public class GroupMember extends CopyHintedObject implements Font, Groupable {
    private SharedContext group;

    public GroupMember() {
        TrialChecker.checkTrial();
    }

    protected GroupMember(GroupMember other, CopyContext copyInfo) {
        super(other, copyInfo);
        // A null mapped group means the copy joins no group and group stays null, so the lock
        // methods would throw NullPointerException until a group is set.
        SharedContext group = (SharedContext)ObjectCopier.getDstCopy(other.group, copyInfo);
        if (group != null) {
            joinGroup(group);
        }
    }

    public SharedContext getGroup() {
        return group;
    }

    /**
     * Example: the member is in group A, blocks on A's lock, and meanwhile is moved to group B;
     * the identity check fails, A is released, and the loop locks B instead.
     */
    public void getLock() {
        for (;;) {
            SharedContext group = this.getGroup();
            group.getLock();
            if (group == this.getGroup()) {
                return;
            }
            group.releaseLock();
        }
    }

    public boolean hasLock() {
        return this.getGroup().hasLock();
    }

    public void joinGroup(SharedContext group) {
        // A null argument makes a fresh group, and the lock brackets add. This method never writes
        // the group field itself.
        if (group == null) group = new SharedContext();
        group.getLock();
        group.add(this);
        group.releaseLock();
    }

    public void quitGroup() {
        group.remove(this);
    }

    public void releaseLock() {
        this.getGroup().releaseLock();
    }

    public void rewindLock(int lockCount) {
        for (;;) {
            SharedContext group = this.getGroup();
            group.rewindLock(lockCount);
            if (group == this.getGroup()) {
                return;
            }
            // On a mismatch the rewind on the stale group is undone before retrying with the
            // current group.
            group.unwindLock();
        }
    }

    public void setGroup(SharedContext parent) {
        this.group = parent;
    }

    public int unwindLock() {
        return this.getGroup().unwindLock();
    }
}
