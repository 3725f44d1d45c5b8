/*
 * Serializes one text-box shape as a DrawingML two-cell anchor for a sheet drawing, writing raw
 * XML strings straight into a StringWriter. Serialize fixes the element order: anchor, non-visual
 * properties, shape properties with fill and outline, then the rich-text body. The workbook field
 * is taken from the shape's drawing client at the start of Serialize, then read by getColorHex and
 * handed to TextBodyWriter. Pattern and dash codes become preset names through fixed switch
 * tables.
 */
package app.sheet;

import app.drawing.MsoFillBrush;
import app.drawing.ShapeImpl;
import app.richtext.Brush;
import app.richtext.LineFormat;
import app.richtext.PatternBrush;
import app.richtext.RichText2;
import chart.FillFormat;
import sheet.core.MutableText;
import sheet.core.XmlWriter;

import java.io.StringWriter;

public class TextBoxShape extends DrawingXmlWriter
{
    Workbook workbook;

    /* (non-Javadoc)
     * @see app.sheet.DrawingXmlWriter#Serialize(java.io.StringWriter, app.drawing.ShapeImpl, app.sheet.SheetPartWriter)
     */
    @Override
    public void Serialize(StringWriter stringWriter, ShapeImpl shape, SheetPartWriter sheetPartWriter) {
        // Must come first, because every later color write resolves palette indexes through this
        // workbook.
        workbook = (Workbook)Sheet.fromDrawingClient(shape.m_dg.getClient()).getBook();

        stringWriter.write("<xdr:twoCellAnchor editAs=\"oneCell\">");
        writeAnchor(shape, stringWriter, sheetPartWriter);
        stringWriter.write("<xdr:sp macro=\"\" textlink=\"\">");
        writeNonVisualProperties(stringWriter, shape, sheetPartWriter);
        writeShapeProperties(stringWriter, shape, sheetPartWriter);
        RichText2 richtext = shape.m_ct.getMFText();
        writeTextBody(richtext, stringWriter);
        stringWriter.write("</xdr:sp>");
        stringWriter.write("<xdr:clientData />");
        stringWriter.write("</xdr:twoCellAnchor>");

    }

    private void writeShapeProperties(StringWriter stringWriter, ShapeImpl shape, SheetPartWriter sheetPartWriter)
    {
        stringWriter.write("<xdr:spPr>");
        stringWriter.write("<a:xfrm>");
        // Offset and extent are fixed literals rather than values read from the shape, so every
        // text box gets the same transform here.
        stringWriter.write("<a:off x=\"0\" y=\"1\" />");
        stringWriter.write("<a:ext cx=\"2076450\" cy=\"1557338\" />");
        stringWriter.write("</a:xfrm>");
        stringWriter.write("<a:prstGeom prst=\"rect\">");
        stringWriter.write("<a:avLst />");
        stringWriter.write("</a:prstGeom>");
        // A fresh FillFormat, given the shape's fill color through setSolid, sends the shape's
        // fill through the same brush dispatch in writeFill as any other format.
        FillFormat fillformat = new FillFormat(null);
        fillformat.setSolid(shape.getFillColor(), 0);
        writeFill(fillformat, stringWriter);
        // A chart line style serves as the LineFormat that carries the shape's outline width and
        // color into writeLine.
        LineFormat lineFormat = new chart.LineStyle(); 
        lineFormat.setWidthEMUs(shape.getLineWidth());
        lineFormat.setColor(shape.getLineColor());
        writeLine(lineFormat,stringWriter);
        stringWriter.write("</xdr:spPr>");
    }

    private void writeNonVisualProperties(StringWriter stringWriter, ShapeImpl shape, SheetPartWriter sheetPartWriter)
    {
        stringWriter.write("<xdr:nvSpPr>");
        writeNonVisualDrawingProperties(stringWriter, shape, sheetPartWriter);
        stringWriter.write("<xdr:cNvSpPr txBox=\"1\" />");
        stringWriter.write("</xdr:nvSpPr>");

    }

    /**
     * Writes nothing when the format is auto or the brush is none of solid, pattern or hollow. The
     * checks run in that order, so a brush that answers true to several is handled by the first
     * match.
     */
    private void writeFill(FillFormat fillformat, StringWriter stringWriter)
    {
        if(!fillformat.isAuto()){
            if(fillformat.getBrush().isSolid()){
                writeSolidFillElement(fillformat.getForeColor(),stringWriter);
            }else if(fillformat.getBrush().isPattern()){
                writePatternFill(fillformat,stringWriter);
            }else if(fillformat.getBrush().isHollow()){
                writeNoFill(stringWriter);
            }
        }

    }

    private void writeLine(LineFormat lineformat, StringWriter stringWriter)  {
        stringWriter.write("<a:ln ");
        // The w attribute is added only for a non-zero weight, so a weight of 0 leaves the element
        // with no width at all.
        if(lineformat.getWeight() != 0){
            stringWriter.write("w=\""+lineformat.getWidthEMUs()+"\"");
        }
        stringWriter.write(">");
        // A null line gets no fill and no dash. Otherwise the color goes in as a solid fill
        // followed by the dash preset; for example, style 4 yields prstDash val="dash".
        if(lineformat.isNull()){
            writeNoFill(stringWriter);
        }else{
            writeSolidFillElement(lineformat.getColor(),stringWriter);
            short line_dashstyle = (short)lineformat.getStyle();
            stringWriter.write("<a:prstDash val=\""+getDashPreset(line_dashstyle)+"\"></a:prstDash>");
        }
        stringWriter.write("</a:ln>");
    }

    private void writeNoFill(StringWriter stringWriter) {
        stringWriter.write("<a:noFill>");
        stringWriter.write("</a:noFill>");
    }
    
    protected void writeSolidFillElement(int colorIndex, StringWriter stringWriter) {
        stringWriter.write("<a:solidFill>");
        stringWriter.write("<a:srgbClr val=\""+ getColorHex(colorIndex)+"\"></a:srgbClr>");
        stringWriter.write("</a:solidFill>");
    }
   
    /**
     * Unlike writeSolidFillElement, this puts the hex color on the a:solidFill element as an
     * a:srgbClr attribute through the XmlWriter, instead of writing a child element.
     */
    protected void writeSolidFill(int colorIndex, XmlWriter writer) {
        writer.startElement("a:solidFill");
        writer.writeAttribute("a:srgbClr", getColorHex(colorIndex));
        writer.finishElement();
    }

    /**
     * Wraps an a:srgbClr child in an element whose tag name the caller passes in, such as a:fgClr
     * or a:bgClr for pattern fills.
     */
    private void writeColorElement(String s, int colorIndex, StringWriter stringWriter)
    {
        stringWriter.write("<"+s+">");
        stringWriter.write("<a:srgbClr val=\""+ getColorHex(colorIndex)+"\"></a:srgbClr>");
        stringWriter.write("</"+s+">");
    }
   
    // Resolves a palette index to a six-digit hex RGB string.
    private String getColorHex(int colorIndex) {
        // Reads workbook, so Serialize must have set it first. The palette's int RGB is then
        // rendered by appendHex with a width of 6.
        int rgb= workbook.getPalette().getRGB(colorIndex);
        MutableText buf=new MutableText();
        buf.appendHex(rgb,6);
        return buf.toString();
    }

    private void writePatternFill(FillFormat fillFormat, StringWriter docWriter)
    {
        docWriter.write("<a:pattFill prst=");
        // The brush's pattern code picks the preset name, and the colors follow as a:fgClr then
        // a:bgClr children.
        int patternType = getPatternType(fillFormat.getBrush());
        docWriter.write(getPatternPreset(patternType) + ">");
        writeColorElement("a:fgClr",fillFormat.getForeColor(),docWriter);
        writeColorElement("a:bgClr", fillFormat.getBackColor(), docWriter);
        docWriter.write("</a:pattFill>");
    }

    /**
     * MsoFillBrush reports its code through msofillType and PatternBrush through getPattern. Any
     * other brush yields -1, which has no case in getPatternPreset and so maps to null.
     */
    private int getPatternType(Brush brush) {
        if (brush instanceof MsoFillBrush) {
            MsoFillBrush msofill_brush = (MsoFillBrush)brush;
            return msofill_brush.msofillType();
        }
        else if (brush instanceof PatternBrush) {
            PatternBrush pattern_brush = (PatternBrush)brush;
            return pattern_brush.getPattern();
        }
        return -1;
    }

    private String getPatternPreset(int iformat)
    {
        // Maps codes 0 to 47 by table; for example, 9 gives pct60 and 47 gives solidDmnd. Any
        // other code, including -1, returns null.
        switch(iformat){
            case 0: return "pct5";
            case 1: return "pct50";
            case 2: return "ltDnDiag";
            case 3: return "vert";
            case 4: return "dashDnDiag";
            case 5: return "zigZag";
            case 6:  return "divot";
            case 7: return "smGrid";
            case 8: return "pct10";
            case 9: return "pct60";
            case 10: return "ltUpDiag";
            case 11: return "horz";
            case 12: return "dashUpDiag";
            case 13: return "wave";
            case 14: return "dotGrid";
            case 15: return "lgGrid";
            case 16: return "pct20";
            case 17: return "pct70";
            case 18: return "dkDnDiag";
            case 19: return "narVert";
            case 20: return "dashHorz";
            case 21: return "diagBrick";
            case 22: return "dotDmnd";
            case 23: return "smCheck";
            case 24: return "pct25";
            case 25: return "pct75";
            case 26: return "dkUpDiag";
            case 27: return "narHorz";
            case 28: return "dashVert";
            case 29: return "horzBrick";
            case 30: return "shingle";
            case 31: return "lgCheck";
            case 32: return "pct30";
            case 33: return "pct80";
            case 34: return "wdDnDiag";
            case 35: return "dkVert";
            case 36: return "smConfetti";
            case 37: return "weave";
            case 38: return "trellis";
            case 39: return "openDmnd";
            case 40: return "pct40";
            case 41: return "pct90";
            case 42: return "wdUpDiag";
            case 43: return "dkHorz";
            case 44: return "lgConfetti";
            case 45: return "plaid";
            case 46: return "sphere";
            case 47: return "solidDmnd";
        }
        return null; 
    }

     
    private String getDashPreset(int iformat)
    {
        // Covers dash codes 1 to 9 only; for example, 3 gives sysDash. A code of 0 or anything
        // above 9 returns null.
        switch(iformat){
            case 1: return "solid";
            case 2: return "dot";
            case 3: return "sysDash";
            case 4: return "dash";
            case 5: return "dashDot";
            case 6: return "lgDash";
            case 7: return "lgDashDot";
            case 8: return "lgDashDotDot";
            case 9: return "sysDashDotDot";
        }
            return null;
    }

    private void writeTextBody(RichText2 richtext, StringWriter stringWriter)
     {
         // A new TextBodyWriter is built on each call and given the workbook set by Serialize
         // along with this writer.
         TextBodyWriter textbodywriter = new TextBodyWriter(workbook,this);
         textbodywriter.writeTextContainer(richtext, stringWriter);
     }
}
