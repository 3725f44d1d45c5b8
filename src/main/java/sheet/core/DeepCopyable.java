/*
 * Combines destination-copy tracking with resettable copying. Its array strategy deep-copies in
 * two passes. First deepNewInstance creates or reuses each output element, then deepCopy copies
 * each source into it.
 */
package sheet.core;

/**
A DstCopyable2 that is also ResettableCopyable.
*/
public interface DeepCopyable extends DstCopyable2, ResettableCopyable
{
	DeepCopyable.ArrayStrategy s_arrayStrategy = new DeepCopyable.ArrayStrategy();

	class ArrayStrategy extends DstCopyable2.ArrayStrategy
	implements ObjectArray2.Strategy
	{
		public void deepNewInstance(Object[] in, Object out[], int cCount,
			ObjectArray destination, int at, CopyContext cc)
		{
			DeepCopyable i[], o[];
			i = (DeepCopyable[])in;
			o = (DeepCopyable[])out;
			// In an undo context every slot gets a fresh instance from ObjectCopier, without the
			// reuse check below.
			if (cc != null && cc.isUndo())
			{
				for (int j = 0; j < cCount; ++j)
					out[j] = ObjectCopier.newInstance (i[j], cc);
			}
			else
				for (int j = 0; j < cCount; ++j)
				{
					// A null source gives a null slot. A slot already holding the source's tracked
					// destination copy is kept; otherwise a new instance replaces it.
					if (i[j] == null)
						o[j] = null;
					else if (o[j] != i[j].getDstCopy (cc))
					{
						out[j] = i[j].newInstance (cc);
					}
					// Else the slot already holds the copy
				}
		}
		public void deepCopy(Object in[], Object out[], int cCount,
			ObjectArray destination, int at, CopyContext cc)
		{
			deepNewInstance (in, out, cCount, destination, at, cc);
			final DeepCopyable i[], o[];
			i = (DeepCopyable[])in;
			o = (DeepCopyable[])out;
			for (int j = 0; j < cCount; ++j)
			{
				// Only non-null sources are copied into the output slots prepared above.
				if (i[j] != null)
					o[j].copy (i[j], cc);
			}
		}
	}
}
