/*
 * Writes a GradientStops as an XML a:gradFill element: first the stop list, then either a linear
 * angle or a path with an optional fill rectangle.
 */
package com.selnotia.enums;

import app.richtext.IntRect;

import sheet.core.MutableText;
import sheet.core.XmlWriter;

public class GradientFillWriter {
	public void Serialize(XmlWriter writer, GradientStops gradient) {
		writer.startElement("a:gradFill");
		writeGradient(writer,gradient);
		writer.finishElement();
	}
	
	/**
	 * Stops are written in list order, so any inverting or doubling must already be done. The
	 * non-linear branch needs a non-null path type and fill rectangle. The rectangle is written
	 * only if some side is nonzero; l and t are left out when zero, while r and b are always
	 * written, so RectangleFromCenter, with 50000 on every side, yields all four.
	 */
	private void writeGradient(XmlWriter writer, GradientStops gradient) {
		writer.startElement("a:gsLst");
		for (int i=0,len = gradient.stops.size();i<len;i++){
			GradientStop stop = (GradientStop)gradient.stops.get(i);
			writeStop(writer,stop);
		}
		writer.finishElement();	        

		if (gradient.getGradientType() == GradientPathType.Liniar) {
			writer.startElement("a:lin");
			writer.writeAttribute("ang",gradient.getAngle());		            
			writer.writeAttribute("scaled","1");
			writer.finishElement();
		} else {
			// The enum name is lowercased, so Rect becomes rect.
			String path = gradient.getGradientType().toString();
			writer.startElement("a:path");
			writer.writeAttribute("path", path.toLowerCase());
			IntRect rect = gradient.getFillToRect();
			if (rect.left != 0 || rect.top != 0 || rect.right !=0 || rect.bottom != 0){
				writer.startElement("a:fillToRect");
				if (rect.left != 0) writer.writeAttribute("l", rect.left);
				if (rect.top != 0) writer.writeAttribute("t", rect.top);
				writer.writeAttribute("r", rect.right);
				writer.writeAttribute("b", rect.bottom);
				writer.finishElement();
			}
			writer.finishElement();
		}

	}
	/**
	 * Each stop becomes an a:gs with its position and a single a:srgbClr child holding the colour.
	 */
	private void writeStop(XmlWriter writer, GradientStop stop) {
		writer.startElement("a:gs");
		writer.writeAttribute("pos", stop.getPosition());
		writer.startElement("a:srgbClr");			        
		writer.writeAttribute("val", toHex(stop.getColor().getRGB()));
		writer.finishElement();
		writer.finishElement();			
	}
	/**
	 * Asks MutableText for six hex digits of the packed int from Color.getRGB.
	 */
	private String toHex(int rgbInt) {
		MutableText text = new MutableText();
		text.appendHex(rgbInt,6);
		return text.toString();
	}

}
