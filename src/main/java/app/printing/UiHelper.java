package app.printing;

import app.richtext.IconProvider;
import app.widgets.ScrollBar;

import sheet.core.ResourceLoader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/**
 * Makes the parts of a view that come from the windowing system: scrollbars and icons.
 */
final class UiHelper {
	/**
	 * Whether views show scrollbars and splitters; not without a display.
	 */
	static final boolean S = !GraphicsEnvironment.isHeadless();

	/**
	 * Side in pixels of an icon drawn when the resources hold no picture for it.
	 */
	static final int ICON_SIZE = 7;

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private UiHelper() {
	}

	static ScrollBar createScrollbar(boolean vertical) {
		return new ScrollBar(vertical);
	}

	/**
	 * The icon of a resource picture, its opaque pixels drawn in the given colour. When the
	 * resources hold no picture for the id, a cross (the close mark) is drawn instead.
	 */
	static IconProvider createImageIcon(ResourceLoader resources, int id, int rgb) {
		BufferedImage picture = null;
		// A failed read, or data ImageIO cannot decode (read then gives null), falls back to the
		// drawn cross.
		try {
			byte[] data = resources.getBlob(id);
			if (data != null && data.length > 0)
				picture = ImageIO.read(new ByteArrayInputStream(data));
		} catch (Exception e) {
			picture = null;
		}
		BufferedImage icon;
		if (picture != null) {
			icon = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_ARGB);
			// Any nonzero alpha counts as opaque and gets the colour at full alpha, so partial
			// transparency in the picture is lost.
			for (int y = 0; y < picture.getHeight(); y++)
				for (int x = 0; x < picture.getWidth(); x++)
					if ((picture.getRGB(x, y) >>> 24) != 0)
						icon.setRGB(x, y, 0xff000000 | rgb);
		} else {
			icon = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = icon.createGraphics();
			// The alpha byte is masked off, so the cross is drawn opaque whatever rgb holds.
			g.setColor(new Color(rgb & 0xffffff));
			// Two corner-to-corner diagonals; with ICON_SIZE 7 they cross at pixel (3, 3).
			g.drawLine(0, 0, ICON_SIZE - 1, ICON_SIZE - 1);
			g.drawLine(0, ICON_SIZE - 1, ICON_SIZE - 1, 0);
			g.dispose();
		}
		return new PictureIcon(icon);
	}

	/**
	 * An icon held as a picture.
	 */
	static final class PictureIcon implements IconProvider {
		private final BufferedImage image;

		PictureIcon(BufferedImage image) {
			this.image = image;
		}

		public BufferedImage getImage() {
			return image;
		}

		public int getWidth() {
			return image.getWidth();
		}

		public int getHeight() {
			return image.getHeight();
		}
	}
}
