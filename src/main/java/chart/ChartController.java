package chart;

public class ChartController {
}
