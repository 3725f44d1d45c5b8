/*
 * Wraps one drawing shape for the sheet layer, reading and changing it under the lock of the book
 * that owns the shape's sheet. The sheet is resolved once at construction from the shape's drawing
 * group, and the no-argument constructor leaves both unset. Shape kinds map to a separate type
 * numbering that isValidObjectType checks. Picture content can be replaced only for kind 3, and
 * the format object is created lazily.
 */
package app.sheet;

import app.drawing.PictureImpl;
import app.drawing.ShapeImpl;
import sheet.core.CopyableBase;
import sheet.core.SheetException;
import sheet.core.UnsupportedFault;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ShapeObject extends CopyableBase
{
	private ShapeImpl shape;
	private Sheet DrawingClient;
	private TextFontRecord shapeFormat;



	public ShapeObject()
	{
	}

	public ShapeObject(ShapeImpl shapeImpl)
	{
		this.shape=shapeImpl;
		DrawingClient=Sheet.fromDrawingClient(this.shape.m_dg.getClient());
	}
	public ShapeImpl getShapeImpl(){
		return shape;
	}
	public int getID()
	{
		return getDrawingData().shapeId;
	}

	public void setID(int nValue)
	{
		getDrawingData().shapeId=nValue;
	}


	public ShapeObject getNextObject()
	{
		lockBook();
		ShapeObject es=DrawingClient.getNextGRObject(getDrawingData().shapeId);

		unlockBook();
		return es;
	}

	//*************shape property*****************
	public Bounds getPos()
	{
		// Shapes that are not top-level throw UnsupportedFault before the lock is taken.
		if (!shape.isTopLevel())
			throw new UnsupportedFault();

		ShapeAnchor shapeAnchor;
		Bounds hs;

		lockBook();
		shapeAnchor=(ShapeAnchor)shape.getShapeAnchor();
		hs=new Bounds(shapeAnchor.getLeft(),shapeAnchor.getTop(),shapeAnchor.getRight(),shapeAnchor.getBottom());
		unlockBook();
		return hs;
	}

	public ShapeImpl getShape(){
		return shape;
	}
	/**
	 * Kind 1 maps by form (0→1, 1→2, 2→0, 3→5), kind 3 to 7 and kind 4 to 12; kind 2 and other
	 * forms of kind 1 give 4 for a ChartObject2 and 7 otherwise, and any other kind throws
	 * UnsupportedFault.
	 */
	public short getType()
	{
		lockBook();
		short nType=shape.m_eType;
		unlockBook();
		switch(nType)
		{
		case 1:
			switch (shape.m_eShape)
			{
			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 0;
			case 3:
				return 5;
			default:
				break;
			}
			break;
		case 2:
			break;
		case 3:
			return 7;
		case 4:
			return 12;
		default:
			throw new UnsupportedFault();
		}
		if(shape instanceof ChartObject2)
			return 4;
		return 7;
	}

	public static boolean isValidObjectType(short shType)
		{
			switch(shType)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					return true;
				default:
					return false;
			}
	}
	public void setImage(byte[] buf) throws SheetException
	{
		if (shape.m_eType!=3)
			throw new SheetException((short)37);

		lockBook();
		try
		{
			((PictureImpl)shape).initFromOldObj(buf);
		}
		finally
		{
			unlockBook();
		}
	}


	/**
	 * A missing file is not reported as an error: the picture is set up from a null buffer
	 * instead.
	 */
	public void setImageFileName(String strFileName) throws SheetException
	{
		if (shape.m_eType!=3)
			throw new SheetException((short)37);

		lockBook();
		try
		{
			((PictureImpl)shape).initFromOldObj(new FileInputStream(strFileName));
		}
		catch(FileNotFoundException e)
		{
			((PictureImpl)shape).initFromOldObj((byte[])null);
		}
		finally
		{
			unlockBook();
		}
	}

	/**
	 * Return a format of the GraphicsObject.
	 * 
	 */
	public TextFontRecord getFormat() throws SheetException
	{
		// Created once from the drawing group's data, then refilled from the shape on every call
		// so that it reflects the current shape.
		if(shapeFormat==null)
			shapeFormat=(TextFontRecord)DrawingClient.getDrawingClient().createShapeFormat(shape.m_dg.m_dgg);
		shapeFormat.put(shape);
		return shapeFormat;
	}
	/**
	 * getFormat must run first, since it creates shapeFormat.
	 */
	public void setFormat()
	{
		shapeFormat.get(shape);
	}

	//---------------lock manage--------------
	private void lockBook()
	{
		DrawingClient.m_book.getLock();
	}
	private void unlockBook()
	{
		DrawingClient.m_book.releaseLock();
	}
	//-----------------drawing relation------------------
	  private ShapeClientData getDrawingData()
	    {
	    	return shape.m_cd;
	    }
}
