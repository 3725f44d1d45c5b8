/*
 * Holds an entry span and its index bounds for PageBreakLayout.fillBreakRange.
 */
package app.sheet;

class BreakRange {
    int firstStart;
    int firstEnd;
    int pageIndex;
    int lastIndex;
    int startBound;
    int endBound;

    BreakRange() {
    }
}
