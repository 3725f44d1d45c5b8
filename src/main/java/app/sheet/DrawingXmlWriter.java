/*
 * Writes DrawingML spreadsheet-drawing XML fragments for a shape into a StringWriter. One fragment
 * is a cNvPr element: its id comes from the shape's client data, and its escaped name fills both
 * name and descr. The other is an anchor pair of from and to elements, built from the client
 * anchor's cells and from offsets converted to EMUs.
 */
package app.sheet;

import java.io.StringWriter;

import app.drawing.ShapeImpl;
import app.richtext.IntRect;
import sheet.core.MutableText;

public class DrawingXmlWriter extends ShapeAnchorSerializer
{
    @Override
    public void Serialize(StringWriter writer, ShapeImpl shape, SheetPartWriter partWriter)
    {

    }
    protected void writeNonVisualDrawingProperties(StringWriter writer, ShapeImpl shape, SheetPartWriter partWriter)
    {
        new MutableText();
        String id = String.valueOf(shape.getClientData().getID());
        String name = escapeXml(shape.getName());
        writer.write("<xdr:cNvPr id=\"" + id + "\" name=\"" + name+"\" descr=\"" + name+ "\" />");
    }

    protected void writeAnchor(ShapeImpl shape, StringWriter writer, SheetPartWriter partWriter)
    {
        // The client anchor is cast to DrawingAnchor, so a shape with any other anchor type throws
        // ClassCastException here.
        DrawingAnchor clientAnchor = (DrawingAnchor)shape.getClientAnchor();
        IntRect offsets = new IntRect();
        // One IntRect carries the offsets of both corners in EMUs: writeFrom uses left and top,
        // and writeTo uses right and bottom, so it must be filled before either is called.
        shape.m_dg.convertShapeOffsetsToEmus(clientAnchor,offsets);
        writeFrom(clientAnchor,offsets,writer);
        writeTo(clientAnchor,offsets,writer);
    }

    private void writeFrom(DrawingAnchor anchor,IntRect offsets,StringWriter writer)
    {
        writer.write("<xdr:from>");
        writer.write("<xdr:col>"+anchor.getCol1()+"</xdr:col>");
        writer.write("<xdr:colOff>"+offsets.left+"</xdr:colOff>");
        writer.write("<xdr:row>"+anchor.getRow1()+"</xdr:row>");
        writer.write("<xdr:rowOff>"+offsets.top+"</xdr:rowOff>");
        writer.write("</xdr:from>");
    }

    private void writeTo(DrawingAnchor anchor,IntRect offsets,StringWriter writer)
    {
        writer.write("<xdr:to>");
        writer.write("<xdr:col>"+anchor.getCol2()+"</xdr:col>");
        writer.write("<xdr:colOff>"+offsets.right+"</xdr:colOff>");
        writer.write("<xdr:row>"+anchor.getRow2()+"</xdr:row>");
        writer.write("<xdr:rowOff>"+offsets.bottom+"</xdr:rowOff>");
        writer.write("</xdr:to>");
    }

    // Escapes text for use in an XML attribute value
    private static String escapeXml(String text)
    {
        // Maps the five XML special characters to entities; e.g. Tom & "Jo" becomes Tom &amp;
        // &quot;Jo&quot;. Null is returned unchanged.
        if (text == null)
            return null;

        // Sized to the input length; each escape makes the result longer, and the builder grows as
        // needed.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
