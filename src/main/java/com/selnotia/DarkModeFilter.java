/*
 * Recolours pixels for a dark background while keeping alpha: dark pixels turn white, pure grays
 * are inverted and other colours are dimmed to nine tenths; needsFiltered applies the same
 * darkness test to a Color.
 */
package com.selnotia;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

public class DarkModeFilter extends RGBImageFilter {

	public DarkModeFilter() {
		super();
	}

        private boolean enabled = true;

	public static boolean needsFiltered(Color color) {
		int avg = (color.getRed() + color.getGreen() + color
				.getBlue()) / 3;
		return avg<85;
	}

	public int filterRGB(int x, int y, int rgb) {
            if(enabled) {
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;

		int avg = (r + g + b) / 3;
		// An average below 85 counts as dark; for example (50,60,70) averages 60 and becomes
		// white, with its alpha byte unchanged.
		if (avg < 85)
			return rgb | 0x00ffffff; // make black text (foreground) to be
		// displayed as white

		// invert gray values
		if (r == g && r == b)
			return (rgb & 0xff000000)
					| ((r = 255 - r) << 16) | (r << 8) | r;

		return (rgb & 0xff000000) | (r = 9 * r / 10) << 16
				| (g = 9 * g / 10) << 8 | 9 * b / 10; // decrease
		// brightness a
		// bit

            } else {
                return rgb;
            }
	}
}
