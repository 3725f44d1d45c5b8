/*
 * Recognizes a reference at the current position of a StringParser, in A1 or R1C1 form, and leaves
 * the result in its public fields: the book and sheet span from a '!' prefix, the parsed range, or
 * a defined name. Each entry point clears these fields first. It then tries a qualified reference,
 * a bare range and a defined name in turn, stopping at the first success. A failed qualified
 * attempt clears the fields and restores the parser position, so the next alternative starts from
 * the same place. m_cb and m_range are reused by every call, so each call overwrites the previous
 * results.
 */
package app.sheet;

import sheet.core.CollationTable;
import sheet.core.MutableText;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringParser;

public class FormulaReferenceParser {

  public Workbook m_book;
  public Sheet m_sheet1;
  public Sheet m_sheet2;
  public DefinedName m_definedName;
  public CellRangeRef m_rangeParser = new CellRangeRef();
  public MutableText m_cb = new MutableText();
  public CellRange2 m_range = new CellRange2();

  public boolean getReference(StringParser p, Sheet sheet,
    boolean definedNames) {
    clear();
    return parseQuotedReference(p, sheet.m_book, definedNames) ||
      getRange(p) ||
      getDefinedName(p, sheet.m_book, sheet, definedNames);
  }

  public void clear() {
    m_book = null;
    m_sheet1 = null;
    m_sheet2 = null;
    m_definedName = null;
  }

  /**
   * Returns the first sheet whose name clips at the current position and is followed by the end of
   * input or ':'. A match followed by other text restores the position, and the search goes on
   * with the next sheet.
   */
  public Sheet clipSheet(StringParser p, Workbook book) {
    int ncp = p.m_nNext;
    // Find a match using any of the sheets.
    for (int i = 0, ns = book.getSheetCount(); i < ns; i++) {
      Sheet ss = book.getSheetImpl(i);
      if (p.clipToken(ss.getName())) {
        if (p.atEnd() || p.getNextWeightWithoutAdvance() == ':')
          return ss;
        else
          p.m_nNext = ncp;
      }
    }
    return null;
  }

  public Workbook findBook(StringParser p, Workbook book) {
    int ncp = p.m_nNext;
    CollationTable wt = p.m_wt;
    WorkbookEngine bc = book.m_cache;
    // An optional bracketed prefix names an external book: the text up to ']' is looked up, m_book
    // is set to the found book, and parsing resumes after ']'. A missing ']' or an unknown book
    // returns null.
    if (p.getNextWeightWithoutAdvance() == '[') {
      // Next chars should be the name of an external book.
      p.advance();
      int i = p.findChar((short)']');
      if (i < 0) 
        return null;
      Workbook bx = null;
      SharedContext group = book.getGroup();
      StringParser key = group.getStringParser(p.m_chars, p.m_nNext, i);
      bx = bc.findBook(key);
      group.release(key);
      if (bx == null)
        return null;
      book = bx;
      this.m_book = bx;
      p.m_nNext = i + 1;
    }
    // Match sheet names.
    Sheet sheet1 = clipSheet(p, book);
    if (sheet1 == null) {
      // If there's no sheet, see if there's a book name, returned
      // by bc.findBook() with p.m_nNext unchanged.
      if (p.m_nNext == ncp) {
        Workbook bx = bc.findBook(p);
        if (bx != null)
          return (this.m_book = bx);
      }
      return null;
    }
    Sheet sheet2 = sheet1;
    // clipSheet stopped at ':', so advance() steps over it before the second sheet name is
    // clipped.
    if (!p.atEnd()) {
      p.advance();
      sheet2 = clipSheet(p, book);
      if (sheet2 == null)
        return null;
    }
    m_sheet1 = sheet1;
    // Sheets are ordered by sheet number, so text naming sheet 3 then sheet 1 stores sheet 1 in
    // m_sheet1 and sheet 3 in m_sheet2.
    if (sheet1.getSheetNumber() > sheet2.getSheetNumber()) {
      m_sheet1 = sheet2;
      sheet2 = sheet1;
    }
    m_sheet2 = sheet2;
    // m_book is set only when an external or named book was found; for the current book it stays
    // as clear() left it.
    return book;
  }

  public boolean getRange(StringParser p) {
    return m_rangeParser.cvtArea(p, m_range, true);
  }

  boolean parseQuotedReference(StringParser p, Workbook book, boolean bDefinedName) {
    short weight;
    boolean bVal = false;
    CollationTable wt = p.m_wt;
    WorkbookEngine bc = book.m_cache;
    int ncp = p.m_nNext;
    boolean bQuote = p.clipChar((short)'\'');
    // Collects the text before '!' into m_cb. Inside quotes, a doubled quote adds one quote and a
    // closing quote must be followed by '!'; unquoted text stops at '!' or at a character that
    // needs quotes. For example, 'O''Neil'!A1 gives O'Neil.
    m_cb.clear();
    for (;;) {
      weight = p.getNextWeight();
      // This algorithm treats "'abc'!" and "abc!" as the same.
      if (bQuote && weight == '\'') {
        weight = p.getNextWeight();
        if (weight != '\'') {
          if (weight != '!')
            break;
          bQuote = false;
        }
        else {
          m_cb.append('\'');
          continue;
        }
      }
      if (!bQuote && (weight == '!' || wt.needsQuotes(weight)))
        break;
      // A zero weight ends the scan without a '!', so the attempt fails.
      if (weight == 0)
        break;
      m_cb.append(p.getCharFromOffset(-1));
    }
    // The prefix is resolved as a book and sheets; then a range must follow, or, for a single
    // sheet, a defined name scoped to that sheet.
    if (weight == '!') {
      SharedContext group = book.getGroup();
      StringParser key = group.getStringParser(m_cb);
      book = findBook(key, book);
      group.release(key);
      if (book != null) {
        if (getRange(p))
          bVal = true;
        else if (m_sheet1 == m_sheet2)
          bVal = getDefinedName(p, book, m_sheet1, bDefinedName);
      }
    }
    // On any failure the fields are cleared and the position returns to where the prefix began.
    if (!bVal) {
      clear();
      p.m_nNext = ncp;
    }
    return bVal;
  }

  public boolean getDefinedName(StringParser p, Workbook book, Sheet ss,
    boolean definedName) {
    CollationTable wt = p.m_wt;
    // Collect the characters that belong here.
    short weight;
    int len = 0;
    // The first character must be '_', '\' or a letter.
    weight = p.getNextWeightWithoutAdvance();
    if (weight == '_' || weight == '\\' || wt.isLetter(weight)) {
      do {
        weight = p.getWeightFromOffset(++len);
      } while ((wt.isLetterOrDigit(weight) ||
          weight == '_' || weight == '.' || weight == '\\' ||
          weight == '?' || wt.isCombiningChar(weight)) &&
        len < 255);
    }
    boolean bVal = false;
    if (len != 0) {
      SharedContext group = book.getGroup();
      String sz = new String(p.m_chars, p.m_nNext, len);
      // If no best match exists for the sheet and definedName is true, a name is created from the
      // collected text and looked up again; a SheetException leaves m_definedName null.
      m_definedName = book.findBestDefinedName(sz, ss);
      if (m_definedName == null && definedName) {
        try {
          book.setDefinedName(null, null, 0, 0, sz, null,
            group.getBasicLocaleInfo(0x20000000));
          m_definedName = book.findBestDefinedName(sz, ss);
        }
        catch (SheetException e) {
          // Something went wrong: stick with the null value.
        }
      }
      if (m_definedName != null) {
        // Only a found name consumes its characters; otherwise the position is untouched.
        p.skip(len);
        bVal = true;
      }
    }
    return bVal;
  }

  public boolean getR1C1Reference(StringParser p, Sheet sheet,
    boolean bDefinedName) {
    clear();
    // Same order as getReference, but both the bare and the qualified forms use the R1C1 range
    // parser.
    return parseR1C1QuotedReference(p, sheet.m_book, bDefinedName) ||
      getR1C1Range(p) ||
      getDefinedName(p, sheet.m_book, sheet, bDefinedName);
  }

  /**
   * Same prefix scan as parseQuotedReference; only the range after '!' is read by getR1C1Range.
   */
  boolean parseR1C1QuotedReference(StringParser p, Workbook book, boolean bDefinedName) {
    short weight;
    boolean bVal = false;
    CollationTable wt = p.m_wt;
    WorkbookEngine bc = book.m_cache;
    int ncp = p.m_nNext;
    boolean bQuote = p.clipChar((short)'\'');
    m_cb.clear();
    for (;;) {
      weight = p.getNextWeight();
      // This algorithm treats "'abc'!" and "abc!" as the same.
      if (bQuote && weight == '\'') {
        weight = p.getNextWeight();
        if (weight != '\'') {
          if (weight != '!')
            break;
          bQuote = false;
        }
        else {
          m_cb.append('\'');
          continue;
        }
      }
      if (!bQuote && (weight == '!' || wt.needsQuotes(weight)))
        break;
      if (weight == 0)
        break;
      m_cb.append(p.getCharFromOffset(-1));
    }
    if (weight == '!') {
      SharedContext group = book.getGroup();
      StringParser key = group.getStringParser(m_cb);
      book = findBook(key, book);
      group.release(key);
      if (book != null) {
        if (getR1C1Range(p))
          bVal = true;
        else if (m_sheet1 == m_sheet2)
          bVal = getDefinedName(p, book, m_sheet1, bDefinedName);
      }
    }
    if (!bVal) {
      clear();
      p.m_nNext = ncp;
    }
    return bVal;
  }

  static private int advance(StringParser p) {
        // Converts a 1-based number to 0-based, so 5 yields 4; 0 or a missing number yields -1,
        // which callers treat as failure.
        if (p.clipInt())
            return p.m_nInt - 1;
        return -1;
    }

  public boolean getR1C1Range(StringParser p) {
    // Parses R<n>C<n> or R[<n>]C[<n>], optionally followed by ':' and a
    // second reference; the parse position is restored on failure.
    boolean ret = !p.atEnd();
    int ncp = p.m_nNext;
    // All four bounds start at -1, so any part the text omits stays -1.
    m_range.set(-1, -1, -1, -1);
    if (!p.atEnd()) {
    
    // The first reference needs both an R part and a C part, and a bracketed number must be closed
    // by ']'.
    if (p.m_weights[p.m_nNext] == (short)'R') {
      p.m_nNext++;
      if (p.m_weights[p.m_nNext] == (short)'[') {
        p.m_nNext++;
        int val = advance(p);
        if (val >= 0)
          m_range.setRow1(val);
        else ret = false;
        if (p.m_weights[p.m_nNext] == (short)']')
          p.m_nNext++;
        else ret = false;
      }
      else {
        int val = advance(p);
        if (val >= 0)
          m_range.setRow1(val);
        else ret = false;
      }
    } else ret = false;

    if (p.m_weights[p.m_nNext] == (short)'C') {
      p.m_nNext++;
      if (p.m_weights[p.m_nNext] == (short)'[') {
        p.m_nNext++;
        int val = advance(p);
        if (val >= 0)
          m_range.setCol1(val);
        else ret = false;
        if (p.m_weights[p.m_nNext] == (short)']')
          p.m_nNext++;
        else ret = false;
      } else {
        int val = advance(p);
        if (val >= 0)
          m_range.setCol1(val);
        else ret = false;
      }
    } else ret = false;

    // Remaining text may hold an optional ':' followed by optional R and C parts for the second
    // corner. For example, R2C3:R4C5 gives row1 1, col1 2, row2 3 and col2 4.
    if (!p.atEnd()) {
      p.clipChar((short)':');

      if (p.m_weights[p.m_nNext] == (short)'R') {
        p.m_nNext++;
        if (p.m_weights[p.m_nNext] == (short)'[') {
          p.m_nNext++;
          int val = advance(p);
          if (val >= 0)
            m_range.setRow2(val);
          else ret = false;
          if (p.m_weights[p.m_nNext] == (short)']')
            p.m_nNext++;
        } else {
          int val = advance(p);
          if (val >= 0)
            m_range.setRow2(val);
          else ret = false;
        }
      }

      if (p.m_weights[p.m_nNext] == (short)'C') {
        p.m_nNext++;
        if (p.m_weights[p.m_nNext] == (short)'[') {
          p.m_nNext++;
          int val = advance(p);
          if (val >= 0)
            m_range.setCol2(val);
          else ret = false;
          if (p.m_weights[p.m_nNext] == (short)']')
            p.m_nNext++;
        } else {
          int val = advance(p);
          if (val >= 0)
            m_range.setCol2(val);
          else ret = false;
        }
      }
    }
    }

    if (!ret) {
      p.m_nNext = ncp;
      return false;
    }
    return true;
  }
}
