package app.richtext;

/**
 * A value packed in one int, as a palette entry or colour is kept in the file formats.
 */
public class DataPoint {
	protected final int packedValue;

	public DataPoint(int packedValue) {
		this.packedValue = packedValue;
	}

}
