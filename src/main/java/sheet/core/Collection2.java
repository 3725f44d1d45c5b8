package sheet.core;

/**
 * Base of the small copyable value holders (rectangles, print jobs, clipboard data).
 */
public class Collection2 extends CopyableBase
{
	public Collection2()
	{
	}

	protected Collection2(Collection2 source, CopyContext ctx)
	{
		// Copying goes through CopyableBase with the same copy context.
		super(source, ctx);
	}
}
