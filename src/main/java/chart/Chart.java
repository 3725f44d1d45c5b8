package chart;

/**
 * Marks the classes that make up a chart.
 */
public interface Chart
{
}
