package app.sheet;

import java.util.ArrayList;

/**
 * The page spans of one print area along one axis, in print order.
 */
class PageSpanList {
	private final ArrayList<PageSpan> spans = new ArrayList<PageSpan>();

	/**
	 * Adds the span of one page, from first to last inclusive.
	 */
	void addSpan(int first, int last) {
		// Spans are kept in the order they are added, and that order is taken as print order.
		spans.add(new PageSpan(first, last));
	}

	int getSize() {
		return spans.size();
	}

	PageSpan getSpan(int index) {
		return spans.get(index);
	}
}
