/*
 * Declares adding and removing change listeners plus two boolean view states, each with a getter
 * and setter; Factory is an empty nested class.
 */
package pivot;

import sheet.core.ChangeListener;

public interface PivotFieldListener {

	public abstract void addListener (ChangeListener listener);

	public abstract void removeListener (ChangeListener listener);

	public abstract boolean isSelectionEnabled();

	public abstract boolean isShowingFieldList();

	public abstract void setIsShowingFieldList(boolean showing);

	public abstract void setSelectionEnabled (boolean enabled);

	class Factory {

	}
}
