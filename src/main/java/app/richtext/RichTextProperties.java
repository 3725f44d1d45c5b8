package app.richtext;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;

/**
 * The properties of the text body of a shape: the alignment, orientation, wrapping and font runs
 * of its text.
 */
public class RichTextProperties extends TextFormat
{
	public RichTextProperties()
	{
	}

	protected RichTextProperties(RichTextProperties source, CopyContext context)
	{
		super(source, context);
	}

	/**
	 * Overridden so that a copy keeps this class and not the base format's.
	 */
	@Override
	public ResettableCopyable newInstance(CopyContext context)
	{
		return new RichTextProperties(this, context);
	}
}
