package sheet.core;

/**
 * One pass of a strategy copy (new instance, pre-copy, copy, recording copies, dispose) applied to
 * the members of an object. A member is handled through the CopyMethod for its kind: full (owned
 * and deep copied), peculiar (owned, with object-specific handling in the caller), borrowed
 * (owned elsewhere: the copy refers to the copy made of it) or identity (assigned as it is).
 */
public final class MethodStrategy
{
	/**
	 * These values index s_strategies, so the order of that array must match them.
	 */
	private static final int eNewInstance = 0;
	private static final int ePreCopy = 1;
	private static final int eCopy = 2;
	private static final int eSetDstCopy = 3;
	private static final int eDispose = 4;

	/**
	 * These values index m_methods, which has one slot per member kind.
	 */
	private static final int eFull = 0;
	private static final int ePeculiar = 1;
	private static final int eBorrowed = 2;
	private static final int eIdentity = 3;

	/**
	 * Each getter hands out the same shared instance for its pass.
	 */
	private static final MethodStrategy[] s_strategies = {
		new MethodStrategy(eNewInstance), new MethodStrategy(ePreCopy), new MethodStrategy(eCopy),
		new MethodStrategy(eSetDstCopy), new MethodStrategy(eDispose)
	};

	private final int m_eKind;
	private final CopyMethod[] m_methods = new CopyMethod[4];

	private MethodStrategy(int eKind)
	{
		m_eKind = eKind;
		for (int i = 0; i < m_methods.length; i++)
			m_methods[i] = new CopyMethod(eKind, i);
	}

	public static MethodStrategy getNewInstanceMethodStrategy()	{ return s_strategies[eNewInstance]; }
	public static MethodStrategy getPreCopyMethodStrategy()		{ return s_strategies[ePreCopy]; }
	public static MethodStrategy getCopyMethodStrategy()		{ return s_strategies[eCopy]; }
	public static MethodStrategy getSetDstCopyMethodStrategy()	{ return s_strategies[eSetDstCopy]; }
	public static MethodStrategy getDisposeMethodStrategy()		{ return s_strategies[eDispose]; }

	public boolean isNewInstance()	{ return m_eKind == eNewInstance; }
	public boolean isPreCopy()		{ return m_eKind == ePreCopy; }
	public boolean isCopy()			{ return m_eKind == eCopy; }
	public boolean isSetDstCopy()	{ return m_eKind == eSetDstCopy; }
	public boolean isDispose()		{ return m_eKind == eDispose; }

	public CopyMethod full()			{ return m_methods[eFull]; }
	public CopyMethod peculiar()		{ return m_methods[ePeculiar]; }
	public CopyMethod borrowed()		{ return m_methods[eBorrowed]; }
	/**
	 * Returns the same method as borrowed.
	 */
	public CopyMethod borrowedFinal()	{ return m_methods[eBorrowed]; }
	public CopyMethod identity(CopyContext cc)	{ return m_methods[eIdentity]; }

	/**
	 * Applies one pass to one member. copy works on a member whose object stays in place, clone
	 * and assign return the new value of the member.
	 */
	public static final class CopyMethod
	{
		private final int m_eKind;
		private final int m_eMember;

		CopyMethod(int eKind, int eMember)
		{
			m_eKind = eKind;
			m_eMember = eMember;
		}

		private boolean isOwned()
		{
			return m_eMember == eFull || m_eMember == ePeculiar;
		}

		public void copy(Object src, Object dst, CopyContext cc)
		{
			// Borrowed and identity members are not copied in place, recorded or disposed here.
			if (!isOwned())
				return;
			switch (m_eKind)
			{
			case eCopy:
				// a peculiar member is copied by its owner's own handling, not here
				if (src == dst || dst == null || m_eMember == ePeculiar)
					break;
				// Copies only when dst can be reset and src compared, or when both are arrays;
				// otherwise dst is left as it is.
				if (dst instanceof ResettableCopyable && src instanceof ValueComparable)
					((ResettableCopyable) dst).copy((ValueComparable) src, cc);
				else if (src instanceof Object[] && dst instanceof Object[])
					ObjectCopier.copy((Object[]) src, (Object[]) dst, cc);
				break;
			case eSetDstCopy:
				ObjectCopier.setDstCopy(src, dst, cc);
				break;
			case eDispose:
				ObjectCopier.dispose(src, cc);
				break;
			default:
				break;
			}
		}

		public Object clone(Object src, Object dst, CopyContext cc)
		{
			// Only the copy pass yields a new value; other passes return dst, after recording or
			// disposing an owned member.
			switch (m_eKind)
			{
			case eCopy:
				if (m_eMember == eIdentity)
					return src;
				// A borrowed member takes the copy already made of src rather than a new one.
				if (m_eMember == eBorrowed)
					return ObjectCopier.getDstCopy(src, cc);
				if (src == null)
					return null;
				// Reuses dst when it is a distinct object of exactly the same class, so the member
				// keeps its object; otherwise a fresh clone is made.
				if (dst != null && dst != src && dst.getClass() == src.getClass()
						&& dst instanceof ResettableCopyable)
				{
					((ResettableCopyable) dst).copy((ValueComparable) src, cc);
					return dst;
				}
				return ObjectCopier.clone(src, cc);
			case eSetDstCopy:
				if (isOwned())
					ObjectCopier.setDstCopy(src, dst, cc);
				return dst;
			case eDispose:
				if (isOwned())
					ObjectCopier.dispose(src, cc);
				return dst;
			default:
				return dst;
			}
		}

		public Object assign(Object src, Object dst, CopyContext cc)
		{
			// Outside the copy pass the member keeps its current value.
			if (m_eKind != eCopy)
				return dst;
			// Full, peculiar and identity members share src; only a borrowed member maps to its
			// copy.
			return m_eMember == eBorrowed ? ObjectCopier.getDstCopy(src, cc) : src;
		}

		/**
		 * Primitives and strings are taken from src in the copy pass, whatever the member kind.
		 */
		public boolean assign(boolean src, boolean dst, CopyContext cc)	{ return m_eKind == eCopy ? src : dst; }
		public byte assign(byte src, byte dst, CopyContext cc)			{ return m_eKind == eCopy ? src : dst; }
		public short assign(short src, short dst, CopyContext cc)		{ return m_eKind == eCopy ? src : dst; }
		public char assign(char src, char dst, CopyContext cc)			{ return m_eKind == eCopy ? src : dst; }
		public int assign(int src, int dst, CopyContext cc)				{ return m_eKind == eCopy ? src : dst; }
		public long assign(long src, long dst, CopyContext cc)			{ return m_eKind == eCopy ? src : dst; }
		public float assign(float src, float dst, CopyContext cc)		{ return m_eKind == eCopy ? src : dst; }
		public double assign(double src, double dst, CopyContext cc)	{ return m_eKind == eCopy ? src : dst; }
		public String assign(String src, String dst, CopyContext cc)	{ return m_eKind == eCopy ? src : dst; }
	}
}
