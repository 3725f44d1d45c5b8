package app.sheet;

import app.drawing.ShapeImpl;

import ooxml.opc.Relation;

import java.io.StringWriter;

/**
 * Writes a chart of a drawing part: a graphic frame that refers to a chart part, whose XML is
 * kept until the drawing's parts are written.
 */
public class ShapeChartSerializer extends DrawingXmlWriter
{
    /**
     * Relationship type of a chart part, as the Open Packaging Conventions name it.
     */
    static final String CHART_RELATION = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart";

    @Override
    public void Serialize(StringWriter sw, ShapeImpl shape, SheetPartWriter partWriter)
    {
        // The chart part is related first, because the frame's r:id needs its relation id.
        String relationId = addChart((ChartObject2) shape, partWriter);
        sw.write("<xdr:twoCellAnchor>");
        writeAnchor(shape, sw, partWriter);
        writeGraphicFrame(sw, shape, relationId, partWriter);
        sw.write("<xdr:clientData/>");
        sw.write("</xdr:twoCellAnchor>");
    }

    /** The drawing of a chart sheet: the chart over the whole sheet. */
    public void SerializeChartSheet(StringWriter sw, ChartObject2 chart, SheetPartWriter partWriter)
    {
        // Without a chart, nothing is written and no chart part is added.
        if (chart == null)
            return;
        String relationId = addChart(chart, partWriter);
        sw.write("<xdr:absoluteAnchor>");
        sw.write("<xdr:pos x=\"0\" y=\"0\"/>");
        // Fixed extent in EMUs, since a chart sheet has no cells to anchor to.
        sw.write("<xdr:ext cx=\"8666049\" cy=\"6293304\"/>");
        writeGraphicFrame(sw, chart, relationId, partWriter);
        sw.write("<xdr:clientData/>");
        sw.write("</xdr:absoluteAnchor>");
    }

    private void writeGraphicFrame(StringWriter sw, ShapeImpl shape, String relationId, SheetPartWriter partWriter)
    {
        sw.write("<xdr:graphicFrame macro=\"\">");
        sw.write("<xdr:nvGraphicFramePr>");
        writeNonVisualDrawingProperties(sw, shape, partWriter);
        sw.write("<xdr:cNvGraphicFramePr/>");
        sw.write("</xdr:nvGraphicFramePr>");
        // The frame's own transform is zero; its place and size come from the enclosing anchor.
        sw.write("<xdr:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"0\" cy=\"0\"/></xdr:xfrm>");
        sw.write("<a:graphic><a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">");
        // The c and r prefixes are declared on this element. The xdr and a prefixes must be
        // declared by the enclosing drawing.
        sw.write("<c:chart xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\""
            + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:id=\""
            + relationId + "\"/>");
        sw.write("</a:graphicData></a:graphic>");
        sw.write("</xdr:graphicFrame>");
    }

    /**
     * Writes the chart's XML and relates a new chart part to the drawing being written.
     *
     * @return the relation id
     */
    private static String addChart(ChartObject2 chart, SheetPartWriter partWriter)
    {
        StringWriter chartXml = new StringWriter();
        // The chart XML is built now and kept until the drawing's parts are written.
        new ChartXmlWriter().SerializeChart(chartXml, chart);
        // chartIndex is incremented before use, so the first chart is chart1.xml and each part
        // name is used once per writer.
        String target = "/xl/charts/chart" + (++partWriter.chartIndex) + ".xml";
        String relationId = partWriter.drawingRelations.Add(new Relation(target, CHART_RELATION));
        // Kept under the relation id, so each buffered XML can be written to its related part.
        partWriter.chartWriters.put(relationId, chartXml);
        return relationId;
    }
}
