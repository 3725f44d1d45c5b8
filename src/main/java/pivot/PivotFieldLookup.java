/*
 * A deep-copyable lookup that maps a pivot item to a field index.
 */
package pivot;

import sheet.core.DeepCopyable;

public interface PivotFieldLookup extends DeepCopyable {

    public int findFieldIndex(PivotItem anchor);

}
