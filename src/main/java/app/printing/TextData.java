/*
 * Holds a string as clipboard data that reports the string flavor.
 */
package app.printing;

import sheet.core.Collection2;

public class TextData extends Collection2 implements DataFlavorSource {

	private String text;
	
	public DataFlavor getDataFlavor() {
		return DataFlavor.eStringFlavor;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text=text;
	}
	
}
