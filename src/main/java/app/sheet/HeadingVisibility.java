/*
 * Queries for whether row and column headings and grid lines are shown.
 */
package app.sheet;

interface HeadingVisibility
{

    boolean isShowRowHeading();

    boolean isShowRowHeading(int row);

    boolean isShowColHeading();

    boolean isShowColHeading(int col);

    boolean isShowGridLines();

}
