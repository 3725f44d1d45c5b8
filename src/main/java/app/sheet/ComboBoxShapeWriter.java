/*
 * Writes a combo-box drop-down shape as VML markup into a StringWriter. Serialize emits the
 * v:shape element, positioned from the anchor's rectangle, then GetAnchorValue writes its
 * x:ClientData with the anchor, optional cell link and list range, the scroll values, selection
 * and line count. The shape's type attribute refers to the shapetype id written by
 * SerializeShapeType.
 */
package app.sheet;

import java.io.StringWriter;

import app.drawing.ShapeContainer;
import app.drawing.ShapeImpl;
import app.richtext.LongRect;

public class ComboBoxShapeWriter extends ShapeAnchorSerializer {

	@Override
	public void Serialize(StringWriter StringWriter, ShapeImpl shape, SheetPartWriter sheetPartWriter) {
		// The shape must be a ComboShape whose client anchor is a DrawingAnchor, or the casts
		// throw.
		ComboShape combo = (ComboShape)shape;
		DrawingAnchor anchor =(DrawingAnchor)combo.getClientAnchor();
		LongRect r = new LongRect();
		ShapeContainer dg = combo.m_dg;
		// The drawing client fills r with the anchor's rectangle, which supplies the margins and
		// size below.
		dg.getClient().getRectPixels(anchor, r);

		// Margins, width and height are written as bare numbers with no unit suffix.
		StringWriter.write("<v:shape id=\"_x0000_s" + combo.getID() + "\" type=\"#_x0000_t201\" style=\"" + 
		"position:absolute;margin-left:" + r.left + ";margin-top:" + r.top + ";width:" + r.getWidth() + ";height:" + r.getHeight() + "\">");

		GetAnchorValue(StringWriter, combo);

		StringWriter.write("</v:shape>");

    }

	private void GetAnchorValue( StringWriter StringWriter, ComboShape combo) {
		   ComboShape.Model model = (ComboShape.Model)combo.getModel();

	       StringWriter.write("<x:ClientData ObjectType=\"Drop\">");
	       StringWriter.write("<x:SizeWithCells>False</x:SizeWithCells>");

	       // The anchor text comes from the shared static helper in the base class.
	       String stAnchor = ShapeAnchorSerializer.GetAnchorValue(combo);

	       StringWriter.write("<x:Anchor>" + stAnchor + "</x:Anchor>");
	       StringWriter.write("<x:AutoLine>False</x:AutoLine>");

	       String stLink = combo.getCellLink();
	       // The link and range formulas are optional; each is passed through XmlUtil.encodeXML
	       // before it is embedded.
	       if (stLink != null)
	       {
	    	   StringWriter.write("<x:FmlaLink>" + XmlUtil.encodeXML(stLink) + "</x:FmlaLink>");
	       }

	       // The value and minimum are written as read; only the fields checked below get defaults
	       // when zero.
	       int nValue = model.m_scrollbarValue;
	       int nMinValue = model.m_scrollbarMinValue;
	       int nMaxValue = model.m_scrollbarMaxValue;
	       int nIncValue = model.m_scrollbarIncrement;
	       int nPageValue = model.m_scrollbarPage;
	       int nDx = model.m_scrollbarHorizontal;
	       int nWidth = model.m_scrollbarWidth;
	       int nLines = model.getMaxLines();

	       // Zero means unset: fall back to defaults
	       if (nMaxValue == 0) nMaxValue = 64;
	       // For example, a model with max 0 and increment 5 writes Max 64 and Inc 5.
	       if (nIncValue == 0) nIncValue = 1;
	       if (nPageValue == 0) nPageValue = 10;
	       if (nWidth == 0) nWidth = 16;
	       if (nLines == 0) nLines = 8;

	       StringWriter.write("<x:Val>" + nValue + "</x:Val>");
	       StringWriter.write("<x:Min>" + nMinValue + "</x:Min>");
	       StringWriter.write("<x:Max>" + nMaxValue + "</x:Max>");
	       StringWriter.write("<x:Inc>" + nIncValue + "</x:Inc>");
	       StringWriter.write("<x:Page>" + nPageValue + "</x:Page>");

	       // The Dx element carries nWidth, which defaults to 16 when zero.
	       StringWriter.write("<x:Dx>" + nWidth + "</x:Dx>");

	       String stRange = combo.getRange();

	       if (stRange != null) {
	           StringWriter.write("<x:FmlaRange>" + XmlUtil.encodeXML(stRange) + "</x:FmlaRange>");
	       }

	       StringWriter.write("<x:Sel>" + model.getSelection() + "</x:Sel>");

	       // The NoThreeD2 element is written only when 3D shading is off.
	       if(!model.get3dShading()) {
	    	   StringWriter.write("<x:NoThreeD2 />");
	       }
	       // Selection type, list type and drop style are fixed for every combo shape.
	       StringWriter.write("<x:SelType>Single</x:SelType>");
	       StringWriter.write("<x:LCT>Normal</x:LCT>");
  	       StringWriter.write("<x:DropStyle>Combo</x:DropStyle>");
	       StringWriter.write("<x:DropLines>" + nLines + "</x:DropLines>");
	       StringWriter.write("</x:ClientData>");

	}


	@Override
	public void SerializeShapeType(StringWriter StringWriter) {
		 // The id written here matches the type reference emitted by Serialize.
		 StringWriter.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\" path=\"m,l,21600r21600,l21600,xe\" />");
	}

}
