/*
 * Writes a comment shape as a two-cell drawing anchor, wrapping the shape's stored XML, and writes
 * its non-visual properties with the XML-escaped name as both name and description.
 */
package app.sheet;

import app.drawing.CommentShape;
import app.drawing.ShapeImpl;
import java.io.StringWriter;
import sheet.core.MutableText;

public class DrawingAnchorSerializer extends DrawingXmlWriter {
	
		
	@Override
	public void Serialize(StringWriter sb, ShapeImpl shape, SheetPartWriter sheetWriter)
	{
		// Every shape passed here must be a comment shape, or the cast throws ClassCastException.
		CommentShape commentShape = (CommentShape)shape;
		
		String changes = commentShape.getOpenXMLStringBuffer();
		// A shape with no stored XML writes nothing at all.
		if(changes != null) 
		{
			sb.write("<xdr:twoCellAnchor editAs=\"oneCell\">");
			writeAnchor(shape, sb, sheetWriter);
			sb.write(changes);
			sb.write("<xdr:clientData/>");
			sb.write("</xdr:twoCellAnchor>");
		}
		
	}
	
	@Override
	protected void writeNonVisualDrawingProperties(StringWriter sb, ShapeImpl shapeImpl, SheetPartWriter sheetWriter)
	{
		new MutableText(); 
		String id = String.valueOf(shapeImpl.getClientData().getID());
		String name = shapeImpl.getName();
		
		// The name is XML-escaped and is used as the description as well.
		name = XmlUtil.encodeXML(name);
		sb.write("<xdr:cNvPr id=\""+id+"\" name=\"" +name+"\" descr=\""+name+"\" />");
	}
}
