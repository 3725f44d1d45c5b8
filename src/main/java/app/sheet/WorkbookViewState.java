/*
 * Holds the per-window view state of one workbook: window rectangle, sheet-tab layout, edit-bar
 * sizes, which sheets are selected and which one is active. The selected flag of each sheet lives
 * in that sheet's view info for this state, which the book looks up by index. normalizeActiveSheet
 * reconciles those flags with hidden sheets and the active sheet, then syncSheetViews copies the
 * active sheet's columns to the other selected sheets. Setters report changes to a weakly held
 * controller through notifyModified, which stays silent until the book is inited. The inner API
 * wraps some operations in the book's lock for outside callers.
 */
package app.sheet;

import app.richtext.IntRect;

import sheet.core.CopyContext;
import sheet.core.FileRecoverable;
import sheet.core.GenericNumberType;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;
import sheet.core.WrappedInternalError;

import java.lang.ref.WeakReference;

public final class WorkbookViewState extends UndoableObject {

    /**
     * The single wrapper handed out by getAPI; fromAPI maps it back to this state.
     */
    private final API api = new API();

    /**
     * Held weakly so this state does not keep the listener reachable; getController returns null
     * once it is cleared or collected, and notifications then stop.
     */
    private final WeakReference controller;
    private int copyIndex;
    /**
     * Taken from the book's element counter at construction and kept by undo copies, so a copy
     * reports the same number as its source.
     */
    private final int serialNumber;
    private boolean activeSheetIndexFlag;
    private final IntRect windowRect = new IntRect();
    private boolean hidden;
    private boolean iconic;
    private boolean showTypeMarkers;
    private boolean showEditBar;
    private boolean showEditBarCellRef;
    private boolean allowDesigner;
    private boolean sheetSelectedFlag;
    private boolean border;
    private int activeSheetIndex;
    private int firstShownSheetTab;
    private double sheetTabRatio;
    private short showTabs;
    private boolean editBarMinimized;
    private int editBarRows;
    private int editBarPositionWidth;
    private double editBarSplitXRatio;
    private int editBarSplitRow;
    private final transient Workbook book;
    /**
     * Cached sheet for activeSheetIndex; null means it still has to be resolved from the index by
     * normalizeActiveSheet.
     */
    private Sheet activeSheet;

    WorkbookViewState(Workbook book) {
        this(book, null);
    }

    WorkbookViewState(Workbook book, BookListener controller) {
        this.book = book;
        this.controller = new WeakReference(controller);
        this.serialNumber = book.nextElementId();
    }

    protected WorkbookViewState(WorkbookViewState copyFrom,
                            CopyContext copyContext) {
        super(copyFrom, copyContext);
        // Only undo saves may copy this state; any other context, or none, is refused. The copy
        // keeps no controller reference.
        if ((copyContext == null) || (!copyContext.isUndoSave()))
            throw new UnsupportedOperationException();
        this.controller = null;
        this.book = copyFrom.book;
        this.copyIndex = copyFrom.copyIndex;
        this.serialNumber = copyFrom.serialNumber;
    }

    @Override
    public void clear() {
    }

    @Override
    protected ResettableCopyable sharedNewInstance(CopyContext copyContext) {
        return new WorkbookViewState(this, copyContext);
    }

    @Override
    protected void sharedCopy(ValueComparable otherValue,
                              CopyContext copyContext) {
        WorkbookViewState view = (WorkbookViewState) otherValue;

        // Copied into this state's own rectangle, since the field is final and must not be shared
        // with the source.
        windowRect.copy(view.windowRect, copyContext);
        hidden = view.hidden;
        iconic = view.iconic;
        activeSheetIndexFlag = view.activeSheetIndexFlag;
        showTypeMarkers = view.showTypeMarkers;
        showEditBar = view.showEditBar;
        showEditBarCellRef = view.showEditBarCellRef;
        allowDesigner = view.allowDesigner;
        sheetSelectedFlag = view.sheetSelectedFlag;
        border = view.border;
        activeSheetIndex = view.activeSheetIndex;
        firstShownSheetTab = view.firstShownSheetTab;
        sheetTabRatio = view.sheetTabRatio;
        showTabs = view.showTabs;
        editBarMinimized = view.editBarMinimized;
        editBarRows = view.editBarRows;
        editBarPositionWidth = view.editBarPositionWidth;
        editBarSplitXRatio = view.editBarSplitXRatio;
        editBarSplitRow = view.editBarSplitRow;
        super.sharedCopy(otherValue, copyContext);
        // With a copy context the active sheet is mapped to its counterpart in the destination;
        // without one both states point at the same sheet.
        this.activeSheet = (copyContext != null) && (view.activeSheet != null)
            ? (Sheet) view.activeSheet.getDstCopy(copyContext)
            : view.activeSheet;
    }

    public void copy(WorkbookViewState other) {
        copy(other, null);
    }

    BookListener getController() {
        return (BookListener) controller.get();
    }

    void clearController() {
        controller.clear();
    }

    /**
     * Transfers only the tab position, active index and active sheet, using the same mapping rule
     * as sharedCopy; selection flags and window geometry stay as they are.
     */
    public void copyViewState(WorkbookViewState copyFrom,
                              CopyOptions copyContext) {
        this.activeSheetIndex = copyFrom.activeSheetIndex;
        this.activeSheet =
            (copyContext != null) && (copyFrom.activeSheet != null)
                ? (Sheet) copyFrom.activeSheet.getDstCopy(copyContext) : copyFrom.activeSheet;
        this.firstShownSheetTab = copyFrom.firstShownSheetTab;
    }

    public int getFirstShownSheetTab() {
        return firstShownSheetTab;
    }

    /**
     * A sheet counts when its view info is in copy mode, which is the selected flag used
     * throughout this class.
     */
    public int getSelectedSheetCount() {
        int count = 0;

        for (int i = book.getSheetCount(); i-- > 0;) {
            SheetViewState viewInfo = getSheetViewInfo(i);

            if (viewInfo.isCopying())
                ++count;
        }

        return count;
    }

    /**
     * Clears the column selections of each selected sheet; setSheetSelected calls this once a
     * group of more than one sheet forms.
     */
    private void resetSelectedSheets() {
        for (int i = book.getSheetCount(); i-- > 0;) {
            SheetViewState sheetViewInfo = getSheetViewInfo(i);

            if (sheetViewInfo.isCopying())
                getSheetViewInfo(i).clearColSelections();
        }
    }

    @Override
    int getSerialNumber() {
        return serialNumber;
    }

    public double getSheetTabRatio() {
        return sheetTabRatio;
    }

    public short getShowTabs() {
        return showTabs;
    }

    /**
     * Besides storing the index, gives each sheet a view info for this state; the active sheet is
     * only resolved when the book is already inited.
     */
    void setSerialNumber(int copyIndex) {
        this.copyIndex = copyIndex;
        for (int i = 0; i < book.getSheetCount(); ++i)
            book.getSheetImpl(i).createSheetViewInfo(this);
        if (book.isInited())
            normalizeActiveSheet();
    }

    /**
     * Goes back to the first tab and sheet 0; on a book with no sheets only the indexes are reset.
     */
    @Override
    void resetSelection() {
        firstShownSheetTab = 0;
        activeSheetIndex = 0;
        activeSheet = (Sheet) book.getSheet(0);
        if (activeSheet != null) {
            normalizeActiveSheet();
            setSheetSelected(0, true);
        }
    }

    /**
     * Restores the default look and edit-bar sizes, then makes sheet 0 active and selected if it
     * exists.
     */
    public void init() {
        clear();
        showTabs = 1;
        editBarMinimized = true;
        showEditBar = true;
        border = true;
        showEditBarCellRef = true;
        activeSheetIndexFlag = true;
        sheetSelectedFlag = true;
        allowDesigner = true;
        showTypeMarkers = false;
        iconic = false;
        hidden = false;
        sheetTabRatio = .6;
        editBarRows = 4;
        editBarPositionWidth = 96;
        editBarSplitXRatio = 0.5;
        editBarSplitRow = 1;

        windowRect.set(240, 90, 11340, 6795);
        firstShownSheetTab = 0;
        activeSheetIndex = 0;
        activeSheet = (Sheet) book.getSheet(0);
        if (activeSheet != null) {
            normalizeActiveSheet();
            setSheetSelected(0, true);
        }
    }

    void releaseSheets() {
        for (int i = 0; i < book.getSheetCount(); ++i)
            book.getSheetImpl(i).removeSheetViewInfo(this);
    }

    public boolean isAllowDesigner() {
        return allowDesigner;
    }

    public boolean isBorder() {
        return border;
    }

    /**
     * Indexes at or beyond the sheet count read as unselected instead of failing.
     */
    public boolean isSheetSelected(int sheetIndex) {
        return (sheetIndex < book.getSheetCount()) && getSheetViewInfo(sheetIndex).isCopying();
    }

    public boolean isShowEditBar() {
        return showEditBar;
    }

    public boolean isShowEditBarCellRef() {
        return showEditBarCellRef;
    }

    public boolean isShowTypeMarkers() {
        return showTypeMarkers;
    }

    /**
     * Sets the index and sheet without normalizing; if the target is not selected it becomes the
     * only selected sheet. A change is reported even when the index is the same.
     */
    public void setActiveSheet(int sheetIndex) {
        activeSheetIndex = sheetIndex;
        activeSheet = (Sheet) book.getSheet(sheetIndex);

        if (!isSheetSelected(sheetIndex))
            setOneSheetSelected(sheetIndex);
        notifyModified();
    }

    public void setFirstShownSheetTab(int firstShownSheetTab) {
        if (firstShownSheetTab != this.firstShownSheetTab) {
            this.firstShownSheetTab = firstShownSheetTab;
            // Reported with its own change code instead of the one notifyModified() uses.
            notifyModified(262144);
        }
    }

    /**
     * Passes toggle and allowAdds as false, so the group reset in setSheetSelected never runs and
     * nothing is toggled.
     */
    public void setOneSheetSelected(int sheet) {
        for (int i = book.getSheetCount(); i-- > 0;)
            setSheetSelected(i, i == sheet, false, false);
    }

    /**
     * Defaults toggleSelection and allowAdds to true.
     */
    public void setSheetSelected(int sheetIndex,
                                 boolean selected) {
        setSheetSelected(sheetIndex, selected, true);
    }

    public void setSheetSelected(int sheetIndex,
                                 boolean selected,
                                 boolean toggleSelection) {
        setSheetSelected(sheetIndex, selected, toggleSelection, true);
    }

    public void setSheetSelected(int sheetIndex,
                                 boolean selected,
                                 boolean toggleSelection,
                                 boolean allowAdds) {
        // Nothing happens, not even a notification, when the sheet already has the requested
        // state.
        if (selected != isSheetSelected(sheetIndex)) {
            getSheetViewInfo(sheetIndex).setCopyMode(selected, toggleSelection);
            // Once more than one sheet is selected, their column selections are cleared.
            if (allowAdds && (getSelectedSheetCount() > 1))
                resetSelectedSheets();
            notifyModified();
        }
    }

    public void setSheetTabRatio(double sheetTabRatio) {
        if (sheetTabRatio != this.sheetTabRatio) {
            this.sheetTabRatio = sheetTabRatio;
            notifyModified();
        }
    }

    public void setShowEditBar(boolean showEditBar) {
        if (this.showEditBar != showEditBar) {
            this.showEditBar = showEditBar;
            notifyModified();
        }
    }

    public void setShowTabs(short mode) {
        showTabs = mode;
        notifyModified();
    }

    /**
     * Makes sure every sheet has view info for this view, deselects hidden sheets
     * and picks a visible active sheet, preferring a selected one.
     */
    void normalizeActiveSheet() {
        int i;

        // Runs from the last sheet down; after it every sheet has view info for this state and no
        // hidden sheet stays selected.
        for (i = book.getSheetCount(); i-- > 0;) {
            Sheet sh = book.getSheetImpl(i);
            SheetViewState sheetViewInfo =
                sh.findSheetViewInfo(this);

            // Info owned by another view is replaced, not reused.
            if ((sheetViewInfo == null) || (sheetViewInfo.getBookHolder() != this))
                sheetViewInfo = sh.createSheetViewInfo(this);
            if (sh.getHiddenState() != 0) {
                sheetViewInfo.setCopyMode(false, false);
            }
        }// for

        // The cached sheet is kept only while it is still in the book and visible; the search then
        // also refreshes its index.
        if (activeSheet != null) {
            i = -1;
            int n = book.getSheetCount();
            while ((i < 0) && (n-- > 0)) {
                Sheet sheet = book.getSheetImpl(n);

                {
                    if (sheet == activeSheet)
                        if (sheet.getHiddenState() == 0)
                            i = n;
                }
            }
            if (i < 0)
                activeSheet = null;
            else
                activeSheetIndex = i;
        }
        // Fallback order: a selected sheet at or after the old index, then one before it, then a
        // visible sheet after, then one before. Example with four sheets, index 2, sheet 2 hidden
        // and only sheet 0 selected: the forward scan of 2 and 3 finds none, the backward scan
        // finds sheet 0.
        if (activeSheet == null) {
            i = -1;
            int n = activeSheetIndex;
            while ((i < 0) && (n < book.getSheetCount())) {
                SheetViewState sheetViewInfo = getSheetViewInfo(n);

                if (sheetViewInfo.isCopying())
                    i = n;
                ++n;
            }
            n = Math.min(activeSheetIndex, book.getSheetCount());
            while ((i < 0) && (n-- > 0)) {
                SheetViewState sheetViewInfo = getSheetViewInfo(n);

                if (sheetViewInfo.isCopying())
                    i = n;
            }// while

            {
                n = activeSheetIndex;
                while ((i < 0) && (n < book.getSheetCount())) {
                    Sheet sheet = book.getSheetImpl(n);

                    if (sheet.getHiddenState() == 0)
                        i = n;
                    ++n;
                }// while
            }
            n = Math.min(activeSheetIndex, book.getSheetCount());
            while ((i < 0) && (n-- > 0)) {
                Sheet sheet = book.getSheetImpl(n);

                if (sheet.getHiddenState() == 0)
                    i = n;
            }// while
            // If every search fails, i is still -1 and sheet 0 is used whether or not it is
            // hidden.
            activeSheetIndex = Math.max(i, 0);
            activeSheet = book.getSheetImpl(activeSheetIndex);
        }// if

        // The active sheet must always be selected; otherwise it becomes the only selected one.
        if (!isSheetSelected(activeSheetIndex))
            setOneSheetSelected(activeSheetIndex);
        syncSheetViews();
        notifyModified();
    }// normalizeActiveSheet

    /**
     * Silent before the book is inited, in tabbed text mode, or when the controller is gone;
     * otherwise sends a fixed change code with object index 0.
     */
    void notifyModified() {
        if (book.isInited() && (!book.isTabbedTextMode())) {
            BookListener controller = getController();

            if (controller != null)
                controller.modified(262146, 0);
        }
    }

    /**
     * Shows the view state of the book again: the listener of this view is told its state
     * changed.
     */
    void refreshView() {
        notifyModified();
    }

    /**
     * A sheet left the group of selected sheets: the active sheet is chosen again among those
     * still selected, and the others take its columns.
     */
    void releaseCopyMode() {
        normalizeActiveSheet();
    }

    void notifyModified(int mask) {
        if (book.isInited() && (!book.isTabbedTextMode())) {
            BookListener controller = getController();

            if (controller != null)
                controller.modified(mask, 0);
        }
    }

    public int getActiveSheetIndex() {
        return activeSheetIndex;
    }

    public Sheet getActiveSheet() {
        return activeSheet;
    }

    /**
     * Needs a resolved active sheet; before normalizeActiveSheet has run after a restore,
     * activeSheet is null.
     */
    public SheetViewState getActiveSheetViewInfo() {
        return activeSheet.findSheetViewInfo(this);
    }

    public Workbook getBook() {
        return book;
    }

    SheetViewState getSheetViewInfo(int index) {
        return book.getSheetViewInfo(this, index);
    }

    /**
     * The array has one entry per sheet, true where the sheet is selected.
     */
    public boolean[] getSheetsSelected() {
        boolean[] b = new boolean[book.getSheetCount()];

        for (int i = book.getSheetCount(); i-- > 0;)
            b[i] = getSheetViewInfo(i).isCopying();
        return b;
    }

    /**
     * Extra entries past the sheet count are ignored and sheets past the array's end are
     * deselected, so with four sheets and {true, false} only sheet 0 stays selected.
     * normalizeActiveSheet then repairs the active sheet.
     */
    public void setSheetsSelected(boolean[] b) {
        int min = Math.min(b.length, book.getSheetCount());

        for (int i = min; i-- > 0;)
            getSheetViewInfo(i).setCopyMode(b[i], false);
        for (int i = b.length; i < book.getSheetCount(); ++i)
            getSheetViewInfo(i).setCopyMode(false, false);

        normalizeActiveSheet();
    }

    /**
     * Only the index is recorded; clearing activeSheet makes the next normalizeActiveSheet resolve
     * it from that index.
     */
    void setActiveSheetIndexOnly(int activeSheetIndex,
                                 FileRecoverable recoverer
    ) {
        this.activeSheetIndex = activeSheetIndex;
        this.activeSheet = null;
    }

    /**
     * Sets window geometry and tab layout as read; activeSheet is cleared so a later
     * normalizeActiveSheet resolves it from the index. No notification is sent.
     */
    void restoreViewState(int windowX,
                          int windowY,
                          int windowWidth,
                          int windowHeight,
                          int activeSheetIndex,
                          int firstShownSheetTab,
                          int selectedSheetsLength,
                          double sheetTabRatio,
                          boolean hidden,
                          boolean iconic,
                          short showTabs,
                          FileRecoverable recoverer) throws Exception {
        windowRect.set(windowX, windowY, windowWidth, windowHeight);
        this.activeSheetIndex = activeSheetIndex;
        this.activeSheet = null;
        this.firstShownSheetTab = firstShownSheetTab;
        this.sheetTabRatio = sheetTabRatio;
        this.hidden = hidden;
        this.iconic = iconic;
        this.showTabs = showTabs;
    }

    /**
     * Same assignments as restoreViewState, as a public entry point.
     */
    public void init(int windowX,
                     int windowY,
                     int windowWidth,
                     int windowHeight,
                     int activeSheetIndex,
                     int firstShownSheetTab,

                     double sheetTabRatio,
                     boolean hidden,
                     boolean iconic,
                     short showTabs
    ) {
        windowRect.set(windowX, windowY, windowWidth, windowHeight);
        this.activeSheetIndex = activeSheetIndex;
        this.activeSheet = null;
        this.firstShownSheetTab = firstShownSheetTab;

        this.sheetTabRatio = sheetTabRatio;
        this.hidden = hidden;
        this.iconic = iconic;
        this.showTabs = showTabs;
    }

    /**
     * Returns a new IntRect, so the stored rectangle is not handed out.
     */
    public IntRect getWindowRect() {
        return new IntRect(windowRect);
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isIconic() {
        return iconic;
    }

    int countSelectedSheets() {
        int n = 0;

        for (int i = book.getSheetCount(); i-- > 0;) {
            SheetViewState sheetViewInfo = getSheetViewInfo(i);

            if (sheetViewInfo.isCopying())
                ++n;
        }
        return n;
    }

    /**
     * True while the weakly held controller is still reachable.
     */
    public boolean isUsed() {
        return getController() != null;
    }

    int getCopyIndex() {
        return copyIndex;
    }

    void setWindowRect(int windowX,
                       int windowY,
                       int windowWidth,
                       int windowHeight) {
        windowRect.set(windowX, windowY, windowWidth, windowHeight);
    }

    /**
     * Requires a non-null active sheet; every other selected sheet takes the active sheet's
     * columns.
     */
    void syncSheetViews() {
        SheetViewState activeSheetInfo = activeSheet.findSheetViewInfo(this);

        for (int i = book.getSheetCount(); i-- > 0;) {
            SheetViewState sheetInfo = getSheetViewInfo(i);

            if ((sheetInfo != activeSheetInfo) && sheetInfo.isCopying())
                sheetInfo.copyActiveCols(activeSheetInfo);
        }
    }

// set of methods for controlling edit bar's feel.
    public boolean isEditBarMinimized() {
        return editBarMinimized;
    }

    /**
     * Returns whether the flag changed; only a change is reported.
     */
    public boolean setEditBarMinimized(boolean edigBarMinimized) {
        if (this.editBarMinimized != edigBarMinimized) {
            this.editBarMinimized = edigBarMinimized;
            notifyModified();
            return true;
        }
        return false;
    }

    public int getEditBarRows() {
        return editBarRows;
    }

    /**
     * Rows of 1 mean minimized and store 4 rows and split row 1. Otherwise the split row is
     * clamped into 1..rows-1: rows 6 with split 3 keeps 3, rows 2 with split 3 gives 1. Returns
     * false when all three values already match.
     */
    public boolean setEditBarRows(int editBarRows) {
        if (editBarRows < 1)
            throw new AssertionError();
        boolean isMinimized = editBarRows <= 1;
        int editBarSplitRow = 1;
        int newRows = 4;

        if ( ! isMinimized) {
            editBarSplitRow = Math.max(1, Math.min(this.editBarSplitRow, editBarRows - 1));
            newRows = editBarRows;
        }
        if (this.editBarMinimized == isMinimized &&
            this.editBarSplitRow == editBarSplitRow &&
            this.editBarRows == newRows)
            return false;
        this.editBarMinimized = isMinimized;
        this.editBarSplitRow = editBarSplitRow;
        this.editBarRows = newRows;
        notifyModified();
        return true;
    }

    public int getEditBarPositionWidth() {
        return editBarPositionWidth;
    }

    /**
     * Negative widths are rejected; equal widths change nothing and return false.
     */
    public boolean setEditBarPositionWidth(int newWidth) {
        if (newWidth < 0) throw new AssertionError();
        if ( this.editBarPositionWidth != newWidth) {
            editBarPositionWidth = newWidth;
            notifyModified();
            return true;
        }
        return false;
    }

    public boolean resetEditBarPositionWidth() {
        // Goes back to the same width that init sets.
        return setEditBarPositionWidth(96);
    }

    public double getEditBarSplitXRatio() {
    	return editBarSplitXRatio;
    }

    /**
     * Clamps into 0.1..0.9, so 0.95 stores 0.9 and 0.05 stores 0.1.
     */
    public boolean setEditBarSplitXRatio(double delta) {
        double newValue = Math.max(0.1, Math.min(0.90, delta));
        if ( ! (this.editBarSplitXRatio == newValue)) {
            this.editBarSplitXRatio = newValue;
            notifyModified();
            return true;
        }
        return false;
    }

    public int getEditBarSplitRow() {
        return editBarSplitRow;
    }

    /**
     * Keeps the rows below the split the same: rows 4 with split 1 moved to 2 gives rows 5.
     */
    public boolean setEditBarSplitRow(int newRow) {
        if (newRow < 1) throw new AssertionError();
        if (newRow != editBarSplitRow) {
            editBarRows += newRow - editBarSplitRow;
            editBarSplitRow = newRow;
            notifyModified();
            return true;
        }
        return false;
    }

    /**
     * Needs 0 < newSplitRow < newRows; returns whether anything changed.
     */
    public boolean setEditBarSizes(int newRows, int newSplitRow, boolean newMinimized) {
        if (newRows <= newSplitRow) throw new AssertionError();
        if (newSplitRow <= 0) throw new AssertionError();
        if ((this.editBarRows == newRows) &&
            (this.editBarSplitRow == newSplitRow) &&
            (this.editBarMinimized == newMinimized))
            return false;   // unchanged.
        this.editBarRows = newRows;
        this.editBarSplitRow = newSplitRow;
        this.editBarMinimized = newMinimized;
        notifyModified();
        return true;
    }

    /**
     * Returns whether the selected sheets form one contiguous run.
     */
    boolean isSelectionContiguous() {
        int n = book.getSheetCount();

        int i;
        // Skips unselected, then selected, then unselected sheets; reaching the end means one run.
        // For {no, yes, yes, no} the scans stop at 1, 3 and 4, giving true; for {yes, no, yes} the
        // last scan stops at 2, giving false.
        for (i = 0; (i < n) && !getSheetViewInfo(i).isCopying(); ++i){}
        if (i == book.getSheetCount()) // no sheet selected
            throw new WrappedInternalError(null);

        for (; (i < n) && getSheetViewInfo(i).isCopying(); ++i){}
        for (; (i < n) && !getSheetViewInfo(i).isCopying(); ++i){}
        return i >= n;
    }

    /**
     * Only adds visible sheets; sheets that are already selected stay selected.
     */
    void selectVisibleSheets() {
        for (int i = 0; i < book.getSheetCount(); ++i)
            if (book.getSheet(i).getHiddenState() == 0)
                getSheetViewInfo(i).setCopyMode(true, true);
    }

    /**
     * Deselects every sheet except the one at the active index, with toggle set.
     */
    public void ungroupSheets() {
        for (int n = 0; n < book.getSheetCount(); ++n)
            if (n != getActiveSheetIndex())
                getSheetViewInfo(n).setCopyMode(false, true);
    }

    public WorkbookView getAPI() {
        return api;
    }

    /**
     * Null maps to null; a view not made by this class fails the cast.
     */
    public static WorkbookViewState fromAPI(WorkbookView view) {
        return (view != null) ? ((API) view).getView() : null;
    }
    /**
     * Each method takes the book's lock, reads through the outer state and releases the lock
     * before returning.
     */
    private class API implements WorkbookView {

        WorkbookViewState getView() {
            return WorkbookViewState.this;
        }

        @Override
        public void getLock() {
            book.getLock();
        }

        @Override
        public void releaseLock() {
            book.releaseLock();
        }

        @Override
        public int getSelectedSheetCount() {
            getLock();
            int count = WorkbookViewState.this.getSelectedSheetCount();
            releaseLock();
            return count;
        }

        @Override
        public WorkSheet getActiveSheet() {
            getLock();
            WorkSheet sheet = WorkbookViewState.this.getActiveSheet();
            releaseLock();
            return sheet;
        }

        @Override
        public SheetViewHost getActiveSheetView() {
            getLock();
            SheetViewHost view = WorkbookViewState.this.getActiveSheetViewInfo().getAPI();
            releaseLock();
            return view;
        }

        @Override
        public SheetBook getBook() {
            getLock();
            SheetBook book = WorkbookViewState.this.book;
            releaseLock();
            return book;
        }

        @Override
        public SheetViewHost getSheetView(WorkSheet sheet) throws FormulaException {
            getLock();
            // A sheet from another book is rejected; the lock is released before the exception is
            // thrown.
            if (sheet.getBook() != WorkbookViewState.this.book) {
                releaseLock();
                throw new FormulaException(FormulaException.eGeneric);
            }
            SheetViewHost view = WorkbookViewState.this.getSheetViewInfo(sheet.getSheetNumber()).getAPI();
            releaseLock();
            return view;
        }

        @Override
        public SheetViewHost getSheetView(int sheetNumber) throws GenericNumberType {
            getLock();
            // Numbers outside 0..count-1 release the lock and throw instead of reaching the book.
            if ((sheetNumber >= 0) && (sheetNumber < WorkbookViewState.this.book.getSheetCount())) {
                SheetViewHost view = WorkbookViewState.this.getSheetViewInfo(sheetNumber).getAPI();
                releaseLock();
                return view;
            }
            releaseLock();
            throw new GenericNumberType();
        }

        @Override
        public void selectAllSheets() {
            getLock();
            WorkbookViewState.this.selectVisibleSheets();
            releaseLock();
        }

        @Override
        public void ungroupSheets() {
            getLock();
            WorkbookViewState.this.ungroupSheets();
            releaseLock();
        }
    }

}// class WorkbookViewState
