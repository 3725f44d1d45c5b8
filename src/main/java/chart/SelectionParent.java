package chart;

interface SelectionParent {
}
