/*
 * Drives a WorkBook through its public calls: formatting, sizing, merging and panes, find and
 * replace, subtotals, filters, links, validations, images, conditional formats, protection, sheet
 * copies and moves, and formulas linked between books. Results are read from the book itself, from
 * a book that reads the written bytes back, or from Apache POI opening the same bytes. asXls and
 * asXlsx write to memory and hand the bytes to POI's HSSF and XSSF models. Books sharing a group
 * name resolve links to each other by workbook name, so those checks build the source book first
 * and change it once the dependent book exists.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import org.apache.poi.hssf.record.RecordFactory;
import org.apache.poi.hssf.record.UnknownRecord;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sheet.core.LicenseState;

/** The sheet model's jobs run through the WorkBook API (rows and columns are 0-based). */
class SheetJobsTest
{
  @BeforeEach
  void licence()
  {
    // Same licence push, thirty days ahead, before each book.
    LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
  }

  /**
   * Writes the book as .xlsx into memory and opens its first sheet with POI; nothing touches disk.
   */
  private static XSSFSheet asXlsx(WorkBook book) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    return new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
  }

  /**
   * The .xls counterpart: write into memory, then open as a POI HSSFWorkbook.
   */
  private static HSSFWorkbook asXls(WorkBook book) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out);
    return new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
  }

  @Test
  void rangeStyleIsKeptAndShown() throws Exception
  {
    WorkBook book = new WorkBook();
    // Without a sheet argument, row and column address the current sheet; A1 gets 0.25 and A2 gets
    // 1234.5.
    book.setNumber(0, 0, 0.25);
    book.setNumber(1, 0, 1234.5);
    RangeStyle style = book.getRangeStyle(0, 0, 1, 0);
    style.setFontBold(true);
    style.setFontSize(14);
    style.setPattern(RangeStyle.PatternSolid);
    style.setPatternFG(0xFF0000);
    style.setBottomBorder(RangeStyle.BorderThin);
    style.setHorizontalAlignment(RangeStyle.HorizontalAlignmentCenter);
    style.setCustomFormat("0.00%");
    // One style read from A1:A2 is applied to both cells, so both carry every setting; A3 stays
    // outside and keeps the default.
    book.setRangeStyle(style, 0, 0, 1, 0);

    RangeStyle back = book.getRangeStyle(1, 0, 1, 0);
    assertTrue(back.getFontBold());
    assertEquals(14, back.getFontSize());
    assertEquals(RangeStyle.PatternSolid, back.getPattern());
    // The mask drops any bits above the RGB value before comparing.
    assertEquals(0xFF0000, back.getPatternFG() & 0xFFFFFF);
    assertEquals(RangeStyle.BorderThin, back.getBottomBorder());
    assertEquals(RangeStyle.HorizontalAlignmentCenter, back.getHorizontalAlignment());
    assertEquals("0.00%", back.getCustomFormat());
    // "0.00%" multiplies by 100 and keeps two decimals: 0.25 shows as 25.00% and 1234.5 as
    // 123450.00%.
    assertEquals("25.00%", book.getFormattedText(0, 0));
    assertEquals("123450.00%", book.getFormattedText(1, 0));
    assertFalse(book.getRangeStyle(2, 0, 2, 0).getFontBold());
  }

  @Test
  void aCopiedRangeStyleKeepsItsBorders() throws Exception
  {
    WorkBook book = new WorkBook();
    RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
    style.setTopBorder(RangeStyle.BorderDouble);
    style.setBottomBorder(RangeStyle.BorderThin);
    RangeStyle copy = book.getRangeStyle(1, 0, 1, 0);
    // copy takes the settings of a style fetched for A1 but never applied; only setRangeStyle then
    // puts them on A2.
    copy.copy(style);
    assertEquals(RangeStyle.BorderDouble, copy.getTopBorder());
    assertEquals(RangeStyle.BorderThin, copy.getBottomBorder());
    book.setRangeStyle(copy, 1, 0, 1, 0);
    assertEquals(RangeStyle.BorderDouble, book.getRangeStyle(1, 0, 1, 0).getTopBorder());
    assertEquals(RangeStyle.BorderThin, book.getRangeStyle(1, 0, 1, 0).getBottomBorder());
  }

  @Test
  void shrinkToFitAndWordWrapAreSetApart() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "wrapped");
    book.setText(0, 1, "plain");
    RangeStyle wrap = book.getRangeStyle(0, 0, 0, 0);
    wrap.setWordWrap(true);
    book.setRangeStyle(wrap, 0, 0, 0, 0);

    // The style for A1:B1 is read after A1 got word wrap. Applied with shrink-to-fit set, it must
    // not spread A1's wrap to B1.
    RangeStyle shrink = book.getRangeStyle(0, 0, 0, 1);
    shrink.setShrinkToFit(true);
    book.setRangeStyle(shrink, 0, 0, 0, 1);
    assertTrue(book.getRangeStyle(0, 0, 0, 0).isWordWrap());
    assertFalse(book.getRangeStyle(0, 1, 0, 1).isWordWrap());
    assertTrue(book.getRangeStyle(0, 1, 0, 1).isShrinkToFit());

    book.setText(1, 0, "shrunk");
    book.setText(1, 1, "plain");
    shrink = book.getRangeStyle(1, 0, 1, 0);
    shrink.setShrinkToFit(true);
    book.setRangeStyle(shrink, 1, 0, 1, 0);
    // The reverse order: shrink on A2 first, then a wrap style read across A2:B2 must not give B2
    // shrink-to-fit.
    wrap = book.getRangeStyle(1, 0, 1, 1);
    wrap.setWordWrap(true);
    book.setRangeStyle(wrap, 1, 0, 1, 1);
    assertTrue(book.getRangeStyle(1, 0, 1, 0).isShrinkToFit());
    assertFalse(book.getRangeStyle(1, 1, 1, 1).isShrinkToFit());
    assertTrue(book.getRangeStyle(1, 1, 1, 1).isWordWrap());
  }

  @Test
  void shrinkToFitIsReadBackFromXlsx() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "shrunk");
    RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
    style.setShrinkToFit(true);
    book.setRangeStyle(style, 0, 0, 0, 0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook back = new WorkBook();
    back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    assertTrue(back.getRangeStyle(0, 0, 0, 0).isShrinkToFit());

    // A second file, written by POI rather than by the book, checks that the .xlsx reader takes
    // shrink-to-fit from another writer's output too.
    XSSFWorkbook poi = new XSSFWorkbook();
    XSSFCellStyle poiStyle = poi.createCellStyle();
    poiStyle.setShrinkToFit(true);
    poi.createSheet().createRow(0).createCell(0).setCellStyle(poiStyle);
    out = new ByteArrayOutputStream();
    poi.write(out);
    back = new WorkBook();
    back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    assertTrue(back.getRangeStyle(0, 0, 0, 0).isShrinkToFit());
  }

  @Test
  void fontSizePaletteAndFillReadBackAsSetAndSaved() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    // A fresh cell reads font size 10 and pattern 0, meaning no fill.
    assertEquals(10, book.getRangeStyle(0, 0, 0, 0).getFontSize());
    assertEquals(0, book.getRangeStyle(0, 0, 0, 0).getPattern());
    RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
    style.setFontSize(14);
    style.setPattern((short) 3);
    style.setPatternFG(0xFF0000);
    style.setPatternBG(0x0000FF);
    book.setRangeStyle(style, 0, 0, 0, 0);
    // Entry 2 is recorded so the later check shows that setting entry 10 leaves other entries
    // unchanged.
    int second = book.getPaletteEntry(2);
    book.setPaletteEntry(10, 0x12, 0x34, 0x56);

    assertEquals(0x123456, book.getPaletteEntry(10) & 0xFFFFFF);
    assertEquals(second, book.getPaletteEntry(2));
    HSSFWorkbook xls = asXls(book);
    // Palette entry 10 lands in the .xls custom palette at colour index 18, eight past the entry
    // number.
    assertArrayEquals(new short[] {0x12, 0x34, 0x56}, xls.getCustomPalette().getColor(8 + 10).getTriplet());
    assertEquals(14, xls.getFontAt(xls.getSheetAt(0).getRow(0).getCell(0).getCellStyle().getFontIndex()).getFontHeightInPoints());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    XSSFSheet poi = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
    XSSFCellStyle written = poi.getRow(0).getCell(0).getCellStyle();
    assertEquals(14, written.getFont().getFontHeightInPoints());
    // Pattern 3 comes out as POI's ALT_BARS, and the background 0x0000FF is written as opaque ARGB
    // FF0000FF.
    assertEquals(FillPatternType.ALT_BARS, written.getFillPattern());
    assertEquals("FF0000FF", written.getFillBackgroundColorColor().getARGBHex());
    WorkBook back = new WorkBook();
    back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    // The book as set and the book read from .xlsx must agree on size, pattern and both colours;
    // A2, never styled, keeps pattern 0.
    for (WorkBook b : new WorkBook[] {book, back})
    {
      RangeStyle cell = b.getRangeStyle(0, 0, 0, 0);
      assertEquals(14, cell.getFontSize());
      assertEquals(3, cell.getPattern());
      assertEquals(0xFF0000, cell.getPatternFG() & 0xFFFFFF);
      assertEquals(0x0000FF, cell.getPatternBG() & 0xFFFFFF);
      assertEquals(0, b.getRangeStyle(1, 0, 1, 0).getPattern());
    }
  }

  @Test
  void bordersOnMixedNumberFormatsKeepEachFormat() throws Exception
  {
    WorkBook book = new WorkBook();
    for (int r = 1; r <= 5; r++)
    {
      book.setNumber(r, 1, r);
      book.setNumber(r, 2, 1234.5);
    }
    RangeStyle style = book.getRangeStyle(1, 2, 5, 2);
    style.setCustomFormat("#,##0.00");
    book.setRangeStyle(style, 1, 2, 5, 2);
    // The border style spans B2:C6, whose columns hold different number formats (General in B,
    // "#,##0.00" in C). Applying it keeps each cell's own format, so B2 still shows 1 and C2 and
    // C6 show 1,234.50.
    style = book.getRangeStyle(1, 1, 5, 2);
    style.setBottomBorder(RangeStyle.BorderThin);
    book.setRangeStyle(style, 1, 1, 5, 2);

    assertEquals(RangeStyle.BorderThin, book.getRangeStyle(5, 1, 5, 1).getBottomBorder());
    assertEquals("1", book.getFormattedText(1, 1));
    assertEquals("1,234.50", book.getFormattedText(1, 2));
    assertEquals("1,234.50", book.getFormattedText(5, 2));
    assertEquals("#,##0.00", asXlsx(book).getRow(5).getCell(2).getCellStyle().getDataFormatString());
  }

  @Test
  void currencyEntriesAndTextFormatShowTheirValue() throws Exception
  {
    WorkBook book = new WorkBook();
    // setEntry reads text as typed input: currency text becomes a number with a currency format,
    // and "($4)" becomes -4. The number put into the "@" cell shows as its plain value.
    book.setEntry(0, 0, "$5");
    book.setEntry(1, 0, "$1,234.50");
    book.setEntry(2, 0, "($4)");
    book.setNumber(3, 0, -1234.5);
    RangeStyle text = book.getRangeStyle(3, 0, 3, 0);
    text.setCustomFormat("@");
    book.setRangeStyle(text, 3, 0, 3, 0);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out);
    WorkBook back = new WorkBook();
    back.read(new ByteArrayInputStream(out.toByteArray()));
    HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
    // Values and shown text agree in the book as entered and in the book read back from .xls. The
    // shown $5 and $1,234.50 end with a space; ($4) does not.
    for (WorkBook b : new WorkBook[] {book, back})
    {
      assertEquals(-4, b.getNumber(2, 0), 1e-9);
      assertEquals("$5 ", b.getFormattedText(0, 0));
      assertEquals("$1,234.50 ", b.getFormattedText(1, 0));
      assertEquals("($4)", b.getFormattedText(2, 0));
      assertEquals("-1234.5", b.getFormattedText(3, 0));
    }
    // the entries take the built-in currency formats of the file
    assertEquals(6, xls.getSheetAt(0).getRow(0).getCell(0).getCellStyle().getDataFormat());
    // The amount with cents takes index 8, while the whole amounts take index 6.
    assertEquals(8, xls.getSheetAt(0).getRow(1).getCell(0).getCellStyle().getDataFormat());
    assertEquals(6, xls.getSheetAt(0).getRow(2).getCell(0).getCellStyle().getDataFormat());
  }

  @Test
  void rowsAndColumnsSizedHiddenAndOutlined() throws Exception
  {
    WorkBook book = new WorkBook();
    // Sizes read back exactly as set; row 2 is only required to differ from 600.
    book.setRowHeight(1, 600);
    book.setColWidth(1, 5120);
    assertEquals(600, book.getRowHeight(1));
    assertEquals(5120, book.getColWidth(1));
    assertNotEquals(600, book.getRowHeight(2));

    book.setRowHidden(2, true);
    book.setColHidden(2, true);
    assertTrue(book.isRowHidden(2));
    assertTrue(book.isColHidden(2));
    assertFalse(book.isRowHidden(3));
    book.setRowHidden(2, false);
    assertFalse(book.isRowHidden(2));

    // Rows 4 to 6 go to outline level 2 and columns 4 to 5 to level 1; row 7 and column 6, just
    // past those ranges, stay at 0.
    book.setRowOutlineLevel(4, 6, 2, false);
    book.setColOutlineLevel(4, 5, 1, false);
    assertEquals(2, book.getRowOutlineLevel(5));
    assertEquals(0, book.getRowOutlineLevel(7));
    assertEquals(1, book.getColOutlineLevel(5));
    assertEquals(0, book.getColOutlineLevel(6));
  }

  @Test
  void mergedRangesAndFrozenPanes() throws Exception
  {
    WorkBook book = new WorkBook();
    // With no merge at all, the list is null rather than empty.
    assertNull(book.getMergedRanges());
    RangeStyle style = book.getRangeStyle(1, 1, 2, 3);
    style.setMergeCells(true);
    // Merging goes through a range style over rows 1 to 2 and columns 1 to 3 (B2:D3) and comes
    // back as one area with those bounds.
    book.setRangeStyle(style, 1, 1, 2, 3);
    RangeArea[] merged = book.getMergedRanges();
    assertEquals(1, merged.length);
    assertEquals(1, merged[0].getRow1());
    assertEquals(1, merged[0].getCol1());
    assertEquals(2, merged[0].getRow2());
    assertEquals(3, merged[0].getCol2());

    book.freezePanes(0, 0, 2, 1, false);
    // In the .xlsx, the pane freezes two rows and one column.
    PaneInformation pane = asXlsx(book).getPaneInformation();
    assertTrue(pane.isFreezePane());
    assertEquals(2, pane.getHorizontalSplitPosition());
    assertEquals(1, pane.getVerticalSplitPosition());
  }

  @Test
  void findLocatesCells() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "pear");
    book.setText(2, 1, "Apple pie");
    book.setText(4, 3, "apple");
    // Searching from A1 finds "ear" inside "pear", so find matches part of a cell's text.
    RangeArea hit = book.find(0, 0, "ear");
    assertEquals(0, hit.getRow1());
    // From row 1, column 0, the case-blind search stops at "Apple pie" at (2, 1). With matchCase
    // true it passes that cell and stops at "apple" at (4, 3). A text found nowhere gives null.
    hit = book.find(1, 0, "apple", false);
    assertEquals(2, hit.getRow1());
    assertEquals(1, hit.getCol1());
    hit = book.find(1, 0, "apple", true);
    assertEquals(4, hit.getRow1());
    assertEquals(3, hit.getCol1());
    assertNull(book.find(0, 0, "plum"));
  }

  @Test
  void replaceWithoutMatchCaseReplacesOtherCase() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "Apple pie");
    book.setText(1, 0, "apple");
    // Without match case, "APPLE" matches both spellings, and only the matched part is replaced,
    // so " pie" remains.
    book.replace("APPLE", "pear", false);
    assertEquals("pear pie", book.getText(0, 0));
    assertEquals("pear", book.getText(1, 0));
  }

  @Test
  void subTotalsInsertGroupAndGrandTotals() throws Exception
  {
    WorkBook book = new WorkBook();
    String[] keys = {"a", "a", "b", "b"};
    for (int i = 0; i < keys.length; i++)
    {
      book.setText(i, 0, keys[i]);
      book.setNumber(i, 1, i + 1);
    }
    // Subtotals over A1:B4, grouped by column 0 and summing column 1. Each group gets a total row
    // below it, pushing b's records down to rows 3 and 4: a = 1 + 2 = 3 at row 2, b = 3 + 4 = 7 at
    // row 5, grand 10 at row 6.
    book.subTotal(0, 0, 3, 1, 0, new int[] {1});
    assertEquals("a Total", book.getText(2, 0));
    assertEquals(3, book.getNumber(2, 1), 1e-9);
    assertEquals("b", book.getText(3, 0));
    assertEquals("b Total", book.getText(5, 0));
    assertEquals(7, book.getNumber(5, 1), 1e-9);
    assertEquals("Grand Total", book.getText(6, 0));
    assertEquals(10, book.getNumber(6, 1), 1e-9);
    // the levels add up: a group inside the whole range lies deeper than its total row
    assertEquals(3, book.getRowOutlineLevel(0));
    assertEquals(2, book.getRowOutlineLevel(2));
    // The grand total row lies outside every group, at level 0.
    assertEquals(0, book.getRowOutlineLevel(6));
  }

  @Test
  void autoFilterCoversTheSelection() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "name");
    book.setText(0, 1, "qty");
    book.setText(1, 0, "x");
    book.setNumber(1, 1, 1);
    book.setText(2, 0, "y");
    book.setNumber(2, 1, 2);
    book.setSelection(0, 0, 2, 1);
    // The filter spans the selection A1:B3, with row 0 as its header.
    book.autoFilter();
    // one drop-down per column of the header row
    assertNotNull(book.getFormControl(FormControlShape.CombBox, 1));
    // Index 2 lies past the drop-downs made for the two columns, so the lookup throws.
    assertThrows(Exception.class, () -> book.getFormControl(FormControlShape.CombBox, 2));
    // the filter's database name is written to .xls and read back
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out);
    WorkBook back = new WorkBook();
    back.read(new ByteArrayInputStream(out.toByteArray()));
    // The filter adds one defined name, which .xls keeps under its sheet.
    assertEquals(1, back.getDefinedNameCount());
    assertEquals("Sheet1!_FilterDatabase", back.getDefinedName(1));
  }

  @Test
  void hyperlinksAddedFoundAndRemoved() throws Exception
  {
    WorkBook book = new WorkBook();
    // The link covers rows 1 to 2 and columns 1 to 2. A lookup at (1, 2) inside finds it, (1, 3)
    // outside finds none, and index 0 reaches the only link.
    HyperLink link = book.addHyperlink(1, 1, 2, 2, "http://example.com/", HyperLink.kURLAbs, "site");
    assertEquals("http://example.com/", link.getLinkURLString());
    HyperLink found = book.getHyperlink(1, 2);
    assertNotNull(found);
    assertEquals("http://example.com/", found.getLinkURLString());
    assertEquals("http://example.com/", book.getHyperlink(0).getLinkURLString());
    assertNull(book.getHyperlink(1, 3));
    // After removal, both the cell lookup and the index lookup give null.
    book.removeHyperlink(found);
    assertNull(book.getHyperlink(1, 2));
    assertNull(book.getHyperlink(0));
  }

  @Test
  void listValidationFromARange() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "red");
    book.setText(1, 0, "green");
    book.setText(2, 0, "blue");
    DataValidation dv = book.CreateDataValidation();
    // eUser with a range formula makes a list drawn from A1:A3, placed on row 1, column 2 (C2).
    dv.setType(DataValidation.eUser);
    dv.setFormula1("$A$1:$A$3");
    book.setDataValidationForCell(1, 2, dv);

    DataValidation cell = book.getValidation(1, 2);
    assertEquals(DataValidation.eUser, cell.getType());
    assertEquals("$A$1:$A$3", cell.getFormula1());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out);
    WorkBook back = new WorkBook();
    back.read(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("$A$1:$A$3", back.getValidation(1, 2).getFormula1());
    Sheet poi = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
    // POI reads the same range from the .xls bytes as the list's first formula.
    assertEquals("$A$1:$A$3", poi.getDataValidations().get(0).getValidationConstraint().getFormula1());
  }

  @Test
  void rangeImageShowsFormulaValuesOfTheCellsAsEdited() throws Exception
  {
    WorkBook edited = new WorkBook();
    edited.setNumber(0, 0, 2);
    edited.setFormula(0, 1, "A1*3");
    // The first image is drawn while B1 = A1*3 is 6. After A1 changes to 5, the next image must
    // match a fresh book showing 15, so a drawn range does not keep stale formula results.
    edited.sheetRangeToImage(0, 0, 0, 1);
    edited.setNumber(0, 0, 5);
    WorkBook fresh = new WorkBook();
    fresh.setNumber(0, 0, 5);
    fresh.setFormula(0, 1, "A1*3");
    assertEquals("15", fresh.getText(0, 1));
    java.awt.image.BufferedImage shown = edited.sheetRangeToImage(0, 0, 0, 1), expected = fresh.sheetRangeToImage(0, 0, 0, 1);
    assertArrayEquals(expected.getRGB(0, 0, expected.getWidth(), expected.getHeight(), null, 0, expected.getWidth()),
        shown.getRGB(0, 0, shown.getWidth(), shown.getHeight(), null, 0, shown.getWidth()));
  }

  @Test
  void conditionalFormatDrawnAndKept() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 3);
    book.setNumber(1, 0, 8);
    book.setSelection(0, 0, 1, 0);
    ConditionFormat cf = book.CreateConditionFormat();
    cf.setType(ConditionFormat.eTypeCell);
    cf.setOperator(ConditionFormat.eOperatorGreaterThan);
    // The formula "5" is given relative to row 0, column 0, the top left of the selected A1:A2.
    cf.setFormula1("5", 0, 0);
    RangeStyle style = cf.getRangeStyle();
    style.setPattern(RangeStyle.PatternSolid);
    style.setPatternFG(0xFF0000);
    cf.setRangeStyle(style);
    book.setConditionalFormats(new ConditionFormat[] {cf});

    // only the cell above 5 is drawn with the rule's fill
    java.awt.image.BufferedImage img = book.sheetRangeToImage(0, 0, 1, 0);
    // The image spans A1:A2, so a point a quarter of the way down lies in A1 (3, not above 5) and
    // one three quarters down lies in A2 (8, drawn red).
    assertNotEquals(0xFF0000, img.getRGB(img.getWidth() / 2, img.getHeight() / 4) & 0xFFFFFF);
    assertEquals(0xFF0000, img.getRGB(img.getWidth() / 2, img.getHeight() * 3 / 4) & 0xFFFFFF);

    ConditionFormat[] back = book.getConditionalFormats();
    assertEquals(1, back.length);
    assertEquals(ConditionFormat.eOperatorGreaterThan, back[0].getOperator());
    assertEquals("5", back[0].getFormula1(0, 0));
    SheetConditionalFormatting written = asXls(book).getSheetAt(0).getSheetConditionalFormatting();
    assertEquals(1, written.getNumConditionalFormattings());
    // The .xls holds the rule over the selection A1:A2 it was made on.
    assertEquals("A1:A2", written.getConditionalFormattingAt(0).getFormattingRanges()[0].formatAsString());
    assertEquals("5", written.getConditionalFormattingAt(0).getRule(0).getFormula1());
  }

  @Test
  void aReadConditionalFormatKeepsItsFontSize() throws Exception
  {
    HSSFWorkbook xls = new HSSFWorkbook();
    org.apache.poi.hssf.usermodel.HSSFSheet sheet = xls.createSheet("S");
    sheet.createRow(0).createCell(0).setCellValue(5);
    SheetConditionalFormatting formats = sheet.getSheetConditionalFormatting();
    org.apache.poi.ss.usermodel.ConditionalFormattingRule rule = formats.createConditionalFormattingRule(
        org.apache.poi.ss.usermodel.ComparisonOperator.GT, "1");
    // POI takes this height in twips, twentieths of a point, so 400 is the 20-point size read
    // back.
    rule.createFontFormatting().setFontHeight(400);
    formats.addConditionalFormatting(
        new org.apache.poi.ss.util.CellRangeAddress[] {org.apache.poi.ss.util.CellRangeAddress.valueOf("A1:A3")}, rule);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    xls.write(out);

    WorkBook book = new WorkBook();
    book.read(new ByteArrayInputStream(out.toByteArray()));
    // The rule is looked up through the selection, here A1 inside A1:A3.
    book.setSelection(0, 0, 0, 0);
    ConditionFormat[] back = book.getConditionalFormats();
    assertEquals(1, back.length);
    assertEquals(20, back[0].getRangeStyle().getFontSize());
  }

  @Test
  void protectedSheetRefusesLockedCells() throws Exception
  {
    WorkBook book = new WorkBook();
    RangeStyle open = book.getRangeStyle(0, 1, 0, 1);
    open.setLocked(false);
    // B1 is unlocked before protection is turned on; A1 keeps the default lock.
    book.setRangeStyle(open, 0, 1, 0, 1);
    book.setSheetProtected(0, true, null);
    assertTrue(book.isSheetProtected(0));
    // Every kind of write to locked A1 throws and leaves it empty. Unlocked B1 takes numbers,
    // formulas and entries, including a formula over an existing number.
    assertThrows(Exception.class, () -> book.setEntry(0, 0, "no"));
    assertThrows(Exception.class, () -> book.setText(0, 0, "no"));
    assertThrows(Exception.class, () -> book.setNumber(0, 0, 1));
    assertThrows(Exception.class, () -> book.setFormula(0, 0, "1+1"));
    assertEquals("", book.getText(0, 0));
    book.setNumber(0, 1, 2);
    book.setFormula(0, 1, "1+2");
    assertEquals(3, book.getNumber(0, 1), 1e-9);
    book.setEntry(0, 1, "yes");
    assertEquals("yes", book.getText(0, 1));
    // Turning protection off makes A1 writable again.
    book.setSheetProtected(0, false, null);
    book.setEntry(0, 0, "now");
    assertEquals("now", book.getText(0, 0));
  }

  @Test
  void sheetCopiesKeepTheirPlaceAndTabColour() throws Exception
  {
    WorkBook source = new WorkBook();
    source.setNumSheets(2);
    source.setSheetName(1, "Data");
    source.setNumber(1, 0, 0, 5);
    source.setFormula(1, 1, 0, "A1*2");
    source.setSheetName(0, "Other");
    source.setFormula(1, 0, 1, "Other!A1&Data!A1");
    source.setSheet(0);
    WorkBook book = new WorkBook();
    book.setNumSheets(3);
    book.setSheetName(1, "Other");
    book.setText(1, 0, 0, "other");
    // Source sheet 1 (Data) is copied into this book at index 2; the source's Other is not copied,
    // even though this book has a sheet of the same name.
    book.CopySheetFromBook(source, 1, 2);
    book.setSheet(2);
    // With sheet 2 current, the two-argument calls and the A1 text lookup address it: A3 gets 7
    // and A1 shows the copied 5.
    book.setNumber(2, 0, 7);
    assertEquals(7, book.getNumber(2, 0), 1e-9);
    assertEquals("5", book.getText("A1"));
    assertEquals("A1*2", book.getFormula(1, 0));
    // The copied A2 = A1*2 computes 10 from the copied 5.
    assertEquals(10, book.getNumber(1, 0), 1e-9);
    assertEquals("other", book.getText(1, 0, 0));
    assertEquals("A1*2", asXlsx(book).getWorkbook().getSheetAt(2).getRow(1).getCell(0).getCellFormula());
    // the other source sheet stays the source book's, the copied one is the copy
    String link = "[Workbook]Other!A1&Data!A1";
    assertEquals(link, book.getFormula(0, 1));
    assertEquals(link, asXls(book).getSheetAt(2).getRow(0).getCell(1).getCellFormula());
    // .xlsx names the book by its external link, which the library reads back
    ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
    book.writeXLSX(xlsx);
    XSSFWorkbook poi = new XSSFWorkbook(new ByteArrayInputStream(xlsx.toByteArray()));
    assertEquals("[1]Other!A1&Data!A1", poi.getSheetAt(2).getRow(0).getCell(1).getCellFormula());
    assertEquals("Other", poi.getExternalLinksTable().get(0).getSheetNames().get(0));
    // the .xls reader and the .xlsx one in either mode read it back the same, not as this book's Other
    ByteArrayOutputStream xls = new ByteArrayOutputStream();
    book.write(xls);
    // Mode 0 reads the .xlsx with StAX, mode 1 reads it without, and mode 2 reads the .xls bytes.
    for (int mode = 0; mode < 3; mode++)
    {
      WorkBook back = new WorkBook();
      back.setXMLStaxMode(mode == 0);
      if (mode < 2)
        back.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
      else
        back.read(new ByteArrayInputStream(xls.toByteArray()));
      back.setSheet(2);
      assertEquals(link, back.getFormula(0, 1));
    }

    book.setSheet(0);
    book.setSheetTabColor(java.awt.Color.RED);
    int tab = book.getSheetTabColor();
    // copySheet(0) makes four sheets. Checking sheets 0 and 1 for the tab colour expects the copy
    // right after its original, ahead of the untinted Other.
    book.copySheet(0);
    assertEquals(4, book.getNumSheets());
    for (int sheet = 0; sheet < 2; sheet++)
    {
      book.setSheet(sheet);
      assertEquals(tab, book.getSheetTabColor());
    }
    // each sheet's tab colour ends its SHEETEXT record
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out);
    // Walks the raw records of the .xls Workbook stream and compares the byte four from the end of
    // each serialized SHEETEXT record with the tab value; the two tinted sheets give two matches.
    long tabbed = RecordFactory.createRecords(new POIFSFileSystem(new ByteArrayInputStream(out.toByteArray()))
        .createDocumentInputStream("Workbook")).stream().filter(r -> r.getSid() == UnknownRecord.SHEETEXT_0862)
        .map(r -> r.serialize()).filter(d -> d[d.length - 4] == tab).count();
    assertEquals(2, tabbed);
  }

  @Test
  void referencesFollowSheetsInsertedOrDeletedBeforeThem() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setNumSheets(3);
    book.setNumber(1, 0, 0, 7);
    book.setNumber(2, 0, 0, 5);
    book.setFormula(0, 0, 0, "Sheet2!A1");
    book.setFormula(0, 1, 0, "SUM(Sheet2:Sheet3!A1)");
    // A sheet inserted at 0 moves the formulas' sheet to index 1. One inserted at 3 falls between
    // Sheet2 and Sheet3, inside the SUM span.
    book.insertSheets(0, 1);
    book.insertSheets(3, 1);
    assertEquals("Sheet2!A1", book.getFormula(1, 0, 0));
    // References follow their sheets, so Sheet2!A1 still reads 7 and the span still sums 7 + 5 =
    // 12, with the new sheet inside it empty.
    assertEquals(7, book.getNumber(1, 0, 0), 1e-9);
    assertEquals("SUM(Sheet2:Sheet3!A1)", book.getFormula(1, 1, 0));
    assertEquals(12, book.getNumber(1, 1, 0), 1e-9);
    // Deleting the sheet at 0 brings the formulas back to sheet 0 with the same text and values.
    book.deleteSheets(0, 1);
    assertEquals("Sheet2!A1", book.getFormula(0, 0, 0));
    assertEquals("SUM(Sheet2:Sheet3!A1)", book.getFormula(0, 1, 0));
    assertEquals(12, book.getNumber(0, 1, 0), 1e-9);
    // a book of four sheets read from .xls keeps its references
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.write(out);
    WorkBook back = new WorkBook();
    back.read(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("SUM(Sheet2:Sheet3!A1)", back.getFormula(0, 1, 0));
  }

  @Test
  void spanValuesFollowSheetsMovedOrDeletedAfterTheyWereCalculated() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setNumSheets(5);
    for (int i = 0; i < 5; i++)
      book.setNumber(i, 0, 1, (i + 1) * 100);
    // B1 holds 100 times the sheet number, so Sheet3:Sheet5 sums 300 + 400 + 500 = 1200.
    book.setFormula(0, 1, 1, "SUM(Sheet3:Sheet5!B1)");
    assertEquals(1200, book.getNumber(0, 1, 1), 1e-9);
    book.setSheet(4);
    // Sheet5 (index 4) moves to the front, leaving Sheet4 as the last sheet of the span. The
    // formula, now on index 1, reads Sheet3:Sheet4 and sums 300 + 400 = 700.
    book.moveSheet(0);
    book.recalc();
    assertEquals("SUM(Sheet3:Sheet4!B1)", book.getFormula(1, 1, 1));
    assertEquals(700, book.getNumber(1, 1, 1), 1e-9);
    // Deleting index 4, Sheet4, shrinks the span to Sheet3 alone, giving 300.
    book.deleteSheets(4, 1);
    book.recalc();
    assertEquals(300, book.getNumber(1, 1, 1), 1e-9);
  }

  @Test
  void valuesFromAnotherBookOfTheGroupFollowItsChangesAndName() throws Exception
  {
    WorkBook source = new WorkBook();
    // Books sharing this group name resolve links to each other by workbook name.
    source.setGroup("linked books");
    source.setNumSheets(2);
    source.setSheetName(0, "Inputs");
    source.setNumber(0, 0, 0, 21);
    source.setFormula(1, 0, 0, "Inputs!A1*2");
    WorkBook copied = new WorkBook();
    copied.setGroup("linked books");
    // Source sheet 1 becomes sheet 0 of copied, with Inputs!A1 now a link to the source book.
    // Naming the source afterwards changes the shown formula to the bracketed name.
    copied.CopySheetFromBook(source, 1, 0);
    source.setWorkbookName("SrcBook");
    assertEquals("[SrcBook]Inputs!A1*2", copied.getFormula(0, 0, 0));
    WorkBook typed = new WorkBook();
    typed.setGroup("linked books");
    typed.setFormula(0, 0, 0, "[SrcBook]Inputs!A1");
    assertEquals("[SrcBook]Inputs!A1", typed.getFormula(0, 0, 0));
    // copied computes 21 * 2 = 42 and typed reads 21. After the source moves to 30, recalc gives
    // 60 and 30.
    assertEquals(42, copied.getNumber(0, 0, 0), 1e-9);
    assertEquals(21, typed.getNumber(0, 0, 0), 1e-9);
    source.setNumber(0, 0, 0, 30);
    copied.recalc();
    typed.recalc();
    assertEquals(60, copied.getNumber(0, 0, 0), 1e-9);
    assertEquals(30, typed.getNumber(0, 0, 0), 1e-9);
    // Renaming the source sheet rewrites the sheet name inside the typed link.
    source.setSheetName(0, "Prices");
    assertEquals("[SrcBook]Prices!A1", typed.getFormula(0, 0, 0));
  }

  @Test
  void aBookReadBeforeJoiningTheGroupFollowsTheOtherBook() throws Exception
  {
    WorkBook source = new WorkBook();
    source.setGroup("joined after reading");
    source.setSheetName(0, "Inputs");
    source.setNumber(0, 0, 0, 21);
    source.setWorkbookName("SrcBook");
    WorkBook typed = new WorkBook();
    typed.setGroup("joined after reading");
    typed.setFormula(0, 0, 0, "[SrcBook]Inputs!A1*2");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    typed.write(out);
    WorkBook back = new WorkBook();
    back.read(new ByteArrayInputStream(out.toByteArray()));
    // back joins the group only after reading, yet the written link still resolves: 30 * 2 = 60
    // after recalc.
    back.setGroup("joined after reading");
    source.setNumber(0, 0, 0, 30);
    back.recalc();
    assertEquals("[SrcBook]Inputs!A1*2", back.getFormula(0, 0, 0));
    assertEquals(60, back.getNumber(0, 0, 0), 1e-9);
  }

  @Test
  void anXlsxFileReadInTheGroupFollowsTheOtherBookInEitherReadMode() throws Exception
  {
    WorkBook source = new WorkBook();
    source.setGroup("read in the group");
    source.setSheetName(0, "Inputs");
    source.setWorkbookName("SrcBook");
    WorkBook typed = new WorkBook();
    typed.setGroup("read in the group");
    typed.setFormula(0, 0, 0, "[SrcBook]Inputs!A1*2");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    typed.writeXLSX(out);
    for (int mode = 0; mode < 2; mode++)
    {
      // The source is reset to 21 before each read, so each read book first computes 42, then 60
      // once the source moves to 30.
      source.setNumber(0, 0, 0, 21);
      WorkBook back = new WorkBook();
      back.setGroup("read in the group");
      back.setXMLStaxMode(mode == 0);
      back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
      assertEquals(42, back.getNumber(0, 0, 0), 1e-9);
      source.setNumber(0, 0, 0, 30);
      back.recalc();
      assertEquals(60, back.getNumber(0, 0, 0), 1e-9);
    }
  }

  @Test
  void aBookThatQuitsItsGroupGoesOnAlone() throws Exception
  {
    WorkBook other = new WorkBook();
    other.setGroup("quitted");
    WorkBook book = new WorkBook();
    book.setGroup("quitted");
    book.quitGroup();
    book.setNumber(0, 0, 0, 5);
    book.setFormula(0, 1, 0, "A1*2");
    assertEquals(10, book.getNumber(0, 1, 0), 1e-9);
  }

  @Test
  void anXlsxLinkToABookWithASpaceInItsNameIsAValidAddress() throws Exception
  {
    // Each pair is a book name and its expected linked file name in the .xlsx. Spaces become %20
    // and % becomes %25, so the literal "%20" in the second name turns into "%2520"; ^, { and }
    // are escaped while + is kept.
    String[][] namesAndAddresses = {{"My Book", "My%20Book"},
        {"100% a%20b^{c}+d", "100%25%20a%2520b%5E%7Bc%7D+d"}};
    for (String[] nameAndAddress : namesAndAddresses)
    {
      WorkBook source = new WorkBook();
      source.setGroup("spaced names");
      source.setSheetName(0, "Inputs");
      source.setWorkbookName(nameAndAddress[0]);
      WorkBook typed = new WorkBook();
      typed.setGroup("spaced names");
      // A book name with spaces needs the quoted '[name]Sheet' form.
      typed.setFormula(0, 0, 0, "'[" + nameAndAddress[0] + "]Inputs'!A1*2");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      typed.writeXLSX(out);
      XSSFWorkbook poi = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
      assertEquals(nameAndAddress[1], poi.getExternalLinksTable().get(0).getLinkedFileName());
      for (int mode = 0; mode < 2; mode++)
      {
        WorkBook back = new WorkBook();
        back.setXMLStaxMode(mode == 0);
        back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
        // Both read modes turn the address back into the original name.
        assertEquals("'[" + nameAndAddress[0] + "]Inputs'!A1*2", back.getFormula(0, 0, 0));
      }
    }
  }

  @Test
  void anXlsxFileReadOutsideTheGroupNamesTheOtherBookAsWritten(@TempDir Path dir) throws Exception
  {
    // The second name has the shape of a web address; either way, the written link must come back
    // as the same formula text.
    for (String name : new String[] {"SrcBook", "https://example.com/dir/Src.xlsx"})
    {
      WorkBook source = new WorkBook();
      source.setGroup("named in the file");
      source.setSheetName(0, "Inputs");
      source.setWorkbookName(name);
      WorkBook typed = new WorkBook();
      typed.setGroup("named in the file");
      typed.setFormula(0, 0, 0, "'[" + name + "]Inputs'!A1*2");
      String file = dir.resolve("Typed.xlsx").toString();
      typed.writeXLSX(file);
      // back joins no group, so it names the other book as the file wrote it.
      WorkBook back = new WorkBook();
      back.readXLSX(file);
      assertEquals(typed.getFormula(0, 0, 0), back.getFormula(0, 0, 0));
    }
  }

  @Test
  void commentsAddedFoundAndRemoved() throws Exception
  {
    WorkBook book = new WorkBook();
    // Adds a note with an author at row 2, column 3; index 0 then reaches that only note.
    book.addComment(2, 3, "check this", "ann");
    assertEquals(1, book.getCommentCount());
    CommentShape note = book.getComment(2, 3);
    assertEquals("check this", note.getText());
    assertEquals("ann", note.getAuthor());
    assertEquals(3, book.getComment(0).getCol());
    book.removeComment(note);
    assertEquals(0, book.getCommentCount());
  }

  @Test
  void copyDownAndRightFillFormulas() throws Exception
  {
    WorkBook book = new WorkBook();
    for (int i = 0; i < 3; i++)
    {
      book.setNumber(i, 0, i + 1);
      book.setNumber(5, i, 10 * (i + 1));
    }
    book.setFormula(0, 1, "A1*2");
    book.setSelection(0, 1, 2, 1);
    // Copying B1 down through B3 moves the relative reference: B3 gets A3*2 = 3 * 2 = 6.
    book.editCopyDown();
    assertEquals("A3*2", book.getFormula(2, 1));
    assertEquals(6, book.getNumber(2, 1), 1e-9);

    book.setFormula(6, 0, "A6+1");
    book.setSelection(6, 0, 6, 2);
    // Copying A7 right through C7 gives C7 = C6+1 = 30 + 1 = 31.
    book.editCopyRight();
    assertEquals("C6+1", book.getFormula(6, 2));
    assertEquals(31, book.getNumber(6, 2), 1e-9);
  }

  @Test
  void copyDownAndRightOnAProtectedSheetReportTheRefusal() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 1);
    book.setFormula(0, 1, "A1*2");
    // Protection comes on after the formula is in B1. B1 to B3 keep the default lock, so both
    // copies throw and B3 stays without a formula.
    book.setSheetProtected(0, true, "");
    book.setSelection(0, 1, 2, 1);
    assertThrows(Exception.class, book::editCopyDown);
    book.setSelection(0, 0, 0, 2);
    assertThrows(Exception.class, book::editCopyRight);
    assertEquals("", book.getFormula(2, 1));
  }
  @Test
  void xlsxKeepsFilterConditionalFormatValidationAndLink() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setText(0, 0, "name");
    book.setText(0, 1, "qty");
    book.setText(1, 0, "x");
    book.setNumber(1, 1, 3);
    book.setText(2, 0, "y");
    book.setNumber(2, 1, 8);
    book.setSelection(0, 0, 2, 1);
    book.autoFilter();
    book.setSelection(1, 1, 2, 1);
    ConditionFormat cf = book.CreateConditionFormat();
    cf.setType(ConditionFormat.eTypeCell);
    cf.setOperator(ConditionFormat.eOperatorGreaterThan);
    // The formula is given relative to row 1, column 1, the top left of the selected B2:B3.
    cf.setFormula1("5", 1, 1);
    RangeStyle style = cf.getRangeStyle();
    style.setPattern(RangeStyle.PatternSolid);
    style.setPatternFG(0xFF0000);
    cf.setRangeStyle(style);
    book.setConditionalFormats(new ConditionFormat[] {cf});
    DataValidation dv = book.CreateDataValidation();
    dv.setType(DataValidation.eUser);
    // A quoted comma list makes an explicit list, which POI reads as the items red and green, on
    // C5.
    dv.setFormula1("\"red,green\"");
    book.setDataValidationForCell(4, 2, dv);
    // Rows 5 to 5 and columns 0 to 0 put the link on A6.
    book.addHyperlink(5, 5, 0, 0, "http://example.com/", HyperLink.kURLAbs, "site");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    XSSFSheet poi = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
    assertEquals("A1:B3", poi.getCTWorksheet().getAutoFilter().getRef());
    SheetConditionalFormatting cfs = poi.getSheetConditionalFormatting();
    assertEquals(1, cfs.getNumConditionalFormattings());
    assertEquals("B2:B3", cfs.getConditionalFormattingAt(0).getFormattingRanges()[0].formatAsString());
    assertEquals("5", cfs.getConditionalFormattingAt(0).getRule(0).getFormula1());
    assertNotNull(cfs.getConditionalFormattingAt(0).getRule(0).getPatternFormatting());
    assertArrayEquals(new String[] {"red", "green"},
        poi.getDataValidations().get(0).getValidationConstraint().getExplicitListValues());
    assertEquals("C5", poi.getDataValidations().get(0).getRegions().getCellRangeAddress(0).formatAsString());
    assertEquals("http://example.com/", poi.getHyperlink(5, 0).getAddress());

    // true reads with StAX and false without. Each must find the filter drop-down, the rule, the
    // validation, and the link with its tip text.
    for (boolean stax : new boolean[] {true, false})
    {
      WorkBook back = new WorkBook();
      back.setXMLStaxMode(stax);
      back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
      assertNotNull(back.getFormControl(FormControlShape.CombBox, 1));
      back.setSelection(1, 1, 2, 1);
      ConditionFormat[] rules = back.getConditionalFormats();
      assertEquals(1, rules.length);
      assertEquals(ConditionFormat.eOperatorGreaterThan, rules[0].getOperator());
      assertEquals("5", rules[0].getFormula1(1, 1));
      assertEquals(DataValidation.eUser, back.getValidation(4, 2).getType());
      assertEquals("\"red,green\"", back.getValidation(4, 2).getFormula1());
      assertEquals("http://example.com/", back.getHyperlink(5, 0).getLinkURLString());
      assertEquals("site", back.getHyperlink(5, 0).getToolTipString());
    }
  }

  @Test
  void sheetCopiesRunWithAReferenceToNoSheet() throws Exception
  {
    // a reference to a deleted sheet, and one to another book through .xlsb, which keeps no links
    WorkBook deleted = new WorkBook();
    deleted.setNumSheets(2);
    deleted.setSheetName(1, "Other");
    deleted.setFormula(0, 0, 1, "Other!A1");
    // Deleting Other leaves Sheet1!B1 referring to no sheet.
    deleted.deleteSheets(1, 1);
    WorkBook source = new WorkBook();
    source.setNumSheets(2);
    source.setSheetName(0, "Other");
    source.setFormula(1, 0, 1, "Other!A1");
    WorkBook linked = new WorkBook();
    // Sheet 0 of linked refers to the source book's Other. Written to .xlsb and read back, that
    // reference has nothing to point at.
    linked.CopySheetFromBook(source, 1, 0);
    ByteArrayOutputStream xlsb = new ByteArrayOutputStream();
    linked.writeXLSB(xlsb);
    WorkBook back = new WorkBook();
    back.readXLSB(new ByteArrayInputStream(xlsb.toByteArray()));
    for (WorkBook book : new WorkBook[] {deleted, back})
    {
      book.setNumber(0, 0, 0, 5);
      // ERROR.TYPE gives 4 for #REF!, whereas a B1 that read the copy's own A1 (5) would be no
      // error at all.
      book.setFormula(0, 0, 2, "ERROR.TYPE(B1)");
      // The copy must carry the dangling reference over rather than resolve it against the copy's
      // cells; the count of two shows it landed.
      book.copySheet(0);
      assertEquals(2, book.getNumSheets());
      // #REF!, not the sheet's own A1
      assertEquals(4, book.getNumber(1, 0, 2), 1e-9);
    }
  }

  @Test
  void anInvalidCustomFormatIsRefused() throws Exception
  {
    WorkBook book = new WorkBook();
    RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
    // Number formats take at most four sections separated by semicolons, so five are refused when
    // set on the style.
    assertThrows(Exception.class, () -> style.setCustomFormat("0;0;0;0;0"));
  }
}
