/*
 * Formula behaviour is tested against the engine directly. setUp gives each test a fresh
 * BookEngine, with the licence moved ahead, and keeps its first sheet. put enters values, while
 * num, text, logical and error evaluate a formula in the scratch cell J10 at (9, 9), which each
 * call overwrites, so test data stays elsewhere. Several tests push a book through .xls, .xlsx or
 * .xlsb and check formula text and results on the read-back engines. The last test drives an
 * aggregate function object by hand.
 */
package formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.sheet.BookEngine;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import app.sheet.Workbook;
import com.selnotia.WorkBook;
import sheet.core.CellValue;
import sheet.core.LicenseState;
import sheet.core.MutableText;
import sheet.core.SharedContext;

/**
 * Formulas entered in cells: the text they print back, how operators bind, the results of the
 * function families, error values, and references kept right when cells are copied and rows are
 * inserted or deleted. Rows and columns are counted from 0.
 */
class FormulaRulesTest {
    /**
     * All three fields are replaced by setUp for every test, so no book state carries from one
     * test to the next.
     */
    BookEngine engine;
    Workbook book;
    Sheet sheet;

    @BeforeEach
    void setUp() throws Exception {
        LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        engine = BookEngine.Factory.create();
        engine.initWorkbook();
        book = (Workbook) engine.book();
        sheet = book.getSheetImpl(0);
    }

    void put(int row, int col, double value) throws Exception {
        sheet.setNumber(row, col, value);
    }

    void put(int row, int col, String text) throws Exception {
        sheet.setText(row, col, text);
    }

    String formulaAt(int row, int col) throws Exception {
        // getFormula may return the text with a leading "=". That sign is cut so tests compare the
        // bare formula as entered.
        String f = sheet.getFormula(row, col);
        return f.startsWith("=") ? f.substring(1) : f;
    }

    double num(String formula) throws Exception {
        sheet.setFormula(9, 9, formula);
        return sheet.getNumber(9, 9);
    }

    String text(String formula) throws Exception {
        sheet.setFormula(9, 9, formula);
        return sheet.getText(9, 9);
    }

    /** The result of the formula as a logical; it must be one. */
    boolean logical(String formula) throws Exception {
        sheet.setFormula(9, 9, formula);
        // getNumber is called first so the formula has been evaluated before the cell is examined.
        // A result that is not a logical fails the test, with the formula as the message.
        sheet.getNumber(9, 9);
        SheetCell cell = sheet.getCell(9, 9);
        assertTrue(cell.isLogical(), formula);
        return cell.getLogical();
    }

    /** The error code of a cell: 1 #NULL!, 2 #DIV/0!, 3 #VALUE!, 4 #REF!, 5 #NAME?, 6 #NUM!, 7 #N/A. */
    int errorAt(int row, int col) throws Exception {
        sheet.getNumber(row, col);
        SheetCell cell = sheet.getCell(row, col);
        // An empty cell, or one without an error, gives 0, which matches no error code.
        return cell != null && cell.isError() ? cell.getError() : 0;
    }

    int error(String formula) throws Exception {
        sheet.setFormula(9, 9, formula);
        return errorAt(9, 9);
    }

    @Test
    void formulasPrintBackAsEntered() throws Exception {
        String[] formulas = {
            "SUM(A1:B2)*2", "$A$1+A$2+$B3", "IF(A1>0,\"pos\",\"neg\")", "-A1^2", "(A1+B1)*C1",
            "AVERAGE(A1:A3,C1)", "CHOOSE(2,A1,B1,C1)", "A1&\"x\"", "{1,2;3,4}"
        };
        for (int i = 0; i < formulas.length; i++) {
            // Each formula replaces the last one in F1. It must print back unchanged, keeping the
            // $ markers, string literals, unary minus and array constant.
            sheet.setFormula(0, 5, formulas[i]);
            assertEquals(formulas[i], formulaAt(0, 5));
        }
        // Rates names A1:A3, which is then filled with 1, 2 and 4. SUM(Rates) prints as the name
        // and gives 7.
        book.setDefinedName("Rates", "Sheet1!$A$1:$A$3", 0, 0);
        put(0, 0, 1);
        put(1, 0, 2);
        put(2, 0, 4);
        sheet.setFormula(0, 6, "SUM(Rates)");
        assertEquals("SUM(Rates)", formulaAt(0, 6));
        assertEquals(7, sheet.getNumber(0, 6), 0);
    }

    @Test
    void redefinedNamesRecalculateTheirFormulas() throws Exception {
        for (int i = 0; i < 5; i++)
            put(i, 0, i + 1);
        book.setDefinedName("Total", "Sheet1!$A$1:$A$5", 0, 0);
        book.setDefinedName("K", "2", 0, 0);
        sheet.setFormula(0, 3, "SUM(Total)");
        sheet.setFormula(1, 3, "K*10");
        assertEquals(15, sheet.getNumber(0, 3), 0);
        assertEquals(20, sheet.getNumber(1, 3), 0);
        // Redefining the names, with no recalc call, must update the dependent cells. The sum
        // becomes 1 + 2 = 3 and K*10 becomes 3 * 10 = 30, against 15 and 20 before.
        book.setDefinedName("Total", "Sheet1!$A$1:$A$2", 0, 0);
        book.setDefinedName("K", "3", 0, 0);
        assertEquals(3, sheet.getNumber(0, 3), 0);
        assertEquals(30, sheet.getNumber(1, 3), 0);
    }

    @Test
    void operatorsBindByPrecedence() throws Exception {
        assertEquals(14, num("2+3*4"), 0);
        assertEquals(20, num("(2+3)*4"), 0);
        assertEquals(5, num("10-2-3"), 0);
        // Powers chain from the left: (2^3)^2 = 64, not 2^(3^2) = 512.
        assertEquals(64, num("2^3^2"), 0);
        // unary minus binds before the power
        assertEquals(4, num("-2^2"), 0);
        assertEquals(-3, num("-(1+2)"), 0);
        assertEquals(0.05, num("5%"), 1e-15);
        // & binds looser than +, so 1+2 is done first and "3"&"3" gives the text "33".
        assertEquals("33", text("1+2&3"));
        assertTrue(logical("1+1=2"));
    }

    @Test
    void functionFamiliesGiveTheirResults() throws Exception {
        // Column A holds 3, 1, 4, 1, 5, and B1:B3 hold three words of 5, 6 and 6 letters.
        put(0, 0, 3);
        put(1, 0, 1);
        put(2, 0, 4);
        put(3, 0, 1);
        put(4, 0, 5);
        put(0, 1, "apple");
        put(1, 1, "banana");
        put(2, 1, "cherry");
        // mathematics
        assertEquals(2.35, num("ROUND(2.345,2)"), 1e-12);
        // ROUND is compared with a tolerance because 2.345 has no exact binary form. MOD takes the
        // divisor's sign, so -3 mod 2 = 1, and INT rounds down, so -1.5 becomes -2.
        assertEquals(1, num("MOD(-3,2)"), 0);
        assertEquals(-2, num("INT(-1.5)"), 0);
        assertEquals(3, num("SQRT(9)"), 0);
        assertEquals(14, num("SUM(A1:A5)"), 0);
        // statistics
        assertEquals(2.8, num("AVERAGE(A1:A5)"), 1e-12);
        // The mean is 14 / 5 = 2.8. The squared deviations sum to 12.8, so the sample variance is
        // 12.8 / 4 = 3.2. Sorted, the values are 1, 1, 3, 4, 5, so the median is 3. COUNT skips
        // the text in B1, and COUNTA counts 5 numbers plus 3 texts.
        assertEquals(3, num("MEDIAN(A1:A5)"), 0);
        assertEquals(4, num("LARGE(A1:A5,2)"), 0);
        assertEquals(1, num("SMALL(A1:A5,2)"), 0);
        assertEquals(Math.sqrt(3.2), num("STDEV(A1:A5)"), 1e-12);
        assertEquals(5, num("COUNT(A1:A5,B1)"), 0);
        assertEquals(8, num("COUNTA(A1:B5)"), 0);
        // text
        assertEquals("app", text("LEFT(B1,3)"));
        assertEquals("nan", text("MID(B2,3,3)"));
        assertEquals(6, num("LEN(B3)"), 0);
        assertEquals("APPLE-pie", text("CONCATENATE(UPPER(B1),\"-pie\")"));
        assertEquals("b_n_n_", text("SUBSTITUTE(\"banana\",\"a\",\"_\")"));
        assertEquals(3, num("FIND(\"n\",\"banana\")"), 0);
        // date and time
        assertEquals(43890, num("DATE(2020,2,29)"), 0);
        // 43890 is the serial of 2020-02-29, a Saturday, which WEEKDAY's default numbering (Sunday
        // = 1) gives as 7. TIME(18,0,0) is three quarters of a day.
        assertEquals(2020, num("YEAR(43890)"), 0);
        assertEquals(29, num("DAY(DATE(2020,2,29))"), 0);
        assertEquals(7, num("WEEKDAY(43890)"), 0);
        assertEquals(0.75, num("TIME(18,0,0)"), 1e-12);
        // lookup
        assertEquals(4, num("VLOOKUP(3,A1:A5,1,FALSE)+1"), 0);
        // VLOOKUP finds the exact 3, so 3 + 1 = 4, and INDEX(A1:A5,3) is the third value, 4.
        assertEquals(3, num("MATCH(\"cherry\",B1:B3,0)"), 0);
        assertEquals(4, num("INDEX(A1:A5,3)"), 0);
        assertEquals("banana", text("INDEX(B1:B3,2)"));
        // logical
        assertEquals("yes", text("IF(AND(A1>2,OR(A2>5,A3=4)),\"yes\",\"no\")"));
        // A1=3 > 2 and A3=4, so AND holds. IF(A2>5,1) has no false branch and gives the logical
        // FALSE.
        assertFalse(logical("IF(A2>5,1)"));
        assertTrue(logical("NOT(A2>5)"));
        // the conditional sums and counts
        assertEquals(12, num("SUMIF(A1:A5,\">2\")"), 0);
        // The values above 2 are 3, 4 and 5, which sum to 12, and the value 1 appears twice.
        assertEquals(2, num("COUNTIF(A1:A5,1)"), 0);
        // database
        put(0, 3, "Kind");
        put(0, 4, "Qty");
        put(1, 3, "a");
        put(1, 4, 2);
        put(2, 3, "b");
        put(2, 4, 3);
        put(3, 3, "a");
        put(3, 4, 5);
        put(0, 6, "Kind");
        put(1, 6, "a");
        // The criteria block G1:G2 asks for Kind "a", which selects the rows with Qty 2 and 5.
        // DSUM gives 7, and DCOUNT on field 2, the Qty column, counts 2.
        assertEquals(7, num("DSUM(D1:E4,\"Qty\",G1:G2)"), 0);
        assertEquals(2, num("DCOUNT(D1:E4,2,G1:G2)"), 0);
    }

    @Test
    void dateFinanceAndMultiCriteriaFunctionsTakeAllTheirArguments() throws Exception {
        // 2020-03-01 is a Sunday; the 2nd and 3rd are holidays, listed above an empty cell
        put(0, 2, 43892);
        put(1, 2, 43893);
        // From 43891 to 43904 (1 to 14 March) there are 10 weekdays; less the 2 holidays, that
        // leaves 8.
        assertEquals(8, num("NETWORKDAYS(43891,43904,C1:C3)"), 0);
        // Counting 5 working days from the 1st, skipping the 2nd and 3rd, lands on 4, 5, 6, 9 and
        // 10 March, serial 43900. With only the 2nd given, as date text, the 9th (43899) is the
        // fifth.
        assertEquals(43900, num("WORKDAY(43891,5,C1:C3)"), 0);
        assertEquals(43899, num("WORKDAY(43891,5,\"2020-03-02\")"), 0);
        // 12% compounded quarterly is 3% a quarter, so EFFECT = 1.03^4 − 1. NOMINAL goes the other
        // way: 4 × (1.12^(1/4) − 1).
        assertEquals(Math.pow(1.03, 4) - 1, num("EFFECT(0.12,4)"), 1e-12);
        assertEquals(4 * (Math.pow(1.12, 0.25) - 1), num("NOMINAL(0.12,4)"), 1e-12);
        // each element of an array criterion gets its own count or average
        String[] kinds = {"a", "b", "b", "c"};
        for (int i = 0; i < 4; i++) {
            put(i, 0, kinds[i]);
            put(i, 1, 2 * (i + 1));
        }
        // With a, b, b, c beside 2, 4, 6, 8, the counts {1, 2} weighted by {1, 10} give 21. The
        // averages {2, 5} give 52, and the sums {2, 10} give 102.
        assertEquals(21, num("SUMPRODUCT(COUNTIFS(A1:A4,{\"a\",\"b\"})*{1,10})"), 0);
        assertEquals(52, num("SUMPRODUCT(AVERAGEIFS(B1:B4,A1:A4,{\"a\",\"b\"})*{1,10})"), 0);
        assertEquals(102, num("SUMPRODUCT(SUMIFS(B1:B4,A1:A4,{\"a\",\"b\"})*{1,10})"), 0);
        // an error as the criterion is the result
        assertEquals(7, num("ERROR.TYPE(AVERAGEIFS(B1:B4,A1:A4,NA()))"), 0);
    }

    @Test
    void arrayArithmeticInsideFunctionsTakesEveryElement() throws Exception {
        for (int i = 0; i < 5; i++) {
            put(i, 0, 10 * (i + 1));
            put(i, 2, 1.5 + i);
        }
        // A1:A5 hold 10 to 50 and C1:C5 hold 1.5 to 5.5, so the products are 15 + 50 + 105 + 180 +
        // 275 = 625.
        assertEquals(625, num("SUMPRODUCT(A1:A5*C1:C5)"), 1e-9);
        assertEquals(12, num("SUM({1,2,3}*2)"), 0);
        // The same row and column on both ends make a one-cell array formula, here in H1 and H2.
        // SUM(IF(...)) keeps 30, 40 and 50, giving 120.
        engine.action().enterArrayFormula(null, 0, 7, 0, 7, new MutableText("=SUM(A1:A5*C1:C5)"));
        engine.action().enterArrayFormula(null, 1, 7, 1, 7, new MutableText("=SUM(IF(A1:A5>25,A1:A5,0))"));
        assertEquals(625, sheet.getNumber(0, 7), 1e-9);
        assertEquals(120, sheet.getNumber(1, 7), 0);
        // a plain formula still takes the element in its own row
        sheet.setFormula(2, 5, "A1:A5*2");
        // F3 is in row 2, so A1:A5*2 takes A3=30 and gives 60.
        assertEquals(60, sheet.getNumber(2, 5), 0);
    }

    @Test
    void arrayFormulasEvaluateFunctionsForEachElement() throws Exception {
        String[] texts = {"a", "bb", "ccc", "dddd", "eeeeeeeeeeeeee"};
        for (int i = 0; i < 5; i++) {
            put(i, 0, 10 * (i + 1));
            put(i, 1, texts[i]);
            put(i, 2, 1.5 + i);
        }
        String[] formulas = {"MAX(ABS(C1:C5-3))", "SUM(ROUND(C1:C5,0))", "SUM(LEN(B1:B5))", "SUM(INT(C1:C5))",
            "SUM(MOD(A1:A5,20))", "SUM(A1:A5)", "SUMPRODUCT(A1:A5,C1:C5)"};
        // ABS(C−3) peaks at 5.5 − 3 = 2.5. Rounding halves up turns 1.5 to 5.5 into 2 to 6, which
        // sum to 20. The lengths are 1+2+3+4+14 = 24, INT gives 1 to 5 for 15, MOD by 20 gives 10,
        // 0, 10, 0, 10 for 30, and the plain sum is 150.
        double[] results = {2.5, 20, 24, 15, 30, 150, 625};
        for (int i = 0; i < formulas.length; i++)
            engine.action().enterArrayFormula(null, i, 7, i, 7, new MutableText("=" + formulas[i]));
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        engine.writeXLSX(xlsx);
        // writeToBlob and readFromBlob carry the book as .xls bytes, the same bytes HSSFWorkbook
        // opens in the next test.
        BookEngine xls = BookEngine.Factory.create();
        xls.readFromBlob(engine.writeToBlob());
        BookEngine fromXlsx = BookEngine.Factory.create();
        fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
        // The original engine and both read-back engines must give the same text and results.
        // These getters take the sheet index first.
        for (BookEngine e : new BookEngine[] {engine, xls, fromXlsx})
            for (int i = 0; i < formulas.length; i++) {
                assertEquals(formulas[i], e.getFormula(0, i, 7), formulas[i]);
                assertEquals(results[i], e.getNumber(0, i, 7), 1e-9, formulas[i]);
            }
    }

    @Test
    void wholeRowReferencesWithoutDollarsTakeTheirRows() throws Exception {
        put(0, 0, 1);
        put(0, 1, 2);
        // Rows 2 to 4 are three rows. Row 1 holds A1=1 and B1=2, so SUM(1:1) = 3.
        assertEquals(3, num("ROWS(2:4)"), 0);
        assertEquals(3, num("SUM(1:1)"), 0);
        // the .xls holds an area POI can evaluate, and a .xlsx from POI reads the row
        try (HSSFWorkbook poi = new HSSFWorkbook(new ByteArrayInputStream(engine.writeToBlob()))) {
            // num left SUM(1:1) in J10, at row 9, column 9, so POI's evaluator on the written .xls
            // must also reach 3.
            assertEquals(3, poi.getCreationHelper().createFormulaEvaluator()
                .evaluate(poi.getSheetAt(0).getRow(9).getCell(9)).getNumberValue(), 0);
        }
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook poi = new XSSFWorkbook()) {
            // POI's row index 1 is row 2, giving A2=10, B2=20, and SUM(2:2) in D2, which the
            // read-back engine must give as 30.
            Row row = poi.createSheet("Sheet1").createRow(1);
            row.createCell(0).setCellValue(10);
            row.createCell(1).setCellValue(20);
            row.createCell(3).setCellFormula("SUM(2:2)");
            poi.write(xlsx);
        }
        BookEngine fromXlsx = BookEngine.Factory.create();
        fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
        assertEquals(30, fromXlsx.getNumber(0, 1, 3), 0);
    }

    @Test
    void aMinusInAnArrayConstantGivesTheNegativeNumber() throws Exception {
        // Each entry path is used once: setFormula, a one-cell array formula, and setEntry with a
        // leading "=". The results are -1 + 2 - 3 = -2, 1 - 2 + 3 - 4 = -2 and -1.5 - 2 = -3.5.
        sheet.setFormula(0, 7, "SUM({-1,2,-3})");
        engine.action().enterArrayFormula(null, 1, 7, 1, 7, new MutableText("=SUM({1,-2;3,-4})"));
        engine.setEntry(2, 7, "=SUM({-1.5,-2})");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        engine.writeXLSX(xlsx);
        BookEngine xls = BookEngine.Factory.create();
        xls.readFromBlob(engine.writeToBlob());
        BookEngine fromXlsx = BookEngine.Factory.create();
        fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
        for (BookEngine e : new BookEngine[] {engine, xls, fromXlsx}) {
            assertEquals("SUM({-1,2,-3})", e.getFormula(0, 0, 7));
            assertEquals(-2, e.getNumber(0, 0, 7), 0);
            assertEquals(-2, e.getNumber(0, 1, 7), 0);
            assertEquals(-3.5, e.getNumber(0, 2, 7), 0);
        }
    }

    @Test
    void arrayConstantsComeBackFromXlsb() throws Exception {
        // The 2×2 constant sums to 1 - 2 + 3 + 4 = 6, and the text constant's second element is
        // "bc".
        sheet.setFormula(0, 7, "SUM({1,-2;3,4})");
        sheet.setFormula(1, 7, "INDEX({\"a\",\"bc\"},2)");
        BookEngine back = throughXlsb();
        assertEquals("SUM({1,-2;3,4})", back.getFormula(0, 0, 7));
        assertEquals(6, back.getNumber(0, 0, 7), 0);
        assertEquals("bc", back.getText(0, 1, 7));
    }

    @Test
    void wholeRowsComeBackFromXlsbAsRows() throws Exception {
        put(0, 0, 1);
        put(0, 1, 2);
        // Row 1 sums to 1 + 2 = 3 and rows 2 to 4 count 3, giving 6. The $ signs on the row range
        // must survive the round trip.
        sheet.setFormula(9, 7, "SUM(1:1)+ROWS($2:$4)");
        BookEngine back = throughXlsb();
        assertEquals("SUM(1:1)+ROWS($2:$4)", back.getFormula(0, 9, 7));
        back.recalc();
        assertEquals(6, back.getNumber(0, 9, 7), 0);
    }

    BookEngine throughXlsb() throws Exception {
        ByteArrayOutputStream xlsb = new ByteArrayOutputStream();
        engine.writeXLSB(xlsb);
        BookEngine back = BookEngine.Factory.create();
        back.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
        return back;
    }

    @Test
    void errorValuesPropagate() throws Exception {
        assertEquals(2, error("1/0"));
        assertEquals(3, error("\"a\"+1"));
        // With FALSE, VLOOKUP finds no 99 in A1:A2 and gives #N/A. An unknown name gives #NAME?,
        // and SQRT of a negative gives #NUM!.
        assertEquals(7, error("VLOOKUP(99,A1:A2,1,FALSE)"));
        assertEquals(5, error("NoSuchName+1"));
        assertEquals(6, error("SQRT(-1)"));
        sheet.setFormula(0, 0, "1/0");
        // B1 reads A1, which holds #DIV/0!, so B1 carries that error instead of a number.
        sheet.setFormula(0, 1, "A1*2+5");
        assertEquals(2, errorAt(0, 1));
        assertTrue(logical("ISERROR(A1)"));
        assertEquals(2, num("ERROR.TYPE(A1)"), 0);
        // the first error met wins
        assertEquals(3, error("(\"a\"+1)/0"));
    }

    @Test
    void referencesFollowCopiesAndInsertedOrDeletedRows() throws Exception {
        put(0, 0, 1);
        put(0, 1, 2);
        put(1, 0, 10);
        put(1, 1, 20);
        sheet.setFormula(0, 2, "A1+B1+$A$1");
        // The first four indexes name the target C2 and the last four the source C1, where
        // A1+B1+$A$1 gives 4. The copy moves relative references down one row and keeps $A$1, so
        // C2 gives 10 + 20 + 1 = 31.
        sheet.copyRange(1, 2, 1, 2, sheet, 0, 2, 0, 2, (short) WorkBook.CopyAll);
        assertEquals("A2+B2+$A$1", formulaAt(1, 2));
        assertEquals(31, sheet.getNumber(1, 2), 0);

        sheet.setFormula(5, 0, "SUM(A1:A2)");
        // Inserting a row at row 1 moves A6 to A7 and C2 to C3. The range A1:A2 spans the
        // insertion point, so it widens to A1:A3 instead of moving.
        engine.insertRange(1, 0, 1, 0, WorkBook.ShiftRows);
        assertEquals("SUM(A1:A3)", formulaAt(6, 0));
        assertEquals("A3+B3+$A$1", formulaAt(2, 2));

        // Deleting row 0 removes the cell $A$1 points at. The formula, now in C2, keeps its
        // relative part as A2+B2+ and evaluates to #REF!, code 4.
        engine.deleteRange(0, 0, 0, 0, WorkBook.ShiftRows);
        assertTrue(formulaAt(1, 2).startsWith("A2+B2+"));
        assertEquals(4, errorAt(1, 2));
    }

    @Test
    void averageIfWithNoMatchingCellIsADivisionByZero() throws Exception {
        put(0, 0, 1);
        put(1, 0, 2);
        assertEquals(1.5, num("AVERAGEIF(A1:A2,\"<5\")"), 0);
        // No value exceeds 5, so the average divides by a count of 0.
        assertEquals(2, error("AVERAGEIF(A1:A2,\">5\")"));
    }

    @Test
    void countIfFindsQuestionMarkBetweenStars() throws Exception {
        put(0, 0, "xyzw");
        put(1, 0, "abcd");
        put(2, 0, "zbqd");
        // * matches any run of characters and ? exactly one. So abcd and zbqd match, as b, one
        // character, then d, but xyzw does not.
        assertEquals(2, num("COUNTIF(A1:A3,\"*b?d*\")"), 0);
    }

    @Test
    void gcdAndLcmTakeFractionsBelowOneAsZero() throws Exception {
        // Each argument is truncated to an integer first, so 0.5 becomes 0. That gives GCD(0, 2) =
        // 2, LCM(2, 0) = 0 and GCD(7, 0) = 7.
        assertEquals(2, num("GCD(0.5,2)"), 0);
        assertEquals(2, num("GCD(2,0.5)"), 0);
        assertEquals(0, num("LCM(2,0.5)"), 0);
        assertEquals(7, num("GCD(7.5,0.5)"), 0);
    }

    @Test
    void aNameOfALinkedBookSheetCanBeEntered() throws Exception {
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        // POI writes an .xls whose Sheet1 A1 refers to A1 of sheet Data in the linked book
        // ext.xls, so the read-back engine knows that external book and sheet.
        try (HSSFWorkbook ext = new HSSFWorkbook(); HSSFWorkbook poi = new HSSFWorkbook()) {
            ext.createSheet("Data").createRow(0).createCell(0).setCellValue(5);
            poi.linkExternalWorkbook("ext.xls", ext);
            poi.createSheet("Sheet1").createRow(0).createCell(0).setCellFormula("[ext.xls]Data!A1");
            poi.write(xls);
        }
        BookEngine linked = BookEngine.Factory.create();
        linked.readFromBlob(xls.toByteArray());
        Sheet first = ((Workbook) linked.book()).getSheetImpl(0);
        // Neither book built here defines Rate. The formula with the external sheet prefix only
        // has to be accepted and printed back as entered.
        first.setFormula(1, 0, "[ext.xls]Data!Rate");
        assertEquals("[ext.xls]Data!Rate", first.getFormula(1, 0));
    }

    @Test
    void skewOfManyValuesKeepsItsSign() throws Exception {
        // Every third row, 16,667 of the 50,000, holds 10 and the rest hold 1. For two values with
        // share p = 1/3, the skew is about (1 − 2p) / √(p(1 − p)) = (1/3) / (√2/3) ≈ 0.7071. It is
        // positive because the rarer value is the larger one.
        for (int i = 0; i < 50000; i++)
            put(i, 0, i % 3 == 0 ? 10 : 1);
        assertEquals(0.7071, num("SKEW(A1:A50000)"), 1e-3);
    }

    @Test
    void growthProductStartsAtOneOnEveryRun() throws Exception {
        ProductFunction2 growth = new ProductFunction2();
        CellValue rate = new CellValue();
        for (int run = 0; run < 2; run++) {
            // init starts each run, and both runs feed the same rates. Each must give (1 + 0.1) ×
            // (1 + 0.2) = 1.32, so a product not reset to 1 by init fails on the second run.
            growth.init();
            rate.setValue(0.1);
            growth.enumerate((SharedContext) null, rate);
            rate.setValue(0.2);
            growth.enumerate((SharedContext) null, rate);
            Operand result = new Operand(null, null);
            growth.finish(result);
            assertEquals(1.32, result.m_nNumber, 1e-12);
        }
    }
}
