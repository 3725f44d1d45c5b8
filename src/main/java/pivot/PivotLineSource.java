package pivot;

/**
 * Marks a walker over the lines of a pivot axis, such as the lines a selection covers.
 */
interface PivotLineSource {
}
