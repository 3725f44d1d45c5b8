package app.sheet;

import app.drawing.CommentShape;
import app.drawing.ShapeImpl;
import app.richtext.IntRect;
import app.richtext.LongRect;

import ooxml.opc.DomUtil;

import sheet.core.EncryptionException;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Common reading of a VML shape element of a legacy drawing: its id, style, fill colour, text
 * box and ClientData (anchor, and the settings of the control kind).
 */
public abstract class ObjectParserBase
{
    /** The sheet the shapes are read into. */
    protected Sheet sheet;

    /**
     * The number of a shape id of the form "_x0000_s1025" (o:spid first, else id); -1 when the
     * element has none.
     */
    protected int getSID(Element elem)
    {
        // o:spid is preferred over id. For "_x0000_s1025" the digits after the last 's' give 1025.
        String id = DomUtil.getAttribute(elem, "o:spid");
        if (id == null)
            id = DomUtil.getAttribute(elem, "id");
        if (id == null)
            return -1;
        // With no 's' the index is -1 and the whole id is parsed. A tail that is not a number
        // gives -1.
        int s = id.lastIndexOf('s');
        try
        {
            return Integer.parseInt(id.substring(s + 1));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /** Splits a VML style text into its name/value pairs. */
    protected HashMap<String, String> parseStyleAttributes(String style)
    {
        HashMap<String, String> table = new HashMap<String, String>();
        if (style == null)
            return table;
        // Items without a colon are skipped, and a name given twice keeps its last value. A null
        // style gives an empty table.
        for (String item : style.split(";"))
        {
            int x = item.indexOf(':');
            if (x >= 0)
                table.put(item.substring(0, x).trim(), item.substring(x + 1).trim());
        }
        return table;
    }

    /** The style of the shape element: the visibility of a comment. */
    protected void parseStyle(Element elem, ShapeImpl shape)
    {
        HashMap<String, String> table = parseStyleAttributes(DomUtil.getAttribute(elem, "style"));
        String visibility = table.get("visibility");
        // Only a comment shape takes visibility. Any value other than "visible", in any case,
        // hides it.
        if (visibility != null && shape instanceof CommentShape)
            ((CommentShape) shape).visibility = visibility.equalsIgnoreCase("visible");
    }

    /** The fillcolor attribute, "#rrggbb" optionally followed by a palette index in brackets. */
    protected void parseFillColor(Element elem, ShapeImpl shape)
    {
        String color = DomUtil.getAttribute(elem, "fillcolor");
        if (color == null)
            color = DomUtil.getAttribute(elem, "fillColor");
        if (color == null)
            return;
        color = color.trim();
        // Only the six hex digits after '#' are read, so a bracketed palette index after them is
        // ignored. A shorter value keeps the default fill.
        if (color.startsWith("#") && color.length() >= 7)
        {
            try
            {
                // For "#FF8000", rgb is 0xFF8000 and the stored BGR value is 0x0080FF.
                int rgb = Integer.parseInt(color.substring(1, 7), 16);
                // the shape keeps its colours as BGR
                shape.setFillColor(((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF));
            }
            catch (NumberFormatException e)
            {
                // an unreadable colour keeps the default fill
            }
        }
    }

    /** The text of the text box: the text of its content. */
    protected void parseTextBox(Element elem, ShapeImpl shape)
    {
        // A shape that takes no text leaves its text box unread.
        if (shape.isAllowText())
            parseText(elem, shape);
    }

    protected void parseText(Element elem, ShapeImpl shape)
    {
        shape.setText(DomUtil.getValue(elem));
    }

    /** The check box settings of a ClientData element: the linked cell and the checked state. */
    protected void parseCheckBox(Element elem, ShapeImpl shape)
    {
        // Only a ComboShape has a linked cell and a check state; other shapes are left as they
        // are.
        if (!(shape instanceof ComboShape))
            return;
        ComboShape sh = (ComboShape) shape;
        Element link = DomUtil.getChildNodeByTagName(elem, "x:FmlaLink");
        if (link != null)
            sh.setCellLink(DomUtil.getValue(link));
        Element checked = DomUtil.getChildNodeByTagName(elem, "x:Checked");
        // The number in x:Checked is cast to a byte, and only a CheckBoxModel takes it.
        if (checked != null && sh.getModel() instanceof CheckBoxModel)
            ((CheckBoxModel) sh.getModel()).setCheckState((byte) DomUtil.getValueAsDouble(checked));
    }

    /**
     * The ClientData element: the anchor, then the settings of a check box.
     *
     * @return whether the element was there
     */
    protected boolean parseClientData(Element elem, ShapeImpl shape)
    {
        if (elem == null)
            return false;
        // A missing x:Anchor leaves the shape's anchor as it was.
        Element anchor = DomUtil.getChildNodeByTagName(elem, "x:Anchor");
        if (anchor != null)
            parseAnchor(shape, anchor);
        String type = DomUtil.getAttribute(elem, "ObjectType");
        // ObjectType is matched without regard to case.
        if (type != null && type.equalsIgnoreCase("Checkbox"))
            parseCheckBox(elem, shape);
        return true;
    }

    /**
     * An x:Anchor value: column, x offset, row, y offset of the top left corner, then of the
     * bottom right one, the offsets in pixels. A short or unreadable list leaves the anchor.
     */
    protected void parseAnchor(ShapeImpl shape, Element anchorElem)
    {
        String[] values = DomUtil.getValue(anchorElem).trim().split(",");
        // Fewer than eight values, or any unreadable one, leaves the anchor unchanged. Values past
        // the eighth are ignored.
        if (values.length < 8)
            return;
        int[] n = new int[8];
        try
        {
            for (int i = 0; i < 8; i++)
                n[i] = Integer.parseInt(values[i].trim());
        }
        catch (NumberFormatException e)
        {
            return;
        }
        DrawingAnchor anchor = (DrawingAnchor) shape.getClientAnchor();
        // Cells come from the even positions and offsets from the odd ones. "1,15,2,10,3,15,5,2"
        // anchors columns 1 to 3 and rows 2 to 5.
        anchor.setCol1(n[0]);
        anchor.setRow1(n[2]);
        anchor.setCol2(n[4]);
        anchor.setRow2(n[6]);
        IntRect offsets = new IntRect();
        offsets.set(n[1], n[3], n[5], n[7]);
        LongRect cellRect = new LongRect();
        ((ShapeDrawing) shape.m_dg).getRCSize(anchor, cellRect);
        new ShapeParser().convertShapeOffsetsFromEmus(anchor, cellRect, offsets);
        try
        {
            // An EncryptionException here is only printed, and parsing goes on.
            shape.setClientAnchor(anchor);
        }
        catch (EncryptionException e)
        {
            e.printStackTrace();
        }
    }
}
