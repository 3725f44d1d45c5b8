package chart;

class LegendEntry2 {
}
