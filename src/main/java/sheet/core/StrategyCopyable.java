/*
 * Routes new-instance setup, pre-copy, copy, destination-copy setup on dispose, and disposal
 * through applyStrategy, passing a MethodStrategy that names the operation. The base applyStrategy
 * forwards copy, set-destination and dispose to DstCopyable's own versions, and does nothing when
 * none of isCopy, isSetDstCopy or isDispose holds. Subclasses override it to add per-operation
 * work.
 */
package sheet.core;

public class StrategyCopyable extends DstCopyable {

	private static Class[] strategyParamTypes = new Class[]{ValueComparable.class, CopyContext.class, MethodStrategy.class};

	public StrategyCopyable() {
		super();
	}

	protected StrategyCopyable(StrategyCopyable src, CopyContext cc) {
		super(src, cc);
	}

	protected final ResettableCopyable sharedNewInstance(CopyContext cc) {
		StrategyCopyable copy = (StrategyCopyable) createInstance(cc);

		// The fresh copy runs the strategy with this object as its source.
		copy.applyStrategy(this, cc, MethodStrategy.getNewInstanceMethodStrategy());

		return copy;
	}

	protected ResettableCopyable createInstance(CopyContext cc) {
		return super.sharedNewInstance(cc);
	}

	protected final void initDstCopy(DstCopyable2 dstCopy, CopyContext cc, boolean isDispose) {
		// Only a dispose with a real destination goes through the strategy; applyStrategy then
		// calls back into applyDstCopyDirect on this object.
		if (!isDispose || dstCopy == null) {
			super.initDstCopy(dstCopy, cc, isDispose);
		} else {
			((StrategyCopyable) dstCopy).applyStrategy(this, cc, MethodStrategy.getSetDstCopyMethodStrategy());
		}
	}

	// Calls the base class's initDstCopy directly, bypassing the final override above
	private final void applyDstCopyDirect(DstCopyable2 dstCopy, CopyContext cc, boolean isDispose) {
		super.initDstCopy(dstCopy, cc, isDispose);
	}

	protected final void precopy2(ValueComparable source, CopyContext cc) {
		applyStrategy(source, cc, MethodStrategy.getPreCopyMethodStrategy());
	}

	protected final void sharedCopy(ValueComparable source, CopyContext cc) {
		applyStrategy(source, cc, MethodStrategy.getCopyMethodStrategy());
	}

	protected final void disposeShared() {
		// Disposal takes no context argument, so one is obtained for the strategy and released
		// afterwards.
		CopyContext cc = CopyContext.getCopyInfo();
		applyStrategy(this, cc, MethodStrategy.getDisposeMethodStrategy());
		cc.release();
	}

	protected void applyStrategy(ValueComparable source, CopyContext cc, MethodStrategy ms) {
		StrategyCopyable src = (StrategyCopyable) source;
		if (ms.isCopy()) {
			super.sharedCopy(source, cc);
		} else if (ms.isSetDstCopy()) {
			// Must call applyDstCopyDirect to avoid recursion through the final initDstCopy
			src.applyDstCopyDirect(this, cc, true);
		} else if (ms.isDispose()) {
			super.disposeShared();
		}
	}
}
