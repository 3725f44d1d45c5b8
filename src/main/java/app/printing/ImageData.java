/*
 * Holds image bytes as clipboard data that reports the image flavor; the array is stored and
 * returned as given.
 */
package app.printing;

import sheet.core.Collection2;

public class ImageData extends Collection2 implements DataFlavorSource {
	private byte[] imageBytes;
	
	public DataFlavor getDataFlavor() {
		return DataFlavor.eImageFlavor;
	}
	
	public byte[] getImageBytes() {
		return imageBytes;
	}
	
	public void setImageBytes(byte[] imageBytes) {
		this.imageBytes=imageBytes; 
	}

}
