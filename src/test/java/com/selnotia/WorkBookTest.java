/*
 * Tests for WorkBook, the spreadsheet facade. Most tests start from sample(), which sets A1=2,
 * A2=3, text in B1 and A3=SUM(A1:A2)*2, and then drive one feature: recalculation, .xls, .xlsx,
 * encrypted and CSV round trips, sheet and range edits, sorting, charts, and image and PDF output.
 * The @BeforeEach hook moves the licence expiry ahead before every test. One test instead starts a
 * separate JVM through main, so the licence state a new process starts with applies. Another test
 * reaches into the engine behind the facade to check how its lock is handed over.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.poi.poifs.crypt.ChainingMode;
import org.apache.poi.poifs.crypt.CipherAlgorithm;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sheet.core.LicenseState;

class WorkBookTest
{
  @BeforeEach
  void licence()
  {
    // Sets the expiry thirty days ahead. 30L * 24 * 3600 * 1000 = 2,592,000,000 ms, which is past
    // Integer.MAX_VALUE, so the long literal 30L keeps the product from overflowing int
    // arithmetic.
    LicenseState.expiryMillis = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
  }

  /**
   * Cells are given as (row, column) from 0, so the formula in row 2 is A3. It reads A1=2 and
   * A2=3, giving (2 + 3) * 2 = 10.
   */
  private static WorkBook sample() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 2);
    book.setNumber(1, 0, 3);
    book.setText(0, 1, "two");
    book.setFormula(2, 0, "SUM(A1:A2)*2");
    return book;
  }

  @Test
  void formulaIsComputedAndPrintedBack() throws Exception
  {
    WorkBook book = sample();
    assertEquals(10, book.getNumber(2, 0), 1e-9);
    assertEquals("SUM(A1:A2)*2", book.getFormula(2, 0));
    // The new result is checked only after recalc() has run: (7 + 3) * 2 = 20.
    book.setNumber(0, 0, 7);
    book.recalc();
    assertEquals(20, book.getNumber(2, 0), 1e-9);
  }

  @Test
  void xlsRoundTrip() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // write() puts the .xls form in memory. read() on a fresh book must restore the text, the
    // formula text and its computed value.
    sample().write(out);
    WorkBook back = new WorkBook();
    back.read(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("two", back.getText(0, 1));
    assertEquals("SUM(A1:A2)*2", back.getFormula(2, 0));
    assertEquals(10, back.getNumber(2, 0), 1e-9);
  }

  @Test
  void xlsxRoundTrip() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    sample().writeXLSX(out);
    WorkBook back = new WorkBook();
    back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("two", back.getText(0, 1));
    assertEquals(10, back.getNumber(2, 0), 1e-9);
  }

  @Test
  void passwordProtectedXlsx() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    sample().writeXLSX(out, "secret");
    WorkBook back = new WorkBook();
    back.readXLSX(new ByteArrayInputStream(out.toByteArray()), "secret");
    assertEquals("two", back.getText(0, 1));
  }

  @Test
  void xlsxEncryptedWith256BitKeyOpensWithItsPassword() throws Exception
  {
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    sample().writeXLSX(plain);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (POIFSFileSystem fs = new POIFSFileSystem())
    {
      // The container is built by hand with POI: agile mode, AES-256, SHA-1, a 256-bit key,
      // 16-byte blocks and CBC. This makes readXLSX handle these settings whether or not
      // writeXLSX(out, password) produces them.
      Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile, CipherAlgorithm.aes256, HashAlgorithm.sha1,
          256, 16, ChainingMode.cbc).getEncryptor();
      encryptor.confirmPassword("secret");
      // The inner try closes the data stream before fs.writeFilesystem. POI writes the encrypted
      // package into fs when that stream closes, so writing the file system first would leave the
      // data out.
      try (OutputStream os = encryptor.getDataStream(fs))
      {
        os.write(plain.toByteArray());
      }
      fs.writeFilesystem(out);
    }
    WorkBook back = new WorkBook();
    back.readXLSX(new ByteArrayInputStream(out.toByteArray()), "secret");
    assertEquals("two", back.getText(0, 1));
    assertEquals(10, back.getNumber(2, 0), 1e-9);
  }

  @Test
  void csvInAndOut() throws Exception
  {
    WorkBook book = new WorkBook();
    // The two lines give (0,0)=1, (0,1)=2, (1,0)=3 and (1,1)=4.
    book.setCSVString("1,2\n3,4\n");
    assertEquals(4, book.getNumber(1, 1), 1e-9);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeCSV(out);
    // the text is written in the default code page (UTF-16 with its byte order mark where the
    // locale has no other), so it is read back rather than compared as bytes
    WorkBook back = new WorkBook();
    back.read(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(2, back.getNumber(0, 1), 1e-9);
    assertEquals(3, back.getNumber(1, 0), 1e-9);
  }

  @Test
  void sheetsAddedRenamedAndDeleted() throws Exception
  {
    WorkBook book = new WorkBook();
    int before = book.getNumSheets();
    // Two sheets go in front, so the count grows by 2 from whatever a new book starts with. After
    // deleteSheets(0, 1) removes one sheet, the count is before + 1.
    book.insertSheets(0, 2);
    book.setSheetName(0, "First");
    assertEquals(before + 2, book.getNumSheets());
    assertEquals(0, book.findSheetByName("First"));
    book.deleteSheets(0, 1);
    assertEquals(before + 1, book.getNumSheets());
  }

  @Test
  void insertedRowsMoveReferences() throws Exception
  {
    WorkBook book = sample();
    // Inserting at row 0 with shift code 2 pushes the formula from row 2 to row 3 and its
    // references from A1:A2 to A2:A3. It still sums 2 + 3 and gives 10.
    book.insertRange(0, 0, 0, 255, (short) 2);
    assertEquals("SUM(A2:A3)*2", book.getFormula(3, 0));
    assertEquals(10, book.getNumber(3, 0), 1e-9);
  }

  @Test
  void sortOrdersRows() throws Exception
  {
    WorkBook book = new WorkBook();
    book.setNumber(0, 0, 3);
    book.setNumber(1, 0, 1);
    book.setNumber(2, 0, 2);
    // Rows 0 to 2 of column A hold 3, 1, 2. After the sort the first row holds 1 and the last row
    // holds 3.
    book.sort(0, 0, 2, 0, true, new int[] {1});
    assertEquals(1, book.getNumber(0, 0), 1e-9);
    assertEquals(3, book.getNumber(2, 0), 1e-9);
  }

  @Test
  void chartIsAddedAndKept() throws Exception
  {
    WorkBook book = sample();
    book.addChart(10, 10, 300, 200);
    assertEquals(1, book.getChartCount());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.writeXLSX(out);
    WorkBook back = new WorkBook();
    back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(1, back.getChartCount());
  }

  @Test
  void chartCopyKeepsItsSeries() throws Exception
  {
    WorkBook book = sample();
    ChartShape chart = book.addChart(10, 10, 300, 200);
    chart.setLinkRange("Sheet1!$A$1:$A$2", false);
    assertEquals(1, chart.getSeriesCount());
    // The copy becomes chart index 1, after the original at index 0. It must carry the same single
    // series with the same Y value formula text.
    book.copyChartTo(chart, 10, 0, 25, 6);
    ChartShape copy = book.getChart(1);
    assertEquals(1, copy.getSeriesCount());
    assertEquals(chart.getSeriesYValueFormula(0), copy.getSeriesYValueFormula(0));
  }

  @Test
  void rangeDrawnIntoImageAndPdf() throws Exception
  {
    WorkBook book = sample();
    assertNotNull(book.sheetRangeToImage(0, 0, 2, 1));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    book.exportPDF(out);
    // ISO-8859-1 maps each byte to one char, so the check reads the raw file header, which for a
    // PDF starts with %PDF.
    assertTrue(out.toString("ISO-8859-1").startsWith("%PDF"));
  }

  @Test
  void rangeCopiedWithItsRelativeReferences() throws Exception
  {
    WorkBook book = sample();
    // Rows 0 to 2 of column A are copied into column D, and the source keeps A1=2. The relative
    // references move three columns right, so D3 reads SUM(D1:D2)*2 = (2 + 3) * 2 = 10.
    book.copyRange(0, 0, 2, 0, 0, 3, 0, WorkBook.CopyAll);
    assertEquals(2, book.getNumber(0, 0), 1e-9);
    assertEquals(3, book.getNumber(1, 3), 1e-9);
    assertEquals("SUM(D1:D2)*2", book.getFormula(2, 3));
    assertEquals(10, book.getNumber(2, 3), 1e-9);
  }

  @Test
  void backgroundRunGivingWayKeepsTheCallersHold() throws Exception
  {
    app.sheet.BookEngine engine = app.sheet.BookEngine.Factory.create();
    engine.initWorkbook();
    app.sheet.Workbook book = engine.bookImpl();
    formula.FormulaEngine formulas = (formula.FormulaEngine) book.getCalcEngine();
    // The test thread takes the engine lock first and keeps it until after hasLock is read.
    engine.getLock();
    Thread waiter = new Thread(() -> { engine.getLock(); engine.releaseLock(); });
    waiter.start();
    // The run below starts only once the waiter is parked in getLock, so another thread is already
    // queued for the lock while the formula engine runs.
    while (waiter.getState() != Thread.State.WAITING)
    {
      Thread.sleep(5);
    }
    formulas.scheduleGC();
    formulas.run();
    // hasLock is read before releaseLock, so it shows whether run() left this thread holding the
    // group's lock even with a waiter queued.
    boolean held = book.getGroup().hasLock();
    engine.releaseLock();
    // The join is bounded at 5 seconds so a waiter that never gets the lock cannot hang the test.
    // The assertion comes after the release, so the lock is given up even when the assertion
    // fails.
    waiter.join(5000);
    assertTrue(held);
  }

  /** Makes a book with the shipped licence state (the trial check runs once per process). */
  public static void main(String[] args)
  {
    new WorkBook();
  }

  @Test
  void expiredTrialStopsANewBook() throws Exception
  {
    // The child JVM needs the test classes, the classes holding WorkBook and this JVM's own class
    // path, joined with the platform path separator.
    String cp = java.nio.file.Paths.get(WorkBookTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        + java.io.File.pathSeparator
        + java.nio.file.Paths.get(WorkBook.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        + java.io.File.pathSeparator + System.getProperty("java.class.path");
    // The child runs this class's main, where no @BeforeEach sets the expiry.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
        WorkBookTest.class.getName()).redirectErrorStream(true).start();
    // Standard error is merged into standard output and read to the end before waitFor. This keeps
    // the child from stalling on a full pipe and puts its stack trace into out.
    String out = new String(p.getInputStream().readAllBytes());
    // The test expects a nonzero exit and TrialChecker$TimedOutError in the output, with the whole
    // output as the failure message.
    assertNotEquals(0, p.waitFor());
    assertTrue(out.contains("TrialChecker$TimedOutError"), out);
  }
}
