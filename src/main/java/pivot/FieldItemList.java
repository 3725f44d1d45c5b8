/*
 * Declares an item list whose entries are each shown or hidden by index.
 */
package pivot;

public interface FieldItemList extends ArrayBase 
{
  
public abstract int getItemCount();
  
public abstract boolean isVisible(int i);
  
public abstract void setVisibility(int i, boolean flag);
  
public abstract String[] getItems();
}
