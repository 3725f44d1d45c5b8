/*
 * Declares the staged copy operations of a ResettableCopyable: a new instance, preallocation,
 * shallow and direct copy or clone, and deep clearing, each given a CopyContext.
 */
package sheet.core;

public interface StagedCopyable extends ResettableCopyable {
    ResettableCopyable deepNewInstance(CopyContext context);

    void preallocateForCopy(ValueComparable o, CopyContext context);

    void shallowCopy(ValueComparable o, CopyContext context);

    ValueComparable shallowClone(CopyContext context);

    void directCopy(ValueComparable o, CopyContext context);

    ValueComparable directClone(CopyContext context);

    void deepClear();
}
