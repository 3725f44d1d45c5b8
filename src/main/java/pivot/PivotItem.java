/*
 * Deep-copyable pivot entry giving its deleted state, name and per-tuple item.
 */
package pivot;

import sheet.core.DeepCopyable;
import sheet.core.MutableText;

interface PivotItem extends DeepCopyable {
    boolean 		isDeleted();

    MutableText getName();

    PivotItem3 getAbstractItem(int tupleNo);
}
