package app.sheet;

/**
 * A chart data source that gives the text of the chart title.
 */
public interface ChartTitleSource
{
    /** The title text, or an empty text when the chart has none. */
    String getTitle();
}
