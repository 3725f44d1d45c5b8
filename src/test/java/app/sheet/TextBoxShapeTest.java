/*
 * Makes a shape on a new engine sheet, writes it with TextBoxShape, then wraps the written
 * fragment in a wsDr root that declares the xdr, a and r namespaces so POI's XMLBeans types can
 * parse it and the test can read the anchor, text, fill and line back.
 */
package app.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import org.apache.xmlbeans.XmlOptions;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTDrawing;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTShape;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTTwoCellAnchor;

import app.drawing.ShapeImpl;
import sheet.core.LicenseState;

/**
 * A text box of a sheet is written as a DrawingML shape anchored on its cells, holding its text,
 * a solid fill and its line, in the order the schema gives.
 */
class TextBoxShapeTest {

    @Test
    void textBoxIsWrittenWithItsCellsTextFillAndLine() throws Exception {
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        BookEngine engine = BookEngine.Factory.create();
        engine.initWorkbook();
        Sheet sheet = (Sheet) engine.getSSView().getSheet();
        DrawingAnchor anchor = new DrawingAnchor();
        // The anchor's last cell is D5, row index 4 and column index 3; the writer ends the anchor
        // at the next row and column with no offset, so the to marker reads row 5, column 4.
        anchor.set(1, 1, 4, 3);
        ShapeImpl box = sheet.getDrawingImpl().addAutoShape((short) 3, anchor);
        box.m_ct.setText("boxed text");

        StringWriter xml = new StringWriter();
        // The written fragment has no root element of its own, so it is wrapped before parsing.
        new TextBoxShape().Serialize(xml, box, null);
        String part = "<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\""
                + " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
                + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
                + xml + "</xdr:wsDr>";
        XmlOptions options = new XmlOptions();
        // Loading with a null replacement document element lets CTDrawing take the wsDr element's
        // content as its own.
        options.setLoadReplaceDocumentElement(null);
        CTDrawing drawing = CTDrawing.Factory.parse(part, options);
        assertEquals(1, drawing.sizeOfTwoCellAnchorArray());
        CTTwoCellAnchor cells = drawing.getTwoCellAnchorArray(0);
        assertEquals(1, cells.getFrom().getRow());
        assertEquals(1, cells.getFrom().getCol());
        // the box ends at the far edge of its last cell, D5
        assertEquals(5, cells.getTo().getRow());
        assertEquals(4, cells.getTo().getCol());
        assertEquals(0, ((Number) cells.getTo().getRowOff()).longValue());
        CTShape shape = cells.getSp();
        // The text is the first run of the first paragraph of the text body.
        assertEquals("boxed text", shape.getTxBody().getPArray(0).getRArray(0).getT());
        // The txBox flag of the non-visual shape properties marks it as a text box.
        assertEquals(true, shape.getNvSpPr().getCNvSpPr().getTxBox());
        assertEquals(true, shape.getSpPr().isSetSolidFill());
        assertEquals(true, shape.getSpPr().getLn().isSetSolidFill());
    }
}
