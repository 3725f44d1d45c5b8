package app.sheet;

import app.filter.FilterProducer;
import formula.SupBook;
import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.CollationTable;
import sheet.core.DeepCopyable;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.StringParser;

/**
 * Provides access to machinery required to handle formulas.
 */

public interface CalcEngine extends DeepCopyable {

  /**
   * The source object handle.
   */
  public static final int s_hSourceObject = CopyOptions.newSourceHandle();

  /** Checks if the given book (and all dependent books) need to be
    * recalculated, and perform the recalculation if necessary. */
  void checkRecalc(Workbook book, boolean immediate, boolean force)
    throws InterruptedException;

  /** For each external book which has been added since the last call to this
    * method, request that all registered formulas from the book be added to
    * their tokens. */
  void checkSupBooks();

  /** Release any shared fields and shared groupings that are no longer
    * referenced by any others books. */
  void checkSharedFields();

  /**
   * No book argument, unlike checkRecalc and checkInvokeLater.
   */
  void checkEverything();

  /** Checks if a full gc should be performed, and performs it if necessary. */
  void checkGC(boolean wait) throws InterruptedException;

  void checkInvokeLater(Workbook book);

  /** Returns a cached result of evaluating the given formula.  */
  DataCache evaluate(
    ResolvableFormula calcFormula,
    Sheet defaultSheet,
    int defaultRow,
    int defaultCol,
    boolean guarantee);

  /** Evaluates the given formula. */
  DataCache evaluate(
    ResolvableFormula calcFormula,
    Sheet defaultSheet,
    int defaultRow,
    int defaultCol,
    boolean guarantee,
    boolean relativeToDefault);

  /** Evaluates the given formula string. */
  DataCache evaluate(
    String calcFormula,
    Sheet defaultSheet,
    int defaultRow,
    int defaultCol,
    boolean relativeToDefault,
    NumberFormatSettings refInput)
    throws FormulaException;

  /** Evaluates the given formula. */
  DataCache evaluate(
    ResolvableFormula calcFormula,
    Sheet defaultSheet,
    TokenIterator sheetIndicesOut);

  /** Fixes up all token lists containing references to the given book.  */
  void fixup(Workbook book,
             int sheetIndex,
             int row1,
             int row2,
             int col1,
             int col2,
             int offRow,
             Workbook fixupBook,
             int fixupSheetIndex,
             int fixupRow1,
             int fixupRow2,
             int fixupCol1,
             int fixupCol2,
             int deltaRow,
             int deltaCol);

  /** Fixes up all token lists containing named reference refs to the
   * given name. */
  void fixupRefsTo(DefinedName name);

  /** Fixup all formulas in the given book containing references to
    * sheets in the given book as specified in the sheetIndexM array. */
  void fixupSheets(Workbook book, int[] sheetIndexM);

  /** Shift the sheet index in all references to the given sheet, by the given
    * delta. All sheets having indices between this index and last, are also
    * shifted accordingly. */
  void fixupSheets(Workbook book, int deltaSheet, int index, int last);

  /**
   * The source book comes first and the target book second; swapping the two Workbook arguments
   * still compiles but reverses the direction.
   */
  void fixupCopySheets(Workbook otherBook, Workbook book, Sheet[] sheetsSrc);

  /** Frees unused Java objects. */
  void gc();

  /** Parses the formula contained in the given cell grid. */
  ResolvableFormula arrayToFormula(CellGrid cellGrid) throws SheetException;

  /** Returns the cell factory used to create new sheet cells. */
  SheetCell.Factory getCellFactory();

  /** Creates a new sheet formula cell. */
  SheetCell getFormulaCell(Sheet sheet,
                           CellFormat format,
                           int row,
                           int col,
                           ResolvableFormula formula);

  /** Returns the name of a standard function, given its index. */
  public String getFunctionName(int index, short parserVer);

  /**
   * Every reader obtained here is handed back through release(ExternalReferenceReader).
   */
  ExternalReferenceReader getReader(
    Workbook book,
    short targetVersion,
    boolean operatorsOnly);

  BookRecalcState getRelatedBooks(Workbook book);

  /** Returns a place holder value. */
  public DataCache getValue();

  /**
   * Writer counterpart of getReader; each writer is handed back through
   * release(FormulaSerializer).
   */
  FormulaSerializer getWriter(
    Workbook book,
    short version,
    boolean operatorsOnly);

  /**
   * Receives the workbook engine and the shared context used by this calc engine.
   */
  void init(WorkbookEngine engine, SharedContext globals);

  void invalidateOrder(Workbook book);

  void invalidateSupBooks();

  void invalidateRecalc(Workbook book);

  /**
   * Read-only query; checkRecalc and recalc are the methods that actually recalculate.
   */
  boolean isNeedsRecalc(Workbook book);

  /** Parses the given number into an immutable resolvable formula. */
  ResolvableFormula numberToFormula(double number) throws FormulaException;

  /** Returns the most specific range containing the given area. */
  ResolvableFormula areaToFormula(CellRange2 cellRange2);

  /** Returns the most specific range in the given sheet containing
    * the given area. */
  ResolvableFormula areaToFormula(Sheet sheetRef, Workbook defaultBook,
    CellRange2 cellRange2);

  /** Returns the most specific range containing the given name. */
  ResolvableFormula nameToFormula(DefinedName definedNameRef);

  /**
   * Overload of nameToFormula that also takes a default book and ourBook.
   */
  public ResolvableFormula nameToFormula(Workbook defaultBook,
                                         Workbook ourBook,
                                         DefinedName definedNameRef);

  /** Adds the range into the given book if necessary, and returns
   * the most specific range containing the entire area.  */
  ResolvableFormula rangeToFormula(Workbook book, CellRange3 area);

  /** Returns the formula that identifies the given token ids. */
  public ResolvableFormula regionToFormula(AreaSource tokenIDs)
    throws FormulaException, SheetException;

  /** Adds the given list of token ids into the default book, and returns
   * the formula that identifies them. */
  public ResolvableFormula regionToFormula(Sheet defaultSheet,
                                           Workbook defaultBook,
                                           AreaSource areaSource)
    throws FormulaException;

  /** Parses the given value into an immutable formula. */
  ResolvableFormula valueToFormula(CellValue cellValue) throws FormulaException;

  /** Parses a formula from the given string.
    * @param defaultCol zero-indexed column relative to which cell references
    *                   are resolved. */
  ResolvableFormula parse(String formula,
                          Workbook defaultBook,
                          Sheet defaultSheet,
                          int defaultRow,
                          int defaultCol,
                          int useDollar,
                          short[] boundsOut,
                          NumberFormatSettings nameInput)
    throws FormulaException;

  /** Parses a formula from the given parsable string.
    * @param defaultCol zero-indexed column relative to which cell references
    *                   are resolved. */
  ResolvableFormula parse(StringParser text,
                          Workbook defaultBook,
                          Sheet defaultSheet,
                          int defaultRow,
                          int defaultCol,
                          int nameInput,
                          short[] boundsOut,
                          NumberFormatSettings nameOutput)
    throws FormulaException;

  /** Parses the given string into a formula. */
  ResolvableFormula parse(MutableText text,
                          Workbook defaultBook,
                          Sheet defaultSheet,
                          int defaultRow,
                          int defaultCol,
                          int nameInput,
                          short[] boundsOut,
                          NumberFormatSettings nameOutput)
    throws FormulaException;

  /** Parses the given string into a formula, relative to the
    * supplied token iterator. */
  ResolvableFormula parse(MutableText field,
                          Workbook ourDefaultBook,
                          TokenIterator tokenIt,
                          short[] bounds,
                          NumberFormatSettings nR1C1)
    throws FormulaException;

  /** Recalculates the given book. */
  void recalc(Workbook book, boolean immediate, boolean force)
    throws InterruptedException;

  /** Recalculates the cell at the specified location. */
  void recalc(Sheet defaultSheet, int defaultRow, int defaultCol);

  /** Frees resources associated with an unused data cache. */
  void release(DataCache cache);

  /** Frees internal resources associated with the given cell. */
  void release(SheetCell cellReader);

  /** Frees resources associated with an external reference reader. */
  void release(ExternalReferenceReader reader);

  /** Frees resources associated with an external reference writer. */
  void release(FormulaSerializer writer);

  /** Schedules a gc invocation at a later time. */
  void scheduleGC();

  /** Renders the given formula into an external string. */
  MutableText unparse(
    boolean replaceErrors,
    ResolvableFormula calcFormula,
    Workbook defaultBook,
    Sheet defaultSheet,
    int defaultRow,
    int defaultCol,
    NumberFormatSettings nR1C1);

  /** Renders the given formula into an external string. */
  MutableText unparse(
    ResolvableFormula calcFice,
    Workbook defaultBook,
    Sheet defaultSheet,
    int defaultRow,
    int defaultCol,
    NumberFormatSettings nR1C1);

  /** Renders the given formula into an external string. */
  MutableText unparse(
    ResolvableFormula calcFice,
    Workbook defaultBook,
    Sheet defaultSheet,
    int defaultRow,
    int defaultCol,
    NumberFormatSettings nR1C1,
    int keepErrors);

  /** Renders the given formula into an external string. */
  MutableText unparse(
    ResolvableFormula calcFice,
    Workbook defaultBook,
    Sheet defaultSheet,
    int defaultRow,
    int defaultCol,
    NumberFormatSettings nR1C1,
    int keepErrors,
    UnparsableToken firstError);

  /** Renders the given formula into an external string. */
  MutableText unparse(
    ResolvableFormula calcFice,
    Workbook defaultBook,
    TokenIterator tokenIt,
    NumberFormatSettings nR1C1);

  /**
   * Observes or creates a new field source.
   */
  TokenParser makeNewFieldSource(TokenParser fieldSource);

  /**
   * Observes or creates a new grouping source.
   */
  TokenParser makeNewGroupingSource(TokenParser groupingSource);

  /**
   * Observes or creates a new virtual name source.
   */
  TokenParser makeNewVirtualNameSource(TokenParser virtualNameSource);

  /**
   * One invalidate method for each kind of source made by the makeNew* methods above, plus this
   * one for all data extensions.
   */
  void invalidateAllDataExtensions();

  void invalidateSharedFields();

  void invalidateSharedGroupings();

  void invalidateSharedVirtualNames();

  /** Calls endResolve() on all observed field, grouping, and virtual
   * name sources. */
  void endResolveDataExtensions();

  /**
   * Arguments come in group, field, name order, not the field, grouping, name order of the
   * makeNew* methods; endDataExtensionFixup closes what this opens.
   */
  void beginDataExtensionFixup(
    TokenParser group, TokenParser field, TokenParser name);

  /** Called after field data extension fixup is complete. */
  void endDataExtensionFixup();

  boolean isFixingUpDataExtensions();

  /** Marks all tokens in each resource base as unused. */
  void setEverythingToUnused();

  /** Returns the resolvers used for resolving shared resources. */
  ReferenceResolver[] getUsedVirtualReferences();

  /** Returns true if the given word character can start a name in
    * the given collation table. */
  boolean isValidNameFirstChar(
    CollationTable collationTable,
    short c);

  /** Returns true if the given word character can be part of a name
    * in the given collation table. */
  boolean isValidNameChar(
    CollationTable collationTable,
    short c);

  /** Returns a list of references to consolidate. */
  ConsolidationRange getConsolidationRange(Sheet defaultSheet,
                                           ResolvableFormula calcFormula,
                                           boolean useOldSources,
                                           boolean copyFullSheetRef)
    throws StringException, ReferenceException;

  /**
   * Takes a book, a name and an area in place of a formula, and declares no checked exceptions,
   * unlike the overload above.
   */
  ConsolidationRange getConsolidationRange(Workbook book,
                                           String name,
                                           CellRange2 area);


  /** Creates an undoable book edit. */
  RecoverableStep getUndoableBookEdit(Workbook book);

  /** Creates an undoable sheet edit for the given range. */
  RecoverableStep getUndoableSheetEdit(
    Workbook sourceBook,
    CellRange3 sheetRange);

  /**
   * Creates a new FilterRangeSettings, which is used for selecting search-criteria.
   */
  public FilterRangeSettings createDatabase();

  /**
   * The method creates and returns a new FilterProducer.
   */
  FilterProducer createFilterProducer();

  /**
   * addExternalBook ties a SupBook to a book.
   */
  SupBook makeExternalBook();

  /** Guarantees that a book object retains the given external
   * reference. */
  public SupBook addExternalBook(SupBook sb, Workbook bookObject);
}
