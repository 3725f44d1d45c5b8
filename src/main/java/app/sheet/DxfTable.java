package app.sheet;

import java.util.ArrayList;

import pivot.ConditionalFormat;

/**
 * The differential formats (dxf entries) of a book's style part, in the order they are added;
 * an entry's id is its position.
 */
public class DxfTable {
	/** The formats added so far. */
	private final ArrayList<ConditionalFormat> formats = new ArrayList<ConditionalFormat>();

	/**
	 * Appends a format as a new entry and returns its id.
	 */
	public int addDFX(ConditionalFormat format) {
		formats.add(format);
		// The id is the entry's index: the first format added gets 0, the third gets 2.
		return formats.size() - 1;
	}
}
