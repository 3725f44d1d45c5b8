/*
 * Tests a spreadsheet workbook's editing rules: multi-key sorting, formula-adjusting copies within
 * a book, across books and sheets, and transposed, auto-filter criteria that hide rows, horizontal
 * insert and delete, filter criteria that survive .xls and .xlsx round trips, and refused edits to
 * part of an array formula. Each test builds its own WorkBook from row and column indexes that
 * start at zero, and checks results through getNumber, getText, getFormula and isRowHidden. The
 * filter tests read the private engine field by reflection to reach the FilterCollection, since
 * WorkBook calls alone are not used to get it here. Before every test the static expiry field is
 * moved into the future.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.filter.AutoFilterColumn;
import app.filter.FilterCollection;
import app.sheet.BookEngine;
import app.sheet.SheetEditException;
import sheet.core.LicenseState;

class SheetRulesTest
{
  @BeforeEach
  void licence()
  {
    // The field is static, so it is shared across tests and reset before each one. The L suffix
    // keeps the product in long: 30*24*3600*1000 is 2,592,000,000, which is past the int maximum
    // of 2,147,483,647.
    LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
  }

  /**
   * Builds column A as "b", 10, blank, "A", 2, "a" in rows 0 to 5. Each sort case calls it again
   * because sort rewrites the cells in place.
   */
  private static WorkBook mixedColumn() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "b");
    book.setNumber(1, 0, 10);
    // row 2 stays blank
    book.setText(3, 0, "A");
    book.setNumber(4, 0, 2);
    book.setText(5, 0, "a");
    return book;
  }

  @Test
  void sortPutsNumbersBeforeTextIgnoresCaseAndKeepsBlanksLast() throws Exception
  {
    WorkBook book = mixedColumn();
    // Rows 0 to 5 of column A are sorted. Key 1 names the range's first column and a positive sign
    // means ascending, so the numbers 2 and 10 come first, then text without case, then the blank.
    book.sort(0, 0, 5, 0, true, new int[] {1});
    assertEquals(2, book.getNumber(0, 0), 1e-9);
    assertEquals(10, book.getNumber(1, 0), 1e-9);
    // "A" and "a" are equal without case, so they keep their first order
    assertEquals("A", book.getText(2, 0));
    assertEquals("a", book.getText(3, 0));
    assertEquals("b", book.getText(4, 0));
    assertEquals("", book.getText(5, 0));

    book = mixedColumn();
    // With key -1 the order turns descending: text now comes before numbers, and within the text
    // "b" leads. "A" and "a" still keep their first order, and 10 comes before 2.
    book.sort(0, 0, 5, 0, true, new int[] {-1});
    assertEquals("b", book.getText(0, 0));
    assertEquals("A", book.getText(1, 0));
    assertEquals("a", book.getText(2, 0));
    assertEquals(10, book.getNumber(3, 0), 1e-9);
    assertEquals(2, book.getNumber(4, 0), 1e-9);
    // a blank stays last when descending too
    assertEquals("", book.getText(5, 0));
  }

  @Test
  void sortByATextKeyThenANumberKey() throws Exception
  {
    WorkBook book = new WorkBook();
    String[] region = {"West", "East", "North", "West", "East", "North"};
    double[] amount = {5, 3, 9, 1, 7, 2};
    for (int i = 0; i < 6; i++)
    {
      book.setText(i, 0, region[i]);
      book.setNumber(i, 1, amount[i]);
    }
    // Keys {1, -2} sort on column A ascending, then on column B descending within equal regions.
    // For East, the amounts 3 and 7 end as 7 then 3.
    book.sort(0, 0, 5, 1, true, new int[] {1, -2});
    String[] sortedRegion = {"East", "East", "North", "North", "West", "West"};
    double[] sortedAmount = {7, 3, 9, 2, 5, 1};
    for (int i = 0; i < 6; i++)
    {
      assertEquals(sortedRegion[i], book.getText(i, 0), "row " + i);
      assertEquals(sortedAmount[i], book.getNumber(i, 1), 1e-9, "row " + i);
    }
  }

  @Test
  void copiedFormulasRecalculateAndCopyOverloadsReachTheirSheets() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.setNumber(0, 1, 2);
    book.setNumber(1, 0, 100);
    book.setNumber(1, 1, 5);
    book.setNumber(2, 0, 7);
    book.setNumber(2, 1, 8);
    book.setFormula(0, 2, "A1+B1");
    assertEquals(3, book.getNumber(0, 2), 1e-9);
    // The selection is C1:C2, so copying down writes C1's formula into C2 with its relative
    // references shifted one row. That gives 100 + 5 = 105.
    book.setSelection(0, 2, 1, 2);
    book.editCopyDown();
    assertEquals("A2+B2", book.getFormula(1, 2));
    assertEquals(105, book.getNumber(1, 2), 1e-9);
    // C1 is copied to C3, giving A3+B3 = 7 + 8 = 15.
    book.copyRange(0, 2, 0, 2, 2, 2, 0, WorkBook.CopyAll);
    assertEquals(15, book.getNumber(2, 2), 1e-9);

    // from sheet 1 of one book to sheet 2 of another, with a copy mode, and transposed
    book.setNumSheets(2);
    book.setNumber(1, 0, 0, 1);
    book.setNumber(1, 0, 1, 2);
    book.setNumber(1, 1, 0, 3);
    book.setNumber(1, 1, 1, 4);
    WorkBook other = new WorkBook();
    other.setNumSheets(3);
    other.setNumber(0, 0, 0, 99);
    // As the assertions show, the first four arguments give the source corners, the fifth the
    // source sheet (1), then the target book, row 0, column 2 and sheet 2. The cells around the
    // target, such as 99 at A1 of sheet 0 and the blank at C1, stay untouched.
    book.copyRange(0, 0, 1, 1, 1, other, 0, 2, 2, WorkBook.CopyAll, 0);
    assertEquals(1, other.getNumber(2, 0, 2), 1e-9);
    assertEquals(2, other.getNumber(2, 0, 3), 1e-9);
    assertEquals(3, other.getNumber(2, 1, 2), 1e-9);
    assertEquals(4, other.getNumber(2, 1, 3), 1e-9);
    assertEquals(99, other.getNumber(0, 0, 0), 1e-9);
    assertEquals("", other.getText(0, 0, 2));
    // The trailing 1 transposes, so source (r, c) lands at (4 + c, c0 + r). For example, the 2 at
    // source (0, 1) ends at (5, 0) on sheet 1.
    book.copyRange(0, 0, 1, 1, 1, other, 4, 0, 1, WorkBook.CopyAll, 0, 1);
    assertEquals(1, other.getNumber(1, 4, 0), 1e-9);
    assertEquals(2, other.getNumber(1, 5, 0), 1e-9);
    assertEquals(3, other.getNumber(1, 4, 1), 1e-9);
    assertEquals(4, other.getNumber(1, 5, 1), 1e-9);
  }

  @Test
  void transposedCopyTurnsFormulaReferencesAsItsCells() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.setNumber(1, 0, 2);
    book.setFormula(2, 0, "A1+A2+$A$1");
    // A1:A3 to C1:E1; an absolute reference stays
    book.copyRange(0, 0, 2, 0, 0, book, 0, 2, 0, WorkBook.CopyAll, 0, 1);
    assertEquals("C1+D1+$A$1", book.getFormula(0, 4));
    assertEquals(4, book.getNumber(0, 4), 1e-9);
    // C1:E1 back to A5:A7; the fixed part of a mixed reference turns too
    book.setFormula(0, 4, "C1+$D1");
    // E1 lands at A7. C1 becomes A5, and $D1, whose column was fixed, becomes A$6 with the row
    // fixed. C1 holds 1, so 1 + 10 = 11 once A6 is 10.
    book.copyRange(0, 2, 0, 4, 0, book, 4, 0, 0, WorkBook.CopyAll, 0, 1);
    assertEquals("A5+A$6", book.getFormula(6, 0));
    book.setNumber(5, 0, 10);
    assertEquals(11, book.getNumber(6, 0), 1e-9);
    // an array formula over B1:B2 lands as one array over A6:B6
    book.setArrayFormula(0, 1, 1, 1, "=A1:A2*2");
    // The source A1:B2 carries the array over B1:B2, so that array lands on A6:B6 with its A1:A2
    // turned into A5:B5. B6 then reads B5 * 2 = 10.
    book.copyRange(0, 0, 1, 1, 0, book, 4, 0, 0, WorkBook.CopyAll, 0, 1);
    assertEquals("A5:B5*2", book.getFormula(5, 1));
    book.setNumber(4, 1, 5);
    assertEquals(10, book.getNumber(5, 1), 1e-9);
  }

  @Test
  void autoFilterCriterionHidesRows() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "name");
    book.setText(0, 1, "qty");
    String[] names = {"x", "y", "z", "w"};
    double[] qty = {1, 5, 2, 7};
    for (int i = 0; i < 4; i++)
    {
      book.setText(i + 1, 0, names[i]);
      book.setNumber(i + 1, 1, qty[i]);
    }
    book.setSelection(0, 0, 4, 1);
    Field f = WorkBook.class.getDeclaredField("engine");
    f.setAccessible(true);
    // Calling autoFilter on the selected range A1:B5 yields one filter per column, which is why
    // there are two.
    FilterCollection filters = ((BookEngine) f.get(book)).getSelectedRangeImpl().autoFilter();
    assertEquals(2, filters.getNumFilters());

    // Filtering qty > 2 hides the rows with quantities 1 and 2, rows 1 and 3. The header row stays
    // shown.
    filters.getFilter(1).apply(">2");
    assertFalse(book.isRowHidden(0));
    assertTrue(book.isRowHidden(1));
    assertFalse(book.isRowHidden(2));
    assertTrue(book.isRowHidden(3));
    assertFalse(book.isRowHidden(4));

    // Criteria on both columns must hold together, so only row 2 (y, 5) stays shown. Row 4 (w, 7)
    // is now hidden.
    filters.getFilter(0).apply("y");
    assertTrue(book.isRowHidden(4));
    assertFalse(book.isRowHidden(2));

    filters.getFilter(0).showAll();
    filters.getFilter(1).showAll();
    for (int r = 0; r <= 4; r++)
      assertFalse(book.isRowHidden(r), "row " + r);
  }

  @Test
  void filterCriterionKeepsItsOperatorApartAndTopCountHidesTheRest() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "name");
    book.setText(0, 1, "qty");
    double[] qty = {10, 25, 5, 30, 20};
    for (int i = 0; i < 5; i++)
    {
      book.setText(i + 1, 0, "n" + i);
      book.setNumber(i + 1, 1, qty[i]);
    }
    book.setSelection(0, 0, 5, 1);
    Field f = WorkBook.class.getDeclaredField("engine");
    f.setAccessible(true);
    FilterCollection filters = ((BookEngine) f.get(book)).getSelectedRangeImpl().autoFilter();
    AutoFilterColumn qtyFilter = filters.getFilter(1);

    // The quantities below 20, 10 in row 1 and 5 in row 3, are hidden. The criterion is read back
    // as the same text.
    qtyFilter.apply(">=20");
    assertEquals(">=20", qtyFilter.getCriteria1());
    boolean[] hidden = {false, true, false, true, false, false};
    for (int r = 0; r <= 5; r++)
      assertEquals(hidden[r], book.isRowHidden(r), "row " + r);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(out.toByteArray())))
    {
      String sheetXml = new String(pkg.getPart(PackagingURIHelper.createPartName("/xl/worksheets/sheet1.xml"))
          .getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // Saving as .xlsx stores the comparison sign as an operator attribute apart from the number
      // 20.
      assertTrue(sheetXml.contains("operator=\"greaterThanOrEqual\" val=\"20\""), sheetXml);
    }

    qtyFilter.showAll();
    // A top-2 filter keeps 30 (row 4) and 25 (row 2). Rows 1, 3 and 5 are hidden.
    qtyFilter.apply("2", AutoFilterColumn.EOperator.eTop10Items, null);
    hidden = new boolean[] {false, true, false, true, false, true};
    for (int r = 0; r <= 5; r++)
      assertEquals(hidden[r], book.isRowHidden(r), "row " + r);
  }

  @Test
  void filterColumnTellsWhetherItsFilterIsOn() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "name");
    book.setText(0, 1, "qty");
    for (int i = 0; i < 3; i++)
    {
      book.setText(i + 1, 0, "n" + i);
      book.setNumber(i + 1, 1, i + 1);
    }
    book.setSelection(0, 0, 3, 1);
    // The filters are created through WorkBook.autoFilter and then read back through the sheet's
    // own filter set by filtersOf.
    book.autoFilter();
    filtersOf(book).getFilter(1).apply(">1");
    // Only a column with a criterion reports its filter as on, and showAll turns it off again.
    assertTrue(filtersOf(book).getFilter(1).isOn());
    assertFalse(filtersOf(book).getFilter(0).isOn());
    filtersOf(book).getFilter(1).showAll();
    assertFalse(filtersOf(book).getFilter(1).isOn());
  }

  @Test
  void shiftRightInsertAndShiftLeftDelete() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.setNumber(0, 1, 2);
    book.setFormula(0, 2, "A1+B1");
    book.setFormula(1, 0, "A1*10");
    book.setNumber(1, 1, 4);

    // A1:B1 is inserted with row 0 shifting right by two. The cells move to C1 and D1, and the
    // formula moves to E1 with its references following the moved cells.
    book.insertRange(0, 0, 0, 1, WorkBook.ShiftHorizontal);
    assertEquals(1, book.getNumber(0, 2), 1e-9);
    assertEquals(2, book.getNumber(0, 3), 1e-9);
    assertEquals("C1+D1", book.getFormula(0, 4));
    assertEquals(3, book.getNumber(0, 4), 1e-9);
    // the row below is untouched but its reference follows the moved cell
    assertEquals("C1*10", book.getFormula(1, 0));
    assertEquals(4, book.getNumber(1, 1), 1e-9);

    // Deleting A1 shifts row 0 left by one, so every reference to row 0 moves back a column. A2
    // becomes B1*10 = 10.
    book.deleteRange(0, 0, 0, 0, WorkBook.ShiftHorizontal);
    assertEquals(1, book.getNumber(0, 1), 1e-9);
    assertEquals("B1+C1", book.getFormula(0, 3));
    assertEquals(3, book.getNumber(0, 3), 1e-9);
    assertEquals("B1*10", book.getFormula(1, 0));
    assertEquals(10, book.getNumber(1, 0), 1e-9);
  }

  /**
   * This helper reads the same private engine field but goes through sheetImpl() to the sheet's
   * auto filter. It throws if the field is not found.
   */
  private static FilterCollection filtersOf(WorkBook book) throws Exception
  {
    Field f = WorkBook.class.getDeclaredField("engine");
    f.setAccessible(true);
    return ((BookEngine) f.get(book)).sheetImpl().getAutoFilter();
  }

  @Test
  void filterCriteriaReadFromXlsAndXlsxKeepFilteringAndAreSavedAgain() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "name");
    book.setText(0, 1, "qty");
    String[] names = {"x", "y", "z", "y", "w", "y"};
    for (int i = 0; i < 6; i++)
    {
      book.setText(i + 1, 0, names[i]);
      book.setNumber(i + 1, 1, i * 3);
    }
    book.setSelection(0, 0, 6, 1);
    book.autoFilter();
    // Column A is filtered to "y" and the book is saved with write, then reloaded into a fresh
    // WorkBook.
    filtersOf(book).getFilter(0).apply("y");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out);
    book = new WorkBook();
    book.read(new ByteArrayInputStream(out.toByteArray()));

    // the criterion read from .xls still filters beside a new one
    filtersOf(book).getFilter(1).apply(">6");
    // Shown rows must be "y" with qty > 6. The qty values are 0, 3, 6, 9, 12 and 15, so only rows
    // 4 (y, 9) and 6 (y, 15) stay shown.
    boolean[] hidden = {false, true, true, true, false, true, false};
    for (int r = 0; r <= 6; r++)
      assertEquals(hidden[r], book.isRowHidden(r), "row " + r);

    // .xls to .xlsx and back to .xls
    out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    book = new WorkBook();
    book.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    // After the .xlsx read, the plain "y" criterion comes back with an explicit equals sign.
    assertEquals("=y", filtersOf(book).getFilter(0).getCriteria1());
    out = new ByteArrayOutputStream();
    book.write(out);
    book = new WorkBook();
    book.read(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("=y", filtersOf(book).getFilter(0).getCriteria1());
    assertEquals(">6", filtersOf(book).getFilter(1).getCriteria1());
  }

  @Test
  void wildcardCriterionNeedsTextLongEnoughForItsQuestionMarks() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "name");
    book.setText(1, 0, "a");
    book.setText(2, 0, "ab");
    book.setText(3, 0, "abc");
    book.setSelection(0, 0, 3, 0);
    book.autoFilter();
    // Each "?" needs one character and "*" can match none, so text must have at least two
    // characters. "a" is hidden while "ab" and "abc" stay shown.
    filtersOf(book).getFilter(0).apply("*??");
    assertTrue(book.isRowHidden(1));
    assertFalse(book.isRowHidden(2));
    assertFalse(book.isRowHidden(3));
  }

  @Test
  void clearingOrDeletingPartOfAnArrayFormulaIsRefused() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.setNumber(1, 0, 2);
    book.setArrayFormula(0, 1, 1, 1, "=A1:A2*2");
    book.setNumber(0, 2, 9);
    // B1 is only part of the B1:B2 array, so clearing it throws and its value stays 1 * 2 = 2.
    assertThrows(SheetEditException.class, () -> book.clearRange(0, 1, 0, 1));
    assertEquals(2, book.getNumber(0, 1), 1e-9);
    // Deleting B1 alone is refused too. The array formula is unchanged and C1 has not shifted
    // left.
    assertThrows(SheetEditException.class, () -> book.deleteRange(0, 1, 0, 1, WorkBook.ShiftHorizontal));
    assertEquals("A1:A2*2", book.getFormula(0, 1));
    assertEquals(9, book.getNumber(0, 2), 1e-9);
  }
}
