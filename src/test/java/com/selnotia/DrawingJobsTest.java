/*
 * Tests that a WorkBook draws pictures, auto shapes, shown comment boxes and chart titles into
 * images of its sheet, and keeps pictures, shapes, comments and check boxes when written as .xls,
 * .xlsx or .xlsb and read back into a fresh book. Shared helpers write a book to bytes and read it
 * back, count the pixels of one colour, and build sample content. Written files are also opened
 * with Apache POI to check what the file itself holds. Other tests check that a failed shape
 * lookup leaves the drawing usable from another thread, that a picture arrives whole from a gzip
 * stream, and that chart titles with combining marks are drawn at 144 dpi.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFPolygon;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFShapeTypes;
import org.apache.poi.hssf.usermodel.HSSFSimpleShape;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.drawing.DrawingEditor;
import app.drawing.PictureImpl;
import app.drawing.ShapeImpl;
import sheet.core.LicenseState;
import sheet.core.StringException;

/**
 * Pictures and auto shapes of a sheet are drawn in the sheet's image and kept through .xls and
 * .xlsx; a comment's box is drawn when the comment is shown; check boxes are kept through .xlsx and
 * .xlsb.
 */
class DrawingJobsTest {

    /**
     * Plain 24-bit RGB values with no alpha byte, so they compare directly with getRGB once count
     * masks it with 0xFFFFFF.
     */
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

    /**
     * LicenseState.expiryMillis is static and shared by every test, so it is set again before each
     * one.
     */
    @BeforeEach
    void setUp() {
        // The 30L keeps the product in long arithmetic: 30 days is 2,592,000,000 ms, which is more
        // than Integer.MAX_VALUE and would overflow as an int.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    /**
     * Scans every pixel, so the cost is width times height; alpha is dropped before comparing, and
     * an rgb of 0 counts the black pixels.
     */
    static int count(BufferedImage image, int rgb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
                    n++;
        return n;
    }

    /**
     * Makes a 40 by 30 opaque PNG in which all 1200 pixels are red, so any pixel inside it, such
     * as (5, 5), decodes as RED.
     */
    static byte[] redPng() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 40, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Round trips a book through bytes into a new WorkBook; true uses writeXLSX and readXLSX,
     * false uses write and read, which the tests open as .xls.
     */
    static WorkBook reread(WorkBook book, boolean xlsx) throws Exception {
        WorkBook back = new WorkBook();
        if (xlsx)
            back.readXLSX(new ByteArrayInputStream(bytes(book, true)));
        else
            back.read(new ByteArrayInputStream(bytes(book, false)));
        return back;
    }

    static byte[] bytes(WorkBook book, boolean xlsx) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (xlsx)
            book.writeXLSX(out);
        else
            book.write(out);
        return out.toByteArray();
    }

    @Test
    void pictureIsDrawnAndKeptThroughXlsAndXlsx() throws Exception {
        WorkBook book = new WorkBook();
        book.addPicture(1, 1, 4, 6, redPng());
        assertEquals(1, book.getPictureCount());
        // At least 500 red pixels in the image of the 0,0 to 8,8 range shows that the picture was
        // drawn and not only stored.
        assertTrue(count(book.sheetRangeToImage(0, 0, 8, 8), RED) > 500, "picture not drawn");

        // POI reads the .xls bytes on its own, so this checks that the file holds one picture
        // record and one shape of picture type.
        HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(bytes(book, false)));
        assertEquals(1, xls.getAllPictures().size());
        List<HSSFShape> xlsShapes = ((HSSFPatriarch) xls.getSheetAt(0).getDrawingPatriarch()).getChildren();
        assertEquals(1, xlsShapes.size());
        assertTrue(xlsShapes.get(0) instanceof HSSFPicture);
        XSSFWorkbook xlsx = new XSSFWorkbook(new ByteArrayInputStream(bytes(book, true)));
        List<XSSFShape> xlsxShapes = xlsx.getSheetAt(0).getDrawingPatriarch().getShapes();
        assertEquals(1, xlsxShapes.size());
        assertTrue(xlsxShapes.get(0) instanceof XSSFPicture);
        assertEquals(1, xlsx.getAllPictures().size());

        // Runs the same checks for both formats; the message names the format that failed.
        for (boolean x : new boolean[] { false, true }) {
            WorkBook back = reread(book, x);
            assertEquals(1, back.getPictureCount(), "xlsx " + x);
            // The stored bytes are decoded again so that a corrupted picture fails here rather
            // than only in the drawing.
            BufferedImage data = ImageIO.read(new ByteArrayInputStream(back.getPictureData(0)));
            assertEquals(RED, data.getRGB(5, 5) & 0xFFFFFF);
            assertTrue(count(back.sheetRangeToImage(0, 0, 8, 8), RED) > 500, "picture read not drawn, xlsx " + x);
        }
    }

    /**
     * Green fill and blue line let assertDrawn tell the fill and the outline apart by colour
     * alone.
     */
    static WorkBook bookWithShape(short kind) throws Exception {
        WorkBook book = new WorkBook();
        AutoShape shape = book.addAutoShape(1, 1, 4, 6, kind);
        shape.grObject.getShapeImpl().setFillColor(GREEN);
        shape.grObject.getShapeImpl().setLineColor(BLUE);
        return book;
    }

    /**
     * The outline is only a thin border, so it needs just 50 blue pixels, while the fill must pass
     * 500 green ones.
     */
    static void assertDrawn(WorkBook book, String what) throws Exception {
        BufferedImage image = book.sheetRangeToImage(0, 0, 8, 8);
        assertTrue(count(image, GREEN) > 500, "fill not drawn: " + what);
        assertTrue(count(image, BLUE) > 50, "line not drawn: " + what);
    }

    /** A rectangle is kept through .xls; .xlsx keeps the text box kind of auto shape. */
    @Test
    void autoShapeIsDrawnWithItsFillAndLineAndKept() throws Exception {
        WorkBook book = bookWithShape(AutoShape.Rectangle);
        assertDrawn(book, "rectangle");
        HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(bytes(book, false)));
        List<HSSFShape> xlsShapes = xls.getSheetAt(0).getDrawingPatriarch().getChildren();
        assertEquals(1, xlsShapes.size());
        HSSFSimpleShape xlsShape = (HSSFSimpleShape) xlsShapes.get(0);
        assertEquals(HSSFSimpleShape.OBJECT_TYPE_RECTANGLE, xlsShape.getShapeType());
        // .xls keeps colours as 0xBBGGRR
        assertEquals(GREEN, xlsShape.getFillColor() & 0xFFFFFF);
        // Worked through: BLUE 0x0000FF is stored as 0xFF0000, while GREEN 0x00FF00 reads the same
        // in either byte order because its byte is in the middle.
        assertEquals(0xFF0000, xlsShape.getLineStyleColor() & 0xFFFFFF);
        assertDrawn(reread(book, false), "rectangle read from .xls");

        WorkBook boxed = bookWithShape(AutoShape.TextBox);
        assertDrawn(boxed, "text box");
        XSSFWorkbook xlsx = new XSSFWorkbook(new ByteArrayInputStream(bytes(boxed, true)));
        XSSFDrawing drawing = xlsx.getSheetAt(0).getDrawingPatriarch();
        assertEquals(1, drawing.getShapes().size());
        XSSFSimpleShape xlsxShape = (XSSFSimpleShape) drawing.getShapes().get(0);
        // The DrawingML colour value is three RGB bytes; hex turns them into text so a mismatch
        // shows readably.
        assertEquals("00FF00", hex(xlsxShape.getCTShape().getSpPr().getSolidFill().getSrgbClr().getVal()));
        assertEquals("0000FF", hex(xlsxShape.getCTShape().getSpPr().getLn().getSolidFill().getSrgbClr().getVal()));
        assertDrawn(reread(boxed, true), "text box read from .xlsx");
    }

    /**
     * Needs at least three bytes; %02X prints a byte as its unsigned value in two digits, so
     * (byte) 0xFF gives FF.
     */
    static String hex(byte[] rgb) {
        return String.format("%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
    }

    /** A shown note draws its framed box with its text inside and stays shown through .xls and .xlsx; a hidden note draws nothing. */
    @Test
    void commentBoxIsDrawnWhenShownAndKept() throws Exception {
        WorkBook book = new WorkBook();
        book.addComment(2, 1, "a note", "me");
        // A new comment is hidden, so the image of the range must have no black pixel at all.
        assertEquals(0, count(book.sheetRangeToImage(0, 0, 10, 8), 0), "hidden comment drawn");
        ((app.drawing.CommentShape) book.getComment(2, 1).getDelegate()).visibility = true;
        BufferedImage shown = book.sheetRangeToImage(0, 0, 10, 8);
        // the frame: bounds of the black pixels, about 2.5 columns by 4.5 rows
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int y = 0; y < shown.getHeight(); y++)
            for (int x = 0; x < shown.getWidth(); x++)
                if ((shown.getRGB(x, y) & 0xFFFFFF) == 0) {
                    left = Math.min(left, x); right = Math.max(right, x);
                    top = Math.min(top, y); bottom = Math.max(bottom, y);
                }
        // The frame must span more than 100 pixels across and 50 down; the message prints the
        // bounds that were found.
        assertTrue(right - left > 100 && bottom - top > 50, "comment box " + left + "," + top + "," + right + "," + bottom);
        int text = 0;
        // Stays 3 pixels inside the left and top edges and 2 inside the right and bottom ones so
        // that the frame lines are not counted as text.
        for (int y = top + 3; y < bottom - 2; y++)
            for (int x = left + 3; x < right - 2; x++)
                if ((shown.getRGB(x, y) & 0xFF) < 128)
                    text++;
        assertTrue(text > 40, "comment text not drawn: " + text);

        // a shown note stays shown through .xls and .xlsx
        assertTrue(new HSSFWorkbook(new ByteArrayInputStream(bytes(book, false))).getSheetAt(0)
                .getCellComment(new CellAddress(2, 1)).isVisible());
        // POI's CellAddress(2, 1) is row 2, column 1, that is B3, counted from zero.
        assertTrue(new XSSFWorkbook(new ByteArrayInputStream(bytes(book, true))).getSheetAt(0)
                .getCellComment(new CellAddress(2, 1)).isVisible());
        for (boolean x : new boolean[] { false, true }) {
            WorkBook back = reread(book, x);
            assertEquals("a note", back.getComment(2, 1).getText());
            // After the round trip the shown box must again be drawn, with more than 300 black
            // pixels for its frame and text.
            assertTrue(count(back.sheetRangeToImage(0, 0, 10, 8), 0) > 300, "comment read not drawn, xlsx " + x);
        }
    }

    /**
     * Same round trip as reread but through the binary .xlsb writer and reader.
     */
    static WorkBook rereadXlsb(WorkBook book) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.writeXLSB(out);
        WorkBook back = new WorkBook();
        back.readXLSB(new ByteArrayInputStream(out.toByteArray()));
        return back;
    }

    /** A check box without text (no text object) is written and read back. */
    @Test
    void checkBoxWithoutTextIsSavedToXlsxAndXlsb() throws Exception {
        WorkBook book = new WorkBook();
        book.addFormControl(1, 1, 3, 2, FormControlShape.CheckBox);
        XSSFWorkbook xlsx = new XSSFWorkbook(new ByteArrayInputStream(bytes(book, true)));
        // The check box is written to the sheet's VML drawing part, which is found in the package
        // by its part name.
        String vml = new String(xlsx.getPackage().getPartsByName(Pattern.compile("/xl/drawings/vmlDrawing1\\.vml")).get(0)
                .getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The failure message prints the whole VML so the written markup can be inspected.
        assertTrue(vml.contains("ObjectType=\"Checkbox\""), vml);
        // Check state 0 means not ticked; it must survive both .xlsx and .xlsb.
        assertEquals(0, reread(book, true).getFormControl(FormControlShape.CheckBox, 0).getCheckState());
        assertEquals(0, rereadXlsb(book).getFormControl(FormControlShape.CheckBox, 0).getCheckState());
    }

    /** A ticked check box linked to C14 leaves the cell's TRUE as it is when read. */
    @Test
    void checkBoxLinkedCellIsKeptWhenRead() throws Exception {
        WorkBook book = new WorkBook();
        FormControlShape box = book.addFormControl(1, 1, 3, 2, FormControlShape.CheckBox);
        box.setText("Paid");
        // $C$14 is column 2, row 13 counted from zero, which is why getText(13, 2) reads the
        // linked cell.
        box.setCellLink("$C$14");
        box.setCheckState(1);
        // Ticking a linked box writes TRUE into the cell at once, before any file is written.
        assertEquals("TRUE", book.getText(13, 2));
        // The linked cell and the ticked state must come back from both the .xlsx and the .xlsb
        // round trip.
        for (WorkBook back : new WorkBook[] { reread(book, true), rereadXlsb(book) }) {
            assertEquals("TRUE", back.getText(13, 2));
            assertEquals(1, back.getFormControl(FormControlShape.CheckBox, 0).getCheckState());
        }
    }

    /** A box ticked before it is linked puts its state, not a selection index, in the cell. */
    @Test
    void checkBoxLinkedAfterTickingTakesItsState() throws Exception {
        WorkBook book = new WorkBook();
        FormControlShape box = book.addFormControl(1, 1, 3, 2, FormControlShape.CheckBox);
        box.setCheckState(1);
        // A1 is row 0, column 0; linking after ticking must copy the current state into that cell.
        box.setCellLink("A1");
        assertEquals("TRUE", book.getText(0, 0));
        // POI prints a boolean cell as TRUE, so this checks the value in the written file, not
        // only in the book.
        assertEquals("TRUE", new XSSFWorkbook(new ByteArrayInputStream(bytes(book, true))).getSheetAt(0).getRow(0).getCell(0).toString());
        WorkBook back = reread(book, true);
        assertEquals("TRUE", back.getText(0, 0));
        assertEquals(1, back.getFormControl(FormControlShape.CheckBox, 0).getCheckState());
    }

    /** A name that no shape has is refused, and the drawing is free for the next caller. */
    @Test
    void shapeLookedUpByAMissingNameLeavesTheDrawingFree() throws Exception {
        DrawingEditor drawing = new SpreadsheetView().getDrawingDrawing();
        // Lambdas can only capture effectively final locals, so a one-element array carries the
        // throwable out of the thread.
        Throwable[] thrown = new Throwable[1];
        // The lookup runs on its own thread; if it left the drawing held, the second thread would
        // block on it.
        Thread first = new Thread(() -> {
            try {
                drawing.findShape("No such shape");
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        first.start();
        first.join();
        // The missing name must end in a StringException, not in another error or in silence.
        assertTrue(thrown[0] instanceof StringException, "a missing name is refused: " + thrown[0]);
        // Starts at -1 so that a thread which never finishes leaves a value that fails the
        // assertion.
        int[] count = { -1 };
        Thread next = new Thread(() -> count[0] = drawing.getShapeCount());
        // A daemon thread does not keep the JVM alive if it stays blocked, and join(5000) waits at
        // most five seconds for it.
        next.setDaemon(true);
        next.start();
        next.join(5000);
        assertEquals(0, count[0], "the next caller waits for the drawing");
    }

    /** A picture read from a stream that gives its bytes over several reads, as a compressed stream does, is added whole. */
    @Test
    void pictureIsAddedWholeFromACompressedStream() throws Exception {
        byte[] png = redPng();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
            out.write(png);
        }
        // GZIPInputStream hands back the decompressed bytes over several reads, which is the case
        // being tested.
        app.sheet.DrawingHost drawing = (app.sheet.DrawingHost) new SpreadsheetView().getDrawingDrawing();
        ShapeImpl picture = drawing.addPicture(new GZIPInputStream(new ByteArrayInputStream(packed.toByteArray())),
                drawing.createShapeAnchor(1, 1, 4, 6));
        assertEquals(1, drawing.getShapeCount());
        // The stored image must equal the original PNG byte for byte, so a picture cut off after a
        // single read fails.
        assertArrayEquals(png, ((PictureImpl) picture).getImage());
    }

    /**
     * A POI-made .xls is read with a shape of a kind the book has no model for (a plus), which is
     * passed over, and a polygon, which is kept with its points.
     */
    @Test
    void plusIsPassedOverAndPolygonReadFromPoiXls() throws Exception {
        HSSFWorkbook poi = new HSSFWorkbook();
        HSSFPatriarch patriarch = poi.createSheet().createDrawingPatriarch();
        // A plus shape, which the book does not model, placed from column 1, row 1 to column 3,
        // row 4.
        patriarch.createSimpleShape(new HSSFClientAnchor(0, 0, 0, 0, (short) 1, 1, (short) 3, 4)).setShapeType(HSSFShapeTypes.Plus);
        HSSFPolygon polygon = patriarch.createPolygon(new HSSFClientAnchor(0, 0, 0, 0, (short) 1, 5, (short) 3, 8));
        // The points lie in a 100 by 100 draw area; the three points are (0, 90), (90, 70) and
        // (50, 0).
        polygon.setPolygonDrawArea(100, 100);
        polygon.setPoints(new int[] { 0, 90, 50 }, new int[] { 90, 70, 0 });
        patriarch.createSimpleShape(new HSSFClientAnchor(0, 0, 0, 0, (short) 4, 1, (short) 6, 4)).setShapeType(HSSFSimpleShape.OBJECT_TYPE_OVAL);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        poi.write(out);
        WorkBook book = new WorkBook();
        book.read(new ByteArrayInputStream(out.toByteArray()));

        // The book is written out again and read with POI to see which shapes it kept from the
        // POI-made file.
        List<HSSFShape> shapes = new HSSFWorkbook(new ByteArrayInputStream(bytes(book, false))).getSheetAt(0)
                .getDrawingPatriarch().getChildren();
        // Three shapes went in and two came out, the polygon first and the oval second, because
        // the plus is dropped.
        assertEquals(2, shapes.size());
        assertArrayEquals(new int[] { 0, 90, 50 }, ((HSSFPolygon) shapes.get(0)).getXPoints());
        // Row 5 and column 4 show that each kept shape also kept its anchor.
        assertEquals(5, ((HSSFClientAnchor) shapes.get(0).getAnchor()).getRow1());
        assertEquals(HSSFSimpleShape.OBJECT_TYPE_OVAL, ((HSSFSimpleShape) shapes.get(1)).getShapeType());
        assertEquals(4, ((HSSFClientAnchor) shapes.get(1).getAnchor()).getCol1());
    }

    /** A chart of numbers in A1:C4, without a legend, with the given chart and value axis titles. */
    static ChartPane titledChart(String title, String valueAxisTitle) throws Exception {
        // Fills A1:C4 with (row + 1) * (col + 2); for example A1 is 1 * 2 = 2 and C4 is 4 * 4 =
        // 16.
        WorkBook book = new WorkBook();
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 3; col++)
                book.setNumber(row, col, (row + 1) * (col + 2));
        ChartShape chart = book.addChart(1, 1, 8, 20);
        chart.setLinkRange("$A$1:$C$4", false);
        chart.setLegendVisible(false);
        chart.setTitle(title);
        chart.setAxisTitle(ChartShape.YAxis, 0, valueAxisTitle);
        // The chart is put in a pane of 400 by 300 pixels, which the tests then draw or encode.
        return ChartPane.create(chart.getChartImpl().getChart(), 400, 300);
    }

    /**
     * A chart title and a value axis title whose letters are tied by a double mark (o\u0361o), drawn
     * at 144 dpi, where the chart places each letter itself: across and up the page alike, the
     * letter after the tied group starts where the group ends.
     */
    @Test
    void lettersAfterATiedPairInChartTitlesAt144DpiDoNotOverlapIt() throws Exception {
        // The same text is used for both titles, so two tied groups are expected, one for each
        // title.
        ChartPane pane = titledChart("ao\u0361oxyzw", "ao\u0361oxyzw");
        pane.setViewScale(100);
        pane.setLayoutResolution(144, 144);
        List<String> texts = new ArrayList<>();
        List<int[]> places = new ArrayList<>();
        // Records each piece of text with its left, top and measured width before drawing it as
        // usual.
        RenderContext dc = new RenderContext() {
            @Override
            public void drawText(char[] chars, int first, int count, int left, int top) {
                texts.add(new String(chars, first, count));
                places.add(new int[] { left, top, getTextWidth(chars, first, count) });
                super.drawText(chars, first, count, left, top);
            }
        };
        Graphics2D g = new BufferedImage(600, 450, BufferedImage.TYPE_INT_RGB).createGraphics();
        dc.init(pane, g, pane.getAdapter(), false, pane.getAdapter().getView().getGroup());
        dc.setPixelRes(144, 144);
        pane.encodeDraw(dc);

        int groups = 0;
        for (int i = 0; i < texts.size(); i++) {
            if (!texts.get(i).equals("ao\u0361"))
                continue;
            groups++;
            assertEquals("o", texts.get(i + 1));
            int[] tied = places.get(i), next = places.get(i + 1);
            // Adds the horizontal and vertical distances because the chart title runs across and
            // the axis title runs up, so only one of them changes.
            int step = Math.abs(next[0] - tied[0]) + Math.abs(next[1] - tied[1]);
            // Allows 2 pixels of rounding: with a piece 20 pixels long, a step of 18 passes and a
            // step of 17 fails.
            assertTrue(step >= tied[2] - 2, "o " + step + " from ao\u0361, which is " + tied[2] + " long");
        }
        assertEquals(2, groups, "both titles drawn letter by letter: " + texts);
    }

    /**
     * A value axis title that starts with a tied pair and ends with a mark (k\u0361pe\u0301), which
     * runs up the page and is spaced out letter by letter at 144 dpi, is drawn.
     */
    @Test
    void valueAxisTitleStartingWithATiedPairIsDrawnAt144Dpi() throws Exception {
        ChartPane pane = titledChart("Prices", "k\u0361pe\u0301");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Runs the encode on another thread and stops it after 30 seconds, so a drawing loop that
        // never ends fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> pane.encode("png", null, out, null, 144, 144));
        // A positive width shows that a readable PNG was written.
        assertTrue(ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getWidth() > 0);
    }
}
