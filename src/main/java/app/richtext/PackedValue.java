package app.richtext;

/**
 * A value packed in one int, as a palette entry or colour is kept in the file formats.
 */
public class PackedValue {
	/**
	 * Final, so the packed int never changes after construction.
	 */
	protected final int packedValue;

	public PackedValue(int packedValue) {
		this.packedValue = packedValue;
	}

}
