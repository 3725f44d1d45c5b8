package chart;

class LabelInfo {
}
