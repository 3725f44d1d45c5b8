/*
 * Accessors for a field reference's field, selection, cache index, item index count and apply
 * flags.
 */
package pivot;

public interface PivotFieldReference
{
	public int getField();
	public boolean isSelected();
	public int getCacheIndex(int nVal);
	public void setCacheIndex(int nVal);
	public void setItemIndexCount(int nVal);
	public int getItemIndexCount();
	public void setApplyFlags(int nVal);
	public int getApplyFlags();
}
