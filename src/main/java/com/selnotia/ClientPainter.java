package com.selnotia;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * An entry of the font cache: the AWT font of a name, pixel size and style, with its metrics.
 */
public class ClientPainter
{
	String name;
	int size;
	boolean bold;
	boolean italic;
	public Font font;
	public FontMetrics metrics;
}
