/*
 * Declares per-property defined and used state, where each EProperty owns one bit of a 64-bit mask
 * given by getMask.
 */
package sheet.core;

public interface PropertyFlags
{
	public static abstract class EProperty extends ShortValue
	{

		public abstract int getNextPosition ();
		/**
		 * Runs during construction, before any subclass field initializer or constructor body, so
		 * getNextPosition must not rely on subclass state; it must return 0 to 63, the range of
		 * masks.
		 */
		private final int position = getNextPosition();
		/**
		 * Entry i holds the single bit 1 shifted left by i.
		 */
		private static long[] masks = new long[64];

		static
		{	long mask = 1;

			for (int index = 0; index < masks.length; ++index)
			{	masks[index] = mask;
				mask <<= 1;
			}
		}

		public final long getMask ()
		{	return masks[position];
		}

		public EProperty ()
		{	super();
		}
		public EProperty (short value)
		{	super(value);
		}
	};

	public abstract boolean isUndefined();
	public abstract boolean isDefined();
	public abstract void setUndefined(EProperty property)
		throws StringException;
	public abstract void undefineAll();

	public abstract boolean isUsed();
	public abstract boolean isUsed(EProperty property);
	public abstract boolean isUndefined(EProperty property);
	public abstract void useAll();

	public abstract SharedContext getGroup ();

	public abstract boolean equalsFormat (PropertyFlags other, CopyContext copyContext);
};
