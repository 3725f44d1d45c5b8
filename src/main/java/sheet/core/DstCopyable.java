package sheet.core;

/**
 * Copyable object that tracks its copies in destination contexts through a shared callback.
 */
public class DstCopyable extends DstCopyHolder implements CopyClient
{
  /**
   * A single stateless callback connects the generic copy machinery in DstCopyHolder to this
   * object's overridable hooks. Every method casts its argument to DstCopyable, so only
   * DstCopyable instances may be passed through it.
   */
  private static DstCopyHolder.Callback callback = new DstCopyHolder.Callback()
  {
    @Override
    public DstCopyHolder getHelper(DeepCopyable obj)
    {
      return ((DstCopyable)obj);
    }

    @Override
    public void onSetDstCopy(DstCopyable2 helper, DeepCopyable copy, CopyContext copyContext, boolean computeNow)
    {
      ((DstCopyable)helper).initDstCopy(copy, copyContext, computeNow);
    }

    @Override
    public ResettableCopyable sharedNewInstance(DstCopyable2 helper, CopyContext context)
    {
      return ((DstCopyable)helper).sharedNewInstance(context);
    }

    @Override
    public void sharedCopy(ValueComparable src, DeepCopyable copy, CopyContext context)
    {
      ((DstCopyable)copy).sharedCopy(src, context);
    }

    @Override
    public void sharedDispose(DstCopyable2 helper)
    {
      ((DstCopyable)helper).disposeShared();
    }

    @Override
    public void precopy(ValueComparable src, DeepCopyable copy, CopyContext context)
    {
      ((DstCopyable)copy).precopy(src, context);
    }

    @Override
    public boolean hasDstCopyOnDemand(DstCopyable2 helper, CopyContext context)
    {
      return ((DstCopyable)helper).hasDstCopyOnDemand(context);
    }

    @Override
    public DeepCopyable makeDstCopy(DstCopyable2 helper, CopyContext context)
    {
      return ((DstCopyable)helper).createDstCopy(context);
    }

    @Override
    public DstCopyable2 getBorrowingClient(DstCopyable2 helper)
    {
      return ((DstCopyable)helper).getBorrowingClient();
    }
  };

  public DstCopyable()
  {
    super();
  }

  /**
   * The copy constructor records the new object as the source's destination copy, deferring the
   * setup work by passing false.
   */
  protected DstCopyable(DstCopyable src, CopyContext copyContext)
  {
    super(src, copyContext);
    src.applyDstCopy(this, copyContext, false);
  }

  public final boolean hasDstCopy(CopyContext copyContext)
  {
    return (hasDstCopy(this, copyContext, callback));
  }

  public DstCopyable2 getDstCopy(CopyContext copyContext)
  {
    return (getDstCopy(this, copyContext, callback));
  }

  protected final void applyDstCopy(DstCopyable2 copy, CopyContext copyContext, boolean doImmediately)
  {
    // a null copy is only set when this object is not excluded for the context
    if (copy != null || !isCopyExcluded(copyContext))
    {
      setDstCopy(this, (DeepCopyable)copy, copyContext, doImmediately, callback);
    }
  }

  public final void setDstCopy(DstCopyable2 copy, CopyContext copyContext)
  {
    // The public setter always requests immediate setup.
    applyDstCopy(copy, copyContext, true);
  }

  /**
   * Called through the callback whenever a new dst copy is set.
   */
  protected void initDstCopy(DstCopyable2 copy, CopyContext copyContext, boolean doImmediately)
  {
  }

  /**
   * Returns true if this object is not copied into the given context; false by default.
   */
  protected boolean isCopyExcluded(CopyContext copyContext)
  {
    return (false);
  }

  /**
   * This is the plain allocation path that the callback uses, as opposed to the tracked
   * newInstance below.
   */
  protected ResettableCopyable sharedNewInstance(CopyContext copyContext)
  {
    return (super.newInstance(copyContext));
  }
  
  @Override
  public final ResettableCopyable newInstance(CopyContext copyContext)
  {
    // An excluded context gets this object itself instead of a new instance, so the object is
    // shared rather than copied.
    return (isCopyExcluded(copyContext) ? this : newInstance(this, copyContext, callback));
  }

  @Override
  protected final ValueComparable copyInstance(CopyContext copyContext)
  {
    return(super.copyInstance(copyContext));
  }

  @Override
  public final void copy(ValueComparable src, CopyContext copyContext)
  {
    DstCopyable srcDstable = (DstCopyable)src;

    // Copying from an excluded source does nothing, which matches newInstance handing back the
    // same object.
    if (!srcDstable.isCopyExcluded(copyContext))
    {
      copy(srcDstable, this, srcDstable, copyContext, callback);
    }
  }

  @Override
  public final void dispose()
  {
    // Disposal goes through the callback so that any tracked destination copies are handled
    // together with this object.
    dispose(this, callback);
  }
  
  /**
   * Called through the callback's precopy step.
   */
  protected void precopy(ValueComparable src, CopyContext copyContext)
  {
  }

  /**
   * Plain field copy from the superclass, reached through the callback's sharedCopy step.
   */
  protected void sharedCopy(ValueComparable src, CopyContext copyContext)
  {
    super.copy(src, copyContext);
  }

  protected void disposeShared()
  {
    super.dispose();
  }

  /**
   * Returns true if a dst copy can be created on demand for the given context.
   * 
   * @return false by default
   */
  protected boolean hasDstCopyOnDemand(CopyContext dstContext)
  {
    return (false);
  }

  /**
   * Creates a copy of this object for the given context, or returns null.
   * 
   * @return null by default
   */
  protected DeepCopyable createDstCopy(CopyContext dstContext)
  {
    return (null);
  }

  /**
   * Returns no borrowing client by default.
   */
  public DstCopyable2 getBorrowingClient()
  {
    return(null);
  }

  /**
   * Returns a copy of this object for the given borrowing client in the dst context.
   */
  public final DstCopyable2 makeDstCopyForClient(DstCopyable2 borrowingClient, CopyContext dstContext)
  {
    return(makeDstCopyForClient(
        this, borrowingClient, dstContext, callback));
  }

  /**
   * Lets an inner object present itself as its outer DstCopyable. Copies are mapped between inner
   * and outer: a copy passed in must itself be an InnerAdapter, and the outer copy handed back is
   * mapped to its inner object with fromOuter.
   */
  protected abstract class InnerAdapter extends CopyableBase.InnerAdapter implements CopyClient
  {
    private DstCopyable fromOuter()
    {
      return (DstCopyable.this);
    }

    public DstCopyable2 makeDstCopyForClient(DstCopyable2 borrowingClient, CopyContext dstContext)
    {
      DstCopyable2 copy = DstCopyable.this.makeDstCopyForClient(borrowingClient, dstContext);
      return (copy != null ? (DstCopyable2)fromOuter(copy) : null);
    }

    public DstCopyable2 getBorrowingClient()
    {
      return (null);
    }

    public boolean hasDstCopy(CopyContext copyContext)
    {
      return (DstCopyable.this.hasDstCopy(copyContext));
    }

    public DstCopyable2 getDstCopy(CopyContext copyContext)
    {
      DstCopyable2 copy = DstCopyable.this.getDstCopy(copyContext);
      return (copy != null ? (DstCopyable2)fromOuter(copy) : null);
    }

    public void setDstCopy(DstCopyable2 copy, CopyContext copyContext)
    {
      // Converts an inner copy to its outer object before storing; null clears the copy.
      DstCopyable.this.setDstCopy((copy != null ? ((InnerAdapter)copy).fromOuter() : null),
          copyContext);
    }
  }
}
