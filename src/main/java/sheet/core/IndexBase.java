package sheet.core;

/**
 * Base of the objects that keep an index state for copying through a CopyableList.
 */
public abstract class IndexBase extends CopyableBase implements IndexedCopyable
{
	public IndexBase()
	{
	}

	/**
	 * Copy constructor for a copy pass; src and cc are passed on to CopyableBase.
	 */
	protected IndexBase(IndexBase src, CopyContext cc)
	{
		super(src, cc);
	}
}
