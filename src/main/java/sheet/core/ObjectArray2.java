/*
 * Object array that deep-copies through its strategy: deepNewInstance makes an empty array of the
 * same component type, then preallocateForCopy sizes it from the source and lets the strategy copy
 * the elements. The shrink methods trim each element and null out those that become empty.
 */
package sheet.core;

public class ObjectArray2
    extends ArrayBase
{
  public ObjectArray2(Class type) {
    super(type);
  }

  protected ObjectArray2(ObjectArray2 other, CopyContext cc) {
    super(other, cc);
  }

  public ObjectArray2(Class type, Strategy strategy) {
    super(type, strategy);
  }

  public ObjectArray2(Class type, int size) {
    super(type, size);
  }

  public ObjectArray2(Class type, int size, boolean dense) {
    super(type, size, dense);
  }

  public ObjectArray2(Class type, int size, Strategy strategy) {
    super(type, size, strategy);
  }

  @Override
  public ResettableCopyable newInstance(CopyContext cc) {
    // The new array is empty and ignores cc; its contents arrive through preallocateForCopy.
    return new ObjectArray2(getComponentType());
  }

  public interface Strategy
  extends ArrayBase.Strategy
  {
    public abstract void deepNewInstance(Object[] source, Object[] target, int count,
                                         ObjectArray sourceArray, int size, CopyContext cc);
  }

  @Override
  public final ResettableCopyable deepNewInstance(CopyContext cc) {
    ObjectArray2 instance = (ObjectArray2) newInstance(cc);

    instance.preallocateForCopy(this, cc);
    return instance;
  }

  @Override
  public void preallocateForCopy(ValueComparable other, CopyContext cc) {
    ObjectArray2 that = (ObjectArray2) other;
    // The strategy picks the size from the source's size and the current one.
    setSize(getStrategy().pickSize(that.getSize(), getSize(), cc), false);

    // Elements are copied for a non-empty array unless the context is an undo one and
    // shouldCopyElements returns false; the count is the smaller of the two sizes.
    if (getSize() != 0 && (cc == null || !cc.isUndo() || shouldCopyElements(cc))) {
      ((Strategy) getStrategy()).deepNewInstance(that.elements, elements, Math.min(getSize(),
          that.getSize()), that, getSize(), cc);
    }
  }

  /**
   * Subclasses may override this to skip element copies during undo.
   */
  protected boolean shouldCopyElements(CopyContext cc) {
    return true;
  }

  public void shrink(int idx) {
    ResettableCopyable element = (ResettableCopyable) elements[idx];

    if (element != null) {
      element.shrink();
      if (element.isEmpty()) {
        elements[idx] = null;
      }
    }
  }

  /** Shrinks every element and drops the ones that end up empty. */
  public void shrinkArrayOfArrays() {
    // The cast needs the backing array's runtime type to be ResettableCopyable[] or a subtype,
    // otherwise it throws ClassCastException.
    ResettableCopyable[] array = (ResettableCopyable[]) elements;
    int i = getSize();

    while (--i >= 0) {
      ResettableCopyable element;

      if ((element = array[i]) != null) {
        element.shrink();
        if (element.isEmpty()) {
          array[i] = null;
        }
      }
    }
    // Finally shrinks the array itself.
    shrink();
  }

  public static abstract class StrategyImpl
      extends ArrayBase.StrategyImpl
      implements ObjectArray2.Strategy
  {
    public void deepNewInstance(Object[] source, Object[] target, int count, ObjectArray sourceArray,
                                int size, CopyContext cc)
    {
      // A strategy used for deep copies must override this, because the default throws.
      throw new UnsupportedOperationException();
    }
  }
}
