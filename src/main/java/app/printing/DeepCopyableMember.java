/*
 * Routes every copy and dispose hook of GroupMember through a single applyStrategy call tagged
 * with a MethodStrategy, so a subclass can override applyStrategy alone and branch on the phase.
 * The hooks here are final. The base applyStrategy falls back to GroupMember behaviour for the
 * copy, set-dst-copy and dispose phases. For a trial destination copy, control passes to the
 * destination's applyStrategy, which calls back into the source's copyBase, so the superclass work
 * still runs.
 */
package app.printing;

import sheet.core.CopyContext;
import sheet.core.DstCopyable2;
import sheet.core.MethodStrategy;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class DeepCopyableMember extends GroupMember implements ViewParent {
    public DeepCopyableMember() {}

    protected DeepCopyableMember(DeepCopyableMember other, CopyContext copyInfo) {
        super(other, copyInfo);
    }

    @Override
    protected final ResettableCopyable sharedNewInstance(CopyContext copyInfo) {
        // The shell comes from newInstanceShell, which a subclass may override to build its own
        // type; the cast requires it to return a DeepCopyableMember.
        DeepCopyableMember result = (DeepCopyableMember)newInstanceShell(copyInfo);
        result.applyStrategy(this, copyInfo, MethodStrategy.getNewInstanceMethodStrategy());
        return result;
    }

    protected ResettableCopyable newInstanceShell(CopyContext copyInfo) {
        return super.sharedNewInstance(copyInfo);
    }

    @Override
    protected final void initDstCopy(DstCopyable2 modelBoolean, CopyContext result, boolean trial) {
        // Here the destination dispatches, with this object as the source, so an override on the
        // destination sees the set-dst-copy phase before copyBase reaches the superclass.
        if (trial && modelBoolean !=null) {
            ((DeepCopyableMember)modelBoolean).applyStrategy(this, result, MethodStrategy.getSetDstCopyMethodStrategy());
        } else {
            super.initDstCopy(modelBoolean, result, trial);
        }
    }
    
    /**
     * Lets a destination's applyStrategy reach this source's superclass initDstCopy, which it
     * cannot call directly.
     */
    private void copyBase(DstCopyable2 copy, CopyContext copyInfo, boolean trial) {
        super.initDstCopy(copy, copyInfo, trial);
    }

    @Override
    protected final void precopy(ValueComparable modelBoolean, CopyContext result) {
        applyStrategy(modelBoolean, result, MethodStrategy.getPreCopyMethodStrategy());
    }

    @Override
    protected final void sharedCopy(ValueComparable other, CopyContext copyInfo) {
        applyStrategy(other, copyInfo, MethodStrategy.getCopyMethodStrategy());
    }

    @Override
    protected final void disposeShared() {
        // The context obtained here is released as soon as the dispose pass returns.
        CopyContext copyInfo = CopyContext.getCopyInfo();
        applyStrategy(this, copyInfo, MethodStrategy.getDisposeMethodStrategy());
        copyInfo.release();
    }

    /**
     * The other argument is cast to DeepCopyableMember, so it must be one; a phase matching none
     * of the three checks does nothing at this level.
     */
    protected void applyStrategy(ValueComparable other, CopyContext result, MethodStrategy orCopy) {
        DeepCopyableMember modelBuffer = (DeepCopyableMember)other;
        if (orCopy.isCopy()) {
            super.sharedCopy(other, result);
        } else if (orCopy.isSetDstCopy()) {
            modelBuffer.copyBase(this, result, true);
        } else if (orCopy.isDispose()) {
            super.disposeShared();
        }
    }
}
