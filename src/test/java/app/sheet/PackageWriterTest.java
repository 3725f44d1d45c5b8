/*
 * Each test builds a book either through the engine set up here or through an Apache POI workbook,
 * writes it to a byte array, and then reads the bytes back. Checks run on both sides: POI's own
 * readers (XSSFWorkbook for XLSX, XSSFBReader for XLSB) and a fresh BookEngine or WorkBook.
 * Reading with a fresh instance proves that nothing comes from the writer's memory. Several tests
 * loop over both XML reading modes (setXMLStaxMode true and false) and expect the same results
 * from each. The differential-style tests at the end compare the written bytes exactly against
 * fixed arrays.
 */
package app.sheet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.XDDFBar3DChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFPie3DChartData;
import org.apache.poi.xssf.binary.XSSFBSharedStringsTable;
import org.apache.poi.xssf.binary.XSSFBSheetHandler;
import org.apache.poi.xssf.binary.XSSFBStylesTable;
import org.apache.poi.xssf.eventusermodel.XSSFBReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler.SheetContentsHandler;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFConditionalFormattingRule;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSheetConditionalFormatting;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCalcPr;

import com.microsoft.schemas.office.excel.CTClientData;
import com.microsoft.schemas.vml.CTShape;
import com.selnotia.ChartShape;
import com.selnotia.ConditionFormat;
import com.selnotia.FormControlShape;
import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;
import sheet.core.LicenseState;
import sheet.core.MutableText;

/**
 * Saving a book as XLSX and XLSB: the sheets with their names, numbers, text, formulas with
 * their results and defined names, the cells' number formats, fonts, fills, borders, alignment and protection,
 * sizes of rows and columns, merged cells, frozen panes, page setup and comments, read back by an independent
 * reader and by the book.
 */
class PackageWriterTest {
    /**
     * Rebuilt before every test by setUp, so no test sees another's edits.
     */
    BookEngine engine;

    @BeforeEach
    void setUp() throws Exception {
        // Set before the engine is created. The long literal keeps 30 days (2,592,000,000 ms) from
        // overflowing int arithmetic, whose limit is about 2,147,000,000.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        engine = BookEngine.Factory.create();
        engine.initWorkbook();
        // Two sheets, so reading back must keep their count, order and names.
        engine.setNumSheets(2);
        engine.setSheetName(0, "Data");
        engine.setSheetName(1, "Other");
        // Cell calls without a sheet index act on the current sheet, so every value below lands on
        // "Data".
        engine.setSheet(0);
        engine.setNumber(0, 0, 1.5);
        engine.setNumber(1, 0, 40);
        // The ampersand and angle brackets must be escaped in the XML and unescaped when read. The
        // same text in B1 and B2 lets the shared string table be checked for duplicates.
        engine.setText(0, 1, "a & <b>");
        engine.setText(1, 1, "a & <b>");
        // The result is 1.5 + 40 = 41.5. The tests expect this cached value in the written file
        // and not only the formula text.
        engine.setFormula(2, 0, "SUM(A1:A2)");
    }

    @Test
    void xlsxHoldsSheetsValuesAndFormulas() throws Exception {
        // A workbook-level name whose reference includes its sheet. SUM(Total) in A4 must then
        // evaluate to the same 41.5 after reading back.
        engine.setDefinedName("Total", "Data!$A$1:$A$2");
        engine.setFormula(3, 0, "SUM(Total)");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.writeXLSX(out);
        // POI's reader is independent of the writer, so a malformed part or a wrong cell type
        // fails here rather than being masked.
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            assertEquals(2, wb.getNumberOfSheets());
            assertEquals("Data", wb.getSheetName(0));
            assertEquals("Other", wb.getSheetName(1));
            XSSFSheet sheet = wb.getSheetAt(0);
            assertEquals(1.5, sheet.getRow(0).getCell(0).getNumericCellValue());
            assertEquals(40, sheet.getRow(1).getCell(0).getNumericCellValue());
            assertEquals("a & <b>", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("a & <b>", sheet.getRow(1).getCell(1).getStringCellValue());
            // equal texts share one entry
            assertEquals(1, wb.getSharedStringSource().getUniqueCount());
            // The cell must be written as a formula cell, not just as its value. The next line
            // also checks that the formula text is stored without its leading "=".
            assertEquals(CellType.FORMULA, sheet.getRow(2).getCell(0).getCellType());
            assertEquals("SUM(A1:A2)", sheet.getRow(2).getCell(0).getCellFormula());
            assertEquals(41.5, sheet.getRow(2).getCell(0).getNumericCellValue());
            // The name's reference is written with its sheet and absolute markers intact.
            assertEquals("Data!$A$1:$A$2", wb.getName("Total").getRefersToFormula());
        }
        // and the book reads it back
        BookEngine back = BookEngine.Factory.create();
        // A fresh engine reads the same bytes, so all values below come from the file.
        back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, back.getNumSheets());
        assertEquals("Other", back.getSheetName(1));
        // The three-argument getters take sheet, row and column. Here that is sheet 0, cell B1.
        assertEquals("a & <b>", back.getText(0, 0, 1));
        assertEquals("SUM(A1:A2)", back.getFormula(0, 2, 0));
        assertEquals(41.5, back.getNumber(0, 2, 0));
        // The formula must still refer to the name and not to its expanded range, and its result
        // must still be 41.5.
        assertEquals("SUM(Total)", back.getFormula(0, 3, 0));
        assertEquals(41.5, back.getNumber(0, 3, 0));
    }

    @Test
    void xlsxKeepsFormatsSizesAndMergedCells() throws Exception {
        // The source here is written by POI, so the book's reader handles a file it did not
        // produce before its own writer is checked.
        ByteArrayOutputStream src = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sheet = wb.createSheet("S");
            XSSFCellStyle date = wb.createCellStyle();
            date.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
            XSSFCellStyle bold = wb.createCellStyle();
            XSSFFont font = wb.createFont();
            font.setBold(true);
            bold.setFont(font);
            bold.setWrapText(true);
            XSSFRow row = sheet.createRow(0);
            // The serial number only shows as a date through the "yyyy-mm-dd" style set on it
            // next.
            row.createCell(0).setCellValue(45000);
            row.getCell(0).setCellStyle(date);
            row.createCell(1).setCellValue("B");
            row.getCell(1).setCellStyle(bold);
            row.createCell(2).setCellValue(3);
            row.setHeightInPoints(30);
            // POI column widths are in 1/256 of a character, so this is 20 characters. The test
            // expects exactly 5120 back.
            sheet.setColumnWidth(1, 20 * 256);
            // Column D is hidden. Row 3 (index 2) is hidden by zero height on the next line.
            sheet.setColumnHidden(3, true);
            sheet.createRow(2).setZeroHeight(true);
            // The zero-based rows 4–5 and columns 1–2 become "B5:C6" in A1 notation, which the
            // asserts below expect.
            sheet.addMergedRegion(new CellRangeAddress(4, 5, 1, 2));
            wb.write(src);
        }
        BookEngine book = BookEngine.Factory.create();
        book.readXLSX(new ByteArrayInputStream(src.toByteArray()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This writes the book's own form of what it read, so each assert below covers both the
        // reader and the writer.
        book.writeXLSX(out);
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            XSSFRow row = wb.getSheetAt(0).getRow(0);
            assertEquals("yyyy-mm-dd", row.getCell(0).getCellStyle().getDataFormatString());
            assertTrue(row.getCell(1).getCellStyle().getFont().getBold());
            assertTrue(row.getCell(1).getCellStyle().getWrapText());
            // C1 has no style of its own, so it must come back with the General format and no
            // bold. That shows the bold and date styles were not spread to other cells.
            assertEquals("General", row.getCell(2).getCellStyle().getDataFormatString());
            assertEquals(false, row.getCell(2).getCellStyle().getFont().getBold());
            XSSFSheet sheet = wb.getSheetAt(0);
            assertEquals(30, row.getHeightInPoints());
            assertEquals(20 * 256, sheet.getColumnWidth(1));
            assertTrue(sheet.isColumnHidden(3));
            assertTrue(sheet.getRow(2).getZeroHeight());
            assertEquals("B5:C6", sheet.getMergedRegion(0).formatAsString());
        }
        // the binary form keeps the number formats, fonts, sizes and merged cells as well
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        // The XLSB writer is covered by going binary → fresh engine → XLSX, so POI's XLSX reader
        // can inspect the result.
        book.writeXLSB(bin);
        BookEngine back = BookEngine.Factory.create();
        back.readXLSB(new ByteArrayInputStream(bin.toByteArray()));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        back.writeXLSX(again);
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(again.toByteArray()))) {
            XSSFRow row = wb.getSheetAt(0).getRow(0);
            assertEquals("yyyy-mm-dd", row.getCell(0).getCellStyle().getDataFormatString());
            assertTrue(row.getCell(1).getCellStyle().getFont().getBold());
            XSSFSheet sheet = wb.getSheetAt(0);
            assertEquals(30, row.getHeightInPoints());
            assertEquals(20 * 256, sheet.getColumnWidth(1));
            assertTrue(sheet.isColumnHidden(3));
            assertTrue(sheet.getRow(2).getZeroHeight());
            assertEquals("B5:C6", sheet.getMergedRegion(0).formatAsString());
        }
    }

    @Test
    void xlsxKeepsFillsBordersAlignmentPanesAndComments() throws Exception {
        ByteArrayOutputStream src = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sheet = wb.createSheet("S");
            XSSFCellStyle style = wb.createCellStyle();
            // A solid fill shows its foreground colour, so the foreground index is the colour that
            // must survive.
            style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.DASHED);
            style.setAlignment(HorizontalAlignment.CENTER);
            // Unlocked is not the default for a cell, so this checks that protection settings are
            // written.
            style.setLocked(false);
            XSSFCell cell = sheet.createRow(1).createCell(1);
            cell.setCellValue("x");
            cell.setCellStyle(style);
            // Column split 1 and row split 2. POI reports these as the vertical and horizontal
            // split positions below, and the book reports them as splitX and splitY.
            sheet.createFreezePane(1, 2);
            // The anchor only places the note's box. The note itself is attached to B2 through
            // setCellComment.
            ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
            anchor.setCol1(2);
            anchor.setRow1(1);
            anchor.setCol2(4);
            anchor.setRow2(4);
            Comment comment = sheet.createDrawingPatriarch().createCellComment(anchor);
            comment.setString(wb.getCreationHelper().createRichTextString("note"));
            comment.setAuthor("ann");
            cell.setCellComment(comment);
            sheet.getPrintSetup().setLandscape(true);
            wb.write(src);
        }
        BookEngine book = BookEngine.Factory.create();
        book.readXLSX(new ByteArrayInputStream(src.toByteArray()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.writeXLSX(out);
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            XSSFSheet sheet = wb.getSheetAt(0);
            XSSFCellStyle style = sheet.getRow(1).getCell(1).getCellStyle();
            assertEquals(FillPatternType.SOLID_FOREGROUND, style.getFillPattern());
            assertEquals(IndexedColors.YELLOW.getIndex(), style.getFillForegroundColor());
            assertEquals(BorderStyle.THIN, style.getBorderBottom());
            assertEquals(BorderStyle.DASHED, style.getBorderLeft());
            // A side that was never set must stay NONE, so no border is added on write.
            assertEquals(BorderStyle.NONE, style.getBorderTop());
            assertEquals(HorizontalAlignment.CENTER, style.getAlignment());
            assertEquals(false, style.getLocked());
            assertTrue(sheet.getPaneInformation().isFreezePane());
            assertEquals(1, sheet.getPaneInformation().getVerticalSplitPosition());
            assertEquals(2, sheet.getPaneInformation().getHorizontalSplitPosition());
            // The note is looked up by its cell, B2, not by its anchor. So the writer must keep
            // the link between note and cell.
            assertEquals("note", sheet.getCellComment(new org.apache.poi.ss.util.CellAddress(1, 1)).getString().getString());
            assertEquals("ann", sheet.getCellComment(new org.apache.poi.ss.util.CellAddress(1, 1)).getAuthor());
            assertTrue(sheet.getPrintSetup().getLandscape());
        }
        BookEngine back = BookEngine.Factory.create();
        back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
        // The book's own format fields are checked directly, so the values are in the book's
        // codes, not POI's.
        CellFormat format = back.sheetImpl().getRow(1).getCell(1).getFormat();
        // As these asserts expect, the book stores a solid fill as 1, a thin border as 1 and
        // centred alignment as 2.
        assertEquals(1, format.m_nFillPattern);
        assertEquals(1, format.m_border.m_nBottomStyle);
        assertEquals(2, format.getHorizontalAlignment());
        assertEquals(false, format.isLocked());
        SheetViewState view = back.getSheetViewInfo();
        assertTrue(view.isFrozenPanes());
        assertEquals(1, view.getSplitX());
        assertEquals(2, view.getSplitY());
        // Exactly one note, so the read did not create extra notes from the VML drawing part.
        assertEquals(1, back.sheetImpl().getCommentsCount());
        assertTrue(back.sheetImpl().getPrintInfo().isLandscape());
    }

    @Test
    void xlsxKeepsPropertiesArrayFormulasBreaksProtectionAndTabColour() throws Exception {
        // A fixed instant, so the date read back can be compared for exact equality.
        Date created = new Date(1700000000000L);
        engine.bookImpl().getBuiltInDocumentProperties().setTitle("Plan");
        engine.bookImpl().getBuiltInDocumentProperties().setAuthor("Ann");
        engine.bookImpl().getBuiltInDocumentProperties().setCreationDate(created);
        engine.bookImpl().getBuiltInDocumentProperties().setCompany("Selnotia");
        // A custom property travels in its own part, apart from the core and extended properties
        // checked below.
        engine.bookImpl().getCustomDocumentProperties().setPropertyValue("Dept", "Sales");
        // The array formula covers rows 4–5 and columns 0–1 (A5:B6). B6 is its second row, so it
        // takes A2*2 = 40*2 = 80.
        engine.action().enterArrayFormula(null, 4, 0, 5, 1, new MutableText("=A1:A2*2"));
        // Breaks at row 10 and column 3. POI reports 9 and 2, and the book reads back 10 and 3
        // through getNextBreak(0).
        engine.addRowPageBreak(10);
        engine.addColPageBreak(3);
        engine.sheetImpl().setSheetTabColor(10);
        // Allowing format cells on top of the defaults means POI must report format cells unlocked
        // and row insertion still locked.
        engine.setSheetProtection(0, true, "pw",
            com.selnotia.WorkBook.sheetProtectionAllowDefault | com.selnotia.WorkBook.sheetProtectionAllowFormatCells);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.writeXLSX(out);
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            assertEquals("Plan", wb.getProperties().getCoreProperties().getTitle());
            assertEquals("Ann", wb.getProperties().getCoreProperties().getCreator());
            // POI reports the created time as a Date, so equality needs the time to survive the
            // write unchanged.
            assertEquals(created, wb.getProperties().getCoreProperties().getCreated());
            assertEquals("Selnotia", wb.getProperties().getExtendedProperties().getCompany());
            assertEquals("Sales", wb.getProperties().getCustomProperties().getProperty("Dept").getLpwstr());
            XSSFSheet sheet = wb.getSheetAt(0);
            XSSFCell top = sheet.getRow(4).getCell(0);
            // A cell inside the group other than its top-left one must be marked part of the
            // array, and its own computed value must be written.
            assertTrue(sheet.getRow(5).getCell(1).isPartOfArrayFormulaGroup());
            assertEquals("A5:B6", top.getArrayFormulaRange().formatAsString());
            assertEquals("A1:A2*2", top.getCellFormula());
            assertEquals(80, sheet.getRow(5).getCell(1).getNumericCellValue());
            // the other reader gives a break by the last row or column before it
            assertArrayEquals(new int[] {9}, sheet.getRowBreaks());
            assertArrayEquals(new int[] {2}, sheet.getColumnBreaks());
            assertTrue(sheet.getProtect());
            // Only the presence of a password is checked in the file. Its value is compared
            // between the two books further down.
            assertTrue(sheet.getCTWorksheet().getSheetProtection().isSetPassword());
            assertEquals(false, sheet.isFormatCellsLocked());
            assertTrue(sheet.isInsertRowsLocked());
            // The tab colour is written as an indexed colour, so index 10 comes back as 10, not as
            // an RGB value.
            assertEquals(10, sheet.getTabColor().getIndexed());
        }
        BookEngine back = BookEngine.Factory.create();
        back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Plan", back.bookImpl().getBuiltInDocumentProperties().getTitle());
        assertEquals(created, back.bookImpl().getBuiltInDocumentProperties().getCreationDate());
        assertEquals("Selnotia", back.bookImpl().getBuiltInDocumentProperties().getCompany());
        assertEquals("Sales", back.bookImpl().getCustomDocumentProperties().getPropertyValue("Dept"));
        assertTrue(back.sheetImpl().getRow(5).getCell(1).getFormula().isArrayFormula());
        assertEquals(80, back.getNumber(0, 5, 1));
        assertEquals(10, back.sheetImpl().getPrintInfo().getRowBreaks().getNextBreak(0));
        assertEquals(3, back.sheetImpl().getPrintInfo().getColBreaks().getNextBreak(0));
        assertTrue(back.isSheetProtected(0));
        // The stored protection password value read back must equal the one the writing engine
        // holds.
        assertEquals(engine.sheetImpl().getRWSheet().getProtectionPassword(),
            back.sheetImpl().getRWSheet().getProtectionPassword());
        // The permission flags must be read back as well, not only the protected state.
        assertEquals(false, back.sheetImpl().getRWSheet().isFormatCellsLocked());
        assertEquals(10, back.sheetImpl().getSheetTabColor());
    }

    @Test
    void xlsxFromAnotherWriterKeepsUnderlineAndProtection() throws Exception {
        ByteArrayOutputStream src = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sheet = wb.createSheet("S");
            XSSFFont font = wb.createFont();
            font.getCTFont().addNewU();     // <u/>, a single underline
            XSSFCellStyle style = wb.createCellStyle();
            style.setFont(font);
            XSSFCell cell = sheet.createRow(0).createCell(0);
            cell.setCellValue("x");
            cell.setCellStyle(style);
            // POI writes its own form of the protection password, so the book has to read a
            // password it did not produce.
            sheet.protectSheet("pw");
            wb.write(src);
        }
        BookEngine book = BookEngine.Factory.create();
        book.readXLSX(new ByteArrayInputStream(src.toByteArray()));
        assertTrue(book.sheetImpl().getRow(0).getCell(0).getFormat().getFont().getUnderline());
        assertTrue(book.isSheetProtected(0));
        // Checks both the protected state and that a password was recognised.
        assertTrue(book.sheetImpl().isPasswordProtected());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.writeXLSX(out);
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // The book only holds a true or false underline, which must come back as a single
            // underline.
            assertEquals(FontUnderline.SINGLE.getByteValue(), sheet.getRow(0).getCell(0).getCellStyle().getFont().getUnderline());
            assertTrue(sheet.getProtect());
            // The password written must still validate against the one POI set, so the stored form
            // passes through unchanged.
            assertTrue(sheet.validateSheetPassword("pw"));
        }
    }

    @Test
    void xlsxKeepsSelectedSheetsIterationAndPalette() throws Exception {
        // The public WorkBook wrapper is used here rather than BookEngine, so the same file
        // handling is reached through that API.
        WorkBook book = new WorkBook();
        book.setIterationEnabled(true);
        book.setIterationMax(77);
        book.setIterationMaxChange(0.0005);
        // Palette entry 10 is changed so the font colour below must be written as explicit RGB
        // rather than a palette index.
        book.setPaletteEntry(10, 0x12, 0x34, 0x56);
        book.setText(0, 0, "x");
        RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
        style.setFontColor(0x123456);       // the colour of palette entry 18
        // Reading the style, changing it and setting it back is how the font colour gets applied
        // to A1.
        book.setRangeStyle(style, 0, 0, 0, 0);
        ByteArrayOutputStream one = new ByteArrayOutputStream();
        // The one-sheet file is saved before the book grows, so "one" and "three" differ in sheet
        // count and active sheet.
        book.writeXLSX(one);
        book.setNumSheets(3);
        book.setSheet(2);
        ByteArrayOutputStream three = new ByteArrayOutputStream();
        // With sheet 2 made current, the file must mark sheet 2 as the active and selected tab and
        // clear the mark on sheet 0.
        book.writeXLSX(three);
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(one.toByteArray()))) {
            assertTrue(wb.getSheetAt(0).isSelected());
            CTCalcPr calc = wb.getCTWorkbook().getCalcPr();
            // POI returns the iteration count as a long, hence 77L, while the book's getter
            // further down returns an int.
            assertEquals(List.of(true, 77L, 0.0005), List.of(calc.getIterate(), calc.getIterateCount(), calc.getIterateDelta()));
            // ARGB hex: FF is opaque alpha, followed by the RGB set on the font.
            assertEquals("FF123456", wb.getSheetAt(0).getRow(0).getCell(0).getCellStyle().getFont().getXSSFColor().getARGBHex());
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(three.toByteArray()))) {
            assertEquals(2, wb.getActiveSheetIndex());
            assertEquals(List.of(false, true), List.of(wb.getSheetAt(0).isSelected(), wb.getSheetAt(2).isSelected()));
        }
        // Both XML reading modes run the same checks, so a difference between the two parsers
        // fails the test.
        for (boolean stax : new boolean[] {true, false}) {
            WorkBook back = new WorkBook();
            back.setXMLStaxMode(stax);
            // Edits after reading check that the read left a usable sheet. A3*2 with A3 = 5 gives
            // 10.
            back.readXLSX(new ByteArrayInputStream(one.toByteArray()));
            // the one sheet takes edits
            back.setText(1, 0, "y");
            back.setNumber(2, 0, 5);
            back.setFormula(3, 0, "A3*2");
            assertEquals(List.of("y", 10.0), List.of(back.getText(1, 0), back.getNumber(3, 0)));
            assertEquals(List.of(true, 77, 0.0005),
                List.of(back.isIterationEnabled(), back.getIterationMax(), back.getIterationMaxChange()));
            // The mask drops the alpha byte, so only the RGB is compared.
            assertEquals(0x123456, back.getRangeStyle(0, 0, 0, 0).getFontColor() & 0xFFFFFF);
            // A second read into the same object must replace its state. The current sheet then
            // becomes 2, taken from the file.
            back.readXLSX(new ByteArrayInputStream(three.toByteArray()));
            assertEquals(2, back.getSheet());
        }
    }

    @Test
    void xlsxFromAnotherWriterKeepsActiveSheetIterationAndHiddenRows() throws Exception {
        ByteArrayOutputStream src = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            wb.createSheet("A");
            XSSFSheet sheet = wb.createSheet("B");
            // Rows 0–3 of sheet B get a text cell each, so each row exists in the file.
            for (int r = 0; r < 4; r++)
                sheet.createRow(r).createCell(0).setCellValue("v" + r);
            // a filter without criteria, a row hidden by hand
            sheet.setAutoFilter(CellRangeAddress.valueOf("A1:A4"));
            sheet.getRow(2).setZeroHeight(true);
            wb.setActiveSheet(1);       // the first sheet stays marked selected
            // The calculation properties are added by hand, so the reader must take iteration
            // settings from a file its own writer did not make.
            CTCalcPr calc = wb.getCTWorkbook().addNewCalcPr();
            calc.setIterate(true);
            calc.setIterateCount(77);
            calc.setIterateDelta(0.0005);
            wb.write(src);
        }
        for (boolean stax : new boolean[] {true, false}) {
            WorkBook back = new WorkBook();
            back.setXMLStaxMode(stax);
            back.readXLSX(new ByteArrayInputStream(src.toByteArray()));
            // The active sheet index is 1, although sheet 0 is still marked selected. The current
            // sheet is expected to follow the active index.
            assertEquals(1, back.getSheet());
            // Without a sheet index this edit goes to the current sheet, so reading it from sheet
            // 1 confirms the current sheet is sheet 1.
            back.setText(0, 1, "z");
            assertEquals("z", back.getText(1, 0, 1));
            // A filter with no criteria must not unhide the row hidden by hand, nor hide any other
            // row.
            assertEquals(List.of(false, false, true, false),
                List.of(back.isRowHidden(0), back.isRowHidden(1), back.isRowHidden(2), back.isRowHidden(3)));
            assertEquals(List.of(true, 77, 0.0005),
                List.of(back.isIterationEnabled(), back.getIterationMax(), back.getIterationMaxChange()));
        }
    }

    @Test
    void xlsbHoldsSheetsValuesAndFormulas() throws Exception {
        engine.setDefinedName("Total", "Data!$A$1:$A$2");
        engine.setFormula(3, 0, "SUM(Total)");
        // The formula below goes into sheet "Other" and refers to "Data", so the binary form must
        // keep references across sheets.
        engine.setSheet(1);
        // "Other"!A3 = Data!A1*2 = 1.5*2 = 3, which is checked after reading back.
        engine.setFormula(2, 0, "Data!A1*2");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.writeXLSB(out);
        // POI's binary reader works at the package level, so the parts are opened directly instead
        // of through a usermodel workbook.
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(out.toByteArray()))) {
            XSSFBReader reader = new XSSFBReader(pkg);
            XSSFBSharedStringsTable strings = new XSSFBSharedStringsTable(pkg);
            XSSFBStylesTable styles = reader.getXSSFBStylesTable();
            // The cast gives access to getSheetName and getXSSFBSheetComments. Both refer to the
            // stream last returned by next, so they are called after it.
            XSSFBReader.SheetIterator it = (XSSFBReader.SheetIterator) reader.getSheetsData();
            List<String> names = new ArrayList<>();
            List<String> cells = new ArrayList<>();
            while (it.hasNext()) {
                java.io.InputStream is = it.next();
                names.add(it.getSheetName());
                // Only cells are recorded, as "ref=value" strings. The final false argument asks
                // POI for formula results rather than formula text.
                new XSSFBSheetHandler(is, styles, it.getXSSFBSheetComments(), strings, new SheetContentsHandler() {
                    public void startRow(int rowNum) {
                    }

                    public void endRow(int rowNum) {
                    }

                    public void cell(String ref, String value, XSSFComment comment) {
                        cells.add(ref + "=" + value);
                    }
                }, new org.apache.poi.ss.usermodel.DataFormatter(), false).parse();
            }
            assertEquals(List.of("Data", "Other"), names);
            // The list is given as the message, so a failure shows every cell POI found.
            assertTrue(cells.contains("A1=1.5"), cells.toString());
            assertTrue(cells.contains("B1=a & <b>"), cells.toString());
            // a formula cell is stored with its result
            assertTrue(cells.contains("A3=41.5"), cells.toString());
        }
        BookEngine back = BookEngine.Factory.create();
        // A fresh engine reads the binary bytes. The asserts then cover text, formulas, results
        // and names on both sheets.
        back.readXLSB(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, back.getNumSheets());
        assertEquals("Data", back.getSheetName(0));
        assertEquals(1.5, back.getNumber(0, 0, 0));
        assertEquals("a & <b>", back.getText(0, 1, 1));
        assertEquals("SUM(A1:A2)", back.getFormula(0, 2, 0));
        assertEquals(41.5, back.getNumber(0, 2, 0));
        // a reference to another sheet keeps its sheet
        assertEquals("Data!A1*2", back.getFormula(1, 2, 0));
        // Data!A1 is 1.5, so a result of 3 shows the reference resolved to the right sheet.
        assertEquals(3, back.getNumber(1, 2, 0));
        // and a defined name keeps its range
        assertEquals("SUM(Total)", back.getFormula(0, 3, 0));
        assertEquals(41.5, back.getNumber(0, 3, 0));
    }

    @Test
    void xlsbKeepsFillsBordersAlignmentAndProtection() throws Exception {
        ByteArrayOutputStream src = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFCellStyle style = wb.createCellStyle();
            style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.DASHED);
            // An explicit RGB left border colour, so the binary form must carry RGB and not only
            // indexed colours.
            style.setLeftBorderColor(new org.apache.poi.xssf.usermodel.XSSFColor(new byte[] {(byte) 200, 10, 20}, null));
            style.setAlignment(HorizontalAlignment.CENTER);
            style.setVerticalAlignment(org.apache.poi.ss.usermodel.VerticalAlignment.TOP);
            // A negative rotation, to check that text orientation keeps its sign through the
            // binary form.
            style.setRotation((short) -45);
            style.setLocked(false);
            XSSFCell cell = wb.createSheet("S").createRow(1).createCell(1);
            cell.setCellValue("x");
            cell.setCellStyle(style);
            wb.write(src);
        }
        BookEngine book = BookEngine.Factory.create();
        book.readXLSX(new ByteArrayInputStream(src.toByteArray()));
        // The format read from XLSX is kept for comparison. Colours are then checked against what
        // the reader produced, not against POI's values.
        CellFormat read = book.sheetImpl().getRow(1).getCell(1).getFormat();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.writeXLSB(out);
        BookEngine back = BookEngine.Factory.create();
        back.readXLSB(new ByteArrayInputStream(out.toByteArray()));
        CellFormat format = back.sheetImpl().getRow(1).getCell(1).getFormat();
        assertEquals(1, format.m_nFillPattern);
        // The foreground colour is compared by index with the XLSX-read format, so any mapping
        // into the book's colours is allowed as long as the binary form keeps it.
        assertEquals(read.m_nFGColor.getIndex(), format.m_nFGColor.getIndex());
        assertEquals(1, format.m_border.m_nBottomStyle);
        // In the book's codes, as these asserts expect, dashed is 3, an unset side is 0 and top
        // vertical alignment is 0.
        assertEquals(3, format.m_border.m_nLeftStyle);
        assertEquals(0, format.m_border.m_nTopStyle);
        // Only the RGB parts are compared. The masks drop the top byte.
        assertEquals(read.m_border.m_nLeftColor.getRGB() & 0xFFFFFF, format.m_border.m_nLeftColor.getRGB() & 0xFFFFFF);
        assertEquals(2, format.getHorizontalAlignment());
        assertEquals(0, format.m_eVAlignment);
        // The rotation is kept as the same -45 value.
        assertEquals(-45, format.m_eOrientation);
        assertEquals(false, format.isLocked());
    }

    @Test
    void xlsxKeepsFormControlsThreeDChartsAndFilter() throws Exception {
        WorkBook book = new WorkBook();
        // Column A holds 1, 2, 3 and column B holds 1, 3, 5, giving the charts linked to A1:B3
        // data to show.
        for (int r = 0; r < 3; r++) {
            book.setNumber(r, 0, r + 1);
            book.setNumber(r, 1, 2 * r + 1);
        }
        // The four numbers are left, top, right and bottom, as the getters after reading back
        // show.
        FormControlShape combo = book.addFormControl(3, 1, 5, 2, FormControlShape.CombBox);
        combo.setCellRange("$A$1:$A$3");
        FormControlShape check = book.addFormControl(3, 4, 5, 5, FormControlShape.CheckBox);
        check.setText("Tick me");
        check.setCheckState(1);
        ChartShape bar = book.addChart(6, 1, 11, 12);
        bar.setChartType(ChartShape.Bar);
        // The second argument false sets how the range is read into series. Reading back gives
        // B2:B3 as the first series' Y values.
        bar.setLinkRange("Sheet1!$A$1:$B$3", false);
        bar.set3Dimensional(true);
        ChartShape pie = book.addChart(12, 1, 17, 12);
        pie.setChartType(ChartShape.Pie);
        pie.setLinkRange("Sheet1!$A$1:$A$3", false);
        pie.set3Dimensional(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.writeXLSX(out);
        WorkBook back = new WorkBook();
        back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
        // Controls are found by type and index among controls of that type, so the first combo box
        // and the first check box are taken separately.
        FormControlShape comboBack = back.getFormControl(FormControlShape.CombBox, 0);
        assertEquals(List.of(3.0, 1.0, 5.0, 2.0),
            List.of(comboBack.getLeft(), comboBack.getTop(), comboBack.getRight(), comboBack.getBottom()));
        FormControlShape checkBack = back.getFormControl(FormControlShape.CheckBox, 0);
        assertEquals("Tick me", checkBack.getText());
        assertEquals(1, checkBack.getCheckState());
        assertEquals(ChartShape.Bar, back.getChart(0).getChartType());
        assertTrue(back.getChart(0).is3Dimensional());
        // After reading, the series formula carries a leading "=" and refers to B2:B3 of the
        // linked A1:B3.
        assertEquals("=Sheet1!$B$2:$B$3", back.getChart(0).getSeriesYValueFormula(0));
        assertEquals(ChartShape.Pie, back.getChart(1).getChartType());
        assertTrue(back.getChart(1).is3Dimensional());
        // saved again, another reader finds them as set
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        // Writing a second time from the read book checks that the reader kept enough for the
        // writer to produce the same shapes.
        back.writeXLSX(again);
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(again.toByteArray()))) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // the controls are in the VML part, though the sheet has no notes
            XmlObject[] shapes = sheet.getVMLDrawing(false).getDocument().getXml()
                .selectChildren("urn:schemas-microsoft-com:vml", "shape");
            // Exactly two VML shapes, one per control. The combo box comes first and the check box
            // second, following the order they were added.
            assertEquals(2, shapes.length);
            CTClientData box = ((CTShape) shapes[1]).getClientDataArray(0);
            assertEquals("Drop", ((CTShape) shapes[0]).getClientDataArray(0).getObjectType().toString());
            assertEquals("Checkbox", box.getObjectType().toString());
            assertEquals(1, box.getCheckedArray(0).intValue());
            List<XSSFChart> charts = sheet.getDrawingPatriarch().getCharts();
            XDDFBar3DChartData bars = (XDDFBar3DChartData) charts.get(0).getChartSeries().get(0);
            // BAR, not COL, means horizontal bars, matching the book's Bar type.
            assertEquals(BarDirection.BAR, bars.getBarDirection());
            // The 3D bar chart must have a series axis element in its plot area, which the cursor
            // looks for among the plot area's children.
            try (XmlCursor cursor = charts.get(0).getCTChart().getPlotArea().newCursor()) {
                assertTrue(cursor.toChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "serAx"));
            }
            assertTrue(charts.get(1).getChartSeries().get(0) instanceof XDDFPie3DChartData);
        }

        // a sheet filtered by another writer keeps its rows hidden as the filter says
        ByteArrayOutputStream src = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sheet = wb.createSheet("S");
            // Values "name", "x", "y", "x", "z" in A1:A5. A filter that keeps "x" leaves rows 2
            // and 4 hidden (zero-based).
            String[] names = {"name", "x", "y", "x", "z"};
            for (int r = 0; r < names.length; r++)
                sheet.createRow(r).createCell(0).setCellValue(names[r]);
            sheet.setAutoFilter(CellRangeAddress.valueOf("A1:A5"));
            // POI has no API for filter criteria here, so the filterColumn element is built by
            // hand with a single "x" value for column 0.
            try (XmlCursor cursor = sheet.getCTWorksheet().getAutoFilter().newCursor()) {
                cursor.toEndToken();
                cursor.beginElement("filterColumn", XSSFRelation.NS_SPREADSHEETML);
                cursor.insertAttributeWithValue("colId", "0");
                cursor.beginElement("filters", XSSFRelation.NS_SPREADSHEETML);
                cursor.beginElement("filter", XSSFRelation.NS_SPREADSHEETML);
                cursor.insertAttributeWithValue("val", "x");
            }
            // The rows the filter hides are also marked hidden, as a writer that applies the
            // filter would save them.
            sheet.getRow(2).setZeroHeight(true);
            sheet.getRow(4).setZeroHeight(true);
            wb.write(src);
        }
        WorkBook filtered = new WorkBook();
        filtered.readXLSX(new ByteArrayInputStream(src.toByteArray()));
        List<Boolean> hidden = new ArrayList<>();
        for (int r = 0; r < 5; r++)
            hidden.add(filtered.isRowHidden(r));
        // The header row and both "x" rows stay visible. The "y" and "z" rows are hidden.
        assertEquals(List.of(false, false, true, false, true), hidden);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        filtered.writeXLSX(saved);
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(saved.toByteArray()))) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // After saving, POI must see the same rows hidden. Row 0, the header, is not checked.
            assertEquals(List.of(false, true, false, true),
                List.of(sheet.getRow(1).getZeroHeight(), sheet.getRow(2).getZeroHeight(), sheet.getRow(3).getZeroHeight(),
                    sheet.getRow(4).getZeroHeight()));
        }
    }

    @Test
    void xlsbKeepsTextInFormulasAndDrawings() throws Exception {
        WorkBook book = new WorkBook();
        book.setNumber(1, 1, 7);
        // Text constants in formulas must survive the binary form's own formula encoding, both in
        // concatenation and as IF branches.
        book.setFormula(0, 0, "\"a\"&\"b\"");
        book.setFormula(0, 1, "IF(B2>5,\"many\",\"few\")");
        // The string holds non-ASCII characters. Its length must read back as 7.
        book.setFormula(0, 2, "LEN(\"h\u00e9llo \u4e2d\")");
        book.setNumber(2, 0, 3);
        book.setNumber(3, 0, 4);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4×4 PNG is enough, because only the picture count is checked.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        book.addPicture(3, 1, 5, 4, png.toByteArray());
        // One chart linked to A3:A4. It comes back as the series formula checked below.
        book.addChart(3, 5, 8, 12).setLinkRange("Sheet1!$A$3:$A$4", false);
        FormControlShape check = book.addFormControl(3, 14, 5, 15, FormControlShape.CheckBox);
        check.setText("Tick me");
        check.setCheckState(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.writeXLSB(out);
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(out.toByteArray()))) {
            // the sheet refers to its drawing and VML parts
            PackagePart sheet = pkg.getPart(PackagingURIHelper.createPartName("/xl/worksheets/sheet1.bin"));
            // The drawing relationship holds the picture and chart. The VML relationship holds the
            // check box.
            assertEquals(1, sheet.getRelationshipsByType(XSSFRelation.DRAWINGS.getRelation()).size());
            assertEquals(1, sheet.getRelationshipsByType(XSSFRelation.VML_DRAWINGS.getRelation()).size());
        }
        WorkBook back = new WorkBook();
        back.readXLSB(new ByteArrayInputStream(out.toByteArray()));
        // The formula text keeps its quotes, and its result reads back as text.
        assertEquals("\"a\"&\"b\"", back.getFormula(0, 0));
        assertEquals("ab", back.getText(0, 0));
        assertEquals("IF(B2>5,\"many\",\"few\")", back.getFormula(0, 1));
        assertEquals("many", back.getText(0, 1));
        // B2 is 7, so IF returns "many". C1's LEN gives 7 as well.
        assertEquals(7, back.getNumber(0, 2));
        assertEquals(1, back.getPictureCount());
        assertEquals(1, back.getChartCount());
        // The chart's linked range must come back with its sheet and absolute markers.
        assertEquals("=Sheet1!$A$3:$A$4", back.getChart(0).getSeriesYValueFormula(0));
        assertEquals("Tick me", back.getFormControl(FormControlShape.CheckBox, 0).getText());
        assertEquals(1, back.getFormControl(FormControlShape.CheckBox, 0).getCheckState());
    }

    @Test
    void xlsxFromAnotherWriterKeepsConditionalFillColours() throws Exception {
        ByteArrayOutputStream src = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheetConditionalFormatting formats = wb.createSheet("S").getSheetConditionalFormatting();
            // Conditional fills set the background colour. The solid rule and the dotted rule show
            // how each pattern's colour is read.
            XSSFConditionalFormattingRule solid = formats.createConditionalFormattingRule("A1>1");
            solid.createPatternFormatting().setFillBackgroundColor(IndexedColors.BRIGHT_GREEN.getIndex());
            solid.getPatternFormatting().setFillPattern(PatternFormatting.SOLID_FOREGROUND);
            XSSFConditionalFormattingRule dots = formats.createConditionalFormattingRule("A1>2");
            dots.createPatternFormatting().setFillBackgroundColor(IndexedColors.RED.getIndex());
            dots.getPatternFormatting().setFillPattern(PatternFormatting.FINE_DOTS);
            // Both rules go on A1:B2 in this order, so rules[0] is the solid one and rules[1] the
            // dotted one.
            formats.addConditionalFormatting(new CellRangeAddress[] {CellRangeAddress.valueOf("A1:B2")}, solid, dots);
            wb.write(src);
        }
        // Both XML parsers must read the rules alike and produce the same file on save.
        for (boolean stax : new boolean[] {true, false}) {
            WorkBook back = new WorkBook();
            back.setXMLStaxMode(stax);
            back.readXLSX(new ByteArrayInputStream(src.toByteArray()));
            // getConditionalFormats returns the rules of the selection, so A1:B2 is selected
            // first.
            back.setSelection(0, 0, 1, 1);
            ConditionFormat[] rules = back.getConditionalFormats();
            // As expected here, a solid rule's colour appears as the pattern foreground in the
            // book, while the dotted rule keeps its colour as the pattern background.
            assertEquals(List.of(0xFF00FF00, 0xFFFF0000),
                List.of(rules[0].getRangeStyle().getPatternFG(), rules[1].getRangeStyle().getPatternBG()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            back.writeXLSX(out);
            try (XSSFWorkbook poi = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
                // On save, the solid rule's colour must go back into the fill's background colour
                // as opaque bright green.
                assertEquals("FF00FF00", ((XSSFColor) poi.getSheetAt(0).getSheetConditionalFormatting()
                    .getConditionalFormattingAt(0).getRule(0).getPatternFormatting().getFillBackgroundColorColor()).getARGBHex());
            }
        }
    }

    @Test
    void conditionalFontColourInAChangedPaletteGoesFromXlsxToXls() throws Exception {
        WorkBook book = new WorkBook();
        // Entry 10 is changed from its default, so a colour taken from it is not one the default
        // palette holds.
        book.setPaletteEntry(10, 0x11, 0x22, 0x33);
        ConditionFormat rule = book.CreateConditionFormat();
        rule.setFormula1("A1>1", 0, 0);
        RangeStyle style = rule.getRangeStyle();
        // Both the font colour and the pattern foreground are taken from the changed entry.
        style.setFontColor(book.getPaletteEntry(10));
        style.setPattern(RangeStyle.PatternSolid);
        style.setPatternFG(book.getPaletteEntry(10));
        rule.setRangeStyle(style);
        // The rule is attached to the book before writing. Editing rule alone would not put it
        // into the file.
        book.setConditionalFormats(new ConditionFormat[] {rule});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.writeXLSX(out);
        // Reading into the same book replaces its contents with what the XLSX held.
        book.readXLSX(new ByteArrayInputStream(out.toByteArray()));
        // reset empties the buffer so the second write does not follow the XLSX bytes.
        out.reset();
        // write and read here are the book's default form, so the colours pass from one format to
        // the other.
        book.write(out);
        book.read(new ByteArrayInputStream(out.toByteArray()));
        style = book.getConditionalFormats()[0].getRangeStyle();
        // Both colours must still be the changed palette RGB, fully opaque, after both round
        // trips.
        assertEquals(List.of(0xFF112233, 0xFF112233), List.of(style.getFontColor(), style.getPatternFG()));
    }

    /** The differential form of a style that defines only what setUp gives it: its count, then each property. */
    byte[] differentialBytes(java.util.function.Consumer<CellStyle> setUp) throws Exception {
        // The styles belong to the engine's book, so the cast reaches its sheet objects.
        Workbook book = (Workbook) engine.getBook();
        // The style is tied to sheet 0 of that book.
        CellStyle style = new CellStyle(book.getSheetImpl(0));
        setUp.accept(style);
        R.DifferentialStyle diff = new R.DifferentialStyle();
        // The differential style is filled from the style passed in, with the book given for
        // context.
        diff.readDifferentialFormat(book, style, diff);
        sheet.RecordDataWriter data = new sheet.RecordDataWriter();
        // The bytes come from the differential writer alone, not from a whole file.
        diff.writeDifferentialFormat(data);
        return data.toByteArray();
    }

    @Test
    void differentialStyleWritesItsHorizontalAlignment() throws Exception {
        byte[] data = differentialBytes(style -> {
            style.setHAlignment(2);
            style.setIsHAlignDefined(true);
        });
        // The exact byte array pins the layout. Any change in order, width or count of the written
        // fields fails here.
        assertArrayEquals(new byte[] {1, 0, 15, 0, 5, 0, 2}, data);
    }

    @Test
    void differentialStyleWritesItsVerticalAlignmentAndReadingOrder() throws Exception {
        byte[] data = differentialBytes(style -> {
            style.setVAlignment(1);
            style.setIsVAlignDefined(true);
            style.setReadingOrder(2);
            style.setIsReadingOrderDefined(true);
        });
        // With two properties defined they appear in a fixed order, vertical alignment before
        // reading order, as this array expects.
        assertArrayEquals(new byte[] {2, 0, 16, 0, 5, 0, 1, 19, 0, 5, 0, 2}, data);
    }

    @Test
    void differentialStyleWritesItsIndent() throws Exception {
        byte[] data = differentialBytes(style -> {
            style.setIndent(3);
            style.setIsIndentDefined(true);
        });
        // The indent takes one more byte than the alignment values in the arrays above. Both
        // lengths are fixed by these arrays.
        assertArrayEquals(new byte[] {1, 0, 18, 0, 6, 0, 3, 0}, data);
    }
}
