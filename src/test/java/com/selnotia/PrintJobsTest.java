/*
 * Prints a sheet's page setup to PDF in memory, through exportPDF or a PdfPrinterJob, then reads
 * the bytes back with PdfReader. Assertions work at three levels: the page count and page sizes in
 * points, the words pulled from each page in reading order, and positions or font names matched by
 * regex in the raw content stream. The book() helper fills 80 rows in columns A and I, enough that
 * the default layout needs several pages. Each test builds its own book, so no state passes
 * between tests apart from the licence expiry set before each one.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.sheet.SheetPrintSettings;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.print.PrinterException;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sheet.core.LicenseState;

/**
 * The page setup of a sheet as printed to PDF: print area and titles, header and footer codes,
 * paper, orientation and margins, scale and fit to pages, headings and grid lines, centring and
 * the order of the pages.
 */
class PrintJobsTest {

    @BeforeEach
    void setUp() {
        // 30 days in milliseconds is 2,592,000,000, which is more than Integer.MAX_VALUE, so the
        // 30L literal keeps the product in long arithmetic.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    /** A sheet with "a0".."a79" in column A and "i0".."i79" in column I. */
    private static WorkBook book() throws Exception {
        WorkBook book = new WorkBook();
        for (int r = 0; r < 80; r++) {
            book.setText(r, 0, "a" + r);
            book.setText(r, 8, "i" + r);
        }
        return book;
    }

    private static PdfReader print(WorkBook book) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The second argument is null in every call here, and true prints only the current sheet,
        // in contrast to the whole-book export further down.
        book.exportPDF(out, null, true);
        return new PdfReader(out.toByteArray());
    }

    private static List<String> words(PdfReader reader, int page) throws Exception {
        // Header and footer text counts as words too, and an empty page yields a single empty
        // string.
        return Arrays.asList(new PdfTextExtractor(reader).getTextFromPage(page).trim().split("\\s+"));
    }

    /** The text matrix's x and y of the first cell text "a0" on page 1. */
    private static double[] positionOfA0(PdfReader reader) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the content stream's operators survive intact
        // for the regex. The pattern takes the last Tm before the (a0)Tj show operator, and its
        // two captured numbers are the x and y of that text matrix.
        String content = new String(reader.getPageContent(1), "ISO-8859-1");
        Matcher m = Pattern.compile("(-?[\\d.]+) (-?[\\d.]+) Tm[^()]*\\(a0\\)Tj").matcher(content);
        assertTrue(m.find());
        return new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)) };
    }

    @Test
    void printAreaAndTitlesChooseTheCellsOfEachPage() throws Exception {
        WorkBook book = book();
        book.setPrintArea("A1:A80");
        book.setPrintTitles("$1:$1");
        // The break before zero-based row 40 ends page 1 at a39, so page 1 holds 40 words and page
        // 2 holds the title a0 followed by a40 to a79, 41 words.
        book.addRowPageBreak(40);
        PdfReader reader = print(book);
        assertEquals(2, reader.getNumberOfPages());
        List<String> first = words(reader, 1), second = words(reader, 2);
        assertEquals(40, first.size());
        assertEquals("a39", first.get(39));
        // the title row comes first on the next page, then the rows after the break
        assertEquals("a0", second.get(0));
        assertEquals("a40", second.get(1));
        assertEquals("a79", second.get(second.size() - 1));
        // column I lies outside the print area
        assertFalse(first.contains("i0") || second.contains("i40"));
    }

    @Test
    void headerAndFooterCodesAreReplacedOnEachPage() throws Exception {
        WorkBook book = book();
        book.setSheetName(0, "Sales");
        book.setPrintArea("A1:A80");
        book.addRowPageBreak(40);
        // &L, &C and &R open the left, centre and right sections; &P is the page number, &N the
        // page count, &A the sheet name, &D the date and && a literal ampersand.
        book.setPrintHeader("&LPage &P of &N&RSheet &A");
        book.setPrintFooter("&CR&&D &D");
        PdfReader reader = print(book);
        // Only the year is checked, which avoids depending on the date format.
        String year = Integer.toString(java.time.LocalDate.now().getYear());
        for (int page = 1; page <= 2; page++) {
            String text = new PdfTextExtractor(reader).getTextFromPage(page);
            assertTrue(text.contains("Page " + page + " of 2"), text);
            assertTrue(text.contains("Sheet Sales"), text);
            assertTrue(text.contains("R&D"), text);
            assertTrue(text.contains(year), text);
        }
        // numbering from a given first page
        book.setPrintAutoPageNumbering(false);
        // With automatic numbering off and a first page of 5, the second page prints as page 6.
        book.setPrintStartPageNumber(5);
        reader = print(book);
        assertTrue(new PdfTextExtractor(reader).getTextFromPage(2).contains("Page 6 of"));
    }

    @Test
    void headerSectionsStyleTheirOwnTextAndAClearedHeaderIsCopied() throws Exception {
        WorkBook book = new WorkBook();
        book.setText(0, 0, "x");
        // bold in the left section does not make the centre's bold code switch bold off
        book.setPrintHeader("&L&Bleft&C&Bcenter");
        PdfReader reader = print(book);
        assertEquals("/Helvetica-Bold", baseFontOf(reader, "left"));
        assertEquals("/Helvetica-Bold", baseFontOf(reader, "center"));

        // Null clears both codes, and the copied sheet must print without failing on them: page 1
        // then holds only the cell text.
        book.setPrintHeader(null);
        book.setPrintFooter(null);
        book.copySheet(0);
        assertEquals(2, book.getNumSheets());
        assertEquals(List.of("x"), words(print(book), 1));
    }

    /** The base font name of the font that prints the given text on page 1. */
    private static String baseFontOf(PdfReader reader, String text) throws Exception {
        String content = new String(reader.getPageContent(1), "ISO-8859-1");
        // The font operand before Tf is a resource name such as F1, which is looked up in the
        // page's /Font dictionary to reach its /BaseFont.
        Matcher m = Pattern.compile("/(\\S+) [\\d.]+ Tf[^()/]*\\(" + text + "\\)Tj").matcher(content);
        assertTrue(m.find(), content);
        PdfDictionary fonts = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
        return fonts.getAsDict(new PdfName(m.group(1))).get(PdfName.BASEFONT).toString();
    }

    @Test
    void paperOrientationAndMarginsShapeThePage() throws Exception {
        WorkBook book = new WorkBook();
        book.setText(0, 0, "a0");
        book.setText(0, 3, "d0");
        PdfReader reader = print(book);
        // The default paper is letter, 612 by 792 points.
        assertEquals(612, reader.getPageSize(1).getWidth(), 0.5);
        assertEquals(792, reader.getPageSize(1).getHeight(), 0.5);
        assertEquals(1, reader.getNumberOfPages());
        double[] plain = positionOfA0(reader);

        book.setPrintLandscape(true);
        reader = print(book);
        assertEquals(792, reader.getPageSize(1).getWidth(), 0.5);
        assertEquals(612, reader.getPageSize(1).getHeight(), 0.5);
        // a printer job gets the same turned page
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The view-less print path must apply the sheet's landscape setting to the job's pages as
        // well.
        book.print(new PdfPrinterJob(printed, new FontConfig(), null), null);
        reader = new PdfReader(printed.toByteArray());
        assertEquals(792, reader.getPageSize(1).getWidth(), 0.5);
        assertEquals(612, reader.getPageSize(1).getHeight(), 0.5);
        assertEquals(List.of("a0", "d0"), words(reader, 1));

        book.setPrintLandscape(false);
        book.setPrintPaperSize((short) 9); // A4
        reader = print(book);
        assertEquals(595, reader.getPageSize(1).getWidth(), 1);
        assertEquals(842, reader.getPageSize(1).getHeight(), 1);

        // wide margins leave room for fewer columns: column D moves to a page of its own
        book.setPrintPaperSize((short) 1); // letter
        book.setPrintLeftMargin(3);
        book.setPrintRightMargin(3);
        book.setPrintTopMargin(2);
        reader = print(book);
        assertEquals(2, reader.getNumberOfPages());
        assertEquals(List.of("d0"), words(reader, 2));
        double[] moved = positionOfA0(reader);
        // Margins are in inches. The left margin of 3 inches is 216 points, and the expression
        // holds if the default left margin is 0.75 inch, a shift of 216 minus 54, or 162 points.
        // The top margin of 2 inches moves a0 down 72 points from a default of 1 inch.
        assertEquals(3 * 72, moved[0] - plain[0] + 0.75 * 72, 2);
        assertEquals(72, plain[1] - moved[1], 2);

        // printing the whole book, each sheet's pages take that sheet's orientation
        book.insertSheets(1, 1);
        book.setSheet(1);
        book.setText(0, 0, "wide");
        book.setPrintLandscape(true);
        book.setSheet(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.exportPDF(out, null, false);
        reader = new PdfReader(out.toByteArray());
        // Sheet 0 still prints two portrait pages because of the wide margins, and the landscape
        // sheet adds a third page, so page 2 is upright and page 3 is turned.
        assertEquals(3, reader.getNumberOfPages());
        assertEquals(792, reader.getPageSize(2).getHeight(), 0.5);
        assertEquals(List.of("wide"), words(reader, 3));
        assertEquals(792, reader.getPageSize(3).getWidth(), 0.5);
    }

    @Test
    void cellsPastColumnIVAndRow65536ArePrinted() throws Exception {
        WorkBook book = new WorkBook();
        // Column index 300 and row index 70000 lie beyond the .xls limits of IV and 65536 rows; KO
        // is the column at zero-based index 300.
        book.setText(5, 300, "far");
        PdfReader reader = print(book);
        // Column 300 lies far right, so its text is expected on the last page.
        assertEquals(List.of("far"), words(reader, reader.getNumberOfPages()));

        book.setText(70000, 300, "deep");
        book.setPrintArea("KO70000:KO70001");
        reader = print(book);
        assertEquals(1, reader.getNumberOfPages());
        assertEquals(List.of("deep"), words(reader, 1));
    }

    @Test
    void scaleAndFitToPagesShrinkTheSheet() throws Exception {
        WorkBook book = book();
        // The exact count depends on the default row heights and column widths; only that it
        // exceeds one matters.
        int full = print(book).getNumberOfPages();
        assertTrue(full > 1);

        book.setPrintScale(50);
        PdfReader reader = print(book);
        assertTrue(reader.getNumberOfPages() < full);
        assertTrue(words(reader, 1).contains("i0"));

        book.setPrintScale(100);
        book.setPrintScaleFitToPage(true);
        book.setPrintScaleFitHPages(1);
        book.setPrintScaleFitVPages(1);
        reader = print(book);
        assertEquals(1, reader.getNumberOfPages());
        List<String> page = words(reader, 1);
        assertTrue(page.containsAll(List.of("a0", "i0", "a79", "i79")));
    }

    @Test
    void headingsAndGridLinesArePrintedWhenAsked() throws Exception {
        WorkBook book = new WorkBook();
        book.setText(0, 0, "a0");
        book.setText(2, 1, "b2");
        PdfReader reader = print(book);
        assertEquals(List.of("a0", "b2"), words(reader, 1));
        // Grid lines add drawing operators but no text, so the content grows while the words stay
        // the same.
        int plainContent = reader.getPageContent(1).length;

        book.setPrintRowColHeading(true);
        List<String> page = words(print(book), 1);
        // column letters across the top and row numbers down the side
        assertTrue(page.containsAll(List.of("A", "B", "1", "2", "3", "a0", "b2")), page.toString());

        book.setPrintRowColHeading(false);
        book.setPrintGridLines(true);
        reader = print(book);
        assertEquals(List.of("a0", "b2"), words(reader, 1));
        assertTrue(reader.getPageContent(1).length > plainContent);
    }

    @Test
    void centringMovesThePrintedRangeToTheMiddle() throws Exception {
        WorkBook book = new WorkBook();
        book.setText(0, 0, "a0");
        double[] plain = positionOfA0(print(book));
        book.setPrintHCenter(true);
        double[] across = positionOfA0(print(book));
        assertTrue(across[0] > plain[0] + 100);
        assertEquals(plain[1], across[1], 0.5);
        book.setPrintVCenter(true);
        double[] both = positionOfA0(print(book));
        assertEquals(across[0], both[0], 0.5);
        // half way down the 792 point page
        assertEquals(396, both[1], 30);
    }

    @Test
    void viewPrintsItsSheetThroughTheJobItIsGiven() throws Exception {
        SpreadsheetView view = new SpreadsheetView();
        for (int r = 0; r < 60; r++)
            view.m_bookModel.setText(r, 0, "a" + r);
        view.m_bookModel.addRowPageBreak(30);
        view.m_bookModel.setPrintHeader("&CPage &P of &N");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        view.filePrint(false, new PdfPrinterJob(out, new FontConfig(), null), null);
        PdfReader reader = new PdfReader(out.toByteArray());
        assertEquals(2, reader.getNumberOfPages());
        // Page 2 starts with the four header words, so a30 to a59 sit at indexes 4 to 33, and a59
        // is at index 33.
        assertEquals(List.of("Page", "2", "of", "2", "a30"), words(reader, 2).subList(0, 5));
        assertEquals("a59", words(reader, 2).get(33));
    }

    @Test
    void pageRangeFromTheMiddlePrintsEveryChosenPage() throws Exception {
        SpreadsheetView view = new SpreadsheetView();
        for (int r = 0; r < 60; r++)
            view.m_bookModel.setText(r, 0, "a" + r);
        view.m_bookModel.addRowPageBreak(20);
        view.m_bookModel.addRowPageBreak(40);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Breaks at rows 20 and 40 give three pages that start at a0, a20 and a40.
        SheetPrintSettings settings = new SheetPrintSettings(view, new PdfPrinterJob(out, new FontConfig(), null), 0);
        // the second and third of three pages, counted from 0
        settings.setStartPage(1);
        settings.setEndPage(2);
        settings.filePrint(null);
        PdfReader reader = new PdfReader(out.toByteArray());
        assertEquals(2, reader.getNumberOfPages());
        assertEquals("a20", words(reader, 1).get(0));
        assertEquals("a40", words(reader, 2).get(0));
        // given last page first, the range prints backwards and keeps its page numbers
        view.m_bookModel.setPrintHeader("&CP&P");
        // reset() empties the shared stream so that the second PDF does not follow the first in
        // the same bytes.
        out.reset();
        settings.setStartPage(2);
        settings.setEndPage(1);
        settings.filePrint(null);
        reader = new PdfReader(out.toByteArray());
        // The pages are printed from the last to the first, but each keeps the page number it has
        // in the sheet.
        assertEquals(Arrays.asList("P2", "a40"), words(reader, 1).subList(0, 2));
        assertEquals(Arrays.asList("P1", "a20"), words(reader, 2).subList(0, 2));
    }

    @Test
    void chartSheetPrintsItsChartOnOnePage() throws Exception {
        WorkBook book = new WorkBook();
        book.setText(0, 0, "North");
        book.setNumber(1, 0, 10);
        book.setNumber(2, 0, 20);
        book.insertSheets(1, 1);
        // The chart reads the label North and the values 10 and 20 from A1:A3 on the first sheet.
        book.addChartSheet(1).setLinkRange("Sheet1!$A$1:$A$3", false);
        book.setSheet(1);
        PdfReader reader = print(book);
        assertEquals(1, reader.getNumberOfPages());
        // the value axis is labelled up to the largest value
        assertTrue(words(reader, 1).containsAll(List.of("0", "10", "20")), words(reader, 1).toString());
    }

    @Test
    void printOrderRunsDownThenAcrossOrAcrossThenDown() throws Exception {
        WorkBook book = book();
        book.addRowPageBreak(40);
        // The breaks at row 40 and column 4 cut the sheet into four quarters. In the default order
        // pages run down a column of pages first, so page 2 starts at a40 and page 3 at i0.
        book.addColPageBreak(4);
        PdfReader reader = print(book);
        assertEquals(4, reader.getNumberOfPages());
        assertEquals("a40", words(reader, 2).get(0));
        assertEquals("i0", words(reader, 3).get(0));

        book.setPrintLeftToRight(true);
        reader = print(book);
        assertEquals("i0", words(reader, 2).get(0));
        assertEquals("a40", words(reader, 3).get(0));
        assertEquals("i40", words(reader, 4).get(0));
    }

    @Test
    void failedPrintLeavesTheBookFreeForOtherThreads() throws Exception {
        WorkBook book = book();
        // print() fails at once, and book.print must pass the error on and still release the book.
        PdfPrinterJob failing = new PdfPrinterJob(new ByteArrayOutputStream(), new FontConfig(), null) {
            @Override
            public void print() throws PrinterException {
                throw new PrinterException("No print service found.");
            }
        };
        assertThrows(Exception.class, () -> book.print(failing, null));
        // another thread can change the book afterwards
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> book.setNumber(0, 1, 5));
        assertEquals(5, book.getNumber(0, 1));
    }
}
