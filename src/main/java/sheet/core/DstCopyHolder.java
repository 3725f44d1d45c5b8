/*
 * Keeps, for one source object, a handle into a CopyContext that maps the source to its
 * destination copy, and hands the real copying work to an abstract Callback. getDstCopy and
 * makeDstCopyForClient create a copy on demand through the callback and register it with
 * setDstCopy. newInstance and copy register the handle before the callbacks run. In undo mode the
 * handle comes from cc.getHint() instead of being added, and helper keeps the source as an undo
 * reference that a rollback returns and that blocks dispose.
 */
package sheet.core;

public class DstCopyHolder extends CopyableBase {
  private long dstCopyHandle = 0;
  private DeepCopyable helper = null;
  public static Class[] s_sharedNewInstanceArgs = new Class[] {CopyContext.class};
  public static Class[] s_sharedCopyArgs = new Class[] {ValueComparable.class, CopyContext.class};
  public static Class[] s_makeDstCopyArgs = new Class[] {CopyContext.class};
  
  public DstCopyHolder() {
    super();
  }
  
  protected DstCopyHolder( DstCopyHolder x, CopyContext cc) {
    super(x, cc);
  }
  
  protected final DeepCopyable getHelper() {
    return helper;
  }
  
  public final boolean hasDstCopy( DeepCopyable x, CopyContext cc, Callback cb) {
    // True when a copy is already registered, or when the callback reports that it can make one on
    // demand.
    return cc.isValidCopyHandle( dstCopyHandle) || cb.hasDstCopyOnDemand( x, cc);
  }
  
  public final DstCopyable2 getDstCopy( DeepCopyable x, CopyContext cc, Callback cb) {
    // A copy is made only while no handle is registered; if makeDstCopy returns null, the lookup
    // below still uses the unchanged handle.
    if( !cc.isValidCopyHandle( dstCopyHandle) && cb.hasDstCopyOnDemand( x, cc)) {
      DeepCopyable y = cb.makeDstCopy( x, cc);
      if( y != null)
        setDstCopy( x, y, cc, false, cb);
    }
    return cc.getDstCopy( dstCopyHandle, x); 
  }
  
  public final DstCopyable2 makeDstCopyForClient( DeepCopyable x, DstCopyable2 generator, CopyContext cc, Callback cb) {
    // During undo the source itself is handed back and nothing is registered.
    if( cc.isUndo()) {
      return x;
    }
    else if( cc.isValidCopyHandle( dstCopyHandle)) {
      return cc.getDstCopy( dstCopyHandle, x);
    }
    DeepCopyable y = cb.makeDstCopy( x, cc);
    if( y != null) {
      setDstCopy( x, y, cc, false, cb);
    }
    return y;
  }
  
  public final void setDstCopy( DeepCopyable x, DeepCopyable y, CopyContext cc, boolean bShallowCopy, Callback cb) {
    if( cc.isUndo()) {
      // Comparing with the hint keeps a repeated undo call from firing onSetDstCopy twice for the
      // same handle.
      if( dstCopyHandle != cc.getHint()) {
        dstCopyHandle = cc.getHint(); 
        cb.onSetDstCopy( x, y, cc, bShallowCopy);
      }
    }
    else if( x != y && !cc.isValidCopyHandle( dstCopyHandle)) {
      dstCopyHandle = cc.addDstCopy( x, y);
      cb.onSetDstCopy( x, y, cc, bShallowCopy);
    }
  }
  
  public final DeepCopyable newInstance( DeepCopyable x, CopyContext cc, Callback cb) {
    DeepCopyable y;
    // With a null context the instance is still created and onSetDstCopy is still fired, but no
    // handle is recorded.
    if( cc == null || !cc.isUndoRollback()) {
       y = (DeepCopyable)cb.sharedNewInstance( x, cc);
        if( cc != null) {
          if( cc.isUndoSave()) { 
            dstCopyHandle = cc.getHint();
           // The source is stored as the undo reference on the new copy's holder, so a later
           // rollback on that holder returns x instead of creating an instance.
           cb.getHelper( y).helper = x;
          }
          else if( !cc.isValidCopyHandle( dstCopyHandle)) {
            dstCopyHandle = cc.addDstCopy( x, y);
          }
        }
    }
    else { // roll back undo
      dstCopyHandle = cc.getHint();
      y = helper;
    }

    cb.onSetDstCopy( x, y, cc, false);
    return y;
  }
  
  /**
   * The handle updated is holder's, which may differ from this one; precopy runs only when a
   * handle is first set, while sharedCopy runs on every call.
   */
  public final void copy( DeepCopyable x, DeepCopyable y, DstCopyHolder holder, CopyContext cc, Callback cb) {
    if( cc != null) {
      if( cc.isUndo()) {
        if( holder.dstCopyHandle != cc.getHint()) {
          holder.dstCopyHandle = cc.getHint();
          cb.onSetDstCopy( x, y, cc, false);
          cb.precopy( x, y, cc);
        }
      }
      else if( !cc.isValidCopyHandle( holder.dstCopyHandle)) { // has not been copied
        holder.dstCopyHandle = cc.addDstCopy( x, y);
        cb.onSetDstCopy( x, y, cc, false);
        cb.precopy( x, y, cc);
      }
    }
    
    cb.sharedCopy( x, y, cc);
  }
  
  public final void dispose( DstCopyable2 x, Callback cb) {
    if( helper == null) // helper is the undo reference; dispose only when there is none
      cb.sharedDispose( x);
  }

  @Override
  public ResettableCopyable newInstance(CopyContext context) {
    // Instances are created only through the overload that takes a source and a callback.
    throw new UnsupportedOperationException();
  }
  
  public static abstract class Callback {
    public abstract ResettableCopyable sharedNewInstance(DstCopyable2 from, CopyContext cc);
    public abstract void onSetDstCopy(DstCopyable2 source, DeepCopyable copy, CopyContext cc, boolean bShallowCopy);
    public abstract DstCopyHolder getHelper( DeepCopyable y);
    public abstract DeepCopyable makeDstCopy(DstCopyable2 x, CopyContext cc);
    public abstract boolean hasDstCopyOnDemand(DstCopyable2 x, CopyContext cc);
    public abstract void precopy(ValueComparable from, DeepCopyable to, CopyContext cc);
    public abstract void sharedCopy(ValueComparable from, DeepCopyable to, CopyContext cc);
    public abstract void sharedDispose(DstCopyable2 x);
    public abstract DstCopyable2 getBorrowingClient(DstCopyable2 x);
  }
  
@Override
public void copy(ValueComparable from, CopyContext cc) {
  super.copy( from, cc);
}
    
  public final DeepCopyable getUndoRef( CopyContext cc) {
    return helper;
  }

/**
 * Prints the stack trace and returns null when the class cannot be found.
 */
static Class classForName( String x) { 
  try {
    return Class.forName(x);
  } catch (ClassNotFoundException e) {
    e.printStackTrace();
  }
  return null;
}
}
