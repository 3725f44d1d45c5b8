package sheet.core;

/**
 * Options for sorting names: compared without regard to case, with the collation of the group.
 */
public class NameComparator extends CollatorOptions
{
	/**
	 * All collation settings come from CollatorOptions for this group.
	 */
	public NameComparator(SharedContext group)
	{
		super(group);
	}
}
