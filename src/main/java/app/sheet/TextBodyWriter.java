package app.sheet;

import chart.AbstractLabel;

import app.richtext.Font;
import app.richtext.FontRuns;
import app.richtext.RichText2;
import app.richtext.TextFormat;

import sheet.core.StringUtils;
import sheet.core.XmlWriter;

import java.io.StringWriter;

public class TextBodyWriter {

	Workbook book;
	
	Object textObject;//AbstractLabel whose text is written
	
	//The 'shape' that we are writing
	Object shape;
	
	/**
	 * Orientation values are multiplied by this factor for the rot attribute. For example, 45
	 * becomes 2700000.
	 */
	protected static double angleScale = 60000.0;
	
	public TextBodyWriter(Workbook book, Object shape)
	{
		this.book = book;
		this.shape = shape;
	}
	
	/**
	 * This overload writes the complete xdr:txBody wrapper, while the label overload writes only
	 * its children into the caller's element.
	 */
	public void writeTextContainer(RichText2 text, StringWriter strWriter)
	{
		XmlWriter writer = new XmlWriter(strWriter);
		writer.startElement("xdr:txBody");

		encodeXML(text.getStyle(), writer);
		
		//write the list style
		writeListStyle(text, writer);
		
		//write the actual text
		writeText(text, writer);
		
		writer.finishElement();
	}
	
	public void writeTextContainer(AbstractLabel label, XmlWriter writer)
	{
		// textObject is set only here. For RichText2 input it stays null unless it was set
		// earlier, so the source-font lookups return null or 0.
		this.textObject = label;
		
		RichText2 rText2 = new RichText2();
		String labelText = label.getText();
		if(labelText!=null)
		{
			rText2.getCharBuffer().append(labelText);
		}
		
		//Set the style from the Label	
		rText2.getStyle().copy(label.getTextStyle(), null);
		
		encodeXML(label.getTextStyle(), writer);
		
		//write the list style
		writeListStyle(rText2, writer);
		
		//write the actual text
		writeText(rText2, writer);
	}
	
	private void writeIndexedColor(int colorIndex, XmlWriter writer)
	{
		// Both checks run, so a shape that matches both types writes the fill twice.
		if( this.shape instanceof TextBoxShape )
			((TextBoxShape)this.shape).writeSolidFill(colorIndex, writer);
		
		if( this.shape instanceof ChartXmlWriter ) 
			((ChartXmlWriter)this.shape).writeSolidFill(colorIndex, writer);
	}
	
	private Font getSourceFont()
	{
		Font result = null;
		if (this.textObject instanceof AbstractLabel ) {
			AbstractLabel label = (AbstractLabel)this.textObject;
			result = label.getFont();
		} else if (this.textObject instanceof RichText2 ) {
			RichText2 rTextText2 = (RichText2)this.textObject;
			result = rTextText2.getFont(0); 
		}
		
		return result;
	}
	
	private int getSourceFontColorIndex()
	{
		int result = 0;
		if (this.textObject instanceof AbstractLabel ) {
			AbstractLabel label = (AbstractLabel)this.textObject;
			result = label.getFontColorIndex();
		} else if (this.textObject instanceof RichText2 ) {
			RichText2 rTextText2 = (RichText2)this.textObject;
			// Only the font of the first run supplies the colour.
			result = rTextText2.getFont(0).getColor().getIndex();
		}	
		
		return result;
	}
	
	private void encodeXML(TextFormat textFormat, XmlWriter writer)
	{
		writer.startElement("a:bodyPr");
		
		if(!textFormat.isVerticalAlignmentAuto())
		{
			int anchor = textFormat.getVerticalAlignment();
			// Alignment codes outside 0..4 map to null.
			writer.writeAttribute("anchor", getAnchorValue(anchor));
		}
		
		if(!textFormat.isOrientationAuto())
		{
			int orientationType = textFormat.getOrientationType();
			int rotationAngle = (int)(textFormat.getOrientationValue() * angleScale);
			// The sign is negated when written.
			writer.writeAttribute("rot", -rotationAngle);
		}
        
        writer.finishElement();
	}
	
	private String getAnchorValue(int anchorType)
	{
		String anchorValue = null;
        
        switch(anchorType)
        {
            case 0:
                anchorValue = "t";
                break;
            case 1:
                anchorValue = "ctr";
                break;
            case 2:
                anchorValue = "b";
                break;
            case 3:
            	anchorValue = "just";
                break;
            case 4:
            	anchorValue = "dist";
                break;
            default:
                anchorValue = null;   
        }
        
        return anchorValue;
	}

	/**
	 * The list style is always written empty.
	 */
	private void writeListStyle(RichText2 text, XmlWriter writer)
	{
		//write an empty list style
		writer.startElement("a:lstStyle");
		writer.finishElement();
	}
	
	private void writeText(RichText2 text, XmlWriter writer)
	{
		String charBuffer = text.getText();
		String defaultText = charBuffer;
		
		// Null input is replaced by "", so no runs are written but an empty a:p still appears.
		if(StringUtils.isNullOrEmpty(defaultText, false))
			defaultText = "";
		
		this.writeRuns(defaultText, text, writer);
	}
	
	private void writeRuns(String charBuffer, RichText2 text, XmlWriter writer)
	{
		Font workbookDefaultFont = book.getDefaultFont();
		
		writer.startElement("a:p");
		writeParagraphProperties(text, writer);
		
		TextFormat format = text.getStyle();
        
        if(StringUtils.isNotNullOrEmpty(charBuffer, false))
        {
        	//step 1. get the font runs
            FontRuns runs = format.getRuns();
            //step 2
            //if the runs indicate more font formatting
            if(runs != null && runs.getNumFonts() > 0)
            {
            	int numRuns = runs.getNumFonts();
            	
            	String partialText = null;
            	for(int i = 0; i < numRuns; i++)
            	{
            		// Each run covers the text from its start position to the start of the next
            		// run, and the last run goes to the end of the string. Positions must rise and
            		// stay within the text, or substring throws.
            		int startPos = runs.getFontPos(i);
            		//Get the partial text to include
            		if(i == numRuns - 1)
            			partialText = charBuffer.substring(startPos);//to the end of string
            		else 
            			partialText = charBuffer.substring(startPos, runs.getFontPos(i+1));
            		Font runFont = runs.getFont(i);
            		this.writeRun(text, workbookDefaultFont, runFont, partialText, writer);
            	}
            }
            else //no specific formatting for several runs, just one run with the entire string
            	this.writeRun(text, workbookDefaultFont, null, charBuffer, writer);
        }
	
		writer.finishElement();//p
	}
	
	private void writeParagraphProperties(RichText2 text, XmlWriter writer)
	{
		TextFormat format = text.getStyle();
		
		writer.startElement("a:pPr");
		
		//does it have algn attribute?
		if(!format.isHorizontalAlignmentAuto())
		{
			int hAlignment = format.getHorizontalAlignment();
			writer.writeAttribute("algn", getHorizontalAlignmentValue(hAlignment));
		}
		
		//does it have rtl attribute?
		if(format.getReadingOrder() == 2)
			writer.writeAttribute("rtl", "1");
		
		//Write the DefaultRunProperties
		writeDefaultRunProperties(text, writer);
		
		writer.finishElement();//pPr
	}
	
	private String getHorizontalAlignmentValue(int hAlignType)
	{
		String hAlignValue = null;
        
        switch(hAlignType)
        {
            // Codes 0 and 1 both map to left, and codes 4, 6 and unknown values map to null.
            case 0:
            case 1:
            	hAlignValue = "l";
                break;
            case 2:
                hAlignValue = "ctr";
                break;
            case 3:
                hAlignValue = "r";
                break;
            case 5:
            	hAlignValue = "just";
                break;
            case 7:
            	hAlignValue = "dist";
                break;
            default:
            	hAlignValue = null;   
        }
        
        return hAlignValue;
	}
	
	private void writeRun(RichText2 text, Font workbookDefaultFont, Font runFont, String partialText, XmlWriter writer)
	{		
		writer.startElement("a:r");
		
		//Write the run properties if there is conflict with the default font
		if(runFont != null && runFont.compare(workbookDefaultFont) == 1)
		{
			writer.startElement("a:rPr");
			//Attributes
			
			//Always write the boldness
			writer.writeAttribute("b", runFont.getBold()? "1" : "0");

			//Always write the italic indicator
			writer.writeAttribute("i", runFont.getItalic()? "1" : "0");

			//If not the same strike-through indicator, write the attribute
			boolean srcFontStrike = runFont.getStrikeout();
			if(srcFontStrike != workbookDefaultFont.getStrikeout())
			{
				String strikeValue = srcFontStrike ? "sngStrike" : "noStrike";
				writer.writeAttribute("strike", strikeValue);
			}
			
			// Height in twentieths of a point becomes hundredths of a point. For example, 220 / 20
			// * 100 = 1100.
			writer.writeAttribute("sz", (short)(((double)runFont.getHeight() / 20) * 100));

			//If not the same underline indicator, write the attribute
			boolean srcFontUnderline = runFont.getUnderline();
			if(srcFontUnderline != workbookDefaultFont.getUnderline())
			{
				String val = srcFontUnderline ? "sng" : "none";		
				writer.writeAttribute("u", val);
			}
			
			//If not the same color index, write the color
			int textColorIndex = runFont.getColor().getIndex();
			int defaultColor = workbookDefaultFont.getColor().getIndex();
			if(textColorIndex != defaultColor) {
				writeIndexedColor(textColorIndex, writer);
			}
			
			//Write still the latin, ea and cs font
			writeFontElement("a:latin", runFont, writer);
			writeFontElement("a:ea", runFont, writer);
			writeFontElement("a:cs", runFont, writer);
						
			writer.finishElement();//rPr
		}
		
		//Write the text within this run
		writer.startElement("a:t");
		// The run text is XML-escaped here.
		writer.writeText(XmlUtil.encodeXML(partialText));
		writer.finishElement();//t
		
		//Finish the 'a:r' element
		writer.finishElement();//a:r		
	}
	
	private void writeFontElement(String fontElementName, Font font, XmlWriter writer)
	{
		writer.startElement(fontElementName);
		
		//Write the typeface and charset attributes
		writer.writeAttribute("typeface", font.getName());
		
		int charSet = font.getCharSet();
		switch(charSet)
		{
			// The charset attribute is written only for values 0, 1 and 2.
			case 0:
			case 1:
			case 2:
				writer.writeAttribute("charset", charSet);
				break;
			default:
				//no writing of charSet
		}
		
		writer.finishElement();
	}
	
	private void writeDefaultRunProperties(RichText2 text, XmlWriter writer)
	{
		Font textFont = getSourceFont();
			// The comparison baseline is a bold copy of the workbook default with size 360, not
			// the default font itself.
			Font defaultFont = new Font(book.getDefaultFont());
			defaultFont.setBold(true);
			defaultFont.setSize((short)360);
			// With no source font, no a:defRPr element is written at all.
			if(textFont != null)
			{
			writer.startElement("a:defRPr");
        
			//set the properties
			//if not the same boldness, write the attribute
			if(textFont.getBold()!= defaultFont.getBold())
				writer.writeAttribute("b", textFont.getBold()? "1" : "0");

				//if not the same italic indicator, write the attribute
				if(textFont.getItalic()!= defaultFont.getItalic())
				{
					writer.writeAttribute("i", textFont.getItalic()? "1" : "0");
			}

			//if not the same strike-through indicator, write the attribute
			boolean srcFontStrike = textFont.getStrikeout();
			if(srcFontStrike != defaultFont.getStrikeout())
			{
				String strikeValue = srcFontStrike ? "sngStrike" : "noStrike";
				writer.writeAttribute("strike", strikeValue);
			}
			
			//if not the same font size, write the attribute. Font Size is in units of 1/100ths of a point
			int textFontSize = textFont.getHeight();
			// The size is compared on the raw height and converted only when it is written.
			if(textFontSize != defaultFont.getHeight() )
				writer.writeAttribute("sz", (short)(((double)textFontSize / 20) * 100));

				//if not the same underline indicator, write the attribute
				boolean srcFontUnderline = textFont.getUnderline();
				if(srcFontUnderline != defaultFont.getUnderline())
				{
					String val = srcFontUnderline ? "sng" : "none";
					writer.writeAttribute("u", val);
				}
				
				//write the colour of a label's text, its own or the one it inherits
				if(this.textObject instanceof AbstractLabel)
				{
					int colorSourceIndex = getSourceFontColorIndex();
					writeIndexedColor(colorSourceIndex, writer);
				}
			
			//write still the latin, ea and cs font
			writeFontElement("a:latin", textFont, writer);
			writeFontElement("a:ea", textFont, writer);
			writeFontElement("a:cs", textFont, writer);

			writer.finishElement();//defRPr
		}
	}
}
