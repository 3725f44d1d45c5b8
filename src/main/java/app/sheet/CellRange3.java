/*
 * Represents a spreadsheet selection of one or more rectangular areas repeated across one or more
 * sheets, and routes reads and edits of it either to its own default implementation or to
 * registered hook handles. Public callers use the inner API class, which takes the range lock,
 * checks arguments and forwards. Structural queries and changes go to the default Impl. Entries,
 * cell formats, setArea and setSheet go through the active implementation that checkHooks picks:
 * the plain Impl, an ExclusiveHookManager with one delegate and a fallback, or a SharedHookManager
 * feeding entries to several delegates. Impl forwards to the outer range's methods, which do the
 * real entry, filtering and tabbed-text work. A depth counter kept by
 * beginHookChange/endHookChange makes invalidate a no-op while it is nonzero, and endSheetRefresh
 * invalidates once the outermost refresh closes.
 */
package app.sheet;

import app.filter.AutoFilterManager;
import app.filter.FilterCollection;
import app.printing.UndoableEditList;
import app.richtext.FontRuns;
import app.richtext.RichText;
import data.streams.OutputStreamAdapter;
import data.streams.RefCountedFile;
import data.streams.SeekableOutput;
import pivot.PivotSelection;
import pivot.PivotSelectionApi;
import sheet.core.CopyContext;
import sheet.core.DstCopyable;
import sheet.core.GenericNumberType;
import sheet.core.MutableText;
import sheet.core.NumberFormatSettings;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.StringException;
import sheet.core.ValueComparable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;

public class CellRange3 extends RangeBase implements TypedReference
{
    /**
     * Scratch text shared by Impl.getEntry and Impl.setEntry(String); each of those calls
     * overwrites its contents. Being transient, it is left out of Java serialization.
     */
    private final transient MutableText entryBuffer = new MutableText();
    /**
     * Created by createHookSet during construction and also registered in hooks by initHooks, so
     * every range starts with this handle in its hook list.
     */
    private PivotSelection pivotSelection;
    /**
     * Both dispatch managers are created once per range and reused. checkHooks only clears and
     * refills their delegates, which is why activeImpl can be compared against them by identity.
     */
    private final ExclusiveHookManager exclusiveHooks = new ExclusiveHookManager();
    private final SharedHookManager sharedHooks = new SharedHookManager();
    /**
     * Starts true, so the first call to getActiveImpl or getPivotRangeRange runs a full
     * checkHooks. invalidate and resetHooks set it again, and checkHooks clears it.
     */
    private boolean needsHookCheck = true;
    /**
     * Set by setNeedsHooked and consumed by checkNeedsHooked, which then asks the controlling hook
     * to update its range.
     */
    private boolean ssRangeChanged = false;
    /**
     * Both implementations are created lazily by getDefaultImpl and getRangeAPI. sharedCopy copies
     * into them only when the source range had already created its own.
     */
    private Impl defaultImpl;
    private API rangeApi;
    /**
     * Serves as the listener for undo region edits and as the BookListener passed to each sheet's
     * enter call. setInfo and clearInfo change it together with undoList.
     */
    private SheetView view;
    /**
     * Non-null only when the list given to setInfo wanted undoable edits at that moment; a null
     * here is how wantsUndoableEdit answers false.
     */
    private UndoableEditList undoList;
    /**
     * Registered hook handles, in the order checkHooks visits them. Order matters, because only a
     * state-2 handle met before any other participating handle can become the exclusive one.
     */
    private final ObjectArray2 hooks = new ObjectArray2(SSRangeHandle.class);
    /**
     * Nesting depth of beginHookChange/endHookChange and the refresh brackets. While it is
     * nonzero, invalidate and checkNeedsHooked do nothing.
     */
    private int hookDepth;
    /**
     * Implementation chosen by the last checkHooks: the default Impl, exclusiveHooks or
     * sharedHooks. Read it through getActiveImpl so that a pending recheck runs first.
     */
    private FilterableSheet activeImpl;
    /**
     * When non-null, checkHooks makes this hook's API the only exclusive delegate and clears every
     * other handle. clearControllingHook unhooks it.
     */
    private SSRangeHandle controllingHook;
    // Cleared before an exclusive hook runs; while still false afterwards the default implementation is used as well.
    private boolean hookHandled;

    /**
     * Base constructor that the other public constructors chain to. It registers the pivot
     * selection hook before any sheet or area is added.
     */
    public CellRange3(SharedContext sharedcontext)
    {
        super(sharedcontext);
        initHooks();
    }

    /**
     * Takes the group from the sheet's book and adds the sheet inside a hook change, so any
     * invalidate reached during the add is ignored.
     */
    public CellRange3(Sheet sheet1)
    {
        this(sheet1.m_book.getGroup());
        beginHookChange();
        add(sheet1);
        endHookChange();
    }

    /**
     * Adds the given limits as the first area after the sheet, again inside a hook change.
     */
    public CellRange3(Sheet sheet1, CellRange2 celllimits)
    {
        this(sheet1);
        beginHookChange();
        add(celllimits);
        endHookChange();
    }

    /**
     * Copy constructor used by sharedNewInstance. initHooks gives the copy its own pivot
     * selection, and sharedCopy then fills it from the source's selection.
     */
    protected CellRange3(CellRange3 cellrange3, CopyContext copycontext)
    {
        super(cellrange3, copycontext);
        initHooks();
    }

    protected ResettableCopyable sharedNewInstance(CopyContext copycontext)
    {
        return new CellRange3(this, copycontext);
    }

    /**
     * Copies the source range's state into this one inside a hook change. Any invalidate reached
     * while fields are half copied, including during super.sharedCopy, therefore cannot drop the
     * controlling hook or reset needsHookCheck. The view, undo list, active implementation and
     * controlling hook go through CopyUtil.getDstCopy with the same context; the source references
     * are not stored directly.
     */
    protected void sharedCopy(ValueComparable valuecomparable, CopyContext copycontext)
    {
        beginHookChange();
        CellRange3 cellrange3 = (CellRange3) valuecomparable;
        // getDefaultImpl and getRangeAPI create this range's implementations if needed, so the
        // source's state lands in objects owned by this range.
        if(cellrange3.defaultImpl != null)
            cellrange3.defaultImpl.setDstCopy(getDefaultImpl(), copycontext);
        if(cellrange3.rangeApi != null)
            cellrange3.rangeApi.setDstCopy(getRangeAPI(), copycontext);
        pivotSelection.copy(cellrange3.pivotSelection, copycontext);
        exclusiveHooks.copy(cellrange3.exclusiveHooks, copycontext);
        sharedHooks.copy(cellrange3.sharedHooks, copycontext);
        needsHookCheck = cellrange3.needsHookCheck;
        ssRangeChanged = cellrange3.ssRangeChanged;
        super.sharedCopy(valuecomparable, copycontext);
        view = (SheetView) CopyUtil.getDstCopy(cellrange3.view, copycontext);
        undoList = (UndoableEditList) CopyUtil.getDstCopy(cellrange3.undoList, copycontext);
        hooks.shallowCopy(cellrange3.hooks, copycontext);
        activeImpl = (FilterableSheet) CopyUtil.getDstCopy(cellrange3.activeImpl, copycontext);
        controllingHook = (SSRangeHandle) CopyUtil.getDstCopy(cellrange3.controllingHook, copycontext);
        endHookChange();
    }

    /**
     * Drops any controlling hook and marks the hook choice stale, but only outside a hook change.
     * Calls made while hookDepth is nonzero are ignored; endSheetRefresh catches up by
     * invalidating at depth zero.
     */
    protected void invalidate()
    {
        if(!isHookChanging())
        {
            clearControllingHook();
            needsHookCheck = true;
        }
    }

    /**
     * True if any area holds the cell. Sheets are not considered, so the answer is the same for
     * every sheet in the range; an empty range returns false.
     */
    public boolean contains(int row, int col)
    {
        for(int area = 0; area < getAreaCount(); area++)
            if(getAreaConst(area).contains(row, col))
                return true;

        return false;
    }

    /**
     * Compares sheets by identity, scanning from the last one down.
     */
    public boolean contains(Sheet sheet1)
    {
        for(int i = getSheetCount(); i-- > 0;)
            if(getSheet(i) == sheet1)
                return true;

        return false;
    }

    /**
     * Each call builds a new RangeFormat over this range. The row/col overload below also passes
     * the cell position.
     */
    public RangeFormat getCellFormat()
        throws SheetException
    {
        return new RangeFormat(this);
    }

    public RangeFormat getCellFormat(int row, int col)
        throws SheetException
    {
        return new RangeFormat(this, row, col);
    }

    /**
     * Smallest first column over all areas. The scan starts from 32767, so a range with no areas
     * returns 32767; for areas spanning columns 3..5 and 1..2 the result is 1.
     */
    public int getCol1()
    {
        int col1 = 32767;
        for(int area = getAreaCount(); area-- > 0;)
        {
            CellArea cellarea = getAreaConst(area);
            if(cellarea.getCol1() < col1)
                col1 = cellarea.getCol1();
        }

        return col1;
    }

    /**
     * Largest last column, starting from 0, so no areas gives 0; with columns 3..5 and 1..2 it
     * gives 5. With getCol1, getRow1 and getRow2 it forms the bounding box that advancedFilter and
     * writeTo use. For disjoint areas that box also covers cells outside every area.
     */
    public int getCol2()
    {
        int col2 = 0;
        for(int area = getAreaCount(); area-- > 0;)
        {
            CellArea cellarea = getAreaConst(area);
            if(cellarea.getCol2() > col2)
                col2 = cellarea.getCol2();
        }

        return col2;
    }

    /**
     * Scans from the last area down, so when areas overlap the highest index holding the cell
     * wins; -1 means no area holds it.
     */
    public int getContainingArea(int row, int col)
    {
        for(int area = getAreaCount(); area-- > 0;)
            if(getAreaConst(area).contains(row, col))
                return area;

        return -1;
    }

    /**
     * Reads only the top-left cell of area 0 on the first sheet. Other cells, areas and sheets are
     * ignored.
     */
    public void getEntry(MutableText mutabletext)
    {
        CellArea cellarea = getAreaConst(0);
        getSheet(0).getCellText(cellarea.getRow1(), cellarea.getCol1(), true, mutabletext);
    }

    /**
     * Smallest first row over all areas, starting from 1073741823, so a range with no areas
     * returns that start value.
     */
    public int getRow1()
    {
        int row1 = 1073741823;
        for(int area = getAreaCount(); area-- > 0;)
        {
            CellArea cellarea = getAreaConst(area);
            if(cellarea.getRow1() < row1)
                row1 = cellarea.getRow1();
        }

        return row1;
    }

    /**
     * Largest last row over all areas, starting from 0, so no areas gives 0.
     */
    public int getRow2()
    {
        int row2 = 0;
        for(int area = getAreaCount(); area-- > 0;)
        {
            CellArea cellarea = getAreaConst(area);
            if(cellarea.getRow2() > row2)
                row2 = cellarea.getRow2();
        }

        return row2;
    }

    /**
     * True as soon as any sheet is protected, not only the first; Impl.isSheetProtected reports
     * this.
     */
    boolean hasProtectedSheet()
    {
        for(int i = 0; i < getSheetCount(); i++)
            if(getSheet(i).isProtected())
                return true;

        return false;
    }

    /**
     * RangeFormat applies itself to this range, so the formatting work lives in
     * RangeFormat.setCellFormats.
     */
    public void setCellFormat(RangeFormat format)
        throws ProtectionErrorTypes, ProtectionException, PasteError, SheetException
    {
        format.setCellFormats(this);
    }

    public int setEntry(MutableText mutabletext)
        throws PasteError, SheetException
    {
        // Passes no font runs, so the text is entered as it is, without RichText wrapping.
        return setEntry(mutabletext, null);
    }

    /**
     * Writes one entry into the top-left cell of area 0 on every sheet and ORs together the flags
     * each sheet's enter returns. The undo edit is opened before any change and fired only after
     * every sheet has succeeded. On PasteError or SheetException it is discarded with die and the
     * exception propagates, so no partial undo record is posted. When undo is off, editaction is
     * null and neither step runs.
     */
    public int setEntry(MutableText mutabletext, FontRuns fontruns)
        throws PasteError, SheetException
    {
        EditAction editaction = getRegionEdit(1073741915);
        int result = 0;
        try
        {
            NumberFormatSettings numberformatsettings = getGroup().getBasicLocaleInfo();
            CellArea cellarea = getAreaConst(0);
            int row = cellarea.getRow1();
            int col = cellarea.getCol1();
            // The lock check covers only that single cell. Flag value 11 keeps its nonzero low
            // bits after the mask in checkLocked, so the per-sheet checks always run here.
            checkLocked(row, col, row, col, (short)11);
            // Each font is replaced in place by the result of newFont on the first sheet's
            // workbook, so the caller's FontRuns object is modified. The text is then wrapped as
            // RichText carrying those runs.
            if(fontruns != null)
            {
                for(int fontIndex = 0; fontIndex < fontruns.getNumFonts(); fontIndex++)
                    fontruns.setFont(fontIndex, ((Workbook) getSheet(0).getBook()).newFont(fontruns.getFont(fontIndex)));

                mutabletext = new RichText(mutabletext, fontruns);
            }
            // Every sheet gets the same text and the results are ORed; for example, results 1 and
            // 2 from two sheets combine to 3.
            for(int sheetIndex = 0; sheetIndex < getSheetCount(); sheetIndex++)
                result |= getSheet(sheetIndex).enter(getBookListener(), numberformatsettings, row, col, mutabletext);

        }
        catch(PasteError pasteerror)
        {
            if(editaction != null)
            {
                editaction.die();
                editaction = null;
            }
            throw pasteerror;
        }
        catch(SheetException sheetexception)
        {
            if(editaction != null)
            {
                editaction.die();
                editaction = null;
            }
            throw sheetexception;
        }
        if(editaction != null)
            fireUndoableEdit(editaction);
        return result;
    }

    /**
     * Runs an advanced filter over the bounding box of this range, which must be one area on one
     * sheet. The box becomes a formula through the workbook's calc engine. extract receives the
     * two booleans in the order flag1, flag, the opposite of this method's parameter order.
     */
    public void advancedFilter(ResolvableFormula resolvable, boolean flag, boolean flag1, ResolvableFormula resolvable1)
        throws PasteError, SheetException
    {
        if(getSheetCount() > 1)
            throw new PasteError(PasteError.eNoMultipleSheets);
        if(getAreaCount() > 1)
            throw new PasteError(PasteError.eOnlyOneArea);
        Sheet sheet1 = getSheet(0);
        AutoFilterManager autofiltermanager = sheet1.getDataFilter();
        CellRange2 celllimits = new CellRange2();
        celllimits.set(getRow1(), getCol1(), getRow2(), getCol2());
        Workbook workbook = (Workbook) sheet1.getBook();
        autofiltermanager.extract(workbook.getCalcEngine().areaToFormula(sheet1, workbook, celllimits), resolvable, resolvable1, flag1, flag);
    }

    /**
     * Starts an auto filter on the single area of the single sheet and returns the filter
     * manager's API. A single selected cell is first widened by growRange, and the call fails when
     * the widened region is all empty. A larger area must instead intersect the sheet's active
     * range. Any existing auto filter on the sheet is stopped before the new one starts.
     */
    public FilterCollection autoFilter()
        throws SheetException
    {
        if(getSheetCount() > 1)
            throw new PasteError(PasteError.eNoMultipleSheets);
        if(getAreaCount() > 1)
            throw new PasteError(PasteError.eOnlyOneArea);
        Sheet sheet1 = getSheet(0);
        AutoFilterManager autofiltermanager = sheet1.getDataFilter();
        CellRange2 celllimits = new CellRange2();
        getArea(0, celllimits);
        if(celllimits.isSingleCell())
        {
            sheet1.growRange(celllimits, 0);
            if(sheet1.allCellsInRangeAreEmpty(celllimits))
                throw new PasteError();
        } else
        {
            CellRange2 celllimits1 = new CellRange2();
            sheet1.getActiveRange(celllimits1);
            if(!celllimits.intersect(celllimits1))
                throw new PasteError();
        }
        // Checked after growing or intersecting, so the limit applies to the final region's column
        // count.
        if(celllimits.getNrCols() > 32767)
            throw new PasteError();
        FilterCollection filtercollection = sheet1.getAutoFilter();
        if(filtercollection != null)
            filtercollection.stop();
        autofiltermanager.startAutoFilter(celllimits);
        return autofiltermanager.getAPI();
    }

    /**
     * Always throws and never returns. SheetException, IOException and unchecked throwables are
     * rethrown as they are, and any other checked exception is wrapped in
     * UndeclaredThrowableException.
     */
    private UndeclaredThrowableException rethrow(Throwable throwable)
        throws SheetException, IOException
    {
        if(throwable instanceof SheetException)
            throw (SheetException)throwable;
        if(throwable instanceof IOException)
            throw (IOException)throwable;
        if(throwable instanceof RuntimeException)
            throw (RuntimeException)throwable;
        if(throwable instanceof Error)
            throw (Error)throwable;
        else
            throw new UndeclaredThrowableException(throwable);
    }

    /**
     * Exports the bounding box of this range from every sheet, in turn, as tabbed text to the
     * output. Callers must pass a legacy compatible format; API.checkWritable enforces this before
     * the assertion here.
     */
    void writeTo(SeekableOutput seekableoutput, FileFormat documenttype)
        throws SheetException, IOException
    {
        assert documenttype.isLegacyCompatible();
        try
        {
            int codePage = getSheet(0).getBook().getDocument().getDocumentSaveOptions().getCodePage();
            // For write-protected formats only code pages 1200 and 1201 are accepted. 0 is taken
            // as 1200, and any other value raises StringException, which leaves through rethrow
            // like every exception in this block.
            if(documenttype.isWriteProtected())
                if(codePage == 0)
                    codePage = 1200;
                else
                if(codePage != 1200 && codePage != 1201)
                    throw new StringException();
            // Each sheet writes the same row and column limits. The boolean argument is true for
            // every non-template format, and the code page is narrowed to short.
            for(int sheetIndex = 0; sheetIndex < getSheetCount(); sheetIndex++)
                getSheet(sheetIndex).writeTabbedText(getRow1(), getCol1(), getRow2(), getCol2(), !documenttype.isTemplate(), seekableoutput, null, (short)codePage);

        }
        catch(Exception exception)
        {
            rethrow(exception);
        }
    }

    /**
     * Clears bit 0x20 when the range spans a single sheet, then checks each sheet only if any of
     * the low twelve bits remain. For example, flags 0x20 alone skip the check with one sheet but
     * run it with two, while 11 is checked either way.
     */
    public void checkLocked(int row1, int col1, int row2, int col2, short flags)
        throws ProtectionErrorTypes, ProtectionException, SheetEditException
    {
        if(getSheetCount() == 1)
            flags &= 0xffdf;
        if((flags & 0xfff) != 0)
        {
            for(int sheetIndex = 0; sheetIndex < getSheetCount(); sheetIndex++)
                getSheet(sheetIndex).checkLocked(row1, col1, row2, col2, flags);

        }
    }

    /**
     * Checks each area's own limits in turn, so the first locked area stops the loop with its
     * exception.
     */
    public void checkLocked(short flags)
        throws ProtectionErrorTypes, ProtectionException, SheetEditException
    {
        for(int area = 0; area < getAreaCount(); area++)
        {
            CellArea cellarea = getAreaConst(area);
            checkLocked(cellarea.getRow1(), cellarea.getCol1(), cellarea.getRow2(), cellarea.getCol2(), flags);
        }
    }

    /**
     * Forgets both the view and the undo list, so later edits run without undo recording or a book
     * listener.
     */
    public void clearInfo()
    {
        undoList = null;
        view = null;
    }

    /**
     * Keeps the undo list only if it asks for edits at this moment. A list that starts wanting
     * edits later is not picked up until setInfo is called again.
     */
    public final void setInfo(UndoableEditList undoableeditlist, SheetView sheetview)
    {
        undoList = undoableeditlist != null && undoableeditlist.wantsUndoableEdit() ? undoableeditlist : null;
        view = sheetview;
    }

    BookListener getBookListener()
    {
        return view;
    }

    public final boolean wantsUndoableEdit()
    {
        return undoList != null;
    }

    /**
     * Returns null whenever undo is off, which lets setEntry skip both die and fireUndoableEdit.
     * The id is passed through unchanged.
     */
    public final EditAction getRegionEdit(int id)
    {
        return wantsUndoableEdit() ? EditAction.getRegionEdit(view, id) : null;
    }

    /**
     * Receives a non-null edit only from callers that got it from getRegionEdit, which returns one
     * only while undoList is set.
     */
    public final void fireUndoableEdit(EditAction editaction)
    {
        if(editaction != null)
            undoList.fireUndoableEdit(editaction);
    }

    public void addHook(SSRangeHandle ssrangehandle)
    {
        hooks.add(ssrangehandle);
    }

    /**
     * Called from both constructors. Because createHookSet is overridable, a subclass override
     * runs before the subclass's own fields are initialized.
     */
    private void initHooks()
    {
        addHook(setHookSet(createHookSet()));
    }

    protected PivotSelection createHookSet()
    {
        return new PivotSelection(this);
    }

    /**
     * Returns its argument so initHooks can store and register the selection in one expression.
     */
    protected PivotSelection setHookSet(PivotSelection pivotselection)
    {
        pivotSelection = pivotselection;
        return pivotselection;
    }

    /**
     * Runs checkHooks first, so any pending change in hook state is applied before the selection
     * is handed out.
     */
    public PivotSelection getPivotRangeRange()
    {
        checkHooks();
        return pivotSelection;
    }

    // Rebuilds the active implementation from the registered hooks: a controlling hook wins outright,
    // otherwise the first replacing hook (state 2) becomes exclusive and any other non-zero state is shared.
    public final void checkHooks()
    {
        // Does nothing until something marks the choice stale, so repeated calls from API methods
        // are cheap. Each rebuild starts from the default Impl with both managers emptied, so no
        // delegate from an earlier choice survives.
        if(needsHookCheck)
        {
            activeImpl = getDefaultImpl();
            getExclusiveHooks().clearDelegate();
            getSharedHooks().clearDelegates();
            // With a controlling hook, no handle is asked for its state: the controlling hook's
            // API becomes the only delegate and every other handle is cleared.
            if(controllingHook != null)
            {
                ExclusiveHookManager exclusivehookmanager = getExclusiveHooks();
                exclusivehookmanager.setDelegate(controllingHook.getSSRangeAPI());
                activeImpl = exclusivehookmanager;
                for(int i = 0; i < hooks.getSize(); i++)
                {
                    SSRangeHandle ssrangehandle = (SSRangeHandle) hooks.getObject(i);
                    if(ssrangehandle != controllingHook)
                        ssrangehandle.clear();
                }

            } else
            {
                for(int j = 0; j < hooks.getSize(); j++)
                {
                    SSRangeHandle handle = (SSRangeHandle) hooks.getObject(j);
                    // State 0 leaves the handle out and clears it. Any nonzero state puts the
                    // handle into dispatch, after which it is invalidated.
                    short state = handle.checkSSRange();
                    // A state-2 handle becomes exclusive only while no earlier handle has changed
                    // activeImpl; otherwise it falls into the shared branch. For states [1, 2],
                    // both APIs end up in the shared manager.
                    if(state == 2 && activeImpl == getDefaultImpl())
                    {
                        ExclusiveHookManager exclusivehookmanager1 = getExclusiveHooks();
                        exclusivehookmanager1.setDelegate(handle.getSSRangeAPI());
                        activeImpl = exclusivehookmanager1;
                    } else
                    if(state != 0)
                    {
                        SharedHookManager sharedhookmanager = getSharedHooks();
                        if(activeImpl == getExclusiveHooks())
                            sharedhookmanager.addDelegate(getExclusiveHooks().delegate);
                        sharedhookmanager.addDelegate(handle.getSSRangeAPI());
                        activeImpl = sharedhookmanager;
                        // Once any hook is shared, the exclusive delegate moves to the shared
                        // manager ahead of it, so one shared hook downgrades the whole set to
                        // shared dispatch. For example, states [2, 1] end with activeImpl as the
                        // shared manager holding both APIs, and no exclusive delegate.
                        getExclusiveHooks().clearDelegate();
                    }
                    if(state == 0)
                        handle.clear();
                    else
                        handle.invalidate();
                }

            }
        }
        // Cleared even when no rebuild ran, so the flag is false after every call.
        needsHookCheck = false;
    }

    /**
     * All hookable API operations dispatch through here, so a pending hook recheck runs before
     * each of them.
     */
    protected final FilterableSheet getActiveImpl()
    {
        checkHooks();
        return activeImpl;
    }

    /**
     * Only records the change. The controlling hook is told, through updateSSRange, the next time
     * checkNeedsHooked runs outside a hook change.
     */
    public void setNeedsHooked()
    {
        ssRangeChanged = true;
    }

    public SSRangeHandle getControllingHook()
    {
        return controllingHook;
    }

    public void checkLegalControllingHook()
    {
        if(controllingHook != null)
            controllingHook.checkLegal();
    }

    /**
     * Runs resetHooks inside a hook change. The checkNeedsHooked step at its start therefore does
     * nothing, because the depth is already nonzero.
     */
    public final void clearControllingHook()
    {
        beginHookChange();
        resetHooks();
        endHookChange();
    }

    /**
     * Detaches the controlling hook before unhooking it, so the checkHooks run immediately
     * afterwards rebuilds from the other handles' states. That checkHooks leaves needsHookCheck
     * false; invalidate sets it true again afterwards.
     */
    void resetHooks()
    {
        checkNeedsHooked();
        SSRangeHandle ssrangehandle = controllingHook;
        controllingHook = null;
        if(ssrangehandle != null)
            ssrangehandle.unhook();
        ssRangeChanged = false;
        needsHookCheck = true;
        checkHooks();
    }

    /**
     * Acts only outside a hook change, and wraps the update in its own hook change so any
     * invalidate reached during updateSSRange is ignored.
     */
    protected void checkNeedsHooked()
    {
        if(ssRangeChanged && !isHookChanging())
        {
            beginHookChange();
            controllingHook.updateSSRange();
            ssRangeChanged = false;
            endHookChange();
        }
    }

    /**
     * Each beginHookChange must be matched by one endHookChange. An unmatched begin leaves
     * hookDepth nonzero, and invalidate then does nothing.
     */
    void beginHookChange()
    {
        hookDepth++;
    }

    void endHookChange()
    {
        hookDepth--;
    }

    boolean isHookChanging()
    {
        return hookDepth != 0;
    }

    /**
     * Refresh brackets nest with hook changes through the same counter.
     */
    public void beginSheetRefresh()
    {
        beginHookChange();
    }

    /**
     * When this closes the outermost bracket, the range invalidates once, catching up on the
     * invalidations dropped while the depth was nonzero.
     */
    public void endSheetRefresh()
    {
        endHookChange();
        if(!isHookChanging())
            invalidate();
    }

    protected final ExclusiveHookManager getExclusiveHooks()
    {
        return exclusiveHooks;
    }

    protected final SharedHookManager getSharedHooks()
    {
        return sharedHooks;
    }

    /**
     * Created on first use and kept, so all managers and API methods share one Impl instance.
     * checkHooks compares activeImpl against it by identity.
     */
    public FilterableSheet getDefaultImpl()
    {
        if(defaultImpl == null)
            defaultImpl = new Impl();
        return defaultImpl;
    }

    /**
     * Throws GenericNumberType for any index outside 0..count-1; for example, index 2 fails when
     * there are two areas.
     */
    public final void checkAreaIndex(int index)
        throws GenericNumberType
    {
        if(index < 0 || index >= getAreaCount())
            throw new GenericNumberType();
        else
            return;
    }

    public final void checkSheetIndex(int index)
        throws GenericNumberType
    {
        if(index < 0 || index >= getSheetCount())
            throw new GenericNumberType();
        else
            return;
    }

    /**
     * Requires a single area of exactly one row and one column. Two areas of one cell each still
     * fail.
     */
    public final void checkOnlyOneCell()
        throws PasteError
    {
        if(getAreaCount() != 1)
            throw new PasteError(PasteError.eOnlyOneCell);
        CellArea cellarea = getAreaConst(0);
        if(cellarea.getNrRows() != 1 || cellarea.getNrCols() != 1)
            throw new PasteError(PasteError.eOnlyOneCell);
        else
            return;
    }

    /**
     * Created on first use. fromAPI maps an object of this type back to its owning range.
     */
    public FilterableSheet getRangeAPI()
    {
        if(rangeApi == null)
            rangeApi = new API();
        return rangeApi;
    }

    /**
     * The area at the index as a range of its own, on the same sheets. The result goes into the
     * given range when there is one, else into a new range.
     */
    CellRange3 getArea(CellRange3 target, int index)
    {
        // The target's sheets and areas are cleared first, so it ends with exactly this range's
        // sheets and the chosen area. No bounds check is made here; API.getArea checks the index
        // first.
        CellRange3 result = target != null ? target : new CellRange3(getGroup());
        result.clear();
        for (int i = 0; i < getSheetCount(); i++)
            result.add(getSheet(i));
        result.add(getAreaConst(index));
        return result;
    }

    /**
     * Null maps to null. Any other argument must be an API instance of some CellRange3, or the
     * cast throws ClassCastException.
     */
    public static CellRange3 fromAPI(CellRange cellrange)
    {
        return cellrange != null ? ((API)cellrange).getOwner() : null;
    }

    /**
     * Public face of a range: each method holds the range lock while it checks its arguments and
     * forwards. Structural queries and changes go straight to the default Impl. Entries, cell
     * formats, setArea and setSheet go through getActiveImpl so installed hooks can take part.
     */
    protected class API extends LockableImpl
        implements FilterableSheet
    {

        /**
         * Instantiated against the copied owner, so the new API's outer instance is the copy, not
         * the source range.
         */
        protected ResettableCopyable sharedNewInstance(CopyContext copycontext)
        {
            return ((CellRange3)getDstCopy(copycontext)).new API();
        }

        protected void sharedCopy(ValueComparable valuecomparable, CopyContext copycontext)
        {
            super.sharedCopy(valuecomparable, copycontext);
        }

        final CellRange3 getOwner()
        {
            return CellRange3.this;
        }

        public int addArea(int rowFirst, int colFirst, int rowLast, int colLast)
            throws FormulaException, SheetException
        {
            // Every API method brackets its work with getLock/releaseLock. A refusal thrown in the
            // method itself, by checkOnlyOneCell or by setting an entry releases the lock first; an exception
            // from another called check or implementation skips releaseLock because there is no finally block.
            getLock();
            // Bounds are validated before the default Impl appends the area, and the value
            // returned is the new area's index.
            CopyUtil.checkRowsAndCols(rowFirst, colFirst, rowLast, colLast);
            int i1 = CellRange3.this.getDefaultImpl().addArea(rowFirst, colFirst, rowLast, colLast);
            releaseLock();
            return i1;
        }

        /**
         * Only sheets from the same book as this range's first sheet may be added.
         */
        public void addSheet(WorkSheet worksheet)
            throws FormulaException, SheetException
        {
            getLock();
            if(worksheet.getBook() != CellRange3.this.getSheet(0).getBook())
            {
                releaseLock();
                throw new FormulaException(StringException.eGeneric);
            }
            CellRange3.this.getDefaultImpl().addSheet(worksheet);
            releaseLock();
        }

        /**
         * Accepts the list range only as one area on this range's first sheet; the optional
         * criteria range must meet the same rule. Both become formulas and go to the formula
         * overload, which takes the lock a second time, nested inside this one.
         */
        public void advancedFilter(CellRange cellrange, boolean flag, boolean flag1, CellRange cellrange1)
            throws SheetException
        {
            getLock();
            Sheet sheet = CellRange3.this.getSheet(0);
            Workbook workbook = (Workbook) sheet.getBook();
            CellRange3 cellrange2 = fromAPI(cellrange);
            if(cellrange2.getAreaCount() == 1 && cellrange2.getSheetCount() == 1 && cellrange2.getSheet(0) == sheet)
            {
                CellRange3 cellrange3 = fromAPI(cellrange1);
                if(cellrange3 != null && (cellrange3.getAreaCount() != 1 || cellrange3.getSheetCount() != 1 || cellrange3.getSheet(0) != sheet))
                {
                    releaseLock();
                    throw new FormulaException(FormulaException.eIllegalRange);
                }
                CalcEngine calcengine = workbook.getCalcEngine();
                advancedFilter(calcengine.rangeToFormula(workbook, cellrange2), flag, flag1, cellrange3 != null ? calcengine.rangeToFormula(workbook, cellrange3) : null);
                releaseLock();
            } else
            {
                releaseLock();
                throw new FormulaException(FormulaException.eIllegalRange);
            }
        }

        public void advancedFilter(ResolvableFormula resolvable, boolean flag, boolean flag1, ResolvableFormula resolvable1)
            throws PasteError, SheetException
        {
            getLock();
            CellRange3.this.getDefaultImpl().advancedFilter(resolvable, flag, flag1, resolvable1);
            releaseLock();
        }

        public FilterCollection autoFilter()
            throws SheetException
        {
            getLock();
            FilterCollection filtercollection = CellRange3.this.getDefaultImpl().autoFilter();
            releaseLock();
            return filtercollection;
        }

        public boolean contains(int row, int col)
            throws FormulaException, SheetException
        {
            getLock();
            CopyUtil.checkRowAndCol(row, col);
            boolean flag = CellRange3.this.getDefaultImpl().contains(row, col);
            releaseLock();
            return flag;
        }

        public boolean contains(WorkSheet worksheet)
        {
            getLock();
            boolean flag = CellRange3.this.getDefaultImpl().contains(worksheet);
            releaseLock();
            return flag;
        }

        /**
         * checkAreaIndex runs first, so a bad index is refused here rather than reaching the outer
         * getArea, which does no check.
         */
        public CellRange getArea(int index)
            throws GenericNumberType, SheetException
        {
            getLock();
            checkAreaIndex(index);
            CellRange cellrange = CellRange3.this.getDefaultImpl().getArea(index);
            releaseLock();
            return cellrange;
        }

        public CellRange getArea(CellRange cellrange, int index)
            throws GenericNumberType, SheetException
        {
            getLock();
            checkAreaIndex(index);
            CellRange cellrange2 = CellRange3.this.getDefaultImpl().getArea(cellrange, index);
            releaseLock();
            return cellrange2;
        }

        public int getAreaCount()
        {
            getLock();
            int i = CellRange3.this.getDefaultImpl().getAreaCount();
            releaseLock();
            return i;
        }

        public RangeFormat getCellFormat()
            throws SheetException
        {
            getLock();
            RangeFormat format = getActiveImpl().getCellFormat();
            releaseLock();
            return format;
        }

        public RangeFormat getCellFormat(int row, int col)
            throws SheetException
        {
            getLock();
            RangeFormat format = getActiveImpl().getCellFormat(row, col);
            releaseLock();
            return format;
        }

        public String getEntry()
            throws PasteError, SheetException
        {
            getLock();
            try
            {
                checkOnlyOneCell();
            }
            catch(PasteError pasteerror)
            {
                releaseLock();
                throw pasteerror;
            }
            String s = getActiveImpl().getEntry();
            releaseLock();
            return s;
        }

        public PivotSelectionApi getPivotRangeRange()
        {
            getLock();
            PivotSelectionApi pivotselection2 = CellRange3.this.getDefaultImpl().getPivotRangeRange();
            releaseLock();
            return pivotselection2;
        }

        public WorkSheet getSheet(int index)
            throws GenericNumberType, SheetException
        {
            getLock();
            checkSheetIndex(index);
            WorkSheet worksheet = CellRange3.this.getDefaultImpl().getSheet(index);
            releaseLock();
            return worksheet;
        }

        public int getSheetCount()
        {
            getLock();
            int i = CellRange3.this.getDefaultImpl().getSheetCount();
            releaseLock();
            return i;
        }

        public int getCol1()
        {
            getLock();
            int i = CellRange3.this.getDefaultImpl().getCol1();
            releaseLock();
            return i;
        }

        public int getCol2()
        {
            getLock();
            int i = CellRange3.this.getDefaultImpl().getCol2();
            releaseLock();
            return i;
        }

        public int getContainingArea(int row, int col)
            throws FormulaException, SheetException
        {
            getLock();
            CopyUtil.checkRowAndCol(row, col);
            int k = CellRange3.this.getDefaultImpl().getContainingArea(row, col);
            releaseLock();
            return k;
        }

        public int getRow1()
        {
            getLock();
            int i = CellRange3.this.getDefaultImpl().getRow1();
            releaseLock();
            return i;
        }

        public int getRow2()
        {
            getLock();
            int i = CellRange3.this.getDefaultImpl().getRow2();
            releaseLock();
            return i;
        }

        public boolean isColHeaderSelected()
        {
            getLock();
            boolean flag = CellRange3.this.getDefaultImpl().isColHeaderSelected();
            releaseLock();
            return flag;
        }

        public boolean isRowHeaderSelected()
        {
            getLock();
            boolean flag = CellRange3.this.getDefaultImpl().isRowHeaderSelected();
            releaseLock();
            return flag;
        }

        public final boolean isSheetProtected()
        {
            getLock();
            boolean flag = CellRange3.this.getDefaultImpl().isSheetProtected();
            releaseLock();
            return flag;
        }

        public boolean isTopLeftHeaderSelected()
        {
            getLock();
            boolean flag = CellRange3.this.getDefaultImpl().isTopLeftHeaderSelected();
            releaseLock();
            return flag;
        }

        public void removeArea(int index)
            throws GenericNumberType, SheetException
        {
            getLock();
            checkAreaIndex(index);
            CellRange3.this.getDefaultImpl().removeArea(index);
            releaseLock();
        }

        /**
         * A range must keep at least one sheet, so removing the only sheet is refused with
         * eLastSheet after the index check.
         */
        public void removeSheet(int index)
            throws PasteError, GenericNumberType, SheetException
        {
            getLock();
            checkSheetIndex(index);
            if(CellRange3.this.getSheetCount() == 1)
            {
                releaseLock();
                throw new PasteError(PasteError.eLastSheet);
            }
            CellRange3.this.getDefaultImpl().removeSheet(index);
            releaseLock();
        }

        /**
         * Goes through the active implementation, but both managers forward setArea to the default
         * Impl as a final method, so hooks cannot change how areas are replaced.
         */
        public void setArea(int rowFirst, int colFirst, int rowLast, int colLast)
            throws FormulaException, SheetException
        {
            getLock();
            CopyUtil.checkRowsAndCols(rowFirst, colFirst, rowLast, colLast);
            getActiveImpl().setArea(rowFirst, colFirst, rowLast, colLast);
            releaseLock();
        }

        public void setCellFormat(RangeFormat format)
            throws ProtectionException, PasteError, SheetException
        {
            getLock();
            getActiveImpl().setCellFormat(format);
            releaseLock();
        }

        public void setColHeaderSelected(boolean flag)
        {
            getLock();
            CellRange3.this.getDefaultImpl().setColHeaderSelected(flag);
            releaseLock();
        }

        /**
         * Delegates to the MutableText overload of this API, where the single-cell check and a
         * second, nested lock happen.
         */
        public int setEntry(String s)
            throws SheetException
        {
            getLock();
            int i;
            try
            {
                i = setEntry(new MutableText(s));
            }
            catch(SheetException sheetexception)
            {
                releaseLock();
                throw sheetexception;
            }
            releaseLock();
            return i;
        }

        /**
         * Only a single-cell range may take an entry. The active implementation then decides
         * whether hook delegates see the text before or beside the default Impl.
         */
        public int setEntry(MutableText mutabletext)
            throws PasteError, SheetException
        {
            getLock();
            int i;
            try
            {
                checkOnlyOneCell();
                i = getActiveImpl().setEntry(mutabletext);
            }
            catch(SheetException sheetexception)
            {
                releaseLock();
                throw sheetexception;
            }
            releaseLock();
            return i;
        }

        public int setEntry(MutableText mutabletext, FontRuns fontruns)
            throws PasteError, SheetException
        {
            getLock();
            int i;
            try
            {
                checkOnlyOneCell();
                i = getActiveImpl().setEntry(mutabletext, fontruns);
            }
            catch(SheetException sheetexception)
            {
                releaseLock();
                throw sheetexception;
            }
            releaseLock();
            return i;
        }

        public void setRowHeaderSelected(boolean flag)
        {
            getLock();
            CellRange3.this.getDefaultImpl().setRowHeaderSelected(flag);
            releaseLock();
        }

        /**
         * Routed through the active implementation, yet both managers forward setSheet to the
         * default Impl, so the effect is the same with or without hooks.
         */
        public void setSheet(WorkSheet worksheet)
        {
            getLock();
            getActiveImpl().setSheet(worksheet);
            releaseLock();
        }

        public void setTopLeftHeaderSelected(boolean flag)
        {
            getLock();
            CellRange3.this.getDefaultImpl().setTopLeftHeaderSelected(flag);
            releaseLock();
        }

        /**
         * Writing needs one area and a legacy compatible format; the second condition is the one
         * writeTo asserts.
         */
        private void checkWritable(FileFormat documenttype)
            throws SheetException
        {
            if(getAreaCount() != 1)
                throw new PasteError(PasteError.eOnlyOneArea);
            if(!documenttype.isLegacyCompatible())
                throw new StringException();
            else
                return;
        }

        public void write(File file, FileFormat documenttype)
            throws SheetException, IOException
        {
            getLock();
            checkWritable(documenttype);
            CellRange3.this.getDefaultImpl().write(file, documenttype);
            releaseLock();
        }

        public void write(OutputStream outputstream, FileFormat documenttype)
            throws SheetException, IOException
        {
            getLock();
            checkWritable(documenttype);
            CellRange3.this.getDefaultImpl().write(outputstream, documenttype);
            releaseLock();
        }

        protected API()
        {
            super();
        }
    }

    /**
     * Default implementation: each method forwards to the outer range, converting between the
     * interface types (WorkSheet, CellRange) and the internal ones (Sheet, CellRange3). It neither
     * locks nor checks arguments; those steps live in API.
     */
    protected class Impl extends LockableImpl
        implements FilterableSheet
    {

        protected ResettableCopyable sharedNewInstance(CopyContext copycontext)
        {
            return ((CellRange3)getDstCopy(copycontext)).new Impl();
        }

        protected void sharedCopy(ValueComparable valuecomparable, CopyContext copycontext)
        {
            super.sharedCopy(valuecomparable, copycontext);
        }

        /**
         * Returns the index of the area just added; for example 2 when the range had two areas
         * before.
         */
        public int addArea(int rowFirst, int colFirst, int rowLast, int colLast)
        {
            CellRange3.this.add(rowFirst, colFirst, rowLast, colLast);
            return getAreaCount() - 1;
        }

        public void addSheet(WorkSheet worksheet)
        {
            CellRange3.this.add(Sheet.fromAPI(worksheet));
        }

        /**
         * Unlike the API overload, this one does not check the ranges' sheet or area counts before
         * converting them to formulas.
         */
        public void advancedFilter(CellRange cellrange, boolean flag, boolean flag1, CellRange cellrange1)
            throws SheetException
        {
            Workbook workbook = (Workbook) CellRange3.this.getSheet(0).getBook();
            CalcEngine calcengine = workbook.getCalcEngine();
            advancedFilter(calcengine.rangeToFormula(workbook, CellRange3.fromAPI(cellrange)), flag, flag1, cellrange1 != null ? calcengine.rangeToFormula(workbook, CellRange3.fromAPI(cellrange1)) : null);
        }

        public void advancedFilter(ResolvableFormula resolvable, boolean flag, boolean flag1, ResolvableFormula resolvable1)
            throws PasteError, SheetException
        {
            // The outer method refuses more than one sheet or area before filtering.
            CellRange3.this.advancedFilter(resolvable, flag, flag1, resolvable1);
        }

        public FilterCollection autoFilter()
            throws SheetException
        {
            return CellRange3.this.autoFilter();
        }

        public boolean contains(int row, int col)
        {
            return CellRange3.this.contains(row, col);
        }

        public boolean contains(WorkSheet worksheet)
        {
            return CellRange3.this.contains(Sheet.fromAPI(worksheet));
        }

        public CellRange getArea(int index)
        {
            return getArea(null, index);
        }

        /**
         * The result range is wrapped back as an API object. A given target must itself have come
         * from getRangeAPI, or fromAPI's cast fails.
         */
        public CellRange getArea(CellRange cellrange, int index)
        {
            return CellRange3.this.getArea(CellRange3.fromAPI(cellrange), index).getRangeAPI();
        }

        public int getAreaCount()
        {
            return CellRange3.this.getAreaCount();
        }

        public RangeFormat getCellFormat()
            throws SheetException
        {
            return CellRange3.this.getCellFormat();
        }

        public RangeFormat getCellFormat(int row, int col)
            throws SheetException
        {
            return CellRange3.this.getCellFormat(row, col);
        }

        /**
         * Reads into the shared entryBuffer and returns its text; the next getEntry or
         * setEntry(String) overwrites the buffer.
         */
        public String getEntry()
        {
            CellRange3.this.getEntry(entryBuffer);
            return entryBuffer.toString();
        }

        public PivotSelectionApi getPivotRangeRange()
        {
            return CellRange3.this.getPivotRangeRange().getAPI();
        }

        public WorkSheet getSheet(int index)
        {
            return CellRange3.this.getSheet(index).getSheetAPI();
        }

        public int getSheetCount()
        {
            return CellRange3.this.getSheetCount();
        }

        public int getCol1()
        {
            return CellRange3.this.getCol1();
        }

        public int getCol2()
        {
            return CellRange3.this.getCol2();
        }

        public int getContainingArea(int row, int col)
        {
            return CellRange3.this.getContainingArea(row, col);
        }

        public int getRow1()
        {
            return CellRange3.this.getRow1();
        }

        public int getRow2()
        {
            return CellRange3.this.getRow2();
        }

        public boolean isColHeaderSelected()
        {
            return CellRange3.this.isColHeaderSelected();
        }

        public boolean isRowHeaderSelected()
        {
            return CellRange3.this.isRowHeaderSelected();
        }

        public final boolean isSheetProtected()
        {
            return CellRange3.this.hasProtectedSheet();
        }

        public boolean isTopLeftHeaderSelected()
        {
            return CellRange3.this.isTopLeftHeaderSelected();
        }

        public void setCellFormat(RangeFormat format)
            throws ProtectionErrorTypes, ProtectionException, PasteError, SheetException
        {
            CellRange3.this.setCellFormat(format);
        }

        /**
         * Reuses entryBuffer to hold the string, so it overwrites whatever a previous getEntry
         * left there.
         */
        public int setEntry(String s)
            throws PasteError, SheetException
        {
            entryBuffer.init(s);
            return CellRange3.this.setEntry(entryBuffer);
        }

        public void removeArea(int index)
        {
            CellRange3.this.removeArea(index);
        }

        public void removeSheet(int index)
        {
            CellRange3.this.removeSheet(index);
        }

        /**
         * Replaces every area with the single given one; the sheets are kept.
         */
        public void setArea(int rowFirst, int colFirst, int rowLast, int colLast)
        {
            CellRange3.this.clearAreas();
            CellRange3.this.add(rowFirst, colFirst, rowLast, colLast);
        }

        public void setColHeaderSelected(boolean flag)
        {
            CellRange3.this.setColHeaderSelected(flag);
        }

        public int setEntry(MutableText mutabletext)
            throws PasteError, SheetException
        {
            return CellRange3.this.setEntry(mutabletext);
        }

        public int setEntry(MutableText mutabletext, FontRuns fontruns)
            throws PasteError, SheetException
        {
            return CellRange3.this.setEntry(mutabletext, fontruns);
        }

        public void setRowHeaderSelected(boolean flag)
        {
            CellRange3.this.setRowHeaderSelected(flag);
        }

        /**
         * Replaces all sheets with the given one. When the view's book differs from the new
         * sheet's book, the view and undo list are dropped through clearInfo; a sheet from the
         * same book keeps them.
         */
        public void setSheet(WorkSheet worksheet)
        {
            CellRange3.this.clearSheets();
            if(view != null && view.getBook() != worksheet.getBook())
                clearInfo();
            CellRange3.this.add(Sheet.fromAPI(worksheet));
        }

        public void setTopLeftHeaderSelected(boolean flag)
        {
            CellRange3.this.setTopLeftHeaderSelected(flag);
        }

        /**
         * Opens the file in read-write mode as a RefCountedFile and releases it after writeTo
         * returns.
         */
        public void write(File file, FileFormat documenttype)
            throws SheetException, IOException
        {
            RefCountedFile refcountedfile = RefCountedFile.create(file, "rw");
            writeTo(refcountedfile, documenttype);
            refcountedfile.release();
        }

        /**
         * Wraps the stream in an adapter for writeTo and releases the adapter afterwards.
         */
        public void write(OutputStream outputstream, FileFormat documenttype)
            throws SheetException, IOException
        {
            OutputStreamAdapter outputstreamadapter = new OutputStreamAdapter(outputstream);
            writeTo(outputstreamadapter, documenttype);
            outputstreamadapter.release();
        }

        protected Impl()
        {
            super();
        }
    }

    /**
     * Forwards locking to the outer range, so API and Impl share one lock per range.
     */
    protected abstract class LockableImpl extends DstCopyable
    {

        public void getLock()
        {
            CellRange3.this.getLock();
        }

        public void releaseLock()
        {
            CellRange3.this.releaseLock();
        }

        protected LockableImpl()
        {
        }
    }

    /**
     * Dispatch used when hooks share a range. setEntry goes to every delegate in order and then to
     * the default Impl, ORing all results. Cell format, entry reads and filters run only on the
     * default Impl.
     */
    class SharedHookManager extends HookAPIImpl
        implements FilterableSheet
    {

        /**
         * Starts with room for four delegates and doubles when full, so a fifth addDelegate grows
         * the array to eight.
         */
        FilterableSheet delegates[] = new FilterableSheet[4];
        int delegateCount;

        public ResettableCopyable sharedNewInstance(CopyContext copycontext)
        {
            return ((CellRange3)getDstCopy(copycontext)).new SharedHookManager();
        }

        /**
         * Grows the array by doubling until it fits the source count: with length 4 and 9
         * delegates, 8 is still too small, so 16 is used. Each delegate is mapped through the copy
         * context and the unused tail is cleared.
         */
        public void sharedCopy(ValueComparable valuecomparable, CopyContext copycontext)
        {
            SharedHookManager sharedhookmanager = (SharedHookManager)valuecomparable;
            if(delegates.length < sharedhookmanager.delegateCount)
            {
                int i;
                for(i = delegates.length * 2; i < sharedhookmanager.delegateCount; i *= 2);
                delegates = new FilterableSheet[i];
            }
            for(int j = 0; j < sharedhookmanager.delegateCount; j++)
            {
                FilterableSheet filterablesheet = sharedhookmanager.delegates[j];
                delegates[j] = filterablesheet == null ? null : (FilterableSheet) filterablesheet.getDstCopy(copycontext);
            }

            Arrays.fill(delegates, sharedhookmanager.delegateCount, delegates.length, null);
            delegateCount = sharedhookmanager.delegateCount;
        }

        /**
         * Nulls every slot, not just the used ones, so earlier delegates are not kept reachable.
         */
        void clearDelegates()
        {
            delegateCount = 0;
            Arrays.fill(delegates, null);
        }

        void addDelegate(FilterableSheet filterablesheet)
        {
            if(delegateCount == delegates.length)
            {
                FilterableSheet afilterablesheet[] = new FilterableSheet[delegates.length * 2];
                System.arraycopy(delegates, 0, afilterablesheet, 0, delegates.length);
                delegates = afilterablesheet;
            }
            delegates[delegateCount++] = filterablesheet;
        }

        public void advancedFilter(ResolvableFormula resolvable, boolean flag, boolean flag1, ResolvableFormula resolvable1)
            throws PasteError, SheetException
        {
            getDefaultImpl().advancedFilter(resolvable, flag, flag1, resolvable1);
        }

        public FilterCollection autoFilter()
            throws SheetException
        {
            return getDefaultImpl().autoFilter();
        }

        public RangeFormat getCellFormat()
            throws SheetException
        {
            return getDefaultImpl().getCellFormat();
        }

        public RangeFormat getCellFormat(int row, int col)
            throws SheetException
        {
            return getDefaultImpl().getCellFormat(row, col);
        }

        public String getEntry()
            throws PasteError, SheetException
        {
            return getDefaultImpl().getEntry();
        }

        public void setCellFormat(RangeFormat format)
            throws ProtectionException, PasteError, SheetException
        {
            getDefaultImpl().setCellFormat(format);
        }

        /**
         * With two delegates returning 1 and 4 and the default returning 2, the caller gets 7.
         */
        public int setEntry(MutableText mutabletext)
            throws PasteError, SheetException
        {
            int i = 0;
            for(int j = 0; j < delegateCount; j++)
                i |= delegates[j].setEntry(mutabletext);

            return i | getDefaultImpl().setEntry(mutabletext);
        }

        public int setEntry(MutableText mutabletext, FontRuns fontruns)
            throws PasteError, SheetException
        {
            int i = 0;
            for(int j = 0; j < delegateCount; j++)
                i |= delegates[j].setEntry(mutabletext, fontruns);

            return i | getDefaultImpl().setEntry(mutabletext, fontruns);
        }

        SharedHookManager()
        {
            super(CellRange3.this);
        }
    }

    /**
     * Dispatch used when one hook takes over. Each hookable operation clears hookHandled, calls
     * the delegate, and also runs the default Impl when hookHandled is still false afterwards.
     */
    class ExclusiveHookManager extends HookAPIImpl
        implements FilterableSheet
    {

        /**
         * Set by checkHooks right before this manager becomes activeImpl; the hookable methods
         * call it without a null check.
         */
        FilterableSheet delegate;

        void clearDelegate()
        {
            delegate = null;
        }

        void setDelegate(FilterableSheet filterablesheet)
        {
            delegate = filterablesheet;
        }

        public ResettableCopyable sharedNewInstance(CopyContext copycontext)
        {
            return ((CellRange3)getDstCopy(copycontext)).new ExclusiveHookManager();
        }

        public void sharedCopy(ValueComparable valuecomparable, CopyContext copycontext)
        {
            ExclusiveHookManager exclusivehookmanager = (ExclusiveHookManager)valuecomparable;
            delegate = exclusivehookmanager.delegate == null ? null : (FilterableSheet) exclusivehookmanager.delegate.getDstCopy(copycontext);
        }

        public void advancedFilter(ResolvableFormula resolvable, boolean flag, boolean flag1, ResolvableFormula resolvable1)
            throws PasteError, SheetException
        {
            hookHandled = false;
            delegate.advancedFilter(resolvable, flag, flag1, resolvable1);
            if(!hookHandled)
                getDefaultImpl().advancedFilter(resolvable, flag, flag1, resolvable1);
        }

        /**
         * On fallback, the delegate's returned collection is discarded and the default one is
         * returned instead; the getters below follow the same rule.
         */
        public FilterCollection autoFilter()
            throws SheetException
        {
            hookHandled = false;
            FilterCollection filtercollection = delegate.autoFilter();
            if(!hookHandled)
                filtercollection = getDefaultImpl().autoFilter();
            return filtercollection;
        }

        public RangeFormat getCellFormat()
            throws SheetException
        {
            hookHandled = false;
            RangeFormat format = delegate.getCellFormat();
            if(!hookHandled)
                format = getDefaultImpl().getCellFormat();
            return format;
        }

        public RangeFormat getCellFormat(int row, int col)
            throws SheetException
        {
            hookHandled = false;
            RangeFormat format = delegate.getCellFormat(row, col);
            if(!hookHandled)
                format = getDefaultImpl().getCellFormat(row, col);
            return format;
        }

        public String getEntry()
            throws PasteError, SheetException
        {
            hookHandled = false;
            String s = delegate.getEntry();
            if(!hookHandled)
                s = getDefaultImpl().getEntry();
            return s;
        }

        public void setCellFormat(RangeFormat format)
            throws ProtectionException, PasteError, SheetException
        {
            hookHandled = false;
            delegate.setCellFormat(format);
            if(!hookHandled)
                getDefaultImpl().setCellFormat(format);
        }

        /**
         * The delegate's result and, on fallback, the default Impl's result are ORed, so the
         * caller receives both sets of flags.
         */
        public int setEntry(MutableText mutabletext)
            throws PasteError, SheetException
        {
            int i = 0;
            hookHandled = false;
            i |= delegate.setEntry(mutabletext);
            if(!hookHandled)
                i |= getDefaultImpl().setEntry(mutabletext);
            return i;
        }

        public int setEntry(MutableText mutabletext, FontRuns fontruns)
            throws PasteError, SheetException
        {
            int i = 0;
            hookHandled = false;
            i |= delegate.setEntry(mutabletext, fontruns);
            if(!hookHandled)
                i |= getDefaultImpl().setEntry(mutabletext, fontruns);
            return i;
        }

        ExclusiveHookManager()
        {
            super(CellRange3.this);
        }
    }

    /**
     * Base of both managers. Its final methods forward non-hookable operations to the owner's
     * default Impl, so no manager can change structure, area or sheet handling. The write methods
     * throw AssertionError because writing is reached only through API and the default Impl.
     */
    public abstract static class HookAPIImpl extends DstCopyable
        implements FilterableSheet
    {

        protected CellRange3 owner;

        /**
         * Locking goes through the owner's default Impl, which in turn takes the owner range's
         * lock.
         */
        public final void getLock()
        {
            owner.getDefaultImpl().getLock();
        }

        public final void releaseLock()
        {
            owner.getDefaultImpl().releaseLock();
        }

        public final int addArea(int rowFirst, int colFirst, int rowLast, int colLast)
            throws SheetException
        {
            return owner.getDefaultImpl().addArea(rowFirst, colFirst, rowLast, colLast);
        }

        public final void addSheet(WorkSheet worksheet)
            throws SheetException
        {
            owner.getDefaultImpl().addSheet(worksheet);
        }

        public final void advancedFilter(CellRange cellrange, boolean flag, boolean flag1, CellRange cellrange1)
            throws SheetException
        {
            owner.getDefaultImpl().advancedFilter(cellrange, flag, flag1, cellrange1);
        }

        public final boolean contains(int row, int col)
            throws SheetException
        {
            return owner.getDefaultImpl().contains(row, col);
        }

        public final boolean contains(WorkSheet worksheet)
        {
            return owner.getDefaultImpl().contains(worksheet);
        }

        public final CellRange getArea(int index)
            throws GenericNumberType, SheetException
        {
            return owner.getDefaultImpl().getArea(index);
        }

        public final CellRange getArea(CellRange cellrange, int index)
            throws GenericNumberType, SheetException
        {
            return owner.getDefaultImpl().getArea(cellrange, index);
        }

        public final int getAreaCount()
        {
            return owner.getDefaultImpl().getAreaCount();
        }

        public final PivotSelectionApi getPivotRangeRange()
        {
            return owner.getDefaultImpl().getPivotRangeRange();
        }

        public final WorkSheet getSheet(int index)
            throws GenericNumberType, SheetException
        {
            return owner.getDefaultImpl().getSheet(index);
        }

        public final int getSheetCount()
        {
            return owner.getDefaultImpl().getSheetCount();
        }

        public final int getCol1()
        {
            return owner.getDefaultImpl().getCol1();
        }

        public final int getCol2()
        {
            return owner.getDefaultImpl().getCol2();
        }

        public final int getContainingArea(int row, int col)
            throws SheetException
        {
            return owner.getDefaultImpl().getContainingArea(row, col);
        }

        public final int getRow1()
        {
            return owner.getDefaultImpl().getRow1();
        }

        public final int getRow2()
        {
            return owner.getDefaultImpl().getRow2();
        }

        public final boolean isColHeaderSelected()
        {
            return owner.getDefaultImpl().isColHeaderSelected();
        }

        public final boolean isRowHeaderSelected()
        {
            return owner.getDefaultImpl().isRowHeaderSelected();
        }

        public final boolean isSheetProtected()
        {
            return owner.getDefaultImpl().isSheetProtected();
        }

        public final boolean isTopLeftHeaderSelected()
        {
            return owner.getDefaultImpl().isTopLeftHeaderSelected();
        }

        public final void removeArea(int index)
            throws GenericNumberType, SheetException
        {
            owner.getDefaultImpl().removeArea(index);
        }

        public final void removeSheet(int index)
            throws PasteError, SheetException
        {
            owner.getDefaultImpl().removeSheet(index);
        }

        public final int setEntry(String s)
            throws SheetException
        {
            return owner.getDefaultImpl().setEntry(s);
        }

        public final void setArea(int rowFirst, int colFirst, int rowLast, int colLast)
            throws SheetException
        {
            owner.getDefaultImpl().setArea(rowFirst, colFirst, rowLast, colLast);
        }

        public void setColHeaderSelected(boolean flag)
        {
            owner.getDefaultImpl().setColHeaderSelected(flag);
        }

        public void setRowHeaderSelected(boolean flag)
        {
            owner.getDefaultImpl().setRowHeaderSelected(flag);
        }

        public final void setSheet(WorkSheet worksheet)
        {
            owner.getDefaultImpl().setSheet(worksheet);
        }

        public void setTopLeftHeaderSelected(boolean flag)
        {
            owner.getDefaultImpl().setTopLeftHeaderSelected(flag);
        }

        public void write(File file, FileFormat documenttype)
            throws SheetException, IOException
        {
            throw new AssertionError("Illegal call to range hook implementation of write(java.io.File, FileFormat)");
        }

        public void write(OutputStream outputstream, FileFormat documenttype)
            throws SheetException, IOException
        {
            throw new AssertionError("Illegal call to range hook implementation of write(java.io.OutputStream, FileFormat)");
        }

        protected HookAPIImpl(CellRange3 cellrange3)
        {
            owner = cellrange3;
        }
    }

    /**
     * A hook offers its own FilterableSheet through getRangeAPI and answers checkRange with a
     * short value for the range it is given.
     */
    public static interface Hook
    {

        public abstract FilterableSheet getRangeAPI();

        public abstract short checkRange(CellRange3 cellrange3);
    }

}
