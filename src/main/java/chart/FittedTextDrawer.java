/*
 * Draws text into a frame using a stored text format and draw flags, and reports the drawn size
 * back through the same frame; empty or null text sets the frame size to zero.
 */
package chart;

import app.richtext.DeviceContext;
import app.richtext.Frame2;
import app.richtext.TextFormat;
import sheet.core.MutableText;

public class FittedTextDrawer {
	private TextFormat font;
	private long flags;
	private boolean fitToText;

	void drawTextFitted(DeviceContext dc, Frame2 rc, MutableText text) {
		if (text == null || text.getLength() <= 0) {
			rc.height = rc.width = 0;
		} else {
			int width = rc.width, height = rc.height;
			dc.drawText(text, rc, font, flags);
			// With fit-to-text set, a result larger than the original frame is clamped to it: a
			// 100x40 frame drawn to 130x30 becomes 100x30, and right-angle text is then drawn
			// again into the clamped frame with a fixed flag value.
			if (fitToText && (rc.width > width || rc.height > height)) {
				rc.width = Math.min(rc.width, width);
				rc.height = Math.min(rc.height, height);
				if (font.isOrientationRightAngle())
					dc.drawText(text, rc, font, 67108864L);
			}
		}
	}

	void setFont(TextFormat font) {
		this.font = font;
	}

	/**
	 * Reuses the held format object and creates one only on first use, so a reference returned
	 * earlier sees later copies.
	 */
	TextFormat copyFont(TextFormat fontdef) {
		if (font == null)
			font = new TextFormat();
		font.copy(fontdef, null);
		return font;
	}

	void setDrawFlags(long flags, boolean fitToText) {
		this.flags = flags;
		this.fitToText = fitToText;
	}

	TextFormat getFont() {
		return font;
	}
}
