/*
 * Holds an AWT Image as an ImageProvider that is also copyable through CopyableBase.
 */
package com.selnotia;

import java.awt.Image;

import app.richtext.ImageProvider;
import sheet.core.CopyableBase;

public class ImageWrapper extends CopyableBase implements ImageProvider{
	private Image image;

	public Image getImage() {
		return image;
	}

}
