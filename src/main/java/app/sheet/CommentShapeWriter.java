/*
 * Writes a cell comment as a VML note shape into a StringWriter. Serialize first calls
 * SerializeShapeType, so the shape type that each note names with type="#_x0000_t202" is already
 * in the output. The note's pixel box comes from its client anchor, ClientData ties it to its row
 * and column, and the comment's visibility sets both the style and the Visible element.
 */
package app.sheet;

import app.drawing.CommentShape;
import app.drawing.ShapeImpl;
import app.richtext.LongRect;

import java.io.StringWriter;

/**
 * Writes a cell comment as a VML note shape: its box, its text box and the ClientData that ties
 * it to its cell. The note shape type is written once, before the first note of the part.
 */
public class CommentShapeWriter extends ShapeAnchorSerializer
{
    /**
     * The buffer is searched for the type's id before writing, so the type is written once per
     * writer however many notes go into it.
     */
    @Override
    public void SerializeShapeType(StringWriter sw)
    {
        // the note shapes refer to this id
        if (sw.getBuffer().indexOf("id=\"_x0000_t202\"") >= 0)
            return;
        sw.write("<v:shapetype id=\"_x0000_t202\" coordsize=\"21600,21600\" o:spt=\"202\" path=\"m,l,21600r21600,l21600,xe\">");
        sw.write("<v:stroke joinstyle=\"miter\"/>");
        sw.write("<v:path gradientshapeok=\"t\" o:connecttype=\"rect\"/>");
        sw.write("</v:shapetype>");
    }

    @Override
    public void Serialize(StringWriter sw, ShapeImpl shape, SheetPartWriter partWriter)
    {
        CommentShape comment = (CommentShape) shape;
        SerializeShapeType(sw);

        DrawingAnchor anchor = (DrawingAnchor) comment.getClientAnchor();
        LongRect r = new LongRect();
        // Fills r with the anchored box in pixels, which gives the margin-left, margin-top, width
        // and height of the style below.
        comment.m_dg.getClient().getRectPixels(anchor, r);

        sw.write("<v:shape id=\"_x0000_s" + comment.getID() + "\" type=\"#_x0000_t202\" style=\"position:absolute;"
            + "margin-left:" + r.left + "px;margin-top:" + r.top + "px;width:" + r.getWidth() + "px;height:"
            + r.getHeight() + "px;z-index:1;visibility:" + (comment.visibility ? "visible" : "hidden")
            + "\" fillcolor=\"#ffffe1\" o:insetmode=\"auto\">");
        sw.write("<v:fill color2=\"#ffffe1\"/>");
        sw.write("<v:shadow on=\"t\" color=\"black\" obscured=\"t\"/>");
        sw.write("<v:path o:connecttype=\"none\"/>");
        sw.write("<v:textbox style=\"mso-direction-alt:auto\"><div style=\"text-align:left\"></div></v:textbox>");
        sw.write("<x:ClientData ObjectType=\"Note\">");
        sw.write("<x:MoveWithCells/>");
        sw.write("<x:SizeWithCells/>");
        // The anchor text comes from the base serializer's GetAnchorValue for this comment.
        sw.write("<x:Anchor>" + GetAnchorValue(comment) + "</x:Anchor>");
        sw.write("<x:AutoFill>False</x:AutoFill>");
        sw.write("<x:Row>" + comment.getRow() + "</x:Row>");
        sw.write("<x:Column>" + comment.getCol() + "</x:Column>");
        // The Visible element is written only for a shown note, matching visibility:visible in the
        // style.
        if (comment.visibility)
            sw.write("<x:Visible/>");
        sw.write("</x:ClientData>");
        sw.write("</v:shape>");
    }
}
