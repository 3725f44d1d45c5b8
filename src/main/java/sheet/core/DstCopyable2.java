package sheet.core;

/**
A ValueComparable that tracks the copy made of it during a copy operation.
*/
public interface DstCopyable2 extends ValueComparable
{
	/**
	 * Shallow copy strategy for arrays of DstCopyable2 elements.
	 */
	DstCopyable2.ArrayStrategy s_arrayStrategy = new DstCopyable2.ArrayStrategy();
	boolean hasDstCopy(CopyContext options);
	DstCopyable2 getDstCopy(CopyContext options);
/**
During a copy operation this is supposed to be called when a copy is first made.
*/
	void setDstCopy(DstCopyable2 copy, CopyContext options);

	class ArrayStrategy extends ValueComparable.ArrayStrategy
		implements ArrayBase.Strategy
	{
		public void shallowCopy(Object src[], Object dst[], int cCount,
			ObjectArray destination, int start,
			CopyContext options)
		{
			DstCopyable2 i[];
			i = (DstCopyable2[])src;
			for (int j = 0; j < cCount; ++j)
			{
				DstCopyable2 o = i[j];
				// Shallow copy holds each element's recorded destination copy, not the element
				// itself, and keeps nulls.
				dst[j] = o != null ? o.getDstCopy (options) : null;
			}
		}
	}
}
