/*
 * Checks that workbooks survive the trip through the .xls, .xlsx and .xlsb formats. Most tests
 * either build a book with the engine or the WorkBook wrapper, write it, then open the file with
 * Apache POI and with a fresh reader, or else build a file with POI and check what the engine
 * reads from it. Files go under the per-test directory dir. setUp gives each test a newly
 * initialised engine after pushing the license expiry ahead. Some tests change files at the byte
 * level, by dropping or halving a zip part or by splicing in hand-encoded binary records built
 * with xlsbRecord and body. Others go below the file level, to the record writer or to the example
 * program compiled and run in place.
 */
package app.sheet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.record.PasswordRecord;
import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.UnknownRecord;
import org.apache.poi.hssf.record.chart.SeriesTextRecord;
import org.apache.poi.hssf.record.chart.ValueRangeRecord;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFChart;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import com.selnotia.ChartShape;
import com.selnotia.ConditionFormat;
import com.selnotia.DataValidation;
import com.selnotia.FormControlShape;
import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;

import sheet.core.LicenseState;

/**
 * Books written as .xls open again, in an independent reader and in this one, with their
 * values, texts, formulas and column widths, their pictures and charts, and encrypted with a
 * password that alone opens them; .xls files of another writer (their comments and pictures too)
 * and .xlsx files read in with values, formulas, column widths, hidden
 * columns, comments and charts; .xls files of both keep their conditional formats and fills, filter,
 * document properties, form controls, validations and series names, their active sheet, iteration
 * settings and print titles.
 */
class WorkbookFileTest {
    /**
     * JUnit injects a fresh directory before setUp runs and removes it afterwards, so names such
     * as first.xls can be reused in different tests without the files meeting.
     */
    @TempDir
    Path dir;

    /**
     * Replaced in setUp before every test. Several tests read a file into it over the empty book
     * setUp made; others never touch it and work only through WorkBook.
     */
    BookEngine engine;

    @BeforeEach
    void setUp() throws Exception {
        // The L on 30L keeps the product in long arithmetic: 30 * 24 * 3600 * 1000 is
        // 2,592,000,000 milliseconds, which is more than Integer.MAX_VALUE (2,147,483,647) and
        // would wrap if computed in int.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        // Every engine made in this file gets initWorkbook straight after Factory.create, before
        // it is edited or reads a file.
        engine = BookEngine.Factory.create();
        engine.initWorkbook();
    }

    @Test
    void xlsWrittenOpensAgain() throws Exception {
        // The engine setters take row then column on the current sheet. So A1 gets 2.5, B1 gets
        // "hello", and A2 gets a formula whose value should be 2.5 * 2 = 5.
        engine.setSheetName(0, "Data");
        engine.setNumber(0, 0, 2.5);
        engine.setText(0, 1, "hello");
        engine.setFormula(1, 0, "A1*2");
        // Sets column C (index 2 as both first and last column) to 5000 width units, the unit
        // POI's getColumnWidth reports.
        engine.setColWidth(2, 2, 5000, false);
        File file = dir.resolve("book.xls").toFile();
        engine.write(file.getPath(), (short) 11);

        // POI's reader is independent of this code, so the written bytes are checked against a
        // second implementation and not only against the engine's own reader.
        try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
            assertEquals("Data", poi.getSheetName(0));
            Row row = poi.getSheetAt(0).getRow(0);
            assertEquals(2.5, row.getCell(0).getNumericCellValue());
            assertEquals("hello", row.getCell(1).getStringCellValue());
            Cell formula = poi.getSheetAt(0).getRow(1).getCell(0);
            assertEquals("A1*2", formula.getCellFormula());
            // The cached result must already be 5.0 in the file, since POI reads the stored value
            // here and does not evaluate the formula.
            assertEquals(5.0, formula.getNumericCellValue());
            // A delta of 1 lets the width differ by one unit after conversion and still pass.
            assertEquals(5000, poi.getSheetAt(0).getColumnWidth(2), 1);
        }

        // A separate engine reads the file, so nothing from the writing engine's memory can
        // satisfy the asserts. The getters take the sheet index first here.
        BookEngine back = BookEngine.Factory.create();
        back.initWorkbook();
        back.read(file.getPath());
        assertEquals("Data", back.getSheetName(0));
        assertEquals(2.5, back.getNumber(0, 0, 0));
        assertEquals("hello", back.getText(0, 0, 1));
        assertEquals("A1*2", back.getFormula(0, 1, 0));
        assertEquals(5, back.getNumber(0, 1, 0));
    }

    @Test
    void xlsMadeElsewhereReadsSheetsValuesFormulasFormatsAndColumns() throws Exception {
        File file = dir.resolve("poi.xls").toFile();
        try (HSSFWorkbook poi = new HSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = poi.createSheet("P");
            // Sheet Q exists only so that the formula on sheet P can point at it. Its A1 text also
            // checks that the second sheet's cells are read.
            poi.createSheet("Q").createRow(0).createCell(0).setCellValue("other");
            Row row = sheet.createRow(0);
            row.createCell(0).setCellValue(3);
            // Non-ASCII letters check that text is decoded with its real characters, not only the
            // ASCII range.
            row.createCell(1).setCellValue("h\u00e9llo w\u00f6rld");
            // Combines a same-sheet reference with a reference to another sheet. The formula text
            // must come back identical, including the sheet prefix.
            sheet.createRow(1).createCell(0).setCellFormula("A1*4+Q!A1");
            org.apache.poi.ss.usermodel.CellStyle percent = poi.createCellStyle();
            // With the percent format, A1's 3 is shown as 3 * 100 = 300 with two decimals, giving
            // "300.00%".
            percent.setDataFormat(poi.createDataFormat().getFormat("0.00%"));
            row.getCell(0).setCellStyle(percent);
            org.apache.poi.ss.usermodel.CellStyle custom = poi.createCellStyle();
            // A user format with a quoted literal suffix. 1.5 shown with three decimals plus the
            // literal gives "1.500 kg".
            custom.setDataFormat(poi.createDataFormat().getFormat("0.000\" kg\""));
            Cell weight = sheet.createRow(2).createCell(0);
            weight.setCellValue(1.5);
            weight.setCellStyle(custom);
            sheet.setColumnWidth(1, 6000);
            // Column D is hidden; columns with no setting are left as POI writes them.
            sheet.setColumnHidden(3, true);
            try (FileOutputStream out = new FileOutputStream(file)) {
                poi.write(out);
            }
        }

        engine.read(file.getPath());
        // Both sheets, P and Q, must be read.
        assertEquals(2, engine.getNumSheets());
        assertEquals("P", engine.getSheetName(0));
        assertEquals(3, engine.getNumber(0, 0, 0));
        assertEquals("h\u00e9llo w\u00f6rld", engine.getText(0, 0, 1));
        assertEquals("A1*4+Q!A1", engine.getFormula(0, 1, 0));
        assertEquals("other", engine.getText(1, 0, 0));
        // getFormattedText, getColWidth and isColHidden take no sheet index and act on the current
        // sheet, so sheet P is made current first.
        engine.setSheet(0);
        assertEquals("300.00%", engine.getFormattedText(0, 0));
        assertEquals("1.500 kg", engine.getFormattedText(2, 0));
        assertEquals(6000, engine.getColWidth(1));
        assertTrue(engine.isColHidden(3));
    }

    @Test
    void xlsxErrorCellsKeepTheirError() throws Exception {
        File file = dir.resolve("errors.xlsx").toFile();
        try (XSSFWorkbook poi = new XSSFWorkbook()) {
            Row row = poi.createSheet("S").createRow(0);
            // A1 holds #DIV/0! and B1 holds #REF! as plain error values, not as formulas.
            row.createCell(0).setCellErrorValue(org.apache.poi.ss.usermodel.FormulaError.DIV0.getCode());
            row.createCell(1).setCellErrorValue(org.apache.poi.ss.usermodel.FormulaError.REF.getCode());
            try (FileOutputStream out = new FileOutputStream(file)) {
                poi.write(out);
            }
        }

        WorkBook book = new WorkBook();
        book.readXLSX(file.getPath());
        // ERROR.TYPE tells the error kinds apart: it gives 2 for #DIV/0! and 4 for #REF!. So the
        // asserts prove each cell kept its own error code, not merely some error.
        book.setFormula(0, 2, "ERROR.TYPE(A1)");
        book.setFormula(0, 3, "ERROR.TYPE(B1)");
        assertEquals(2, book.getNumber(0, 2));
        assertEquals(4, book.getNumber(0, 3));
    }

    @Test
    void xlsxWhoseSheetPartIsMissingFailsToRead() throws Exception {
        ByteArrayOutputStream made = new ByteArrayOutputStream();
        try (XSSFWorkbook poi = new XSSFWorkbook()) {
            poi.createSheet("S").createRow(0).createCell(0).setCellValue(1);
            // The book is written into memory first so that its zip entries can be copied
            // selectively into the file.
            poi.write(made);
        }
        File file = dir.resolve("nosheet.xlsx").toFile();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(made.toByteArray()));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Every entry but the first worksheet part is copied, leaving a package that still
            // names a sheet whose part is absent.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                if (entry.getName().equals("xl/worksheets/sheet1.xml"))
                    continue;
                // A new ZipEntry carrying only the name lets the output stream work out size and
                // checksum for the copied data itself.
                out.putNextEntry(new ZipEntry(entry.getName()));
                // transferTo copies the current entry's data up to its end, because ZipInputStream
                // reports end of stream at the end of each entry.
                in.transferTo(out);
            }
        }

        WorkBook book = new WorkBook();
        // The StAX reading path is switched on. The test requires it to fail with an IOException
        // rather than return a book with the sheet missing.
        book.setXMLStaxMode(true);
        assertThrows(IOException.class, () -> book.readXLSX(file.getPath()));
    }

    @Test
    void xlsxReadsValuesColumnsAndComments() throws Exception {
        File file = dir.resolve("poi.xlsx").toFile();
        try (XSSFWorkbook poi = new XSSFWorkbook()) {
            XSSFSheet sheet = poi.createSheet("S");
            Row row = sheet.createRow(0);
            row.createCell(0).setCellValue(4);
            row.createCell(1).setCellValue("text");
            sheet.createRow(1).createCell(0).setCellFormula("A1+1");
            // 20 * 256 = 5120 width units. Later the read width is allowed to differ by 256, that
            // is, one character.
            sheet.setColumnWidth(1, 20 * 256);
            sheet.setColumnHidden(2, true);
            CreationHelper factory = poi.getCreationHelper();
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = factory.createClientAnchor();
            // The note's box spans columns D to F and rows 1 to 5, away from the cell it belongs
            // to. This lets the test tell the cell position apart from the box position.
            anchor.setCol1(3);
            anchor.setRow1(0);
            anchor.setCol2(5);
            anchor.setRow2(4);
            Comment comment = drawing.createCellComment(anchor);
            comment.setString(factory.createRichTextString("note"));
            comment.setAuthor("ann");
            // The comment is attached to A1, so the asserts further down expect row 0 and column 0
            // from the cell, not the anchor's D1.
            row.getCell(0).setCellComment(comment);
            try (FileOutputStream out = new FileOutputStream(file)) {
                poi.write(out);
            }
        }

        engine.readXLSX(file.getPath());
        assertEquals("S", engine.getSheetName(0));
        assertEquals(4, engine.getNumber(0, 0, 0));
        assertEquals("text", engine.getText(0, 0, 1));
        assertEquals("A1+1", engine.getFormula(0, 1, 0));
        assertEquals(20 * 256, engine.getColWidth(1), 256);
        assertTrue(engine.isColHidden(2));

        // sheetImpl gives the current sheet's internal object, which exposes the comment count and
        // the drawing's shapes.
        Sheet sheet = engine.sheetImpl();
        assertEquals(1, sheet.getCommentsCount());
        app.drawing.CommentShape note = null;
        // Comments are stored among the drawing shapes, so the loop picks out the CommentShape. If
        // several matched, the last one found would be kept.
        for (int i = 0; i < sheet.getDrawingImpl().getShapeCount(); i++)
            if (sheet.getDrawingImpl().getShapeImpl(i) instanceof app.drawing.CommentShape)
                note = (app.drawing.CommentShape) sheet.getDrawingImpl().getShapeImpl(i);
        assertNotNull(note);
        assertEquals("ann", note.getAuthor());
        assertEquals("note", note.getText());
        assertEquals(0, note.getRow());
        assertEquals(0, note.getCol());
    }

    @Test
    void xlsWithFilledDownFormulasSavesAgainAfterAnEdit() throws Exception {
        WorkBook book = new WorkBook();
        // Fills A1:A12 with 0 to 11.
        for (int r = 0; r < 12; r++)
            book.setNumber(r, 0, r);
        book.setFormula(0, 1, "A1*2");
        // Selects B1:B12 so that copying down spreads B1's formula over the range, with the row
        // reference moving: B12 becomes A12*2.
        book.setSelection(0, 1, 11, 1);
        book.editCopyDown();
        // The book is saved once before the edit. The point is that a book already written can be
        // edited and written again.
        book.write(dir.resolve("first.xls").toString());
        // Changing A12 to 100 means the second file must carry B12 = 100 * 2 = 200.
        book.setNumber(11, 0, 100);
        File file = dir.resolve("second.xls").toFile();
        book.write(file.getPath());

        try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
            // POI sees B12's own formula with its reference moved to row 12, not B1's A1*2.
            assertEquals("A12*2", poi.getSheetAt(0).getRow(11).getCell(1).getCellFormula());
        }
        engine.read(file.getPath());
        assertEquals(200, engine.getNumber(0, 11, 1));
    }

    @Test
    void encryptedXlsOpensOnlyWithItsPasswordAndKeepsItsPicture() throws Exception {
        WorkBook book = new WorkBook();
        book.setNumber(0, 0, 7);
        book.setText(0, 1, "secret text");
        // A 4 by 3 image, PNG-encoded in memory, gives the file a picture that must survive
        // encryption.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        book.addPicture(1, 3, 2, 2, png.toByteArray());
        File file = dir.resolve("secret.xls").toFile();
        // The password argument makes the write produce an encrypted .xls.
        book.write(file.getPath(), "pw1");

        // POI takes the decryption password from a per-thread setting. It is cleared in the
        // finally block so that later POI reads on this thread do not use it.
        Biff8EncryptionKey.setCurrentUserPassword("pw1");
        try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
            assertEquals(7, poi.getSheetAt(0).getRow(0).getCell(0).getNumericCellValue());
            assertEquals("secret text", poi.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
            assertEquals(1, poi.getAllPictures().size());
            // The picture must keep PNG as its type, not just be present.
            assertEquals("png", poi.getAllPictures().get(0).suggestFileExtension());
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }

        // The engine gets the password through FileOptions.
        engine.read(file.getPath(), new FileOptions("pw1"));
        assertEquals(7, engine.getNumber(0, 0, 0));
        assertEquals("secret text", engine.getText(0, 0, 1));
        BookEngine other = BookEngine.Factory.create();
        other.initWorkbook();
        // A fresh engine with the wrong password must fail with PasswordException, not read
        // garbage or an empty book.
        assertThrows(PasswordException.class, () -> other.read(file.getPath(), new FileOptions("pw2")));
    }

    @Test
    void chartReadFromXlsxIsWrittenToXlsAndReadBackWithItsSeries() throws Exception {
        File xlsx = dir.resolve("chart.xlsx").toFile();
        try (XSSFWorkbook poi = new XSSFWorkbook()) {
            XSSFSheet sheet = poi.createSheet("Sheet1");
            for (int r = 0; r < 3; r++) {
                // Column A holds c0 to c2 as categories, and column B holds 10, 20, 30 as values:
                // (r + 1) * 10 for r = 0, 1, 2.
                sheet.createRow(r).createCell(0).setCellValue("c" + r);
                sheet.getRow(r).createCell(1).setCellValue((r + 1) * 10);
            }
            XSSFDrawing drawing = sheet.createDrawingPatriarch();
            // The chart box runs from column 3, row 1 to column 9, row 15, so it does not cover
            // the data.
            XSSFChart chart = drawing.createChart(drawing.createAnchor(0, 0, 0, 0, 3, 1, 9, 15));
            XDDFChartData data = chart.createData(ChartTypes.BAR, chart.createCategoryAxis(AxisPosition.BOTTOM),
                chart.createValueAxis(AxisPosition.LEFT));
            // One bar series: categories from A1:A3 and values from B1:B3.
            data.addSeries(XDDFDataSourcesFactory.fromStringCellRange(sheet, new CellRangeAddress(0, 2, 0, 0)),
                XDDFDataSourcesFactory.fromNumericCellRange(sheet, new CellRangeAddress(0, 2, 1, 1)));
            chart.plot(data);
            try (FileOutputStream out = new FileOutputStream(xlsx)) {
                poi.write(out);
            }
        }

        engine.readXLSX(xlsx.getPath());
        // The chart is the only drawing shape, so index 0 is it.
        ChartObject2 chart = (ChartObject2) engine.sheetImpl().getDrawingImpl().getShapeImpl(0);
        assertEquals(1, chart.getRangeData().getSeriesCount());
        // The value range is read as an absolute, sheet-qualified formula.
        assertEquals("=Sheet1!$B$1:$B$3", chart.getRangeData().getSeriesYValueFormula(0));

        File xls = dir.resolve("chart.xls").toFile();
        engine.write(xls.getPath(), (short) 11);
        try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(xls))) {
            HSSFChart[] charts = HSSFChart.getSheetCharts(poi.getSheetAt(0));
            assertEquals(1, charts.length);
            assertEquals(1, charts[0].getSeries().length);
            // The first token of the series' value link must be an area token. Its bounds are
            // joined as first row, first column, last row, last column, so B1:B3 gives "0,1,2,1".
            AreaPtgBase values = (AreaPtgBase) charts[0].getSeries()[0].getDataValues().getFormulaOfLink()[0];
            assertEquals("0,1,2,1", values.getFirstRow() + "," + values.getFirstColumn() + ","
                + values.getLastRow() + "," + values.getLastColumn());
            // B3 = (2 + 1) * 10 = 30 must reach the .xls next to the chart.
            assertEquals(30, poi.getSheetAt(0).getRow(2).getCell(1).getNumericCellValue());
        }
        // Reading the written .xls back with a fresh engine closes the loop: .xlsx to engine to
        // .xls to engine, with the same one series.
        BookEngine back = BookEngine.Factory.create();
        back.initWorkbook();
        back.read(xls.getPath());
        ChartObject2 read = (ChartObject2) back.sheetImpl().getDrawingImpl().getShapeImpl(0);
        assertEquals(1, read.getRangeData().getSeriesCount());
        assertEquals("=Sheet1!$B$1:$B$3", read.getRangeData().getSeriesYValueFormula(0));
    }

    @Test
    void xlsCommentAndPictureSurviveReadingAndWriting() throws Exception {
        File in = dir.resolve("shapes.xls").toFile();
        try (HSSFWorkbook poi = new HSSFWorkbook()) {
            org.apache.poi.hssf.usermodel.HSSFSheet sheet = poi.createSheet("S");
            sheet.createRow(0).createCell(0).setCellValue(3);
            org.apache.poi.hssf.usermodel.HSSFPatriarch drawing = sheet.createDrawingPatriarch();
            org.apache.poi.hssf.usermodel.HSSFComment comment = drawing.createCellComment(
                new org.apache.poi.hssf.usermodel.HSSFClientAnchor(0, 0, 0, 0, (short) 3, 0, (short) 5, 4));
            comment.setString(new org.apache.poi.hssf.usermodel.HSSFRichTextString("note"));
            comment.setAuthor("ann");
            sheet.getRow(0).getCell(0).setCellComment(comment);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
            // The picture sits apart from the note, at columns B to D and rows 7 to 10. That way
            // the drawing holds two separate shapes.
            drawing.createPicture(new org.apache.poi.hssf.usermodel.HSSFClientAnchor(0, 0, 0, 0, (short) 1, 6, (short) 3, 9),
                poi.addPicture(png.toByteArray(), org.apache.poi.ss.usermodel.Workbook.PICTURE_TYPE_PNG));
            try (FileOutputStream out = new FileOutputStream(in)) {
                poi.write(out);
            }
        }

        engine.read(in.getPath());
        assertEquals(1, engine.sheetImpl().getCommentsCount());
        File out = dir.resolve("shapes2.xls").toFile();
        // The book read from POI's file is written by the engine's own .xls writer. POI then
        // checks that both shapes came through that writer.
        engine.write(out.getPath(), (short) 11);

        try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(out))) {
            assertEquals(1, poi.getAllPictures().size());
            // The comment is looked up by its cell, A1. This proves the cell link survived and not
            // only the shape.
            Comment comment = poi.getSheetAt(0).getCellComment(new org.apache.poi.ss.util.CellAddress(0, 0));
            assertNotNull(comment);
            assertEquals("ann", comment.getAuthor());
            assertEquals("note", comment.getString().getString());
        }
    }

    @Test
    void chartSheetIsKeptThroughXls() throws Exception {
        WorkBook book = new WorkBook();
        // Two sheets, so that the chart sheet added next gets index 1 and Sheet1 keeps the data.
        book.setNumSheets(2);
        // B1 holds the heading "North", B2 holds 10 and B3 holds 20.
        book.setText(0, 1, "North");
        book.setNumber(1, 1, 10);
        book.setNumber(2, 1, 20);
        // The chart sheet links to A1:B3 on Sheet1.
        book.addChartSheet(1).setLinkRange("Sheet1!$A$1:$B$3", false);
        File file = dir.resolve("chartsheet.xls").toFile();
        book.write(file.getPath());

        engine.read(file.getPath());
        Sheet sheet = engine.bookImpl().getSheetImpl(1);
        assertTrue(sheet.isChartSheet());
        // On a chart sheet the chart is reached through the sheet itself, not through its drawing
        // shapes.
        ChartObject2 chart = sheet.getChartSheetFcChartImpl();
        assertNotNull(chart);
        assertEquals(1, chart.getRangeData().getSeriesCount());
        // The values read back cover B2:B3, the two numbers, not the heading cell B1.
        assertEquals("=Sheet1!$B$2:$B$3", chart.getRangeData().getSeriesYValueFormula(0));
        // The data sheet's B3 is read with the sheet index first.
        assertEquals(20, engine.getNumber(0, 2, 1));
    }

    @Test
    void xlsWrittenReadsInAnotherReaderAsTheBookIs() throws Exception {
        WorkBook book = new WorkBook();
        book.setNumSheets(2);
        // A1 holds "North", A2 holds 10 and A3 holds 20. The formulas in column C test to the
        // values in A2.
        book.setText(0, 0, "North");
        book.setNumber(1, 0, 10);
        book.setNumber(2, 0, 20);
        // C1: 10 > 5, so "big". C2: 10 > 50 is false, so "small". C3: CHOOSE picks its third
        // choice, the literal 7.
        book.setFormula(0, 2, "IF(A2>5,\"big\",\"small\")");
        book.setFormula(1, 2, "IF(A2>50,\"big\",\"small\")");
        book.setFormula(2, 2, "CHOOSE(3,A2,A3,7)");
        // D4 gets fill pattern 3 with a red foreground and a blue background. POI must find the
        // same two colours as RGB triplets.
        RangeStyle fill = book.getRangeStyle(3, 3, 3, 3);
        fill.setPattern((short) 3);
        fill.setPatternFG(0xFF0000);
        fill.setPatternBG(0x0000FF);
        book.setRangeStyle(fill, 3, 3, 3, 3);
        ChartShape chart = book.addChart(4, 1, 10, 15);
        // The chart links to A1:A3, the heading and the two numbers.
        chart.setLinkRange("Sheet1!$A$1:$A$3", false);
        chart.setTitle("Sales");
        chart.setAxisTitle(ChartShape.XAxis, 0, "Region");
        chart.setAxisTitle(ChartShape.YAxis, 0, "Amount");
        chart.set3Dimensional(true);
        // The Y axis is fixed at 0 to 50 with a major unit of 25, both taken off automatic. So the
        // file must carry the fixed values and flags.
        chart.setAutoMaximumScale(ChartShape.YAxis, 0, false);
        chart.setScaleValueRange(ChartShape.YAxis, 0, 0, 50);
        chart.setScaleMajorUnitAuto(ChartShape.YAxis, 0, false);
        chart.setScaleMajorUnit(ChartShape.YAxis, 0, 25);
        // A chart sheet is added to the same book, so the file holds both an embedded chart and a
        // chart sheet.
        book.addChartSheet(1).setLinkRange("Sheet1!$A$1:$A$3", false);
        // Sheet 0 is protected with no password.
        book.setSheetProtected(0, true, null);
        File file = dir.resolve("asset.xls").toFile();
        book.write(file.getPath());

        try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
            // POI counts two sheets.
            assertEquals(2, poi.getNumberOfSheets());
            HSSFSheet sheet = poi.getSheetAt(0);
            // POI's evaluator recomputes the formulas from their stored tokens. So the asserts
            // check that the tokens are written in a form another reader can compute, not just the
            // cached results.
            FormulaEvaluator evaluator = poi.getCreationHelper().createFormulaEvaluator();
            assertEquals("IF(A2>5,\"big\",\"small\")", sheet.getRow(0).getCell(2).getCellFormula());
            assertEquals("big", evaluator.evaluate(sheet.getRow(0).getCell(2)).getStringValue());
            assertEquals("small", evaluator.evaluate(sheet.getRow(1).getCell(2)).getStringValue());
            assertEquals(7, evaluator.evaluate(sheet.getRow(2).getCell(2)).getNumberValue());
            org.apache.poi.ss.usermodel.CellStyle style = sheet.getRow(3).getCell(3).getCellStyle();
            // The fill colours are compared as RGB triplets from the palette entries POI resolves,
            // not as raw palette indexes.
            assertEquals("[255, 0, 0] [0, 0, 255]",
                java.util.Arrays.toString(((HSSFColor) style.getFillForegroundColorColor()).getTriplet()) + " "
                + java.util.Arrays.toString(((HSSFColor) style.getFillBackgroundColorColor()).getTriplet()));
            assertTrue(sheet.getProtect());
            assertEquals("Sales", HSSFChart.getSheetCharts(sheet)[0].getChartTitle());
            java.util.List<String> texts = new java.util.ArrayList<>();
            ValueRangeRecord scale = null;
            boolean threeD = false;
            // The low-level record list is scanned. Every SeriesTextRecord text is collected, the
            // last ValueRangeRecord is kept, and an unparsed record with sid 0x103A sets threeD.
            for (RecordBase record : sheet.getSheet().getRecords()) {
                if (record instanceof SeriesTextRecord)
                    texts.add(((SeriesTextRecord) record).getText());
                if (record instanceof ValueRangeRecord)
                    scale = (ValueRangeRecord) record;
                threeD |= record instanceof UnknownRecord && ((UnknownRecord) record).getSid() == 0x103A;
            }
            // The axis titles come before the chart title in the record stream, giving this order.
            assertEquals("[Region, Amount, Sales]", texts.toString());
            // The fixed maximum 50 and major unit 25 read back as doubles.
            assertEquals("50.0 25.0", scale.getMaximumAxisValue() + " " + scale.getMajorIncrement());
            assertFalse(scale.isAutomaticMaximum());
            assertTrue(threeD);
        }

        engine.read(file.getPath());
        // The engine gives the cached formula results: C1 and C2 as text, and C3 as a number.
        assertEquals("big", engine.getText(0, 0, 2));
        assertEquals("small", engine.getText(0, 1, 2));
        assertEquals(7, engine.getNumber(0, 2, 2));
        CellFormat format = engine.bookImpl().getSheetImpl(0).getCell(3, 3).getFormat();
        // D4's colour indexes are looked up in the book's palette. The mask 0xFFFFFF keeps only
        // the red, green and blue bytes, dropping anything above them before the compare.
        assertEquals(0xFF0000, engine.bookImpl().getPalette().getRGB(format.m_nFGColor.getIndex()) & 0xFFFFFF);
        assertEquals(0x0000FF, engine.bookImpl().getPalette().getRGB(format.m_nBGColor.getIndex()) & 0xFFFFFF);
        WorkBook back = new WorkBook();
        back.read(file.getPath());
        // back.setSheet(0) is needed because the chart sheet is the active one after reading.
        back.setSheet(0);    // the chart sheet made last is the active one
        // getChart(0) works on the current sheet, so it finds the embedded chart.
        ChartShape read = back.getChart(0);
        assertEquals("Sales", read.getTitle());
        assertEquals("Region", read.getAxisTitle(ChartShape.XAxis, 0));
        assertEquals("Amount", read.getAxisTitle(ChartShape.YAxis, 0));
        assertTrue(read.is3Dimensional());
        assertEquals(25, read.getScaleMajorUnit(ChartShape.YAxis, 0));
        assertFalse(read.isScaleMajorUnitAuto(ChartShape.YAxis, 0));
    }

    @Test
    void xlsNamesPrintAreaAndFilterReadInPoi() throws Exception {
        WorkBook book = new WorkBook();
        book.setNumSheets(2);
        book.setSheetName(1, "Data");
        // A book-level name on sheet Data. It must stay the only name not flagged as built-in.
        book.setDefinedName("Totals", "Data!$A$1:$B$3");
        book.setText(0, 0, "name");
        book.setText(0, 1, "qty");
        book.setText(1, 0, "x");
        // The filter covers A1:B2: the header row and one row of data.
        book.setSelection(0, 0, 1, 1);
        book.autoFilter();
        book.setPrintArea("$A$1:$C$5");
        File file = dir.resolve("names.xls").toFile();
        book.write(file.getPath());

        try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
            java.util.Map<String, String> names = new java.util.TreeMap<>();
            for (int i = 0; i < poi.getNumberOfNames(); i++) {
                Name n = poi.getAllNames().get(i);
                // Sheet-local names get "@" plus their sheet index, and book-level names get
                // nothing. The TreeMap sorts the keys, so the expected string has a fixed order:
                // 'P' (0x50) comes before 'T' (0x54), which comes before '_' (0x5F).
                names.put(n.getNameName() + (n.getSheetIndex() < 0 ? "" : "@" + n.getSheetIndex()),
                    n.getRefersToFormula());
                // Each name except Totals must carry the built-in flag in its record.
                assertEquals(!n.getNameName().equals("Totals"), poi.getInternalWorkbook().getNameRecord(i).isBuiltInName());
            }
            // The print area is qualified with the sheet it was set on, and the filter's hidden
            // name covers exactly the filtered A1:B2.
            assertEquals("{Print_Area@0=Sheet1!$A$1:$C$5, Totals=Data!$A$1:$B$3, _FilterDatabase@0=Sheet1!$A$1:$B$2}",
                names.toString());
        }

        engine.read(file.getPath());
        // The engine counts all three names, built-in ones included.
        assertEquals(3, engine.getDefinedNameCount());
        assertEquals("Sheet1!$A$1:$C$5", engine.getPrintArea());
        assertEquals("Data!$A$1:$B$3", engine.getDefinedName("Totals"));
    }

    @Test
    void xlsKeepsHiddenRowsPageSetupPanesTabColourAndPalette() throws Exception {
        // A1 = 1 and B3 = 2, with row 2 hidden in between, so the last used column is B (index 1).
        engine.setNumber(0, 0, 1);
        engine.setNumber(2, 1, 2);
        engine.setRowHidden(1, true);
        engine.setPrintLandscape(true);
        engine.setPrintLeftMargin(0.3);
        engine.setPrintTopMargin(0.6);
        engine.setPrintHeaderMargin(0.2);
        engine.setPrintHeader("&LLeft&CHead");
        engine.setPrintFooter("&RPage &P");
        engine.setPrintRowHeading(true);
        engine.setPrintGridLines(false);
        engine.setPrintHCenter(true);
        engine.setPrintVCenter(true);
        engine.setPrintScaleFitToPage(true);
        engine.setPrintScaleFitHPages(2);
        engine.setPrintScaleFitVPages(3);
        engine.setPrintScale(80);
        engine.setPrintPaperSize((short) 9);
        engine.addRowPageBreak(5);
        engine.addColPageBreak(3);
        // The frozen panes come back as one column and two rows split off, with the lower pane
        // starting at row 2.
        engine.freezePanes(0, 0, 2, 1, true);
        // saveViewInfo is called after freezePanes and before the write, so the pane state is
        // taken into the view information the file is written from.
        engine.saveViewInfo();
        // The flag word 0x4404 is given with no password. It must read back as the same number.
        engine.setSheetProtection(0, true, null, 0x4404);
        engine.sheetImpl().setSheetTabColor(10);
        // Palette entry 20 becomes red 10, green 20, blue 30. In hex that is 0x0A, 0x14, 0x1E,
        // packed as 0x0A141E.
        engine.bookImpl().setPaletteEntry(20, 10, 20, 30);
        File file = dir.resolve("setup.xls").toFile();
        engine.write(file.getPath(), (short) 11);

        try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
            // POI checks the two print flags independently before the engine reads them back.
            assertTrue(poi.getSheetAt(0).isPrintRowAndColumnHeadings());
            assertEquals(false, poi.getSheetAt(0).isPrintGridlines());
        }

        BookEngine back = BookEngine.Factory.create();
        back.initWorkbook();
        back.read(file.getPath());
        assertTrue(back.isRowHidden(1));
        assertEquals(false, back.isRowHidden(2));
        // The last used column is B (index 1); the hidden row does not change it.
        assertEquals(1, back.getLastCol());
        assertTrue(back.isPrintLandscape());
        assertEquals(0.3, back.getPrintLeftMargin());
        assertEquals(0.6, back.getPrintTopMargin());
        assertEquals(0.2, back.getPrintHeaderMargin());
        assertEquals("&LLeft&CHead", back.getPrintHeader());
        assertEquals("&RPage &P", back.getPrintFooter());
        assertTrue(back.isPrintRowHeading());
        assertEquals(false, back.isPrintGridLines());
        assertTrue(back.isPrintHCenter());
        assertTrue(back.isPrintVCenter());
        assertTrue(back.isPrintScaleFitToPage());
        assertEquals(2, back.getPrintScaleFitHPages());
        assertEquals(3, back.getPrintScaleFitVPages());
        assertEquals(80, back.getPrintScale());
        assertEquals(9, back.getPrintPaperSize());
        // Asking for the next break after row 0 and column 0 must return the breaks added, 5 and
        // 3.
        assertEquals(5, back.getNextRowPageBreak(0));
        assertEquals(3, back.getNextColPageBreak(0));
        SheetViewState view = back.sheetViewInfo();
        assertTrue(view.isFrozenPanes());
        assertEquals(1, view.getSplitX());
        assertEquals(2, view.getSplitY());
        assertEquals(2, view.getTopRowInLowerPane());
        assertTrue(back.isSheetProtected(0));
        assertEquals(0x4404, back.sheetImpl().getProtectionFlags());
        assertEquals(10, back.sheetImpl().getSheetTabColor());
        assertEquals(0x0A141E, back.bookImpl().getPalette().getRGB(20));
    }

    @Test
    void xlsMadeElsewhereKeepsHiddenRowsPageSetupPanesProtectionTabColourAndPalette() throws Exception {
        File file = dir.resolve("poisetup.xls").toFile();
        try (HSSFWorkbook poi = new HSSFWorkbook()) {
            org.apache.poi.hssf.usermodel.HSSFSheet sheet = poi.createSheet("P");
            sheet.createRow(0).createCell(0).setCellValue(1);
            sheet.createRow(2).createCell(1).setCellValue(2);
            // A zero-height row is how POI marks row 2 hidden.
            sheet.createRow(1).setZeroHeight(true);
            sheet.setColumnWidth(1, 6000);
            // A merged A1:B2 is part of the file. The checks further down only cover the other
            // settings around it.
            sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 1));
            sheet.getPrintSetup().setLandscape(true);
            sheet.getPrintSetup().setPaperSize((short) 9);
            sheet.getPrintSetup().setScale((short) 80);
            sheet.getPrintSetup().setFitWidth((short) 2);
            sheet.getPrintSetup().setFitHeight((short) 3);
            sheet.getPrintSetup().setHeaderMargin(0.2);
            // Margin index 0 is POI's left margin.
            sheet.setMargin((short) 0, 0.3);
            // Only the center header section is set. The engine reads it as "&CHead&L&R", the
            // center first and then empty left and right sections.
            sheet.getHeader().setCenter("Head");
            sheet.setPrintGridlines(true);
            sheet.setHorizontallyCenter(true);
            // POI's row break at 4 and column break at 2 are reported by the engine as the next
            // breaks, 5 and 3. These match what the engine-written file above gives.
            sheet.setRowBreak(4);
            sheet.setColumnBreak(2);
            // One column and two rows frozen, read as split X 1 and split Y 2.
            sheet.createFreezePane(1, 2);
            // Protecting with a password must make the engine report both a protected sheet and a
            // password.
            sheet.protectSheet("pw");
            poi.getCustomPalette().setColorAtIndex((short) 20, (byte) 10, (byte) 20, (byte) 30);
            // The record body is 20 bytes. Bytes 0 and 1 repeat the record id 0x862 in
            // little-endian order (0x62, 0x08). Bytes 12 and 16 are the only other bytes set.
            byte[] tab = new byte[20];    // SHEETEXT with tab colour 10
            tab[0] = 0x62;
            tab[1] = 0x08;
            tab[12] = 0x14;
            tab[16] = 10;
            java.util.List<org.apache.poi.hssf.record.RecordBase> records = sheet.getSheet().getRecords();
            // The record is put in front of the last record of the sheet, so that one stays at the
            // end.
            records.add(records.size() - 1, new org.apache.poi.hssf.record.UnknownRecord(0x862, tab));
            try (FileOutputStream out = new FileOutputStream(file)) {
                poi.write(out);
            }
        }

        engine.read(file.getPath());
        assertTrue(engine.isRowHidden(1));
        assertEquals(1, engine.getLastCol());
        assertTrue(engine.isPrintLandscape());
        assertEquals(9, engine.getPrintPaperSize());
        assertEquals(80, engine.getPrintScale());
        assertEquals(2, engine.getPrintScaleFitHPages());
        assertEquals(3, engine.getPrintScaleFitVPages());
        assertEquals(0.2, engine.getPrintHeaderMargin());
        assertEquals(0.3, engine.getPrintLeftMargin());
        assertEquals("&CHead&L&R", engine.getPrintHeader());
        assertTrue(engine.isPrintGridLines());
        assertEquals(false, engine.isPrintRowHeading());
        assertTrue(engine.isPrintHCenter());
        assertEquals(5, engine.getNextRowPageBreak(0));
        assertEquals(3, engine.getNextColPageBreak(0));
        SheetViewState view = engine.sheetViewInfo();
        assertTrue(view.isFrozenPanes());
        assertEquals(1, view.getSplitX());
        assertEquals(2, view.getSplitY());
        assertTrue(engine.isSheetProtected(0));
        assertTrue(engine.sheetImpl().isPasswordProtected());
        assertEquals(10, engine.sheetImpl().getSheetTabColor());
        assertEquals(0x0A141E, engine.bookImpl().getPalette().getRGB(20));
    }

    @Test
    void xlsKeepsConditionalFormatsFilterPropertiesControlsAndEmptyFormulas() throws Exception {
        WorkBook book = new WorkBook();
        book.setNumSheets(2);
        book.setText(0, 0, "name");
        book.setText(0, 1, "qty");
        book.setText(1, 0, "x");
        book.setNumber(1, 1, 3);
        book.setText(2, 0, "y");
        book.setNumber(2, 1, 7);
        // The filter covers A1:B3: the header and two rows.
        book.setSelection(0, 0, 2, 1);
        book.autoFilter();
        // Column A is filtered on "y". The criterion the engine stores is captured and compared
        // after reading, rather than a literal guessed here.
        sheetOf(book).getAutoFilter().getFilter(0).apply("y");
        String criterion = sheetOf(book).getAutoFilter().getFilter(0).getCriteria1();
        ConditionFormat between = book.CreateConditionFormat();
        between.setOperator(ConditionFormat.eOperatorBetween);
        // Formulas are set relative to row 0 and column 0.
        between.setFormula1("1", 0, 0);
        between.setFormula2("5", 0, 0);
        RangeStyle bold = between.getRangeStyle();
        bold.setFontBold(true);
        between.setRangeStyle(bold);
        ConditionFormat formula = book.CreateConditionFormat();
        formula.setType(ConditionFormat.eTypeFormula);
        formula.setFormula1("A1>2", 0, 0);
        RangeStyle italic = formula.getRangeStyle();
        italic.setFontItalic(true);
        formula.setRangeStyle(italic);
        // Both rules go onto the current selection, A1:B3, in this order. The read-back expects
        // the same order.
        book.setConditionalFormats(new ConditionFormat[] {between, formula});
        DataValidation above = book.CreateDataValidation();
        above.setType(DataValidation.eInteger);
        above.setOperator(DataValidation.eGreater);
        above.setFormula1("3");
        // The validation applies to A6:A7. It is set after the conditional formats because both
        // work on the current selection.
        book.setSelection(5, 0, 6, 0);
        book.setDataValidation(above);
        // Document properties are only handled with parsing switched on. The reading book switches
        // it on too, before it reads.
        book.setDocPropParsing(true);
        book.getBuiltInDocumentProperties().setTitle("Plan");
        book.getBuiltInDocumentProperties().setAuthor("Ann");
        book.getBuiltInDocumentProperties().setCompany("Acme");
        book.getCustomDocumentProperties().setPropertyValue("Project", "Blue");
        // The form controls and the chart below go onto the second sheet.
        book.setSheet(1);
        FormControlShape check = book.addFormControl(1, 1, 3, 2, FormControlShape.CheckBox);
        check.setText("Tick");
        check.setCheckState(1);
        FormControlShape combo = book.addFormControl(4, 1, 6, 2, FormControlShape.CombBox);
        // The combo box takes its items from A1:A3 and has the third entry (index 2) chosen.
        combo.setCellRange("A1:A3");
        combo.setCombSelIndex(2);
        // A list box with no settings still has to come back as a list box.
        book.addFormControl(7, 1, 9, 5, FormControlShape.ListBox);
        ChartShape chart = book.addChart(1, 6, 6, 16);
        // The chart links to the filtered A1:B3 and has its first series renamed.
        chart.setLinkRange("Sheet1!$A$1:$B$3", false);
        chart.setSeriesName(0, "Sales");
        File file = dir.resolve("kept.xls").toFile();
        book.write(file.getPath());

        WorkBook back = new WorkBook();
        back.setDocPropParsing(true);
        back.read(file.getPath());
        // Conditional formats are returned for the current sheet and selection, so both are set
        // back to the A1:B3 the rules were put on.
        back.setSheet(0);
        back.setSelection(0, 0, 2, 1);
        ConditionFormat[] rules = back.getConditionalFormats();
        assertEquals(2, rules.length);
        assertEquals(ConditionFormat.eOperatorBetween, rules[0].getOperator());
        assertEquals("1", rules[0].getFormula1(0, 0));
        assertEquals("5", rules[0].getFormula2(0, 0));
        assertTrue(rules[0].getRangeStyle().getFontBold());
        assertEquals(ConditionFormat.eTypeFormula, rules[1].getType());
        assertEquals("A1>2", rules[1].getFormula1(0, 0));
        assertTrue(rules[1].getRangeStyle().getFontItalic());
        // One filter entry for each of the two columns in A1:B3.
        assertEquals(2, sheetOf(back).getAutoFilter().getNumFilters());
        assertEquals(criterion, sheetOf(back).getAutoFilter().getFilter(0).getCriteria1());
        assertEquals("3", back.getValidation(5, 0).getFormula1());
        // A "greater than" validation has one operand, so its second formula must read as null
        // rather than an empty string.
        assertNull(back.getValidation(5, 0).getFormula2());
        assertEquals("Plan", back.getBuiltInDocumentProperties().getTitle());
        assertEquals("Ann", back.getBuiltInDocumentProperties().getAuthor());
        assertEquals("Acme", back.getBuiltInDocumentProperties().getCompany());
        assertEquals("Blue", back.getCustomDocumentProperties().getPropertyValue("Project"));
        // The controls and chart are looked up on sheet 1, where they were added.
        back.setSheet(1);
        // Controls are found by type and by their position among controls of that type.
        assertEquals("Tick", back.getFormControl(FormControlShape.CheckBox, 0).getText());
        assertEquals(1, back.getFormControl(FormControlShape.CheckBox, 0).getCheckState());
        assertEquals(2, back.getFormControl(FormControlShape.CombBox, 0).getCombSelIndex());
        assertNotNull(back.getFormControl(FormControlShape.ListBox, 0));
        assertEquals("Sales", back.getChart(0).getSeriesName(0));
    }

    @Test
    void xlsMadeElsewhereKeepsConditionalFormatsFilterPropertiesAndEmptyFormulas() throws Exception {
        File file = dir.resolve("poi-kept.xls").toFile();
        try (HSSFWorkbook poi = new HSSFWorkbook()) {
            org.apache.poi.hssf.usermodel.HSSFSheet sheet = poi.createSheet("S");
            sheet.createRow(0).createCell(0).setCellValue("name");
            sheet.getRow(0).createCell(1).setCellValue("qty");
            sheet.createRow(1).createCell(0).setCellValue("x");
            sheet.getRow(1).createCell(1).setCellValue(3);
            org.apache.poi.hssf.usermodel.HSSFSheetConditionalFormatting formats = sheet.getSheetConditionalFormatting();
            org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule between = formats.createConditionalFormattingRule(
                org.apache.poi.ss.usermodel.ComparisonOperator.BETWEEN, "1", "5");
            // The first argument is italic and the second bold, so this rule is bold only.
            between.createFontFormatting().setFontStyle(false, true);
            // Three rules on A1:B2: between 1 and 5, greater than 10, and a formula rule.
            formats.addConditionalFormatting(new CellRangeAddress[] {CellRangeAddress.valueOf("A1:B2")},
                new org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule[] {between,
                    formats.createConditionalFormattingRule(org.apache.poi.ss.usermodel.ComparisonOperator.GT, "10"),
                    formats.createConditionalFormattingRule("A1>2")});
            sheet.setAutoFilter(CellRangeAddress.valueOf("A1:B2"));
            org.apache.poi.ss.usermodel.DataValidationHelper helper = sheet.getDataValidationHelper();
            sheet.addValidationData(helper.createValidation(helper.createIntegerConstraint(
                org.apache.poi.ss.usermodel.DataValidationConstraint.OperatorType.GREATER_THAN, "3", null),
                new org.apache.poi.ss.util.CellRangeAddressList(5, 6, 0, 0)));
            // A new POI book has no property sets until this call. Without it the two getters
            // below would have nothing to set the values on.
            poi.createInformationProperties();
            poi.getSummaryInformation().setTitle("Plan");
            poi.getSummaryInformation().setAuthor("Ann");
            poi.getDocumentSummaryInformation().setCompany("Acme");
            org.apache.poi.hpsf.CustomProperties custom = new org.apache.poi.hpsf.CustomProperties();
            custom.put("Project", "Blue");
            poi.getDocumentSummaryInformation().setCustomProperties(custom);
            try (FileOutputStream out = new FileOutputStream(file)) {
                poi.write(out);
            }
        }

        WorkBook back = new WorkBook();
        back.setDocPropParsing(true);
        back.read(file.getPath());
        // The selection is set to A1:B2, where the rules were put.
        back.setSelection(0, 0, 1, 1);
        ConditionFormat[] rules = back.getConditionalFormats();
        // All three rules are read, in the order POI wrote them.
        assertEquals(3, rules.length);
        assertEquals("1", rules[0].getFormula1(0, 0));
        assertEquals("5", rules[0].getFormula2(0, 0));
        // The bold set through POI's font formatting appears on the engine's range style.
        assertTrue(rules[0].getRangeStyle().getFontBold());
        assertEquals(ConditionFormat.eOperatorGreaterThan, rules[1].getOperator());
        assertEquals("10", rules[1].getFormula1(0, 0));
        assertEquals("A1>2", rules[2].getFormula1(0, 0));
        assertEquals(2, sheetOf(back).getAutoFilter().getNumFilters());
        assertEquals("3", back.getValidation(5, 0).getFormula1());
        assertNull(back.getValidation(5, 0).getFormula2());
        assertEquals("Plan", back.getBuiltInDocumentProperties().getTitle());
        assertEquals("Ann", back.getBuiltInDocumentProperties().getAuthor());
        assertEquals("Acme", back.getBuiltInDocumentProperties().getCompany());
        assertEquals("Blue", back.getCustomDocumentProperties().getPropertyValue("Project"));
    }

    @Test
    void xlsKeepsActiveSheetIterationAndGeneralFormat() throws Exception {
        WorkBook book = new WorkBook();
        book.setNumSheets(3);
        // Sheet index 2 is made the active sheet. The read-back expects index 2.
        book.setSheet(2);
        book.setIterationEnabled(true);
        book.setIterationMax(77);
        // Iteration on, at most 77 steps, and a maximum change of 0.0005. All three must be read
        // back as is.
        book.setIterationMaxChange(0.0005);
        book.setNumber(0, 0, 1.5);
        RangeStyle general = book.getRangeStyle(0, 0, 0, 0);
        // "General" is set as an explicit format on A1 of the active sheet, which is index 2. POI
        // must read back the exact string "General".
        general.setCustomFormat("General");
        book.setRangeStyle(general, 0, 0, 0, 0);
        File file = dir.resolve("view.xls").toFile();
        book.write(file.getPath());
        try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
            assertEquals("General", poi.getSheetAt(2).getRow(0).getCell(0).getCellStyle().getDataFormatString());
        }

        File made = dir.resolve("poi-view.xls").toFile();
        // POI's book gets the same settings by editing the records of each sheet: its iteration
        // and delta records are replaced, and its count record is set to 77.
        try (HSSFWorkbook poi = new HSSFWorkbook()) {
            for (String name : new String[] {"a", "b", "c"}) {
                java.util.List<RecordBase> records = poi.createSheet(name).getSheet().getRecords();
                for (int i = 0; i < records.size(); i++) {
                    if (records.get(i) instanceof org.apache.poi.hssf.record.IterationRecord)
                        records.set(i, new org.apache.poi.hssf.record.IterationRecord(true));
                    else if (records.get(i) instanceof org.apache.poi.hssf.record.CalcCountRecord)
                        ((org.apache.poi.hssf.record.CalcCountRecord) records.get(i)).setIterations((short) 77);
                    else if (records.get(i) instanceof org.apache.poi.hssf.record.DeltaRecord)
                        records.set(i, new org.apache.poi.hssf.record.DeltaRecord(0.0005));
                }
            }
            // Sheet c (index 2) is active, as in the engine-written file.
            poi.setActiveSheet(2);
            try (FileOutputStream out = new FileOutputStream(made)) {
                poi.write(out);
            }
        }

        // Both files must give the same active sheet and iteration settings.
        for (File read : new File[] {file, made}) {
            WorkBook back = new WorkBook();
            back.read(read.getPath());
            assertEquals(2, back.getSheet());
            assertTrue(back.isIterationEnabled());
            assertEquals(77, back.getIterationMax());
            assertEquals(0.0005, back.getIterationMaxChange());
        }
    }

    @Test
    void xlsConditionalFillsReadAsTheirColours() throws Exception {
        WorkBook book = new WorkBook();
        // Both rules go on A1:B2.
        book.setSelection(0, 0, 1, 1);
        ConditionFormat green = book.CreateConditionFormat();
        green.setFormula1("1", 0, 0);
        RangeStyle fill = green.getRangeStyle();
        // Pattern 1 with a green foreground gives a fill-only rule. The second rule, further down,
        // has a font change and no fill.
        fill.setPattern((short) 1);
        fill.setPatternFG(0x00FF00);
        green.setRangeStyle(fill);
        ConditionFormat bold = book.CreateConditionFormat();
        bold.setFormula1("2", 0, 0);
        RangeStyle font = bold.getRangeStyle();
        font.setFontBold(true);
        bold.setRangeStyle(font);
        book.setConditionalFormats(new ConditionFormat[] {green, bold});
        File file = dir.resolve("fills.xls").toFile();
        book.write(file.getPath());
        try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
            // The bold rule (index 1) is written with no pattern block at all, rather than an
            // empty one.
            assertNull(poi.getSheetAt(0).getSheetConditionalFormatting().getConditionalFormattingAt(0).getRule(1)
                .getPatternFormatting());
        }
        WorkBook back = new WorkBook();
        back.read(file.getPath());
        back.setSelection(0, 0, 1, 1);
        ConditionFormat[] rules = back.getConditionalFormats();
        // The green comes back with 0xFF added as the top byte, so 0x00FF00 reads as 0xFF00FF00.
        assertEquals(0xFF00FF00, rules[0].getRangeStyle().getPatternFG());
        // A rule with no fill reads pattern 0.
        assertEquals(0, rules[1].getRangeStyle().getPattern());

        File made = dir.resolve("poi-fills.xls").toFile();
        try (HSSFWorkbook poi = new HSSFWorkbook()) {
            org.apache.poi.hssf.usermodel.HSSFSheetConditionalFormatting formats =
                poi.createSheet("S").getSheetConditionalFormatting();
            org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule solid = formats.createConditionalFormattingRule("A1>1");
            // A solid rule whose colour POI stores as the background. The engine must still report
            // it as the foreground colour: 0xFF00FF00 for bright green.
            solid.createPatternFormatting().setFillBackgroundColor(HSSFColor.HSSFColorPredefined.BRIGHT_GREEN.getIndex());
            solid.getPatternFormatting().setFillPattern(org.apache.poi.ss.usermodel.PatternFormatting.SOLID_FOREGROUND);
            org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule dots = formats.createConditionalFormattingRule("A1>2");
            // A dotted rule with a red foreground, read as 0xFFFF0000.
            dots.createPatternFormatting().setFillPattern(org.apache.poi.ss.usermodel.PatternFormatting.FINE_DOTS);
            dots.getPatternFormatting().setFillForegroundColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
            org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule none = formats.createConditionalFormattingRule("A1>3");
            // A pattern block that is created but left empty. When the engine writes the book
            // again, this rule must carry no pattern block.
            none.createPatternFormatting();
            formats.addConditionalFormatting(new CellRangeAddress[] {CellRangeAddress.valueOf("A1:B2")},
                new org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule[] {solid, dots, none});
            try (FileOutputStream out = new FileOutputStream(made)) {
                poi.write(out);
            }
        }
        // Reading into back replaces the book it held.
        back.read(made.getPath());
        back.setSelection(0, 0, 1, 1);
        rules = back.getConditionalFormats();
        assertEquals(0xFF00FF00, rules[0].getRangeStyle().getPatternFG());
        assertEquals(0xFFFF0000, rules[1].getRangeStyle().getPatternFG());
        // back's book overwrites fills.xls. POI then checks the third rule, the one made with an
        // empty block.
        back.write(file.getPath());
        try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
            assertNull(poi.getSheetAt(0).getSheetConditionalFormatting().getConditionalFormattingAt(0).getRule(2)
                .getPatternFormatting());
        }
    }

    @Test
    void xlsPrintTitlesReadAsWholeRowsAndColumnsAndRepeat() throws Exception {
        WorkBook book = new WorkBook();
        book.setText(0, 0, "Title");
        // Rows 2 to 150 hold numbers, so the printed sheet runs over several pages and the title
        // row has something to repeat on.
        for (int i = 1; i < 150; i++)
            book.setNumber(i, 0, i);
        book.setPrintTitles("$1:$1");
        File file = dir.resolve("titles.xls").toFile();
        book.write(file.getPath());
        WorkBook back = new WorkBook();
        back.read(file.getPath());
        // The title rows read back with the sheet name in front.
        assertEquals("Sheet1!$1:$1", back.getPrintTitles());
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        back.exportPDF(pdf);
        com.lowagie.text.pdf.PdfReader pages = new com.lowagie.text.pdf.PdfReader(pdf.toByteArray());
        // Pages 2 and 3 would have no A1 unless the title row repeats, so "Title" appearing there
        // proves it is printed on every page.
        for (int page = 2; page <= 3; page++)
            assertTrue(new com.lowagie.text.pdf.parser.PdfTextExtractor(pages).getTextFromPage(page).contains("Title"));

        File made = dir.resolve("poi-titles.xls").toFile();
        try (HSSFWorkbook poi = new HSSFWorkbook()) {
            // Sheet A comes first with no titles, so that the titles of sheet S cannot be mistaken
            // for book-wide ones.
            poi.createSheet("A");
            HSSFSheet sheet = poi.createSheet("S");
            sheet.setRepeatingRows(CellRangeAddress.valueOf("1:1"));
            sheet.setRepeatingColumns(CellRangeAddress.valueOf("A:A"));
            try (FileOutputStream out = new FileOutputStream(made)) {
                poi.write(out);
            }
        }
        back.read(made.getPath());
        back.setSheet(0);
        // A sheet without print titles gives an empty string, not null.
        assertEquals("", back.getPrintTitles());
        back.setSheet(1);
        // Columns come before rows, each qualified with the sheet name.
        assertEquals("S!$A:$A,S!$1:$1", back.getPrintTitles());
    }

    /**
     * WorkBook keeps its engine in a private field named engine, reached here by reflection. If
     * the field is renamed, getDeclaredField throws NoSuchFieldException and the tests that call
     * this fail.
     */
    private static Sheet sheetOf(WorkBook book) throws Exception {
        java.lang.reflect.Field field = WorkBook.class.getDeclaredField("engine");
        field.setAccessible(true);
        return ((BookEngine) field.get(book)).sheetImpl();
    }

    @Test
    void xlsKeepsValidationListsAndErrorStyles() throws Exception {
        WorkBook book = new WorkBook();
        DataValidation list = book.CreateDataValidation();
        list.setType(DataValidation.eUser);
        // The list is written as one quoted formula. POI must see it as two separate items, cat
        // and dog.
        list.setFormula1("\"cat,dog\"");
        list.setErrorStyle(DataValidation.eWarning);
        // B2 gets the list with a warning style, and B3 gets the integer rule with an info style.
        // POI reads them back in that order.
        book.setDataValidationForCell(1, 1, list);
        DataValidation above = book.CreateDataValidation();
        above.setType(DataValidation.eInteger);
        above.setOperator(DataValidation.eGreater);
        above.setFormula1("3");
        above.setErrorStyle(DataValidation.eInfo);
        book.setDataValidationForCell(2, 1, above);
        File file = dir.resolve("lists.xls").toFile();
        book.write(file.getPath());

        try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
            java.util.List<org.apache.poi.hssf.usermodel.HSSFDataValidation> rules = poi.getSheetAt(0).getDataValidations();
            org.junit.jupiter.api.Assertions.assertArrayEquals(new String[] {"cat", "dog"},
                rules.get(0).getValidationConstraint().getExplicitListValues());
            assertEquals(org.apache.poi.ss.usermodel.DataValidation.ErrorStyle.WARNING, rules.get(0).getErrorStyle());
            assertEquals(org.apache.poi.ss.usermodel.DataValidation.ErrorStyle.INFO, rules.get(1).getErrorStyle());
        }
        WorkBook back = new WorkBook();
        back.read(file.getPath());
        // The engine gives the list back as the same quoted string it was given.
        assertEquals("\"cat,dog\"", back.getValidation(1, 1).getFormula1());
        assertEquals(DataValidation.eWarning, back.getValidation(1, 1).getErrorStyle());
        assertEquals(DataValidation.eInfo, back.getValidation(2, 1).getErrorStyle());

        File made = dir.resolve("poi-list.xls").toFile();
        try (HSSFWorkbook poi = new HSSFWorkbook()) {
            HSSFSheet sheet = poi.createSheet("S");
            org.apache.poi.ss.usermodel.DataValidationHelper helper = sheet.getDataValidationHelper();
            org.apache.poi.ss.usermodel.DataValidation yesNo = helper.createValidation(
                helper.createExplicitListConstraint(new String[] {"yes", "no"}),
                new org.apache.poi.ss.util.CellRangeAddressList(0, 0, 0, 0));
            // POI writes a yes/no list with a warning style on A1. The engine must join the items
            // into one quoted, comma-separated formula.
            yesNo.setErrorStyle(org.apache.poi.ss.usermodel.DataValidation.ErrorStyle.WARNING);
            sheet.addValidationData(yesNo);
            try (FileOutputStream out = new FileOutputStream(made)) {
                poi.write(out);
            }
        }
        back.read(made.getPath());
        assertEquals("\"yes,no\"", back.getValidation(0, 0).getFormula1());
        assertEquals(DataValidation.eWarning, back.getValidation(0, 0).getErrorStyle());
    }

    /** A validation read from .xls, given a new type and operator, is saved with those and not a mix of old and new. */
    @Test
    void xlsValidationChangedAfterReadingKeepsItsNewTypeAndOperator() throws Exception {
        WorkBook book = new WorkBook();
        DataValidation above = book.CreateDataValidation();
        above.setType(DataValidation.eInteger);
        above.setOperator(DataValidation.eGreater);
        above.setFormula1("3");
        book.setDataValidationForCell(1, 1, above);
        File file = dir.resolve("first.xls").toFile();
        book.write(file.getPath());

        WorkBook read = new WorkBook();
        read.read(file.getPath());
        // The validation read from the file is changed in type and operator and then set on the
        // same cell again. Writing and reading once more must give only the new values.
        DataValidation changed = read.getValidation(1, 1);
        changed.setType(DataValidation.eDecimal);
        changed.setOperator(DataValidation.eEqual);
        read.setDataValidationForCell(1, 1, changed);
        File again = dir.resolve("again.xls").toFile();
        read.write(again.getPath());

        WorkBook back = new WorkBook();
        back.read(again.getPath());
        assertEquals(DataValidation.eDecimal, back.getValidation(1, 1).getType());
        assertEquals(DataValidation.eEqual, back.getValidation(1, 1).getOperator());
    }

    @Test
    void xlsReadAndSavedAgainKeepsFontColour() throws Exception {
        WorkBook book = new WorkBook();
        book.setNumber(0, 0, 1);
        RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
        // A red font colour is set on A1.
        style.setFontColor(0xFF0000);
        book.setRangeStyle(style, 0, 0, 0, 0);
        File file = dir.resolve("font.xls").toFile();
        book.write(file.getPath());
        WorkBook back = new WorkBook();
        // Read, overwritten in place and read again, so the colour passes through the engine's
        // reader and writer twice.
        back.read(file.getPath());
        back.write(file.getPath());
        back.read(file.getPath());
        assertEquals(0xFF0000, back.getRangeStyle(0, 0, 0, 0).getFontColor());
        try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
            // POI resolves the font's colour to the palette index of predefined red.
            assertEquals(HSSFColor.HSSFColorPredefined.RED.getIndex(),
                poi.getSheetAt(0).getRow(0).getCell(0).getCellStyle().getFont(poi).getColor());
        }
    }

    /** The example program, built as its README says, writes a book read with its first sheet active, and another selected with it, so. */
    @Test
    void exampleWritesTheBookWithTheSheetItWasReadWith() throws Exception {
        XSSFWorkbook poi = new XSSFWorkbook();
        for (String name : new String[] { "First", "Second", "Third" })
            poi.createSheet(name).createRow(0).createCell(0).setCellValue(name);
        // Sheet Third is marked selected as well. The output must keep both Third and the first
        // sheet selected, with the first sheet active.
        poi.getSheetAt(2).setSelected(true);
        File in = dir.resolve("in.xlsx").toFile(), out = dir.resolve("out.xlsx").toFile();
        try (FileOutputStream os = new FileOutputStream(in)) {
            poi.write(os);
        }
        Path classes = Files.createDirectory(dir.resolve("example"));
        // The example source is compiled with the test's own class path into the temporary folder.
        // The path is relative to the working directory, and a result of 0 means compiling
        // succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString(), "examples/Example.java"));
        // The test's class loader is the parent, so the compiled example finds the library classes
        // already loaded.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }, getClass().getClassLoader())) {
            // The cast to Object passes the array as main's single argument instead of spreading
            // it as varargs.
            loader.loadClass("Example").getMethod("main", String[].class).invoke(null, (Object) new String[] { in.getPath(), out.getPath() });
        }
        try (XSSFWorkbook back = new XSSFWorkbook(new FileInputStream(out))) {
            // Sheet index 0 must be active in the written book.
            assertEquals(0, back.getActiveSheetIndex());
            assertTrue(back.getSheetAt(0).isSelected() && back.getSheetAt(2).isSelected());
        }
    }

    @Test
    void sheetsSelectedTogetherComeBackSelected() throws Exception {
        File xlsx = dir.resolve("group.xlsx").toFile();
        File xls = dir.resolve("group.xls").toFile();
        // The same book is built in both formats: sheets a, b and c, with a and b selected
        // together and b active.
        for (org.apache.poi.ss.usermodel.Workbook poi : new org.apache.poi.ss.usermodel.Workbook[] {new XSSFWorkbook(), new HSSFWorkbook()}) {
            for (String name : new String[] {"a", "b", "c"})
                poi.createSheet(name);
            poi.getSheetAt(0).setSelected(true);
            poi.getSheetAt(1).setSelected(true);
            poi.setActiveSheet(1);
            try (FileOutputStream out = new FileOutputStream(poi instanceof XSSFWorkbook ? xlsx : xls)) {
                poi.write(out);
            }
            poi.close();
        }
        java.util.List<BookEngine> books = new java.util.ArrayList<>();
        // The .xlsx is read twice, with StAX mode on and off, because both reading paths must keep
        // the selection.
        for (boolean stax : new boolean[] {true, false}) {
            BookEngine book = BookEngine.Factory.create();
            book.initWorkbook();
            book.setXMLStaxMode(stax);
            book.readXLSX(xlsx.getPath());
            books.add(book);
        }
        // The shared engine reads the .xls and is then used below to write both formats.
        engine.read(xls.getPath());
        books.add(engine);
        // and what this book writes of them
        File ownXls = dir.resolve("own.xls").toFile();
        File ownXlsx = dir.resolve("own.xlsx").toFile();
        engine.write(ownXls.getPath(), (short) 11);
        engine.writeXLSX(ownXlsx.getPath());
        for (File own : new File[] {ownXls, ownXlsx}) {
            BookEngine book = BookEngine.Factory.create();
            book.initWorkbook();
            // Identity comparison picks the reader that matches the file just written.
            if (own == ownXls)
                book.read(own.getPath());
            else
                book.readXLSX(own.getPath());
            books.add(book);
        }
        for (BookEngine book : books) {
            WorkbookViewState view = book.getBookViewInfo();
            // Each of the five books must give active sheet 1, sheets a and b selected, and c not.
            assertEquals(java.util.List.of(1, true, true, false),
                java.util.List.of(book.getSheet(), view.isSheetSelected(0), view.isSheetSelected(1), view.isSheetSelected(2)));
        }
    }

    @Test
    void xlsbWhoseBookPartIsCutShortFailsToRead() throws Exception {
        engine.setNumber(0, 0, 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream(), cut = new ByteArrayOutputStream();
        // The book is written into memory so that its parts can be rewritten before reading.
        engine.writeXLSB(written);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(written.toByteArray()));
                ZipOutputStream out = new ZipOutputStream(cut)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                byte[] part = in.readAllBytes();
                out.putNextEntry(new ZipEntry(entry.getName()));
                // Each part is copied whole except the workbook part, which keeps only its first
                // half (integer division). The sheet parts stay intact, so the failure has to come
                // from the cut book part.
                out.write(part, 0, entry.getName().equals("xl/workbook.bin") ? part.length / 2 : part.length);
            }
        }

        BookEngine back = BookEngine.Factory.create();
        back.initWorkbook();
        // Reading the cut package must fail with an IOException instead of returning a partial
        // book.
        assertThrows(IOException.class, () -> back.readXLSB(new ByteArrayInputStream(cut.toByteArray())));
    }

    /**
     * The record id is written as two 7-bit groups, low group first with its top bit set, and then
     * a single size byte. For 161 the bytes are 161 & 0x7F = 33 | 0x80 = 0xA1, then 161 >> 7 = 1.
     * The body's write position, not its capacity, is used as its length.
     */
    static void xlsbRecord(ByteArrayOutputStream out, int id, java.nio.ByteBuffer body) {
        out.write(id & 0x7F | 0x80);
        out.write(id >> 7);
        out.write(body.position());
        out.write(body.array(), 0, body.position());
    }

    /**
     * Bodies are little-endian and at most 32 bytes, so each size fits in the single size byte
     * xlsbRecord writes.
     */
    static java.nio.ByteBuffer body() {
        return java.nio.ByteBuffer.allocate(32).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    void xlsbFilterOfOneValueOrOneConditionReadsIntoItsColumn() throws Exception {
        // A1 holds "name" and A2:A5 hold n1 to n4, so the filter range has a header and four data
        // rows.
        engine.setEntry(0, 0, "name");
        for (int i = 1; i <= 4; i++)
            engine.setEntry(i, 0, "n" + i);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        engine.writeXLSB(written);
        // A1:C5 filtered: column A by n1 alone, column B by a or c, column C by one condition
        ByteArrayOutputStream filter = new ByteArrayOutputStream();
        // Four ints: rows 0 to 4 and columns 0 to 2, the A1:C5 the comment above names.
        xlsbRecord(filter, 161, body().putInt(0).putInt(4).putInt(0).putInt(2));
        // Column A gets one value and column B two. Each value becomes its own record between the
        // column's opening and closing records.
        String[][] values = {{"n1"}, {"a", "c"}};
        for (int col = 0; col < 2; col++) {
            xlsbRecord(filter, 163, body().putInt(col).putShort((short) 0));
            xlsbRecord(filter, 165, body().putInt(0).putInt(0));
            for (String value : values[col]) {
                // A string body is its length as an int followed by each char in little-endian
                // UTF-16. For "n1" that is 4 + 2 * 2 = 8 bytes.
                java.nio.ByteBuffer text = body().putInt(value.length());
                value.chars().forEach(c -> text.putChar((char) c));
                xlsbRecord(filter, 167, text);
            }
            xlsbRecord(filter, 166, body());
            xlsbRecord(filter, 164, body());
        }
        // Column C (index 2) is filtered by one condition instead of a list of values.
        xlsbRecord(filter, 163, body().putInt(2).putShort((short) 0));
        xlsbRecord(filter, 172, body().putInt(0));
        // Two bytes, each 4, followed by the double 2.0: a 10-byte body. The condition value reads
        // back as "2".
        xlsbRecord(filter, 174, body().put((byte) 4).put((byte) 4).putDouble(2));
        xlsbRecord(filter, 173, body());
        xlsbRecord(filter, 164, body());
        xlsbRecord(filter, 162, body());
        ByteArrayOutputStream book = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(written.toByteArray()));
                ZipOutputStream out = new ZipOutputStream(book)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                byte[] part = in.readAllBytes();
                out.putNextEntry(new ZipEntry(entry.getName()));
                // Only the sheet part is changed; the other parts are copied unchanged.
                if (entry.getName().equals("xl/worksheets/sheet1.bin")) {
                    // the filter goes in before the closing record of the sheet
                    out.write(part, 0, part.length - 3);
                    filter.writeTo(out);
                    out.write(part, part.length - 3, 3);
                } else
                    out.write(part);
            }
        }

        BookEngine back = BookEngine.Factory.create();
        back.initWorkbook();
        back.readXLSB(new ByteArrayInputStream(book.toByteArray()));
        app.filter.AutoFilterManager filters = back.sheetImpl().getDataFilter();
        java.util.List<Object> read = new java.util.ArrayList<>();
        for (int col = 0; col < 3; col++) {
            app.filter.AutoFilterRecord column = filters.getAutoFilter(col);
            // String.valueOf turns a missing value into "null", because List.of rejects null
            // elements and would throw here.
            read.add(java.util.List.of(column.getFirstOperation(), String.valueOf(column.getFirstFilterValue()),
                column.getSecondOperation(), String.valueOf(column.getSecondFilterValue())));
        }
        // Column A keeps n1 as its only value; column B has a and c as its first and second values
        // with the same operation; column C has operation 4 with value 2.
        assertEquals(java.util.List.of(java.util.List.of(2, "n1", 0, "null"), java.util.List.of(2, "a", 2, "c"),
            java.util.List.of(4, "2", 0, "null")), read);
    }

    @Test
    void compressedWriterWritesARecordWithNoShortFormInFull() throws Exception {
        Workbook book = (Workbook) engine.getBook();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The third argument is the compressed switch, the same one the next test loops over.
        RecordWriter writer = new RecordWriter(book, new data.streams.OutputStreamAdapter(bytes), true, false,
            new SaveContext(book).getDocumentSaveOptions());
        // Record 519 with a two-byte body (the short 7).
        writer.start(519);
        writer.putShort((short) 7);
        writer.write();
        // Written in full: 519 = 0x0207 in little-endian gives 7, 2; the length 2 gives 2, 0; the
        // short 7 gives 7, 0.
        assertArrayEquals(new byte[] {7, 2, 2, 0, 7, 0}, bytes.toByteArray());
    }

    @Test
    void compressedWriterWritesARecordWithAnEncryptionLevelAsThePlainWriterDoes() throws Exception {
        Workbook book = (Workbook) engine.getBook();
        java.util.List<byte[]> written = new java.util.ArrayList<>();
        for (boolean compressed : new boolean[] {false, true}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            RecordWriter writer = new RecordWriter(book, new data.streams.OutputStreamAdapter(bytes), compressed, false,
                new SaveContext(book).getDocumentSaveOptions());
            // The extra argument is the encryption level the test name refers to. Plain and
            // compressed writers must give identical bytes for it.
            writer.start(519, 1);
            writer.putShort((short) 7);
            writer.write();
            written.add(bytes.toByteArray());
        }
        // Checks the plain output is not empty, so the equality below cannot pass on two empty
        // arrays.
        assertTrue(written.get(0).length > 0);
        assertArrayEquals(written.get(0), written.get(1));
    }

    @Test
    void xlsxBookProtectedWithAPasswordKeepsItsPasswordInXls() throws Exception {
        File xlsx = dir.resolve("locked.xlsx").toFile(), xls = dir.resolve("locked.xls").toFile();
        try (XSSFWorkbook poi = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            poi.createSheet("S").createRow(0).createCell(0).setCellValue(1);
            // The book's structure is locked with the password "secret".
            poi.lockStructure();
            poi.setWorkbookPassword("secret", null);
            poi.write(out);
        }
        // The same engine reads the file in StAX mode and then in the other mode. Each read
        // replaces the book, and each write overwrites locked.xls.
        for (boolean staxMode : new boolean[] {true, false}) {
            engine.setXMLStaxMode(staxMode);
            engine.readXLSX(xlsx.getPath());
            engine.write(xls.getPath(), (short) 11);
            try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(xls))) {
                PasswordRecord password = (PasswordRecord) poi.getInternalWorkbook().findFirstRecordBySid(PasswordRecord.sid);
                // The stored value is compared as an unsigned 16-bit number, and the message names
                // the mode that failed.
                assertEquals(0xDAA7, password.getPassword() & 0xFFFF, "StAX mode " + staxMode);
            }
            // After reading, removing book protection without the password must throw
            // ProtectionErrorTypes, so the protection is still held in memory and not only in the
            // written file.
            assertThrows(ProtectionErrorTypes.class, () -> engine.setBookProtection(false, null, 0));
        }
    }
}
