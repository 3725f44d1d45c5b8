/*
 * Presents a Swing Icon as an IconProvider, taking its width and height from the icon.
 */
package com.selnotia;

import javax.swing.Icon;

import app.richtext.IconProvider;

public class IconWrapper implements IconProvider{
	private Icon icon;
	public Icon getIcon() {
		return icon;
	}

	public int getWidth() {
		return icon.getIconWidth();
	}

	public int getHeight() {
		return icon.getIconHeight();
	}

}
