package com.selnotia;

import app.richtext.DeviceContext;

import java.awt.Graphics;

/**
 * Something that ImageWriter can draw into a device context or a plain Graphics to encode it as an
 * image; each call tells whether it drew.
 */
public interface DrawEncodable {
	/**
	 * Returns whether anything was drawn into the device context.
	 */
	boolean encodeDraw(DeviceContext dc);

	boolean encodeDraw(Graphics g);
}
