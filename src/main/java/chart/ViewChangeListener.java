package chart;

/**
 * A chart view listener as the public view implements it.
 */
public interface ViewChangeListener extends ChartViewListener
{
}
