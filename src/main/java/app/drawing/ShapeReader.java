package app.drawing;

/**
 * The file reader that a drawing is read through: it supplies the drawing records and reads the
 * client records (anchor, data, text box) that only the host understands.
 */
public interface ShapeReader
{
	/**
	 * An object that tells the reader's place in the file, handed back in the calls below.
	 */
	Object getFileRecoveryCookie();

	/**
	 * Makes more drawing bytes available (from the continuation records) and returns their count.
	 */
	int getMoreBytes(Object cookie) throws Exception;

	void initDrawingClient(ShapeEventHandler drawing, ShapeContainer container);

	/**
	 * The cookie from getFileRecoveryCookie is handed back here; the record is length bytes of
	 * data starting at offset.
	 */
	Boundable readClientAnchor(Object cookie, byte[] data, int offset, int length) throws Exception;

	/**
	 * Reads the client data of a shape; the host may return another shape to take its place.
	 */
	ShapeImpl readClientData(Object cookie, ShapeImpl shape, byte[] data, int offset, int length) throws Exception;

	/**
	 * The text box is read into the given shape, and nothing is returned.
	 */
	void readClientTextbox(Object cookie, ShapeImpl shape, byte[] data, int offset, int length) throws Exception;
}
