package app.drawing;

import app.richtext.DeviceContext;
import app.richtext.IntRect;
import app.richtext.LongRect;
import app.sheet.TextObject;

/**
 * Maps shape anchors to the coordinates of one pane of the hosting view and paints what the host
 * draws for a shape (the text of a text box).
 */
public interface ClientPainter
{
	/**
	 * An anchor for the given pane rectangle; the previous anchor, which may be null, gives the
	 * kind of anchor and the placement to keep.
	 */
	Boundable getClientAnchor(Boundable previous, long left, long top, long right, long bottom);

	/**
	 * The pane rectangle of an anchor.
	 */
	void getRect(Boundable anchor, LongRect rect);

	/**
	 * The bounds of the document area shown in the pane.
	 */
	void getDocBounds(IntRect bounds);

	void getDocBounds(LongRect bounds);

	/**
	 * The part of the pane in which shapes may be drawn.
	 */
	void getDrawingClipRect(IntRect clip);

	boolean isInDrawingClient(int x, int y);

	/**
	 * True when the anchor lies, at least partly, within the shown part of the pane; margin widens
	 * the test by that many pixels and zoom scales it.
	 */
	boolean isInView(Boundable anchor, int margin, double zoom);

	void paintTextbox(DeviceContext dc, TextObject text, IntRect rect);
}
