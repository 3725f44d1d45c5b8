/*
 * Writes a check box shape as VML markup into a StringWriter. Serialize builds the shape's style
 * from the text orientation, then writes a text box holding the label and a ClientData block with
 * anchor, alignment, check state, 3D shading and cell link. The shape must be a ComboShape whose
 * model is a CheckBoxModel. SerializeShapeType writes the shape type that the shape element refers
 * to through its type attribute.
 */
package app.sheet;

import app.drawing.ShapeImpl;
import app.richtext.Font;
import java.io.StringWriter;

public class CheckboxShapeSerializer extends ShapeAnchorSerializer
{
	protected CheckboxShapeSerializer()
	{
	}

	/**
	 * Starts from a fixed direction setting and appends vertical flow entries by orientation. For
	 * example, orientation 2 yields
	 * "mso-direction-alt:auto;layout-flow:vertical;mso-layout-flow-alt:bottom-to-top", while
	 * orientation 0, or any value outside 1 to 3, leaves the base style.
	 */
	protected String getShapeStyle(ShapeImpl shape)
	{
		String style = "mso-direction-alt:auto";

		TextObject textObject = shape.m_ct;

        if (textObject != null)
        {
            int orientation = textObject.getMFText().getOrientationType();
            switch (orientation)
            {
                case 1:
                    style += ";layout-flow:vertical";
                    style += ";mso-layout-flow-alt:top-to-bottom";
                    break;

                case 2:
                    style += ";layout-flow:vertical";
                    style += ";mso-layout-flow-alt:bottom-to-top";
                    break;

                case 3:
                    style += ";layout-flow:vertical";
                    break;
            }
        }

		return style;
	}

	@Override
	public void Serialize(StringWriter writer, ShapeImpl shape, SheetPartWriter handler)
	{
		// The type attribute points at the id written by SerializeShapeType, so the two must stay
		// in step.
		String builtStyle = getShapeStyle(shape);
		// <v:shape > 
		writer.write("<v:shape id=\"_x0000_s" + shape.getID() + "\" type=\"#_x0000_t201\" style=\"" + builtStyle + "\" filled=\"f\" stroked=\"f\" o:insetmode=\"auto\">");
		
		// <v:textbox> 
		writeTextBox(writer, shape);
		
		// write tag <x:ClientData ObjectType=\"Checkbox\">
		writeClientData(writer, shape);
		
		// finish v:shape
		writer.write("</v:shape>");		
	}

	private void writeTextBox(StringWriter writer, ShapeImpl shape)
	{
		writer.write("<v:textbox style=\"mso-direction-alt:auto\">");
		writer.write("<div style=\"text-align:left\">");
		
		TextObject textObject = shape.m_ct;
		String text = textObject == null ? null : textObject.getText();
		// The font element is written only for non-empty text, using the font at position 0.
		// A check box without a text object writes an empty text box.
		if (text != null && text.length() > 0)
		{
			Font font = textObject.getMFText().getFont(0);
			// The font size is written as the font's raw height value, and both the face name and
			// the label are escaped.
			writer.write("<font face=\"" + escapeXml(font.m_name) + "\" size=\"" + font.m_nHeight + "\" color=\"auto\">" + escapeXml(text) +  "</font>");
		}
		
		writer.write("</div>");
		writer.write("</v:textbox>");
	}

	private void writeClientData(StringWriter writer, ShapeImpl shape)
	{
		// These casts throw ClassCastException for any shape that is not a ComboShape with a
		// CheckBoxModel.
		ComboShape comboShape = (ComboShape)shape;
		
		CheckBoxModel cbModel = (CheckBoxModel)(comboShape.getModel());
		boolean threeDShading = cbModel.get3dShading();
		byte checkState = cbModel.getCheckState();
		TextObject textObject = shape.m_ct;

		writer.write("<x:ClientData ObjectType=\"Checkbox\">");
		writer.write("<x:MoveWithCells>true</x:MoveWithCells>");
		writer.write("<x:SizeWithCells>true</x:SizeWithCells>");
		
		String sAnchor = ShapeAnchorSerializer.GetAnchorValue(shape);
		writer.write("<x:Anchor>" + sAnchor + "</x:Anchor>");
		
        // Alignment 1 is treated as default and omitted; the same holds vertically, and for a
        // check box without a text object.
        if (textObject != null && textObject.getMFText().getHorizontalAlignment() != 1)
        {
            String stringHorizontalAlignment = alignmentName(textObject.getMFText().getHorizontalAlignment());
            writer.write("<x:TextHAlign>" + stringHorizontalAlignment + "</x:TextHAlign>");
        }

        if (textObject != null && textObject.getMFText().getVerticalAlignment() != 1)
        {
            String stringVerticalAlignment = verticalAlignmentName(textObject.getMFText().getVerticalAlignment());
            writer.write("<x:TextVAlign>" + stringVerticalAlignment + "</x:TextVAlign>");
        }

        writer.write("<x:AutoFill>False</x:AutoFill>");
        writer.write("<x:AutoLine>False</x:AutoLine>");
        // The check state byte is written as its decimal number.
        writer.write("<x:Checked>" + checkState + "</x:Checked>");
		
        if (!threeDShading)
            writer.write("<x:NoThreeD />");

        String cellLink = comboShape.getCellLink();
        // The link element is written only when a cell link is set, and it is escaped like the
        // label.
        if (cellLink != null)
            writer.write("<x:FmlaLink>" + escapeXml(cellLink) + "</x:FmlaLink>");

        writer.write("</x:ClientData>");

	}

	/**
	 * Replaces the five XML special characters with entity references and returns null for null
	 * input; for example, a<"b" becomes a&lt;&quot;b&quot;.
	 */
	private static String escapeXml(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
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

	/**
	 * writeClientData calls this only for values other than 1, since 1 is omitted as the default.
	 */
	private String verticalAlignmentName(int verticalAlignment)
	{
		switch (verticalAlignment)
		{
			case 0:
				return "Top";
			case 2:
				return "Bottom";
			case 3:
				return "Justify";
			case 4:
				return "Distributed";
		}

		// Center (1) and unknown values map to "Center".
		return "Center";
	}

	/**
	 * Unlisted codes fall back to Center; writeClientData never passes 1, so the "left" entry is
	 * not reached from there.
	 */
	String alignmentName(int horizontalAlignment)
	{
		switch (horizontalAlignment)
		{
			case 1:
				return "left";
			case 2:
				return "Center";
			case 3:
				return "Right";
			case 4:
				return "Justify";
			case 7:
				return "Distributed";
		}

		return "Center";
	}

	@Override
	public void SerializeShapeType(StringWriter writer)
	{
		// The id here must match the type attribute written in Serialize.
		writer.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\" path=\"m,l,21600r21600,l21600,xe\" />");
	}
}
