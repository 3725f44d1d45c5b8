package app.sheet;

/**
 * The rows or columns one printed page takes: first to last, inclusive.
 */
class PageSpan {
	int first;
	int last;

	/**
	 * Both ends are inclusive; first is not checked against last.
	 */
	PageSpan(int first, int last) {
		this.first = first;
		this.last = last;
	}
}
