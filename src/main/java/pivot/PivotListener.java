/*
 * Boolean callbacks for oversized ranges, value overwrites and page-item renames.
 */
package pivot;

import java.util.EventListener;

public interface PivotListener extends EventListener {
   boolean onPivotRangeTooLarge();

   boolean onValueOverwrite();

   boolean onPageItemRename(String oldName, String newName);
}
