/*
 * Range handle operations: refresh, invalidate, clear, legality checks, unhooking and access to
 * its FilterableSheet.
 */
package app.sheet;

import sheet.core.DstCopyable2;

public interface SSRangeHandle extends DstCopyable2 
{
	public void updateSSRange();
	public void invalidate();
	public void clear();
	public void checkLegal();        
    public short checkSSRange();
    public void unhook();

    public FilterableSheet getSSRangeAPI();
}
