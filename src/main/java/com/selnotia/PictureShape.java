package com.selnotia;

import app.drawing.PictureImpl;
import app.drawing.ShapeImpl;
import app.image.ImageDecoder;
import app.sheet.ShapeObject;

public class PictureShape extends ShapeObj {

	/**
	 * Package-private, so instances are made only within this package.
	 */
	PictureShape(ShapeObject grObject, short index) {
		super(grObject, index);
	}
	
	  /**
	   *get the picture data in byte[]
	   *@return byte[] value
	   */
	  public byte[] getPictureData() throws Exception{
		  // Throws for any shape whose implementation is not a PictureImpl.
		  ShapeImpl impl = grObject.getShapeImpl();
		  if(impl instanceof PictureImpl)
			  return ((PictureImpl)impl).getImage();
		  else
              throw new Exception("No image found");
	  }
	  
	  /**
	   *get the picture type
	   *@return picture type value
	   */
	  public int getPictureType()throws Exception{
          ShapeImpl impl = grObject.getShapeImpl();
		  if(impl instanceof PictureImpl)
			  return ImageDecoder.getFormat(((PictureImpl)impl).getImage(),0);
		  else
              throw new Exception("No image found");
	  }	

}
