/*
 * Pairs a ColorValue with the type and name kept by CfValue. A java.awt.Color input is converted
 * by passing the color's packed RGB integer as both ColorValue arguments.
 */
package app.sheet;

import app.richtext.ColorValue;

import java.awt.Color;

/**
 *  An item that carries a format color along with its type and name.
 */
public class ColorFormatItem extends CfValue {

  /**
   * Null after the no-argument constructor until a setter assigns it.
   */
  private ColorValue formatColorRGB = null;
   
	public ColorFormatItem() {
	  super();
	}
	
	public ColorFormatItem(int type, String name, ColorValue ce) {
	  super(type, name);
	  formatColorRGB = ce;
	}
	
	public ColorFormatItem(int type, String name, Color color) {
	  this(type, name, new ColorValue(color.getRGB(), color.getRGB()));
	}
	
	public void setFormatColorRGB(Color color) {
	  formatColorRGB = new ColorValue(color.getRGB(), color.getRGB());
	}
	
	public void setFormatColorRGB(ColorValue ce) {
    formatColorRGB = ce;
  }
	
	public ColorValue getFormatColorRGB() {
	  return formatColorRGB;
	}

}
