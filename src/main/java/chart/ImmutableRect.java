/*
 * Rectangle whose copy and new-instance operations always throw UnsupportedOperationException, so
 * the copy framework cannot duplicate it.
 */
package chart;

import app.richtext.Frame2;
import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class ImmutableRect extends Frame2
{
	@Override
	public final ResettableCopyable newInstance(CopyContext context)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final void copy(ValueComparable other, CopyContext context)
	{
		throw new UnsupportedOperationException();
	}
}
