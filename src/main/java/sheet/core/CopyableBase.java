/*
 * Base for objects cloned through a CopyContext: clone calls copyInstance, which asks newInstance
 * for an empty object and then copies this one into it. newInstance throws here, so a subclass
 * must override it before clone can succeed, while clear, copy and shrink do nothing at this
 * level. InnerAdapter forwards the same operations from an inner object to its enclosing instance.
 */
package sheet.core;

public class CopyableBase extends ComparableObject implements ResettableCopyable, ValueComparable, Copyable {

	static Class[] newInstanceParamTypes = new Class[]{CopyContext.class};
	static Class[] copyParamTypes = new Class[]{ValueComparable.class, CopyContext.class};
	static Class[] singleParamTypes = new Class[]{CopyContext.class};

	public CopyableBase() {
	}

	protected CopyableBase(CopyableBase src, CopyContext cc) {
	}

	public void clear() {
	}

	public void copy(ValueComparable source, CopyContext cc) {
	}

	// Used by clone: creates a new instance and copies this object into it
	protected ValueComparable copyInstance(CopyContext cc) {
		ResettableCopyable copy = newInstance(cc);
		copy.copy(this, cc);
		return copy;
	}

	public final ValueComparable clone(CopyContext cc) {
		return copyInstance(cc);
	}

	public ResettableCopyable newInstance(CopyContext cc) {
		throw new UnsupportedOperationException();
	}

	public void shrink() {
	}

	protected abstract class InnerAdapter extends ComparableObject.InnerAdapter implements ResettableCopyable {
		private CopyableBase getOuter() {
			return CopyableBase.this;
		}

		public void clear() {
			CopyableBase.this.clear();
		}

		public ResettableCopyable newInstance(CopyContext cc) {
			return (ResettableCopyable) fromOuter(CopyableBase.this.newInstance(cc));
		}

		public void copy(ValueComparable source, CopyContext cc) {
			// Unwraps the source adapter to its outer object, so the source must be an
			// InnerAdapter or null.
			CopyableBase.this.copy(source != null ? ((InnerAdapter) source).getOuter() : null, cc);
		}

		public void shrink() {
			CopyableBase.this.shrink();
		}
	}
}
