package chart;

public class PieDelegate {
}
