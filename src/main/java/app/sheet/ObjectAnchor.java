package app.sheet;

/**
 * The cell range, with fractional edges, that places a drawing object on a sheet.
 */
public class ObjectAnchor extends PackedArea {

	public ObjectAnchor() {
	}

	/**
	 * Takes over the edges and their fractions from the given anchor.
	 */
	public void copyAnchor(PackedArea anchor) {
		// A null anchor is passed on to copyFields unchecked.
		copyFields(anchor);
	}
}
