package app.sheet;

import sheet.core.CopyableBase;

/**
 * A pair of related integers.
 */
class IntPair extends CopyableBase
{

    /**
     * Both fields are package-visible and mutable, and the constructor stores the values as given.
     */
    int first;
    int second;

    IntPair(int first, int second)
    {
        this.first = first;
        this.second = second;
    }

}
