/*
 * Base for formula tokens that carry an external sheet reference: a SupBook plus first and last
 * sheet indices. Equality and hashing follow that reference. copyExternSheet decides which
 * reference a copied formula holds in the destination book or engine. unparse builds the book and
 * sheet prefix ending in '!', and write emits the reference in one of two binary layouts chosen by
 * buffer.wideStrings.
 */
package formula;

import app.sheet.CopyOptions;
import app.sheet.Sheet;
import app.sheet.Workbook;
import sheet.core.CollationWeightTable;
import sheet.core.MutableText;
import sheet.core.SharedContext;

public abstract class Item extends Token
{
  @Override
  public int getFormulaFlags()
  {
    return(super.getFormulaFlags() | 0x40000);
  }

  @Override
  public boolean equals(Token other)
  {
    if (!super.equals(other))
    {
      return(false);
    }
    Item op = (Item)other;

    // Compares by identity, so two equal-looking references held as distinct objects make the
    // items unequal.
    return(m_externSheet == op.m_externSheet);
  }
  
  @Override
  public void hashCode(FormulaRef ref)
  {
    super.hashCode(ref);
    // Mixes in the reference's own hash so that items equal under equals hash alike.
    ref.addHash(m_externSheet.hashCode());
  }

  @Override
  public void setUsed()
  {
    m_externSheet.setUsedIndexFlag();
  }

  @Override
  public boolean needsCopyWithinGroup(CopyOptions options)
  {
    // A copy into a book that recalculates apart from the source records that book with the
    // referred book (see copyExternSheet).
    return(options.isCopyBetweenBooks() && !options.getDstBook().m_bNeverRecalc &&
           options.getSrcBook().m_relatedBooks != options.getDstBook().m_relatedBooks);
  }
  
  @Override
  public boolean isHit()
  {
    return(m_externSheet.m_bHit);
  }
  
  public Item(ExternalSheetRef externSheet, short ibOpcode, int cce)
  {
    super(ibOpcode, cce);
    m_externSheet = externSheet;
  }

  public ExternalSheetRef m_externSheet;

  @Override
  ExternalSheetRef getExternSheet()
  {
    return m_externSheet;
  }

  @Override
  void setExternSheet(ExternalSheetRef ref)
  {
    m_externSheet = ref;
  }

  public ExternalSheetRef copyExternSheet(CopyOptions options)
  {
    SupBook srcSupBook = m_externSheet.workbook;

    // A local name copied between sheets is retargeted only when its reference points at exactly
    // the source sheet in the source book.
    boolean bLocalName = (options.isLocalName() && options.isCopyBetweenSheets() &&
        srcSupBook.book == options.getSrcBook() &&
        m_externSheet.firstSheet == m_externSheet.lastSheet && 
        m_externSheet.firstSheet == options.getSrcSheet().getSheetNumber());

    // Inside one book, and without retargeting, the reference is kept unchanged.
    if (!bLocalName && !options.isCopyBetweenBooks())
    {
      return(m_externSheet);
    }

    ExternalSheetRef dst = null;
    // Across engines the reference is rebuilt in the destination engine from the book name and
    // from sheet indices remapped by sheet name.
    if (options.isCopyBetweenCalcEngines())
    {
      FormulaEngine srcCalcEngine = (FormulaEngine)options.getSrcBook().getCalcEngine();
      FormulaEngine dstCalcEngine = (FormulaEngine)options.getDstBook().getCalcEngine();

      // For a retargeted local name the book name is empty and both indices become the destination
      // sheet's number.
      String bookName = (bLocalName ? "" : srcSupBook.getName());
      int srcFirstSheet = (bLocalName ? options.getDstSheet().getSheetNumber() : m_externSheet.firstSheet);
      int srcLastSheet = (bLocalName ? srcFirstSheet : m_externSheet.lastSheet);

      int firstSheet = srcFirstSheet;
      int lastSheet = srcLastSheet;

      // the destination book; looked up by name unless it is the copied book itself
      Workbook dstBook;
      if (bLocalName || (options.isCopyEntireBook() && srcSupBook.book == options.getSrcBook()))
      {
        dstBook = options.getDstBook();
      }
      // The source book is in another engine, so a book found there by its name (the destination
      // itself when both are unnamed) is another one: a reference into it stays external by that
      // name, but one to the copied sheet alone goes to the destination sheet that took its name.
      else if (srcSupBook.book == options.getSrcBook())
      {
        Sheet srcSheet = options.getSrcSheet();
        dstBook = null;
        if (srcSheet != null && firstSheet == srcSheet.getSheetNumber() && lastSheet == firstSheet &&
            srcSheet.getName().equalsIgnoreCase(options.getDstSheet().getName()))
        {
          // the sheet's own number is the source's while it is copied
          int iSheet = options.getDstBook().find(options.getDstSheet());
          return(dstCalcEngine.getSheetRefFor(options.getDstBook(), iSheet, iSheet, options.getDstBook()));
        }
      }
      else
      {
        // The name lookup can give null, which the sheet fill below handles.
        dstBook = dstCalcEngine.workbooks.findBook(bookName);
      }

      // get or add the corresponding SupBook in the destination engine
      SupBook dstSupBook = dstCalcEngine.getOrAddSupBook(dstBook, srcSupBook.addin, bookName, options.getDstBook());

      // a SupBook without sheets gets them filled in
      if (dstSupBook.getSupSheetCount() == 0)
      {
        // With no destination book, or one that never recalculates, the sheet list is copied from
        // the source SupBook; otherwise it is refreshed from the live book.
        if (dstBook == null || dstBook.m_bNeverRecalc)
        {
          dstSupBook.supSheets.copy(srcSupBook.supSheets, options);
        }
        else
        {
          dstSupBook.refreshSheets(options.getDstBook().getGroup());
        }
      }
      // Indices are remapped by name unless the whole book is copied onto the destination book
      // itself, where the indices already line up. Negative indices are left as they are.
      if (!options.isCopyEntireBook() || dstBook != options.getDstBook())
      {
        // map the sheet indices by sheet name
        if (firstSheet >= 0)
        {
          // For example, if source sheet 2 is named Data and Data is sheet 0 in the destination
          // SupBook, firstSheet becomes 0.
          firstSheet = dstSupBook.findSheetIndex(srcSupBook.getSupSheet(firstSheet).sheetName);
        }
        if (lastSheet >= 0)
        {
          lastSheet = dstSupBook.findSheetIndex(srcSupBook.getSupSheet(lastSheet).sheetName);
        }
      }

      dst = dstCalcEngine.findSheetRef(dstSupBook, firstSheet, lastSheet);
    }
    else if (!options.getDstBook().m_bNeverRecalc &&
          options.getSrcBook().m_relatedBooks != options.getDstBook().m_relatedBooks &&
          m_externSheet.workbook.addBook(options.getDstBook()))
    {
      // Same engine: the reference is kept, and when addBook returns true the destination book's
      // SupBooks are invalidated.
      dst = m_externSheet;
      options.getDstBook().invalidateSupBooks();
    }
    else
    {
      dst = m_externSheet;
    }

    return(dst);
  }

  @Override
  public void unparse(FormulaUnparser unparser)
  {
    Workbook book = unparser.context;

    ExternalSheetRef externSheet = m_externSheet;
    String bookName = null;
    String sheetName1 = null;
    String sheetName2 = null;

    short externSheet1 = externSheet.firstSheet;
    short externSheet2 = externSheet.lastSheet;

    SupBook supBook = externSheet.workbook;

    // An index of -1 on either side marks an invalid sheet, so an error token is written instead
    // of a prefix.
    if (externSheet1 == -1 || externSheet2 == -1)
    {
      // invalid sheet reference
      SharedContext group = book.getGroup();
      unparser.m_bufs[++unparser.m_iBuf].append(
        Operand.getValueErrorToken((short)4, group, unparser.m_bli.m_lcidUI));
    }
    else
    {
      // In the own book the names come from the live sheets; a negative first index stands for the
      // book itself and gives its real name.
      if (supBook.book == book)
      {
        if (externSheet1 >= 0)
        {
          sheetName1 = book.getSheet(externSheet1).getName();
          // A range is written only when the last sheet lies past the first, so a reference from
          // Sheet1 to Sheet1 prints as Sheet1 alone.
          if (externSheet2 > externSheet1)
          {
            sheetName2 = book.getSheet(externSheet2).getName();
          }
        }
        else
        {
          sheetName1 = book.getRealName();
        }
      }
      else
      {
        // For other books the book name and sheet names come from the SupBook's recorded sheets.
        bookName = supBook.getName();
        if (externSheet1 >= 0)
        {
          sheetName1 = supBook.getSupSheet(externSheet1).sheetName;
          if (externSheet2 > externSheet1)
          {
            sheetName2 = supBook.getSupSheet(externSheet2).sheetName;
          }
        }
      }
      appendSheetReference(unparser, bookName, sheetName1, sheetName2);
    }
  }

  void appendSheetReference(FormulaUnparser unparser, String bookName, String sheetName1, String sheetName2)
  {
    Workbook book = unparser.context;
    // While the book is written to a package (write state 15), the book is written as a bracketed
    // number: 0 for the own book, otherwise the legacy index plus one.
    boolean bXLM = (book.getReadResults().getWriteState() == 15);
    MutableText bufSheet = unparser.m_bufs[++unparser.m_iBuf];
    CollationWeightTable collator = CollationWeightTable.getWeightTable(unparser.m_calcEngine.m_group,
        unparser.m_bli.m_lcidFormat);
    // A single quote pair wraps the whole prefix when any part needs it, giving a shape like
    // 'book-part first:last'! rather than quoting each name.
    boolean bQuotesNeeded = (collator.needsQuotes(bookName) || collator.needsQuotes(sheetName1) ||
        collator.needsQuotes(sheetName2));

    if (bQuotesNeeded)
    {
      bufSheet.append('\'');
    }
    if (bookName != null)
    {
      if (bXLM)
      {
        SupBook supBook = m_externSheet.workbook;

        bufSheet.append('[');
        bufSheet.append(supBook.book == book ? 0 : (supBook.getLegacyNewIndex() + 1));
        bufSheet.append(']');
      }
      else
      {
        // Brackets appear only when a sheet name follows, so a book-only reference is written
        // without them.
        if (sheetName1 != null)
        {
          bufSheet.append('[');
        }
        bufSheet.concat3dPart(collator, bookName, bQuotesNeeded);
        if (sheetName1 != null)
        {
          bufSheet.append(']');
        }
      }
    }

    if (sheetName1 != null)
    {
      bufSheet.concat3dPart(collator, sheetName1, bQuotesNeeded);

      if (sheetName2 != null)
      {
        bufSheet.append(':');
        bufSheet.concat3dPart(collator, sheetName2, bQuotesNeeded);
      }
    }
    if (bQuotesNeeded)
    {
      bufSheet.append('\'');
    }
    bufSheet.append('!');
  }

  @Override
  public void write(RecordBuffer buffer)
  {      
    buffer.putOperandToken(getToken());
    ExternalSheetRef externSheet = m_externSheet;

    // The wide layout is a single word holding the reference's legacy index.
    if (buffer.wideStrings)
    {
      buffer.putWord(externSheet.getLegacyNewIndex());
    }
    else
    {
      SupBook supBook = externSheet.workbook;
      int firstSheet = externSheet.firstSheet;
      int lastSheet = externSheet.lastSheet;

      // For the book being written, the legacy index is negated and offset by one: a sheet with
      // legacy index 2 is written as -3. Out-of-range indices turn all three values into -1.
      if (supBook.book == buffer.writer)
      {
        int supSheetCount = supBook.supSheets.getSize();
        int legacyIndex;

        if (firstSheet >= 0 && firstSheet < supSheetCount && lastSheet >= 0 && lastSheet < supSheetCount)
        {
          legacyIndex = -supBook.getSupSheet(firstSheet).getLegacyNewIndex() - 1;
        }
        else
        {
          firstSheet = -1;
          lastSheet = -1;
          legacyIndex = -1;
        }

        buffer.putWord(legacyIndex);
        buffer.putZeros(6);
        buffer.putWord(1);
        buffer.putWord(firstSheet);
        buffer.putWord(lastSheet);
      }
      else
      {
        // For other books each index becomes its sheet's legacy index plus one. A pair of -2 and
        // -2 is kept as it is, and any other pair with a negative index becomes -1 and -1; for
        // example, 3 and -1 is written as -1 and -1.
        if (firstSheet >= 0 && lastSheet >= 0)
        {
          firstSheet = supBook.getSupSheet(firstSheet).getLegacyNewIndex() + 1;
          lastSheet = supBook.getSupSheet(lastSheet).getLegacyNewIndex() + 1;
        }
        else if (firstSheet != -2 || lastSheet != -2)
        {
          firstSheet = -1;
          lastSheet = -1;
        }
        buffer.putWord(firstSheet);
        buffer.putZeros(10);
        buffer.putWord(lastSheet);
      }
    }
  }
}
