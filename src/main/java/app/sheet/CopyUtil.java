/*
 * Builds A1-style cell and range references and validates sheet coordinates. Text goes into a
 * caller-supplied MutableText: formatArea with a sheet writes the sheet-name prefix and then calls
 * the coordinate-only formatArea, which writes each corner through formatRefParts, formatColNr and
 * formatRowNr. Each check method throws FormulaException with eBadRC when a value falls outside
 * the bounds it tests, and returns normally otherwise. Null-tolerant equals, hashCode and toString
 * helpers and a sheet-index comparator complete the class.
 */
package app.sheet;

import java.util.Comparator;
import sheet.core.CollationWeightTable;
import sheet.core.MutableText;
import sheet.core.ObjectCopier;
import sheet.core.StringException;

public class CopyUtil extends ObjectCopier implements TypedReference, Tag {

  /**
   * One stateless comparator instance, shared by every caller of getSheetIndexComparator.
   */
  private static Comparator sheetIndexComparator = new SheetIndexComparator();

  /**
   * The one flag sets both parts: row 4, column 2 gives "$C$5" when absolute and "C5" otherwise.
   */
  public static String formatRCNr(int row, int col, boolean absolute) {

    MutableText text = new MutableText();

    formatRCNr(row, col, absolute, absolute, text);

    return text.toString();
  }

  public static void formatRCNr(int row,
                                int col,
                                boolean rowAbsolute,
                                boolean colAbsolute,
                                MutableText text) {

    if (colAbsolute) {

      text.append('$');
    }

    formatColNr(col, text);

    if (rowAbsolute) {

      text.append('$');
    }

    formatRowNr(row, text);
  }

  /**
   * Works as formatRCNr does, but a part whose skip flag is set is left out together with its '$'.
   */
  private static void formatRefParts(int row,
                                     int col,
                                     boolean rowAbsolute,
                                     boolean colAbsolute,
                                     boolean rowSkip,
                                     boolean colSkip,
                                     MutableText text) {

    if (!colSkip) {

      if (colAbsolute) {

        text.append('$');
      }

      formatColNr(col, text);
    }

    if (!rowSkip) {

      if (rowAbsolute) {

        text.append('$');
      }

      formatRowNr(row, text);
    }
  }

  public static void formatArea(int row1,
                                int col1,
                                int row2,
                                int col2,
                                boolean rowAbsolute1,
                                boolean colAbsolute1,
                                boolean rowAbsolute2,
                                boolean colAbsolute2,
                                boolean force2d,
                        		MutableText text) {

    // Whole columns omit the row part, whole rows omit the column part.
    boolean rowSkip = row1 == 0 && row2 == 1073741823;
    boolean colSkip = col1 == 0 && col2 == 32767;

    formatRefParts(
      row1, col1, rowAbsolute1, colAbsolute1,
      rowSkip, colSkip, text);

    // A single cell gets no second corner unless force2d is set. Rows 0..1073741823 with columns
    // 2..3 skip the row parts and give "C:D", while row 1, column 0 alone gives "A2".
    if (row2 != row1 || col2 != col1 || force2d) {

      text.append(':');

      formatRefParts(
        row2, col2, rowAbsolute2, colAbsolute2,
        rowSkip, colSkip, text);
    }
  }


  /**
   * The sheet name is wrapped in single quotes when the book's collation weight table says it
   * needs them, and '!' separates it from the coordinates.
   */
  public static void formatArea(WorkSheet sheet,
                                int row1,
                                int col1,
                                int row2,
                                int col2,
                                boolean rowAbsolute1,
                                boolean colAbsolute1,
                                boolean rowAbsolute2,
                                boolean colAbsolute2,
                                boolean force2d,
                        		MutableText text) {

    String name = sheet.getName();

    CollationWeightTable weightTable =
      CollationWeightTable.getWeightTable(sheet.getBook().getGroup());

    boolean quoted = weightTable.needsQuotes(name);

    if (quoted) {

      text.append('\'');
    }

    text.concat3dPart(weightTable, sheet.getName(), quoted);

    if (quoted) {

      text.append('\'');
    }

    text.append('!');

    formatArea(
      row1, col1, row2, col2,
      rowAbsolute1, colAbsolute1, rowAbsolute2, colAbsolute2,
      force2d,
      text);
  }

  /**
   * A new array holding the same elements; the elements themselves are shared, not copied.
   */
  public static Object[] shallowClone(Object[] a, sheet.core.CopyContext cc) {

    // A null array yields null.
    return a == null ? null : a.clone();
  }

  /**
   * Sets the copy hint of the drawing group a drawing view shows and returns the hint it had; with
   * no view there is nothing to mark and 0 is returned.
   */
  public static int setCopyHint(app.drawing.DrawingView view, int hint) {
    return view == null ? 0 : view.getDrawingGroup().setCopyHint(hint);
  }

  /**
   * Rows are stored zero-based and written one-based, so row 0 appears as "1".
   */
  public static void formatRowNr(int row, MutableText text) {

    text.append(row + 1);
  }

  /**
   * The last letter is appended first, and each higher letter is inserted at the saved start
   * position end, so it lands in front of the letters already written.
   */
  public static void formatColNr(int col, MutableText text) {

    int end = text.m_nLength;

    text.append((char) ('A' + col % 26));

    // Subtracting one after dividing gives letters with no zero digit. Column 25 is "Z"; column 26
    // is "AA" (A is appended, col becomes 0, then A is inserted); column 27 is "AB".
    col = col / 26 - 1;

    while (col >= 0) {

      text.insert((char) ('A' + col % 26), end);

      col = col / 26 - 1;
    }
  }

  public static void checkCol(int col) throws FormulaException {

    if (col < 0 || col > 32767) {

      throw new FormulaException(FormulaException.eBadRC);
    }
  }

  /**
   * Because col1 <= col2 is also required, checking only col1's lower bound and col2's upper bound
   * keeps both columns within 0..32767.
   */
  public static void checkCols(int col1, int col2) throws FormulaException {

    if (    col1 < 0
         || col2 > 32767
         || col1 > col2) {

      throw new FormulaException(FormulaException.eBadRC);
    }
  }

  public static void checkOffOnAuto(short value) throws FormulaException {

    if (value < 0 || value > 2) {

      throw new FormulaException(FormulaException.eBadRC);
    }
  }

  /**
   * Accepts 0..7, or -7..7 when allowSign is set.
   */
  public static void checkOutlineLevel(int level, boolean allowSign)
    throws FormulaException {

    if (    level > 7
         || level < (allowSign ? -7 : 0)) {

      throw new FormulaException(FormulaException.eBadRC);
    }
  }

  public static void checkRowAndCol(int row, int col) throws FormulaException {

    if (    row < 0
         || row > 1073741823
         || col < 0
         || col > 32767) {

      throw new FormulaException(FormulaException.eBadRC);
    }
  }

  public static void checkRow(int row) throws FormulaException {

    if (row < 0 || row > 1073741823) {

      throw new FormulaException(FormulaException.eBadRC);
    }
  }

  public static void checkRowsAndCols(int row1,
                                      int col1,
                                      int row2,
                                      int col2) throws FormulaException {

    if (    row1 < 0
         || row2 > 1073741823
         || col1 < 0
         || col2 > 32767
         || row1 > row2
         || col1 > col2) {

      throw new FormulaException(FormulaException.eBadRC);
    }
  }

  public static void checkRows(int row1, int row2) throws FormulaException {

    if (row1 < 0 || row2 > 1073741823 || row1 > row2) {

      throw new FormulaException(FormulaException.eBadRC);
    }
  }

  /**
   * Accepts 1 through 4 inclusive.
   */
  public static void checkShiftType(short shiftType) throws FormulaException {

    if    (shiftType < 1
        || shiftType > 4) {

      throw new FormulaException(FormulaException.eBadRC);
    }
  }

  /**
   * Codes -1, 5 and 20 map to null, the chart control and the combo-box control; any other code
   * throws StringException.
   */
  public static ShortValue getEFormControl(short eControlType)
    throws StringException {

    switch (eControlType) {

      case -1:

        return null;

      case 5:

        return ControlTypes.eControlChart;

      case 20:

        return ControlTypes.eControlComboBox;

      default:

        throw new StringException();
    }
  }

  public static Comparator getSheetIndexComparator() {

    return sheetIndexComparator;
  }

  /**
   * Two nulls are equal and a null and a non-null are not; otherwise obj1.equals(obj2) decides.
   */
  public static boolean equals(Object obj1, Object obj2) {

    return obj1 != null ? obj2 != null && obj1.equals(obj2) : obj2 == null;
  }

  public static int hashCode(Object obj) {

    return obj != null ? obj.hashCode() : 0;
  }

  /**
   * Returns null, not the string "null", for a null argument.
   */
  public static String toString(Object obj) {

    return obj != null ? obj.toString() : null;
  }


  /** Compares two sheets of the same book by their sheet indices. */
  private static class SheetIndexComparator implements Comparator {

    public int compare(Object obj1, Object obj2) {

      // Indices are compared only within one book, so sheets of different books raise
      // AssertionError.
      if (((Sheet)obj1).m_book != ((Sheet)obj2).m_book) {

        throw new AssertionError();
      }

      // The result is negative, zero or positive as the first sheet's index is below, equal to or
      // above the second's.
      return ((Sheet)obj1).sheetIndex - ((Sheet)obj2).sheetIndex;
    }
  }
}
