import app.sheet.BookEngine;
import com.selnotia.SpreadsheetView;
import com.selnotia.WorkBook;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Reads a book, prints each used cell as "Sheet!A1 <formula> = <text>", recalculates and writes the book
 * to a second file chosen by its extension (.xls, .xlsx, .xlsb, .csv, .pdf, .png). With --view it shows
 * the book in a SpreadsheetView instead.
 */
public class Example
{
  /**
   * Reads IN, lists its cells, and when OUT is given writes a recalculated copy; "--view IN" only
   * shows the book and skips everything else.
   */
  public static void main(String[] args) throws Exception
  {
    if (args.length > 0 && args[0].equals("--view"))
    {
      // The file is read on the calling thread, so a missing or unreadable file ends main with an
      // exception before any window is made.
      byte[] bytes = Files.readAllBytes(Paths.get(args[1]));
      String viewExt = extension(args[1]);
      // The engine, the view and the frame are all made on the Swing event thread.
      SwingUtilities.invokeLater(() -> {
        try
        {
          // the book is read by its extension, as below, and shown in a view of it
          BookEngine engine = BookEngine.Factory.create();
          if (viewExt.equals("xlsx"))
            engine.readXLSX(new ByteArrayInputStream(bytes));
          else if (viewExt.equals("xlsb"))
            engine.readXLSB(new ByteArrayInputStream(bytes));
          else
            engine.readFromBlob(bytes);
          SpreadsheetView view = new SpreadsheetView(engine.getBook(), engine.getBook().getGroup());
          JFrame frame = new JFrame(args[1]);
          // main has already returned by the time the frame shows, so closing the window is what
          // ends the process.
          frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
          frame.getContentPane().add(view);
          frame.setSize(900, 600);
          frame.setVisible(true);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          // A book that cannot be read or shown ends the process with status 1, since no window
          // will ever close it.
          System.exit(1);
        }
      });
      // Without this return, "--view" would be taken as the input file below.
      return;
    }
    if (args.length < 1)
    {
      System.err.println("usage: Example IN [OUT] | Example --view IN");
      // Status 2 marks a usage error, apart from status 1 for a failed view.
      System.exit(2);
    }
    // the cells are listed from a book of their own: going through its sheets changes its current sheet and
    // selection, and the book written keeps those it was read with
    WorkBook listed = read(args[0]);
    for (int s = 0; s < listed.getNumSheets(); s++)
    {
      listed.setSheet(s);
      String name = listed.getSheetName(s);
      // getLastRow and getLastColForRow are inclusive bounds, hence the <=. Each row is scanned
      // only up to its own last column.
      for (int r = 0; r <= listed.getLastRow(); r++)
        for (int c = 0; c <= listed.getLastColForRow(r); c++)
        {
          String formula = listed.getFormula(r, c);
          String text = listed.getFormattedText(r, c);
          // Cells with neither a formula nor text are skipped, so blank cells inside the used
          // range print nothing.
          if ((formula == null || formula.isEmpty()) && (text == null || text.isEmpty()))
            continue;
          String ref = listed.formatRCNr(r, c, true);
          System.out.println(name + "!" + ref + (formula == null || formula.isEmpty() ? "" : " " + formula)
                             + " = " + text);
        }
    }
    // With no OUT given, only the listing is done.
    if (args.length < 2)
      return;
    WorkBook book = read(args[0]);
    // Recalculated before writing, so the saved values match the formulas.
    book.recalc();
    String out = args[1];
    // extension() lowercases, so "OUT.XLSX" also matches. A name with no known extension falls to
    // book.write.
    switch (extension(out))
    {
      case "xlsx":
        book.writeXLSX(out);
        break;
      case "xlsb":
        // This is the one format written through a stream; try-with-resources closes it even when
        // writeXLSB throws.
        try (OutputStream os = new FileOutputStream(out))
        {
          book.writeXLSB(os);
        }
        break;
      case "csv":
        book.writeCSV(out);
        break;
      case "pdf":
        book.exportPDF(out);
        break;
      case "png":
        // Renders only the current sheet of the freshly read book, from row 0, column 0 to its
        // last used row and column.
        ImageIO.write(book.sheetRangeToImage(0, 0, book.getLastRow(), book.getLastCol()), "png", new java.io.File(out));
        break;
      default:
        book.write(out);
    }
  }

  /**
   * Chooses the reader from the extension, in the same way as the view branch; every other
   * extension goes to read.
   */
  private static WorkBook read(String in) throws Exception
  {
    WorkBook book = new WorkBook();
    String inExt = extension(in);
    try (InputStream is = new FileInputStream(in))
    {
      if (inExt.equals("xlsx"))
        book.readXLSX(is);
      else if (inExt.equals("xlsb"))
        book.readXLSB(is);
      else
        book.read(is);
    }
    return book;
  }

  private static String extension(String path)
  {
    // The text after the last dot, lowercased, or "" when there is none. Example: "out.XLSB" gives
    // "xlsb".
    int dot = path.lastIndexOf('.');
    return dot < 0 ? "" : path.substring(dot + 1).toLowerCase();
  }
}
