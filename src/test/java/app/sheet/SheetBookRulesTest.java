/*
 * These tests run against a fresh engine built before each test, with a license expiry set ahead
 * and the first sheet named "Data". Most tests drive BookEngine and check results through it or
 * through its sheet and book objects. The chart and PDF tests build a separate
 * com.selnotia.WorkBook, and the PDF test reads the exported file back with PdfReader. The
 * header-list test lays out rows through a GridPainter and walks the entries it produced.
 */
package app.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sheet.core.LicenseState;

/**
 * Rules of the book and its sheets: copying a sheet, a chart's series laid out from a range,
 * manual page breaks, how a header list lays out rows (hidden rows left out, a break flagged on
 * the row before it), and printed pages ending at the breaks.
 */
class SheetBookRulesTest {
    BookEngine engine;

    @BeforeEach
    void setUp() throws Exception {
        // The expiry is now plus 30 days, and 30L keeps the product in long arithmetic: 30 days is
        // 2,592,000,000 ms, which is above int's maximum of 2,147,483,647.
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        engine = BookEngine.Factory.create();
        engine.initWorkbook();
        engine.setSheetName(0, "Data");
    }

    @Test
    void copiedSheetHoldsItsOwnCellsAndFormulas() throws Exception {
        engine.setNumber(0, 0, 2);
        engine.setNumber(1, 0, 3);
        engine.setFormula(2, 0, "A1*A2");
        int before = engine.getNumSheets();
        engine.copySheet(0);
        assertEquals(before + 1, engine.getNumSheets());
        // Sheets count from 0 and the count grew by one, so the new sheet sits at index `before`.
        int copy = before;
        // A3 in the copy evaluates A1*A2 = 2*3 = 6.
        assertEquals(6, engine.getNumber(copy, 2, 0));
        assertEquals("A1*A2", engine.getFormula(copy, 2, 0));
        // the copy reads its own cells: a change to the original leaves it alone
        engine.setSheet(0);
        // With A1 on the original set to 10, its A3 becomes 10*3 = 30, while the copy still reads
        // its own A1 of 2 and keeps 6.
        engine.setNumber(0, 0, 10);
        assertEquals(30, engine.getNumber(0, 2, 0));
        assertEquals(6, engine.getNumber(copy, 2, 0));
        // a sheet is found by the name it was given
        engine.setSheetName(copy, "Copy");
        // A4 on Data reads Copy!A3, which is 6, plus 1, giving 7.
        engine.setFormula(3, 0, "Copy!A3+1");
        assertEquals(7, engine.getNumber(0, 3, 0));
    }

    @Test
    void formulaIterationGivesNoCellPositionForARuleFormula() throws Exception {
        engine.setNumber(0, 0, 3);
        engine.setFormula(1, 0, "A1*2");
        engine.setNumber(1, 2, 5);
        engine.setSelection("A1:A2");
        ConditionalRule2 rule = new ConditionalRule2(engine.getBook().getSheet(engine.getSheet()));
        rule.setType(com.selnotia.ConditionFormat.eTypeCell);
        rule.setOperator(com.selnotia.ConditionFormat.eOperatorGreaterThan);
        // The rule on A1:A2 holds the formula "5", which the iterator must also visit.
        rule.setFormula1("5", 0, 0);
        engine.setConditionalFormats(new ConditionalRule2[] {rule});

        // The first item is the cell formula in A2 (row 1, column 0). The next item is the rule's
        // formula, which has a sheet but no cell, so its row and column come back as -1.
        BookFormulaIterator items = new BookFormulaIterator();
        assertTrue(items.first((Workbook) engine.getBook(), false));
        assertEquals(1, items.getRow());
        assertEquals(0, items.getCol());
        assertTrue(items.next());
        assertTrue(items.getCell() == null && items.getSheet() != null);
        assertEquals(-1, items.getRow());
        assertEquals(-1, items.getCol());
    }

    @Test
    void aFormatCopiedToAnotherBookTakesThatBooksFollowedLinkFormat() throws Exception {
        engine.setText(0, 0, "link");
        engine.setText(0, 1, "visited");
        RangeFormat bold = engine.getCellFormat(0, 0, 0, 0);
        bold.setFontBold(true);
        engine.setCellFormat(bold, 0, 0, 0, 0);
        RangeFormat italic = engine.getCellFormat(0, 1, 0, 1);
        italic.setFontItalic(true);
        engine.setCellFormat(italic, 0, 1, 0, 1);
        CellFormat followed = engine.sheetImpl().getCell(0, 1).getFormat();
        // The italic format of B1 is assigned directly as A1's followed-link format, so copying A1
        // also has to carry that linked format.
        engine.sheetImpl().getCell(0, 0).getFormat().m_hyperlinkFollowedFormat = followed;

        BookEngine other = BookEngine.Factory.create();
        other.initWorkbook();
        engine.copyRange(0, 0, 0, 0, other, 0, 0, 0, 0);
        CellFormat copied = other.sheetImpl().getCell(0, 0).getFormat().m_hyperlinkFollowedFormat;
        // In the other book the followed-link format is a separate object, is registered in that
        // book's format table, and still has the italic font.
        assertTrue(copied != followed);
        assertTrue(other.bookImpl().m_formats.find(copied) >= 0);
        assertTrue(copied.getFont().getItalic());
    }

    @Test
    void chartSeriesFollowTheLinkedRange() throws Exception {
        com.selnotia.WorkBook book = new com.selnotia.WorkBook();
        book.setText(0, 1, "North");
        book.setText(0, 2, "South");
        book.setText(1, 0, "Q1");
        book.setText(2, 0, "Q2");
        book.setNumber(1, 1, 10);
        book.setNumber(2, 1, 20);
        book.setNumber(1, 2, 30);
        book.setNumber(2, 2, 40);
        com.selnotia.ChartShape chart = book.addChart(3, 3, 8, 15);
        // With A1:C3 linked and false passed, series run by columns: B and C become series 0 and
        // 1, and rows 2 to 3 are the categories.
        chart.setLinkRange("Sheet1!$A$1:$C$3", false);
        // series by columns: the first row names them, the first column holds the categories
        assertEquals("=Sheet1!$A$2:$A$3", chart.getCategoryFormula());
        assertEquals("=Sheet1!$B$1", chart.getSeriesName(0));
        assertEquals("=Sheet1!$C$2:$C$3", chart.getSeriesYValueFormula(1));
        chart.addSeries();
        // The formula is given without "=" and reads back with one.
        chart.setSeriesYValueFormula(2, "Sheet1!$B$2:$C$2");
        assertEquals("=Sheet1!$B$2:$C$2", chart.getSeriesYValueFormula(2));
        chart.removeSeries(2);
        // After removal, index 2 no longer exists, so reading it throws.
        assertThrows(Exception.class, () -> chart.getSeriesYValueFormula(2));
        // the book with its chart is saved
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        book.write(out);
        assertTrue(out.size() > 0);
    }

    @Test
    void pageBreaksAreSetFoundAndRemoved() throws Exception {
        engine.addRowPageBreak(20);
        // Breaks are added out of order and row 5 is added twice. Lookups still return them in row
        // order: from 0 the next break is 5, and from 6 it is 20.
        engine.addRowPageBreak(5);
        engine.addRowPageBreak(5);
        assertEquals(5, engine.getNextRowPageBreak(0));
        assertEquals(20, engine.getNextRowPageBreak(6));
        // A single removal clears row 5 even though it was added twice, so duplicates are not kept
        // as separate breaks.
        engine.removeRowPageBreak(5);
        assertEquals(20, engine.getNextRowPageBreak(0));
        engine.removeRowPageBreak(20);
        // -1 means no break is left past the row given.
        assertEquals(-1, engine.getNextRowPageBreak(0));
    }

    @Test
    void printedPagesEndAtPageBreaks() throws Exception {
        com.selnotia.WorkBook book = new com.selnotia.WorkBook();
        // Column A holds the values 0 to 29 in rows 0 to 29.
        for (int r = 0; r < 30; r++)
            book.setNumber(r, 0, r);
        java.io.File pdf = java.io.File.createTempFile("pages", ".pdf");
        try {
            book.exportPDF(pdf.getPath(), null, true);
            // Without breaks, all 30 rows fit on one page.
            assertEquals(1, new com.lowagie.text.pdf.PdfReader(pdf.getPath()).getNumberOfPages());
            // Breaks at rows 10 and 20 start new pages, giving rows 0–9, 10–19 and 20–29, which is
            // 3 pages.
            book.addRowPageBreak(10);
            book.addRowPageBreak(20);
            book.exportPDF(pdf.getPath(), null, true);
            com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf.getPath());
            assertEquals(3, reader.getNumberOfPages());
            // each page prints its own rows: the second holds the values 10 to 19
            String page2 = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(2).trim();
            // Splitting on runs of whitespace yields one token per printed value, so page 2 gives
            // ten tokens.
            String[] values = page2.split("\\s+");
            assertEquals(10, values.length);
            assertEquals("10", values[0]);
            assertEquals("19", values[9]);
        } finally {
            // The temporary file is deleted in finally, so it is removed even when an assertion
            // fails.
            pdf.delete();
        }
    }

    @Test
    void headerListLaysOutVisibleRowsWithBreaks() throws Exception {
        Sheet sheet = engine.sheetImpl();
        // Hidden row 2 should get no entry, and the break at row 5 should be flagged on row 4.
        engine.setRowHidden(2, true);
        engine.addRowPageBreak(5);
        GridPainter painter = new GridPainter();
        painter.init(sheet, null, null, null, false, false);
        painter.setClipBounds(0, 0, 4000, 4000);
        painter.prepare(127);
        HeaderList rows = painter.m_rowList;
        List<Integer> laidOut = new ArrayList<>();
        int breakAfter = -1;
        // The loop stops at the entry count or at the first entry whose row index is 8 or more.
        for (int i = 0; i < rows.pageIndexCount && rows.pages[i].index < 8; i++) {
            HeaderEntry e = rows.pages[i];
            laidOut.add(e.index);
            if (e.breakAfter)
                breakAfter = e.index;
            assertTrue(e.getSize() > 0);
            // Entries are contiguous: each one starts one unit past the end of the previous entry.
            if (i > 0)
                assertEquals(rows.pages[i - 1].end + 1, e.start);
        }
        assertEquals(List.of(0, 1, 3, 4, 5, 6, 7), laidOut);
        assertEquals(4, breakAfter);
        // a point inside the fourth laid-out row finds row 3
        CellPosition cell = new CellPosition();
        // pages[2] holds row 3, because rows 0 and 1 take the first two entries and hidden row 2
        // takes none.
        HeaderEntry fourth = rows.pages[2];
        assertTrue(rows.findPageAt(fourth.start + 1, cell, false));
        assertEquals(3, cell.row);
        // A point beyond the last entry's end matches no row.
        assertFalse(rows.findPageAt(rows.maxEnd + 10, cell, false));
    }
}
