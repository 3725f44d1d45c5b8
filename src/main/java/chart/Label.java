package chart;

/**
 * A text label of a chart: the chart's own labels, titles and legend are labels that a text box
 * editor may be asked about.
 */
public interface Label
{
}
