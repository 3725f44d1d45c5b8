/*
 * Checks public WorkBook calls against one another: A1 names and zero-based row and column indices
 * reach the same cells, hyperlinks span the rows and columns given, bad input raises
 * SheetException and leaves cells unchanged, text files are decoded in a named charset, and CSV
 * quoting survives a write and a read with a comma or a semicolon separator.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sheet.core.LicenseState;
import sheet.core.SheetException;

class ApiRulesTest
{
  @BeforeEach
  void licence()
  {
    // Moves the licence expiry 30 days past now before each test.
    LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
  }

  @Test
  void a1AndRowColumnFormsReachTheSameCells() throws Exception
  {
    WorkBook book = new WorkBook();
    // C2 is row index 1, column index 2: indices count from 0, while A1 row numbers count from 1.
    book.setText("C2", "abc");
    assertEquals("abc", book.getText(1, 2));
    book.setNumber(4, 3, 12.5);
    assertEquals(12.5, book.getNumber("D5"), 1e-9);
    book.setNumber("B7", 3);
    assertEquals(3, book.getNumber(6, 1), 1e-9);
    book.setText(0, 0, "x");
    assertEquals("x", book.getText("A1"));
    // The third argument true gives the relative D5, false the absolute $D$5.
    assertEquals("D5", book.formatRCNr(4, 3, true));
    assertEquals("$D$5", book.formatRCNr(4, 3, false));
    book.setFormula(0, 5, "D5*2");
    // D5 holds 12.5, so D5*2 in F1 is 25.
    assertEquals(25, book.getNumber("F1"), 1e-9);
    // sheets are counted from 0 too: sheet 1 is the second one
    book.setNumSheets(2);
    // The sheet-first form writes sheet 1, row 2, column 0, which is A3, without changing the
    // current sheet; setSheet then points the shorter calls at it.
    book.setText(1, 2, 0, "second");
    book.setSheet(1);
    assertEquals("second", book.getText("A3"));
    assertEquals("second", book.getText(2, 0));
    book.setSheet(0);
    assertEquals("abc", book.getText("C2"));
  }

  @Test
  void hyperlinkCoversTheRowsAndColumnsGiven() throws Exception
  {
    WorkBook book = new WorkBook();
    // startRow, endRow, startCol, endCol
    book.addHyperlink(2, 2, 3, 3, "http://a.example/", HyperLink.kURLAbs, "a");
    book.addHyperlink(0, 0, 4, 5, "http://b.example/", HyperLink.kURLAbs, "b");
    // The first link is row 2 column 3, D3; the second spans row 0, columns 4 and 5, E1:F1.
    assertEquals("Sheet1!$D$3", book.getHyperlink(0).getRange());
    assertEquals("Sheet1!$E$1:$F$1", book.getHyperlink(1).getRange());
    assertEquals("http://a.example/", book.getHyperlink(2, 3).getLinkURLString());
    assertEquals("http://b.example/", book.getHyperlink(0, 5).getLinkURLString());
    // getHyperlink by row and column gives null for a cell outside every link's range, here C3 and
    // A1.
    assertNull(book.getHyperlink(2, 2));
    assertNull(book.getHyperlink(0, 0));
  }

  @Test
  void badCallsComeBackAsSheetException() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setNumSheets(2);
    // Refused in turn: an unfinished range, a column past the last, an unbalanced formula, a
    // negative row, row 2^30, sheet 2 when only sheets 0 and 1 exist, and a negative sheet or row
    // index in the sheet-first forms.
    assertThrows(SheetException.class, () -> book.setText("A1:", "x"));
    assertThrows(SheetException.class, () -> book.getNumber("ZZZZZ1"));
    assertThrows(SheetException.class, () -> book.setFormula(0, 0, "SUM(1,"));
    assertThrows(SheetException.class, () -> book.setText(-1, 0, "x"));
    assertThrows(SheetException.class, () -> book.setNumber(1073741824, 0, 1));
    assertThrows(SheetException.class, () -> book.setSheet(2));
    assertThrows(SheetException.class, () -> book.getText(-1, 0, 0));
    assertThrows(SheetException.class, () -> book.setFormula(2, 0, 0, "1"));
    // a refused call leaves the cells as they were
    assertEquals("", book.getText(0, 0));
  }

  @Test
  void textIsReadInTheEncodingGiven(@TempDir Path dir) throws Exception
  {
    // The u-umlaut and A-ring are one byte each in Latin-1, so reading them in another charset
    // would break the text checks.
    byte[] latin1 = "M\u00fcller,1\n\u00c5se,2\n".getBytes(StandardCharsets.ISO_8859_1);
    Path file = dir.resolve("names.csv");
    Files.write(file, latin1);
    WorkBook book = new WorkBook();
    book.read(file.toString(), "ISO-8859-1");
    assertEquals("M\u00fcller", book.getText(0, 0));
    assertEquals("\u00c5se", book.getText(1, 0));
    assertEquals(2, book.getNumber(1, 1), 1e-9);
    WorkBook fromStream = new WorkBook();
    // windows-1252 maps these two bytes to the same characters as ISO-8859-1, so the stream read
    // gives the same text.
    fromStream.read(new ByteArrayInputStream(latin1), "windows-1252");
    assertEquals("M\u00fcller", fromStream.getText(0, 0));
  }

  @Test
  void csvQuotesSeparatorsQuotesAndLineBreaksBothWays() throws Exception
  {
    WorkBook book = new WorkBook();
    // Quoted fields hold a comma, a quote written as two quotes, and a line break; the second
    // record is plain,1,2.
    book.setCSVString("\"a,b\",\"say \"\"hi\"\"\",\"two\nlines\"\nplain,1,2\n");
    assertEquals("a,b", book.getText(0, 0));
    assertEquals("say \"hi\"", book.getText(0, 1));
    assertEquals("two\nlines", book.getText(0, 2));
    assertEquals("plain", book.getText(1, 0));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Written and read back with the default separator, the quoted fields must come back unchanged
    // and the unquoted 2 as a number.
    book.writeCSV(out);
    WorkBook back = new WorkBook();
    back.read(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("a,b", back.getText(0, 0));
    assertEquals("say \"hi\"", back.getText(0, 1));
    assertEquals("two\nlines", back.getText(0, 2));
    assertEquals(2, back.getNumber(1, 2), 1e-9);

    WorkBook semi = new WorkBook();
    // The separator is set before parsing, so "x;y" in quotes stays one field.
    semi.setCSVSeparator(';');
    semi.setCSVString("1;\"x;y\"\n");
    assertEquals(1, semi.getNumber(0, 0), 1e-9);
    assertEquals("x;y", semi.getText(0, 1));
    // Written with semicolons and read back with semicolons, a text with a comma stays one field.
    semi.setText(1, 0, "a,b");
    out = new ByteArrayOutputStream();
    semi.writeCSV(out);
    WorkBook semiBack = new WorkBook();
    semiBack.setCSVSeparator(';');
    semiBack.read(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("x;y", semiBack.getText(0, 1));
    assertEquals("a,b", semiBack.getText(1, 0));
  }
}
