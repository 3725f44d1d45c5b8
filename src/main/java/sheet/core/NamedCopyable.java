package sheet.core;

/**
 * A copyable object known by a name; its copies are tracked like those of any DstCopyable.
 */
public abstract class NamedCopyable extends DstCopyable
{
	public NamedCopyable()
	{
	}

	/**
	 * Copy constructor; all copying work is done by the DstCopyable constructor.
	 */
	protected NamedCopyable(NamedCopyable src, CopyContext copyContext)
	{
		super(src, copyContext);
	}

	/** The name of the object. */
	public abstract String get();
}
