/*
 * Keeps, per shared context, a most-recently-used list of up to 16 font entries, each with its AWT
 * Font and FontMetrics. Repeated lookups of the same name, size and style reuse one entry.
 * getInstance returns the context's cache, created on first use.
 */
package com.selnotia;

import sheet.core.ContextLocal;
import sheet.core.SharedContext;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.geom.Point2D;

public class FontCache implements Runnable {

	ClientPainter[] fonts = null;
	private int cursor = -1;
	private int size = 0;
	Point2D.Double point = new Point2D.Double();

	private FontCache() {

		fonts = new ClientPainter[16];
	}

	private static ContextLocal contextLocal = new ContextLocal() {

		@Override
		protected Object initialValue(SharedContext sharedContext) {

			return new FontCache();
		}
	};

	static FontCache getInstance(SharedContext sharedContext) {

		return (FontCache) contextLocal.get(sharedContext);
	}

	public ClientPainter getCachedFont(String name, int size, boolean bold,
			boolean italic) {

		// A linear scan; a hit is moved to index 0, and the entries before it shift down one slot.
		for (int i = 0; i < this.size; i++) {

			ClientPainter fonte = fonts[i];
			if (size == fonte.size && bold == fonte.bold
					&& italic == fonte.italic && name.equals(fonte.name)) {

				// Move to head.
				for (; i > 0; --i) {
					fonts[i] = fonts[i - 1];
				}
				fonts[0] = fonte;
				return fonte;
			}
		}

		// Not cached: take a new entry, or reuse the least recently used one when full.
		ClientPainter fonte;
		if (this.size < fonts.length) {
			fonte = new ClientPainter();
			this.size++;
		} else {
			// When all 16 slots are used, the last entry, the least recently used one, is
			// overwritten in place, so an entry handed out earlier can change under its holder.
			fonte = fonts[this.size - 1];
		}

		// With size 3 this sets fonts[2]=fonts[1] and fonts[1]=fonts[0], freeing index 0.
		for (int i = this.size - 1; i > 0; --i) {
			fonts[i] = fonts[i - 1];
		}
		fonts[0] = fonte;

		fonte.name = name;

		fonte.size = size;

		fonte.bold = bold;

		fonte.italic = italic;
		// Bold and italic together give Font.BOLD | Font.ITALIC, which is 1 | 2 = 3.
		int type = 0;
		if (bold) {
			type |= Font.BOLD;
		}
		if (italic) {
			type |= Font.ITALIC;
		}
		fonte.font = new Font(name, type, size);
		fonte.metrics = Toolkit.getDefaultToolkit().getFontMetrics(fonte.font);

		return fonte;
	}

	public void run() {
	}
}
