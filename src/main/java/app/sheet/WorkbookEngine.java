/*
 * Provides the per-group calculation engine used when only plain cell values are handled. It keeps
 * the list of books in a SharedContext, finds books by name, and owns the cut/copy clipboard,
 * whose highlight is toggled on the group's thread pool. On its first call, getCalcEngine tries to
 * load a fuller engine class by name and keeps it as a delegate, falling back to this instance.
 * Notification methods forward only to a loaded delegate that is distinct from this object, while
 * the formula, parse and evaluate methods return null, do nothing or throw.
 */
package app.sheet;

import app.filter.FilterProducer;

import formula.SupBook;

import sheet.core.CellGrid;
import sheet.core.CellValue;
import sheet.core.CollationTable;
import sheet.core.ContextLocal;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.DstCopyable2;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.StringParser;
import sheet.core.UnsupportedFault;
import sheet.core.ValueComparable;

/**
 * Default calculation engine; no formulas supported. This engine is limited, and only supports interfacing with
 * straight cell values. Some notifications are passed on to a fuller engine when one can be loaded.
 */
public class WorkbookEngine
        extends DstCopyable
        implements CalcEngine {
    /**
     * Clipboard state shared by the books of this group.
     */
    Clipboard clipboard = new Clipboard();

    /**
     * The context this engine belongs to; it supplies the string parsers for findBook and the
     * thread pool and lock that the clipboard uses.
     */
    SharedContext group;
    /**
     * Books registered with this group.
     */
    ObjectArray2 books;
    BookListener bookListener;
    /**
     * Reused empty copy options, see getNullCopyInfo().
     */
    CopyOptions nullCopyInfo;

    /**
     * Stays null until getCalcEngine runs; every forwarding method checks for both null and this
     * before delegating.
     */
    CalcEngine calcEngine; // delegate engine, or this instance when none could be loaded
    /**
     * Shared by every group. It is resolved once under the class lock and set to WorkbookEngine
     * itself when no candidate loads, so later calls skip the lookup.
     */
    static Class mapperClass = null;

    /* class names tried in order when looking for a fuller calculation engine */
    static String mapperClassNames[] = {"formula.FormulaEngine", "Z.K"};

    /**
     * Holds one WorkbookEngine instance per SharedContext.
     */
    static private ContextLocal engines = new ContextLocal() {
        // Supplies the engine for a context that has none yet; because the constructor is private,
        // this is the only place engines are created.
        @Override
        protected Object initialValue(SharedContext context) {
            return new WorkbookEngine(context);
        }
    };

    /**
     * Tracks one cut or copy range at a time. mode is 0 when empty, 1 after copy and 2 after cut.
     * state is -1 after cancel and otherwise 0 or 1, flipped by run. scheduled records that run is
     * already queued on the thread pool.
     */
    final class Clipboard
            implements Runnable {
        private short mode = 0;
        private Sheet sheet;
        private SheetView cancelHandler;
        private CellRange2 range = new CellRange2();
        private int state = 0;
        private boolean paused = false;
        private boolean scheduled = false;

        public short getMode() {
            return mode;
        }

        public Workbook getBook() {
            // Null when no sheet is held, as after cancel.
            return sheet != null ? sheet.m_book : null;
        }

        public Sheet getSheet() {
            return sheet;
        }

        public int getRow1() {
            return range.getRow1();
        }

        public int getCol1() {
            return range.getCol1();
        }

        public int getRow2() {
            return range.getRow2();
        }

        public int getCol2() {
            return range.getCol2();
        }

        public int getNrRows() {
            return range.getNrRows();
        }

        public int getNrCols() {
            return range.getNrCols();
        }

        public int getState() {
            return state;
        }

        protected SheetView getCancelHandler() {
            return cancelHandler;
        }

        protected void setCancelHandler(SheetView cancel) {
            this.cancelHandler = cancel;
        }

        public void cut(Sheet sheet, int r1, int c1, int r2, int c2) {
            startClipboard((short) 2, sheet, r1, c1, r2, c2);
        }

        public void copy(Sheet sheet, int r1, int c1, int r2, int c2) {
            startClipboard((short) 1, sheet, r1, c1, r2, c2);
        }

        /**
         * The first state test is made without the monitor; a clipboard that was never cancelled
         * starts with state 0 and so passes it. Listeners are told of endClipboard only when a cut
         * or copy was active. The range is repainted while sheet is still set, because
         * repaintRange does nothing once sheet is null.
         */
        public void cancel() {
            if (state >= 0) {
                synchronized (this) {
                    if (mode != 0) {
                        endClipboard();
                    }
                    mode = 0;
                    state = -1;
                    repaintRange();
                    sheet = null;
                    // Wakes a thread waiting on this clipboard only while run is queued.
                    if (scheduled) {
                        notify();
                    }
                }
            }
        }

        /**
         * An active clipboard is cancelled first, which repaints the old range and reports its end
         * before the new range replaces it. run is queued on the group's thread pool only when it
         * is not already queued, and useThreadPool is called before the pool is fetched.
         */
        private void startClipboard(short mode, Sheet sheet, int r1, int c1, int r2, int c2) {
            synchronized (this) {
                if (state >= 0) {
                    cancel();
                }
                this.mode = mode;
                this.sheet = sheet;
                range.set(r1, c1, r2, c2);
                // A fresh range always starts at phase 0, whatever phase the previous range had
                // reached.
                state = 0;
                if (!scheduled) {
                    paused = false;
                    scheduled = true;
                    getGroup().useThreadPool();
                    getGroup().getThreadPool().invokeLater(this);
                }
                notify();
                repaintRange();
            }
        }

        /**
         * Loops until the clipboard is active, not paused and canGetLock reports true. It then
         * flips the phase once, repaints and releases the group lock. Clearing scheduled under the
         * monitor lets the next startClipboard queue run again.
         */
        public void run() {
            Clipboard self = this;
            for (; ; ) {
                // wait until the clipboard is active and the group lock can be taken
                while ((state < 0) || paused || !getGroup().canGetLock()) {
                }
                break;
            }
            // XOR with 1 alternates the phase, so 0 becomes 1 and 1 becomes 0.
            state ^= 1;
            repaintRange();
            getGroup().releaseLock();
            synchronized (this) {
                scheduled = false;
            }
        }

        /**
         * Whole rows from row1 through row2 are refreshed, whatever the columns, and the update is
         * bracketed by beginSheetInsert and endSheetInsert on the sheet's book.
         */
        private void repaintRange() {
            if (sheet != null) {
                sheet.m_book.beginSheetInsert();
                CellRange2 self = range;
                sheet.updateRows(self.getRow1(), self.getRow2(), false, false, false);
                sheet.m_book.endSheetInsert();
            }
        }

        /**
         * Tells each of the book's first bookListenerCount listeners that the clipboard ended;
         * nothing is sent when there is no book or the book is not yet inited.
         */
        private void endClipboard() {
            Workbook book = getBook();
            if (book != null && book.isInited()) {
                for (int i = 0; i < book.bookListenerCount; i++) {
                    book.bookListeners[i].endClipboard();
                }
            }
        }
    }

    /**
     * Starts with an empty list typed for Workbook and no delegate; the clipboard is already built
     * by its field initializer.
     */
    private WorkbookEngine(SharedContext group) {
        this.group = group;
        books = new ObjectArray2(Workbook.class);
    }

    /**
     * Not supported by this engine.
     */
    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext context) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported by this engine.
     */
    @Override
    protected void sharedCopy(ValueComparable o, CopyContext context) {
        throw new UnsupportedOperationException();
    }

    /**
     * After the base copy, the loaded delegate is given the source's delegate, and asking the
     * source through getCalcEngine may load one for it on the spot. Nothing is passed when this
     * engine has not yet loaded its own.
     */
    @Override
    protected void initDstCopy(DstCopyable2 src, CopyContext context, boolean globalAppend) {
        super.initDstCopy(src, context, globalAppend);
        if (calcEngine != null) {
            calcEngine.setDstCopy(((WorkbookEngine) src).getCalcEngine(), context);
        }
    }

    /**
     * Repeated calls with one context return the same engine.
     */
    static WorkbookEngine forGroup(SharedContext group) {
        return (WorkbookEngine) engines.get(group);
    }

    /**
     * findBook(String) returns Workbook
     */
    public Workbook findBook(String name) {
        // The parser is borrowed from the group and handed back after the search.
        StringParser sp = group.getStringParser(name);
        Workbook rval = findBook(sp);
        group.release(sp);
        return rval;
    }

    /**
     * Returns true if the given book is registered with this group.
     */
    public boolean contains(Workbook result1) {
        // Compares by identity, starting from the last book, so an equal but distinct Workbook is
        // not found.
        for (int i = getBookCount(); i-- > 0;) {
            if (result1 == getBook(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * findBook(StringParser) returns Workbook
     */
    public Workbook findBook(StringParser name) {
        // two passes: first with the match flag set, then without
        final int last = getBookCount();
        // The first pass calls matchesParser with true and the second with false, so a book that
        // matches in the first pass wins over an earlier book that matches only in the second.
        // Books flagged m_bNeverRecalc are skipped in both passes. With no match, or with no
        // books, null is returned.
        boolean first = true;
        while (true) {
            for (int i = 0; i < last; i++) {
                Workbook wb = getBook(i);
                if (!wb.m_bNeverRecalc && wb.matchesParser(name, first)) {
                    return wb;
                }
            }
            if (!first) {
                return null;
            }
            first = false;
        }
    }

    /**
     * getBook(Int) returns Workbook
     */
    public Workbook getBook(int index) {
        return (Workbook) books.getObject(index);
    }

    /**
     * addBook(Workbook) returns void
     */
    void addBook(Workbook book) {
        // There is no duplicate check, so a book added twice is listed twice and removeBook takes
        // out only the first entry.
        books.add(book);
    }

    /**
     * getBookCount() returns int
     */
    public int getBookCount() {
        return books.getSize();
    }

    /**
     * getCurrentBookListener() returns BookListener
     */
    public BookListener getCurrentBookListener() {
        return bookListener;
    }

    /**
     * remove book from this group.
     */
    void removeBook(Workbook book) {
        // The clipboard is cancelled first when it points into this book, so it holds no sheet of
        // a removed book.
        if (clipboard.getBook() == book) {
            clipboard.cancel();
        }

        for (int i = 0; i < books.getSize(); i++) {
            if (book == getBook(i)) {
                books.delete(i, 1);
                break;
            }
        }
        // Both follow-ups reach only a loaded delegate; this engine keeps no external-book or
        // collection state of its own.
        invalidateSupBooks();
        scheduleGC();
    }

    /**
     * invalidateOrder(Workbook) returns void
     */
    public void invalidateOrder(Workbook book) {
    }

    /**
     * Creates a plain SheetCell; formulas are not kept by this engine.
     */
    public SheetCell getFormulaCell(Sheet sheet, CellFormat format, int row, int column,
                                    final ResolvableFormula data) {
        // Row, column and formula data are ignored, so a cell built here holds only the sheet and
        // the format.
        return new SheetCell(sheet, format);
    }

    /**
     * getCellFactory() returns SheetCell.Factory
     */
    public SheetCell.Factory getCellFactory() {
        // A new factory is made on each call.
        return new SheetCell.Factory();
    }

    /**
     * checkSharedFields() returns void
     */
    public void checkSharedFields() {
        // This delegation rule is used throughout: the call goes on only when a delegate is loaded
        // and is not this object. These methods never load a delegate, so any notification made
        // before getCalcEngine has run is dropped.
        if (calcEngine != null && calcEngine != this) {
            calcEngine.checkSharedFields();
        }
    }

    /**
     * checkEverything() returns void
     */
    public void checkEverything() {
        if (calcEngine != null && calcEngine != this) {
            calcEngine.checkEverything();
        }
    }

    /**
     * checkSupBooks() returns void
     */
    public void checkSupBooks() {
        if (calcEngine != null && calcEngine != this) {
            calcEngine.checkSupBooks();
        }
    }

    /**
     * checkInvokeLater(Workbook) returns void
     */
    public void checkInvokeLater(Workbook workbook) {
    }

    /**
     * checkGC(boolean) returns void
     */
    public void checkGC(boolean force) {
    }

    /**
     * gc()
     */
    public void gc() {
    }

    /**
     * scheduleGC() returns void
     */
    public void scheduleGC() {
        // scheduleGC forwards under the same rule, while checkGC and gc above do nothing here.
        if (calcEngine != null && calcEngine != this) {
            calcEngine.scheduleGC();
        }
    }

    /**
     * recalc(Workbook, boolean, boolean) returns void
     */
    public void recalc(Workbook workbook, boolean force, boolean thread)
            throws InterruptedException {
    }

    /**
     * checkRecalc(Workbook, boolean, boolean) returns void
     */
    public void checkRecalc(Workbook workbook, boolean open, boolean thread)
            throws InterruptedException {
    }

    /**
     * recalc(Sheet, int, int) returns void
     */
    public void recalc(Sheet sheet, int row, int col) {
    }

    /**
     * invalidateRecalc(Workbook) returns void
     */
    public void invalidateRecalc(Workbook workbook) {
    }

    /**
     * getRelatedBooks(Workbook) returns BookRecalcState
     */
    public BookRecalcState getRelatedBooks(Workbook workbook) {
        // A fresh state for the given book is made on every call.
        return new BookRecalcState(workbook);
    }

    /**
     * isNeedsRecalc(Workbook) returns boolean
     */
    public boolean isNeedsRecalc(Workbook workbook) {
        // Never reports a pending recalculation, which matches the empty recalc methods above.
        return false;
    }

    /**
     * getValue() returns DataCache
     */
    public DataCache getValue() {
        return null;
    }

    /**
     * invalidateAllDataExtensions() returns void
     */
    public void invalidateAllDataExtensions() {
        if (calcEngine != null && calcEngine != this) {
            calcEngine.invalidateAllDataExtensions();
        }
    }

    /**
     * beginDataExtensionFixup(TokenParser, TokenParser, TokenParser) returns void
     */
    public void beginDataExtensionFixup(TokenParser name, TokenParser field, TokenParser grouping) {
    }

    /**
     * endDataExtensionFixup() returns void
     */
    public void endDataExtensionFixup() {
    }

    /**
     * isFixingUpDataExtensions() returns boolean
     */
    public boolean isFixingUpDataExtensions() {
        // No fixup is ever in progress, because the begin and end methods above do nothing.
        return false;
    }

    public SharedContext getGroup() {
        return group;
    }

    /**
     * Returns the singleton empty CopyOptions for use by other duplicate methods like Sheet.duplicate
     */
    public final CopyOptions getNullCopyInfo() {
        // One object is reused: the first call creates it and later calls reset it, so a result
        // kept from an earlier call is reset again by the next caller.
        if (nullCopyInfo == null) {
            nullCopyInfo = new CopyOptions();
        } else {
            nullCopyInfo.reset();
        }
        return nullCopyInfo;
    }

    /**
     * makeNewFieldSource(TokenParser) returns TokenParser
     */
    public TokenParser makeNewFieldSource(TokenParser fieldrange) {
        // Returns its argument unchanged; the grouping and virtual-name versions below do the
        // same.
        return fieldrange;
    }

    /**
     * makeNewGroupingSource(TokenParser) returns TokenParser
     */
    public TokenParser makeNewGroupingSource(TokenParser groupingsrc) {
        return groupingsrc;
    }

    public TokenParser makeNewVirtualNameSource(TokenParser vname) {
        return vname;
    }

    /**
     * getUsedVirtualReferences() returns ReferenceResolver[]
     */
    public ReferenceResolver[] getUsedVirtualReferences() {
        // Always null here, not an empty array.
        return null;
    }

    /**
     * endResolveDataExtensions() returns void
     */
    public void endResolveDataExtensions() {
    }

    /**
     * setEverythingToUnused() returns void
     */
    public void setEverythingToUnused() {
        if (calcEngine != null && calcEngine != this) {
            calcEngine.setEverythingToUnused();
        }
    }

    /**
     * invalidateSharedFields() returns void
     */
    public void invalidateSharedFields() {
        if (calcEngine != null && calcEngine != this) {
            calcEngine.invalidateSharedFields();
        }
    }

    /**
     * invalidateSharedGroupings() returns void
     */
    public void invalidateSharedGroupings() {
        if (calcEngine != null && calcEngine != this) {
            calcEngine.invalidateSharedGroupings();
        }
    }

    /**
     * invalidateSharedVirtualNames() returns void
     */
    public void invalidateSharedVirtualNames() {
        // Like the other invalidate methods, this is forwarded under the delegate rule and
        // otherwise ignored.
        if (calcEngine != null && calcEngine != this) {
            calcEngine.invalidateSharedVirtualNames();
        }
    }

    /**
     * invalidateSupBooks() returns void
     */
    public void invalidateSupBooks() {
        if (calcEngine != null && calcEngine != this) {
            calcEngine.invalidateSupBooks();
        }
    }

    /**
     * Notification of a structural change in a book; nothing to adjust in this engine.
     */
    public void fixup(Workbook book, int row1, int col1, int row2, int col2, int rowShift, int colShift,
                      Workbook book2, int rowTo, int colTo, int namesTo, int option, int nrRowsTo, int nrColsTo,
                      int formulaFixupHint) {
    }

    /**
     * fixupCopySheets(Workbook,Workbook,Sheet[]) returns void
     */
    public void fixupCopySheets(Workbook book, Workbook book2, Sheet[] sheets) {
    }

    /**
     * fixupSheets(Workbook,Int,Int,Int) returns void
     */
    public void fixupSheets(Workbook book, int fromSheet, int toSheet, int shift) {
    }

    /**
     * fixupSheets(Workbook,Int[]) returns void
     */
    public void fixupSheets(Workbook book, int[] idxMap) {
    }

    /**
     * fixupRefsTo(DefinedName) returns void
     */
    public void fixupRefsTo(DefinedName name) {
    }

    /**
     * unparse(boolean,ResolvableFormula,Workbook,Sheet,Int,Int,NumberFormatSettings) returns MutableText
     */
    public MutableText unparse(boolean isValue, ResolvableFormula formula, Workbook book, Sheet sheet, int formulaRow,
                               int formulaCol, NumberFormatSettings setting) {
        // Every unparse variant returns null, so callers get no text for a formula from this
        // engine.
        return null;
    }

    /**
     * unparse(ResolvableFormula,Workbook,Sheet,Int,Int,NumberFormatSettings) returns MutableText
     */
    public MutableText unparse(ResolvableFormula formula, Workbook book,
                               Sheet sheet, int formulaRow, int formulaCol, NumberFormatSettings settings) {
        return null;
    }

    /**
     * unparse(ResolvableFormula,Workbook,Sheet,Int,Int,NumberFormatSettings,Int) returns MutableText
     */
    public MutableText unparse(ResolvableFormula formula, Workbook book, Sheet sheet, int formulaRow,
                               int formulaCol, NumberFormatSettings settings, int parseFlags) {
        return null;
    }

    /**
     * unparse(ResolvableFormula,Workbook,Sheet,Int,Int,NumberFormatSettings,Int,UnparsableToken) returns MutableText
     */
    public MutableText unparse(ResolvableFormula formula, Workbook book, Sheet sheet, int formulaRow,
                               int formulaCol, NumberFormatSettings settings, int parseFlags, UnparsableToken unparsable) {
        return null;
    }

    /**
     * unparse(ResolvableFormula,Workbook,TokenIterator,NumberFormatSettings) returns MutableText
     */
    public MutableText unparse(ResolvableFormula formula, Workbook book, TokenIterator tokens,
                               NumberFormatSettings useDefaultLocales) {
        return null;
    }

    /**
     * parse(String,Workbook,Sheet,Int,Int,Int,Short[],NumberFormatSettings) returns ResolvableFormula
     */
    public ResolvableFormula parse(String text, Workbook book, Sheet sheet, int formulaRow, int formulaCol,
                                   int parseFlags, short codes[],
                                   NumberFormatSettings useDefaultLocales)
            throws FormulaException {
        // Every parse variant throws eBadFormula whatever the text, so entering any formula
        // through this engine fails.
        throw new FormulaException(FormulaException.eBadFormula);
    }

    /**
     * parse(StringParser,Workbook,Sheet,Int,Int,Int,Short[],NumberFormatSettings) returns ResolvableFormula
     */
    public ResolvableFormula parse(StringParser text, Workbook book, Sheet sheet, int formulaRow, int formulaCol,
                                   int parseFlags, short codes[],
                                   NumberFormatSettings useDefaultLocales)
            throws FormulaException {
        throw new FormulaException(FormulaException.eBadFormula);
    }

    /**
     * parse(MutableText,Workbook,Sheet,Int,Int,Int,Short[],NumberFormatSettings) returns ResolvableFormula
     */
    public ResolvableFormula parse(MutableText text, Workbook book, Sheet sheet, int formulaRow, int formulaCol,
                                   int parseFlags, short codes[],
                                   NumberFormatSettings useDefaultLocales)
            throws FormulaException {
        throw new FormulaException(FormulaException.eBadFormula);
    }

    /**
     * parse(MutableText,Workbook,TokenIterator,Short[],NumberFormatSettings) returns ResolvableFormula
     */
    public ResolvableFormula parse(MutableText text, Workbook book, TokenIterator tokens, short codes[],
                                   NumberFormatSettings useDefaultLocales)
            throws FormulaException {
        throw new FormulaException(FormulaException.eBadFormula);
    }

    /**
     * getUndoableSheetEdit(Workbook,CellRange3) returns RecoverableStep
     */
    public RecoverableStep getUndoableSheetEdit(Workbook book, CellRange3 range) {
        // No undo step is produced for either sheet or book edits.
        return null;
    }

    /**
     * createFilterProducer() returns FilterProducer
     */
    public FilterProducer createFilterProducer() {
        // Neither filtering nor database support is provided; both factories return null.
        return null;
    }

    /**
     * createDatabase() returns FilterRangeSettings
     */
    public FilterRangeSettings createDatabase() {
        return null;
    }

    public RecoverableStep getUndoableBookEdit(Workbook m_owner) {
        return null;
    }

    /**
     * Returns the engine to use for this group, loading a fuller engine on first use if one is available.
     */
    public final CalcEngine getCalcEngine() {
        // Returns the stored engine straight away once one has been chosen.
        if (calcEngine != null) {
            return calcEngine;
        }
        // Locks on the class, so groups that resolve at the same time share a single lookup of
        // mapperClass.
        synchronized (getClass()) {
            if (mapperClass == null) {
                // Candidates are tried in array order, and the first one that getMapperClass
                // returns without throwing is kept; any Throwable moves the loop to the next name.
                // If the first name fails and the second loads, mapperClass is the second. If both
                // fail, or the result is null, it becomes WorkbookEngine itself.
                for (int i = 0; i < mapperClassNames.length; i++) {
                    try {
                        mapperClass = getMapperClass(mapperClassNames[i]);
                    } catch (Throwable e) {
                        continue;
                    }
                    break;
                }
                if (mapperClass == null) {
                    mapperClass = getClass();
                }
            }
            // A loaded class is created with its no-argument constructor and then given this
            // engine and the group through init. Any failure is swallowed. If construction fails,
            // calcEngine stays null and falls back to this; if only init throws, the new instance
            // is kept.
            if (mapperClass != getClass()) {
                try {
                    calcEngine = (CalcEngine) mapperClass.newInstance();
                    calcEngine.init(this, group);
                } catch (Throwable e) {
                }
            }
            if (calcEngine == null) {
                calcEngine = this; // no other engine available; use this one
            }
        }
        return calcEngine;
    }

    /**
     * Does nothing here; this is the hook that getCalcEngine calls on a loaded delegate.
     */
    public void init(WorkbookEngine notifier, SharedContext group) {
    }

    /**
     * nameToFormula(DefinedName) returns ResolvableFormula
     */
    public ResolvableFormula nameToFormula(DefinedName definedName) {
        // The name, range, area and consolidation conversions all throw UnsupportedFault for any
        // input.
        throw new UnsupportedFault();
    }

    /**
     * nameToFormula(Workbook,Workbook,DefinedName) returns ResolvableFormula
     */
    public ResolvableFormula nameToFormula(Workbook a, Workbook b, DefinedName name) {
        throw new UnsupportedFault();
    }

    /**
     * rangeToFormula(Workbook,CellRange3) returns ResolvableFormula
     */
    public ResolvableFormula rangeToFormula(Workbook curBook, CellRange3 range) {
        throw new UnsupportedFault();
    }

    /**
     * areaToFormula(CellRange2) returns ResolvableFormula
     */
    public ResolvableFormula areaToFormula(CellRange2 area) {
        throw new UnsupportedFault();
    }

    /**
     * areaToFormula(Sheet,Workbook,CellRange2) returns ResolvableFormula
     */
    public ResolvableFormula areaToFormula(Sheet curSheet, Workbook curBook, CellRange2 range) {
        throw new UnsupportedFault();
    }

    /**
     * regionToFormula(AreaSource) returns ResolvableFormula
     */
    public ResolvableFormula regionToFormula(AreaSource area)
            throws FormulaException {
        // The region, array, value and number conversions throw eBadFormula instead.
        throw new FormulaException(FormulaException.eBadFormula);
    }

    /**
     * regionToFormula(Sheet,Workbook,AreaSource) returns ResolvableFormula
     */
    public ResolvableFormula regionToFormula(Sheet curSheet, Workbook curBook, AreaSource area)
            throws FormulaException {
        throw new FormulaException(FormulaException.eBadFormula);
    }

    /**
     * arrayToFormula(CellGrid) returns ResolvableFormula
     */
    public ResolvableFormula arrayToFormula(CellGrid valueGrid)
            throws FormulaException {
        throw new FormulaException(FormulaException.eBadFormula);
    }

    /**
     * valueToFormula(CellValue) returns ResolvableFormula
     */
    public ResolvableFormula valueToFormula(CellValue value)
            throws FormulaException {
        throw new FormulaException(FormulaException.eBadFormula);
    }

    /**
     * numberToFormula(double) returns ResolvableFormula
     */
    public ResolvableFormula numberToFormula(double value)
            throws FormulaException {
        throw new FormulaException(FormulaException.eBadFormula);
    }

    /**
     * getFunctionName(Int,Short) returns String
     */
    public String getFunctionName(int index, short extraLength) {
        // No function names are known, for any index.
        return null;
    }

    /**
     * getReader(Workbook,Short,boolean) returns ExternalReferenceReader
     */
    public ExternalReferenceReader getReader(Workbook book, short cati, boolean reset) {
        // No reader or writer is provided, and the matching release methods below do nothing.
        return null;
    }

    /**
     * getWriter(Workbook,Short,boolean) returns FormulaSerializer
     */
    public FormulaSerializer getWriter(Workbook book, short codecTargetId, boolean stripCache) {
        return null;
    }

    /**
     * release(ExternalReferenceReader) returns void
     */
    public void release(ExternalReferenceReader reader) {
    }

    /**
     * release(FormulaSerializer) returns void
     */
    public void release(FormulaSerializer reader) {
    }

    /**
     * evaluate(ResolvableFormula,Sheet,Int,Int,boolean,boolean) returns DataCache
     */
    public DataCache evaluate(ResolvableFormula formula, Sheet sheet, int row, int col, boolean existingResultType,
                              boolean aggressiveCvt) {
        // All evaluate variants return null, whatever the formula or cell.
        return null;
    }

    /**
     * evaluate(ResolvableFormula,Sheet,Int,Int,boolean) returns DataCache
     */
    public DataCache evaluate(ResolvableFormula formula, Sheet sheet, int row, int col, boolean arrayTryFirst) {
        return null;
    }

    /**
     * evaluate(String,Sheet,Int,Int,boolean,NumberFormatSettings) returns DataCache
     */
    public DataCache evaluate(String text, Sheet sheet, int row, int col, boolean arrayTryFirst,
                              NumberFormatSettings useEnglishLocales) {
        return null;
    }

    /**
     * evaluate(ResolvableFormula,Sheet,TokenIterator) returns DataCache
     */
    public DataCache evaluate(ResolvableFormula formula, Sheet sheet, TokenIterator dataValues) {
        return null;
    }

    /**
     * release(SheetCell) returns void
     */
    public void release(SheetCell cell) {
    }

    /**
     * release(DataCache) returns void
     */
    public void release(DataCache cell) {
    }

    /**
     * getConsolidationRange(Sheet,ResolvableFormula,boolean,boolean) returns ConsolidationRange
     */
    public ConsolidationRange getConsolidationRange(Sheet sheet, ResolvableFormula formula, boolean assumeSingleCellStartsArray, boolean converting) {
        throw new UnsupportedFault();
    }

    /**
     * getConsolidationRange(Workbook,String,CellRange2) returns ConsolidationRange
     */
    public ConsolidationRange getConsolidationRange(Workbook book, String bookName, CellRange2 range) {
        throw new UnsupportedFault();
    }

    /**
     * isValidNameFirstChar(CollationTable,Short) returns boolean
     */
    public final boolean isValidNameFirstChar(CollationTable ctable, short c) {
        // Does not load the delegate; returns false while calcEngine is still null or this engine.
        if (calcEngine != null && calcEngine != this) {
            return calcEngine.isValidNameFirstChar(ctable, c);
        }
        return false;
    }

    /**
     * isValidNameChar(CollationTable,Short) returns boolean
     */
    public final boolean isValidNameChar(CollationTable ctable, short c) {
        // Follows the same rule as isValidNameFirstChar: false until a distinct delegate is
        // loaded.
        if (calcEngine != null && calcEngine != this) {
            return calcEngine.isValidNameChar(ctable, c);
        }
        return false;
    }

    public SupBook makeExternalBook() {
        // External books are not kept; both methods return null and ignore their arguments.
        return null;
    }

    public SupBook addExternalBook(SupBook sup, Workbook book2) {
        return null;
    }
}
