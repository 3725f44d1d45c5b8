/*
 * Holds one spreadsheet book: sheets, fonts, value formats, validation rules, cell styles, defined
 * names, cache sheets, and drawing and pivot groups made on first use, all tied to a SharedContext
 * group whose WorkbookEngine supplies the calc engine. Reading checks the first six bytes:
 * compound documents go to WorkbookLoader, and other input is imported as tabbed text into sheet
 * 0. Writing uses PivotCacheWriter for spreadsheet formats and otherwise writes one sheet as text.
 * Sheet inserts, deletes and moves have the calc engine check references, change the sheet list,
 * fix references, then call sheetsChanged, which notifies the BookListeners. Modification, recalc
 * and validation events reach listeners only after disableUnicodeText has set the initialized
 * flag.
 */
package app.sheet;

import sheet.core.SheetResources;
import data.streams.ChunkedByteStream;
import data.streams.InputStreamAdapter;
import data.streams.OutputStreamAdapter;
import data.streams.RefCountedFile;
import data.streams.ResourceLocator;
import data.streams.SeekableInput;
import data.streams.SeekableOutput;
import data.streams.CharStreamReader;
import data.streams.CharReader;

import app.drawing.ShapeContainer;
import app.drawing.DrawingGroup;
import app.drawing.DrawingClient;
import app.drawing.PropertiesEdit;
import app.drawing.UndoableSource;

import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.richtext.TextMeasurer;
import app.richtext.Preferences;

import pivot.PivotEventSource;
import pivot.PivotCacheCollection;
import pivot.SheetCache;

import sheet.core.SheetException;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.ValueComparable;
import sheet.core.MethodStrategy;
import sheet.core.ObjectHolder;
import sheet.core.CopyClient;
import sheet.core.CopyableList;
import sheet.core.ObjectArray2;
import sheet.core.SharedContext;
import sheet.core.NumberFormatSettings;
import sheet.core.NumberFormatSpec;
import sheet.core.StringParser;
import sheet.core.CollationTable;
import sheet.core.MutableText;
import sheet.core.ExcelDateTime;
import sheet.core.DateFormatInfo;
import sheet.core.LocaleUtils;
import sheet.core.CodePage;
import sheet.core.StringException;
import sheet.core.UncheckedSheetException;
import sheet.core.WrappedInternalError;
import sheet.core.ResettableCopyable;

import sheet.core.NameComparator;
import sheet.core.Sorting;
import formula.ExternalSheetRef;
import formula.FormulaEngine;

import app.printing.DeepCopyableMember;

import com.selnotia.docprops.BuiltInDocProperties;
import com.selnotia.docprops.CustomDocProperties;

import ole.compound.CompoundStorageFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Properties;
import java.util.Vector;

/**
 * Copies go through DeepCopyableMember: newInstanceShell makes the empty target and applyStrategy
 * decides which parts a copy takes. The run method required by Runnable has an empty body.
 */
public class Workbook extends DeepCopyableMember implements SheetBook, TypedReference, Runnable {

    // index codes of the built-in value formats, by position
    static final short[] BUILTIN_FORMAT_CODES = {0, 1, 257, 513, 769, 1025, 1281, 1537, 1793, 2, 258, 514, 770, 5,
            261, 7, 6, 262, 3, 259, 515, 771, 4, 260, 516, 772, 1028};

    // style bits of the five default fonts
    static final byte[] DEFAULT_FONT_STYLES = {0, 2, 1, 3, 2};

    /**
     * Listener slots: only the first bookListenerCount entries are live, and addBookListener
     * doubles the array when it is full.
     */
    BookListener[] bookListeners = new BookListener[2];
    int bookListenerCount;

    /**
     * Handed only to headlessViewInfo and never put in bookListeners, so fireValidationFailed does
     * not call it.
     */
    private final BookListener defaultBookListener = new BookListener.Adapter() {
        @Override
        public short validationFailed(WorkSheet sheet, int row, int col, short valSplit, MutableText text1,
                                      MutableText text2) {
            return 0;
        }
    };

    /**
     * This field must stay declared above viewInfos. The BookViewInfoArray constructor calls init
     * on it and registers it, and field initializers run in declaration order, so below viewInfos
     * it would still be null at that point.
     */
    final WorkbookViewState headlessViewInfo = new WorkbookViewState(this, defaultBookListener);

    /**
     * Set by applyStrategy for undo-save copies and never cleared in this class. While it is set,
     * pruneUnused keeps every view, and visitAllFormulas neither compacts nor sorts the defined
     * names.
     */
    private boolean tabbedTextMode = false;

    /**
     * Taken from the calc engine in the constructor, and copied by the peculiar copy method in
     * applyStrategy.
     */
    public BookRecalcState m_relatedBooks;
    /**
     * The engine shared by every book of the group. Only setGroup assigns it, and it is null while
     * the book has no group.
     */
    public WorkbookEngine m_cache;
    SharedContext group;
    /**
     * Set by forceRecalc. notifyStartRecalc saves it in savedForceRecalc and notifyEndRecalc puts
     * the saved value back.
     */
    public boolean m_bForceRecalc;
    boolean savedForceRecalc;
    /**
     * Fixed at construction. When true, invalidateRecalc, invalidateOrder and invalidateSupBooks
     * do nothing, notifyModified leaves the clipboard marking alone, and new sheets receive the
     * flag too.
     */
    public final boolean m_bNeverRecalc;
    /**
     * Set by enableUnicodeText and cleared by disableUnicodeText. checkRecalc skips the engine
     * while it is set.
     */
    boolean suspendRecalc;
    /**
     * Counts modified calls. The public accessors take a long, but the value is stored as an int.
     */
    int modifiedCount;
    /**
     * One count per added listener. releaseGroupRef calls quitGroup when the count reaches zero.
     */
    short groupRefCount;
    /**
     * Results of the last read or write. readBook and the stream write replace it with a new
     * FilePasswords built from the previous one.
     */
    FilePasswords readResults;
    CustomListCollection autoFiller;
    boolean flagF = false;
    private int elementCounter = 0;

    /**
     * A single adapter per book. It is given to every DrawingGroup this book makes and serves as
     * the book's drawing client and undoable source.
     */
    private final GroupClientImpl groupClient = new GroupClientImpl();

    /**
     * Passed to WriteOptions.applySaveOptions on every write path that takes options. The
     * constructor makes a SaveContext when none is given.
     */
    private final SaveContext document;

    private final BookViewInfoArray viewInfos = new BookViewInfoArray();

    /**
     * Made on first getPalette, so fields of a new or cleared book may leave it null; clear and
     * init only touch it when it exists.
     */
    private ExcelPalette palette;

    /**
     * Fonts by index. onNewBook creates the first five and flags index 4 never-use, addFont keeps
     * slot 4 empty, and compactIndexes calls prepareNewIndex and compact with 5 for this list.
     */
    public final CopyableList m_fonts = new CopyableList(Font.class, 255);

    /**
     * Value formats by index. onNewBook fills the leading slots from the locale's list, and index
     * 0 is the default returned by getDefaultValueFormat.
     */
    public final CopyableList m_valFormats = new CopyableList(NumberFormatSpec.class, 511);

    /**
     * Index 0 is the default rule: onNewBook creates it when the list is empty.
     */
    public final CopyableList m_validationRules = new CopyableList(FormulaRecord.class, 4094);

    /** Column widths are scaled to the screen's column widths when the book is written. */
    public boolean m_bScaleWidths;

    /**
     * Cell styles. onNewBook fills the first 21 slots, and compactIndexes passes 21 when it
     * prepares and compacts this list.
     */
    public StyleRule m_formats;

    final DefinedNameList definedNames = new DefinedNameList(16383);

    /**
     * Position in this array is a sheet's number; sheetsChanged rewrites each sheet's sheetIndex
     * to match after every structural change.
     */
    private Sheet.Array sheets = new Sheet.Array();

    /**
     * Set by readBook and setWorkingFile. getExcelTemplate derives its guess from it.
     */
    ResourceLocator workingFile = null;

    /**
     * Creates the drawing group on the first getObject and invalidates with bit 16384.
     * hasDrawingGroup checks for it without creating it.
     */
    private final ObjectHolder drawingHolder = new ObjectHolder() {
        @Override
        protected CopyClient createObject() {
            DrawingGroup drawingGroup = new DrawingGroup(Workbook.this.groupClient);
            Workbook.this.invalidate(16384);
            return drawingGroup;
        }
    };

    /**
     * Built the same way as drawingHolder but kept as a separate group, exposed through
     * getHFGroupImpl.
     */
    private final ObjectHolder hfGroupHolder = new ObjectHolder() {
        @Override
        protected CopyClient createObject() {
            DrawingGroup drawingGroup = new DrawingGroup(Workbook.this.groupClient);
            Workbook.this.invalidate(16384);
            return drawingGroup;
        }
    };

    /**
     * Made on the first getPivotGroupImpl. getPivotCacheCount and visitAllFormulas check
     * hasPivotGroup first so they do not create it.
     */
    private final ObjectHolder pivotHolder = new ObjectHolder() {
        @Override
        protected CopyClient createObject() {
            PivotCacheCollection pivotGroup = new PivotCacheCollection(Workbook.this);
            Workbook.this.invalidate(16384);
            return pivotGroup;
        }
    };

    /**
     * Extra sheets held outside the tab list. initCacheSheets fills them, and visitAllFormulas and
     * compactIndexes walk them alongside the real sheets.
     */
    final CopyableList cacheSheets = new CopyableList(Sheet.CacheSheet.class);

    boolean protectedFlag;

    /**
     * init resets it to Integer.MIN_VALUE. setProtection refuses values with any of the low 30
     * bits set, so only the top two bits can be on.
     */
    int protectionFlags;

    /**
     * Zero means no password; isPasswordProtected and setProtection rely on that.
     */
    short passwordHash;

    /**
     * May carry a folder path. getRealName, isSameName and matchesParser compare only the part
     * after the last separator unless told otherwise.
     */
    String name;
    String codeName;
    ResourceLocator excelTemplate;
    /**
     * Clamped to zero or above by setIterationMaxChange; init sets 0.001.
     */
    public double m_nMaxChange;
    boolean autoRecalc;
    public boolean m_bPrecisionAsDisplayed;
    boolean recalcOnSave;
    public boolean m_bIteration;
    /**
     * Gate for listener events: fireValidationFailed, notifyModified and the recalc notifications
     * do nothing while it is false.
     */
    boolean initialized;
    boolean colWidthInTwips;
    /**
     * Clamped to zero or above by setIterationMax; init sets 100.
     */
    public int m_nMaxIterations;

    boolean flagO;
    boolean flagP;
    boolean flagQ;
    boolean flagR;
    boolean flagT;
    boolean flagU;
    boolean flagV;
    boolean flagW;
    boolean flagX;

    /**
     * Chain of transaction books. transactDelete unlinks the next one, and clear keeps calling it
     * until the chain is empty.
     */
    Workbook nextTransaction;

    /**
     * Created on the first addFormulaSource. visitAllFormulas visits these only when asked to
     * visit clients.
     */
    Vector stepRecoveries;

    /**
     * -1 until convertColWidth first measures the default font. It is assigned only there, so the
     * first measurement is kept from then on.
     */
    int cachedColWidthBase = -1;

    /**
     * Null stands for "no base"; setHyperlinkBase turns an empty string into null.
     */
    private String hyperlinkBase = null;

    private short pendingRecalc = 1;

    /**
     * Raised by beginSheetInsert and lowered by endSheetInsert. notifyModified cancels the
     * clipboard marking only while it is zero.
     */
    int sheetInsertDepth = 0;

    private StyleReader.ZipArchiveItem macroZipItem;

    private String themeContent;

    private String customWorkbookViews;

    private String connectionTarget;

    public char CSVSeparator = '\0';

    private ArrayList preserveRelTargets;

    private FileVersion fileVersion;

    public boolean m_bHadVbaModuleDeleted;
    public boolean m_bInlineCellTextMode = false;
    public boolean m_bDocPropParsing = false;

    private BuiltInDocProperties builtInDocProps;

    private CustomDocProperties customDocProps;

    public Workbook() {
        this(null, false);
    }

    public Workbook(final SharedContext pg) {
        this(pg, false);
    }

    public Workbook(final SharedContext pg, boolean neverRecalc) {
        this(null, pg, neverRecalc);
    }

    /**
     * The order matters: getCalcEngine reads m_cache, which in this class only setGroup assigns,
     * so the group must be joined before m_relatedBooks is fetched. The SaveContext is created
     * last because it receives the finished book.
     */
    Workbook(SaveContext document, SharedContext pg, boolean neverRecalc) {
        LocaleUtils.setDefaultLocaleInfoFactory();
        m_bNeverRecalc = neverRecalc;
        name = "Workbook";
        m_formats = new StyleRule(this);
        readResults = new FilePasswords(this);
        joinGroup(pg);
        m_relatedBooks = getCalcEngine().getRelatedBooks(this);
        this.document = document != null ? document : new SaveContext(this);
    }// ctor

    /**
     * Copy targets join the same group, and an undo-save copy becomes a book that never
     * recalculates.
     */
    @Override
    protected ResettableCopyable newInstanceShell(CopyContext ctx) {return new Workbook(group, ctx.isUndoSave());}

    public SaveContext getDocument() {
        return document;
    }

    public void checkRecalc() {
        checkRecalc(false);
    }

    /**
     * The argument must be a Workbook; any other SheetBook fails at the cast.
     */
    public void copyAll(SheetBook book) throws SheetException {
        copy((Workbook) book);
    }

    public FilterRangeSettings createDatabase() {
        return getCalcEngine().createDatabase();
    }

    /**
     * Error 33 when no name matches. The index form clears the name's formula but keeps its entry
     * in the list.
     */
    public void deleteDefinedName(String name) throws SheetException {
        int index = findDefinedNameIndex(name);
        if (index == -1) {
            throwSXException((short) 33);
        }
        deleteDefinedName(index);
    }

    /**
     * Rejects a negative start, a last index past 32767, a count below one, or a delete that would
     * leave no sheet (one sheet and count 1 gives 1 - 1 < 1). The rest works in order: keep one
     * visible sheet, end pivot ranges and drawings, let the engine check everything while the
     * sheets still exist, remove them, fix names scoped to them, then shift references by -count.
     */
    public void deleteSheets(int first, int count) throws SheetException {
        int last = first + count - 1;
        if (first < 0 || last > 32767 || count < 1 || getSheetCount() - count < 1) {
            throwBadArgument();
        }
        // at least one visible sheet has to remain
        boolean visibleLeft = false;
        // The empty loop stops at the first visible sheet before the range, because the assignment
        // sits in the loop condition. Example: three sheets with sheet 0 hidden, deleting sheet 1
        // finds nothing here, then sheet 2 is visible in the next loop.
        for (int i = 0; i < first && !(visibleLeft = sheets.get(i).getHiddenState() == 0); i++) {
        }
        for (int i = first + count; i < getSheetCount() && !visibleLeft; i++) {
            visibleLeft = sheets.get(i).getHiddenState() == 0;
        }
        if (!visibleLeft) {
            throw new SheetException((short) 55);
        }
        for (int i = first; i <= last; i++) {
            Sheet sheet = sheets.get(i);
            int pivotRangeCount = sheet.getPivotRangeCount();
            for (int j = 0; j < pivotRangeCount; j++) {
                sheet.getPivotRangeImpl(j).die(true);
            }
        }
        for (int i = first; i <= last; i++) {
            sheets.get(i).deleteDrawing();
        }
        CalcEngine calcEngine = getCalcEngine();
        calcEngine.checkEverything();
        sheets.delete(first, count);
        super.shrink();
        // Walks names from the end, so deleting entry k does not shift the entries still to be
        // visited.
        int k = getDefinedNameCount();
        while (--k >= 0) {
            DefinedName definedName = getDefinedName(k);
            Sheet scope = definedName.m_sheet;
            // A negative find result means the name's scope sheet was just removed. If a global
            // name of the same name exists, the scoped one is dropped and references move to it;
            // otherwise the name loses its formula and becomes global.
            if (scope != null && find(scope) < 0) {
                if (findDefinedName(definedName.getName(), null) != null) {
                    definedNames.delete(k, 1);
                    getCalcEngine().fixupRefsTo(definedName);
                    continue;
                }
                definedName.clearFormula();
                definedName.m_sheet = null;
            }
        }
        clearViewInfoFlags();
        // Negative count: references to sheets after the removed range move down by count.
        calcEngine.fixupSheets(this, first, last, -count);
        sheetsChanged(256);
        scheduleGC();
    }

    /**
     * Counts visible sheets left after the delete before removing anything. Example: four sheets,
     * one hidden, gives 3 visible; deleting two visible ones leaves 1, but deleting all three
     * leaves 0 and raises eCannotDeleteLastSheet.
     */
    private void deleteSheetArray(Sheet[] toDelete) throws PasteError {
        Sorting.sort(toDelete, CopyUtil.getSheetIndexComparator());
        int visibleCount = getSheetCount();
        int k = getSheetCount();
        while (--k >= 0) {
            if (getSheetImpl(k).getHiddenState() != 0) {
                visibleCount--;
            }
        }
        k = toDelete.length;
        while (--k >= 0) {
            if (toDelete[k].getHiddenState() == 0) {
                visibleCount--;
            }
        }
        if (visibleCount <= 0) {
            throw new PasteError(PasteError.eCannotDeleteLastSheet);
        }
        try {
            // Deletes from the highest sheet number down: the array is sorted by index, so earlier
            // entries keep their numbers while later ones go.
            k = toDelete.length;
            while (--k >= 0) {
                deleteSheets(toDelete[k].getSheetNumber(), 1);
            }
        } catch (SheetException exc) {
            throw new UncheckedSheetException(exc);
        }
    }

    /**
     * Deletes the sheets whose view is marked copying. The array is sized by the view's selected
     * count, so the two must agree.
     */
    public void deleteSheet(WorkbookView view) throws PasteError, StringException,
        ProtectionErrorTypes {
        WorkbookViewState viewInfo = WorkbookViewState.fromAPI(view);
        if (viewInfo.getBook() != this) {
            throwBadArgument();
        }
        // The mask is the sign bit, which init puts into protectionFlags, so a protected book with
        // default flags refuses this.
        checkProhibited(Integer.MIN_VALUE);
        Sheet[] selected = new Sheet[viewInfo.getSelectedSheetCount()];
        int n = 0;
        for (int i = 0; i < getSheetCount(); i++) {
            if (viewInfo.getSheetViewInfo(i).isCopying()) {
                selected[n++] = getSheetImpl(i);
            }
        }
        deleteSheetArray(selected);
    }

    public void deleteSheet(CellRange handle) throws PasteError, StringException,
        ProtectionErrorTypes {
        CellRange3 range = CellRange3.fromAPI(handle);
        if (range.getSheetCount() == 0 || range.getSheet(0).m_book != this) {
            throwBadArgument();
        }
        checkProhibited(Integer.MIN_VALUE);
        deleteSheetArray(range.getSheets());
    }

    /**
     * Sorted by sheet number because moveSheetsTo counts moved sheets in front of the target in
     * order.
     */
    public void moveSheet(int index, CellRange handle) throws StringException {
        CellRange3 range = CellRange3.fromAPI(handle);
        if (range.getSheetCount() == 0 || range.getSheet(0).m_book != this) {
            throwBadArgument();
        }
        Sheet[] moved = new Sheet[range.getSheetCount()];
        for (int i = 0; i < range.getSheetCount(); i++) {
            moved[i] = range.getSheet(i);
        }
        Sorting.sort(moved, CopyUtil.getSheetIndexComparator());
        moveSheetsTo(index, moved);
    }

    /**
     * The loop collects selected sheets in index order, so no sort is needed. Nothing happens when
     * none are selected.
     */
    public void moveSheet(int index, WorkbookView view) throws StringException {
        WorkbookViewState viewInfo = WorkbookViewState.fromAPI(view);
        if (viewInfo.getBook() != this) {
            throwBadArgument();
        }
        int selectedSheetCount = viewInfo.getSelectedSheetCount();
        if (selectedSheetCount > 0) {
            Sheet[] moved = new Sheet[selectedSheetCount];
            int n = 0;
            for (int i = 0; i < getSheetCount(); i++) {
                if (viewInfo.isSheetSelected(i)) {
                    moved[n++] = sheets.get(i);
                }
            }
            moveSheetsTo(index, moved);
        }
    }

    /**
     * Example with sheets A B C D E, moving B(1) and D(3) to index 4: both lie before 4, so target
     * falls to 2; B gets 2 and D gets 3 (high bit set), then A→0, C→1, E skips ahead to 4, giving
     * A C B D E. The moved sheets must be sorted by number for the first loop.
     */
    private void moveSheetsTo(int index, Sheet[] moved) throws StringException {
        if (index < 0 || index > 32767) {
            throwBadArgument();
        }
        int target = Math.min(index, getSheetCount());
        int limit = target;
        for (int i = 0; i < moved.length && moved[i].getSheetNumber() < limit; i++) {
            target--;
        }
        // new position per old sheet number; the high bit marks the moved sheets
        int[] newIndex = new int[getSheetCount()];
        int next = target;
        for (int i = 0; i < moved.length; i++) {
            // The high bit keeps an entry for a sheet moved to position 0 non-zero, so the second
            // loop does not treat it as unassigned.
            newIndex[moved[i].getSheetNumber()] = next++ | 0x80000000;
        }
        next = 0;
        for (int i = 0; i < getSheetCount(); i++) {
            Sheet sheet = sheets.get(i);
            if (newIndex[sheet.getSheetNumber()] == 0) {
                if (next == target) {
                    next += moved.length;
                }
                newIndex[sheet.getSheetNumber()] = next++;
            }
        }
        reorderSheets(newIndex);
    }

    /**
     * Acts only if some sheet really changes place: the mask strips the moved marker before
     * comparing, and after one full reorder it returns.
     */
    private void reorderSheets(int[] newIndex) {
        for (int i = 0; i < newIndex.length; i++) {
            if ((newIndex[i] & 0x7fffffff) != i) {
                CalcEngine calcEngine = getCalcEngine();
                calcEngine.checkEverything();
                sheets.reorder(newIndex);
                super.shrink();
                clearViewInfoFlags();
                calcEngine.fixupSheets(this, newIndex);
                sheetsChanged(768);
                scheduleGC();
                return;
            }
        }
    }

    public SheetBook findBook(String name) {
        return m_cache.findBook(name);
    }

    public void forceRecalc() {
        m_bForceRecalc = true;
        invalidateOrder();
    }

    /**
     * Callers must hold the group lock; otherwise this throws ConcurrentModificationException.
     */
    public void gc(boolean compact, boolean collect) {
        if (!getGroup().hasLock()) {
            throw new ConcurrentModificationException();
        }
        if (compact) {
            compactIndexes();
        }
        if (collect && m_cache.calcEngine != null) {
            m_cache.calcEngine.gc();
        }
    }

    /**
     * Made on first use. Any failure other than running out of memory is swallowed and leaves
     * null, so callers can receive null and the next call tries again.
     */
    public CustomListCollection getAutoFiller() {
        if (autoFiller == null) {
            try {
                autoFiller = new CustomListCollection(this);
            } catch (OutOfMemoryError exc) {
                throw exc;
            } catch (Throwable exc) {
            }
        }
        return autoFiller;
    }

    public WorkbookViewState getHeadlessBookViewInfo() {
        return headlessViewInfo;
    }

    /**
     * The RangeFormat constructor takes rows and columns first and the sheet pair last, in a
     * different order from this method's parameters.
     */
    public RangeFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2)
    throws SheetException {
        // The lock is released even if the RangeFormat constructor throws.
        getLock();
        try {
            return new RangeFormat(this, row1, col1, row2, col2, sheet1, sheet2);
        } finally {
            releaseLock();
        }
    }

    public short getColWidthUnits() {
        return isColWidthInTwips() ? (short) 1 : (short) 0;
    }

    /**
     * Returns the formula text of the named definition, raising error 6 when no name matches.
     */
    public String getDefinedName(String name, int row, int col) throws SheetException {
        return getDefinedFormula(name, row, col, getGroup().getBasicLocaleInfo(536870912));
    }

    public DrawingGroup getDrawingGroup() {
        return getDrawingGroupImpl();
    }

    public final DrawingGroup getDrawingGroupImpl() {
        return (DrawingGroup) drawingHolder.getObject();
    }

    public final DrawingGroup getHFGroupImpl() {
        return (DrawingGroup) hfGroupHolder.getObject();
    }

    public PivotEventSource getPivotGroup() {
        return getPivotGroupImpl().getAPI();
    }

    public final PivotCacheCollection getPivotGroupImpl() {
        return (PivotCacheCollection) pivotHolder.getObject();
    }

    public String getGroupName() {
        return getGroup().getName();
    }

    public int getIterationMax() {
        return m_nMaxIterations;
    }

    public double getIterationMaxChange() {
        return m_nMaxChange;
    }

    /**
     * Widens the stored int; setModifiedCount narrows back, so a count of 2^32 + 5 is stored as 5.
     */
    public long getModifiedCount() {return  modifiedCount;}

    public void setModifiedCount(long count) {
        modifiedCount = (int) count;
    }

    public String getName() {
        return name;
    }

    /**
     * True when the parser's text names this book, ignoring case: the whole name when exact, else
     * the file part of the name without its folder and extension.
     */
    boolean matchesParser(StringParser parser, boolean exact) {
        if (name == null)
            return false;
        String text = parser.toString();
        if (exact)
            return group.equalsIgnoreCase(name, text);
        String shortName = name;
        // Cuts after the later of '/' and '\\'. Example: "C:\\books\\Sales.xls" becomes
        // "Sales.xls", then the extension cut gives "Sales".
        int slash = Math.max(shortName.lastIndexOf('/'), shortName.lastIndexOf('\\'));
        if (slash >= 0)
            shortName = shortName.substring(slash + 1);
        int dot = shortName.lastIndexOf('.');
        // The dot must not be the first character, so a name like ".cfg" keeps its leading dot.
        if (dot > 0)
            shortName = shortName.substring(0, dot);
        return group.equalsIgnoreCase(shortName, text);
    }

    public String getCodeName() {
        return codeName;
    }

    /**
     * Guesses only when no template was set and the caller asks. The guess appends ".xls" to the
     * working file's relative path. Any exception, including a missing working file, makes the
     * result null.
     */
    public ResourceLocator getExcelTemplate(boolean wantToGuess) {
        if (excelTemplate == null && wantToGuess) {
            try {
                ResourceLocator base = workingFile.relativize(workingFile);
                ResourceLocator template = ResourceLocator.getARL(base.getRelativePath() + ".xls");
                ResourceLocator returnTemplate = workingFile.resolve(template);
                File file = returnTemplate.getFile();
                if (file != null) {
                    String path = file.getPath();
                    if (path.endsWith(".xls") && !file.exists()) {
                        // drop the last eight characters before appending ".xls" again
                        String xltName = path.substring(0, path.length() - 8) + ".xls";
                        file = new File(xltName);
                        if (file.exists()) returnTemplate = ResourceLocator.getARL(file);
                    }
                }
                return returnTemplate;
            } catch (Exception exc) {
                return null;
            }
        }
        return excelTemplate;
    }

    /**
     * The first listener that returns a palette supplies it; when none does, the loop ends with i
     * equal to the count and a plain ExcelPalette is made. In both cases default colors are set
     * once, on creation.
     */
    public ExcelPalette getPalette() {
        if (palette == null) {
            int i;
            for (i = 0; i < bookListenerCount; i++) {
                if ((palette = bookListeners[i].createPalette()) != null) {
                    break;
                }
            }
            if (i == bookListenerCount) {
                palette = new ExcelPalette();
            }
            palette.setDefaultRGBs();
        }
        return palette;
    }

    public FilePasswords getReadResults() {
        return readResults;
    }

    /**
     * Error 7 when the result is not a region or its sheet is missing or belongs to another book.
     */
    private CellRegion toRegion(DataCache result) throws SheetException {
        CellRegion region = new CellRegion();
        if (!result.getRegion(region) || region.m_sheet == null || region.m_sheet.getBook() != this) {
            throwSXException((short) 7);
        }
        return region;
    }

    public CellRegion getRegion(String formula, int sheetIndex, int row, int col,
                                NumberFormatSettings lcid) throws SheetException {
        return toRegion(m_cache.getCalcEngine().evaluate(formula, sheets.get(sheetIndex), row, col, false, lcid));
    }

    /**
     * Null when i is at or past the count; a negative i is passed to the array unchecked.
     */
    public WorkSheet getSheet(int i) {
        return sheets != null && i < sheets.getSize() ? sheets.get(i) : null;
    }

    public Sheet getSheetImpl(int i) {
        return sheets.get(i);
    }

    public int getSheetCount() {
        return sheets != null ? sheets.getSize() : 0;
    }

    public ResourceLocator getWorkingFile() {
        return workingFile;
    }

    public void setWorkingFile(ResourceLocator file) {
        workingFile = file;
    }

    public boolean hasDrawingGroup() {
        return drawingHolder.hasObject();
    }

    public boolean hasHFGroup() {
        return hfGroupHolder.hasObject();
    }

    public boolean hasPivotGroup() {
        return pivotHolder.hasObject();
    }

    public void initBook() {
        init(true);
    }

    public boolean isAutoRecalc() {
        return autoRecalc;
    }

    public boolean isIterationEnabled() {
        return m_bIteration;
    }

    public boolean isPrecisionAsDisplayed() {
        return m_bPrecisionAsDisplayed;
    }

    public short read(byte[] book) throws SheetException {
        return read(book, new FileOptions()).getFileType();
    }

    /**
     * Every failure, including an IOException inside, becomes SheetException 12 carrying the
     * cause.
     */
    public FilePasswords read(byte[] book, final FileOptions options) throws SheetException {
        ChunkedByteStream in = new ChunkedByteStream(book);
        try {
            FilePasswords result = readBook(in, null, ResourceLocator.getARL(in),
                                          options.createFormat());
            in.release();
            return result;
        } catch (Exception exc) {
            throw new SheetException((short) 12, exc.getMessage(), exc);
        }
    }

    public short read(InputStream in) throws IOException, SheetException {
        return read(in, new FileOptions()).getFileType();
    }

    /**
     * The code page is masked to 16 unsigned bits, so (short) -1 becomes 65535. A failure to
     * release the adapter is ignored.
     */
    public short read(InputStream in, short codePage) throws IOException, SheetException {
        final InputStreamAdapter reader = new InputStreamAdapter(in);
        final short result = readX(reader, null, null,
                                   new ReadOptions().setCodePage(codePage & 0xFFFF)).getFileType();
        try {
            reader.release();
        } catch (Exception exc) {
        }
        return result;
    }

    public FilePasswords read(InputStream in, final FileOptions options) throws
                                                                    IOException, SheetException {
        ResourceLocator arl = ResourceLocator.getARL(in);
        return read(arl.getJavaInputStream(), arl, options);
    }

    public FilePasswords read(InputStream in, ResourceLocator file, final FileOptions options) throws
        IOException, SheetException {
        final InputStreamAdapter reader = new InputStreamAdapter(in);
        final FilePasswords result = readX(reader, null, file, options.createFormat());
        try {
            reader.release();
        } catch (Exception exc) {
        }
        return result;
    }

    public short read(String name) throws IOException, SheetException {
        return read(name, new FileOptions()).getFileType();
    }

    public FilePasswords read(String name, final FileOptions options) throws IOException,
        SheetException {
        File file = new File(name);
        // Besides the file itself, a sibling cache file is opened when it exists, for example
        // "book.xls" with "book.cache".
        RefCountedFile in = RefCountedFile.create(file, "r");
        File cacheFile = cacheFileFor(name);
        InputStream cache = null;
        if (cacheFile.exists()) {
            cache = new BufferedInputStream(new FileInputStream(cacheFile));
        }
        readX(in, cache, ResourceLocator.getARL(new File(file.getAbsolutePath())), options.createFormat());
        if (cache != null) {
            cache.close();
        }
        // The read-only result reflects whether the file on disk is writable, not anything in the
        // file.
        readResults.readOnly = !file.canWrite();
        final FilePasswords result = readResults;
        try {
            in.release();
        } catch (Exception exc) {
        }
        return result;
    }

    public short readFromBlob(byte[] book) throws IOException, SheetException {
        return read(book);
    }

    public FilePasswords readFromBlob(byte[] book, final FileOptions options) throws IOException,
        SheetException {
        return read(book, options);
    }

    /**
     * Invalidates first so the engine's recalc treats everything as stale. Interruption ends the
     * recalc quietly.
     */
    public void recalc() throws SheetException {
        try {
            invalidateRecalc();
            if (m_cache.calcEngine != null) {
                m_cache.calcEngine.recalc(this, false, true);
            }
        } catch (InterruptedException exc) {
        }
    }

    public void setAutoRecalc(boolean yesNo) {
        // Marks the book modified before the flag changes. checkRecalc(true) then recalculates at
        // once only when the flag is now on.
        modified(true);
        autoRecalc = yesNo;
        checkRecalc(true);
    }

    public void setDefinedName(String name, String formula, int row, int col,
                               boolean makeHidden, boolean functionFlag, short autoFileNeeded)
    throws SheetException {
        // Each public overload parses in the group's basic locale obtained with the same fixed
        // argument, and a null scope lets storeDefinedName take a scope from a "Sheet!" prefix.
        setDefinedName(null, null, row, col, name, formula,
                       getGroup().getBasicLocaleInfo(536870912), makeHidden,
                       functionFlag, autoFileNeeded, false);
    }

    public void setDefinedName(String name, String formula, WorkSheet sheet, int row, int col,
                               boolean makeHidden, boolean functionFlag, short autoFileNeeded)
    throws SheetException {
        setDefinedName(null, (Sheet) sheet, row, col, name, formula,
                       getGroup().getBasicLocaleInfo(536870912), makeHidden,
                       functionFlag, autoFileNeeded, false);
    }

    public void setDefinedName(String name, String formula, int row, int col)
    throws SheetException {
        setDefinedName(null, null, row, col, name, formula,
                       getGroup().getBasicLocaleInfo(536870912));
    }

    public void setDefinedName(String name, String formula, int row, int col, short autoFileNeeded)
    throws SheetException {
        setDefinedName(null, null, row, col, name, formula,
                       getGroup().getBasicLocaleInfo(536870912), autoFileNeeded);
    }

    public void setDefinedName(String name, String formula, WorkSheet sheet, int row, int col)
    throws SheetException {
        setDefinedName(null, (Sheet) sheet, row, col, name, formula,
                       getGroup().getBasicLocaleInfo(536870912));

    }

    public void setDefinedName(String name, String formula, WorkSheet sheet, int row, int col,
                               short autoFileNeeded)
    throws SheetException {
        setDefinedName(null, (Sheet) sheet, row, col, name, formula,
                       getGroup().getBasicLocaleInfo(536870912), autoFileNeeded);

    }

    public void setGroupName(String name) throws SheetException {
        // the references of the formulas of a book alone in its group go with it to the group it joins
        ExternalSheetRef[] refs = ((FormulaEngine) getCalcEngine()).takeSheetRefs(this);
        getGroup().setName(name, this);
        ((FormulaEngine) getCalcEngine()).addSheetRefs(refs, this);
    }

    /**
     * Each setter here invalidates the recalc so the engine picks up the new iteration settings.
     */
    public void setIterationEnabled(boolean yesNo) {
        m_bIteration = yesNo;
        invalidateRecalc();
    }

    public void setIterationMax(int max) {
        // Zero or negative input becomes 0; for example -5 stores 0.
        m_nMaxIterations = max <= 0 ? 0 : max;
        invalidateRecalc();
    }

    public void setIterationMaxChange(double maxChange) {
        m_nMaxChange = maxChange <= 0.0 ? 0.0 : maxChange;
        invalidateRecalc();
    }

    /**
     * Adds or removes at the end. Example: 3 sheets to 5 inserts two at index 3; 3 to 1 deletes
     * two starting at index 1.
     */
    public void setNumSheets(int n) throws SheetException {
        if (n < getSheetCount()) {
            deleteSheets(n, getSheetCount() - n);
        } else if (n > getSheetCount()) {
            insertSheets(getSheetCount(), n - getSheetCount());
        }
    }

    /**
     * Acts only on a real change. Turning it on rounds every constant number cell through its
     * value format; turning it off does not restore earlier values.
     */
    public void setPrecisionAsDisplayed(boolean yesNo) {
        if (m_bPrecisionAsDisplayed != yesNo) {
            m_bPrecisionAsDisplayed = yesNo;
            if (yesNo) {
                SheetCellIterator iter = new SheetCellIterator(this);
                if (iter.getFirst()) {
                    do {
                        if (!iter.m_cell.isFormula() && iter.m_cell.isNumber()) {
                            iter.m_cell.getFormat().getValueFormat().setPrecisionAsDisplayed(
                                getGroup(), iter.m_cell);
                        }
                    } while (iter.getNext());
                }
            }
            invalidateRecalc();
            invalidate(128);
        }
    }

    boolean codeNameEquals(String cmp) {
        return getGroup().equalsIgnoreCase(codeName, cmp);
    }

    public void setName(String name) {
        applyName(name, true);
    }

    /**
     * Passing a null sheet skips the comparison with the book's own code name and compares against
     * every sheet.
     */
    public void setCodeName(String codeName) throws SheetException
    {
        checkCodeName(codeName, null);
        this.codeName = codeName;
    }

    /**
     * The first character must have a letter weight and the rest letter, digit or weight 95.
     * Example: "Sheet1" passes and "1Sheet" fails. A sheet's name must also differ from the book's
     * code name, and any name from every other sheet's code name.
     */
    public void checkCodeName(String codeName, Sheet sheet) throws SheetException {
        // check valid charaters
        if (codeName == null) throw new NameErrorProperties(NameErrorProperties.eInvalidCodeName);

        // The first weight comes from the parser, while the loop below reads the characters of the
        // string directly, starting at index 1.
        final StringParser parser = getGroup().getStringParser(codeName);
        final CollationTable wt = parser.m_wt;
        if (!isLetterWeight(wt, parser.getNextWeight())) {
            throw new NameErrorProperties(NameErrorProperties.eInvalidCodeName);
        }
        for (int k = 1; k < codeName.length(); ++k) {
            if (!isNameWeight(wt, wt.getParseWeight(codeName.charAt(k)))) {
                throw new NameErrorProperties(NameErrorProperties.eInvalidCodeName);
            }
        }
        // check duplicates of name
        if (sheet != null && codeNameEquals(codeName)) {
            throw new DuplicateNameException(DuplicateNameException.eDuplicateCodeName);
        }
        int i = getSheetCount();
        while (--i >= 0) {
            Sheet other = getSheetImpl(i);
            if (other != sheet) {
                if (other.getCodeName() != null) {
                    if (other.matchesCodeName(codeName)) {
                        throw new DuplicateNameException(DuplicateNameException.eDuplicateCodeName);
                    }
                }
            }
        }
    }

    private static boolean isLetterWeight(CollationTable ct, short weight) {
        return ct.isLetter(weight);
    }

    private static boolean isNameWeight(CollationTable ct, short weight) {
        return ct.isLetterOrDigit(weight) || weight == 95;
    }

    public void setExcelTemplate(ResourceLocator file) {
        excelTemplate = file;
    }

    /**
     * Copies into the existing headless view rather than replacing it, and counts a modification
     * without invalidating.
     */
    public void setHeadlessBookViewInfo(final WorkbookViewState viewInfo) {
        headlessViewInfo.copy(viewInfo);
        modified(false);
    }

    public byte[] write(WorkSheet r, short excelFileFormat) throws SheetException {
        return write(r, new WriteOptions(excelFileFormat));
    }

    /**
     * Recalculates first so saved results are current, writes into memory, and turns any failure
     * into SheetException 19.
     */
    public byte[] write(WorkSheet r, WriteOptions options) throws SheetException {
        checkRecalc(false);
        ChunkedByteStream out = new ChunkedByteStream();
        try {
            write(r, out, options.getEncryption(), options.applySaveOptions(document));
            byte[] result = out.toByteArray();
            out.release();
            return result;
        } catch (Exception exc) {
            throw new SheetException((short) 19, exc);
        }
    }

    public boolean write(WorkSheet r, OutputStream out, short excelFileFormat) throws IOException,
        SheetException {
        return write(r, out, new WriteOptions(excelFileFormat));
    }

    public boolean write(WorkSheet r, OutputStream out, short excelFileFormat, short codePage) throws
        IOException, SheetException {
        // The code page is masked to 16 unsigned bits before it goes into the options.
        final WriteOptions options = new WriteOptions().setCodePage(codePage & 0xFFFF);
        OutputStreamAdapter writer = new OutputStreamAdapter(out);
        try {
            return writeX(r, writer, FileFormat.findByBiffCode(excelFileFormat), options.applySaveOptions(document));
        } catch (Exception exc) {
            throw new SheetException((short) 19, exc);
        } finally {
            writer.release();
        }
    }

    public boolean write(WorkSheet r, OutputStream out, FileFormat format, WorkbookProtection settings) throws
        IOException, SheetException {
        OutputStreamAdapter writer = new OutputStreamAdapter(out);
        try {
            boolean result = writeX(r, writer, format, settings);
            writer.release();
            return result;
        } catch (Exception exc) {
            throw new SheetException((short) 19, exc);
        } finally {
            writer.release();
        }
    }

    public boolean write(WorkSheet r, OutputStream out, WriteOptions options) throws IOException,
        SheetException {
        return write(r, out, options.getEncryption(), options.applySaveOptions(document));
    }

    public boolean write(WorkSheet r, String name, short excelFileFormat) throws IOException,
        SheetException {
        return write(r, name, new WriteOptions(excelFileFormat));
    }

    // the file name with its extension replaced by "cache"
    private static File cacheFileFor(String name) {
        // Example: "book.xls" gives "book.cache". With no dot, or a dot before the last backslash,
        // the whole name is kept, so "book" gives "bookcache".
        int i = name.lastIndexOf('.');
        if (name.lastIndexOf('\\') > i || i < 0) {
            i = name.length() - 1;
        }
        name = name.substring(0, i + 1) + "cache";
        return new File(name);
    }

    /**
     * Tries the name plus ".$" and then one more '$' each time. Five candidates, from "f.$" to
     * "f.$$$$$", are checked; if all exist, this throws IOException, as it does when the file has
     * no parent folder.
     */
    public static File getTempFileForWrite(File file, SharedContext shared) throws IOException {
        File tempFile = null;
        final File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null) throw new IOException(
            SheetResources.getResources(shared, 0).formatString(1073741828, file.toString()));
        String fileName = file.getName();
        final String postfix = ".$";
        fileName += postfix;
        final int maxIterations = 5;
        for (int tries = 0; (tempFile = new File(parent, fileName)).exists(); fileName += '$') {
            if (++tries < maxIterations) continue;
            throw new IOException(
                SheetResources.getResources(shared, 0).formatString(1073741828, file.toString()));
        }
        return tempFile;
    }

    /**
     * Writes to a temporary file first, so a failed write leaves the existing file as it was.
     */
    public boolean write(WorkSheet r, String name, WriteOptions options) throws
        IOException, SheetException {
        final File file = new File(name);
        final File tempFile = getTempFileForWrite(file, getGroup());
        if (file.exists() && !file.canWrite()) {
            throw new IOException(
                SheetResources.getResources(getGroup(), 0).formatString(1073741828, file.toString()));
        }
        boolean success = false, result = false;
        RefCountedFile out = RefCountedFile.create(tempFile, "rw");
        try {
            result = writeX(r, out, options.getEncryption(), options.applySaveOptions(document));
            success = true;
            out.release();
        } catch (Exception exc) {
            out.release();
            exc.printStackTrace();
        }
        if (!success) {
            tempFile.delete();
            throw new SheetException((short) 19);
        }

        // Because && binds first, the rename is tried only when the old file is gone or was
        // deleted. The temporary file is removed only when both files still exist.
        if (file.exists() && !file.delete() || !tempFile.renameTo(file)) {
            if (file.exists() && tempFile.exists()) try {tempFile.delete();} catch (Throwable exc) {}
            throw new SheetException((short) 19);
        }
        return result;
    }

    public byte[] writeToBlob() throws SheetException {
        return write(null, new WriteOptions());
    }

    public byte[] writeToBlob(WorkSheet save, WriteOptions options) throws SheetException {
        return write(save, options);
    }

    /**
     * The client must be a GroupClientImpl of some Workbook; any other DrawingClient fails at the
     * cast.
     */
    static public Workbook fromDrawingGroupClient(DrawingClient client) {
        return ( (GroupClientImpl) client).getOwner();
    }

    /**
     * Without a default sheet, init leaves the initialized flag false, because only onNewBook
     * calls disableUnicodeText. Listeners are told bookInited either way.
     */
    public void init(boolean withDefSheet) {
        clear();
        init();
        if (withDefSheet) {
            onNewBook();
            invalidateAll();
        }
        notifyBookInited();
    }

    String getDefinedFormula(String name, int row, int col, NumberFormatSettings lcid)
    throws SheetException {
        DefinedName n = findDefinedName(name);
        if (n == null) {
            throwSXException((short) 6);
        }
        return n.getFormula(this, row, col, lcid);
    }

    public String getPrintArea(Sheet sheet, NumberFormatSettings lcid) {
        return formulaForBuiltIn(sheet, (short) 6, lcid);
    }

    public void setPrintArea(Sheet sheet, String area, NumberFormatSettings lcid)
    throws SheetException {
        setDefinedName(sheet, sheet, 0, 0, DefinedName.builtInName(6), area,
                       lcid);
    }

    public String getPrintTitles(Sheet sheet, NumberFormatSettings lcid) {
        return formulaForBuiltIn(sheet, (short) 7, lcid);
    }

    public void setPrintTitles(Sheet sheet, String area, NumberFormatSettings lcid)
    throws SheetException {
        setDefinedName(sheet, sheet, 0, 0, DefinedName.builtInName(7), area,
                       lcid);
    }

    /**
     * Empty string when no built-in name exists. The sheet-scoped name is preferred when it has a
     * formula; see findBestDefinedName.
     */
    private String formulaForBuiltIn(Sheet sheet, short builtInCode, NumberFormatSettings lcid) {
        String formula = "";
        DefinedName name = findBestDefinedName(DefinedName.builtInName(builtInCode), sheet);
        if (name != null) {
            formula = name.getFormula(this, 0, 0, lcid);
        }
        return formula;
    }

    /**
     * Changes font 0 in place. The size is cast to short, and shapes re-lay out because their text
     * uses this font.
     */
    public void setDefaultFont(String fontName, int size, int charSet) {
        Font font = getFont(0);
        font.setFontName(fontName);
        font.setSize((short) size);
        font.setCharSet(charSet);
        releaseShapeData();
        invalidate(144);
    }

    public CalcEngine getCalcEngine() {
        return m_cache.getCalcEngine();
    }

    int defaultFontSize() {
        // Example: a UI font scale of 1.25 gives 250.5, stored as 250.
        return (int) (200.0 * LocaleUtils.getFontScale(getGroup().getUILocale()) + 0.5);
    }

    public final CopyOptions getNullCopyInfo() {
        return m_cache.getNullCopyInfo();
    }

    public void run() {
    }

    /**
     * Leaves the old engine only when the group changes. With a null group m_cache stays null, and
     * later calls through it fail.
     */
    @Override
    public void setGroup(SharedContext newGroup) {
        if (newGroup != group && m_cache != null) {
            m_cache.removeBook(this);
        }
        m_cache = null;
        group = newGroup;
        super.setGroup(newGroup);
        if (newGroup != null) {
            m_cache = WorkbookEngine.forGroup(newGroup);
            m_cache.addBook(this);
        }
    }

    void releaseGroupRef() {
        if (--groupRefCount == 0) {
            quitGroup();
        }
    }

    /**
     * Leaves the flag uninitialized first, so the engine schedules a gc if the book had been
     * initialized. addSheet adds one sheet to whatever exists; after clear that makes the single
     * default sheet.
     */
    public void init() {
        markUninitialized();
        readResults = new FilePasswords(this);
        colWidthInTwips = false;
        autoRecalc = true;
        recalcOnSave = true;
        m_bIteration = false;
        m_nMaxIterations = 100;
        m_nMaxChange = 0.001;
        protectedFlag = false;
        protectionFlags = Integer.MIN_VALUE;
        passwordHash = 0;
        codeName = "ThisWorkbook";
        excelTemplate = null;
        if (palette != null) {
            palette.setDefaultRGBs();
        }
        headlessViewInfo.init();
        addSheet(false);
        clearViewInfoFlags();
        invalidateAll();
    }

    /** A sheet was hidden or shown: every view picks a visible active sheet again. */
    void onSheetVisibilityChanged() {
        clearViewInfoFlags();
    }

    /** A sheet took over the content of another: indexes are renumbered and listeners told. */
    void onSheetsChanged() {
        sheetsChanged(0);
    }

    /**
     * Renumbers every sheet, notifies with bit 4, then forces a full recalc and counts a
     * modification without further invalidation.
     */
    void sheetsChanged(int scope) {
        for (int i = 0; i < getSheetCount(); i++) {
            sheets.get(i).sheetIndex = i;
        }
        invalidateScope(4, scope);
        // references now reach other sheets, so every formula is calculated again
        forceRecalc();
        modified(false);
    }

    @Override
    public void clear() {
        markUninitialized();
        m_formats.clear();
        m_valFormats.clear();
        m_validationRules.clear();
        cacheSheets.clear();
        m_fonts.clear();
        definedNames.clear();
        if (palette != null) {
            palette.clear();
        }
        headlessViewInfo.clear();
        drawingHolder.clear();
        hfGroupHolder.clear();
        pivotHolder.clear();
        // Transactions are released before the sheets are cleared; transactDelete needs a non-null
        // next link, which the loop guarantees.
        while (nextTransaction != null) {
            transactDelete();
        }
        sheets.clear();
        super.clear();
        // -1 sets every flag bit, which includes 0x80, so beginChange also marks every sheet row
        // dirty.
        invalidate(-1);
    }

    /**
     * Builds the defaults in a fixed order: fonts, then value formats, rule 0, and the 21 styles
     * that need the fonts and formats, then a sheet if none exists, and finally
     * disableUnicodeText, which marks the book initialized.
     */
    public void onNewBook() {
        DateFormatInfo extendedLocaleInfo = group.getExtendedLocaleInfo();
        markUninitialized();
        m_fonts.growSize(5);
        for (int i = 0; i < 5; i++) {
            Font font = makeFont(i);
            if (font.getName() == null) {
                // Bit 2 of the style gives the first flag and bit 1 the second; style 3 sets both,
                // style 0 neither. Fonts that already have a name are left alone.
                font.setFont(defaultFontSize(), LocaleUtils.getDocFontSansSerif(getGroup().getUILocale()),
                        (DEFAULT_FONT_STYLES[i] & 2) != 0, (DEFAULT_FONT_STYLES[i] & 1) != 0);
            }
            if (i == 4) {
                font.m_bNeverEverUse = true;
            }
        }
        int formatCount = extendedLocaleInfo.m_valueFormats.length;
        m_valFormats.growSize(formatCount);
        MutableText text = new MutableText();
        for (int i = 0; i < formatCount; i++) {
            text.init(extendedLocaleInfo.m_valueFormats[i]);
            NumberFormatSpec existing = getValueFormat(i);
            // The table has 27 codes, so locale formats from position 27 on get code 0.
            short code = i >= BUILTIN_FORMAT_CODES.length ? (short) 0 : BUILTIN_FORMAT_CODES[i];
            boolean hidden = extendedLocaleInfo.m_valueFormatHidden[i];
            NumberFormatSpec format;
            // An existing type 9 entry is updated in place with the new code and hidden flag; any
            // other existing entry is compared with a fresh one.
            if (existing != null && existing.getType() == 9) {
                format = existing;
                existing.m_nIndexCode = code;
                format.m_bHidden = hidden;
            } else {
                format = new NumberFormatSpec(code, hidden);
            }
            format.m_bAssumeCurrencyType = extendedLocaleInfo.m_valueFormatIsCurrency[i];
            format.parse(group, text, null, group.getBasicLocaleInfo(1610612736));
            if (existing != format) {
                if (existing != null) {
                    // A differing existing format keeps living: it moves to the end of the list
                    // and the new one takes its slot.
                    if (!existing.equals(format)) {
                        m_valFormats.setObject(i, format);
                        m_valFormats.add(existing);
                    }
                } else {
                    m_valFormats.setObject(i, format);
                }
            }
        }
        if (getValidationRuleCount() < 1) {
            m_validationRules.growSize(1);
            m_validationRules.setObject(0, new FormulaRecord());
        }
        m_formats.growSize(21);
        for (int i = 0; i < 21; i++) {
            if (m_formats.getFormat(i) == null) {
                CellFormat format = new CellFormat();
                // The flags passed at the two "i <= 15" and "i >= 16" positions split the 21
                // styles into the first 16 and the last five.
                format.initialize(getDefaultFont(), getDefaultValueFormat(), getDefaultValidationRule(), true, false, true,
                        false, 4095, null, (short) 0, 0, false, (short) 2, (short) 0, false, (short) 0, i <= 15,
                        i >= 16, true, true, true, true, 0, 0, 1, false);
                switch (i) {
                    // Style 15 gets style 0 as its base and then takes style 0's settings of every
                    // use flag off.
                    case 15:
                        format.styleFormat = false;
                        format.baseFormat = m_formats.getFormat(0);
                        // falls through
                    case 0:
                        format.m_bUseLockedAndHidden = false;
                        format.m_bUsePattern = false;
                        format.m_bUseBorder = false;
                        format.m_bUseAlignmentAndWrap = false;
                        format.m_bUseFormat = false;
                        break;
                    case 1:
                    case 2:
                        format.setFont(getFont(1));
                        break;
                    case 3:
                    case 4:
                        format.setFont(getFont(2));
                        break;
                    // Styles 16 to 20 take value formats 43, 41, 44, 42 and 9 in turn.
                    case 16:
                        format.setValueFormat(getValueFormat(43));
                        break;
                    case 17:
                        format.setValueFormat(getValueFormat(41));
                        break;
                    case 18:
                        format.setValueFormat(getValueFormat(44));
                        break;
                    case 19:
                        format.setValueFormat(getValueFormat(42));
                        break;
                    case 20:
                        format.setValueFormat(getValueFormat(9));
                        break;
                    default:
                        break;
                }
                m_formats.setFormat(i, format);
            }
        }
        if (getSheetCount() < 1) {
            addSheet(false);
        }
        for (int i = 0; i < getSheetCount(); i++) {
            sheets.get(i).initFormats();
            sheets.get(i).m_rowInfo.relink();
            sheets.get(i).m_colInfo.relink();
        }
        clearViewInfoFlags();
        disableUnicodeText();
        for (int i = 0; i < getSheetCount(); i++) {
            if (sheets.get(i).hasDataFilter()) {
                sheets.get(i).getDataFilter().attachFilterControls();
            }
        }
        for (int i = 0; i < getCacheSheetCount(); i++) {
            Sheet sheet = ((Sheet.CacheSheet) cacheSheets.getObject(i)).getSheet();
            if (sheet.hasDataFilter()) {
                sheet.getDataFilter().attachFilterControls();
            }
        }
    }

    /**
     * The new sheet takes the next index, and invalidating the external book list makes the engine
     * notice the new sheet.
     */
    private void addSheet(boolean initContent) {
        Sheet sheet = createSheet(getSheetCount());
        sheet.reset(initContent);
        sheets.add(sheet);
        invalidateSupBooks();
    }

    public CellFormat newFormat(CellFormat format) {
        return (CellFormat) m_formats.makeNew(format);
    }

    public Font newFont(Font font) {
        return (Font) m_fonts.makeNew(font);
    }

    public NumberFormatSpec newValueFormat(NumberFormatSpec format) {
        // General is built-in format 0; the reserved slots after it, never written, hold it too
        NumberFormatSpec general = getValueFormat(0);
        if (general != null && general.equals(format))
            return general;
        return (NumberFormatSpec) m_valFormats.makeNew(format);
    }

    public String formatRCNr(int row, int col, boolean rowAbsolute, boolean colAbsolute) {
        MutableText text = new MutableText(8);
        CopyUtil.formatRCNr(row, col, rowAbsolute, colAbsolute, text);
        return text.toString();
    }

    /**
     * Example: adding a third listener grows the array from 2 to 4. Each listener adds one group
     * reference.
     */
    public void addBookListener(BookListener listener) {
        if (bookListenerCount == bookListeners.length) {
            BookListener listeners[] = new BookListener[bookListeners.length * 2];
            System.arraycopy(bookListeners, 0, listeners, 0, bookListenerCount);
            bookListeners = listeners;
        }
        bookListeners[bookListenerCount++] = listener;
        incrementGroupRef();
    }

    /**
     * Removes every occurrence of the listener and packs the rest to the front. One group
     * reference is released per removed entry, so the group may be left when the last reference
     * goes.
     */
    public void removeBookListener(BookListener listener) {
        if (m_cache.bookListener == listener) {
            m_cache.bookListener = null;
        }
        int j = 0;
        for (int i = 0; i < bookListenerCount; i++) {
            if (bookListeners[i] == listener) {
                continue;
            }
            bookListeners[j++] = bookListeners[i];
        }
        while (bookListenerCount > j) {
            bookListenerCount--;
            releaseGroupRef();
        }
    }

    public int getBookListenerCount() {
        return bookListenerCount;
    }

    public BookListener getBookListener(int i) {
        return bookListeners[i];
    }

    void notifyBookInited() {
        for (int i = 0; i < bookListenerCount; i++) {
            bookListeners[i].bookInited();
        }
    }

    /**
     * Each listener receives the previous listener's return value, so the last listener's answer
     * is returned. Uninitialized books return the input unchanged.
     */
    short fireValidationFailed(Sheet sheet, int row, int col, short valSplit, MutableText text1,
                               MutableText text2) {
        if (isInited()) {
            for (int i = 0; i < bookListenerCount; i++) {
                short retVal = bookListeners[i].validationFailed(
                        sheet, row, col, valSplit, text1, text2);
                valSplit = retVal;
            }
        }
        return valSplit;
    }

    public void notifyModified(int flagsAndMsgId, int serial, int startRow, int startCol,
                               int rowEnd, int endCol, int clientRow, int clientCol) {
        if (isInited()) {
            // Any modification cancels the copy or cut marking, except while sheets are being
            // inserted (the marking's own repaint) or when the book never recalculates.
            if (sheetInsertDepth == 0 && !m_bNeverRecalc) {
                m_cache.clipboard.cancel();
            }
            for (int i = 0; i < bookListenerCount; i++) {
                bookListeners[i].modified(flagsAndMsgId, serial, startRow, startCol, rowEnd, endCol,
                                          clientRow, clientCol);
            }
        }
    }

    // Saves m_bForceRecalc; pairs with notifyEndRecalc.
    public void notifyStartRecalc() {
        if (isInited()) {
            savedForceRecalc = m_bForceRecalc;
            for (int i = 0; i < bookListenerCount; i++) {
                bookListeners[i].startRecalc();
            }
        }
    }

    // On success m_bForceRecalc gets the value saved at the start; otherwise both flags are cleared.
    public void notifyEndRecalc(boolean success, boolean bUndoMode) {
        if (isInited()) {
            if (success) {
                m_bForceRecalc = savedForceRecalc;
            } else {
                savedForceRecalc = false;
                m_bForceRecalc = false;
                releaseShapeData();
            }

            // Conditional format rows and data filters of every sheet are brought up to date
            // before listeners hear the end of the recalc.
            int i = getSheetCount();
            while (--i >= 0) {
                Sheet sheet = sheets.get(i);
                for (int iCondFormatCount = sheet.getConditionalFormatInfoCount(); --iCondFormatCount >= 0;) {
                    sheet.updateConditionalFormatRows(sheet.getConditionalFormatInfo(iCondFormatCount), bUndoMode);
                }
                if (sheet.hasDataFilter()) {
                    sheet.getDataFilter().recalc();
                }
            }

            for (i = 0; i < bookListenerCount; i++) {
                bookListeners[i].endRecalc(success);
            }
        }
    }

    void invalidateSheets() {
        for (int i = 0; i < getSheetCount(); i++) {
            sheets.get(i).markDirtyRows(0, 0x3fffffff);
        }
    }

    /**
     * Bit 0x80 marks every row dirty; bits 2 and 8 add 0x40 and 0x80 to the scope. Example:
     * invalidate(130) marks rows dirty and widens the scope from 63 to 127.
     */
    void beginChange(int flagsAndMsgId, int scope, int startSheet, int startRow, int startCol, int endSheet,
                     int endRow, int endCol) {
        if ((flagsAndMsgId & 0x80) != 0) {
            invalidateSheets();
        }
        if ((flagsAndMsgId & 2) != 0) {
            scope |= 0x40;
        }
        if ((flagsAndMsgId & 8) != 0) {
            scope |= 0x80;
        }
        notifyModified(flagsAndMsgId, scope, startSheet, startRow, startCol, endSheet, endRow, endCol);
    }

    public void invalidate(int flagsAndMsgId) {
        beginChange(flagsAndMsgId, 63, 0, 0, 0, 32767, 0x3fffffff, 32767);
    }

    void invalidateScope(int flagsAndMsgId, int scope) {
        beginChange(flagsAndMsgId, scope, 0, 0, 0, 32767, 0x3fffffff, 32767);
    }

    /**
     * -1 sets all bits and 255 all scope bits, so every listener sees a whole-book change.
     */
    void invalidateAll() {
        invalidateScope(-1, 255);
    }

    public void modified(boolean bForceInval) {
        modified(bForceInval, 0);
    }

    public void modified(boolean bForceInval, int flags) {
        modifiedCount++;
        if (bForceInval) {
            invalidate(flags);
        }
    }

    public String getRealName() {
        StringParser bookName = group.getStringParser(name);
        stripToDirectory(bookName);
        group.release(bookName);
        return bookName.toString();
    }

    /**
     * Acts only on a real change, treating two nulls as equal. External references are invalidated
     * before the new name is stored.
     */
    void applyName(String name, boolean bInvalidate) {
        boolean nameIsNull = this.name == null;
        boolean newNameIsNull = name == null;
        if (nameIsNull != newNameIsNull || name != null && !name.equals(this.name)) {
            if (bInvalidate) {
                invalidateSupBooks();
            }
            this.name = name;
        }
    }

    /**
     * Scans back from the end to the parser's start and moves the start just past the last
     * separator. Example: "C:\\x\\B.xls" from 0 ends at 5 if '\\' is a separator; with no
     * separator the start stays where it was.
     */
    static void stripToDirectory(StringParser bookName) {
        int bookNameVal = bookName.m_nNext;
        int last = bookName.m_nLength;
        while (last > bookNameVal) {
            char checkChar = bookName.getChar(last - 1);
            if (isPathSeparator(checkChar)) break;
            --last;
        }
        bookName.m_nNext = last;
    }

    /**
     * Empty names never match. When asked, and both names had a folder part, the full names are
     * compared; otherwise only the file parts. The name's start is restored afterwards, but
     * externName stays moved past its folder.
     */
    public static boolean matchBookNames(StringParser externName, StringParser name,
                                         boolean alsoMatchPathName) {
        boolean bReturn = false;
        if (externName.m_nLength != 0 && name.m_nLength != 0) {
            int externNameVal = name.m_nNext;
            stripToDirectory(externName);
            stripToDirectory(name);
            if (alsoMatchPathName && name.m_nNext > externNameVal && externName.m_nNext > 0) {
                name.m_nNext = externNameVal;
                externName.m_nNext = 0;
            }
            bReturn = name.equalsSafeIgnoreCase(externName);
            name.m_nNext = externNameVal;
        }
        return bReturn;
    }

    /**
     * Same rule as matchBookNames, against this book's name, from a borrowed parser that goes back
     * to the group. The caller's parser start is restored.
     */
    boolean isSameName(StringParser fullName, boolean matchPathName) {
        boolean bReturn = false;
        if (name.length() != 0) {
            int startValue = fullName.m_nNext;
            StringParser bookName = group.getStringParser(name);
            stripToDirectory(fullName);
            stripToDirectory(bookName);
            if (matchPathName && fullName.m_nNext > startValue && bookName.m_nNext > 0) {
                fullName.m_nNext = startValue;
                bookName.m_nNext = 0;
            }
            bReturn = fullName.equalsSafeIgnoreCase(bookName);
            group.release(bookName);
            fullName.m_nNext = startValue;
        }
        return bReturn;
    }

    public int find(Sheet sheet) {
        return sheets.find(sheet);
    }

    /**
     * Returns the first sheet, in index order, whose alternative name matches, or null.
     */
    public Sheet findSheet(String name) {
        int i = 0;
        while (i < getSheetCount()) {
            Sheet sheet = sheets.get(i);
            if (sheet != null && sheet.matchesAltName(name)) {
                return sheet;
            }
            ++i;
        }
        return null;
    }

    public Sheet findSheetByCodeName(String name) {
        int i = 0;
        while (i < getSheetCount()) {
            Sheet sheet = sheets.get(i);
            if (sheet != null && sheet.matchesCodeName(name)) {
                return sheet;
            }
            ++i;
        }
        return null;
    }

    /**
     * Brings the results up to date before the book is saved to a package, as the BIFF write
     * does: when automatic recalc or recalc-on-save is on.
     */
    void prepareForWrite() {
        if (isAutoRecalc() || recalcOnSave) {
            checkRecalc(false);
        }
    }

    /**
     * cacheCheck true recalculates only when autoRecalc is on; false always checks. Nothing runs
     * while recalc is suspended, and any failure is swallowed.
     */
    public void checkRecalc(boolean cacheCheck) {
        if (!cacheCheck || autoRecalc) {
            if (m_cache.calcEngine != null) {
                if (!suspendRecalc) {
                    try {
                        m_cache.calcEngine.checkRecalc(this, false, cacheCheck);
                    } catch (Throwable exc) {
                    }
                }
            }
        }
    }

    /**
     * Starts from the global name. A sheet-scoped one wins when there is no global name or when it
     * has a formula. Example: a global name with a formula and a scoped one without keeps the
     * global.
     */
    public DefinedName findBestDefinedName(String name, Sheet sheet) {
        int index = findDefinedNameIndex(name, null);
        DefinedName bestName = index >= 0 ? getDefinedName(index) : null;
        if (sheet != null) {
            index = findDefinedNameIndex(name, sheet);
            if (index >= 0) {
                DefinedName object = getDefinedName(index);
                if (bestName == null || object.m_formula != null) {
                    bestName = object;
                }
            }
        }
        return bestName;
    }

    public DefinedName findDefinedName(String name) {
        int i = findDefinedNameIndex(name);
        return i == -1 ? null : getDefinedName(i);
    }

    /**
     * "Sheet1!Total" searches for "Total" scoped to Sheet1. When no sheet has that name, or '!' is
     * first, the whole text is searched in global scope.
     */
    public int findDefinedNameIndex(String name) {
        Sheet sheet = null;
        int j = name.indexOf('!');
        if (j > 0) {
            sheet = findSheet(name.substring(0, j));
            if (sheet != null) {
                name = name.substring(j + 1);
            }
        }
        return findDefinedNameIndex(name, sheet);
    }

    public DefinedName findDefinedNameDirect(String name, Sheet sheet) {
        int i = 0;
        while (i < definedNames.getSize()) {
            DefinedName candidate = (DefinedName) definedNames.getObject(i);
            if (candidate.matchesDirect(name, sheet)) {
                return candidate;
            }
            ++i;
        }
        return null;
    }

    public DefinedName findDefinedName(String name, Sheet sheet) {
        int i = findDefinedNameIndex(name, sheet);
        return i == -1 ? null : getDefinedName(i);
    }

    /**
     * Linear scan returning the first match, or -1.
     */
    public int findDefinedNameIndex(String name, Sheet sheet) {
        int i = 0;
        while (i < definedNames.getSize()) {
            DefinedName candidate = (DefinedName) definedNames.getObject(i);
            if (candidate.matches(name, sheet)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Every shape of every sheet drops its layout and recalculates its control, so the next
     * display rebuilds them.
     */
    void releaseShapeData() {
        int k = getSheetCount();
        while (--k >= 0) {
            Sheet sheet = sheets.get(k);
            if (sheet.hasDrawing()) {
                final ShapeContainer dg = sheet.getDrawingImpl();
                for (int j = 0; j < dg.getShapeCount(); ++j) {
                    dg.getShapeImpl(j).invalidateObjLayout();
                    dg.getShapeImpl(j).m_cd.recalcControl();
                }
            }
        }
    }

    private void incrementGroupRef() {
        ++groupRefCount;
    }

    public void invalidateRecalc() {
        if (!m_bNeverRecalc && m_cache.calcEngine != null) {
            m_cache.calcEngine.invalidateRecalc(this);
        }
    }

    void invalidateOrder() {
        if (!m_bNeverRecalc && m_cache.calcEngine != null) {
            m_cache.calcEngine.invalidateOrder(this);
        }
    }

    public void invalidateSupBooks() {
        if (!m_bNeverRecalc) {
            m_cache.invalidateSupBooks();
        }
    }

    public int getDefinedNameCount() {
        return definedNames.getSize();
    }

    public DefinedName getDefinedName(int i) {
        return (DefinedName) definedNames.getObject(i);
    }

    /**
     * Grows the list to reach slot i and fills an empty slot with a new name; an existing name is
     * returned unchanged.
     */
    public DefinedName makeDefinedName(int i) {
        DefinedName name = getDefinedName(i);
        if (name == null) {
            definedNames.growSize(i + 1);
            name = new DefinedName(this);
            definedNames.setObject(i, name);
        }
        return name;
    }

    /**
     * An existing entry of type 9 takes the given code and hidden flag; an existing entry of
     * another type is returned unchanged.
     */
    public NumberFormatSpec makeValueFormat(int idx, int code, boolean hidden) {
        NumberFormatSpec format = getValueFormat(idx);
        if (format == null) {
            m_valFormats.growSize(idx + 1);
            format = new NumberFormatSpec(code, hidden);
            m_valFormats.setObject(idx, format);
        } else if (format.getType() == 9) {
            format.m_nIndexCode = code;
            format.m_bHidden = hidden;
        }
        return format;
    }

    public FormulaRecord makeValidationRule(int idx) {
        FormulaRecord rule = getValidationRule(idx);
        if (rule == null) {
            m_validationRules.growSize(idx + 1);
            rule = new FormulaRecord();
            m_validationRules.setObject(idx, rule);
        }
        return rule;
    }

    /**
     * Only grows: from 2 to 5 adds cache sheets 2, 3 and 4, while a smaller size leaves the list
     * as it is.
     */
    public void initCacheSheets(int cacheSheetSize) {
        int size = cacheSheets.getSize();

        cacheSheets.growSize(cacheSheetSize);
        while (size < cacheSheetSize) {
            cacheSheets.setObject(size++, Sheet.createCacheSheet(this));
        }
    }

    public Sheet.CacheSheet getCacheSheet(int i) {
        return (Sheet.CacheSheet) cacheSheets.getObject(i);
    }

    public int getCacheSheetCount() {
        return cacheSheets.getSize();
    }

    public Font makeFont(int i) {
        Font font = getFont(i);
        if (font == null) {
            m_fonts.growSize(i + 1);
            font = new Font(getGroup());
            m_fonts.setObject(i, font);
        }
        return font;
    }

    public int getFontCount() {
        return m_fonts.getSize();
    }

    public CopyableList getFontIndexArray() {
        return m_fonts;
    }

    public Font getFont(int i) {
        return (Font) m_fonts.getObject(i);
    }

    /**
     * Example: with fonts 0 to 3 present, adding a font puts null at 4 and the font at 5.
     */
    void addFont(Font font) throws SheetException {
        // font index 4 stays empty
        if (m_fonts.getSize() == 4) {
            m_fonts.add(null);
        }
        m_fonts.add(font);
    }

    public int getValueFormatCount() {
        return m_valFormats.getSize();
    }

    public int getValidationRuleCount() {
        return m_validationRules.getSize();
    }

    public NumberFormatSpec getValueFormat(int i) {
        return (NumberFormatSpec) m_valFormats.getObject(i);
    }

    public int findValueFormat(NumberFormatSpec format) {
        return m_valFormats.find(format);
    }

    /**
     * Type 0 lists every type. Hidden formats are skipped, and the rest are written out in the
     * given locale's text.
     */
    public String[] getValueFormats(int valueFormatType, NumberFormatSettings format) {
        ObjectArray2 array = new ObjectArray2(MutableText.class);
        int i = 0, valueFormatCount = getValueFormatCount();
        while (i < valueFormatCount) {
            NumberFormatSpec format2 = getValueFormat(i);
            if (!format2.isHidden() && (valueFormatType == 0 || valueFormatType == format2.getType())) {
                MutableText text = new MutableText();
                format2.unparse(getGroup(), format, text);
                array.add(text);
            }
            ++i;
        }
        int valueFormatCountHiddenRemoved = array.getSize();
        String[] sList = new String[valueFormatCountHiddenRemoved];
        for (i = 0; i < valueFormatCountHiddenRemoved; ++i) {
            sList[i] = array.getObject(i).toString();
        }
        return sList;
    }

    public String[] getValueFormats(int valueFormatType, int lang) {
        return getValueFormats(valueFormatType, LocaleUtils.getBasicLocaleInfo(getGroup(), lang));
    }

    public FormulaRecord getValidationRule(int i) {
        return (FormulaRecord) m_validationRules.getObject(i);
    }

    public int getFormatCount() {
        return m_formats.getSize();
    }

    public final CellFormat getFormat(int i) {
        return m_formats.getFormat(i);
    }

    public final CellFormat safeGetFormat(int i) {
        return m_formats.getFormatSafe(i);
    }

    /**
     * Suspends checkRecalc until disableUnicodeText.
     */
    void enableUnicodeText() {
        suspendRecalc = true;
    }

    /**
     * Ends the suspension, marks the book initialized, and lets the engine check whether a gc is
     * due; an interruption is ignored.
     */
    void disableUnicodeText() {
        suspendRecalc = false;
        initialized = true;
        if (m_cache.calcEngine != null) {
            try {
                m_cache.calcEngine.checkGC(false);
            } catch (InterruptedException exc) {
            }
        }
    }

    /**
     * A gc is scheduled only on the change from initialized to not.
     */
    void markUninitialized() {
        if (initialized) {
            if (m_cache.calcEngine != null) {
                m_cache.calcEngine.scheduleGC();
            }
        }
        initialized = false;
    }

    public boolean isInited() {
        return initialized;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Overridable so subclasses can supply their own sheet type; every sheet the book adds or
     * inserts comes from here.
     */
    protected Sheet createSheet(int index) {
        return new Sheet(this, index, m_bNeverRecalc);
    }

    /**
     * After a successful read, the file type is recorded and m_bHasProperties is set only when
     * properties were given without a password.
     */
    static FilePasswords finishRead(WorkbookLoader reader) throws Exception {
        try {
            FileFormat format = reader.read();
            Workbook book = reader.book;
            book.readResults.fileType = format.getBiffCode();
            String text = reader.options.getPassword();
            Properties properties = reader.options.getProperties();
            if (text != null || properties != null) {
                if (text != null) {
                    properties = null;
                }
                if (properties != null) {
                    book.readResults.m_bHasProperties = true;
                }
            }
            book.invalidateAll();
            return book.readResults;
        } catch (Exception exc) {
            if (reader.options.getRecoverableFileException() != null) {
                // rethrow the innermost cause of the recoverable failure
                Throwable cause;
                // Follows the causes through WrappedInternalError layers to the innermost one,
                // rethrows Errors and Exceptions as they are, and wraps any other throwable.
                for (cause = reader.options.getRecoverableFileException().getCause();
                     cause instanceof WrappedInternalError && cause.getCause() != null; cause = cause.getCause()) {
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw new UndeclaredThrowableException(cause);
            }
            throw exc;
        }
    }

    public FilePasswords read(SeekableInput in, InputStream cache, ResourceLocator file) throws Exception {
        return readBook(in, cache, file, new ReadOptions());
    }

    /**
     * Reads six header bytes. A compound document goes to WorkbookLoader; anything else is read as
     * tabbed text after init(true) resets the book to one default sheet.
     */
    FilePasswords readBook(SeekableInput in, InputStream cache, ResourceLocator file, ReadOptions options)
    throws Exception {
        FilePasswords previous = readResults;
        readResults = new FilePasswords(previous, true);
        this.workingFile = file;
        boolean ownsInput = false;
        byte[] header = new byte[256];
        boolean binary = false;
        int bytesRead = in.read(header, 0, 6);
        if (bytesRead == 6) {
            WorkbookLoader reader = null;
            if (CompoundStorageFactory.isCompoundDoc(header, 6)) {
                if (!in.isSeekable()) {
                    // Non-seekable input is wrapped with the header bytes already read put back in
                    // front, so seek(0) can restart from the first byte.
                    SeekableInput buffered = new ChunkedByteStream(header, bytesRead, in);
                    if (ownsInput) {
                        in.release();
                    }
                    in = buffered;
                    ownsInput = true;
                }
                in.seek(0L);
                reader = new WorkbookLoader(this, in, options);
            }
            if (reader != null) {
                FilePasswords results = finishRead(reader);
                reader.close();
                if (ownsInput) {
                    in.release();
                }
                return results;
            }
        }
        // otherwise tabbed text; a UTF-16 byte order mark selects the code page
        boolean unicode = true;
        // Bytes 0xFF 0xFE select code page 1200 and 0xFE 0xFF select 1201. A new ReadOptions
        // replaces the caller's, so its other settings do not carry over.
        if (header[0] == -1 && header[1] == -2) {
            ReadOptions unicodeOptions = new ReadOptions();
            readResults.codePage = 1200;
            options = unicodeOptions.setCodePage(1200);
        } else if (header[0] == -2 && header[1] == -1) {
            ReadOptions unicodeOptions = new ReadOptions();
            readResults.codePage = 1201;
            options = unicodeOptions.setCodePage(1201);
        } else {
            unicode = false;
            // Any control byte other than tab, LF or CR marks the input binary, which raises error
            // 12. Example: "a\tb\r\n1" passes; a 0x00 byte fails. With fewer than six bytes only
            // those read are tested.
            for (int i = 0; i < bytesRead; i++) {
                char c = (char) (header[i] & 0xff);
                if (c < ' ') {
                    switch (c) {
                        case '\t':
                        case '\n':
                        case '\r':
                            break;
                        default:
                            binary = true;
                            break;
                    }
                }
            }
        }
        if (binary) {
            throwSXException((short) 12);
        }
        if (in.isSeekable()) {
            in.seek(0L);
        } else if (bytesRead >= 0) {
            SeekableInput buffered = new ChunkedByteStream(header, bytesRead, in);
            in.release();
            in = buffered;
        }
        CharStreamReader textReader = new CharStreamReader();
        init(true);
        textReader.set(in, (short) options.getCodePage());
        sheets.get(0).importCsv(new CellRange4(0, 0), (CharReader) textReader, false, true);
        textReader.release();
        // Text read with a byte order mark is recorded as type 15, other text as type 3.
        readResults.fileType = unicode ? (short) 15 : (short) 3;
        FilePasswords results = readResults;
        if (ownsInput) {
            in.release();
        }
        return results;
    }

    /**
     * On failure it releases the input and closes the cache stream; on success the caller still
     * owns both. Checked exceptions other than IOException and SheetException become an
     * IOException with the cause attached.
     */
    public FilePasswords readX(SeekableInput in, InputStream cache, ResourceLocator file, ReadOptions options)
    throws IOException, SheetException {
        boolean success = true;
        try {
            return readBook(in, cache, file, options);
        } catch (IOException exc) {
            success = false;
            throw exc;
        } catch (SheetException exc) {
            success = false;
            throw exc;
        } catch (Error exc) {
            success = false;
            throw exc;
        } catch (RuntimeException exc) {
            success = false;
            throw exc;
        } catch (Exception exc) {
            IOException wrapped = new IOException(exc.getMessage());
            wrapped.initCause(exc);
            success = false;
            throw wrapped;
        } finally {
            if (!success) {
                if (in != null) {
                    in.release();
                }
                if (cache != null) {
                    cache.close();
                }
            }
        }
    }

    public boolean write(WorkSheet r, SeekableOutput out, FileFormat format, WorkbookProtection settings)
    throws Exception {
        // Only these five formats are accepted; any other raises error 45.
        if (format != FileFormat.EXCEL_97_WORKBOOK && format != FileFormat.TABBED_TEXT
                && format != FileFormat.TABBED_TEXT_VALUES_ONLY && format != FileFormat.UNICODE_TEXT
                && format != FileFormat.UNICODE_TEXT_VALUES_ONLY) {
            throw new SheetException((short) 45);
        }
        if (settings.getOptions().getOpenPassword() != null && settings.getOptions().getOpenPassword().length() > 0
                && !format.supportsPasswordProtection()) {
            throw new SheetException((short) 65);
        }
        if (settings.getOptions().getModifyPassword() != null
                && settings.getOptions().getModifyPassword().length() > 0) {
            if (!format.supportsPasswordProtection()) {
                throw new SheetException((short) 45);
            }
            // Strong encryption with a modify password is refused when the masked format-locale
            // bits equal one specific value.
            if (settings.getOptions().getDocumentEncryption().isStrongEncryption()
                    && (getGroup().getFormatLocale() & 0x3ff800) == 430080) {
                throw new SheetException((short) 45);
            }
        }
        FilePasswords previous = readResults;
        readResults = new FilePasswords(previous, true);
        readResults.fileType = format.getBiffCode();
        Sheet sheet = (Sheet) r;
        boolean result = false;
        // Recalculates first when automatic recalc or recalc-on-save is on, so saved results are
        // current.
        if (isAutoRecalc() || recalcOnSave) {
            checkRecalc(false);
        }
        // Spreadsheet formats return the writer's result; the text formats below return false.
        if (format.isExcelSpreadsheet()) {
            PivotCacheWriter writer = PivotCacheWriter.create(this, out, new WriteOptions(format.getBiffCode(),
                    settings.getCodePage(), settings.getOptions().getOpenPassword(),
                    settings.getOptions().getModifyPassword(),
                    settings.getOptions().getDocumentEncryption().getVersion()));
            boolean written = writer.write();
            writer.close();
            return written;
        }
        if (format != FileFormat.TABBED_TEXT && format != FileFormat.TABBED_TEXT_VALUES_ONLY) {
            if (format == FileFormat.UNICODE_TEXT || format == FileFormat.UNICODE_TEXT_VALUES_ONLY) {
                // A code page of 0 means 1200. Any code page other than 1200 or 1201 raises error
                // 2.
                int codePage = settings.getCodePage() != 0 ? settings.getCodePage() : 1200;
                if (codePage != 1200 && codePage != 1201) {
                    throw new SheetException((short) 2);
                }
                sheet.writeTabbedText(0, 0, 1073741823, 32767, format == FileFormat.UNICODE_TEXT_VALUES_ONLY, out,
                        null, (short) codePage);
            }
        } else {
            // The sheet passed in is cast to Sheet and used only for these text formats. Rows up
            // to 1073741823 and columns up to 32767 are passed, and the values-only formats skip
            // formulas.
            sheet.writeTabbedText(0, 0, 1073741823, 32767, format == FileFormat.TABBED_TEXT_VALUES_ONLY, out, null,
                    (short) settings.getCodePage());
        }
        out.flush();
        return result;
    }

    /**
     * Same exception wrapping as readX, but nothing is released on failure.
     */
    public boolean writeX(WorkSheet r, SeekableOutput out, FileFormat format, WorkbookProtection settings)
    throws IOException, SheetException {
        try {
            return write(r, out, format, settings);
        } catch (IOException exc) {
            throw exc;
        } catch (SheetException exc) {
            throw exc;
        } catch (Error exc) {
            throw exc;
        } catch (RuntimeException exc) {
            throw exc;
        } catch (Exception exc) {
            IOException wrapped = new IOException(exc.getMessage());
            wrapped.initCause(exc);
            throw wrapped;
        }
    }

    public void setDefinedName(Sheet scope, Sheet sheet, int row, int col, String name, String formula,
                               NumberFormatSettings settings) throws SheetException {
        setDefinedName(scope, sheet, row, col, name, formula, settings, false);
    }

    public void setDefinedName(Sheet scope, ResolvableFormula formula, String name, boolean replace, boolean flag1024)
    throws SheetException {
        storeDefinedName(scope, formula, name, flag1024 ? 1024 : 0, replace);
    }

    /**
     * Keeps an existing parameter's kind: if the current name is a parameter, its stripped flag
     * and type go into the new flags.
     */
    public void setDefinedName(Sheet scope, Sheet sheet, int row, int col, String name, String formula,
                               NumberFormatSettings settings, boolean replace) throws SheetException {
        boolean parameter = false;
        boolean stripped = false;
        short type = 0;
        DefinedName existing = findDefinedName(name, scope);
        if (existing != null) {
            parameter = existing.isParameter();
            if (parameter) {
                stripped = existing.isStripped();
                type = existing.getType();
            }
        }
        setDefinedName(scope, sheet, row, col, name, formula, settings,
                (short) ((parameter ? 512 : 0) | (stripped ? 256 : 0) | 0xf & type), replace);
    }

    public void setDefinedName(Sheet scope, Sheet sheet, int row, int col, String name, String formula,
                               NumberFormatSettings settings, short flags) throws SheetException {
        setDefinedName(scope, sheet, row, col, name, formula, settings, flags, false);
    }

    /**
     * makeHidden maps to 0x200 and functionFlag to 0x100, the bits storeDefinedName stores as
     * m_bParameter and m_bStripped; the low four bits of autoFileNeeded become the type.
     */
    public void setDefinedName(Sheet scope, Sheet sheet, int row, int col, String name, String formula,
                               NumberFormatSettings settings, boolean makeHidden, boolean functionFlag,
                               short autoFileNeeded, boolean flag1024) throws SheetException {
        setDefinedName(scope, sheet, row, col, name, formula, settings,
                (short) ((makeHidden ? 512 : 0) | (functionFlag ? 256 : 0) | (flag1024 ? 1024 : 0)
                        | 0xf & autoFileNeeded), false);
    }

    /**
     * For parameter names (0x200), the value is first rewritten to match its type, raising error
     * 73 for bad values and 72 for an unknown type; a null value stays null. The text is then
     * parsed by the calc engine and stored.
     */
    public void setDefinedName(Sheet scope, Sheet sheet, int row, int col, String name, String formula,
                               NumberFormatSettings settings, short flags, boolean replace) throws SheetException {
        short type = (short) (flags & 0xf);
        // parameter values are normalized to their type first
        if ((flags & 0x200) != 0) {
            if (formula != null) {
                StringParser parser = null;
                // Types 3 and 5 accept a decimal number, quoted or not, read with the locale's
                // separators and written back; " 1.50 " becomes "1.5" in a dot locale.
                if (type == 3 || type == 5) {
                    String value = formula.trim();
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    parser = group.getStringParser(value);
                    if (!parser.clipDouble(settings.m_ctThousandsSeparator, settings.m_ctDecimalSeparator) || !parser.atEnd()) {
                        throwSXException((short) 73);
                    }
                    MutableText text = new MutableText();
                    group.append(parser.m_nDouble, text, settings.m_ctDecimalSeparator);
                    formula = text.toString();
                }
                // Type 2 takes a whole number: "\"42\"" becomes "42", and "4x" fails with error
                // 73.
                if (type == 2) {
                    String value = formula.trim();
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    parser = group.getStringParser(value);
                    if (!parser.clipInt() || !parser.atEnd()) {
                        throwSXException((short) 73);
                    }
                    formula = Integer.toString(parser.m_nInt);
                }
                // Type 4 tries date/time text first, then a plain number that must be a valid date
                // serial, and stores the serial number as text.
                if (type == 4) {
                    String value = formula.trim();
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    parser = group.getStringParser(value);
                    ExcelDateTime dateTime = new ExcelDateTime();
                    boolean serial = false;
                    if (!dateTime.stringToDateTime(group, parser, null,
                            group.getExtendedLocaleInfo(settings.m_lcidFormat, settings.m_lcidUI))) {
                        StringParser numberParser = group.getStringParser(formula);
                        if (!numberParser.clipDouble(settings.m_ctThousandsSeparator, settings.m_ctDecimalSeparator)
                                || !numberParser.atEnd() || !ExcelDateTime.isValidDate(numberParser.m_nDouble)) {
                            throwSXException((short) 73);
                        }
                        dateTime.m_nNumber = numberParser.m_nDouble;
                        serial = true;
                        group.release(numberParser);
                    }
                    if (!serial && !dateTime.dateTimeToNumber()) {
                        throwSXException((short) 73);
                    }
                    MutableText text = new MutableText();
                    group.append(dateTime.m_nNumber, text, settings.m_ctDecimalSeparator);
                    formula = text.toString();
                }
                // Type 1 wraps unquoted text in quotes, so abc becomes "abc"; type 7 turns "0" or
                // "false" in any case into "0" and everything else, such as "yes", into "1".
                if (type == 1) {
                    if (!formula.startsWith("\"") || !formula.endsWith("\"")) {
                        formula = "\"" + formula + "\"";
                    }
                } else if (type == 7) {
                    String value = formula.trim();
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    formula = !value.equalsIgnoreCase("0") && !value.equalsIgnoreCase("false") ? "1" : "0";
                } else if (type != 2 && type != 3 && type != 4 && type != 5) {
                    throwSXException((short) 72);
                }
                if (parser != null) {
                    group.release(parser);
                }
            } else {
                formula = null;
            }
        }
        ResolvableFormula parsed = null;
        if (formula != null) {
            parsed = m_cache.getCalcEngine().parse(formula, this, sheet, row, col, 1085440, null, settings);
        }
        storeDefinedName(scope, parsed, name, flags, replace);
    }

    /**
     * An unscoped name with a sheet prefix takes that sheet as scope. A new name is appended to
     * the list; for an existing one, the old formula is kept to decide on a gc later.
     */
    private void storeDefinedName(Sheet scope, ResolvableFormula formula, String name, int flags, boolean replace)
    throws SheetException {
        boolean deleteName = false;
        if (scope == null) {
            StringParser parser = group.getStringParser();
            parser.init(name);
            int bang = parser.findChar((short) 33);
            group.release(parser);
            if (bang > 0 && (scope = findSheet(name.substring(0, bang))) != null) {
                name = name.substring(bang + 1);
            }
        }
        DefinedName definedName = findDefinedName(name, scope);
        ResolvableFormula previous = null;
        if (definedName == null) {
            definedName = new DefinedName(this);
            definedName.initName(name, true);
            definedName.m_sheet = scope;
            definedNames.add(definedName);
        } else {
            previous = definedName.m_formula;
        }
        if (formula == null) {
            definedName.m_formula = null;
        } else {
            definedName.setFormula(formula);
        }
        // When a scoped name shadows a global one of the same name and had no formula before,
        // references to the global name are fixed up.
        if (scope != null) {
            int globalIndex = findDefinedNameIndex(definedName.getName(), null);
            if (globalIndex >= 0 && previous == null) {
                getCalcEngine().fixupRefsTo(getDefinedName(globalIndex));
            }
        }
        // Flag bits stored: 0x200 parameter, 0x100 stripped, low four bits type, 0x1000 and 0x400
        // as their own flags.
        definedName.m_bParameter = (flags & 0x200) != 0;
        definedName.m_bStripped = (flags & 0x100) != 0;
        definedName.m_nParameterType = (short) (flags & 0xf);
        definedName.m_bFlag4096 = (flags & 0x1000) != 0;
        definedName.m_bFlag1024 = (flags & 0x400) != 0;
        if (deleteName) {
            deleteDefinedName(name);
        }
        invalidateSupBooks();
        invalidateOrder();
        if (previous != null && previous != definedName.m_formula) {
            scheduleGC();
        }
        modified(true);
    }

    void scheduleGC() {
        m_cache.scheduleGC();
    }

    /**
     * Relinks row and column info of every sheet, shrinks storage, then compacts indexes and runs
     * a gc.
     */
    void compactAll() {
        int i = 0;
        while (i < getSheetCount()) {
            Sheet sheet = sheets.get(i);
            sheet.m_rowInfo.relink();
            sheet.m_colInfo.relink();
            ++i;
        }
        shrink();
        gc(true, true);
    }

    /**
     * prepareFormats marks every style pending and finishFormats clears the marks, so calls come
     * in pairs.
     */
    void prepareFormats() {
        int k = getFormatCount();
        while (--k >= 0) {
            getFormat(k).markPending();
        }
    }

    void finishFormats() {
        int k = getFormatCount();
        while (--k >= 0) {
            getFormat(k).clearPending();
        }
    }

    void addFormulaSource(StepRecovery source) {
        if (stepRecoveries == null) {
            stepRecoveries = new Vector<>();
        }
        stepRecoveries.addElement(source);
    }

    void removeFormulaSource(StepRecovery source) {
        stepRecoveries.removeElement(source);
    }

    /**
     * With markUsed over all sheets, names without formula that are not parameters are flagged
     * unused and the rest used. Cache sheets, sheets, pivot caches and, if asked, recovery clients
     * are visited, then name and rule formulas are marked used.
     */
    public void visitAllFormulas(boolean markUsed, boolean updateRefs, Sheet sheet, boolean allSheets,
                                 boolean visitClients, boolean forceVisit, short sortMode)
    throws InterruptedException {
        if (allSheets) {
            if (markUsed) {
                for (int i = 0; i < getDefinedNameCount(); i++) {
                    DefinedName definedName = getDefinedName(i);
                    if (definedName.getFormula() == null && !definedName.isParameter()) {
                        definedName.setUnusedIndexFlag();
                    } else {
                        definedName.setUsedIndexFlag();
                    }
                }
            }
            int k = cacheSheets.getSize();
            while (--k >= 0) {
                getCacheSheet(k).getSheet().visitFormulas(markUsed, updateRefs, forceVisit, sortMode);
            }
            k = getSheetCount();
            while (--k >= 0) {
                sheets.get(k).visitFormulas(markUsed, updateRefs, forceVisit, sortMode);
            }
        } else if (sheet != null) {
            sheet.visitFormulas(markUsed, updateRefs, forceVisit, sortMode);
        }
        if (hasPivotGroup()) {
            getPivotGroupImpl().visitAllFormulas(markUsed, updateRefs, visitClients, forceVisit, sortMode);
        }
        if (visitClients && stepRecoveries != null) {
            int k = stepRecoveries.size();
            while (--k >= 0) {
                ((StepRecovery) stepRecoveries.elementAt(k)).visitAllFormulas(markUsed, updateRefs, forceVisit,
                        sortMode);
            }
        }
        if (sheet == null && markUsed) {
            int k = getDefinedNameCount();
            while (--k >= 0) {
                ResolvableFormula formula = getDefinedName(k).getFormula();
                if (formula != null) {
                    formula.setUsed();
                }
            }
            k = getValidationRuleCount();
            while (--k >= 0) {
                ResolvableFormula formula = getValidationRule(k).m_formula;
                if (formula != null) {
                    formula.setUsed();
                }
            }
        }
        // Outside tabbed text mode, a full visit drops unused names, and sort mode 1 sorts them
        // with the group's NameComparator; the new index is reset to identity in every case.
        if (!tabbedTextMode) {
            if (allSheets) {
                definedNames.compact(0);
            }
            if (sortMode == 1) {
                definedNames.sort(new NameComparator(group));
            }
        }
        definedNames.setNewIndexToIdentity();
    }

    /**
     * Order matters: formats are compacted before their fonts and rules are marked used, so only
     * surviving formats keep a font or rule alive. Fonts compact from 5 and styles from 21.
     */
    void compactIndexes() {
        viewInfos.pruneUnused();
        cacheSheets.prepareNewIndex(0);
        m_formats.prepareNewIndex(21);
        m_fonts.prepareNewIndex(5);
        m_validationRules.prepareNewIndex(0);
        if (hasPivotGroup()) {
            getPivotGroupImpl().prepareForCompact();
        }
        int i = getSheetCount();
        while (--i >= 0) {
            Sheet sheet = sheets.get(i);
            sheet.setUsed();
        }
        i = getCacheSheetCount();
        while (--i >= 0) {
            Sheet.CacheSheet cacheSheet = getCacheSheet(i);
            if (cacheSheet.isUsedIndexFlag()) {
                cacheSheet.getSheet().setUsed();
            }
        }
        for (i = 0; i < getFormatCount(); ++i) {
            CellFormat format = getFormat(i);
            if (format.isUsedIndexFlag()) {
                // Walks up baseFormat links while the base is unused and marks each one used, so
                // every base of a used format survives compacting.
                while ( ( format = format.baseFormat) != null && format.isUnusedIndexFlag()) {
                    format.setUsed();
                }
            }
        }
        cacheSheets.compact(0);

        if (m_formats.needsCompacting(21)) {
            m_formats.compact(21);

        }
        for (i = 0; i < getFormatCount(); ++i) {
            CellFormat format = getFormat(i);
            format.getFont().setUsed();
            format.getValidationRule().setUsedIndexFlag();
        }
        if (m_fonts.needsCompacting(5)) {

            m_fonts.compact(5);
        }
        m_validationRules.compact(0);
        if (hasPivotGroup()) {
            getPivotGroupImpl().compact();
        }

    }// compactIndexes

    /**
     * Copies the new view into every other registered view, through CopyOptions mapped between
     * books when the view belongs to another book, and then gives each sheet its matching sheet
     * view.
     */
    public void propagateViewInfo(WorkbookViewState newViewInfo) {
        Workbook book = newViewInfo.getBook();
        CopyOptions info = book != this ? new CopyOptions(this, book) : new CopyOptions();
        int k = viewInfos.getSize();
        while (--k >= 0) {
            WorkbookViewState oldViewInfo = viewInfos.infoAt(k);
            if (oldViewInfo == null || oldViewInfo == newViewInfo) continue;
            info.beginIteration();
            oldViewInfo.copy(newViewInfo, info);
            info.endIteration();
        }

        k = getSheetCount();
        while (--k >= 0) {
            Sheet sheet = getSheetImpl(k);
            sheet.copyViews(newViewInfo.getSheetViewInfo(k), info);
        }
    }

    /**
     * Does nothing for a new-instance strategy. A null subset copies the whole book; the drawing
     * subset copies only the palette and drawing groups. Sheets and the working file are copied in
     * every case, and a real copy ends by invalidating everything.
     */
    @Override
    protected void applyStrategy(ValueComparable xb, CopyContext xi, MethodStrategy xe) {
        if (xe.isNewInstance()) return;
        boolean copyBook = xi.getSubset() == null;
        boolean copyDrawing = copyBook || xi.getSubset() == DrawingGroup.COPY_SUBSET;
        tabbedTextMode |= xi.isUndoSave();
        Workbook source = (Workbook) xb;
        if (!(xi instanceof CopyOptions)) {
            xi = new CopyOptions(xi);
        }
        ((CopyOptions) xi).setBooks(this, source);
        final MethodStrategy.CopyMethod cm = xe.peculiar();
        if (copyBook) {
            cm.copy(source.m_relatedBooks, m_relatedBooks, xi);
            cm.copy(source.m_cache, m_cache, xi);
            cm.copy(source.group, group, xi);
            cm.copy(source.autoFiller, autoFiller, xi);
            cm.copy(source.groupClient, groupClient, xi);
        }

        xe.identity(xi).copy(source.viewInfos, viewInfos, xi);

        final MethodStrategy.CopyMethod m = xe.full();

        if (copyDrawing || copyBook) {
            // Undo-save copies clone the palette into this field; other copies copy into the
            // palette getPalette makes or returns.
            if (xi.isUndoSave()) {
                palette = (ExcelPalette) m.clone(source.getPalette(), palette, xi);
            } else {
                m.copy(source.getPalette(), getPalette(), xi);
            }
        }

        if (copyBook) {
            m.copy(source.m_fonts, m_fonts, xi);
            m.copy(source.m_valFormats, m_valFormats, xi);
            m.copy(source.m_validationRules, m_validationRules, xi);
            m.copy(source.m_formats, m_formats, xi);
            m.copy(source.definedNames, definedNames, xi);
        }
        if (copyDrawing) {
            m.copy(source.drawingHolder, this.drawingHolder, xi);
            m.copy(source.hfGroupHolder, this.hfGroupHolder, xi);
        }
        if (copyBook) {
            m.copy(source.pivotHolder, this.pivotHolder, xi);
        }

        m.copy(source.sheets, sheets, xi);
        workingFile = (ResourceLocator) m.assign(source.workingFile, workingFile, xi);

        if (copyBook) {

            m.copy(source.cacheSheets, cacheSheets, xi);

            protectedFlag = m.assign(source.protectedFlag, protectedFlag, xi);
            protectionFlags = m.assign(source.protectionFlags, protectionFlags, xi);

            name = m.assign(source.name, name, xi);
            codeName = m.assign(source.codeName, codeName, xi);

            this.excelTemplate = (ResourceLocator) m.assign(source.excelTemplate, excelTemplate, xi);

            m_nMaxChange = m.assign(source.m_nMaxChange, m_nMaxChange, xi);

            autoRecalc = m.assign(source.autoRecalc, autoRecalc, xi);
            m_bPrecisionAsDisplayed = m.assign(source.m_bPrecisionAsDisplayed, m_bPrecisionAsDisplayed, xi);
            recalcOnSave = m.assign(source.recalcOnSave, recalcOnSave, xi);
            m_bIteration = m.assign(source.m_bIteration, m_bIteration, xi);
            initialized = m.assign(source.initialized, initialized, xi);
            colWidthInTwips = m.assign(source.colWidthInTwips, colWidthInTwips, xi);
            m_nMaxIterations = m.assign(source.m_nMaxIterations, m_nMaxIterations, xi);

            flagO = m.assign(source.flagO, flagO, xi);
            flagP = m.assign(source.flagP, flagP, xi);
            flagQ = m.assign(source.flagQ, flagQ, xi);
            flagR = m.assign(source.flagR, flagR, xi);

            flagT = m.assign(source.flagT, flagT, xi);
            flagU = m.assign(source.flagU, flagU, xi);
            flagV = m.assign(source.flagV, flagV, xi);
            flagW = m.assign(source.flagW, flagW, xi);
            flagX = m.assign(source.flagX, flagX, xi);
        }

        super.applyStrategy(xb, xi, xe);

        xe.borrowed();
        if (xe.isCopy()) {
            invalidateAll();
            invalidateSupBooks();
        }

    }

    /**
     * Builds a new one-sheet book in the drawing's group, makes sheet 0 a copy of the drawing's
     * own sheet, and returns that book's drawing client.
     */
    public DrawingClient makeDrawingClipboardInstance(ShapeContainer dg, CopyContext xi) {
        Workbook bk2 = new Workbook(dg.m_dgg.getGroup());
        bk2.initBook();
        Sheet sh = bk2.sheets.get(0);
        sh.initCopy(Sheet.fromDrawingClient(dg.getClient()), xi);
        return bk2.groupClient;
    }

    public FormulaVisitor getUndoClient(PropertiesEdit edit) {
        return new FormulaVisitor(edit);
    }

    /**
     * The source is compacted first, so only used entries are copied; the headless view is then
     * copied and spread to the other views.
     */
    public void copy(Workbook source) throws SheetException {
        source.compactIndexes();
        CopyOptions options = new CopyOptions();
        options.setCopyEntireBook();
        copy(source, options);
        headlessViewInfo.copy(source.headlessViewInfo);
        propagateViewInfo(headlessViewInfo);
    }

    /**
     * The entry stays in the list. Its parameter and marked flags are always cleared, while
     * invalidation, reference fixup for scoped names and gc happen only if it had a formula.
     */
    public void deleteDefinedName(int i) throws SheetException {
        DefinedName definedName = getDefinedName(i);
        definedName.m_bParameter = false;
        definedName.m_bMarked = false;
        if (definedName.m_formula != null) {
            definedName.clearFormula();
            invalidateSupBooks();
            invalidateOrder();
            modified(true);
            if (definedName.m_sheet != null) {
                getCalcEngine().fixupRefsTo(definedName);
            }
            scheduleGC();
        }
    }

    public void insertSheets(int first, int count) throws SheetException {
        insertSheetsEx(first, count);
    }

    /**
     * Accepts a start from 0 to the sheet count, a count of at least one, a last index up to 32767
     * and a total up to 32768. Example: with 3 sheets, inserting 2 at 1 makes new sheets 1 and 2
     * and shifts the old 1 and 2 to 3 and 4.
     */
    public void insertSheetsEx(int first, int count) throws FormulaException {
        int last = first + count - 1;
        if (first >= 0 && first <= getSheetCount() && count >= 1 && last <= 32767
                && getSheetCount() + count <= 32768) {
            CalcEngine calcEngine = getCalcEngine();
            calcEngine.checkSupBooks();
            sheets.insert(first, count);
            for (int i = first; i <= last; i++) {
                Sheet sheet = createSheet(i);
                sheets.setObject(i, sheet);
            }
            // The insert depth is raised while the new sheets reset, so their notifications do not
            // cancel the clipboard marking.
            beginSheetInsert();
            for (int i = first; i <= last; i++) {
                ((Sheet) getSheet(i)).reset(true);
            }
            clearViewInfoFlags();
            calcEngine.fixupSheets(this, first, last, count);
            sheetsChanged(512);
            endSheetInsert();
            return;
        }
        throw new FormulaException(StringException.eGeneric);
    }

    /**
     * The selection must be contiguous. As many sheets as are selected go in before the active
     * sheet, and the active index is kept, so it now points at the first new sheet.
     */
    public void insertSheet(WorkbookView view) throws PasteError, StringException,
        ProtectionErrorTypes {
        WorkbookViewState viewInfo = WorkbookViewState.fromAPI(view);
        if (viewInfo.getBook() != this) {
            throwBadArgument();
        }
        checkProhibited(Integer.MIN_VALUE);
        if (!viewInfo.isSelectionContiguous()) {
            throw new PasteError(PasteError.eSheetsMustBeAdjacent);
        }
        try {
            int activeSheetIndex = viewInfo.getActiveSheetIndex();
            insertSheetsEx(activeSheetIndex, viewInfo.getSelectedSheetCount());
            viewInfo.setActiveSheet(activeSheetIndex);
        } catch (FormulaException exc) {
            throw new UncheckedSheetException(exc);
        }
    }

    public void copySheet(int index, WorkbookView view) throws StringException {
        WorkbookViewState viewInfo = WorkbookViewState.fromAPI(view);
        if (viewInfo.getBook() != this) {
            throwBadArgument();
        }
        if (index < 0 || index > 32767) {
            throwBadArgument();
        }
        int target = Math.min(index, getSheetCount());
        Sheet[] selected = new Sheet[viewInfo.countSelectedSheets()];
        int n = 0;
        for (int i = 0; i < getSheetCount(); i++) {
            if (viewInfo.isSheetSelected(i)) {
                selected[n++] = getSheetImpl(i);
            }
        }
        Sheet activeSheet = viewInfo.getActiveSheet();
        // Copies take consecutive places from the target on. Each copy becomes selected, the
        // original is deselected, and the active sheet moves to its copy; sheetIndex is read after
        // the insert, so it has the original's current number.
        for (int i = 0; i < selected.length; i++) {
            Sheet sheet = selected[i];
            int newIndex = target + i;
            copySheetTo(newIndex, sheet, false);
            viewInfo.setSheetSelected(newIndex, true);
            if (sheet == activeSheet) {
                viewInfo.setActiveSheet(newIndex);
            }
            viewInfo.setSheetSelected(sheet.sheetIndex, false, false);
        }
        getCalcEngine().checkSupBooks();
        // Maps each original's current number to its copy, so the engine can point copied
        // references at the copies.
        Sheet[] copies = new Sheet[getSheetCount()];
        for (int i = 0; i < selected.length; i++) {
            copies[selected[i].getSheetNumber()] = getSheetImpl(target + i);
        }
        getCalcEngine().fixupCopySheets(this, this, copies);
    }

    public void copySheet(int index, CellRange handle) throws StringException {
        CellRange3 range = CellRange3.fromAPI(handle);
        if (index < 0 || index > 32767) {
            throwBadArgument();
        }
        int target = Math.min(index, getSheetCount());
        Sheet[] sources = new Sheet[range.getSheetCount()];
        for (int i = 0; i < range.getSheetCount(); i++) {
            sources[i] = range.getSheet(i);
        }
        Sorting.sort(sources, CopyUtil.getSheetIndexComparator());
        for (int i = 0; i < sources.length; i++) {
            copySheetTo(target + i, sources[i], false);
        }
        getCalcEngine().checkSupBooks();
        // The sources may come from another book, so the map is sized by the first source's book.
        Sheet[] copies = new Sheet[sources[0].m_book.getSheetCount()];
        for (int i = 0; i < sources.length; i++) {
            copies[sources[i].getSheetNumber()] = getSheetImpl(target + i);
        }
        getCalcEngine().fixupCopySheets(sources[0].m_book, this, copies);
    }

    private Sheet copySheetTo(int index, Sheet source, boolean copyFlag) throws FormulaException {
        String name = source.getName();
        if (findSheet(name) != null) {
            // make a unique name of the form "Name (n)", shortened to fewer than 32 characters
            String baseName = name;
            // Example: "Data" gives "Data (2)", then "Data (3)" if that is taken; "Data (2)" gives
            // "Data (3)"; "Data(4)" keeps its form and gives "Data(5)".
            String separator = " (";
            String prefix = baseName;
            int number = 2;
            if (baseName.charAt(baseName.length() - 1) == ')') {
                int open = baseName.lastIndexOf('(');
                if (open > 0) {
                    String digits = baseName.substring(open + 1, baseName.length() - 1);
                    try {
                        int value = Integer.decode(digits);
                        // Only plain decimal counters count: "0x1F" decodes to 31, but "31"
                        // differs from the text, so it is treated as part of the name, as is "02".
                        if (Integer.toString(value).equals(digits)) {
                            if (open > 1 && baseName.charAt(open - 1) == ' ') {
                                prefix = baseName.substring(0, open - 1);
                            } else {
                                prefix = baseName.substring(0, open);
                                separator = "(";
                            }
                            number = value + 1;
                        }
                    } catch (Throwable exc) {
                    }
                }
            }
            search:
            while (true) {
                String suffix = Integer.toString(number++);
                while (true) {
                    name = prefix + separator + suffix + ')';
                    // A name of 32 or more characters loses one prefix character at a time until
                    // it fits; a clash then moves on to the next number with the shortened prefix.
                    if (name.length() < 32) {
                        if (findSheet(name) == null) {
                            break search;
                        }
                        break;
                    }
                    prefix = prefix.substring(0, prefix.length() - 1);
                }
            }
        }
        insertSheetsEx(index, 1);
        Sheet copy = sheets.get(index);
        try {
            copy.setName(name);
        } catch (Exception exc) {
            throw new UncheckedSheetException(exc);
        }
        copy.copyFromSheet(source, copyFlag);
        // The new sheet starts deselected in every view.
        for (int i = 0; i < viewInfos.getSize(); i++) {
            WorkbookViewState viewInfo = viewInfos.infoAt(i);
            if (viewInfo != null) {
                viewInfo.setSheetSelected(index, false, false);
            }
        }
        return copy;
    }

    public boolean isColWidthInTwips() {
        return colWidthInTwips;
    }

    public void setPaletteEntry(int i, int r, int g, int b) {
        getPalette().setRGB(i, r, g, b);
        invalidate(656);
    }

    @Override
    public void shrink() {
        for (int i = 0; i < getSheetCount(); i++) {
            sheets.get(i).shrink();
        }
        definedNames.shrink();
        cacheSheets.shrink();
        m_fonts.shrink();
        m_valFormats.shrink();
        m_validationRules.shrink();
        m_formats.shrink();
        super.shrink();
    }

    /**
     * The next transaction must exist. It is unlinked, and its group reference released, which may
     * make it leave its group.
     */
    public void transactDelete() {
        Workbook next = this.nextTransaction;
        this.nextTransaction = next.nextTransaction;
        next.nextTransaction = null;
        next.releaseGroupRef();
    }

    boolean isWorkbook() {
        return true;
    }

    /**
     * The first listener that returns a layout supplies it; null when none does.
     */
    public TextMeasurer getTextLayout() {
        TextMeasurer layout = null;
        for (int i = 0; i < bookListenerCount && (layout = bookListeners[i].createTextLayout()) == null; i++) {
        }
        return layout;
    }

    public CellFormat getDefaultFormat() {
        return m_formats.getScratch();
    }

    public Font getDefaultFont() {
        return getFont(0);
    }

    public NumberFormatSpec getDefaultValueFormat() {
        return getValueFormat(0);
    }

    public FormulaRecord getDefaultValidationRule() {
        return getValidationRule(0);
    }

    public void checkSheets(int first, int last) throws SheetException {
        if (first < 0 || last >= getSheetCount() || first > last) {
            throwBadArgument();
        }
    }

    /**
     * The base is measured once: the width of '0' at size 100, or the font height times 0.035.
     * Example with base 7 and 96 dpi: direct 2560 gives 1050, and the other way 100 gives 244.
     */
    public int convertColWidth(int width, boolean direct) {
        if (cachedColWidthBase == -1) {
            Font defaultFont = getDefaultFont();
            TextMeasurer textLayout = getTextLayout();
            if (textLayout != null) {
                textLayout.setFont(defaultFont, getGroup(), 100);
                cachedColWidthBase = textLayout.width('0');
                textLayout.releaseFont();
            } else {
                cachedColWidthBase = (int) (defaultFont.getHeight() * 0.035 + 0.5);
            }
        }
        return direct ? (int) (cachedColWidthBase / 256.0 / (getScreenResolutionY() / 1440.0) * width + 0.5)
                : (int) (getScreenResolutionY() / 1440.0 / (cachedColWidthBase / 256.0) * width + 0.5);
    }

    int getScreenResolutionX() {
        return Preferences.getPreferences(getGroup()).getScreenResolutionX();
    }

    int getScreenResolutionY() {
        return Preferences.getPreferences(getGroup()).getScreenResolutionY();
    }

    public void setHyperlinkBase(String base) {
        hyperlinkBase = base != null && base.length() > 0 ? base : null;
    }

    public String getHyperlinkBase() {
        return hyperlinkBase;
    }

    void beginSheetInsert() {
        sheetInsertDepth++;
    }

    void endSheetInsert() {
        sheetInsertDepth--;
    }

    public boolean contains(Sheet sheet) {
        int k = getSheetCount();
        while (--k >= 0) {
            if (sheets.get(k) == sheet) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(DefinedName definedName) {
        int k = getDefinedNameCount();
        while (--k >= 0) {
            if (definedNames.getObject(k) == definedName) {
                return true;
            }
        }
        return false;
    }

    /**
     * The hash comes from the password's bytes in the book's code page; an empty password hashes
     * to 0. A password-protected book only accepts the matching password, even to unprotect, and
     * unprotecting keeps the old flags.
     */
    public void setProtection(boolean makeProtected, String password, int protectionFlags)
    throws ProtectionErrorTypes, FormulaException {
        short passwordHash = 0;
        if (password != null && password.length() > 0) {
            CodePage encoding = LocaleUtils.getTextConverter(getGroup());
            MutableText text = new MutableText(password);
            byte[] temp = new byte[2 * password.length()];
            int byteLength = encoding.fromUnicode(temp, text, 0, text.m_nLength);
            passwordHash = PasswordCrypto.encryptPassword(temp, byteLength, false);
        }
        if (protectedFlag && this.passwordHash != 0 && this.passwordHash != passwordHash) {
            throw new ProtectionErrorTypes(ProtectionErrorTypes.eInvalidPassword);
        }
        this.protectedFlag = makeProtected;
        if (this.protectedFlag) {
            if ((protectionFlags & 0x3fffffff) != 0) {
                throw new FormulaException(StringException.eGeneric);
            }

            this.protectionFlags = protectionFlags;
        }
        this.passwordHash = protectedFlag ? passwordHash : (short) 0;
        modified(true);
        invalidate(131072);
    }

    public boolean isProtected() {
        return protectedFlag;
    }

    public boolean isPasswordProtected() {
        return protectedFlag && passwordHash != 0;
    }

    public int getProtectionFlags() {
        return protectionFlags;
    }

    /*
     * Determine if the book's protection prohibits any of the scopes in the mask.
     */
    public boolean isProhibited(int scopeMask) {
        // An unprotected book prohibits nothing. Example: default flags Integer.MIN_VALUE against
        // the sign-bit mask give a non-zero result.
        int actualMask = 0;
        if (protectedFlag) {
            actualMask |= getProtectionFlags();
        }
        return (actualMask & scopeMask) != 0;
    }

    public void checkProhibited(int scopeMask) throws ProtectionErrorTypes {
        if (isProhibited(scopeMask)) {
            throw new ProtectionErrorTypes(ProtectionErrorTypes.eBookIsProtected);
        }
    }

    boolean isTabbedTextMode() {
        return tabbedTextMode;
    }

    /**
     * A new view starts as a copy of the headless view and takes a free slot in the view array.
     */
    public WorkbookViewState createBookViewInfo(final BookListener listener) {
        WorkbookViewState result = new WorkbookViewState(this, listener);
        if (headlessViewInfo != null) {
            result.copy(headlessViewInfo);
        }
        return viewInfos.addInfo(result);
    }

    int getViewInfoCount() {
        return viewInfos.getSize();
    }

    WorkbookViewState getViewInfo(int i) {
        return viewInfos.infoAt(i);
    }

    SheetViewState getSheetViewInfo(WorkbookViewState viewInfo, int i) {
        return getSheetImpl(i).getViewInfo(viewInfo);
    }

    /**
     * Each live view picks a valid active sheet again after sheets change or are hidden.
     */
    void clearViewInfoFlags() {
        int k = viewInfos.getSize();
        while (--k >= 0) {
            WorkbookViewState viewInfo = viewInfos.infoAt(k);
            if (viewInfo == null) continue;
            viewInfo.normalizeActiveSheet();
        }
    }

    /**
     * Hands out 0, 1, 2 and so on, one per call.
     */
    int nextElementId() {
        return elementCounter++;
    }

    UndoableSource getUndoableSource() {
        return groupClient;
    }

    /**
     * Creates the pivot group on first use; getPivotCacheCount reports 0 without creating it.
     */
    public SheetCache makePivotCache() {
        return getPivotGroupImpl().addCache();
    }

    public SheetCache getPivotCache(int index) {
        return getPivotGroupImpl().getRWPivotCache(index);
    }

    public void removePivotCache(SheetCache cache) {
        getPivotGroupImpl().remove(cache);
    }

    public int getPivotCacheCount() {
        return hasPivotGroup() ? getPivotGroupImpl().getCacheCount() : 0;
    }

    public void setMacroZipItem(StyleReader.ZipArchiveItem macroZipItem)
    {
        this.macroZipItem = macroZipItem;
    }

    public StyleReader.ZipArchiveItem getMacroZipItem()
    {
        return macroZipItem;
    }

    public void setThemeContent(String themeContent)
    {
        this.themeContent = themeContent;
    }

    public String getThemeContent()
    {
        return themeContent;
    }

    public void setCustomWorkbookViews(String customWorkbookViews)
    {
        this.customWorkbookViews = customWorkbookViews;
    }

    public String getCustomWorkbookViews() {
        return customWorkbookViews;
    }

    public void setConnectionTarget(String connectionTarget)
    {
        this.connectionTarget = connectionTarget;
    }

    public String getConnectionTarget()
    {
        return connectionTarget;
    }

    public ArrayList getPreserveRelTarget()
    {
        if (preserveRelTargets == null)
        {
            preserveRelTargets = new ArrayList<>();
        }
        return preserveRelTargets;
    }

    public FileVersion getFileVersion()
    {
        if (fileVersion == null)
        {
            fileVersion = new FileVersion();
        }
        return fileVersion;
    }

    public BuiltInDocProperties getBuiltInDocumentProperties()
    {
        if (builtInDocProps == null)
        {
            builtInDocProps = new BuiltInDocProperties();
        }
        return builtInDocProps;
    }

    public CustomDocProperties getCustomDocumentProperties()
    {
        if (customDocProps == null)
        {
            customDocProps = new CustomDocProperties();
        }
        return customDocProps;
    }

    /**
     * Plain holder of version strings; getFileVersion creates one on first use.
     */
    public class FileVersion
    {
        public String BuildVersion = "4506";
        public String CodeName;
        public String LastEdited = "4";
        public String LowestEdited = "4";
    }

    /**
     * Keeps a typed view of the element array through setElements. add is disabled, so entries
     * only come in through addInfo, which numbers them by slot.
     */
    private class BookViewInfoArray extends ObjectArray2 {
        private WorkbookViewState[] infos;

        /**
         * Frees the slots of views no longer used after releasing their sheets; nothing is pruned
         * in tabbed text mode.
         */
        void pruneUnused() {
            if (tabbedTextMode) return;
            int k = getSize();
            while (--k >= 0) {
                WorkbookViewState viewInfo = infoAt(k);
                if (viewInfo == null) continue;
                if (viewInfo.isUsed()) continue;
                viewInfo.releaseSheets();
                setObject(k, null);
            }
        }// pruneUnused

        @Override
        public int add(Object obj) {
            throw new UnsupportedOperationException();
        }

        /**
         * Prunes first, then reuses the highest empty slot, else appends. Example: slots
         * [headless, null, view] put the new view in slot 1. The slot becomes its serial number.
         */
        WorkbookViewState addInfo(WorkbookViewState info) {
            pruneUnused();
            int k = getSize();
            while (--k >= 0) {if (infoAt(k) == null) break;}
            if (k >= 0) {
                setObject(k, info);
            }else {
                k = super.add(info);
            }
            info.setSerialNumber(k);
            return info;
        }

        @Override
        protected void setElements(Object[] a) {
            super.setElements(a);
            infos = (WorkbookViewState[]) a;
        }

        WorkbookViewState infoAt(int k) {
            return k < getSize() ? infos[k] : null;
        }

        /**
         * Registers the headless view first, which relies on that field being initialized before
         * this array.
         */
        BookViewInfoArray() {
            super(WorkbookViewState.class);
            headlessViewInfo.init();
            addInfo(headlessViewInfo);
        }

    } // class BookViewInfoArray

    /**
     * Forwards every drawing client call to the enclosing book; fromOuter returns another book's
     * own client when copies pair up the books.
     */
    private class GroupClientImpl extends DstCopyable.InnerAdapter implements DrawingClient,
        UndoableSource {

        @Override
        protected Object fromOuter(Object parent) { // parent is a Workbook
            return ((Workbook) parent).groupClient;
        }

        public UndoableSource getUndoableObject() {
            return this;
        }

        Workbook getOwner() {
            return Workbook.this;
        }

        public DrawingGroup getDrawingGroup() {
            return Workbook.this.getDrawingGroupImpl();
        }

        public SharedContext getGroup() {
            return Workbook.this.getGroup();
        }

        public ExcelPalette getPalette() {
            return Workbook.this.getPalette();
        }

        public DrawingClient makeDrawingClipboardInstance(ShapeContainer dg, CopyContext xi) {
            return Workbook.this.makeDrawingClipboardInstance(dg, xi);
        }

        public FormulaVisitor getUndoClient(PropertiesEdit edit) {
            return Workbook.this.getUndoClient(edit);
        }

        @Override
        public void dispose() {
            Workbook.this.dispose();
        }

        private GroupClientImpl() {
            super();
        }
    } // class GroupClientImpl

} // class Workbook
