/*
 * Holds one CopyClient, created on first getObject through the subclass's createObject, and keeps
 * it consistent when the holder is cleared, disposed or copied. Copying depends on the owner: with
 * no owner the target gets its own instance, while with an owner the object comes from
 * makeDstCopyForClient or from a destination copy already made in the context. Replaced objects
 * are disposed through ObjectCopier, and several clone and copy entry points throw
 * UnsupportedOperationException.
 */
package sheet.core;

/** Holds a lazily created object and keeps it in step when the holder is copied. */
public abstract class ObjectHolder
    extends DstCopyable
    implements StagedDeepCopyable
{
  private CopyClient object = null;

  public final CopyClient getObject() {
    // Creates the object once; later calls return the same instance until clear or setObject
    // replaces it.
    if (object == null) {
      object = createObject();
    }
    return object;
  }

  public final boolean hasObject() {
    return object != null;
  }

  /**
   * Unlike getObject, never creates the object.
   */
  public final CopyClient getObjectIfThere() {
    return object;
  }

  protected abstract CopyClient createObject();

  @Override
  public void clear() {
    // Drops the reference without disposing it; deepClear disposes first.
    object = null;
    super.clear();
  }

  public void deepClear() {
    dispose();
    clear();
  }

  @Override
  protected void disposeShared() {
    // Disposes only when unowned or when the owner is the object's borrowing client, so an object
    // borrowed by some other client stays alive.
    if (object != null && (!hasOwner() || this.getOwner()==object.getBorrowingClient())) {
      object.dispose();
    }
  }

  public final ResettableCopyable deepNewInstance(CopyContext cc) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ResettableCopyable sharedNewInstance(CopyContext cc) {
    throw new UnsupportedOperationException();
  }

  public ValueComparable shallowClone(CopyContext cc) {
    throw new UnsupportedOperationException();
  }

  public ValueComparable directClone(CopyContext cc) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void initDstCopy(DstCopyable2 that, CopyContext cc, boolean deep) {
    ObjectHolder ni = (ObjectHolder) that;

    if (deep && object != null) {
      // With an owner, reuse a copy already made in this context; otherwise register the target's
      // object, created here if needed, as this object's copy.
      if (this.hasOwner() && object.hasDstCopy(cc)) {
        ni.object = (CopyClient) object.getDstCopy(cc);
      } else {
        object.setDstCopy(ni.getObject(), cc);
      }
    }
    super.initDstCopy(that, cc, deep);
  }

  @Override
  protected void precopy(ValueComparable that, CopyContext cc) {
    ObjectHolder ni = (ObjectHolder) that;

    if (ni.object != null) {
      if (!hasOwner()) {
        // Only an unowned holder registers its own object, created if needed, as the destination
        // copy of the target's object.
        ni.object.setDstCopy(this.getObject(), cc);
      }
    }
    super.precopy(that, cc);
  }

  public void preallocateForCopy(ValueComparable that, CopyContext cc) {
    ObjectHolder thatObj = (ObjectHolder) that;
    CopyClient oldObj = object;

    // applyDstCopy runs first; then the object is rebuilt from the source as none, an
    // owner-specific copy, or a new instance.
    thatObj.applyDstCopy(this, cc, false);
    if (thatObj.object==null) {
      object = null;
    } else if (hasOwner()) {
      object = (CopyClient) thatObj.object.makeDstCopyForClient(this.getOwner(), cc);
    } else {
      object = (CopyClient) thatObj.object.newInstance(cc);
    }
    // The old object is disposed only when it was actually replaced.
    if (oldObj != object) {
      ObjectCopier.dispose(oldObj, cc);
    }
  }

  @Override
  protected void sharedCopy(ValueComparable that, CopyContext cc) {
    ObjectHolder thatObj = (ObjectHolder) that;
    CopyClient oldObj = object;

    if (thatObj.object == null) {
      object = null;
    } else if (hasOwner()) {
      object = (CopyClient) thatObj.object.makeDstCopyForClient(this.getOwner(), cc);
    } else {
      // An unowned holder copies contents into its own object, creating the objects on both sides
      // if absent.
      getObject().copy(thatObj.getObject(), cc);
    }
    super.sharedCopy(that, cc);
    if (oldObj != object) {
      ObjectCopier.dispose(oldObj, cc);
    }
  }

  public void shallowCopy(ValueComparable that, CopyContext cc) {
    throw new UnsupportedOperationException();
  }

  protected final boolean hasOwner() {
    return this.getOwner() != null;
  }

  /**
   * Returns null here, so hasOwner is false unless a subclass overrides this.
   */
  protected DstCopyable2 getOwner() {
    return null;
  }


  public void directCopy(ValueComparable that, CopyContext cc) {
    ObjectHolder ni = (ObjectHolder) that;

    ni.applyDstCopy(this, cc, false);
    // Both holders then reference the same object, and the previous one is not disposed.
    object = ni.object;
  }
  public void setObject(CopyClient object) {
    // Replaces the reference without disposing the old object.
    this.object = object;
  }
}
