/*
 * Parses, evaluates and unparses formulas for a group of workbooks, and rewrites their references
 * when cells, sheets or names move. Parse, evaluation and unparse calls borrow a FormulaParser,
 * FormulaEvaluator or FormulaUnparser from singly linked free lists held in fields. Book-level
 * evaluation and recalculation are handed to the RecalcEngine stored in each book's
 * m_relatedBooks. Moves, sheet copies and name changes go through applyFixer: it walks every
 * formula cell, defined name, validation rule, conditional format, shape formula and consolidation
 * range, and rewrites tokens on a copy of each formula before changing it. The invalidate methods
 * only set dirty flags and queue run on the group's thread pool; the check methods apply those
 * flags before parsing, evaluating or recalculating. gc marks the shared lists unused, visits
 * every book's formulas, then compacts the lists.
 */
package formula;

import app.drawing.ShapeImpl;
import app.filter.FilterProducer;
import app.sheet.AreaSource;
import app.sheet.BookRecalcState;
import app.sheet.CalcEngine;
import app.sheet.CellArea;
import app.sheet.CellFormat;
import app.sheet.CellRange2;
import app.sheet.CellRange3;
import app.sheet.ConditionalFormatting;
import app.sheet.ConditionalRule2;
import app.sheet.ConsolidationRange;
import app.sheet.FilterRangeSettings;
import app.sheet.DataCache;
import app.sheet.DefinedName;
import app.sheet.ExternalReferenceReader;
import app.sheet.FormulaException;
import app.sheet.FormulaIterator;
import app.sheet.FormulaRecord;
import app.sheet.FormulaSerializer;
import app.sheet.RangeFormatter;
import app.sheet.ReferenceException;
import app.sheet.ReferenceResolver;
import app.sheet.RecoverableStep;
import app.sheet.ResolvableFormula;
import app.sheet.Sheet;
import app.sheet.SheetCell;
import app.sheet.ShapeClientData;
import app.sheet.TokenIterator;
import app.sheet.TokenParser;
import app.sheet.TypedReference;
import app.sheet.UnparsableToken;
import app.sheet.Workbook;
import app.sheet.WorkbookEngine;
import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.CollationKey;
import sheet.core.CollationTable;
import sheet.core.CopyContext;
import sheet.core.CopyableList;
import sheet.core.DstCopyable2;
import sheet.core.LegacyIndexed;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.StringParser;
import sheet.core.ThreadPool;
import sheet.core.ValueComparable;

/**
 * Formula engine for a set of workbooks: parses, evaluates and unparses
 * formulas, keeps the supporting book and external sheet reference lists,
 * fixes up references after moves, copies and sheet changes, and schedules
 * recalculation and garbage collection on the group's thread pool.
 */
public class FormulaEngine extends SharedObject implements CalcEngine, Runnable
{
  /**
   * Group context that supplies the lock, the thread pool, the string parsers and the group-level
   * gc used throughout the engine.
   */
  public SharedContext m_group;

  /**
   * Set once copyFromShared sees an undo-save copy context; no code here resets it.
   */
  boolean undoSaveFlag = false;
  
  /**
   * Set by scheduleGC, so repeated requests queue only one run; checkGC acts only while it is set,
   * and gc clears it at the end.
   */
  boolean gcPending;

  /**
   * Set when supporting books, sheet references or book links change; checkSupBooks then rebuilds
   * links and sheet bounds through checkRecalc(), which clears the flag last.
   */
  boolean supBooksDirty;
  /**
   * The three flags pair with nameArraysA, B and C. Each is cleared only after clearBookOverride
   * has refilled the matching name arrays, and never while a data-extension adjustment is running.
   */
  boolean sharedFieldsDirty;
  boolean sharedGroupingsDirty;
  boolean sharedVirtualNamesDirty;
  /**
   * True between beginDataExtensionFixup and endDataExtensionFixup. While set, the shared-field,
   * grouping and virtual-name checks keep their dirty flags and postpone the rebuild.
   */
  boolean fixingUpDataExtensions;
  /**
   * Sources handed in by beginDataExtensionFixup; endDataExtensionFixup and
   * endResolveDataExtensions both set them back to null.
   */
  TokenParser groupingSource;
  TokenParser fieldSource;
  TokenParser nameSource;
  /**
   * Factory for sheet cells: every cell it creates is a FormulaCell built by getFormulaCell with
   * no formula yet.
   */
  private final SheetCell.Factory cellFactory = new SheetCell.Factory () {
    @Override
    protected SheetCell createCell (Sheet sheet,
                                CellFormat format,
                                int iRow,
                                int iCol)
    {
      return getFormulaCell (sheet, format, iRow, iCol, null);
    }

    @Override
    protected boolean isPlainCell (SheetCell cell)
    {
      return cell.isFormula ();
    }
  };
  /**
   * Area token over row 0, column 0 with all four relative flags false, built once in the
   * constructor.
   */
  AreaReferenceToken checkRecalc;
  /**
   * runScheduled is true from scheduleRun until run's finally block. retryNeeded and retryWaiting
   * are read and written under this object's monitor, and together they allow at most one delayed
   * retry after an interrupted run.
   */
  private boolean runScheduled;
  private boolean retryNeeded;
  private boolean retryWaiting;
  /**
   * Created lazily by getSheetBookMap and dropped by gc. The adjustment passes use its book and
   * sheet overrides as the context of formulas that have no cell of their own.
   */
  FormulaIterator formulaIterator;
  WorkbookEngine workbooks;
  boolean pending;
  // List of supporting books.
  CopyableList supBooks;
  // External sheet references: a supporting book with a first and last sheet.
  CopyableList externSheetRefs;
  /**
   * Lists of shared TokenParser sources and NamedObjectArray entries. clearSheetOverride fills the
   * m_objs slots of nameArraysA from fieldSources, nameArraysB from groupingSources and
   * nameArraysC from virtualNameSources.
   */
  CopyableList fieldSources;
  CopyableList nameArraysA;
  CopyableList nameArraysB;
  CopyableList nameArraysC;
  CopyableList groupingSources;
  CopyableList virtualNameSources;
  /**
   * getUsedVirtualReferences returns the entries of this list that are marked used, and
   * endResolveDataExtensions calls setUnresolvedToRefError on every entry.
   */
  CopyableList namedRefs;
  /**
   * Entries are made through getConsolidationRange; checkRecalc() rebinds them and the plain fixup
   * passes them the move bounds.
   */
  CopyableList consolidationRanges;
  /**
   * Aggregators and a solver built once in init and shared by every evaluation in the group; the
   * four VarianceAccumulator fields differ only in their two constructor flags.
   */
  PosNegSums posNegSums;
  LogicalAggregator andAggregator;
  LogicalAggregator orAggregator;
  CountNumbersFunction countNumbers;
  CountAccumulator countAccumulator;
  CountNonBlank countNonBlank;
  AverageAccumulator averageAccumulator;
  GrowthAccumulator growthAccumulator;
  MaxAggregator maxAggregator;
  SimpleMinFunction minFunction;
  PowerSumFunc powerSumFunc;
  ProductFunction productFunction;
  VarianceAccumulator sampleStdev;
  VarianceAccumulator populationStdev;
  VarianceAccumulator sampleVariance;
  VarianceAccumulator populationVariance;
  SumSquaresAccumulator sumSquaresAccumulator;
  XirrSolver xirrSolver;
  /**
   * Source bounds of the current adjustment, inclusive at both ends, set by fixup; fixupCopySheets
   * sets only the two books.
   */
  Workbook srcBook;
  int srcSheet1, srcRow1, srcCol1, srcSheet2, srcRow2, srcCol2;
  /**
   * Destination bounds, inclusive at both ends; rowShift and colShift are derived from the first
   * corners of the two ranges.
   */
  Workbook dstBook;
  int dstSheet1, dstRow1, dstCol1, dstSheet2, dstRow2, dstCol2;
  /**
   * A changed formula is stored here through fixupFormulaTree, whose put result replaces it. gc
   * marks all entries unused and later expunges those left unused.
   */
  FormulaTable formulaTable;
  /**
   * copiedSheets is indexed by source sheet number and holds each copied sheet or null. sheetUsed
   * is indexed by destination sheet number and marks the sheets that are copies.
   */
  Sheet[] copiedSheets;
  boolean[] sheetUsed;
  /**
   * Decoded from the flag bits by fixup; see there for the bit tests.
   */
  boolean fixupFlagHigh;
  boolean finishedCellFormulas;
  boolean first;
  boolean fixup;
  boolean fixupConditionalFormats;
  boolean fixupConsolidationRanges;
  /**
   * Non-null only while fixupRefsTo runs. It switches fixupFormula(Sheet, FormulaRef) from
   * reference adjustment to re-resolving that one name.
   */
  DefinedName changedName;
  /**
   * Cell at which the current formula sits. adjustRow and adjustCol add it to relative offsets,
   * and adjustTokenArea subtracts it again before storing them.
   */
  int curRow, curCol;
  /**
   * Destination corner minus source corner: a move from row 5 to row 8 gives rowShift 3.
   */
  int rowShift, colShift;
  /**
   * True while defined names, validation rules and conditional-format areas are adjusted; relative
   * ends are then tested as they are and never shifted.
   */
  boolean inAreaPass;
  /**
   * True during the cell pass of fixup until finishedCellFormulas clears it; it narrows the
   * edge-stretch rules in adjustTokenArea.
   */
  boolean firstPass;
  // true while the current formula is still shared and must be copied before a change
  boolean tokenCopyPending;
  /**
   * Whether the current formula's own cell lies in the destination rectangle; adjustRow and
   * adjustCol then subtract the shift to get back the pre-move position.
   */
  boolean inDstRange;
  // set when a formula refers to a sheet that is gone, so a file needs a reference to its own book
  boolean needsSelfRef;
  /**
   * Token being processed and the formula that owns it; addConditionalFormatInfo moves both onto
   * the copy it makes.
   */
  Token curToken;
  FormulaRef curFormula;
  /**
   * Free lists of pooled workers: parsers are chained through parentParser, evaluators through
   * pendingEval and unparsers through cachedInstance. gc drops all three.
   */
  private FormulaParser parserPool;
  FormulaEvaluator evaluatorPool;
  FormulaUnparser unparserPool;
  /**
   * Array of 51 buffers created on the first unparse; every pooled FormulaUnparser is given the
   * same array.
   */
  MutableText[] textBuffers;
  /**
   * Free list of TokenList builders linked through m_next; see _getFormulaBuilder and
   * release(TokenList).
   */
  protected TokenList builderPool;
  /** Counts the cells that are not blank, for COUNTBLANK. */
  final Aggregator countFunction = new CountNonBlank ();
  /**
   * Sheet whose names win when getBestDefinedName runs during a sheet copy; the copy-sheets fixer
   * sets it for each formula, and it is null for defined names and validation rules.
   */
  Sheet nameSheet;
  /**
   * Set by adjustTokenArea when a shifted end would leave the grid, or when a reference lies
   * wholly in the destination range. A constant token is then inserted in place of new
   * coordinates.
   */
  boolean needsSplit;

  public FormulaEngine()
  {
    // Only this token is built here; lists, accumulators and the formula table wait for init.
    checkRecalc = new AreaReferenceToken (0, 0, 0, 0, false, false, false, false, (short) 37, 0);
  }

  public void initTables ()
  {
    // Each list is typed by the class of its entries. init calls this, and it must run before any
    // lookup, copy or gc touches the lists.
    supBooks = new CopyableList (SupBook.class);
    externSheetRefs = new CopyableList (ExternalSheetRef.class);
    fieldSources = new CopyableList (TokenParser.class);
    nameArraysA = new CopyableList (NamedObjectArray.class);
    nameArraysB = new CopyableList (NamedObjectArray.class);
    nameArraysC = new CopyableList (NamedObjectArray.class);

    groupingSources = new CopyableList (TokenParser.class);
    virtualNameSources = new CopyableList (TokenParser.class);

    namedRefs = new CopyableList (NamedRef.class);
    consolidationRanges = new CopyableList (ConsolidationSource.class);
  }

  public void init (WorkbookEngine engine,
                    SharedContext group)
  {
    // init must run before any other call, because nearly every method reads workbooks, m_group or
    // the lists built below.
    workbooks = engine;
    m_group = group;

    posNegSums = new PosNegSums ();
    andAggregator = new LogicalAggregator (true);
    orAggregator = new LogicalAggregator (false);
    countNumbers = new CountNumbersFunction ();
    countAccumulator = new CountAccumulator ();
    countNonBlank = new CountNonBlank ();
    averageAccumulator = new AverageAccumulator ();
    growthAccumulator = new GrowthAccumulator ();
    maxAggregator = new MaxAggregator ();
    minFunction = new SimpleMinFunction ();
    powerSumFunc = new PowerSumFunc ();
    productFunction = new ProductFunction ();
    sampleStdev = new VarianceAccumulator (true, false);
    populationStdev = new VarianceAccumulator (false, false);
    sampleVariance = new VarianceAccumulator (true, true);
    populationVariance = new VarianceAccumulator (false, true);
    sumSquaresAccumulator = new SumSquaresAccumulator ();

    xirrSolver = new XirrSolver ();

    initTables ();

    formulaTable = new FormulaTable ();
  }

  static final boolean isTrue ()
  {
    return true;
  }

  public void checkRecalc (Workbook book,
                           boolean bCheckNeedsRecalc,
                           boolean bCheckAutoRecalc)
    throws InterruptedException
  {
    // Pending invalidations are applied before the needs-recalc flag is read, because
    // checkSupBooks can replace book.m_relatedBooks with a new RecalcEngine.
    checkEverything ();

    BookRecalcState relatedBooks = book.m_relatedBooks;

    if (!relatedBooks.m_bNeedsRecalc)
    {
      return;
    }

    Workbook []books = relatedBooks.m_books;

    // Only the last qualifying book is recalculated.
    for (int i = books.length; i-- > 0; )
    {
      Workbook book1 = books[i];

      if (book1.m_bForceRecalc ||
          !bCheckAutoRecalc ||
          book1.isAutoRecalc ())
      {
        // m_bForceRecalc of the chosen book is passed on as the alreadyCalced argument.
        recalc (book1, bCheckNeedsRecalc, book1.m_bForceRecalc);
        return;
      }
    }
  }

  public void checkSupBooks ()
  {
    // The rebuild in checkRecalc() clears supBooksDirty at its end, so a second call does nothing
    // until the next invalidation.
    if (supBooksDirty)
    {
      checkRecalc ();
    }
  }

  public void checkSharedFields ()
  {
    // Refills the name arrays in nameArraysA from fieldSources. During a data-extension adjustment
    // the flag stays set, so the refill happens on a later check once it ends.
    if (sharedFieldsDirty && !fixingUpDataExtensions)
    {
      clearBookOverride (nameArraysA, fieldSources);
      sharedFieldsDirty = false;
    }
  }

  public void checkSharedGroupings ()
  {
    // Same rule for nameArraysB, filled from groupingSources.
    if (sharedGroupingsDirty && !fixingUpDataExtensions)
    {
      clearBookOverride (nameArraysB, groupingSources);
      sharedGroupingsDirty = false;
    }
  }

  public void checkSharedVirtualNames ()
  {
    // Same rule for nameArraysC, filled from virtualNameSources.
    if (sharedVirtualNamesDirty && !fixingUpDataExtensions)
    {
      clearBookOverride (nameArraysC, virtualNameSources);
      sharedVirtualNamesDirty = false;
    }
  }

  public void checkEverything ()
  {
    // Supporting books come first, then the three name-array refills. Public entry points call
    // this before they read links or names.
    checkSupBooks ();
    checkSharedFields ();
    checkSharedGroupings ();
    checkSharedVirtualNames ();
  }

  public void checkInvokeLater (Workbook book)
  {
    // Only queues a background run; nothing is recalculated on the calling thread.
    if (book.m_relatedBooks.m_bNeedsRecalc)
    {
      scheduleRun ();
    }
  }

  public DataCache evaluate (ResolvableFormula f,
                            Sheet sheet,
                            int iRow,
                            int iCol,
                            boolean reNormalize)
  {
    // timeUpdateFuncs defaults to false.
    return evaluate (f, sheet, iRow, iCol, reNormalize, false);
  }

  public DataCache evaluate (ResolvableFormula f,
                            Sheet sheet,
                            int iRow,
                            int iCol,
                            boolean reNormalize,
                            boolean timeUpdateFuncs)
  {
    checkEverything ();

    // sheet.m_book.m_relatedBooks must be a RecalcEngine, as getRelatedBooks and checkRecalc()
    // create, or the cast fails.
    return ((RecalcEngine) sheet.m_book.m_relatedBooks).
      evaluate (f, sheet, iRow, iCol, reNormalize, timeUpdateFuncs);
  }

  public DataCache evaluate (String s,
                            Sheet sheet,
                            int iRow,
                            int iCol,
                            boolean reNormalize,
                            NumberFormatSettings numberFormatSettings)
    throws FormulaException
  {
    // The text is parsed at the given cell of the sheet's own book.
    ResolvableFormula f = parse (s, (Workbook)sheet.getBook (), sheet, iRow, iCol,
                          1048576, null, numberFormatSettings);

    // A null parse result, as for null or empty text, becomes an eBadFormula exception, not a null
    // value.
    if (f == null)
    {
      throw new FormulaException (FormulaException.eBadFormula);
    }

    return evaluate (f, sheet, iRow, iCol, reNormalize);
  }

  public DataCache evaluate (ResolvableFormula f, Sheet sheet, TokenIterator callback)
  {
    // Evaluates on the calling thread with a pooled evaluator instead of the book's RecalcEngine,
    // with zero relative offsets and the callback as index extension. The result goes to
    // callback.setValue and the method itself returns null.
    FormulaEvaluator evaluator = borrowRelatedBooks ((RecalcEngine)sheet.m_book.m_relatedBooks);

    // Starting from the base value keeps a previous result from being read as this one's.
    evaluator.m_val = evaluator.baseValue;

    try
    {
      evaluator.m_indexExtension = callback;
      evaluator.m_iRelativeColOffset = evaluator.m_iRelativeRowOffset = 0;
      evaluator.m_sheet = sheet;
      evaluator.m_book = sheet.m_book;

      FormulaRef formula = (FormulaRef)f;

      // No step expression: each token's evaluate advances m_calcToken, and the loop ends when one
      // sets it to null.
      for (evaluator.m_calcToken = formula.m_firstToken;
           evaluator.m_calcToken != null;)
      {
        evaluator.m_calcToken.evaluate (evaluator);
      }

      // The value is checked before it is handed on, then reset so the evaluator goes back to the
      // pool holding no result.
      evaluator.m_val.checkValue (evaluator);
      callback.setValue (evaluator.m_val);
      evaluator.m_val = evaluator.baseValue;
    }
    catch (Exception e)
    {
      // Any exception is reported to the callback as a value error.
      CellValue v = new CellValue ();
      v.setError (CellValue.ERROR_VALUE);
      callback.setValue (v);
      return null;
    }

    finally
    {
      // Runs on both paths, so the evaluator is always cleared of the callback and put back on the
      // free list.
      evaluator.m_indexExtension = null;
      if (evaluator != null)
      {
        returnRelatedBooks (evaluator);
      }
    }

    return null;
  }

  public void fixup (Workbook srcBook, int iSrcSheet1, int iSrcRow1, int iSrcCol1,
                     int iSrcSheet2, int iSrcRow2, int iSrcCol2,
                     Workbook dstBook, int iDstSheet1, int iDstRow1,
                     int iDstCol1, int iDstSheet2,
                     int iDstRow2, int iDstCol2,
                     int iFixupFlags)
  {
    // Bounds are kept in fields because adjustTokenArea, reached through Token.fixup, reads them
    // for every token.
    this.srcBook = srcBook;
    srcSheet1 = iSrcSheet1;
    srcRow1 = iSrcRow1;
    srcCol1 = iSrcCol1;
    srcSheet2 = iSrcSheet2;
    srcRow2 = iSrcRow2;
    srcCol2 = iSrcCol2;
    this.dstBook = dstBook;
    dstSheet1 = iDstSheet1;
    dstRow1 = iDstRow1;
    dstCol1 = iDstCol1;
    dstSheet2 = iDstSheet2;
    dstRow2 = iDstRow2;
    dstCol2 = iDstCol2;
    // Bit 0x80 sets fixupFlagHigh, bit 1 finishedCellFormulas and bit 4 first.
    fixupFlagHigh = (iFixupFlags & 0x80) != 0;
    finishedCellFormulas = (iFixupFlags & 1) != 0;
    first = (iFixupFlags & 4) != 0;
    // Conditional formats are chosen when bit 0x10 is set and 0x40 is clear: 0x10 gives true, 0x50
    // gives false. fixup likewise needs 0x20 without 0x40.
    fixupConditionalFormats = (iFixupFlags & 0x50) == 0x10;
    fixup = (iFixupFlags & 0x60) == 0x20;

    // Consolidation mode holds when neither case above is chosen; flags 0 give
    // fixupConditionalFormats false, fixup false and fixupConsolidationRanges true.
    fixupConsolidationRanges = !(fixupConditionalFormats | fixup);
    rowShift = iDstRow1 - iSrcRow1;
    colShift = iDstCol1 - iSrcCol1;
    // Cell formulas are handled first with relative ends shifted; finishedCellFormulas and the
    // later passes change these flags.
    inAreaPass = false;
    firstPass = true;

    applyFixer (new FixerUpper () {
      @Override
      boolean dstContains (DefinedName definedName)
      {
	return true;
      }

      @Override
      boolean dstContains (Workbook book)
      {
	return true;
      }

      @Override
      boolean dstContains (FormulaCell cell)
      {
	return true;
      }

      @Override
      boolean dstContains (Sheet sheet)
      {
	return true;
      }

      @Override
      FormulaRef fixup (Sheet sheet,
			FormulaRef formula)
      {
	// Every formula goes through reference adjustment, or name re-resolution when changedName is
	// set.
	return fixupFormula (sheet, formula);
      }

      @Override
      void resetFixup ()
      {
	// Drops the current token and formula between passes so no later step writes to a formula from
	// an earlier pass.
	curToken = null;
	curFormula = null;
      }

      @Override
      void finishedCellFormulas ()
      {
	// Names and validation rules have no cell, so the position goes back to row 0, column 0 and
	// the cell pass ends.
	curCol = 0;
	curRow = 0;
	inDstRange = false;
	firstPass = false;
      }

      @Override
      void fixupConditionalFormats (Workbook book,
				    Sheet sheet)
      {
	// Conditional formats are adjusted area by area, so areas whose rules come out different are
	// split into entries of their own.
	fixupConditionalFormatsOf (book, sheet);
      }

      @Override
      void fixupConsolidationRanges ()
      {
	for (int iRange = consolidationRanges.getSize (); iRange-- > 0; )
	{
	  ConsolidationSource cr = (ConsolidationSource)consolidationRanges.getObject (iRange);

	  // Each consolidation range adjusts itself with the same bounds and flags that fixup
	  // received.
	  cr.fixup (FormulaEngine.this, srcBook, iSrcSheet1, iSrcRow1, iSrcCol1, iSrcSheet2, iSrcRow2, iSrcCol2,
                    dstBook, iDstSheet1, iDstRow1, iDstCol1, iDstSheet2,
                    iDstRow2, iDstCol2, iFixupFlags);
	}
      }

      @Override
      boolean dstContainsAllValidationRules (Workbook book)
      {
	// Validation rules are then handled in applyFixer's book-wide loop, so fixupValidationRules
	// below has nothing to do.
	return true;
      }

      @Override
      void fixup (FormulaIterator iterator, FormulaCell cell)
      {
	// Records the iterator's position both on the cell and in curRow and curCol, which adjustRow
	// and adjustCol read.
	cell.setRC (curRow = iterator.getRow (),
		    curCol = iterator.getCol ());
      }

      @Override
      void fixupValidationRules (Sheet sheet)
      {
      }
    });
  }

  private void fixupConditionalFormatsOf (Sheet sheet)
  {
    // Used by the copy-sheets fixer. The iterator is pointed at the sheet and its book, and each
    // rule's two formulas are rewritten in place through fixupFormula(FormulaRef), with no
    // per-area cloning.
    formulaIterator.setBookOverride (sheet.m_book);
    formulaIterator.setSheetOverride (sheet);

    for (int iFormat = sheet.getConditionalFormatInfoCount (); iFormat-- > 0; )
    {
      ConditionalFormatting conditionalFormatting = sheet.getConditionalFormatInfo (iFormat);

      for (int iSubFormat = conditionalFormatting.getConditionalFormatCount (); iSubFormat-- > 0;)
      {
	ConditionalRule2 subFormat = conditionalFormatting.getConditionalFormat (iSubFormat);
	FormulaRef f1 = (FormulaRef)subFormat.m_formula1.m_formula;

	if (f1 != null)
	{
	  // fixupFormula hands back the same object when nothing changed, so the rule is written only
	  // when a copy was made.
	  FormulaRef newF = fixupFormula (f1);

	  if (newF != f1)
	  {
	    subFormat.m_formula1.m_formula = newF;
	  }
	}

	FormulaRef f2 = (FormulaRef)subFormat.m_formula2.m_formula;

	if (f2 != null)
	{
	  FormulaRef newF = fixupFormula (f2);

	  if (newF != f2)
	  {
	    subFormat.m_formula2.m_formula = newF;
	  }
	}
      }
    }

    formulaIterator.clearSheetOverride ();
    formulaIterator.clearBookOverride ();
  }

  private void fixupConditionalFormatsOf (Workbook book, Sheet sheet)
  {
    // Conditional formats are adjusted with relative ends shifted, so the area pass starts off.
    inAreaPass = false;

    formulaIterator.setBookOverride (book);
    formulaIterator.setSheetOverride (sheet);

    for (int iFormat = sheet.getConditionalFormatInfoCount (); iFormat-- > 0; )
    {
      ConditionalFormatting conditionalFormatting = sheet.getConditionalFormatInfo (iFormat);
      ConditionalRule2.Array lastFormats = null;
      // curFormats is read once, before any area changes the entry's rules.
      ConditionalRule2.Array curFormats = conditionalFormatting.getConditionalFormats ();

      for (int iRange = conditionalFormatting.getAreaCount ();
	   iRange-- > 0; )
      {
	CellArea r = conditionalFormatting.getAreaConst (iRange);

	// The area's top-left cell serves as the formula's position for relative ends.
	curRow = r.getRow1 ();
	curCol = r.getCol1 ();
	// Same destination test that applyFixer makes for cells.
	inDstRange = (book == dstBook &&
		      sheet.getSheetNumber () >= dstSheet1 &&
		      sheet.getSheetNumber () <= dstSheet2 &&
		      checkNumber (curRow, curCol));

	ConditionalRule2.Array newFormats = fixupRuleArray (curFormats, sheet);

	// Areas are visited from last to first. The first area visited sets the entry's rules; a later
	// area whose result differs is split out. Example: areas X and Y are visited as Y then X; if
	// X's result differs from Y's, X moves to a new entry.
	if (lastFormats == null || lastFormats.equals (newFormats))
	{
	  conditionalFormatting.setConditionalFormatsDirect (lastFormats = newFormats);
	}
	else
	{
	  // The fixed-up rules differ from the previous area's, so move this
	  // area to an entry of its own.
	  conditionalFormatting.remove (r);

	  ConditionalFormatting newCfi = ConditionalFormatting.create (sheet);

	  newCfi.add (r);
	  newCfi.setConditionalFormatsDirect (newFormats);
	  sheet.addConditionalFormatInfo (newCfi);
	}
      }
    }

    formulaIterator.clearSheetOverride ();
    formulaIterator.clearBookOverride ();
    // Leaves the state applyFixer expects after this pass: position 0,0, outside the destination,
    // past the first pass, in the area pass. applyFixer then sets inAreaPass to false again for
    // shapes.
    curCol = 0;
    curRow = 0;
    inDstRange = false;
    firstPass = false;
    inAreaPass = true;
  }

  private ConditionalRule2.Array fixupRuleArray (ConditionalRule2.Array formats, Sheet sheet)
  {
    // The formulas are rewritten on a clone of the array made under this CopyContext, not on
    // formats itself, and the context is released before returning.
    CopyContext info = CopyContext.getCopyInfo ();

    formats = (ConditionalRule2.Array)formats.clone (info);

    for (int iSubFormat = formats.getSize (); iSubFormat-- > 0; )
    {
      ConditionalRule2 subFormat = formats.get (iSubFormat);
      FormulaRef f1 = (FormulaRef)subFormat.m_formula1.m_formula;

      if (f1 != null)
      {
        FormulaRef newF = fixupFormula (sheet, f1);

        if (newF != f1)
        {
          subFormat.m_formula1.m_formula = newF;
        }
      }

      FormulaRef f2 = (FormulaRef)subFormat.m_formula2.m_formula;

      if (f2 != null)
      {
        FormulaRef newF = fixupFormula (sheet, f2);

        if (newF != f2)
        {
          subFormat.m_formula2.m_formula = newF;
        }
      }
    }

    info.release ();

    return formats;
  }

  /**
   * Re-resolves the references to the given defined name throughout
   * its book.
   */
  public void fixupRefsTo (DefinedName definedRef)
  {
    // Setting changedName makes fixupFormula(Sheet, FormulaRef) re-resolve names instead of moving
    // references.
    this.changedName = definedRef;

    Workbook book = definedRef.getBook ();

    // All-zero bounds with no flags run a fixup that only re-resolves names, because
    // changedName is set.
    fixup (book, 0, 0, 0, 0, 0, 0, book, 0, 0, 0, 0, 0, 0, 0);
    // Cleared at once, so later fixups move references again.
    changedName = null;
  }


  FormulaRef fixupFormula (FormulaRef formula)
  {
    // Used by the copy-sheets fixer. Every token goes through checkEverything(Token), and the
    // formula must have at least one token because the loop reads curToken before testing it.
    curFormula = formula;
    tokenCopyPending = true;
    curToken = formula.m_firstToken;

    do
    {
      checkEverything (curToken);
    }
    while ((curToken = curToken.m_next) != null);

    // curFormula differs from formula only after addConditionalFormatInfo made a copy, and only
    // that copy goes into the formula table.
    return (formula != curFormula) ? fixupFormulaTree (curFormula) : formula;
  }

  /**
   * Fixes up the formulas, names, validation rules and conditional
   * formats on sheets copied into the destination book, so that
   * references to copied sheets point to their copies.
   */
  public void fixupCopySheets (Workbook srcBook, Workbook dstBook,
			       Sheet[] copiedSheets)
  {
    this.srcBook = srcBook;
    this.dstBook = dstBook;
    this.copiedSheets = copiedSheets;
    // Sized by the destination book's sheet count and indexed by each copy's number there.
    sheetUsed = new boolean [this.dstBook.getSheetCount ()];

    for (int i = 0; i < copiedSheets.length; i++)
    {
      // Null entries stand for source sheets that were not copied.
      if (copiedSheets[i] != null)
      {
	sheetUsed[copiedSheets[i].getSheetNumber ()] = true;
      }
    }

    applyFixer (new FixerUpper () {
      @Override
      boolean dstContains (DefinedName definedName)
      {
	// A name counts only when it belongs to a copied sheet; a name with no sheet is left alone.
	return definedName.m_sheet != null && dstContains (definedName.m_sheet);
      }

      @Override
      boolean dstContains (Workbook book)
      {
	// Only the destination book's names, validation rules and sheets are visited in the book pass.
	return book == FormulaEngine.this.dstBook;
      }

      @Override
      boolean dstContains (FormulaCell cell)
      {
	return dstContains (cell.m_sheet);
      }

      @Override
      boolean dstContains (Sheet sheet)
      {
	return sheet.m_book == FormulaEngine.this.dstBook && sheetUsed[sheet.getSheetNumber ()];
      }

      @Override
      FormulaRef fixup (Sheet sheet,
			FormulaRef formula)
      {
	// applyFixer passes null for defined names and validation rules, so checkEverything(Token)
	// then skips name re-picking.
	nameSheet = sheet;
	return fixupFormula (formula);
      }

      @Override
      void resetFixup ()
      {
      }

      @Override
      void finishedCellFormulas ()
      {
      }

      @Override
      void fixupConditionalFormats (Workbook book,
				    Sheet sheet)
      {
	fixupConditionalFormatsOf (sheet);
      }

      @Override
      void fixupConsolidationRanges ()
      {
      }

      @Override
      boolean dstContainsAllValidationRules (Workbook book)
      {
	// False sends validation rules through fixupValidationRules for each copied sheet instead of
	// the book-wide loop.
	return false;
      }

      @Override
      void fixupValidationRules (Sheet sheet)
      {
	// The fixer walks every format on the sheet and rewrites the validation rules it finds.
	new CopySheetsValidationRuleFixer (sheet).fixAll ();
      }

      @Override
      void fixup (FormulaIterator iterator, FormulaCell cell)
      {
      }
    });
  }

  /**
   * Remaps the first and last sheets of the external sheet references
   * into the given book through the given sheet map.  A negative map
   * entry marks a removed sheet.
   */
  public void fixupSheets (Workbook book,
			   int[] maps)
  {
    for (int iRange = externSheetRefs.getSize (); iRange-- > 0; )
    {
      ExternalSheetRef extRef = getSheetRef (iRange);

      // Spans with a negative first sheet are left as they are.
      if (extRef.workbook.book == book && extRef.firstSheet >= 0)
      {
	int map1, map2;
	int first = extRef.firstSheet;
	int last = extRef.lastSheet;

	if (last < first)
	{
	  throw new AssertionError ();
	}

	// The sign bit is masked off, so a removed sheet still gives a position: maps[first] =
	// 0x80000002 gives 2.
	map1 = maps[first] & 0x7fffffff;
	map2 = maps[last] & 0x7fffffff;

	// When the masked ends cross, the removed end moves inward. Example: first 0, last 2, maps
	// {0x80000003, 1, 2}: map1 3 > map2 2 and maps[0] is negative, so sheet 1 is tried, map1
	// becomes 1 and the span is 1..2.
	if (map1 > map2)
	{
	  if (maps[first] < 0)
	  {
	    for (int iSheet = first; ; iSheet++)
	    {
	      // Running past the other end means no sheet of the span maps into order, which ends in
	      // an AssertionError.
	      if (iSheet > last)
	      {
		throw new AssertionError ();
	      }

	      map1 = maps[iSheet] & 0x7fffffff;

	      if (map1 > map2)
	      {
		continue;
	      }

	      break;
	    }
	  }
	  else
	  {
	    for (int iSheet = last; ; iSheet--)
	    {
	      if (iSheet < first)
	      {
		throw new AssertionError ();
	      }

	      map2 = maps[iSheet] & 0x7fffffff;

	      if (map1 > map2)
	      {
		continue;
	      }

	      break;
	    }
	  }
	}

	if (map1 > map2)
	{
	  throw new AssertionError ();
	}

	// The new ends are stored as shorts, as the fields hold them.
	extRef.firstSheet = (short)map1;
	extRef.lastSheet = (short)map2;
      }
    }

    // Queues the rebuild of links and sheet bounds after the renumbering.
    invalidateSupBooks ();
  }

  /**
   * Trims the external sheet references into the given book when
   * the sheets from first to last are removed (negative direction).
   * A reference lying wholly inside the removed sheets becomes -1, -1.
   * References to the sheets after the removed ones, or from first on
   * when sheets are inserted, move by the direction.
   */
  public void fixupSheets (Workbook book,
			   int first,
			   int last,
			   int direction)
  {
    for (int iRange = externSheetRefs.getSize (); iRange-- > 0; )
    {
      ExternalSheetRef extRef = getSheetRef (iRange);

      if (extRef.workbook.book == book)
      {
	if (direction < 0)
	{
	  int extFirst = extRef.firstSheet;
	  int extLast = extRef.lastSheet;

	  // A reference that overlaps the removed span and reaches past it on at most one side is
	  // trimmed. One that reaches past it on both sides is only shifted below: ref 1..5, removing
	  // 2..3 with direction -2, keeps 1 and moves 5 to 3, giving 1..3.
	  if (first <= extLast && last >= extFirst &&
	      (first <= extFirst || last >= extLast))
	  {
	    // Example with 2..4 removed and direction -3: 1..3 becomes 1..1; 3..6 becomes 5..6, then
	    // shifts to 2..3; 2..3 lies wholly inside and becomes -1, -1.
	    if(extFirst < first)
	      extLast = first - 1;
	    else
	      if(extLast > last)
		extFirst = last + 1;
	      else
		extFirst = extLast = -1;

	    extRef.firstSheet = (short)extFirst;
	    extRef.lastSheet = (short)extLast;

	  }

	}

	// A removal shifts references from the sheet after the span on; an insertion shifts from first
	// on. Values of -1 are below from and stay.
	int from = direction < 0 ? last + 1 : first;
	// an insert moves only the sheets that were there: a reference made before its sheet, as a file's, stays
	int end = direction < 0 ? Short.MAX_VALUE : book.getSheetCount () - direction;

	// Example insert of 2 sheets with 6 sheets now in the book: end is 4, so positions from first
	// up to 3 move by 2, and a position of 4 or 5 stays.
	if (extRef.firstSheet >= from && extRef.firstSheet < end)
	  extRef.firstSheet += direction;
	if (extRef.lastSheet >= from && extRef.lastSheet < end)
	  extRef.lastSheet += direction;

      }

    }

    // Queues the rebuild of links and sheet bounds.
    invalidateSupBooks ();
  }

  public SheetCell.Factory getCellFactory ()
  {
    return cellFactory;
  }

  public SheetCell getFormulaCell (Sheet sheet,
                                   CellFormat format,
                                   int iRow,
                                   int iCol,
                                   ResolvableFormula f)
  {
    FormulaCell cell = new FormulaCell (sheet, format, iRow, iCol);

    // f must be a FormulaRef or null, or the cast fails.
    cell.m_formula = (FormulaRef)f;

    return cell;
  }

  public String getFunctionName (int eImplement,
                                 short iFunction)
  {
    // Linear search of the built-in list for this group and implementation. The name at the same
    // index in m_builtInNames is returned, or null when the lists are missing or no entry has that
    // function number.
    FunctionLists lists = FunctionLists.getFuncLists (m_group, eImplement);

    if (lists != null)
    {
      FormulaFunction2 []builtInFuncs = lists.m_builtInFuncs;
      CollationKey []builtInNames = lists.m_builtInNames;

      for (int i = 0; i < builtInFuncs.length; i++)
      {
        if (builtInFuncs[i] != null && builtInFuncs[i].m_eFuncNum == iFunction)
        {
          return builtInNames[i].toString ();
        }
      }
    }

    return null;
  }

  public ExternalReferenceReader getReader (Workbook book,
                                            short eBiff,
                                            boolean isVBreaks)
  {
    // Reader and writer are the same FormulaStreamHandler class, built fresh for each call, so the
    // matching release methods below do nothing.
    return new FormulaStreamHandler (this, book, eBiff, isVBreaks);
  }

  public BookRecalcState getRelatedBooks (Workbook book)
  {
    // Each book starts with a RecalcEngine of its own; checkRecalc() later adds linked books to
    // it.
    return new RecalcEngine (book);
  }

  public DataCache getValue ()
  {
    return new Operand (null, m_group);
  }

  public FormulaSerializer getWriter (Workbook book,
                                      short iBiff,
                                      boolean isVBreaks)
  {
    return new FormulaStreamHandler (this, book, iBiff, isVBreaks);
  }

  public void invalidateOrder (Workbook book)
  {
    ((RecalcEngine)book.m_relatedBooks).state = 0;
    // Marks the book for recalculation and queues a background run.
    invalidateRecalc (book);
  }

  public void invalidateRecalc (Workbook book)
  {
    // The book's related-books state is marked for recalculation, then a background run is queued.
    book.m_relatedBooks.invalidateRecalc ();
    scheduleRun ();
  }

  public void invalidateSupBooks ()
  {
    supBooksDirty = true;
    scheduleRun ();
  }

  public void invalidateSharedFields ()
  {
    sharedFieldsDirty = true;
    scheduleRun ();
  }

  public void invalidateSharedGroupings ()
  {
    sharedGroupingsDirty = true;
    scheduleRun ();
  }

  public void invalidateSharedVirtualNames ()
  {
    // Only sets the flag; the refill waits for the next checkSharedVirtualNames, as reached from
    // checkEverything.
    sharedVirtualNamesDirty = true;
  }

  public void invalidateAllDataExtensions ()
  {
    // Marks all three name-array groups for refill at the next check.
    invalidateSharedFields ();
    invalidateSharedGroupings ();
    invalidateSharedVirtualNames ();
  }

  public void setEverythingToUnused ()
  {
    // Marks the formula table and six of the shared lists unused, as the first step of gc does;
    // consolidationRanges and the three source lists keep their marks.
    formulaTable.markAllUnused ();

    supBooks.setNewIndexToUnused ();
    externSheetRefs.setNewIndexToUnused ();
    nameArraysA.setNewIndexToUnused ();
    nameArraysB.setNewIndexToUnused ();
    nameArraysC.setNewIndexToUnused ();
    namedRefs.setNewIndexToUnused ();
  }

  public ReferenceResolver [] getUsedVirtualReferences ()
  {
    int i;
    int nRange = 0;

    // Two passes: count the used entries, then fill an array of that size. The second loop stops
    // once the array is full, so it reads no further than the last used entry; with none used, the
    // array is empty.
    for (i = 0; i < namedRefs.getSize (); i++)
    {
      LegacyIndexed obj = (LegacyIndexed)namedRefs.getObject (i);

      if (obj.isUsedIndexFlag ())
      {
        nRange++;
      }
    }

    ReferenceResolver []refs = new ReferenceResolver [nRange];

    for (i = 0, nRange = 0; nRange < refs.length; i++)
    {
      NamedRef ref = (NamedRef)namedRefs.getObject (i);

      if (ref.isUsedIndexFlag ())
      {
        refs[nRange++] = ref;
      }
    }

    return refs;
  }

  public void scheduleGC ()
  {
    // One pending request at a time; gc clears the flag at its end.
    if (!gcPending)
    {
      gcPending = true;
      scheduleRun ();
    }
  }

  private boolean scheduleRun ()
  {
    // Queues at most one run at a time. With no thread pool nothing is queued and false is
    // returned.
    if (!runScheduled)
    {
      ThreadPool pool = m_group.getThreadPool ();

      if (pool != null)
      {
        runScheduled = true;

        synchronized (this)
        {
          // Clearing retryNeeded tells a run that is waiting to retry that a newer run is already
          // queued, so that run gives up its retry.
          retryNeeded = false;
        }

        pool.invokeLater (this);
      }
    }

    return runScheduled;
  }

  public void checkGC (boolean runGC) throws InterruptedException
  {
    if (gcPending)
    {
      checkEverything ();
      // runGC is passed as gc's fork argument, and destroy is true when no books remain.
      gc (runGC, workbooks.getBookCount () == 0);
    }
  }

  /**
   * Background pass: under the group lock it applies pending invalidations, recalculates the books
   * that allow it, then collects garbage. After an interruption, a retry is arranged only when
   * none was already waiting: it yields when nothing had been tried and otherwise sleeps one
   * second. Work is resubmitted only if no other run was scheduled during the wait.
   */
  public void run ()
  {
    boolean tried = false,
            dirty = false;

    try
    {
      // Everything up to the finally block runs under the group lock.
      m_group.getLock ();

      checkEverything ();

      // Books marked never-recalc are skipped; each other book is recalculated only if its related
      // state needs it and it is forced or in automatic mode.
      for (int iTry = 0; iTry < workbooks.getBookCount (); iTry++)
      {
        Workbook book = workbooks.getBook (iTry);

        if (!book.m_bNeverRecalc)
        {
          checkRecalc (book, true, true);
        }
      }

      // Set only after every book was tried, so an interruption during recalculation leaves it
      // false and the retry only yields.
      tried = true;

      checkGC (true);
    }
    catch (InterruptedException interruption)
    {
      synchronized (this)
      {
        // Only the run that finds no retry waiting goes on to retry, so at most one run waits at a
        // time.
        dirty = !retryWaiting;
        retryNeeded = true;
        retryWaiting = true;
      }
    }
    finally
    {
      // Cleared before the lock is released, so scheduleRun from the retry below, or from any
      // other caller, can queue again.
      runScheduled = false;
      m_group.releaseLock ();
    }

    if (!dirty)
    {
      return;
    }

    if (!tried)
    {
      Thread.yield ();
    }
    else
    {
      try
      {
        Thread.sleep (1000);
      }
      catch (Throwable t)
      {
      }
    }

    synchronized (this)
    {
      // A scheduleRun in the meantime cleared retryNeeded, and the run it queued takes over.
      if (!retryNeeded)
      {
        retryWaiting = false;
        return;
      }
    }

    // Checked again under the group lock before queueing, so a run queued during the wait is not
    // doubled.
    m_group.getLock ();

    try
    {
      synchronized (this)
      {
        retryWaiting = false;

        if (!retryNeeded)
        {
          return;
        }
      }
    }
    finally
    {
      m_group.releaseLock ();
    }

    scheduleRun ();
  }

  public boolean isNeedsRecalc (Workbook book)
  {
    return book.m_relatedBooks.m_bNeedsRecalc;
  }

  public ResolvableFormula arrayToFormula (CellGrid grid) throws SheetException
  {
    ResolvableFormula f;
    // Each xToFormula method borrows a TokenList, starts a token list, adds tokens, finishes them
    // into a formula and returns the builder to the pool.
    TokenList parser = _getFormulaBuilder ();

    parser.startTokens (false);
    parser.addArray (grid, true, (short) 64, 0);
    f = parser.finishTokens ();

    release (parser);

    return f;
  }

  public ResolvableFormula numberToFormula (double d)
  {
    // The number becomes a single constant token built from a CellValue.
    CellValue v = new CellValue ();
    v.setValue (d);

    TokenList parser = _getFormulaBuilder ();
    parser.startTokens (false, false);
    parser.putTokenValue (v, 0);
    ResolvableFormula f = parser.finishTokens ();
    release (parser);

    return f;
  }

  public ResolvableFormula valueToFormula (CellValue value)
  {
    TokenList parser = _getFormulaBuilder ();
    parser.startTokens (false, false);
    parser.putTokenValue (value, 0);
    ResolvableFormula f = parser.finishTokens ();
    release (parser);

    return f;
  }

  public ResolvableFormula rangeToFormula (Workbook updaterMaybe,
                                           CellRange3 kind)
  {
    TokenList parser = _getFormulaBuilder ();
    // All areas share one sheet reference: the first sheet of kind in its own book, with
    // updaterMaybe as the link-update book.
    Sheet s = kind.getSheet (0);
    ExternalSheetRef ref = getSheetRefFor (s.m_book, s.getSheetNumber (), s.getSheetNumber (), updaterMaybe);
    parser.startTokens (false, false);

    for (int i = 0; i < kind.getAreaCount (); i++)
    {
      CellArea area = kind.getAreaConst (i);
      if (area.isSingleCell ())
      {
        parser.addRef3d (ref, area.getRow1 (), area.getCol1 (), false, false, (short) 58, 0);
      }
      else
      {
        parser.addArea3d (ref, area.getRow1 (), area.getCol1 (), area.getRow2 (), area.getCol2 (),
                          false, false, false, false, (short) 59, 0);
      }

      // Areas after the first are each followed by an operator, so tokens come in postfix order:
      // for three areas A, B, C the list is A, B, op, C, op.
      if (i > 0)
      {
        parser.addOperator (OperatorToken.getOp((short) 16), 0);
      }
    }

    ResolvableFormula f = parser.finishTokens ();
    release (parser);

    return f;
  }

  /**
   * Builds a formula that refers to the given cell or area.
   */
  public ResolvableFormula areaToFormula (CellRange2 range)
  {
    TokenList parser = _getFormulaBuilder ();

    parser.startTokens (false, false);

    if (range.isSingleCell ())
    {
      parser.addRef (range.getRow1 (), range.getCol1 (),
                     false, false, (short) 36, 0);
    }
    else
    {
      parser.addArea (range.getRow1 (), range.getCol1 (), range.getRow2 (), range.getCol2 (),
                      false, false, false, false, (short) 37, 0);
    }

    ResolvableFormula f = parser.finishTokens ();

    release (parser);

    return f;
  }

  public ResolvableFormula areaToFormula (Sheet updaterMaybe,
                                          Workbook sheet,
                                          CellRange2 kind)
  {
    TokenList parser = _getFormulaBuilder ();
    // The first argument supplies the sheet and its book; the second is passed as the link-update
    // book.
    ExternalSheetRef ref = getSheetRefFor (updaterMaybe.m_book, updaterMaybe.getSheetNumber (), updaterMaybe.getSheetNumber (), sheet);
    parser.startTokens (false, false);

    if (kind.isSingleCell ())
    {
      parser.addRef3d (ref, kind.getRow1 (), kind.getCol1 (), false, false, (short) 58, 0);
    }
    else
    {
      parser.addArea3d (ref, kind.getRow1 (), kind.getCol1 (), kind.getRow2 (), kind.getCol2 (),
                        false, false, false, false, (short) 59, 0);
    }

    ResolvableFormula f = parser.finishTokens ();

    release (parser);

    return f;
  }

  public ResolvableFormula nameToFormula (DefinedName definedRef)
  {
    TokenList parser = _getFormulaBuilder ();

    parser.startTokens (false, false);
    parser.addToken (new NameToken (definedRef, (short) 67, 0), 1);

    ResolvableFormula f = parser.finishTokens ();

    release (parser);

    return f;
  }

  public ResolvableFormula nameToFormula (Workbook refersTo,
                                          Workbook refersFrom,
                                          DefinedName definedRef)
  {
    // Uses a supporting-book entry for refersFrom with the sheet pair -2, -2, which checkRecalc()
    // leaves untouched when clamping sheet spans.
    SupBook supBook = getSheetRefFor (refersFrom, -2, -2, refersTo).workbook;

    // Within the same book no supporting name is needed; across books a name entry is found or
    // added on the supporting book.
    DefinedNameRef definedNameRef = refersTo == refersFrom
                            ? null
                            : supBook.getSupNameOrAdd (refersFrom.getGroup (),
                                                          null,
                                                          -1);

    TokenList parser = _getFormulaBuilder ();

    parser.startTokens (false, false);
    parser.addToken (new ExternalNameToken (supBook, definedRef, definedNameRef, (short) 89, 0), 1);
    ResolvableFormula f = parser.finishTokens ();
    release (parser);

    return f;
  }

  public ResolvableFormula regionToFormula (AreaSource range)
    throws SheetException
  {
    TokenList parser = _getFormulaBuilder ();

    parser.startTokens (false, false);

    // Same postfix pattern as rangeToFormula, but with references that carry no sheet.
    for (int i = 0; i < range.getAreaCount (); i++)
    {
      CellArea area = range.getAreaConst (i);

      if (area.isSingleCell ())
      {
        parser.addRef (area.getRow1 (), area.getCol1 (), false, false, (short) 58, 0);
      }
      else
      {
        parser.addArea (area.getRow1 (), area.getCol1 (), area.getRow2 (), area.getCol2 (),
                        false, false, false, false, (short) 59, 0);
      }

      if (i > 0)
      {
        parser.addOperator (OperatorToken.getOp((short) 16), 0);
      }
    }

    ResolvableFormula f = parser.finishTokens ();
    release (parser);

    return f;
  }

  public ResolvableFormula regionToFormula (Sheet updaterMaybe,
                                            Workbook sheet,
                                            AreaSource kind)
  {
    TokenList parser = _getFormulaBuilder ();
    // As in the three-argument areaToFormula, the first argument supplies the sheet and book and
    // the second the link-update book.
    ExternalSheetRef ref = getSheetRefFor (updaterMaybe.m_book, updaterMaybe.getSheetNumber (), updaterMaybe.getSheetNumber (), sheet);
    parser.startTokens (false, false);

    for (int i = 0; i < kind.getAreaCount (); i++)
    {
      CellArea area = kind.getAreaConst (i);

      if (area.isSingleCell ())
      {
        parser.addRef3d (ref, area.getRow1 (), area.getCol1 (), false, false, (short) 58, 0);
      }
      else
      {
        parser.addArea3d (ref, area.getRow1 (), area.getCol1 (), area.getRow2 (), area.getCol2 (),
                          false, false, false, false, (short) 59, 0);
      }

      if (i > 0)
      {
        parser.addOperator (OperatorToken.getOp((short) 16), 0);
      }
    }

    ResolvableFormula f = parser.finishTokens ();
    release (parser);

    return f;
  }

  public ResolvableFormula parse (String text,
                                  Workbook book,
                                  Sheet sheet,
                                  int iRow,
                                  int iCol,
                                  int options,
                                  short []aFuncUsed,
                                  NumberFormatSettings numberFormatSettings) throws FormulaException
  {
    // Null or empty text gives null without borrowing a string parser.
    if (text == null || text.length () == 0)
    {
      return null;
    }

    StringParser t = m_group.getStringParser (text);
    ResolvableFormula f = parse (t, book, sheet,
                                 iRow, iCol, options, aFuncUsed, numberFormatSettings);
    m_group.release (t);

    return f;
  }

  public ResolvableFormula parse (StringParser p,
                                  Workbook book,
                                  Sheet sheet,
                                  int iRow,
                                  int iCol,
                                  int options,
                                  short []aFuncUsed,
                                  NumberFormatSettings numberFormatSettings) throws FormulaException
  {
    // Pending changes are applied first, so the parser sees current supporting books and name
    // arrays.
    checkEverything ();

    ResolvableFormula f;
    // Borrows a pooled parser set to the book, sheet and cell; checkSharedVirtualNames puts it
    // back on the free list after parsing.
    FormulaParser parser = checkSharedFields (book, sheet, iRow, iCol);
    f = parser.parseFormula (p, options, aFuncUsed, numberFormatSettings);

    checkSharedVirtualNames (parser);

    return f;
  }

  public ResolvableFormula parse (MutableText text,
                                  Workbook book,
                                  Sheet sheet,
                                  int iRow,
                                  int iCol,
                                  int options,
                                  short []aFuncUsed,
                                  NumberFormatSettings numberFormatSettings) throws FormulaException
  {
    StringParser t = m_group.getStringParser (text);

    ResolvableFormula f = parse (t, book, sheet,
                                 iRow, iCol, options, aFuncUsed, numberFormatSettings);
    m_group.release (t);

    return f;
  }

  public ResolvableFormula parse (MutableText text,
                                  Workbook book,
                                  TokenIterator callback,
                                  short []aFuncUsed,
                                  NumberFormatSettings numberFormatSettings) throws FormulaException
  {
    // Only supporting books are checked here, not the three name-array groups.
    checkSupBooks ();

    StringParser t = m_group.getStringParser (text);

    // The parser gets no sheet and position 0,0, and the callback becomes its next-token handler.
    ResolvableFormula f = checkSharedGroupings (book, callback).parseFormula (t, 8192,
                                             aFuncUsed, numberFormatSettings);

    m_group.release (t);

    return f;
  }

  public void recalc (Workbook book,
                      boolean onNeedsRecalc,
                      boolean alreadyCalced)
    throws InterruptedException
  {
    // The book's m_relatedBooks must be a RecalcEngine, or the cast fails.
    checkEverything ();
    ((RecalcEngine)book.m_relatedBooks).recalc (onNeedsRecalc, alreadyCalced);
  }

  public void recalc (Sheet sheet,
                      int iRow,
                      int iCol)
  {
    // Recalculates through the RecalcEngine of the sheet's book, after pending changes are
    // applied.
    checkEverything ();
    ((RecalcEngine)sheet.m_book.m_relatedBooks).recalc (sheet, iRow, iCol);
  }

  public void release (FormulaSerializer writer)
  {
  }

  public void release (ExternalReferenceReader reader)
  {
  }

  /**
   * Cells and values are built fresh by getFormulaCell and getValue, so there is nothing to give
   * back.
   */
  public void release (SheetCell cell)
  {
  }

  public void release (DataCache dataCache)
  {
  }

  public MutableText unparse (ResolvableFormula f,
                              Workbook updaterMaybe,
                              Sheet book,
                              int iRow,
                              int iCol,
                              NumberFormatSettings numberFormatSettings)
  {
    return unparse (f, updaterMaybe, book, iRow, iCol,
                    numberFormatSettings, 0);
  }

  public MutableText unparse (boolean checkAllFirst,
                              ResolvableFormula f,
                              Workbook updaterMaybe,
                              Sheet book,
                              int iRow,
                              int iCol,
                              NumberFormatSettings numberFormatSettings)
  {
    // Lets a caller skip the invalidation pass when it already made one.
    if (checkAllFirst)
    {
      checkEverything ();
    }

    return unparse (f, updaterMaybe, book, iRow, iCol,
                    numberFormatSettings, 0);
  }


  public MutableText unparse (ResolvableFormula f,
                              Workbook updaterMaybe,
                              Sheet book,
                              int iRow,
                              int iCol,
                              NumberFormatSettings numberFormatSettings,
                              int options)
  {
    // The formula is unparsed by a pooled unparser set to the book, sheet and cell.
    return checkSupBooks (updaterMaybe, book, (FormulaRef)f, iRow, iCol).unparse (-1, numberFormatSettings,
                                            options, null);
  }

  public MutableText unparse (ResolvableFormula f,
                              Workbook updaterMaybe,
                              Sheet book,
                              int iRow,
                              int iCol,
                              NumberFormatSettings numberFormatSettings,
                              int options,
                              UnparsableToken missingName)
  {
    return checkSupBooks (updaterMaybe, book, (FormulaRef)f, iRow,
                          iCol).unparse (-1, numberFormatSettings, options,
                                         missingName);
  }

  public MutableText unparse (ResolvableFormula f,
                              Workbook sheet,
                              TokenIterator callback,
                              NumberFormatSettings numberFormatSettings)
  {
    // No sheet and position 0,0; the callback is the index extension only for this call and is
    // cleared after.
    FormulaUnparser parser = checkSupBooks (sheet, null,
                               (FormulaRef)f, 0, 0);

    parser.setIndexExtension (callback);

    MutableText t = parser.unparse (-1, numberFormatSettings, 0, null);

    parser.setIndexExtension (null);

    return t;
  }

  @Override
  protected final ResettableCopyable createInstance (CopyContext info)
  {
    // Engines are not created through the copy mechanism.
    throw new UnsupportedOperationException ();
  }

  @Override
  protected void onDstCopySet (DstCopyable2 copy,
                               CopyContext info,
                               boolean isCopy)
  {
    super.onDstCopySet (copy, info, isCopy);

    // Registers this engine in the copy context as the source object under s_hSourceObject.
    info.setSourceObject (s_hSourceObject, this);
  }

  @Override
  protected void copyFromShared (ValueComparable tree, CopyContext info)
  {
    FormulaEngine src = (FormulaEngine)tree;

    // The undo-save flag is latched before the lists are copied.
    if (info.isUndoSave())
      undoSaveFlag = true;

    // Supporting books, sheet references, name arrays, named references and consolidation ranges
    // are copied through copy; the three source lists get only shallowCopy.
    supBooks.copy (src.supBooks, info);
    externSheetRefs.copy (src.externSheetRefs, info);
    fieldSources.shallowCopy (src.fieldSources, info);
    nameArraysA.copy (src.nameArraysA, info);
    nameArraysB.copy (src.nameArraysB, info);
    nameArraysC.copy (src.nameArraysC, info);
    groupingSources.shallowCopy (src.groupingSources, info);
    virtualNameSources.shallowCopy (src.virtualNameSources, info);
    namedRefs.copy (src.namedRefs, info);
    consolidationRanges.copy (src.consolidationRanges, info);
  }

  int adjustRow (int i)
  {
    // Turns a relative row offset into an absolute row. When the formula's cell is in the
    // destination, rowShift is subtracted so the offset applies at the cell's source position. The
    // mask wraps negative offsets: curRow 10 plus a stored -3 (0x3ffffffd) gives 0x40000007,
    // masked to 7.
    return (((inDstRange) ? i + curRow - rowShift : i + curRow) &
            0x3fffffff);
  }

  int adjustCol (int i)
  {
    // Same for columns with a 15-bit mask: curCol 5 plus a stored -2 (0x7ffe) gives 0x8003, masked
    // to 3.
    return (((inDstRange) ? i + curCol - colShift : i + curCol) &
            0x7fff);
  }

  FormulaRef fixupFormula (Sheet nameSheet, FormulaRef f)
  {
    // The formula must have at least one token, as the loops read curToken before testing it.
    curFormula = f;
    tokenCopyPending = true;
    curToken = f.m_firstToken;

    // With no changed name, each token adjusts itself through Token.fixup, which reaches
    // adjustTokenArea for references.
    if (changedName == null)
    {
      // With the first flag set, a leading token whose m_eToken is 1 is skipped.
      if (curToken.m_eToken == 1 && first)
      {
        curToken = curToken.m_next;
      }

      do
      {
        curToken.fixup (this);
      }
      while ((curToken = curToken.m_next) != null);
    }
    else
    {
      do
      {
        // Only tokens whose base token is 35 are re-resolved, and those are handled as NameToken.
        if (curToken.getBaseToken() == 35)
        {
          DefinedName obj = ((NameToken)curToken).m_definedName;
          DefinedName best = resolveName (nameSheet, obj);

          // resolveName may have copied the formula, so the write goes to curToken on the copy.
          if (best != obj)
          {
            ((NameToken)curToken).m_definedName = best;
          }
        }
      }
      while ((curToken = curToken.m_next) != null);
    }

    return (f != curFormula) ? fixupFormulaTree (curFormula) : f;
  }

  private DefinedName resolveName (Sheet nameSheet,
                                   DefinedName definedRef)
  {
    // Only the name being changed is re-picked through getBestDefinedName for nameSheet. If the
    // answer differs and the formula is still shared, it is copied before the caller writes the
    // new name.
    if (definedRef == changedName)
    {
      definedRef = definedRef.getBestDefinedName (nameSheet);

      if (definedRef != changedName && tokenCopyPending)
      {
        addConditionalFormatInfo (false);
      }
    }

    return definedRef;
  }

  /**
   * Copies the current formula before its first change, keeping the
   * current token on the copy.  With added, an error constant token is
   * inserted at the current token.
   */
  void addConditionalFormatInfo (boolean added)
  {
    if (tokenCopyPending)
    {
      FormulaRef newF = curFormula.copyForBook (workbooks.getNullCopyInfo ());
      Token oldToken = curFormula.m_firstToken;
      Token newToken = newF.m_firstToken;

      // Walks both token lists in step until the old one reaches curToken, so curToken ends at the
      // same position in the copy.
      while (oldToken != curToken)
      {
        oldToken = oldToken.m_next;
        newToken = newToken.m_next;
      }

      curToken = newToken;
      curFormula = newF;
      // Later changes to this formula go to the copy without copying again.
      tokenCopyPending = false;
    }

    if (added)
    {
      ConstantToken op = new ConstantToken ((short) 28, curToken.getAttributes ());

      op.m_eType = 4;
      op.m_dNumber = 4.0;
      // The result of insertToken becomes the first token, so an insert at the head is kept.
      curFormula.m_firstToken = TokenList.insertToken (curFormula.m_firstToken, curToken, op);
      // The caller's token loop goes on from the inserted token's m_next.
      curToken = op;
    }
  }

  void checkEverything (Token token)
  {
    // Step one for a copied sheet: a reference into srcBook whose two ends were both copied is
    // retargeted to the copies' numbers in dstBook.
    ExternalSheetRef ref = token.getExternSheet ();

    if (ref != null && checkGC (ref))
    {
      // copiedSheets is indexed by source numbers; getSheetNumber gives each copy's number in the
      // destination. Source 2..3 copied to 5..6 gives a reference 5..6.
      int sheet1 = copiedSheets[ref.firstSheet].getSheetNumber ();
      int sheet2 = copiedSheets[ref.lastSheet].getSheetNumber ();
      ExternalSheetRef newRef = getSheetRefFor (dstBook, sheet1, sheet2, dstBook);

      if (newRef != ref)
      {
        // Still shared: copy first and move the write to the token on the copy.
        if (tokenCopyPending)
        {
          addConditionalFormatInfo (false);
          token = curToken;
        }

        token.setExternSheet (newRef);
      }
    }

    // Step two: when a sheet is set, each name token takes the best defined name for that sheet.
    if (nameSheet != null && (token instanceof NameToken || token instanceof ExternalNameToken))
    {
      if (token instanceof NameToken)
      {
        DefinedName obj = ((NameToken)token).m_definedName;
        DefinedName b = obj.getBestDefinedName (nameSheet);

        if (b != obj)
        {
          ((NameToken)token).m_definedName = b;
        }
      }
      else if (token instanceof ExternalNameToken)
      {
        DefinedName obj = ((ExternalNameToken)token).m_definedName;
        DefinedName b = obj.getBestDefinedName (nameSheet);

        if (b != obj)
        {
          ((ExternalNameToken)token).m_definedName = b;
        }
      }
    }
  }

  /**
   * Shifts, trims or invalidates the cell or area reference of the token
   * for the current move or copy from the source to the destination range.
   */
  void adjustTokenArea (Token token)
  {
    ExternalSheetRef ref = token.getExternSheet ();
    ExternalSheetRef newRef = ref;
    Workbook book;
    int minSheet, maxSheet;

    if (ref != null)
    {
      book = ref.workbook.book;

      // A span stored backwards is reordered for the sheet tests below; a negative last sheet
      // leaves it as it is.
      if ((minSheet = ref.firstSheet) > (maxSheet = ref.lastSheet) && maxSheet >= 0)
      {
        int iTemp = minSheet;
        minSheet = maxSheet;
        maxSheet = iTemp;
      }
    }
    else
    {
      // A token with no sheet reference lies on the iterator's sheet, or on its override.
      book = formulaIterator.getBook ();
      maxSheet = minSheet = formulaIterator.getSheetNumber ();
    }

    boolean inSrcSheets = book == srcBook &&
        minSheet >= srcSheet1 && maxSheet <= srcSheet2;
    boolean inDstSheets = book == dstBook && minSheet >= dstSheet1 && maxSheet <= dstSheet2;
    boolean notInAreaPass = !inAreaPass;

    // Tokens off both the source and destination sheets are left unchanged unless the formula's
    // own cell is in the destination range.
    if (!inSrcSheets && !inDstSheets && !inDstRange)
    {
      return;
    }

    // Same book and same sheet spans on both sides; only then are one-sided stretches of a range
    // allowed below.
    boolean samePreFixupBooks = srcBook == dstBook &&
        srcSheet1 == dstSheet1 && srcSheet2 == dstSheet2;

    int row1 = token.getRow1 ();
    int oldRow1 = row1;
    boolean fixRow1 = true;
    boolean isRow1Relative = token.isRow1Relative ();

    // Relative ends become absolute through adjustRow and adjustCol. In the area pass they are
    // marked not fixable, so they are tested as they are and never shifted.
    if (isRow1Relative)
    {
      fixRow1 = notInAreaPass;
      row1 = adjustRow (row1);
    }

    int col1 = token.getCol1 ();
    int oldCol1 = col1;
    boolean fixCol1 = true;
    boolean isCol1Relative = token.isCol1Relative ();

    if (isCol1Relative)
    {
      fixCol1 = notInAreaPass;
      col1 = adjustCol (col1);
    }

    int row2 = token.getRow2 ();
    int oldRow2 = row2;
    boolean fixRow2 = true;
    boolean isRow2Relative = token.isRow2Relative ();

    if (isRow2Relative)
    {
      fixRow2 = notInAreaPass;
      row2 = adjustRow (row2);
    }

    // After conversion the ends can be out of order; they are swapped only when both are fixable
    // and of the same kind.
    if (row1 > row2 && isRow1Relative == isRow2Relative && fixRow1 && fixRow2)
    {
      int iTemp = row1;
      row1 = row2;
      row2 = iTemp;
    }

    int col2 = token.getCol2 ();
    int oldCol2 = col2;
    boolean fixCol2 = true;
    boolean isCol2Relative = token.isCol2Relative ();

    if (isCol2Relative)
    {
      fixCol2 = notInAreaPass;
      col2 = adjustCol (col2);
    }

    if (col1 > col2 && isCol1Relative == isCol2Relative && fixCol1 && fixCol2)
    {
      int iTemp = col1;
      col1 = col2;
      col2 = iTemp;
    }

    // Whole-column spans 0..32767 and whole-row spans 0..1073741823 are remembered here so they
    // are restored as full spans after any shifting.
    boolean allCols = col1 == 0 && col2 == 32767;
    boolean allRows = row1 == 0 && row2 == 1073741823;
    // A source covering all rows counts every row as inside, and the per-end tests below are
    // skipped.
    boolean rowsInside = srcRow1 == 0 && srcRow2 == 1073741823;
    boolean row1Inside = rowsInside;
    boolean row2Inside = rowsInside;

    if (!rowsInside && fixRow1 && fixRow2)
    {
      row1Inside = row1 >= srcRow1 && row1 <= srcRow2;
      row2Inside = row2 >= srcRow1 && row2 <= srcRow2;

      // Edge rule for tokens that can expand when rows move outside consolidation mode. With fixup
      // set, a range ending just above the source counts its end as inside: source 5..9, shift 3,
      // range 2..4 becomes 2..7 through the stretch branch below. Otherwise a range starting at
      // srcRow1 counts its start as outside, so 5..9 becomes 5..12.
      if (!fixupConsolidationRanges && rowShift != 0 && token.canExpand ())
      {
        if (fixup)
        {
          if (row2 == srcRow1 - 1
              && (!firstPass || !inSrcSheets || row2 > row1 || row1 != curRow
                  || !inDstSheets || curCol < srcCol1 || curCol > srcCol2))
          {
            row2Inside = true;
          }
        }
        else if (row1 == srcRow1
                 && (!firstPass || !inDstSheets || row2 > row1 || row1 != curRow - rowShift
                     || !inDstSheets || curCol < srcCol1 || curCol > srcCol2))
        {
          row1Inside = false;
        }
      }

      // Both ends inside means the whole row span moves with the source.
      rowsInside = row1Inside & row2Inside;
    }

    boolean anyRowInside = row1Inside | row2Inside;
    boolean colsInside = srcCol1 == 0 && srcCol2 == 32767;
    boolean col1Inside = colsInside;
    boolean col2Inside = colsInside;

    // Same tests and edge rules for columns.
    if (!colsInside && fixCol1 && fixCol2)
    {
      col1Inside = col1 >= srcCol1 && col1 <= srcCol2;
      col2Inside = col2 >= srcCol1 && col2 <= srcCol2;

      if (!fixupConsolidationRanges && colShift != 0 && token.canExpand ())
      {
        if (fixup)
        {
          if (col2 == srcCol1 - 1
              && (!firstPass || !inSrcSheets || col2 > col1 || col1 != curCol
                  || !inDstSheets || curRow < srcRow1 || curRow > srcRow2))
          {
            col2Inside = true;
          }
        }
        else if (col1 == srcCol1
                 && (!firstPass || !inDstSheets || col2 > col1 || col1 != curCol - colShift
                     || !inDstSheets || curRow < srcRow1 || curRow > srcRow2))
        {
          col1Inside = false;
        }
      }

      colsInside = col1Inside & col2Inside;
    }

    boolean anyColInside = col1Inside | col2Inside;

    // needsSplit is reset for each token; the saved values let the destination step see whether
    // the source step changed anything.
    needsSplit = false;
    int savedRow1 = row1;
    int savedCol1 = col1;
    int savedRow2 = row2;
    int savedCol2 = col2;

    // break lA leaves the source step early for a span of several sheets, or one moved onto
    // several sheets, in another book.
    lA:
    if (inSrcSheets)
    {
      if (rowsInside && colsInside)
      {
        // Wholly inside: every fixable end shifts, and an end pushed outside 0..1073741823 or
        // 0..32767 sets needsSplit.
        if (!samePreFixupBooks && ref != null)
        {
          if (minSheet != maxSheet || dstSheet1 != dstSheet2)
          {
            break lA;
          }

          // A move to another book or sheet span points the token at a single-sheet reference for
          // dstSheet1 in dstBook.
          newRef = getSheetRefFor (dstBook, dstSheet1, dstSheet1, formulaIterator.getBook ());
        }

        if (fixRow1 && ((row1 += rowShift) < 0 || row1 > 1073741823)
            || fixRow2 && ((row2 += rowShift) < 0 || row2 > 1073741823)
            || fixCol1 && ((col1 += colShift) < 0 || col1 > 32767)
            || fixCol2 && ((col2 += colShift) < 0 || col2 > 32767))
        {
          needsSplit = true;
        }
      }
      else if (rowsInside && anyColInside && rowShift == 0 && !allCols && samePreFixupBooks)
      {
        if (col1Inside)
        {
          if (fixCol1 && col1 + colShift <= col2)
          {
            col1 += colShift;
          }
        }
        else if (fixCol2 && col2 + colShift >= col1)
        {
          col2 += colShift;
        }
      }
      else if (colsInside && anyRowInside && colShift == 0 && !allRows && samePreFixupBooks)
      {
        if (row1Inside)
        {
          if (fixRow1 && row1 + rowShift <= row2)
          {
            row1 += rowShift;
          }
        }
        else if (fixRow2 && row2 + rowShift >= row1)
        {
          row2 += rowShift;
        }
      }
    }

    // Runs only when the source step changed nothing and the ends may be moved, or the destination
    // spans the whole axis. A reference wholly inside the destination range sets needsSplit; after
    // the cell pass, one overlapping an edge is trimmed to the outside.
    if (inDstSheets && row1 == savedRow1 && row2 == savedRow2 && col1 == savedCol1 && col2 == savedCol2
        && ((fixRow1 & fixRow2) || dstRow1 == 0 && dstRow2 == 1073741823)
        && ((fixCol1 & fixCol2) || dstCol1 == 0 && dstCol2 == 32767))
    {
      if (row1 >= dstRow1 && row2 <= dstRow2)
      {
        if (col1 >= dstCol1 && col2 <= dstCol2)
        {
          needsSplit = true;
        }
        else if (finishedCellFormulas)
        {
          // Example: destination columns 4..6, range columns 2..5 with rows inside becomes 2..3.
          if (col1 < dstCol1)
          {
            if (col2 >= dstCol1 && col2 <= dstCol2)
            {
              col2 = dstCol1 - 1;
            }
          }
          else if (col2 > dstCol2 && col1 <= dstCol2)
          {
            col1 = dstCol2 + 1;
          }
        }
      }
      else if (col1 >= dstCol1
               && col2 <= dstCol2
               && finishedCellFormulas)
      {
        if (row1 < dstRow1)
        {
          if (row2 >= dstRow1 && row2 <= dstRow2)
          {
            row2 = dstRow1 - 1;
          }
        }
        else if (row2 > dstRow2 && row1 <= dstRow2)
        {
          row1 = dstRow2 + 1;
        }
      }
    }

    // needsSplit with a current token inserts a constant token instead of new coordinates; with
    // curToken null the coordinates are written as usual.
    if (needsSplit && curToken != null)
    {
      addConditionalFormatInfo (true);
    }
    else
    {
      // Full spans are written back as full spans even if shifting moved them.
      if (allCols)
      {
        col1 = 0;
        col2 = 32767;
      }

      if (allRows)
      {
        row1 = 0;
        row2 = 1073741823;
      }

      // Relative ends go back to offsets from the cell; the masks below wrap negatives, so row 7
      // at curRow 10 is stored as 0x3ffffffd.
      if (isRow1Relative)
      {
        row1 -= curRow;
      }

      if (isCol1Relative)
      {
        col1 -= curCol;
      }

      if (isRow2Relative)
      {
        row2 -= curRow;
      }

      if (isCol2Relative)
      {
        col2 -= curCol;
      }

      int newRow1 = row1 & 0x3fffffff;
      int newCol1 = col1 & 0x7fff;
      int newRow2 = row2 & 0x3fffffff;
      int newCol2 = col2 & 0x7fff;

      // Only a real change writes; a formula still shared is copied through
      // addConditionalFormatInfo before the write.
      if (newRow1 != oldRow1 || newCol1 != oldCol1 ||
          newRow2 != oldRow2 || newCol2 != oldCol2 || newRef != ref)
      {
        if (tokenCopyPending)
        {
          addConditionalFormatInfo (false);
          token = curToken;
        }

        token.setRow1 (newRow1);
        token.setCol1 (newCol1);
        token.setRow2 (newRow2);
        token.setCol2 (newCol2);

        if (newRef != ref)
        {
          token.setExternSheet (newRef);
        }
      }
    }
  }

  /**
   * Both ends of the sheet span must have been copied. A span with only one end copied keeps its
   * original reference, as does a reference to a deleted sheet (negative sheet numbers).
   */
  boolean checkForInterrupt (int iSheet1, int iSheet2)
  {
    return copiedSheets[iSheet1] != null && copiedSheets[iSheet2] != null;
  }

  boolean checkGC (ExternalSheetRef sheetRef)
  {
    // True for a reference into the source book with a non-negative first sheet whose two ends
    // were both copied.
    return sheetRef.workbook.book == srcBook && sheetRef.firstSheet >= 0 &&
           checkForInterrupt (sheetRef.firstSheet, sheetRef.lastSheet);
  }

  boolean checkNumber (int iRow, int iCol)
  {
    // Inclusive test of the destination rectangle.
    return iRow >= dstRow1 && iRow <= dstRow2 && iCol >= dstCol1 && iCol <= dstCol2;
  }

  void checkRecalc ()
  {
    // Closed books leave each supporting entry, then each entry is refreshed against the group.
    for (int iLink = supBooks.getSize ();
         iLink-- > 0; )
    {
      SupBook supBook = getSupBook (iLink);

      for (int iBook = 0; iBook < supBook.getBookCount (); iBook++)
      {
        Workbook book = supBook.getBookAt (iBook);

        if (!workbooks.contains (book))
        {
          supBook.removeBook (book);
        }
      }

      supBook.refresh (m_group);
    }

    for (int iBook = 0; iBook < workbooks.getBookCount (); iBook++)
    {
      Workbook book = workbooks.getBook (iBook);

      // A related set of exactly one book is kept; a larger one is rebuilt from scratch, so links
      // no longer present drop out.
      if (book.m_relatedBooks.m_books.length != 1)
      {
        book.m_relatedBooks = new RecalcEngine (book);
      }
    }

    Workbook book;

    for (int iLink = supBooks.getSize ();
         iLink-- > 0; )
    {
      SupBook supBook = getSupBook (iLink);

      // Entries for books that are not open, or never recalculate, add no links.
      if ((book = supBook.book) == null ||
          book.m_bNeverRecalc)
      {
        continue;
      }

      for (int iBook = supBook.getBookCount (); iBook-- > 0;)
      {
        Workbook b = supBook.getBookAt (iBook);

        // Each linking book that allows recalculation is added to the related set of the book it
        // links to.
        if (!b.m_bNeverRecalc && !book.m_relatedBooks.contains (b))
        {
          ((RecalcEngine)book.m_relatedBooks).add (b);
        }
      }
    }

    for (int iRange = 0; iRange < getSheetRefCount (); iRange++)
    {
      ExternalSheetRef extRef = getSheetRef (iRange);
      int minSheet = extRef.firstSheet;
      int maxSheet = extRef.lastSheet;
      SupBook supBook = extRef.workbook;

      // References into an open book that is not yet initialized, or never recalculates, keep
      // their numbers.
      if ((book = supBook.book) != null &&
          (!book.isInited () || book.m_bNeverRecalc))
      {
        continue;
      }

      int sheets = supBook.getSupSheetCount ();

      // Spans are clamped to the supporting book's sheet count: with 3 sheets, 1..5 becomes 1..2.
      if (minSheet >= sheets)
      {
        minSheet = sheets - 1;
      }

      if (maxSheet >= sheets)
      {
        maxSheet = sheets - 1;
      }

      // The pair -2, -2 is kept; any other negative end, including a clamp on a book with no
      // sheets, becomes -1, -1.
      if (minSheet < 0 || maxSheet < 0)
      {
        if (minSheet == -2 && maxSheet == -2)
        {
          continue;
        }
        else
        {
          minSheet = maxSheet = -1;
        }
      }
      else if (minSheet > maxSheet)
      {
        int iTemp = minSheet;
        minSheet = maxSheet;
        maxSheet = iTemp;
      }

      extRef.firstSheet = (short)minSheet;
      extRef.lastSheet = (short)maxSheet;
    }

    // Consolidation ranges rebind against the rebuilt supporting books.
    for (int i2 = consolidationRanges.getSize (); i2-- > 0; )
    {
      ConsolidationSource formula = (ConsolidationSource)consolidationRanges.getObject (i2);

      formula.rebind (this);
    }

    scheduleRun ();
    // Cleared last, after the run is queued.
    supBooksDirty = false;
  }

  public void gc ()
  {
    try
    {
      // Applies pending changes, then collects without interrupt checks; any Throwable is
      // discarded.
      checkEverything ();
      gc (false, false);
    }
    catch (Throwable t)
    {
    }
  }

  public boolean gc (boolean fork, boolean destroy) throws InterruptedException
  {
    // reset caches

    formulaIterator = null;
    dstBook = null;
    srcBook = null;
    curToken = null;
    curFormula = null;
    parserPool = null;
    evaluatorPool = null;
    unparserPool = null;
    textBuffers = null;

    boolean b = false;

    int oFormulaRefs = formulaTable.getSize ();
    int oSupBooks = supBooks.getSize ();
    int cSheetRefs = externSheetRefs.getSize ();

    // Every shared list is marked unused, then each book's formulas are visited before the lists
    // are compacted.
    formulaTable.markAllUnused ();
    supBooks.setNewIndexToUnused ();
    externSheetRefs.setNewIndexToUnused ();
    nameArraysA.setNewIndexToUnused ();
    nameArraysB.setNewIndexToUnused ();
    nameArraysC.setNewIndexToUnused ();
    namedRefs.setNewIndexToUnused ();
    consolidationRanges.setNewIndexToUnused ();

    for (int iBook = 0; iBook < workbooks.getBookCount (); iBook++)
    {
      if (fork)
      {
        // With fork set, the group is asked for an interrupt check before each book and again
        // before compacting.
        m_group.checkForInterrupt ();
      }

      workbooks.getBook (iBook).visitAllFormulas (true, false, null, true, true, fork, (short)0);
    }

    if (fork)
    {
      m_group.checkForInterrupt ();
    }

    consolidationRanges.compact (0);
    namedRefs.compact (0);
    nameArraysC.compact (0);
    nameArraysB.compact (0);
    nameArraysA.compact (0);
    externSheetRefs.compact (0);

    // Sheet references are compacted first, then each supporting book they still point to is
    // marked used, so supporting books are compacted only after that.
    for (int iRange = getSheetRefCount (); iRange-- > 0; )
    {
      getSheetRef (iRange).workbook.setUsedIndexFlag ();
    }

    supBooks.compact (0);

    for (int iRange = getSupBookCount (); iRange-- > 0; )
    {
      SupBook supBook = getSupBook (iRange);

      supBook.nameChars.compact (0);
    }

    formulaTable.expungeUnused ();

    // True when the formula table, supporting books or sheet references changed size.
    if (oFormulaRefs != formulaTable.getSize () ||
        oSupBooks != supBooks.getSize () ||
        cSheetRefs != externSheetRefs.getSize ())
    {
      b = true;
    }

    int iFieldTrees = fieldSources.getSize ();
    int cGroupingTrees = groupingSources.getSize ();
    int dataExtensions = virtualNameSources.getSize ();

    try
    {
      fieldSources.setNewIndexToUnused ();
      groupingSources.setNewIndexToUnused ();
      virtualNameSources.setNewIndexToUnused ();

      fieldSources.compact (0);
      groupingSources.compact (0);
      virtualNameSources.compact (0);
    }
    finally
    {
      // Runs even if compaction throws, so the source lists always end with identity index maps; a
      // size change marks the matching name arrays for refill.
      fieldSources.setNewIndexToIdentity ();
      groupingSources.setNewIndexToIdentity ();
      virtualNameSources.setNewIndexToIdentity ();

      if (iFieldTrees != fieldSources.getSize ())
      {
        invalidateSharedFields ();
      }

      if (cGroupingTrees != groupingSources.getSize ())
      {
        invalidateSharedGroupings ();
      }

      if (dataExtensions != virtualNameSources.getSize ())
      {
        invalidateSharedVirtualNames ();
      }
    }

    // The group's own collection runs last, and the pending flag is cleared only after it.
    m_group.gc ();

    gcPending = false;

    return b;
  }

  FormulaIterator getSheetBookMap ()
  {
    // Created on first use and dropped by gc.
    if (formulaIterator == null)
    {
      formulaIterator = new FormulaIterator (workbooks);
    }

    return formulaIterator;
  }

  FormulaParser checkSharedFields (Workbook book,
                                   Sheet sheet,
                                   int iRow,
                                   int iCol)
  {
    // Pops a parser off the free list or builds one, then sets it to the book, sheet and cell.
    // checkSharedVirtualNames pushes it back.
    FormulaParser parser = parserPool;

    if (parser != null)
    {
      parserPool = parser.parentParser;
      parser.parentParser = null;
    }
    else
    {
      parser = new FormulaParser (this);
    }

    parser.reset (book, sheet, null, iRow, iCol);

    return parser;
  }

  FormulaParser checkSharedGroupings (Workbook book,
                                      TokenIterator callback)
  {
    FormulaParser parser = parserPool;

    if (parser != null)
    {
      parserPool = parser.parentParser;
      parser.parentParser = null;
    }
    else
    {
      parser = new FormulaParser (this);
    }

    // No sheet and position 0,0; the callback becomes the next-token handler.
    parser.reset (book, null, null, 0, 0);
    parser.nextTokenHandler = callback;

    return parser;
  }

  void checkSharedVirtualNames (FormulaParser parser)
  {
    // Pushes the parser back; parentParser is the free-list link.
    parser.parentParser = parserPool;
    parserPool = parser;
  }

  FormulaEvaluator borrowRelatedBooks (RecalcEngine relatedBooks)
  {
    // Pops an evaluator off the free list or builds one, and binds it to the given RecalcEngine.
    FormulaEvaluator evaluator = evaluatorPool;

    if (evaluator != null)
    {
      evaluatorPool = evaluator.pendingEval;
      evaluator.pendingEval = null;
    }
    else
    {
      evaluator = new FormulaEvaluator (this);
    }

    evaluator.m_relatedBooks = relatedBooks;

    return evaluator;
  }

  void returnRelatedBooks (FormulaEvaluator evaluator)
  {
    // The evaluator is reset before it goes back on the free list.
    evaluator.reset ();
    evaluator.pendingEval = evaluatorPool;

    evaluatorPool = evaluator;
  }

  FormulaUnparser checkSupBooks (Workbook updaterMaybe,
                                 Sheet book,
                                 FormulaRef f,
                                 int iRow,
                                 int iCol)
  {
    MutableText []a;
    FormulaUnparser parser;

    // The 51 shared buffers are created once and handed to every unparser built after.
    if ((a = textBuffers) == null)
    {
      a = new MutableText[51];

      for (int i = 0; i < a.length; i++)
      {
        a[i] = new MutableText ();
      }

      textBuffers = a;
    }

    // Pops an unparser off the free list or builds one, then sets it to the book, sheet, formula
    // and cell.
    if ((parser = unparserPool) != null)
    {
      unparserPool = parser.cachedInstance;
      parser.cachedInstance = null;
    }
    else
    {
      parser = new FormulaUnparser (this, textBuffers);
    }

    parser.reset (updaterMaybe, book, f, iRow, iCol);

    return parser;
  }

  final ExternalSheetRef getSheetRef (int iRange)
  {
    return (ExternalSheetRef)externSheetRefs.getObject (iRange);
  }

  final int getSheetRefCount ()
  {
    return externSheetRefs.getSize ();
  }

  ExternalSheetRef getSheetRefFor (Workbook book,
                                   int iSheet1,
                                   int iSheet2,
                                   Workbook linkUpdateMaybe)
  {
    // Finds or adds the supporting-book entry, then the sheet reference; both record their list
    // position as legacy new index.
    return findSheetRef (getOrAddSupBook (book, false, null, linkUpdateMaybe), iSheet1, iSheet2);
  }

  /**
   * Takes out the sheet references of a book that is alone in this engine, which its formulas keep
   * when it joins another group (see addSheetRefs); null when other books share them.
   */
  public ExternalSheetRef[] takeSheetRefs (Workbook book)
  {
    if (workbooks.getBookCount () != 1 || workbooks.getBook (0) != book)
    {
      return null;
    }

    ExternalSheetRef[] refs = new ExternalSheetRef[getSheetRefCount ()];

    for (int iRange = 0; iRange < refs.length; iRange++)
    {
      refs[iRange] = getSheetRef (iRange);
    }

    // The references are removed from this engine's list and handed to the caller.
    externSheetRefs.delete (0, refs.length);

    return refs;
  }

  /**
   * Takes in the sheet references of a book that joined this engine's group: each goes to this
   * engine's entry of the book it refers to, the open book of that name when there is one, with
   * its sheets found by name.
   */
  public void addSheetRefs (ExternalSheetRef[] refs,
                            Workbook book)
  {
    for (int iRange = 0; refs != null && iRange < refs.length; iRange++)
    {
      ExternalSheetRef extRef = refs[iRange];
      SupBook from = extRef.workbook;
      Workbook linked = from.book;

      if (linked == null && !from.addin)
      {
        // A book that is not open or an add-in is matched to an open book of the same name.
        linked = workbooks.findBook (from.getName ());
        // a book named as the joining one is another one, as when it is read
        if (linked == book)
        {
          linked = null;
        }
      }

      SupBook to = getOrAddSupBook (linked, from.addin, from.getName (), book);

      if (linked != null)
      {
        // For an open book the sheet list is refreshed from the book; otherwise sheet names are
        // copied from the old entry, so both can be looked up by name.
        to.refreshSheets (m_group);
      }
      else
      {
        for (int iSheet = 0; iSheet < from.getSupSheetCount (); iSheet++)
        {
          to.getSheetIndexOrAdd (from.getSheetNameAt (iSheet));
        }
      }

      // Negative spans stay as they are; others are translated by sheet name. Old sheets [A, B]
      // and new [B, A] turn 0..1 into 1..0, which checkRecalc() later reorders.
      if (extRef.firstSheet >= 0)
      {
        extRef.firstSheet = (short)to.findSheetIndex (from.getSheetNameAt (extRef.firstSheet));
        extRef.lastSheet = (short)to.findSheetIndex (from.getSheetNameAt (extRef.lastSheet));
      }

      extRef.workbook = to;
      externSheetRefs.add (extRef);
    }

    // Queues the rebuild of links and bounds for the added references.
    invalidateSupBooks ();
  }

  ExternalSheetRef findSheetRef (SupBook supBook,
                                  int iSheet1,
                                  int iSheet2)
  {
    // Linear search on the exact book and sheet pair; a match records its position as legacy new
    // index, and a new entry is appended with its own.
    for (int i = 0; i < externSheetRefs.getSize (); i++)
    {
      ExternalSheetRef sheetRef = getSheetRef (i);

      if (sheetRef.workbook == supBook &&
          sheetRef.firstSheet == iSheet1 &&
          sheetRef.lastSheet == iSheet2)
      {
        sheetRef.setLegacyNewIndex (i);
        return sheetRef;
      }
    }

    ExternalSheetRef sheetRef = new ExternalSheetRef (supBook, iSheet1, iSheet2);

    sheetRef.setLegacyNewIndex (externSheetRefs.getSize ());

    externSheetRefs.add (sheetRef);

    return sheetRef;
  }

  ExternalSheetRef lookupSheetRef (SupBook supBook,
                                   int iSheet1,
                                   int iSheet2)
  {
    // Same search as findSheetRef, but it neither adds an entry nor marks one.
    for (int i = 0; i < externSheetRefs.getSize (); i++)
    {
      ExternalSheetRef sheetRef = getSheetRef (i);

      if (sheetRef.workbook == supBook &&
          sheetRef.firstSheet == iSheet1 &&
          sheetRef.lastSheet == iSheet2)
      {
        return sheetRef;
      }
    }

    return null;
  }

  public final int getSupBookCount ()
  {
    return supBooks.getSize ();
  }

  public final SupBook getSupBook (int iLink)
  {
    return (SupBook)supBooks.getObject (iLink);
  }

  SupBook getOrAddSupBook (Workbook book,
                           boolean isAddin,
                           String url,
                           Workbook linkUpdateMaybe)
  {
    // Matching is left to SupBook.matchesBook. Adding a link-update book to an existing entry sets
    // supBooksDirty when addBook reports a change.
    for (int iLink = 0; iLink < supBooks.getSize (); iLink++)
    {
      SupBook supBook = getSupBook (iLink);

      if (supBook.matchesBook (book, isAddin, url))
      {
        supBook.setLegacyNewIndex (iLink);

        if (supBook.addBook (linkUpdateMaybe))
        {
          supBooksDirty = true;
        }

        return supBook;
      }
    }

    SupBook supBook = new SupBook (this);

    supBook.book = book;
    supBook.addin = isAddin;
    // A new entry is named after the book, or after url when book is null.
    supBook.setName (book == null ? url : book.getName ());

    supBook.setLegacyNewIndex (supBooks.getSize ());
    supBook.addBook (linkUpdateMaybe);

    supBooks.add (supBook);
    supBooksDirty = true;

    return supBook;
  }

  SupBook findSupBookFor (Workbook book)
  {
    for (int iLink = 0; iLink < supBooks.getSize (); iLink++)
    {
      SupBook supBook = getSupBook (iLink);

      // Only non-add-in entries are matched, by book with no url.
      if (supBook.matchesBook (book, false, null))
      {
        return supBook;
      }
    }

    return null;
  }

  public TokenParser makeNewFieldSource (TokenParser copy)
  {
    // When makeNew hands back the object passed in, the index map becomes identity and the field
    // name arrays are marked for refill. A null argument returns null and, since null equals null,
    // also marks them.
    TokenParser newSource = copy != null ? (TokenParser)fieldSources.makeNew (copy) : null;

    if (newSource == copy)
    {
      fieldSources.setNewIndexToIdentity ();
      invalidateSharedFields ();
    }

    return newSource;
  }

  public TokenParser makeNewGroupingSource (TokenParser copy)
  {
    // Same rule as makeNewFieldSource, for groupings.
    TokenParser newSource = copy != null ? (TokenParser)groupingSources.makeNew (copy) : null;

    if (newSource == copy)
    {
      groupingSources.setNewIndexToIdentity ();
      invalidateSharedGroupings ();
    }

    return newSource;
  }

  public TokenParser makeNewVirtualNameSource (TokenParser copy)
  {
    // Same rule, for virtual names.
    TokenParser newSource = copy != null ? (TokenParser)virtualNameSources.makeNew (copy) : null;

    if (newSource == copy)
    {
      virtualNameSources.setNewIndexToIdentity ();
      invalidateSharedVirtualNames ();
    }

    return newSource;
  }


  protected void clearBookOverride (CopyableList expand,
                                    CopyableList trees)
  {
    // Refills every name array from the source list, then queues a run.
    for (int iNameArray = expand.getSize (); iNameArray-- > 0; )
    {
      NamedObjectArray nameArray = (NamedObjectArray)expand.getObject (iNameArray);

      clearSheetOverride (nameArray, trees);
    }

    scheduleRun ();
  }

  protected void clearSheetOverride (NamedObjectArray nameArray,
                                     CopyableList trees)
  {
    // The slot array grows to the number of sources when it is too short and is never shrunk; slot
    // i gets the token that source i finds for the array's name.
    int iTree = trees.getSize ();

    if (nameArray.m_objs == null ||
        nameArray.m_objs.length < iTree)
    {
      nameArray.m_objs = new UnparsableToken[iTree];
    }

    while (iTree-- > 0)
    {
      nameArray.m_objs[iTree] = ((TokenParser)trees.getObject (iTree)).findToken (nameArray.m_stName);
    }
  }

  public void endResolveDataExtensions ()
  {
    // Every named reference is set through setUnresolvedToRefError, then the three sources are
    // dropped.
    for (int i = namedRefs.getSize (); i-- > 0; )
    {
      ((NamedRef)namedRefs.getObject (i)).setUnresolvedToRefError ();
    }

    nameSource = null;
    fieldSource = null;
    groupingSource = null;
  }

  public void beginDataExtensionFixup (TokenParser groupingSource,
                                       TokenParser fieldSource,
                                       TokenParser nameSource)
  {
    // Pending changes are applied before the flag is set; invalidations made during the adjustment
    // stay pending until it ends.
    checkEverything ();

    this.fixingUpDataExtensions = true;

    this.groupingSource = groupingSource;
    this.fieldSource = fieldSource;
    this.nameSource = nameSource;
  }

  public void endDataExtensionFixup ()
  {
    this.fixingUpDataExtensions = false;

    this.nameSource = null;
    this.fieldSource = null;
    this.groupingSource = null;
  }

  public boolean isFixingUpDataExtensions ()
  {
    return fixingUpDataExtensions;
  }

  FormulaRef fixupFormulaTree (FormulaRef f)
  {
    // The formula table's put result replaces the formula.
    return formulaTable.put (f);
  }

  public TokenList _getFormulaBuilder ()
  {
    // With the pool empty a new builder is made and then popped like any other; release(TokenList)
    // pushes it back.
    if (builderPool == null)
    {
      builderPool = new TokenList (this);
    }

    TokenList list = builderPool;

    builderPool = list.m_next;
    list.m_next = null;

    return list;
  }

  public void release (TokenList builder)
  {
    builder.m_next = builderPool;
    builderPool = builder;
  }

  public ConsolidationRange getConsolidationRange (Sheet book,
                                                   ResolvableFormula formula,
                                                   boolean isRows,
                                                   boolean isCols)
    throws StringException, ReferenceException
  {
    // makeNew's result is what the caller gets.
    return (ConsolidationSource)consolidationRanges.makeNew (new ConsolidationSource (this, book, formula, isRows, isCols));
  }

  public ConsolidationRange getConsolidationRange (Workbook updaterMaybe,
                                                   String url,
                                                   CellRange2 rangeRef)
  {
    // Built from the area's corners, then finishRead resolves it for updaterMaybe with the given
    // url.
    ConsolidationSource formula = (ConsolidationSource)consolidationRanges.makeNew (new ConsolidationSource (this,
                                          rangeRef.getRow1 (), rangeRef.getCol1 (), rangeRef.getRow2 (), rangeRef.getCol2 (), false));

    formula.finishRead (this, updaterMaybe, null, null, url);

    return formula;
  }

  public RecoverableStep getUndoableBookEdit (Workbook book)
  {
    return SheetUndoEdit.getBookEdit (book);
  }

  public RecoverableStep getUndoableSheetEdit (Workbook book,
                                               CellRange3 kind)
  {
    return SheetUndoEdit.getSheetEdit (book, kind);
  }

  public final boolean isValidNameFirstChar (CollationTable rules,
                                            short ch)
  {
    // Letters, underscore, backslash and the two values -4 and -3 may start a name.
    return rules.isLetter (ch) || ch == '_' || ch == '\\' || ch == -4
           || ch == -3;
  }

  public final boolean isValidNameChar (CollationTable rules,
                                        short ch)
  {
    // Inside a name, digits, period, question mark and combining characters are also allowed.
    return rules.isLetterOrDigit (ch) || ch == '_' || ch == '.' || ch == '\\'
           || ch == '?' || ch == -4 || ch == -3
           || rules.isCombiningChar (ch);
  }

  public FilterRangeSettings createDatabase ()
  {
    return new DatabaseAggregator ();
  }

  public FilterProducer createFilterProducer ()
  {
    return new ExtractFunction ();
  }

  private void applyFixer (FixerUpper fixer)
  {
    // Three stages: every formula cell the fixer accepts; then, for each accepted book that
    // recalculates, its names, validation rules and, per accepted sheet, conditional formats and
    // shape formulas; then consolidation ranges.
    FormulaIterator iTer = getSheetBookMap ();

    if (iTer.first ())
    {
      FormulaCell cell;
      do
      {
        cell = (FormulaCell)iTer.getCell ();

        if (!fixer.dstContains (cell))
        {
          continue;
        }

        // The position is recorded before the formula is read, as inDstRange below depends on it.
        fixer.fixup (iTer, cell);

        FormulaRef f = cell.m_formula;
        boolean isArray = f.isArrayFormula ();

        if (isArray)
        {
          int i = iTer.getRow ();
          int j = iTer.getCol ();

          // Only the top left cell of an array formula is fixed up.
          if (i > 0)
          {
            SheetCell c = iTer.getSheet ().getCell (i - 1, j);

            if (c != null && c.getFormula () == f)
            {
              continue;
            }
          }

          if (j > 0)
          {
            SheetCell c = iTer.getSheet ().getCell (i, j - 1);

            if (c != null && c.getFormula () == f)
            {
              continue;
            }
          }
        }

        // Uses the position the fixer recorded; the copy-sheets fixer records none.
        inDstRange = (iTer.getBook () == dstBook &&
                       iTer.getSheetNumber () >= dstSheet1 &&
                       iTer.getSheetNumber () <= dstSheet2 &&
                       checkNumber (curRow, curCol));

        FormulaRef f2 = fixer.fixup (cell.m_sheet, f);
        if (f2 != f)
        {
          // One new change count is taken per changed formula and stamped on each cell updated.
          int iChangeCount = iTer.getBook ().m_relatedBooks.getNewChangeCount ();

          if (isArray)
          {
            // The new formula's first token spans the array, and every cell in that block gets the
            // new formula; each must be a FormulaCell.
            AreaRefToken refToken = ((AreaRefToken)f2.m_firstToken);

            for (int i = refToken.m_iRow1; i <= refToken.m_iRow2; i++)
            {
              for (int j = refToken.m_iCol1; j <= refToken.m_iCol2; j++)
              {
                cell = (FormulaCell)iTer.getSheet ().getCell (i, j);
                cell.m_formula = f2;
                cell.setLastChangeCount (iChangeCount);
              }
            }
          }
          else
          {
            cell.m_formula = f2;
            cell.setLastChangeCount (iChangeCount);
          }
        }
      }
      while (iTer.next ());
    }

    WorkbookEngine engine = workbooks;

    for (int m = 0; m < engine.getBookCount (); m++)
    {
      Workbook b = engine.getBook (m);
      Sheet sheet;
      FormulaRecord v;

      if (!b.m_bNeverRecalc && fixer.dstContains (b))
      {
        // Leaves the cell pass before names, which have no cell.
        fixer.finishedCellFormulas ();

        inAreaPass = true;

        for (int i = b.getDefinedNameCount (); i-- > 0; )
        {
          DefinedName definedRef = b.getDefinedName (i);

          if (fixer.dstContains (definedRef))
          {
            FormulaRef f = (FormulaRef)definedRef.getFormula ();

            if (f != null)
            {
              // Names are adjusted with the iterator's sheet override set to the name's sheet.
              formulaIterator.setSheetOverride (definedRef.m_sheet);

              // A null sheet here makes the copy-sheets fixer skip name re-picking.
              FormulaRef f2 = fixer.fixup (null, f);

              if (f2 != f)
              {
                definedRef.m_formula = f2;
              }
            }
          }
        }

        formulaIterator.clearSheetOverride ();

        if (fixer.dstContainsAllValidationRules (b))
        {
          for (int i = b.getValidationRuleCount (); i-- > 0; )
          {
            v = b.getValidationRule (i);
            FormulaRef f = (FormulaRef)v.m_formula;

            if (f != null)
            {
              FormulaRef f2 = fixer.fixup (null, f);

              if (f2 != f)
              {
                v.m_formula = f2;
              }
            }
          }
        }

        // The current token and formula are cleared between the book-level and sheet-level passes.
        fixer.resetFixup ();

        for (int m2 = b.getSheetCount (); m2-- > 0; )
        {
          sheet = b.getSheetImpl (m2);

          if (!fixer.dstContains (sheet))
          {
            continue;
          }

          // Validation rules and conditional formats run in the area pass; shape formulas then run
          // with inAreaPass false, so relative ends shift.
          inAreaPass = true;

          if (!fixer.dstContainsAllValidationRules (b))
          {
            fixer.fixupValidationRules (sheet);
          }

          fixer.fixupConditionalFormats (b, sheet);

          inAreaPass = false;

          for (int i = 0; i < sheet.m_shapes.getSize (); i++)
          {
            ShapeImpl shape = (ShapeImpl)sheet.m_shapes.getObject (i);
            if (shape == null) continue;

            ShapeClientData anchor = shape.m_cd;

            for (int iFormula = anchor.getFormulaCount ();
                 iFormula-- > 0; )
            {
              FormulaRef oldFormula =
                (FormulaRef)anchor.getFormula (iFormula);
              FormulaRef newFormula =
                fixer.fixup (sheet, oldFormula);

              if (newFormula != oldFormula)
              {
                // The container swaps in the new formula.
                anchor.getFormulaContainer (iFormula).swapFormula (newFormula);
              }
            }
          }
        }
      }
    }

    // Runs once per call, whichever books were accepted.
    fixer.resetFixup ();
    fixer.fixupConsolidationRanges ();
  }

  /**
   * Strategy for applyFixer: the dstContains overloads choose what is visited, the two fixup
   * methods set the position and rewrite one formula, and the void hooks run at pass boundaries.
   * Its two implementations are in fixup and fixupCopySheets.
   */
  private abstract class FixerUpper
  {
    abstract boolean dstContains (DefinedName name);
    abstract boolean dstContains (Workbook book);
    abstract boolean dstContains (FormulaCell cell);
    abstract boolean dstContains (Sheet sheet);
    abstract FormulaRef fixup (Sheet name,
			       FormulaRef f);
    abstract void resetFixup ();
    abstract void finishedCellFormulas ();
    abstract void fixupConditionalFormats (Workbook book,
					   Sheet sheet);
    abstract void fixupConsolidationRanges ();
    abstract boolean dstContainsAllValidationRules (Workbook book);
    abstract void fixup (FormulaIterator iTer, FormulaCell cell);
    abstract void fixupValidationRules (Sheet sheet);
  }

  public SupBook makeExternalBook ()
  {
    // The new entry is not in supBooks; addExternalBook registers it.
    return new SupBook (this);
  }

  public SupBook addExternalBook (SupBook ref,
                                  Workbook tempBook)
  {
    SupBook newRef = ref;
    // getSupBook at the returned index gives the entry that now stands for ref. When that is
    // another object, each of ref's sheets records, as legacy new index, the index of the sheet of
    // the same name on it, adding sheets as needed.
    int iLink = supBooks.makeNewIndex (newRef);
    newRef.setLegacyNewIndex (iLink);

    SupBook toFixNames = getSupBook (iLink);

    toFixNames.addBook (tempBook);

    if (toFixNames != newRef)
    {
      for (int iRange = 0; iRange < newRef.getSupSheetCount (); iRange++)
      {
        SupSheet copy = newRef.getSupSheet (iRange);
        copy.setLegacyNewIndex (toFixNames.getSheetIndexOrAdd (copy.sheetName));
      }
    }

    invalidateSupBooks ();

    return toFixNames;
  }

  public SupBook findSupBook (String urlRef)
  {
    // Names are compared with Workbook.matchBookNames; both string parsers are released on each
    // path.
    StringParser urlPtr = m_group.getStringParser (urlRef);

    for (int iLink = 0; iLink < supBooks.getSize (); iLink++)
    {
      SupBook supBook = getSupBook (iLink);
      StringParser curRef = m_group.getStringParser (supBook.getName ());

      if (Workbook.matchBookNames (urlPtr, curRef, false))
      {
        m_group.release (curRef);
        m_group.release (urlPtr);

        return supBook;
      }

      m_group.release (curRef);
    }

    m_group.release (urlPtr);

    return null;
  }

  public SupBook findSupBook (int iSupLink)
  {
    // Plain lookup by index, with no range check here.
    return getSupBook (iSupLink);
  }

  class CopySheetsValidationRuleFixer
    extends RangeFormatter
    implements TypedReference
  {
    /**
     * Walks every format on the sheet across rows 0..1073741823 and columns 0..32767, after
     * marking the book's validation rules unused.
     */
    void fixAll ()
    {
      m_book.m_validationRules.setNewIndexToUnused ();
      processRange (false);
    }

    @Override
    public void dontChangeFormat (CellFormat format)
    {
    }

    @Override
    public void changeFormat (CellFormat format)
    {
      FormulaRecord subFormat = format.getValidationRule ();

      if (subFormat != null)
      {
        // A rule still flagged unused is cloned, its formula adjusted on the clone, and the index
        // of the clone's entry stored on the old rule.
        if (subFormat.isUnusedIndexFlag ())
        {
          FormulaRecord newSubFormat =
            (FormulaRecord)subFormat.clone (m_book.getNullCopyInfo ());

          FormulaRef oldFormula = (FormulaRef)subFormat.m_formula;

          if (oldFormula != null)
          {
            FormulaRef newFormula = fixupFormula (oldFormula);

            if (newFormula != oldFormula)
            {
              newSubFormat.m_formula = newFormula;
            }
          }

          subFormat.setLegacyNewIndex
            (m_book.m_validationRules.makeNewIndex (newSubFormat));
        }

        // Each format is pointed at the rule at the stored index, whether that index was made just
        // now or earlier.
        format.setValidationRule (
          m_book.getValidationRule (subFormat.getLegacyNewIndex ()));
      }
    }

    CopySheetsValidationRuleFixer (Sheet sheet)
    {
      super (sheet, new CellRange2 (0, 0,
        1073741823, 32767));

      m_bCheckEveryFormat = true;
      m_bFill = false;
    }
  }
}
